/*
 * Checks that the client placeholder configurer resolves values from several sources: a required
 * properties file, optional XML, INI and missing files, local properties and system properties. It
 * also fills in the logs and database directories under the application data directory. A String
 * bean whose constructor text is all placeholders shows every resolved value at once.
 */
package com.welvolin.continuity.common.util.spring.config;

import static org.junit.Assert.assertEquals;

import com.welvolin.continuity.common.util.FileUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.Resource;

public class ClientContinuityPropertyPlaceholderConfigurerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void clearProperties() {
        // System properties outlive the test and would leak into later ones.
        System.clearProperty("overridden");
        System.clearProperty(ContinuityPropertyPlaceholderConfigurer.WELVOLIN_LOGS_DIR);
    }

    private Resource file(String name, String text) throws Exception {
        File file = new File(folder.getRoot(), name);
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return new FileSystemResource(file);
    }

    @Test
    public void resolvesPlaceholdersFromDefaultsFilesAndSystemProperties() throws Exception {
        // The file points the data directory elsewhere, yet the expected database path stays under
        // the default application folder.
        Resource required = file("app.properties", "fromProperties=p\noverridden=file\nwelvolin.data.dir=/elsewhere\n");
        Resource xml = file("app.xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<!DOCTYPE properties SYSTEM \"http://java.sun.com/dtd/properties.dtd\">"
                + "<properties><entry key=\"fromXml\">x</entry></properties>");
        Resource ini = file("app.ini", "[section]\nfromIni = i\n");
        // A missing optional file is passed on purpose and must not stop the context from
        // starting.
        Resource missing = new FileSystemResource(new File(folder.getRoot(), "missing.properties"));
        Properties local = new Properties();
        local.setProperty("fromLocal", "l");
        System.setProperty("overridden", "system");
        // The logs directory set here is also not what resolves; the default under the application
        // folder is expected.
        System.setProperty(ContinuityPropertyPlaceholderConfigurer.WELVOLIN_LOGS_DIR, "/elsewhere");

        try (GenericApplicationContext context = new GenericApplicationContext()) {
            // These constructor arguments are the suite and application names that the data
            // directory is built from, matching the FileUtil call below.
            context.registerBean(ClientContinuityPropertyPlaceholderConfigurer.class, "suite", "app");
            context.getBeanDefinition(ClientContinuityPropertyPlaceholderConfigurer.class.getName()).getPropertyValues()
                    .add("locations", new Resource[] { required })
                    .add("optionalLocations", new Resource[] { xml, missing, ini })
                    .add("properties", local);
            context.registerBean("resolved", String.class,
                    "${welvolin.logs.dir}|${welvolin.db.dir}|${fromProperties}|${fromXml}|${fromIni}|${fromLocal}|${overridden}");
            context.refresh();

            String root = FileUtil.getApplicationDataDirectoryAsString("suite", "app");
            assertEquals(FileUtil.makePath(root, "logs") + "|" + FileUtil.makePath(root, "data", "derby") + "|p|x|i|l|system",
                    context.getBean("resolved"));
        }
    }
}
