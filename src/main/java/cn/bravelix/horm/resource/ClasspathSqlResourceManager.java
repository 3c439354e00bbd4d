package cn.bravelix.horm.resource;

import cn.bravelix.horm.resource.io.Resources;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The text of SQL files on the class path, read once as UTF-8 and then kept.
 */
public class ClasspathSqlResourceManager {

    private static final Map<String, String> STATEMENTS = new ConcurrentHashMap<>();

    protected ClasspathSqlResourceManager() {
    }

    /**
     * The whole text of the class-path file, or null when there is no such file.
     */
    public static String getStatement(String sqlpath) {
        String statement = STATEMENTS.get(sqlpath);
        if (statement != null) {
            return statement;
        }
        try {
            statement = Resources.getResourceAsString(sqlpath);
        } catch (IOException e) {
            return null;
        }
        STATEMENTS.putIfAbsent(sqlpath, statement);
        return statement;
    }
}
