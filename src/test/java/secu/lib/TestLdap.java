package secu.lib;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.DN;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModificationType;
import com.unboundid.ldap.sdk.RDN;

/**
 * An in-memory directory (base c=KR, no schema) on TestPki.ldapPort, kept for the test JVM; the
 * setting signgate.ldap sends every LDAPUtil lookup to it.
 */
final class TestLdap {

	private static InMemoryDirectoryServer server;

	static synchronized void start() throws Exception {
		TestPki.setUp();
		if (server != null) {
			return;
		}
		InMemoryDirectoryServerConfig cfg = new InMemoryDirectoryServerConfig("c=KR");
		cfg.setSchema(null);
		cfg.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(),
				TestPki.ldapPort, null));
		server = new InMemoryDirectoryServer(cfg);
		server.startListening();
		System.setProperty("signgate.ldap", "127.0.0.1:" + TestPki.ldapPort);
	}

	/** Sets attr of the entry dn, made with its parents when missing. */
	static synchronized void put(String dn, String attr, byte[] value) throws Exception {
		List<DN> missing = new ArrayList<DN>();
		for (DN p = new DN(dn); p != null && !p.isNullDN() && server.getEntry(p.toString()) == null; p = p.getParent()) {
			missing.add(0, p);
		}
		for (DN p : missing) {
			Entry e = new Entry(p);
			e.addAttribute("objectClass", "top");
			RDN r = p.getRDN();
			for (int i = 0; i < r.getAttributeNames().length; i++) {
				e.addAttribute(r.getAttributeNames()[i], r.getAttributeValues()[i]);
			}
			server.add(e);
		}
		server.modify(dn, new Modification(ModificationType.REPLACE, attr, value));
	}
}
