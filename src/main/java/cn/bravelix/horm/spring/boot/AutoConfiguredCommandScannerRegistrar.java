/*
 * Registers a proxy bean for each interface annotated with Command in the configured packages.
 * When command-scan-package is unset the scan is empty and nothing is registered.
 */
package cn.bravelix.horm.spring.boot;

import cn.bravelix.horm.proxy.ProxyObjectRegistry;
import cn.bravelix.horm.proxy.command.annotation.Command;

import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.core.type.AnnotationMetadata;
import org.springframework.core.type.filter.AnnotationTypeFilter;

/**
 * The @Command interfaces of horm.config.command-scan-package as beans.
 */
public class AutoConfiguredCommandScannerRegistrar extends AbstractScannerRegistrar {

	@Override
	public void registerBeanDefinitions(AnnotationMetadata importingClassMetadata, BeanDefinitionRegistry registry) {
		String packages = property("command-scan-package", String.class, null);
		// true selects interface scanning; the registry returns each proxy after the base supplier
		// has registered its type.
		registerProxies(registry, scan(packages, new AnnotationTypeFilter(Command.class), true), ProxyObjectRegistry.INSTANCE::getCommand);
	}
}
