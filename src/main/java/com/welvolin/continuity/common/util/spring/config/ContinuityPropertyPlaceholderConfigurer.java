/*
 * Builds the placeholder resolver for a bean factory: afterPropertiesSet assembles a base
 * Properties set from fixed directory defaults, a subclass hook and any injected local properties,
 * then hands it with the required and optional resource locations to an inner Spring placeholder
 * configurer, to which postProcessBeanFactory delegates. The inner configurer reads .xml, .ini and
 * ordinary properties files, and later files override earlier values and the base set. Keys on the
 * non-overridable list are dropped when read from files and ignored when looked up in system
 * properties or environment variables, so they keep their base values. afterPropertiesSet must run
 * before postProcessBeanFactory, since the inner configurer is only created there.
 */
package com.welvolin.continuity.common.util.spring.config;

import com.welvolin.continuity.common.util.FileUtil;
import com.nikhaldimann.inieditor.IniEditor;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.config.BeanFactoryPostProcessor;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.config.PropertyPlaceholderConfigurer;
import org.springframework.core.io.Resource;
import org.springframework.util.CollectionUtils;
import org.springframework.util.DefaultPropertiesPersister;

/**
 * Load property file and perform property substitution by replacing <code>${...}</code> placeholders in property
 * values.
 * 
 */
public abstract class ContinuityPropertyPlaceholderConfigurer implements BeanFactoryPostProcessor, InitializingBean
{
    /**
     * Property keys for the directory layout; each gets a default in getDefaultProperties, and all
     * but the home and root keys are also on the non-overridable list.
     */
    public static final String WELVOLIN_HOME_DIR = "welvolin.home.dir";
    public static final String WELVOLIN_NATIVE_DIR = "welvolin.native.dir";
    public static final String WELVOLIN_ROOT_DIR = "welvolin.root.dir";
    public static final String WELVOLIN_CONF_DIR = "welvolin.conf.dir";
    public static final String WELVOLIN_LOGS_DIR = "welvolin.logs.dir";
    public static final String WELVOLIN_DATA_DIR = "welvolin.data.dir";
    public static final String WELVOLIN_DB_DIR = "welvolin.db.dir";

    /**
     * A relative path, so home defaults to the process's current working directory when nothing
     * replaces it.
     */
    public static final String DEFAULT_HOME_DIRECTORY_PLACEHOLDER = ".";
    /**
     * The remaining defaults are built by FileUtil from the placeholder form of another key plus a
     * fixed segment: native and conf from the home key, logs and data from the root key, and the
     * database directory from the data key.
     */
    public static final String DEFAULT_NATIVE_DIRECTORY_PLACEHOLDER = FileUtil.makePath(FileUtil
            .makePlaceholder(WELVOLIN_HOME_DIR), "native");
    public static final String DEFAULT_CONFIGURATION_DIRECTORY_PLACEHOLDER = FileUtil.makePath(FileUtil
            .makePlaceholder(WELVOLIN_HOME_DIR), "conf");
    public static final String DEFAULT_LOGS_DIRECTORY_PLACEHOLDER = FileUtil.makePath(FileUtil
            .makePlaceholder(WELVOLIN_ROOT_DIR), "logs");
    public static final String DEFAULT_DATA_DIRECTORY_PLACEHOLDER = FileUtil.makePath(FileUtil
            .makePlaceholder(WELVOLIN_ROOT_DIR), "data");
    public static final String DEFAULT_DATABASE_DIRECTORY_PLACEHOLDER = FileUtil.makePath(FileUtil
            .makePlaceholder(WELVOLIN_DATA_DIR), "derby");

    /**
     * Required resources; a read failure on any of them aborts loading.
     */
    private Resource[] locations;
    /**
     * Resources that may be absent; those that do not exist are filtered out in
     * afterPropertiesSet, and read errors on the rest only log a warning.
     */
    private Resource[] optionalLocations;
    /**
     * Injected properties that are merged over the defaults; setProperties keeps a single set.
     */
    private Properties[] localProperties;
    /**
     * Created in afterPropertiesSet and null until then, which is why postProcessBeanFactory
     * depends on that call order.
     */
    private IniFileCapablePropertyPlaceholderConfigurer placeholderConfigurer;

    @Override
    public void afterPropertiesSet() throws Exception
    {
        // Keeps only the optional resources that exist at this moment, so a missing optional file
        // is skipped silently instead of producing a load warning later.
        List<Resource> existingOptionalLocations = new ArrayList<>();
        if (optionalLocations != null)
        {
            for (Resource resource : optionalLocations)
                if (resource.exists())
                    existingOptionalLocations.add(resource);
        }
        Resource[] resourceLocations = existingOptionalLocations.toArray(new Resource[existingOptionalLocations
                .size()]);

        // Base set: defaults first, then subclass additions, then local properties, and each later
        // step replaces earlier values for the same key.
        Properties properties = getDefaultProperties();
        placeholderConfigurer = new IniFileCapablePropertyPlaceholderConfigurer();

        // Merge local properties first
        if (localProperties != null)
        {
            // mergePropertiesIntoMap puts each entry over the base, so an injected value for the
            // root directory key replaces the subclass default.
            for (int i = 0; i < localProperties.length; i++)
                CollectionUtils.mergePropertiesIntoMap(localProperties[i], properties);
        }

        // Pass through all other properties
        placeholderConfigurer.setProperties(properties);
        // With environment search on and override mode, a placeholder is resolved from a system
        // property first, then an environment variable, then the merged properties;
        // resolveSystemProperty below skips the first two for non-overridable keys.
        placeholderConfigurer.setSearchSystemEnvironment(true);
        placeholderConfigurer.setSystemPropertiesMode(PropertyPlaceholderConfigurer.SYSTEM_PROPERTIES_MODE_OVERRIDE);
        // With Spring's default local-override setting, file values are loaded over the base set
        // during post-processing; a null locations array means no required files are read.
        placeholderConfigurer.setLocations(locations);
        placeholderConfigurer.setOptionalLocations(resourceLocations);
    }

    public void setLocation(Resource location)
    {
        locations = new Resource[] { location };
    }

    public void setLocations(Resource[] locations)
    {
        this.locations = locations;
    }

    public void setOptionalLocations(Resource[] optionalLocations)
    {
        this.optionalLocations = optionalLocations;
    }

    /**
     * Replaces any earlier local properties with just this one set.
     */
    public void setProperties(Properties properties)
    {
        localProperties = new Properties[] { properties };
    }

    /**
     * This creates the default properties.
     */
    private Properties getDefaultProperties()
    {
        Properties properties = new Properties();
        properties.put(WELVOLIN_HOME_DIR, DEFAULT_HOME_DIRECTORY_PLACEHOLDER);
        properties.put(WELVOLIN_NATIVE_DIR, DEFAULT_NATIVE_DIRECTORY_PLACEHOLDER);
        // Root has no fixed default; each subclass supplies it, and the logs and data defaults
        // derive from it.
        properties.put(WELVOLIN_ROOT_DIR, getDefaultRootDirectory());
        properties.put(WELVOLIN_CONF_DIR, DEFAULT_CONFIGURATION_DIRECTORY_PLACEHOLDER);
        properties.put(WELVOLIN_LOGS_DIR, DEFAULT_LOGS_DIRECTORY_PLACEHOLDER);
        properties.put(WELVOLIN_DATA_DIR, DEFAULT_DATA_DIRECTORY_PLACEHOLDER);
        properties.put(WELVOLIN_DB_DIR, DEFAULT_DATABASE_DIRECTORY_PLACEHOLDER);
        // Subclass additions go in last, so they can replace any default above, including
        // non-overridable keys, because the filter only applies to files and system lookups.
        properties.putAll(getAdditionalProperties());

        return properties;
    }

    /**
     * Hook for extra base properties; the default adds none.
     */
    protected Properties getAdditionalProperties()
    {
        return new Properties();
    }

    /**
     * Supplies the value stored under the root directory key in the base set.
     */
    protected abstract String getDefaultRootDirectory();

    /**
     * Builds a fresh list on each call, so the subclass hook is consulted for every key check.
     */
    private List<String> getNonOverridableProperties()
    {
        List<String> nonOverridableProperties = new ArrayList<>(Arrays.asList(
                WELVOLIN_NATIVE_DIR,
                WELVOLIN_CONF_DIR,
                WELVOLIN_LOGS_DIR,
                WELVOLIN_DB_DIR,
                WELVOLIN_DATA_DIR));
        nonOverridableProperties.addAll(getAdditionalNonOverridableProperties());
        return nonOverridableProperties;
    }

    /**
     * Hook to protect further keys from files, system properties and environment variables; the
     * default adds none.
     */
    protected List<String> getAdditionalNonOverridableProperties()
    {
        return new ArrayList<>();
    }

    @Override
    public void postProcessBeanFactory(ConfigurableListableBeanFactory beanFactory) throws BeansException
    {
        // Delegates so the inner configurer merges, loads and resolves; if afterPropertiesSet has
        // not run, the field is null and this throws NullPointerException.
        placeholderConfigurer.postProcessBeanFactory(beanFactory);
    }

    /**
     * As an inner class it calls the enclosing instance's non-overridable list, so subclass hooks
     * apply to both file loading and system lookups.
     */
    private class IniFileCapablePropertyPlaceholderConfigurer extends PropertyPlaceholderConfigurer
    {
        private static final String INI_FILE_EXTENSION = ".ini";

        private IniFileCapablePropertiesPersister propertiesPersister = new IniFileCapablePropertiesPersister();
        /**
         * Kept here because the loadProperties override below reads these fields, not the
         * superclass's own location settings.
         */
        private Resource[] locations;
        private Resource[] optionalLocations;
        /**
         * Null unless set; then non-XML, non-INI files are read as streams through
         * Properties.load, which decodes ISO-8859-1.
         */
        private String fileEncoding;

        @Override
        public void setLocation(Resource location)
        {
            locations = new Resource[] { location };
        }

        @Override
        public void setLocations(Resource[] locations)
        {
            this.locations = locations;
        }

        /**
         * Private, so only the enclosing afterPropertiesSet can set optional locations.
         */
        private void setOptionalLocations(Resource[] optionalLocations)
        {
            this.optionalLocations = optionalLocations;
        }

        @Override
        public void setFileEncoding(String encoding)
        {
            this.fileEncoding = encoding;
        }

        @Override
        protected String resolveSystemProperty(String key)
        {
            // Non-overridable properties cannot be overridden by system properties or environment variables.
            if (nonOverridableProperty(key))
                return null;
            // Returning null above makes the superclass fall back to the merged properties; other
            // keys get the normal system property then environment lookup.
            return super.resolveSystemProperty(key);
        }

        @Override
        protected void loadProperties(Properties props) throws IOException
        {
            // Required first, optional second, into the same target, so an optional file wins over
            // a required one for a shared key.
            loadProperties(props, locations, false);
            loadProperties(props, optionalLocations, true);
        }

        private void loadProperties(Properties props, Resource[] resources, boolean ignoreResourceNotFound)
                throws IOException
        {
            if (resources != null)
            {
                // Resources are read in array order and a later file overwrites keys from an
                // earlier one.
                for (int i = 0; i < resources.length; i++)
                {
                    Resource location = resources[i];

                    if (logger.isInfoEnabled())
                        logger.info("Loading properties file from " + location);

                    InputStream is = null;
                    try
                    {
                        is = location.getInputStream();

                        // Format is chosen by case-sensitive filename suffix: .xml as XML
                        // properties, .ini through IniEditor, anything else as a properties file.
                        // Example: app.ini goes to loadFromIni, but APP.INI is read as an ordinary
                        // properties file.
                        if (location.getFilename().endsWith(".xml"))
                            propertiesPersister.loadFromXml(props, is);
                        else if (location.getFilename().endsWith(INI_FILE_EXTENSION))
                            propertiesPersister.loadFromIni(props, is);
                        else if (fileEncoding != null)
                            propertiesPersister.load(props, new InputStreamReader(is, fileEncoding));
                        else
                            propertiesPersister.load(props, is);
                    }
                    catch (IOException ex)
                    {
                        // Only optional resources tolerate failure; for a required one the
                        // exception propagates and stops post-processing, after finally closes the
                        // stream.
                        if (ignoreResourceNotFound)
                        {
                            if (logger.isWarnEnabled())
                                logger.warn("Could not load properties file from " + location + ": " + ex.getMessage());
                        }
                        else
                            throw ex;
                    }
                    finally
                    {
                        // The stream is null when getInputStream itself threw.
                        if (is != null)
                            is.close();
                    }
                }
            }
        }

        private boolean nonOverridableProperty(String key)
        {
            // Exact, case-sensitive match against the list.
            for (String nonOverridableProperty : getNonOverridableProperties())
            {
                if (nonOverridableProperty.equals(key))
                    return true;
            }
            return false;
        }

        /**
         * Each load variant reads into a scratch Properties and copies across only overridable
         * keys, so filtered keys never reach the merged set.
         */
        private class IniFileCapablePropertiesPersister extends DefaultPropertiesPersister
        {
            @Override
            public void loadFromXml(Properties props, InputStream is) throws IOException
            {
                Properties allProperties = new Properties();
                super.loadFromXml(allProperties, is);
                populateOverridableProperties(props, allProperties);
            }

            @Override
            public void load(Properties props, InputStream is) throws IOException
            {
                Properties allProperties = new Properties();
                super.load(allProperties, is);
                populateOverridableProperties(props, allProperties);
            }

            @Override
            public void load(Properties props, Reader reader) throws IOException
            {
                Properties allProperties = new Properties();
                super.load(allProperties, reader);
                populateOverridableProperties(props, allProperties);
            }

            public void loadFromIni(Properties props, InputStream is) throws IOException
            {
                IniEditor iniEditor = new IniEditor(true);
                iniEditor.load(is);
                // Sections are flattened: options from every section share one key space without
                // the section name, and when an option appears in several sections the one visited
                // last wins.
                List<String> sectionNames = iniEditor.sectionNames();
                for (String section : sectionNames)
                {
                    List<String> options = iniEditor.optionNames(section);
                    for (String option : options)
                    {
                        String value = iniEditor.get(section, option);
                        // Same non-overridable filter as the other formats, applied per option.
                        if (!nonOverridableProperty(option))
                            props.setProperty(option, value);
                    }
                }
            }

            private void populateOverridableProperties(Properties props, Properties allProperties)
            {
                // stringPropertyNames only returns entries whose key and value are both strings,
                // so only those are copied.
                for (String key : allProperties.stringPropertyNames())
                {
                    if (!nonOverridableProperty(key))
                        props.setProperty(key, allProperties.getProperty(key));
                }
            }
        }
    }
}
