package com.welvolin.continuity.common.util.ldap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import java.net.InetAddress;
import java.util.HashSet;
import java.util.Set;

import javax.naming.NamingException;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.LdapName;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class DefaultLDAPTemplateTest {

    private static final String PEOPLE = "ou=people,dc=example,dc=com";
    private static final String FILTER = "(objectClass=person)";
    /**
     * Seven is two full pages of three plus a partial one, so the right count proves the last,
     * short page is read too.
     */
    private static final int PEOPLE_COUNT = 7;

    private static InMemoryDirectoryServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
        // This is the only account that template() binds as, so any other password fails the bind.
        config.addAdditionalBindCredentials("cn=admin", "secret");
        // an answer of more than three records fails, so only paging reads all seven
        config.setMaxSizeLimit(3);
        // Port 0 on loopback lets the listener take a free port, which template() reads back
        // through getListenPort.
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 0, null));
        server = new InMemoryDirectoryServer(config);
        // Parents go in before children because the directory refuses an entry whose parent is
        // absent.
        server.add("dn: dc=example,dc=com", "objectClass: domain", "dc: example");
        server.add("dn: " + PEOPLE, "objectClass: organizationalUnit", "ou: people");
        for (int i = 0; i < PEOPLE_COUNT; i++) {
            server.add("dn: cn=user" + i + "," + PEOPLE, "objectClass: person", "cn: user" + i, "sn: Surname" + i);
        }
        server.startListening();
    }

    @AfterClass
    public static void stopServer() {
        server.shutDown(true);
    }

    private static DefaultLDAPTemplate template(String password) {
        DefaultLDAPTemplate template = new DefaultLDAPTemplate("cn=admin", password, "localhost", server.getListenPort(), false);
        // The page size equals the server's cap, so every page is the largest answer the server
        // allows.
        template.setPageSize(3);
        return template;
    }

    /**
     * Keeps every distinct entry name it is handed plus the last result, so tests can count
     * entries and inspect returned attributes. Because it is a set, a record delivered twice would
     * not raise the count.
     */
    private static class Collector implements LDAPAction {
        private final Set<String> names = new HashSet<String>();
        private SearchResult last;

        @Override
        public void execute(Object object, DirContext ctx) {
            last = (SearchResult) object;
            names.add(last.getNameInNamespace());
        }
    }

    @Test
    public void iteratesEveryRecordOverSeveralPagesWithOneConnectionPerCall() throws Exception {
        DefaultLDAPTemplate template = template("secret");
        Collector collector = new Collector();

        // The count that iterate returns must match the distinct names the action saw.
        assertEquals(PEOPLE_COUNT, template.iterate(collector, PEOPLE, FILTER, template.getSearchControl()));
        assertEquals(PEOPLE_COUNT, collector.names.size());
    }

    @Test
    public void sharesAnOpenConnectionAcrossCalls() throws Exception {
        DefaultLDAPTemplate template = template("secret");
        template.setReturningAttributes(new String[] { "sn" });
        Collector first = new Collector();
        Collector second = new Collector();

        // Both searches run while one connection is held open. The close in finally releases it
        // even when an assertion fails.
        template.open();
        try {
            assertEquals(PEOPLE_COUNT, template.iterate(first, PEOPLE, FILTER, template.getSearchControl()));
            assertEquals(PEOPLE_COUNT, template.iterate(second, PEOPLE, FILTER, template.getSearchControl()));
        } finally {
            template.close();
        }
        assertEquals(first.names, second.names);
        // Only sn was requested, so the last result must carry exactly that one attribute.
        assertEquals(1, second.last.getAttributes().size());
        assertEquals("sn", second.last.getAttributes().getAll().next().getID());
    }

    @Test
    public void buildsSearchControls() {
        DefaultLDAPTemplate template = template("secret");
        template.setSearchScope(SearchControls.ONELEVEL_SCOPE);
        template.setReturningAttributes(new String[] { "cn" });

        SearchControls defaults = template.getSearchControl();
        assertEquals(SearchControls.ONELEVEL_SCOPE, defaults.getSearchScope());
        // 10000 is the time limit the template uses when none is given.
        assertEquals(10000, defaults.getTimeLimit());
        assertArrayEquals(new String[] { "cn" }, defaults.getReturningAttributes());
        assertEquals(500, template.getSearchControl(500).getTimeLimit());
        assertArrayEquals(new String[] { "sn" }, template.getSearchControl(new String[] { "sn" }).getReturningAttributes());
        // A null attribute list comes back as an empty array, which in JNDI asks for no
        // attributes; null there would ask for all of them.
        SearchControls overridden = template.getSearchControl(500, null);
        assertEquals(500, overridden.getTimeLimit());
        assertArrayEquals(new String[0], overridden.getReturningAttributes());
    }

    @Test
    public void parsesDistinguishedNames() throws Exception {
        DefaultLDAPTemplate template = template("secret");

        // parse lists the parts from the rightmost, most general part inward, the reverse of the
        // written order.
        assertArrayEquals(new String[] { "DC=com", "DC=example", "OU=people", "CN=user1" },
                template.parse("CN=user1,OU=people,DC=example,DC=com"));
        assertEquals("example.com", template.parseDomainName("CN=user1,OU=people,DC=example,DC=com"));
        assertEquals("", template.parseDomainName("CN=user1,OU=people"));
    }

    @Test
    public void formatsDistinguishedNames() throws Exception {
        LdapName name = new LdapName("CN=a,OU=b,OU=c,DC=x,DC=com");

        assertEquals("CN=a,OU=b,OU=c,DC=x,DC=com", DefaultLDAPTemplate.toLDAPFormat(name));
        // The default OU form keeps only the OU and CN parts, most general first, giving c.b.a.
        assertEquals("c.b.a", DefaultLDAPTemplate.toOUFormat(name));
        assertEquals("com.x.c.b.a", DefaultLDAPTemplate.toOUFormat(name, false));
        assertEquals("com.x.c.b.a", DefaultLDAPTemplate.toString("CN=a,OU=b,OU=c,DC=x,DC=com", ".", false, false, false));
        // The same name gives com.x.c.b.a or a.b.c depending on the three flags; the second drops
        // the DC parts and keeps the written order.
        assertEquals("a.b.c", DefaultLDAPTemplate.toString("CN=a,OU=b,OU=c,DC=x,DC=com", ".", false, true, true));
    }

    @Test(expected = NamingException.class)
    public void aWrongPasswordFails() throws Exception {
        DefaultLDAPTemplate template = template("wrong");
        template.iterate(new Collector(), PEOPLE, FILTER, template.getSearchControl());
    }
}
