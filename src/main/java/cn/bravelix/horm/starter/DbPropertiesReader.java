/*
 * Resolves one property key at a time from environment variables, then JVM system properties, then
 * the file properties given at construction. Each source goes through checkAndSet, which skips a
 * key once any source has supplied it, so the first source holding the key wins and its value is
 * cached in dynamicProperties. Keys found nowhere are looked up again on each call.
 */
package cn.bravelix.horm.starter;

import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DbPropertiesReader {
    private static final Logger logger = LoggerFactory.getLogger(DbPropertiesReader.class);

    /**
     * Keys already resolved; once a key is here no source is consulted for it again.
     */
    private final Set<String> bingoSet = new HashSet<String>();
    private final Properties originalProperties;
    private final Properties dynamicProperties = new Properties();

    DbPropertiesReader(Properties originalProperties){
        this.originalProperties = originalProperties;
    }

    /**
     * Any exception from the reader is swallowed and treated as not found, so the key stays
     * unresolved and later sources still get a try.
     */
    private void checkAndSet(String prop, PropConfigReader reader){
        if (bingoSet.contains(prop)) return;
        boolean ok = false;
        try{
            ok = reader.read(prop);
        }
        catch(Exception ignore){

        }

        if (ok) {
            bingoSet.add(prop);
        }
    }

    private void checkAndSetFromJvmProperties(String prop, PropSetter setter){
        checkAndSet(prop,t->{
            String value = System.getProperty(t);
            if (value != null) {
                setter.set(value);
                return true;
            }
            return false;
        });
    }

    private void checkAndSetFromEnvProperties(String prop, PropSetter setter){
        checkAndSet(prop,t->{
            // The environment is searched with the key unchanged, e.g. a variable literally named
            // horm.config.debug.
            String value = System.getenv(t);
            if (value != null) {
                setter.set(value);
                return true;
            }
            return false;
        });
    }

    private void checkAndSetFromDbFileProperties(String prop, Properties p, PropSetter setter){
        checkAndSet(prop,t->{
            String value = p.getProperty(prop);
            if (value != null) {
                setter.set(value);
                return true;
            }
            return false;
        });
    }

    /**
     * The call order sets precedence; after the first hit the other readers return at once.
     * Returns null if no source holds the key.
     */
    public String getProperty(String key){
        readConfigFromEnv(key);
        readConfigFromJvm(key);
        readConfigFromFile(key);
        return this.dynamicProperties.getProperty(key);
    }

    public Properties getDynamicProperties() {
        return dynamicProperties;
    }

    public Properties getOriginalProperties() {
        return originalProperties;
    }

    private void readConfigFromEnv(String key){
        checkAndSetFromEnvProperties(key, v->{
            this.dynamicProperties.put(key, v);
        });
    }

    private void readConfigFromJvm(String key){
        checkAndSetFromJvmProperties(key, v->{
            this.dynamicProperties.put(key, v);
        });
    }

    private void readConfigFromFile(String key){
        checkAndSetFromDbFileProperties(key, this.originalProperties, v->{
            this.dynamicProperties.put(key, v);
        });
    }
}
