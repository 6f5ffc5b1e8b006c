package secu.dbaccess;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import secu.lib.SecuReadCfg;

/**
 * JDBC connections by pool name. The settings of pool NAME are read from secu.cfg
 * (~/signgate/secu/secu.cfg, the file Secu reads):
 * db.NAME.driver (JDBC driver class), db.NAME.url, db.NAME.user, db.NAME.password.
 * getConnection hands out a connection of the pool, opening one when none is free;
 * free gives it back for the next caller.
 */
public class DBAccessMgr {

	private static DBAccessMgr instance;
	private Properties props = null;
	/// pool name -> Vector of free connections
	private Hashtable pools = new Hashtable();

	private DBAccessMgr() {
		props = SecuReadCfg.getInstance(System.getProperty("user.home") + "/signgate/secu/secu.cfg").getProperties();
	}

	public static synchronized DBAccessMgr getInstance() {
		if (instance == null) {
			instance = new DBAccessMgr();
		}
		return instance;
	}

	/**
	 * A connection of the pool, or null (with the reason on standard error) when the pool has
	 * no settings or the database can't be reached.
	 */
	public synchronized Connection getConnection(String name) {
		Vector free = (Vector) pools.get(name);
		while (free != null && !free.isEmpty()) {
			Connection conn = (Connection) free.remove(free.size() - 1);
			try {
				if (!conn.isClosed()) {
					return conn;
				}
			} catch (Exception e) {
				// a broken connection is dropped
			}
		}

		String url = props.getProperty("db." + name + ".url");
		if (url == null) {
			System.err.println("DBAccessMgr: no db." + name + ".url in secu.cfg");
			return null;
		}
		try {
			String driver = props.getProperty("db." + name + ".driver");
			if (driver != null && driver.length() > 0) {
				Class.forName(driver);
			}
			return DriverManager.getConnection(url, props.getProperty("db." + name + ".user"),
					props.getProperty("db." + name + ".password"));
		} catch (Exception e) {
			System.err.println("DBAccessMgr: can't connect pool [" + name + "] to " + url + ": " + e);
			return null;
		}
	}

	/** Gives a connection back to its pool; a null one is ignored. */
	public synchronized void free(String name, Connection conn) {
		if (conn == null) {
			return;
		}
		Vector free = (Vector) pools.get(name);
		if (free == null) {
			free = new Vector();
			pools.put(name, free);
		}
		free.add(conn);
	}
}
