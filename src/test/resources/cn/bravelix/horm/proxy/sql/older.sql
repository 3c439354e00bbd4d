select * from users
#IF(age != nil)
where age > #{age}
#END
order by id
