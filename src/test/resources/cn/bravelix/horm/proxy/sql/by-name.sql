let sql = "select * from users";
if (name != nil) {
  sql = sql + " where name = ?{name}";
}
return sql;
