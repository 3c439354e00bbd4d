'select * from user where id in ' + foreach_number(ids) + inc('horm-test/resource/cond.sql')
