/*
 * Loads configuration constants from the classpath resource security.properties while the class is
 * initialised. Each static final field calls lookup, which reloads the resource into the shared
 * Properties object and reads the requested key in lower case. The three key lengths are parsed as
 * ints, so a missing or non-numeric value for them aborts class initialisation.
 */
package com.gx.security;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class CertEnum {
	public static Properties cerProperties;

	private static String lookup(String key) {
		if (null == cerProperties) {
			cerProperties = new Properties();
		}
		InputStream inputStream;
		try {
			// The resource is read again on every call, once per constant; IOException is
			// swallowed, and a missing resource gives a null stream that load rejects.
			inputStream = CertEnum.class.getResourceAsStream("/security.properties");
			cerProperties.load(inputStream);
			inputStream.close();
		} catch (IOException ex) {
			;
		}

		if (null != cerProperties)
			return cerProperties.getProperty(key.toLowerCase());

		return "";

	}

	public static final String KEY_INIT_CODE = lookup("KEY_INIT_CODE");
	public static final String RNG_NAME = lookup("RNG_NAME");
	/**
	 * parseInt(null) or a non-numeric entry throws NumberFormatException here, which makes
	 * CertEnum fail to initialise.
	 */
	public static final int KEY_LENGTH_LONG = Integer.parseInt(lookup("KEY_LENGTH_LONG"));
	public static final int KEY_LENGTH_MIDDLE = Integer.parseInt(lookup("KEY_LENGTH_MIDDLE"));
	public static final int KEY_LENGTH_SHORT = Integer.parseInt(lookup("KEY_LENGTH_SHORT"));

	public static final String PUB_KEY_PATH = lookup("PUB_KEY_PATH");
	public static final String PRIV_KEY_PATH = lookup("PRIV_KEY_PATH");

	public static final String KEY_PATH = lookup("KEY_PATH");
	public static final String LICENSE_PATH = lookup("LICENSE_PATH");

	public static final String SIGN_RNG_NAME = lookup("SIGN_RNG_NAME");

	public static final String PRODUCT_NAME = lookup("PRODUCT_NAME");
	public static final String PRODUCT_TYPE_BASIC = lookup("PRODUCT_TYPE_BASIC");
	public static final String PRODUCT_TYPE_PROFESSIONAL = lookup("PRODUCT_TYPE_PROFESSIONAL");
	public static final String PRODUCT_TYPE_ENTERPRISE = lookup("PRODUCT_TYPE_ENTERPRISE");
	public static final String VERSION = lookup("VERSION");

}
