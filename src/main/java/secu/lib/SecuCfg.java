/*
 * Holds the fixed default location of the configuration file as a constant.
 */
package secu.lib;

public class SecuCfg {
	public static final String default_path = "/app/secu/config/secu.cfg";
	
	public SecuCfg() {
		
	}
	
}
