/*
 * Loads one properties file and shares it through a lazily created single instance; an unreadable
 * file only prints a message and leaves the properties empty.
 */
package secu.lib;

import java.io.FileInputStream;
import java.util.Properties;

public class SecuReadCfg {

	private static SecuReadCfg instance;
	private Properties props = null;

	public SecuReadCfg(String propsFile) {
		props = new Properties();

		try (FileInputStream is = new FileInputStream(propsFile)) {
			props.load(is);
		} catch (Exception e) {
			System.out.println("Can't read the properties file [" + propsFile + "].");
		}
	}

	public static synchronized SecuReadCfg getInstance(String propsFile) {
		// The path is used only on the first call; later calls return the same instance whatever
		// file they name.
		if (instance == null) {
			instance = new SecuReadCfg(propsFile);
		}

		return instance;
	}

	public Properties getProperties() {
		return props;
	}
}
