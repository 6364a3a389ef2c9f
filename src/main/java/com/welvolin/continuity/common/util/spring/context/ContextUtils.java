package com.welvolin.continuity.common.util.spring.context;

import org.apache.log4j.Logger;
import org.springframework.context.ApplicationContext;

/**
 * Spring Application Context utilities.
 * 
 */
public class ContextUtils
{
    private static final Logger log = Logger.getLogger(ContextUtils.class);

    /**
     * Returns a single bean that must exist within the context, of the type specified. Illegal state exception if not
     * exactly 1 instance of the type can be found.
     * 
     * @param context The context.
     * @param clazz The type to search for.
     * @return The single instance of the type specified.
     */
    public static <T> T getRequiredSingleBeanOfType(ApplicationContext context, Class<T> clazz)
    {
        // Matches include subclasses and implementations, so two beans of related types count as
        // ambiguous.
        String[] beanNames = context.getBeanNamesForType(clazz);
        if (beanNames.length != 1)
        {
            String s = "A single, unambiguous type '" + clazz.getName() + "' must be defined in the application context " +
                    "[" + context + "].";
            log.error(s);
            throw new IllegalStateException(s);
        }

        // The name came from a type lookup for clazz, so the unchecked cast holds.
        return (T) context.getBean(beanNames[0]);
    }

    /**
     * Returns a single bean that may exist within the context, of the type specified. Illegal state exception if more
     * than 1 instance of the type can be found, null if none can be found.
     * 
     * @param context The context.
     * @param clazz The type to search for.
     * @return The single instance of the type specified, null if none exist.
     */
    public static <T> T getSingleBeanOfType(ApplicationContext context, Class<T> clazz)
    {
        String[] beanNames = context.getBeanNamesForType(clazz);
        if (beanNames.length > 1)
        {
            String s = "If available, a single unambiguous type '" + clazz.getName() + "' must be defined in the " +
                    "application context [" + context + "].";
            log.error(s);
            throw new IllegalStateException(s);
        }

        // Unlike the required variant, absence is not an error.
        if (beanNames.length == 0)
            return null;

        return (T) context.getBean(beanNames[0]);
    }
}
