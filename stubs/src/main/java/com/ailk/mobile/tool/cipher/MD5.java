package com.ailk.mobile.tool.cipher;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HexFormat;

/**
 * Stand-in for the framework's MD5 helper, handed on to the JDK.
 */
public class MD5 {

	public static String hexDigest(String text) throws Exception {
		return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)));
	}
}
