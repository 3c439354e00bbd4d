/*
 * Annotated model that the model tests map: table t_member with a description and primary key id,
 * whose setter comes from BaseModel. It has renamed columns, an ignored field and a transient
 * field, a version field, and a type handler that upper-cases the tag when it is written.
 */
package cn.bravelix.horm.model;

import cn.bravelix.horm.model.anno.Column;
import cn.bravelix.horm.model.anno.PrimaryKey;
import cn.bravelix.horm.model.anno.Table;
import cn.bravelix.horm.model.anno.Version;
import cn.bravelix.horm.model.base.BaseModel;
import cn.bravelix.horm.type.handler.TypeHandler;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/** A model of the tests: table t_member, renamed columns, an upper-casing handler, a version. */
@Table(value = "t_member", desc = "members")
@PrimaryKey("id")
public class Member extends BaseModel<Member> {

    /**
     * value is the field's description, read back as "the name". The column name still comes from
     * the naming strategy, giving user_name.
     */
    @Column(len = 40, value = "the name")
    private String userName;
    @Column(column = "age_years")
    private Integer age;
    @Column(column = "code", typeHandler = Upper.class)
    private String tag;
    @Version
    private Integer version;
    /**
     * Left out of the mapping, as is the transient cache field below. score has no annotation and
     * is mapped by its name.
     */
    @Column(ignore = true)
    private String temp;
    private transient String cache;
    private int score;

    /**
     * Builds a test row: tag becomes "c" + id, score takes id cast to int, and version stays null
     * until it is set.
     */
    public static Member of(long id, String name, Integer age) {
        Member m = new Member();
        m.setId(id);
        m.userName = name;
        m.age = age;
        m.tag = "c" + id;
        m.score = (int) id;
        return m;
    }

    public String getUserName() {
        return userName;
    }

    public Integer getAge() {
        return age;
    }

    public void setAge(Integer age) {
        this.age = age;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public Integer getVersion() {
        return version;
    }

    public void setVersion(Integer version) {
        this.version = version;
    }

    public int getScore() {
        return score;
    }

    /** Writes the value upper-cased. */
    public static class Upper implements TypeHandler<String> {
        @Override
        public void setParameter(PreparedStatement ps, int index, String v) throws SQLException {
            // Null is bound as null and other values are upper-cased, so "c1" is stored as "C1".
            // getResult reads the value back unchanged.
            ps.setString(index, v == null ? null : v.toUpperCase());
        }

        @Override
        public String getResult(ResultSet rs, String columnLabel) throws SQLException {
            return rs.getString(columnLabel);
        }
    }
}
