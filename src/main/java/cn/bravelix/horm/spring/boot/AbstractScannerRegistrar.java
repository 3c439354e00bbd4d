/*
 * Base for import registrars that turn classpath scans into Spring bean definitions. Spring
 * injects the Environment and ResourceLoader before it calls registerBeanDefinitions. property
 * binds keys under horm.config., and scan finds classes with a classpath scanner that uses both
 * injected objects. registerProxies then registers one supplier-backed bean per type found. On
 * creation, each bean's supplier registers its type with the shared ProxyObjectRegistry under a
 * lock on that registry, then asks the subclass function for the proxy.
 */
package cn.bravelix.horm.spring.boot;

import cn.bravelix.horm.exception.HORMException;
import cn.bravelix.horm.proxy.ProxyObjectRegistry;
import cn.bravelix.horm.util.StrKit;

import java.beans.Introspector;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.function.Supplier;

import org.springframework.beans.factory.annotation.AnnotatedBeanDefinition;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.support.AbstractBeanDefinition;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.boot.context.properties.bind.Binder;
import org.springframework.context.EnvironmentAware;
import org.springframework.context.ResourceLoaderAware;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.context.annotation.ImportBeanDefinitionRegistrar;
import org.springframework.core.env.Environment;
import org.springframework.core.io.ResourceLoader;
import org.springframework.core.type.filter.TypeFilter;
import org.springframework.util.ClassUtils;
import org.springframework.util.StringUtils;

/**
 * What the three registrars share. They run before any bean exists, so they read horm.config.*
 * from the Environment, and the beans they register depend on the sqlClient bean, which builds
 * the clients and runs OrmConfigHolder.init.
 */
abstract class AbstractScannerRegistrar implements ImportBeanDefinitionRegistrar, EnvironmentAware, ResourceLoaderAware {

	/**
	 * Every bean registered here depends on this name, so it must match the name of the client
	 * bean definition or Spring cannot resolve the dependency at startup.
	 */
	static final String SQL_CLIENT_BEAN = "sqlClient";

	protected Environment environment;

	protected ResourceLoader resourceLoader;

	@Override
	public void setEnvironment(Environment environment) {
		this.environment = environment;
	}

	@Override
	public void setResourceLoader(ResourceLoader resourceLoader) {
		this.resourceLoader = resourceLoader;
	}

	/**
	 * horm.config.&lt;key&gt; in relaxed form, or the given default
	 */
	protected <T> T property(String key, Class<T> type, T defaultValue) {
		// Binder applies relaxed binding, so the canonical key horm.config.mapper-scan-package
		// also matches forms such as mapperScanPackage. An unbound key, for example an absent
		// horm.config.cache-model-on-start, yields the default.
		return Binder.get(environment).bind("horm.config." + key, type).orElse(defaultValue);
	}

	/**
	 * The classes of the packages (comma-separated, sub-packages included) that pass the filter:
	 * interfaces or concrete classes.
	 */
	protected List<Class<?>> scan(String packages, TypeFilter filter, boolean interfaces) {
		List<Class<?>> classes = new ArrayList<>();
		// Null or blank packages skip scanning and return an empty list, so an unset scan property
		// registers nothing.
		if (StrKit.isBlank(packages)) {
			return classes;
		}
		// useDefaultFilters is false, so only the filter added below selects classes.
		ClassPathScanningCandidateComponentProvider scanner = new ClassPathScanningCandidateComponentProvider(false, environment) {
			@Override
			protected boolean isCandidateComponent(AnnotatedBeanDefinition beanDefinition) {
				// Spring's default candidate test rejects interfaces, so interface scans replace
				// it: top-level or static nested interfaces pass and everything else fails. Class
				// scans keep Spring's default check.
				return interfaces ? beanDefinition.getMetadata().isInterface() && beanDefinition.getMetadata().isIndependent() : super.isCandidateComponent(beanDefinition);
			}
		};
		scanner.setResourceLoader(resourceLoader);
		scanner.addIncludeFilter(filter);
		// Comma, semicolon and whitespace all separate entries, so "a.b, c.d" scans two base
		// packages, each with its sub-packages.
		for (String pkg : StringUtils.tokenizeToStringArray(packages, ",; \t\n")) {
			for (BeanDefinition bd : scanner.findCandidateComponents(pkg)) {
				try {
					// Classes load through the resource loader's class loader. A missing class or
					// a linkage failure aborts startup with a HORMException naming the package.
					classes.add(ClassUtils.forName(bd.getBeanClassName(), resourceLoader.getClassLoader()));
				} catch (ClassNotFoundException | LinkageError e) {
					throw new HORMException("scan package error: " + pkg, e);
				}
			}
		}
		return classes;
	}

	/**
	 * One bean per interface, the proxy that ProxyObjectRegistry builds, made after sqlClient.
	 */
	protected <T> void registerProxies(BeanDefinitionRegistry registry, List<Class<?>> types, Function<Class<T>, T> proxy) {
		for (Class<?> type : types) {
			@SuppressWarnings("unchecked")
			Class<T> t = (Class<T>) type;
			// The supplier runs when Spring creates the bean, which is after sqlClient. The lock
			// makes check-then-register one step, so two threads creating beans cannot both
			// register the same type.
			Supplier<T> supplier = () -> {
				synchronized (ProxyObjectRegistry.INSTANCE) {
					if (!ProxyObjectRegistry.INSTANCE.has(t)) {
						ProxyObjectRegistry.INSTANCE.register(t);
					}
				}
				return proxy.apply(t);
			};
			// The bean class is the interface itself, and instances come only from the supplier.
			AbstractBeanDefinition bd = BeanDefinitionBuilder.genericBeanDefinition(t, supplier).addDependsOn(SQL_CLIENT_BEAN).getBeanDefinition();
			// The bean name is the decapitalized simple name: UserMapper becomes userMapper, while
			// URLMapper stays URLMapper. Two scanned interfaces with the same simple name collide
			// on this name.
			registry.registerBeanDefinition(Introspector.decapitalize(ClassUtils.getShortName(t)), bd);
		}
	}
}
