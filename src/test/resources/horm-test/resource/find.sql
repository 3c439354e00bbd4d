select * from user where 1=1
#IF(name != nil) and name = #{name}
#ELSIF(id != nil) and id = #{id}
#ELSE and 1=0 #END
#INC(horm-test/resource/order.sql)
