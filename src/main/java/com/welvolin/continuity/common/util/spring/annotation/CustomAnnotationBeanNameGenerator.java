package com.welvolin.continuity.common.util.spring.annotation;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.AnnotationBeanNameGenerator;

/**
 * The <code>CustomAnnotationBeanNameGenerator</code> is a {@link AnnotationBeanNameGenerator} that generates names for beans that end with
 * "Impl".
 */
public class CustomAnnotationBeanNameGenerator extends AnnotationBeanNameGenerator {

    /**
     * Builds the default bean name and removes the trailing "Impl".
     */
    @Override
    protected String buildDefaultBeanName(BeanDefinition definition) {
        final String defaultName = super.buildDefaultBeanName(definition);
        return StringUtils.removeEnd(defaultName, "Impl");
    }
}
