package cn.bravelix.horm.spring.boot;

import cn.bravelix.horm.model.anno.Model;
import cn.bravelix.horm.model.cache.ModelCacheUtil;
import cn.bravelix.horm.model.cache.ModelFabric;

import java.util.List;

import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.core.type.AnnotationMetadata;
import org.springframework.core.type.filter.AnnotationTypeFilter;

/**
 * With horm.config.cache-model-on-start, builds the metadata of the @Model classes of
 * horm.config.model-scan-package during start, after sqlClient (the metadata reads the global
 * config). The bean it registers holds the metadata built.
 */
public class AutoConfiguredModelScannerRegistrar extends AbstractScannerRegistrar {

	static final String MODEL_CACHE_BEAN = "hormModelCache";

	@Override
	public void registerBeanDefinitions(AnnotationMetadata importingClassMetadata, BeanDefinitionRegistry registry) {
		if (!property("cache-model-on-start", Boolean.class, false)) {
			return;
		}
		List<Class<?>> models = scan(property("model-scan-package", String.class, null), new AnnotationTypeFilter(Model.class), false);
		registry.registerBeanDefinition(MODEL_CACHE_BEAN, BeanDefinitionBuilder.genericBeanDefinition(ModelFabrics.class,
				() -> new ModelFabrics(models.stream().map(ModelCacheUtil::getModelFabric).toList())).addDependsOn(SQL_CLIENT_BEAN).getBeanDefinition());
	}

	/**
	 * The metadata of the model classes, built during start.
	 */
	public record ModelFabrics(List<ModelFabric> fabrics) {
	}
}
