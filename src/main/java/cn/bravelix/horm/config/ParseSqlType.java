package cn.bravelix.horm.config;

/**
 * The template engine of a statement: the #IF/#INC/#FUNC templates or an Aviator script.
 */
public enum ParseSqlType {
    SYSTEM("system"),
    AVIATOR("aviator");

    private final String type;

    ParseSqlType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
