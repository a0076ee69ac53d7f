package com.ailk.common.config;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Stand-in for the framework's global settings: reads global.properties from the classpath.
 */
public class GlobalCfg {

	private static final Properties props = new Properties();

	static {
		try (InputStream in = GlobalCfg.class.getResourceAsStream("/global.properties")) {
			props.load(in);
		} catch (IOException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	public static String getProperty(String name) {
		return props.getProperty(name);
	}

	public static String getProperty(String name, String defaultValue) {
		return props.getProperty(name, defaultValue);
	}
}
