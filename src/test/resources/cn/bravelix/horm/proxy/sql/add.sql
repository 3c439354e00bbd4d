insert into users(name, age) values(#{name}, #{age})
