/*
 * Wraps an embedded Derby database as a Spring DataSource. afterPropertiesSet copies
 * serverProperties into JVM system properties, requires derby.system.home and creates that
 * directory, optionally creates the database through a create=true connection, builds the
 * driver-based data source that both getConnection methods delegate to, and optionally starts a
 * network server exposing the database. destroy shuts the database down through a shutdown=true
 * connection, then stops the network server. The builder starts from a different baseline than
 * setter configuration, with network mode and creation off, and its build method runs the same
 * initialisation.
 */
package com.welvolin.continuity.common.util.spring.jdbc;

import com.welvolin.continuity.common.util.FileUtil;

import java.io.File;
import java.net.InetAddress;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLTransientConnectionException;
import java.util.Enumeration;
import java.util.Properties;
import java.util.logging.Logger;

import javax.sql.DataSource;

import org.apache.derby.drda.NetworkServerControl;
import org.apache.derby.jdbc.EmbeddedDriver;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.dao.DataAccessResourceFailureException;
import org.springframework.jdbc.datasource.AbstractDataSource;
import org.springframework.jdbc.datasource.SimpleDriverDataSource;
import org.springframework.jdbc.support.JdbcUtils;
import org.springframework.util.Assert;
import org.springframework.util.StringUtils;

/**
 * A Data source implementation to initialise and manage a <strong>Apache Derby</strong> database.
 * <p>
 * This data source supports the starting of the Derby <strong>Network Server</strong>
 * <p>
 * The database support server creation if it does not already exist.
 * <p>
 * You can create an instance of this data source using its
 * {@link #builder()} and its associated implementation of
 * {@link DerbyDataSource.DerbyDataSourceBuilder}.
 * 
 */
public class DerbyDataSource extends AbstractDataSource implements InitializingBean, DisposableBean
{
    /**
     * Example: with databaseUrl mydb the plain template gives jdbc:derby:mydb, and the extended
     * one with options create=true gives jdbc:derby:mydb;create=true.
     */
    protected static final String URL_TEMPLATE = "jdbc:derby:%s";
    protected static final String EXTENDED_URL_TEMPLATE = "jdbc:derby:%s;%s";
    private static final String DERBY_STREAM_ERROR_FILE_PROPERTY = "derby.stream.error.file";
    private static final String DERBY_SYSTEM_HOME_PROPERTY = "derby.system.home";
    /**
     * SQLState compared against the exception raised by a shutdown=true connection to tell a
     * completed shutdown from a failure.
     */
    private static final String SHUTDOWN_CODE = "08006";

    protected String username;
    protected String password;
    protected String databaseUrl;
    /**
     * Bean defaults; the builder switches networkMode and createDatabaseIfNoneExists off.
     */
    private boolean networkMode = true;
    /**
     * The IPv4 wildcard address, so by default the server listens on all local interfaces.
     */
    private String networkServerHost = "0.0.0.0";
    private int networkServerPort = 1529;
    /**
     * Empty by default, which makes initialisation fail because derby.system.home is required;
     * every entry becomes a JVM-wide system property.
     */
    private Properties serverProperties = new Properties();
    private boolean createDatabaseIfNoneExists = true;
    /**
     * Assigned by createDataSource during initialisation; until then it is null and getConnection
     * throws NullPointerException.
     */
    protected DataSource dataSource;
    /**
     * Assigned only when network mode is on and the server control was created; destroy stops it
     * when present.
     */
    private NetworkServerControl derbyServer;

    @Override
    public void afterPropertiesSet() throws Exception
    {
        // Checked again here because the field may never have gone through the asserting setter.
        Assert.hasText(databaseUrl, "Database url is required");

        initDatabase();
    }

    @Override
    public void destroy() throws Exception
    {
        // Database first, then the server; shutdownDatabase logs SQL failures rather than throwing
        // them, so the server shutdown is still reached.
        shutdownDatabase();
        if (derbyServer != null)
            derbyServer.shutdown();
    }

    public void setUsername(String username)
    {
        this.username = username;
    }

    public String getUsername()
    {
        return username;
    }

    public void setPassword(String password)
    {
        this.password = password;
    }

    public String getPassword()
    {
        return password;
    }

    public void setDatabaseUrl(String databaseUrl)
    {
        // Null, empty or whitespace-only values fail at once with IllegalArgumentException.
        Assert.hasText(databaseUrl, "Database url is required");
        this.databaseUrl = databaseUrl;
    }

    public String getDatabaseUrl()
    {
        return databaseUrl;
    }

    public boolean isNetworkMode()
    {
        return networkMode;
    }

    /**
     * Should the embedded database be exposed over the Derby network server?
     * <p>
     * Note if it already been started, it will be impossible to start a second network server.
     * 
     * @param networkMode True to expose the database using the network server, otherwise false.
     */
    public void setNetworkMode(boolean networkMode)
    {
        this.networkMode = networkMode;
    }

    public String getNetworkServerHost()
    {
        return networkServerHost;
    }

    public void setNetworkServerHost(String networkServerHost)
    {
        Assert.hasText(networkServerHost, "Network Server Host is required");
        this.networkServerHost = networkServerHost;
    }

    public int getNetworkServerPort()
    {
        return networkServerPort;
    }

    public void setNetworkServerPort(int networkServerPort)
    {
        this.networkServerPort = networkServerPort;
    }

    public Properties getServerProperties()
    {
        return serverProperties;
    }

    public void setServerProperties(Properties serverProperties)
    {
        Assert.notNull(serverProperties, "The server properies is required.");
        // Replaces the whole set rather than merging, so an earlier derby.system.home is lost
        // unless included again.
        this.serverProperties = serverProperties;
    }

    public boolean isCreateDatabaseIfNoneExists()
    {
        return createDatabaseIfNoneExists;
    }

    /**
     * Should the embedded database be created if it does not exist?
     * 
     * @param createDatabaseIfNoneExists True to create a missing database, otherwise false.
     */
    public void setCreateDatabaseIfNoneExists(boolean createDatabaseIfNoneExists)
    {
        this.createDatabaseIfNoneExists = createDatabaseIfNoneExists;
    }

    /**
     * True only if a connection without options opens; any SQLException, not just a missing
     * database, yields false.
     */
    public boolean databaseExists()
    {
        try
        {
            JdbcUtils.closeConnection(getConnectionFromDriver());
            return true;
        }
        catch (SQLException e)
        {
            return false;
        }
    }

    @Override
    public Connection getConnection() throws SQLException
    {
        // Uses the data source built during initialisation, which connects with the option-free
        // URL and the configured credentials.
        return dataSource.getConnection();
    }

    @Override
    public Connection getConnection(String username, String password) throws SQLException
    {
        // Credentials passed here are used instead of the configured ones.
        return dataSource.getConnection(username, password);
    }

    /**
     * Each call builds a short-lived SimpleDriverDataSource, separate from the dataSource field,
     * for the existence check and for connections that need URL options.
     */
    private Connection getConnectionFromDriver() throws SQLException
    {
        return getConnectionFromDriver("");
    }

    private Connection getConnectionFromDriver(String options) throws SQLException
    {
        return getConnectionFromDriver(getUsername(), getPassword(), options);
    }

    private Connection getConnectionFromDriver(String username, String password, String options) throws SQLException
    {
        SimpleDriverDataSource dataSource = new SimpleDriverDataSource();
        dataSource.setDriverClass(EmbeddedDriver.class);

        logger.debug(DERBY_SYSTEM_HOME_PROPERTY + " " + System.getProperty(DERBY_SYSTEM_HOME_PROPERTY) + " -  " +
                "URL: " + this.databaseUrl);

        // Options without text fall back to the plain template, so the URL is the prefix plus
        // databaseUrl alone.
        if (StringUtils.hasText(options))
            dataSource.setUrl(String.format(EXTENDED_URL_TEMPLATE, databaseUrl, options));
        else
            dataSource.setUrl(String.format(URL_TEMPLATE, databaseUrl));
        dataSource.setUsername(username);
        dataSource.setPassword(password);
        return dataSource.getConnection();
    }

    private void initDatabase()
    {
        // Order matters: system properties are set before any connection because Derby reads
        // derby.system.home when its engine starts, and the network server is started only after
        // the database has been created and the data source built.
        initialiseSettings();
        createDatabaseIfRequired();
        createDataSource();
        startNetworkServer();
    }

    private void initialiseSettings()
    {
        Enumeration props = serverProperties.propertyNames();
        while (props.hasMoreElements())
        {
            String name = (String) props.nextElement();
            String value = serverProperties.getProperty(name);
            // System.setProperty makes each value JVM-wide, and nothing here clears it when the
            // bean is destroyed.
            System.setProperty(name, value);
            logger.debug("Derby System Property - " + name + ": " + value);
        }

        // derby.system.home must be present and non-blank in serverProperties itself; a value
        // already set as a system property elsewhere does not satisfy this check.
        String derbySystemHomeProperty = serverProperties.getProperty(DERBY_SYSTEM_HOME_PROPERTY);
        if (org.apache.commons.lang.StringUtils.isBlank(derbySystemHomeProperty))
            throw new DataAccessResourceFailureException("Could not initialise embedded database directory. The '" +
                    DERBY_SYSTEM_HOME_PROPERTY + "' property has not been defined.");

        File derbySystemHome = new File(derbySystemHomeProperty);
        // mkdirs also creates any missing parent directories.
        if (!derbySystemHome.exists())
            derbySystemHome.mkdirs();
    }

    private void createDatabaseIfRequired()
    {
        // With creation off nothing connects during initialisation, so a missing database only
        // shows up when a connection is first requested.
        if (!createDatabaseIfNoneExists)
            return;

        logger.info(String.format("Connecting to embedded database '%s' (note the database will be created if it " +
                "doesn't already exist)", databaseUrl));

        Connection connection = null;
        try
        {
            // create=true opens the database and creates it if absent; an existing database is
            // opened as it is.
            connection = getConnectionFromDriver("create=true");
            connection.commit();
        }
        catch (SQLException e)
        {
            // The connection is null if connecting failed; rollback errors are swallowed so the
            // original cause is the one wrapped and thrown out of initialisation.
            rollbackSilently(connection);
            throw new DataAccessResourceFailureException(String.format("Could not connect to or create embedded " +
                    "database '%s'", databaseUrl), e);
        }
        finally
        {
            JdbcUtils.closeConnection(connection);
        }
    }

    /**
     * Protected so a subclass can substitute another data source; it must assign the dataSource
     * field, which both getConnection methods rely on.
     */
    protected void createDataSource()
    {
        SimpleDriverDataSource dataSource = new SimpleDriverDataSource();
        dataSource.setDriverClass(EmbeddedDriver.class);
        dataSource.setUrl(String.format(URL_TEMPLATE, databaseUrl));
        dataSource.setUsername(username);
        dataSource.setPassword(password);
        this.dataSource = dataSource;
    }

    private void startNetworkServer()
    {
        if (!networkMode)
            return;

        try
        {
            if (logger.isInfoEnabled())
                logger.info(String.format("Starting derby network server on %s:%s",
                        networkServerHost,
                        networkServerPort));

            // Host name resolution can throw here, which the catch below handles the same way as a
            // start failure.
            derbyServer = new NetworkServerControl(InetAddress.getByName(networkServerHost),
                    networkServerPort);

            derbyServer.start(null);

            if (logger.isInfoEnabled())
                logger.info(String.format("Started derby network server on %s:%s",
                        networkServerHost,
                        networkServerPort));

        }
        catch (Exception e)
        {
            // Failures are logged, not rethrown, so initialisation still completes and the
            // embedded database remains usable in-process without the network server.
            if (logger.isWarnEnabled())
                logger.warn(String.format("The derby network server could not be started on %s:%s, it may already be" +
                        " started or the port may already be in use.",
                        networkServerHost,
                        networkServerPort),
                        e);
        }
    }

    private void shutdownDatabase()
    {
        if (logger.isInfoEnabled())
            logger.info("Stopping embedded database '" + databaseUrl + "'");

        Connection connection = null;
        try
        {
            // A shutdown=true connection is expected to fail; the SQLState of that failure
            // distinguishes success from error.
            connection = getConnectionFromDriver("shutdown=true");
        }
        catch (SQLException e)
        {
            // Net effect of the branches: SQLState 08006 is logged as stopped whether or not the
            // exception is transient, and any other state is logged as a warning. If the
            // connection unexpectedly opens, nothing is logged and finally closes it.
            if (e instanceof SQLTransientConnectionException)
            {
                // Expected behaviour - since this is the way Derby indicates the database has been shutdown.
                if (!SHUTDOWN_CODE.equals(e.getSQLState()))
                    warnCannotShutdownDatabase(e);
                else
                {
                    if (logger.isInfoEnabled())
                        logger.info("Embedded database '" + databaseUrl + "' stopped");
                }
            }
            else if (SHUTDOWN_CODE.equals(e.getSQLState()))
            {
                if (logger.isInfoEnabled())
                    logger.info("Embedded database '" + databaseUrl + "' stopped");
            }
            else
                warnCannotShutdownDatabase(e);
        }
        finally
        {
            JdbcUtils.closeConnection(connection);
        }
    }

    /**
     * Best effort only, used on the creation error path where the original exception is the one
     * that matters.
     */
    private void rollbackSilently(Connection connection)
    {
        try
        {
            if (connection != null)
                connection.rollback();
        }
        catch (SQLException e)
        {}
    }

    private void warnCannotShutdownDatabase(SQLException e)
    {
        if (logger.isWarnEnabled())
            logger.warn(String.format("Could not shutdown embedded database: %s", databaseUrl), e);
    }

    /**
     * @return The data source builder.
     */
    public static DerbyDataSourceBuilder builder()
    {
        // Each call returns a new builder holding its own data source instance.
        return new DerbyDataSourceBuilder();
    }

    @Override
    public Logger getParentLogger()
    {
        // Returns null rather than the global logger.
        return null;
    }

    /**
     * Mutates one instance directly, so calling build twice initialises the same object twice, and
     * builder calls made after build change the data source already returned.
     */
    public static class DerbyDataSourceBuilder
    {
        private DerbyDataSource dataSource;

        public DerbyDataSourceBuilder()
        {
            // Starts with network mode and creation off, unlike a bean configured through setters,
            // so callers opt in with createIfDoesNotExist.
            dataSource = new DerbyDataSource();
            dataSource.setNetworkMode(false);
            dataSource.setCreateDatabaseIfNoneExists(false);
        }

        /**
         * Sets the database location, which is appended to the Derby JDBC url prefix.
         * 
         * @param databaseUrl The database url.
         * @return This builder.
         */
        public DerbyDataSourceBuilder withUrl(String databaseUrl)
        {
            // Fails immediately on a blank value because the setter asserts it.
            dataSource.setDatabaseUrl(databaseUrl);
            return this;
        }

        /**
         * @param databaseUsername The database username.
         * @return This builder.
         */
        public DerbyDataSourceBuilder withUsername(String databaseUsername)
        {
            dataSource.setUsername(databaseUsername);
            return this;
        }

        /**
         * @param databasePassword The database password.
         * @return This builder.
         */
        public DerbyDataSourceBuilder withPassword(String databasePassword)
        {
            dataSource.setPassword(databasePassword);
            return this;
        }

        /**
         * Sets the Derby system home directory.
         * 
         * @param dataDirectory The Derby system home directory.
         * @return This builder.
         */
        public DerbyDataSourceBuilder withHomeDirectory(File dataDirectory)
        {
            // Replaces any server properties with a set holding only derby.system.home; without
            // this call build fails because that property is required.
            Properties properties = new Properties();
            properties.put(DERBY_SYSTEM_HOME_PROPERTY, FileUtil.getFilePath(dataDirectory));
            dataSource.setServerProperties(properties);
            return this;
        }

        /**
         * If a database is not available at the url specified, create it.
         * 
         * @return This builder.
         */
        public DerbyDataSourceBuilder createIfDoesNotExist()
        {
            dataSource.setCreateDatabaseIfNoneExists(true);
            return this;
        }

        /**
         * Do not create a database if one does not exist.
         * 
         * @return This builder.
         */
        public DerbyDataSourceBuilder doNotCreateIfDoesNotExist()
        {
            dataSource.setCreateDatabaseIfNoneExists(false);
            return this;
        }

        public DerbyDataSource build()
        {
            try
            {
                // Runs the full initialisation, including creation when enabled; any checked or
                // unchecked failure is wrapped in a RuntimeException that keeps the cause.
                dataSource.afterPropertiesSet();
            }
            catch (Exception e)
            {
                throw new RuntimeException("A connection could not be created to database.", e);
            }

            return dataSource;
        }
    }
}
