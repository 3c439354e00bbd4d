/*
 * Registers mapper proxies for interfaces chosen by name suffix rather than by annotation, loading
 * each interface's SQL namespace before its proxy is fetched.
 */
package cn.bravelix.horm.spring.boot;

import cn.bravelix.horm.config.OrmConfig;
import cn.bravelix.horm.proxy.ProxyObjectRegistry;
import cn.bravelix.horm.proxy.mapper.parse.NamespaceContainer;

import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.core.type.AnnotationMetadata;

/**
 * The interfaces of horm.config.mapper-scan-package whose simple name ends with
 * horm.config.mapper-postfix as beans, each with the SQL of its mapper file.
 */
public class AutoConfiguredMapperScannerRegistrar extends AbstractScannerRegistrar {

	@Override
	public void registerBeanDefinitions(AnnotationMetadata importingClassMetadata, BeanDefinitionRegistry registry) {
		String packages = property("mapper-scan-package", String.class, null);
		// A fresh OrmConfig supplies the built-in suffix when the property is unset.
		String postfix = property("mapper-postfix", String.class, new OrmConfig().getMapperPostfix());
		// The filter tests the fully qualified class name, so with postfix Mapper the class
		// com.x.UserMapper passes. NamespaceContainer.load runs inside the supplier, after
		// sqlClient and before the proxy is taken.
		registerProxies(registry, scan(packages, (reader, factory) -> reader.getClassMetadata().getClassName().endsWith(postfix), true), type -> {
			NamespaceContainer.load(type);
			return ProxyObjectRegistry.INSTANCE.getMapper(type);
		});
	}
}
