package cn.bravelix.horm.resource;

/**
 * The same store as ClasspathSqlResourceManager, under the name the system templates use.
 */
public class ReadableClasspathSqlResourceManager extends ClasspathSqlResourceManager {

    private ReadableClasspathSqlResourceManager() {
    }
}
