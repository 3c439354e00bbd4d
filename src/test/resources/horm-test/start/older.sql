SELECT * FROM client_user WHERE age > #{age} ORDER BY age
