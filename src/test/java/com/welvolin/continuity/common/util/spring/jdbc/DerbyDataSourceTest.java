/*
 * Runs DerbyDataSource against a real Derby engine under target/derby. The first test builds a
 * database that is created when absent, writes and reads a row, and checks that databaseExists
 * left no extra open transaction. It then checks that destroy removes the db.lck file Derby keeps
 * while a database is booted. The other tests check that a builder without a home directory throws
 * and that a database not asked for is never created. The last checks that a Spring bean set up by
 * property values starts a Derby network server that stops when the context closes.
 */
package com.welvolin.continuity.common.util.spring.jdbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Properties;

import org.apache.derby.drda.NetworkServerControl;
import org.junit.Test;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.util.FileSystemUtils;

public class DerbyDataSourceTest {

    /** The embedded engine reads its home once per JVM, so every test shares this one. */
    private static final File HOME = new File("target/derby");

    @Test
    public void createsAndShutsDownADatabase() throws Exception {
        // target/derby may still hold this database from an earlier run, so deleting it first
        // makes createIfDoesNotExist really create it each time.
        FileSystemUtils.deleteRecursively(new File(HOME, "built"));
        DerbyDataSource dataSource = DerbyDataSource.builder().withHomeDirectory(HOME).withUrl("built")
                .createIfDoesNotExist().build();
        assertTrue(dataSource.databaseExists());

        try (Connection connection = dataSource.getConnection(); Statement statement = connection.createStatement()) {
            statement.execute("CREATE TABLE item (name VARCHAR(20))");
            try (PreparedStatement insert = connection.prepareStatement("INSERT INTO item VALUES (?)")) {
                insert.setString(1, "first");
                insert.executeUpdate();
            }
            try (ResultSet rows = statement.executeQuery("SELECT name FROM item")) {
                assertTrue(rows.next());
                assertEquals("first", rows.getString(1));
            }
            // SYSCS_DIAG.TRANSACTION_TABLE lists open transactions, and a count of 1 is this
            // connection's own, so the connection opened inside databaseExists must have been
            // closed.
            try (ResultSet rows = statement.executeQuery("SELECT COUNT(*) FROM SYSCS_DIAG.TRANSACTION_TABLE")) {
                assertTrue(rows.next());
                assertEquals("databaseExists closes its connection", 1, rows.getInt(1));
            }
        }
        // Derby keeps db.lck in the database directory while the database is booted, so the file
        // should be present before destroy and gone after it.
        File lock = new File(HOME, "built/db.lck");
        assertTrue(lock.exists());
        dataSource.destroy();
        assertFalse("booted databases hold this lock file", lock.exists());
    }

    @Test(expected = RuntimeException.class)
    public void aHomeDirectoryIsRequired() {
        DerbyDataSource.builder().withUrl("nohome").build();
    }

    @Test
    public void aMissingDatabaseIsNotCreatedWhenNotAskedTo() {
        DerbyDataSource dataSource = DerbyDataSource.builder().withHomeDirectory(HOME).withUrl("missing")
                .doNotCreateIfDoesNotExist().build();
        assertFalse(dataSource.databaseExists());
        // The directory check shows that probing with databaseExists did not create the database
        // as a side effect.
        assertFalse(new File(HOME, "missing").exists());
    }

    @Test
    public void startsTheNetworkServerAsASpringBean() throws Exception {
        int port;
        // Binding port 0 makes the OS pick a free port; the socket is closed again so the Derby
        // server can bind that number.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        NetworkServerControl control = new NetworkServerControl(InetAddress.getByName("localhost"), port);
        Properties serverProperties = new Properties();
        // The network server gets the same derby.system.home as the other tests, so its database
        // lands under target/derby too.
        serverProperties.setProperty("derby.system.home", HOME.getAbsolutePath());
        try (GenericApplicationContext context = new GenericApplicationContext()) {
            // The bean is configured through property values instead of the builder, so Spring
            // sets the fields and the context's lifecycle starts the server and, on close, stops
            // it.
            context.registerBean(DerbyDataSource.class, bean -> bean.getPropertyValues()
                    .add("databaseUrl", "networked")
                    .add("serverProperties", serverProperties)
                    .add("networkServerHost", "localhost")
                    .add("networkServerPort", port));
            context.refresh();
            assertTrue(context.getBean(DerbyDataSource.class).databaseExists());

            // The server may come up after refresh returns, so ping is polled: 51 attempts with a
            // 100 ms sleep after each of the first 50 failures, about five seconds, after which
            // the last exception is rethrown.
            for (int attempt = 0; ; attempt++) {
                try {
                    control.ping();
                    break;
                } catch (Exception e) {
                    if (attempt == 50) {
                        throw e;
                    }
                    Thread.sleep(100);
                }
            }
        }
        // The try-with-resources above has closed the context and so destroyed the bean; a ping
        // must now fail.
        try {
            control.ping();
            fail("destroy stops the network server");
        } catch (Exception e) {
            // expected
        }
    }
}
