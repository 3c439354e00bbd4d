package cn.bravelix.horm.resource.io;

import cn.bravelix.horm.util.ClassUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * Reads class-path resources.
 */
public final class Resources {

    private Resources() {
    }

    /**
     * The resource as a stream; a missing resource throws IOException.
     */
    public static InputStream getResourceAsStream(String resource) throws IOException {
        InputStream in = ClassUtil.getDefaultClassLoader().getResourceAsStream(resource);
        if (in == null) {
            in = Resources.class.getClassLoader().getResourceAsStream(resource);
        }
        if (in == null) {
            throw new IOException("Could not find resource " + resource);
        }
        return in;
    }

    public static Properties getResourceAsProperties(String resource) throws IOException {
        Properties props = new Properties();
        try (Reader reader = new InputStreamReader(getResourceAsStream(resource), StandardCharsets.UTF_8)) {
            props.load(reader);
        }
        return props;
    }

    public static String getResourceAsString(String resource) throws IOException {
        try (InputStream in = getResourceAsStream(resource)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
