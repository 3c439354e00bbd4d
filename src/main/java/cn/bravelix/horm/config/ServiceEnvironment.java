package cn.bravelix.horm.config;

/**
 * How the library was started: by CommonStarter or by the Spring Boot auto-configuration.
 */
public enum ServiceEnvironment {
    NORMAL,
    SPRINGBOOT
}
