/*
 * Configures Log4j as a Spring bean: once properties are injected, afterPropertiesSet picks the
 * XML or properties configurator by file extension and can have the file watched for changes. When
 * the container disposes the bean, destroy shuts Log4j down. setLocation must be called before
 * initialisation, since afterPropertiesSet dereferences location.
 */
package com.welvolin.continuity.common.util.log;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.LogManager;
import org.apache.log4j.PropertyConfigurator;
import org.apache.log4j.xml.DOMConfigurator;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.core.io.Resource;
import org.springframework.util.Assert;

/**
 * Configures Log4j from an XML or properties file
 *
 */
public class LogConfigurer implements InitializingBean, DisposableBean {

	public static final String XML_FILE_EXTENSION = ".xml";

	/**
	 * Sentinel for configuring once with no watcher; any other value is passed to
	 * configureAndWatch as the check delay in milliseconds.
	 */
	private static final int DO_NOT_WATCH_LOG_FILE = -1;

	private Resource location;

	private long refreshInterval = DO_NOT_WATCH_LOG_FILE;
	
	public void setLocation(Resource location) {
		Assert.notNull(location, "The location must be specified");
		this.location = location;
	}

	public void setRefreshInterval(long refreshInterval) {
		this.refreshInterval = refreshInterval;
	}
	
	public void afterPropertiesSet() {
		try {
			File file = this.location.getFile();
			// A missing file is skipped, leaving whatever Log4j configuration is already in
			// effect.
			if (file.exists()) {
				// The extension match ignores case, so "LOG4J.XML" uses the DOM configurator; any
				// other name is read as a properties file.
				if (file.getName().toLowerCase().endsWith(XML_FILE_EXTENSION)) {
					configureXmlFileLogging(file);
				} else {
					configurePropertiesFileLogging(file);
				}
			}
		} catch (IOException ex) {
			// location is not available as a file; logging is left unconfigured
		}
	}

	private void configureXmlFileLogging(File file) throws IOException {
		if (this.refreshInterval == DO_NOT_WATCH_LOG_FILE) {
			DOMConfigurator.configure(file.getCanonicalPath());
		}
		else {
			DOMConfigurator.configureAndWatch(file.getCanonicalPath(), this.refreshInterval);
		}
	}

	private void configurePropertiesFileLogging(File file) throws IOException {
		if (this.refreshInterval == DO_NOT_WATCH_LOG_FILE) {
			PropertyConfigurator.configure(file.getCanonicalPath());
		}
		else {
			PropertyConfigurator.configureAndWatch(file.getCanonicalPath(), this.refreshInterval);
		}
	}

	public void destroy() throws Exception {
		// Shuts down every Log4j logger and appender in the repository, not only the ones this
		// bean configured.
		LogManager.shutdown();
	}

}
