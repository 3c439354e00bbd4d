UPDATE client_user SET user_name = #{name} WHERE age > #{age}
