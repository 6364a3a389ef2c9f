/*
 * Checks the bean name generator on a scanned component. The nested GreetingServiceImpl must be
 * registered under its outer class name, a dot, and its own name without the trailing Impl,
 * starting in lower case.
 */
package com.welvolin.continuity.common.util.spring.annotation;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.stereotype.Component;

public class CustomAnnotationBeanNameGeneratorTest {

    @Component
    public static class GreetingServiceImpl {
    }

    @Test
    public void dropsTheTrailingImplFromScannedBeanNames() {
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext()) {
            context.setBeanNameGenerator(new CustomAnnotationBeanNameGenerator());
            context.scan(getClass().getPackage().getName());
            context.refresh();

            assertTrue(context.containsBean("customAnnotationBeanNameGeneratorTest.GreetingService"));
        }
    }
}
