drop table if exists users;
create table users(id bigint auto_increment primary key, name varchar(50), age int)
