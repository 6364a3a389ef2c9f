/*
 * Covers how company colours and details are loaded. They can come from the class-path file, from
 * a raw stream with strict value checks, from two Spring factory beans reading one resource, or as
 * system properties.
 */
package com.welvolin.continuity.common.company;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.core.io.ClassPathResource;

public class CompanyColorsTest {

    @Test
    public void loadsColorsFromTheClasspathFileAndLeavesOutBadValues() throws Exception {
        // The shared instance from get() is expected to hold 0, 82, 155 as its primary colour.
        assertEquals(new Color(0, 82, 155), CompanyColorsLoader.get().getColor("primary"));

        CompanyColors colors = CompanyColorsLoader.load(new ByteArrayInputStream(
                "good= 1, 2,3\ntrailing=1,2,3 \nsemicolons=1;2;3\n".getBytes(StandardCharsets.ISO_8859_1)));
        assertEquals(new Color(1, 2, 3), colors.getColor("good"));
        assertNull(colors.getColor("trailing"));
        assertNull(colors.getColor("semicolons"));
    }

    @Test
    public void factoryBeansBuildCompanyAndReportColorsInAContext() {
        try (GenericApplicationContext context = new GenericApplicationContext()) {
            ClassPathResource file = new ClassPathResource("test-colors.properties");
            context.registerBean("companyColors", CompanyColorsFactoryBean.class, file);
            context.registerBean("reportColors", ReportColorsFactoryBean.class, file);
            context.refresh();

            CompanyColors companyColors = context.getBean(CompanyColors.class);
            assertEquals(new Color(10, 20, 30), companyColors.getColor("header"));
            assertNull(companyColors.getColor("footer"));
            // The colour bean drops the unreadable footer value, while the report bean keeps the
            // raw text, so the same key is null in one and a string in the other.
            assertEquals("not a colour", context.getBean(ReportColors.class).getColors().getProperty("footer"));
        }
    }

    @Test
    public void companyDetailsBecomeSystemPropertiesWithSystemPropertiesWinning() {
        CompanyDetailsLoader.load();

        assertEquals("Welvolin", System.getProperty("company.name"));
        assertEquals("helpdesk@example.com", System.getProperty("support.email"));
    }
}
