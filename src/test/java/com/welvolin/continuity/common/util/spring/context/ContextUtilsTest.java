/*
 * Exercises ContextUtils' two single-bean lookups against a refreshed Spring context holding one
 * String bean and two StringBuilder beans. Both lookups return the lone String. For a type with no
 * bean, getSingleBeanOfType gives null while getRequiredSingleBeanOfType throws
 * IllegalStateException; with two candidates, both throw IllegalStateException.
 */
package com.welvolin.continuity.common.util.spring.context;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.springframework.context.support.GenericApplicationContext;

public class ContextUtilsTest {

    @Test
    public void findsTheSingleBeanOfAType() {
        try (GenericApplicationContext context = new GenericApplicationContext()) {
            context.registerBean("text", String.class, "one");
            context.registerBean("first", StringBuilder.class);
            context.registerBean("second", StringBuilder.class);
            // A GenericApplicationContext serves beans only after refresh, so this call has to
            // come before any lookup.
            context.refresh();

            assertEquals("one", ContextUtils.getRequiredSingleBeanOfType(context, String.class));
            assertEquals("one", ContextUtils.getSingleBeanOfType(context, String.class));
            assertNull(ContextUtils.getSingleBeanOfType(context, Integer.class));
            // Integer has no bean and StringBuilder has two, so the required lookup must reject
            // both zero and duplicate matches.
            for (Class<?> type : new Class<?>[] { Integer.class, StringBuilder.class }) {
                try {
                    ContextUtils.getRequiredSingleBeanOfType(context, type);
                    fail("no single " + type);
                } catch (IllegalStateException e) {
                    // expected
                }
            }
            try {
                ContextUtils.getSingleBeanOfType(context, StringBuilder.class);
                fail("two beans");
            } catch (IllegalStateException e) {
                // expected
            }
        }
    }
}
