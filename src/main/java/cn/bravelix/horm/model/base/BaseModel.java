package cn.bravelix.horm.model.base;

import java.util.Date;

/**
 * A model with a Long id and the creation and modification times that the fluent builders fill
 * in (columns gmt_create and gmt_modify under the default strategy).
 */
public abstract class BaseModel<T extends BaseModel<T>> extends Model<T> {

    private Long id;

    private Date gmtCreate;

    private Date gmtModify;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Date getGmtCreate() {
        return gmtCreate;
    }

    public void setGmtCreate(Date gmtCreate) {
        this.gmtCreate = gmtCreate;
    }

    public Date getGmtModify() {
        return gmtModify;
    }

    public void setGmtModify(Date gmtModify) {
        this.gmtModify = gmtModify;
    }
}
