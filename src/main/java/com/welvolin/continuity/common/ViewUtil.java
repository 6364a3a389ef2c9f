/*
 * Resolves message texts by key through a message source bean taken from a Spring context that is
 * built once, when the class loads; each overload forwards its key, arguments and a locale to that
 * source.
 */
package com.welvolin.continuity.common;

import com.welvolin.continuity.common.company.ParameterizedResourceBundleMessageSource;

import java.util.Locale;

import org.springframework.context.ApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;

public class ViewUtil {

    private static final Object[] EMPTY_ARGS = new Object[0];
    /**
     * Captured once at class load, so a later Locale.setDefault does not affect the overloads that
     * take no locale.
     */
    private static final Locale LOCALE = Locale.getDefault();

    private static final ParameterizedResourceBundleMessageSource messageSource;
    static {
        // Runs once; if the context or the bean cannot be created, class initialization fails and
        // no getMessage call can succeed.
        ApplicationContext context = new ClassPathXmlApplicationContext(
                "com/welvolin/continuity/common/context.xml");
        messageSource = context.getBean(
                "messageSource", ParameterizedResourceBundleMessageSource.class);
    }

    public static String getMessage(String messageKey)
    {
        return getMessage(messageKey, EMPTY_ARGS);
    }

    public static String getMessage(String messageKey, Object[] args)
    {
        return messageSource.getMessage(messageKey, args, LOCALE);
    }

    public static String getMessage(String messageKey, Locale locale, Object[] args) {
        return messageSource.getMessage(messageKey, args, locale);
    }

}
