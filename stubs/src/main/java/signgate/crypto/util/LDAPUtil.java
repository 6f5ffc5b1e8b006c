/*
 * Stand-in for the outside toolkit's signgate.crypto.util.LDAPUtil (not to be had here).
 * Anonymous LDAP reads through the JDK's JNDI provider.
 *
 * Setting: the Java system property "signgate.ldap" (host:port, or host for port 389) sends every
 * connection to that directory instead of the host and port the caller names; the callers name
 * fixed public directory hosts, so runs on this machine set it, e.g. -Dsigngate.ldap=127.0.0.1:389.
 */
package signgate.crypto.util;

import java.util.Hashtable;

import javax.naming.NamingEnumeration;
import javax.naming.directory.Attribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.LdapName;

public class LDAPUtil {

	public static final String SETTING = "signgate.ldap";

	private DirContext ctx;

	/** Connects (anonymously) to the directory at host:port, or to the one the setting names. */
	public LDAPUtil(String host, int port) throws Exception {
		String local = System.getProperty(SETTING);
		if (local != null && local.trim().length() > 0) {
			local = local.trim();
			int colon = local.lastIndexOf(':');
			host = colon < 0 ? local : local.substring(0, colon);
			port = colon < 0 ? 389 : Integer.parseInt(local.substring(colon + 1));
		}
		Hashtable env = new Hashtable();
		env.put(DirContext.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
		env.put(DirContext.PROVIDER_URL, "ldap://" + host + ":" + port);
		env.put("com.sun.jndi.ldap.connect.timeout", "5000");
		env.put("com.sun.jndi.ldap.read.timeout", "10000");
		ctx = new InitialDirContext(env);
	}

	/** The DER certificate of the entry dn: userCertificate;binary, else userCertificate. */
	public byte[] getCertFromDS(String dn) throws Exception {
		try {
			return getContentFromDS(dn, "(objectclass=*)", "userCertificate;binary");
		} catch (Exception e) {
			return getContentFromDS(dn, "(objectclass=*)", "userCertificate");
		}
	}

	/**
	 * The first value of attribute attr of the entry dn, if the entry matches filter, as bytes
	 * (text values in UTF-8). Throws when the entry or the attribute is not there.
	 */
	public byte[] getContentFromDS(String dn, String filter, String attr) throws Exception {
		ctx.addToEnvironment("java.naming.ldap.attributes.binary", attr);
		SearchControls sc = new SearchControls();
		sc.setSearchScope(SearchControls.OBJECT_SCOPE);
		sc.setReturningAttributes(new String[] {attr});
		NamingEnumeration results = ctx.search(new LdapName(dn), filter, sc);
		try {
			if (!results.hasMore()) {
				throw new Exception("no entry [" + dn + "] matching " + filter);
			}
			Attribute a = ((SearchResult) results.next()).getAttributes().get(attr);
			if (a == null || a.size() == 0) {
				throw new Exception("entry [" + dn + "] has no " + attr);
			}
			Object value = a.get(0);
			return (value instanceof byte[]) ? (byte[]) value : value.toString().getBytes("UTF-8");
		} finally {
			results.close();
		}
	}

	public void disconnect() {
		try {
			ctx.close();
		} catch (Exception e) {
			// already closed
		}
	}
}
