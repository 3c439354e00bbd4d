/*
 * Mapper interface with no statement annotations. ProxyTest shows that its proxy runs on ds2 and
 * returns ids, beans, records or pages according to each method's return type.
 */
package cn.bravelix.horm.proxy.it;

import cn.bravelix.horm.core.common.Page;
import cn.bravelix.horm.core.common.Record;
import cn.bravelix.horm.proxy.annotation.PageNumber;
import cn.bravelix.horm.proxy.annotation.PageSize;
import cn.bravelix.horm.proxy.annotation.Param;
import cn.bravelix.horm.proxy.annotation.ParamBean;

import java.util.List;

public interface UserMapper {
    boolean create();

    Long add(@ParamBean User user);

    int rename(@Param("id") long id, @Param("name") String name);

    int remove(@Param("id") long id);

    List<User> all();

    Page<User> all(@PageNumber Integer pageNumber, @PageSize Integer pageSize);

    List<Record> records();

    List<Long> ids();

    Page<User> page(@PageNumber Integer pageNumber, @PageSize Integer pageSize);

    Page<Record> pageRecords(@PageNumber Integer pageNumber, @PageSize Integer pageSize);

    User one(@Param("id") long id);

    Record oneRecord(@Param("id") long id);

    String db();

    /**
     * No statement is bound to this method, so ProxyTest expects a call to fail with the method
     * name in the message.
     */
    int missing();
}
