/*
 * Checks that a log configurer reads a Log4j setup from a properties or XML file at its location,
 * and that a missing file leaves the current setup alone. Each test writes its config into a
 * temporary folder and calls afterPropertiesSet as a Spring container would. It then logs, calls
 * destroy, and reads the log file back.
 */
package com.welvolin.continuity.common.util.log;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.core.io.FileSystemResource;

public class LogConfigurerTest {

    private static final Logger log = Logger.getLogger(LogConfigurerTest.class);

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void resetLogging() {
        // Resetting stops one test's file appender from catching the next test's lines.
        LogManager.resetConfiguration();
    }

    private static LogConfigurer configure(File file, String text) throws Exception {
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return configure(file);
    }

    private static LogConfigurer configure(File file) {
        LogConfigurer configurer = new LogConfigurer();
        configurer.setLocation(new FileSystemResource(file));
        configurer.afterPropertiesSet();
        return configurer;
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void configuresFromAPropertiesFile() throws Exception {
        File logFile = new File(folder.getRoot(), "properties.log");
        LogConfigurer configurer = configure(folder.newFile("log4j.properties"),
                "log4j.rootLogger=INFO, file\n"
                + "log4j.appender.file=org.apache.log4j.FileAppender\n"
                + "log4j.appender.file.File=" + logFile.getAbsolutePath().replace("\\", "/") + "\n"
                + "log4j.appender.file.layout=org.apache.log4j.PatternLayout\n");
        log.info("from properties");
        configurer.destroy();

        assertTrue(read(logFile).contains("from properties"));
    }

    @Test
    public void configuresFromAnXmlFileAndIgnoresAMissingOne() throws Exception {
        File logFile = new File(folder.getRoot(), "xml.log");
        // The upper-case extension is expected to pick the XML reader, so the extension is
        // compared without regard to case.
        LogConfigurer configurer = configure(folder.newFile("log4j.XML"),
                "<log4j:configuration xmlns:log4j=\"http://jakarta.apache.org/log4j/\">"
                + "<appender name=\"file\" class=\"org.apache.log4j.FileAppender\">"
                + "<param name=\"File\" value=\"" + logFile.getAbsolutePath() + "\"/>"
                + "<layout class=\"org.apache.log4j.PatternLayout\"/></appender>"
                + "<root><priority value=\"info\"/><appender-ref ref=\"file\"/></root></log4j:configuration>");
        log.info("from xml");

        // Configuring with a file that does not exist must neither throw nor replace the XML
        // setup, as the next line still reaching the XML log file shows.
        configure(new File(folder.getRoot(), "missing.properties"));
        log.info("still to the file");
        configurer.destroy();

        assertTrue(read(logFile).contains("from xml"));
        assertTrue(read(logFile).contains("still to the file"));
    }
}
