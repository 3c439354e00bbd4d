SELECT * FROM i4_user WHERE age > #{age} ORDER BY age
