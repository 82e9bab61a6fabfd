/*
 * Reads the proxy version and build timestamp from version.properties next to this class when the
 * class loads. getVersion returns them as "version (timestamp)", and main prints that text.
 */
package com.ellelia.xtest.jdbc.virt.proxy;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class Version {
	private static final String VERSION_PROPERTIES_FILE = "version.properties";
	private static final String VERSION_PROPERTY = "jdbc.proxy.version";
	private static final String TIMESTAMP_PROPERTY = "jdbc.proxy.build.timestamp";

	private static String VERSION;

	static {
		InputStream is = Version.class.getResourceAsStream(VERSION_PROPERTIES_FILE);
		Properties props = new Properties();
		try {
			props.load(is);
			VERSION = props.getProperty(VERSION_PROPERTY) + " (" + props.getProperty(TIMESTAMP_PROPERTY) + ")";
		} catch (IOException e) {
			// On a read failure the trace is printed and VERSION stays null.
			e.printStackTrace();
		}
	}
    
	public static String getVersion() {
		return VERSION;
	}
	
	public static void main(String[] args) {
		System.out.println(VERSION);
	}
}
