/*
 * Encoding helpers for licences: hex text carries keys and signatures, Base64 wraps the licence
 * text, and XStream XML holds the certificate itself, read back under a type allow-list.
 */
package com.gx.security;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import com.thoughtworks.xstream.XStream;

public final class CertUtil {
	/**
	 * 将字节转换为小写十六进制文本，每个字节两位
	 * 
	 * @param data
	 */
	static String encodeHex(byte[] data) {
		StringBuilder result = new StringBuilder(data.length * 2);
		for (int i = 0; i < data.length; i++) {
			// Masking with 0xff turns a negative byte into 0 to 255, so -1 becomes ff rather than
			// a sign-extended value.
			result.append(String.format("%02x", data[i] & 0xff));
		}
		return result.toString();
	}

	/**
	 * 将十六进制文本转换为字节
	 * 
	 * @param hex
	 */
	static byte[] decodeHex(String hex) {
		// Odd-length text drops its last digit; each pair is parsed base 16, e.g. "ff" gives 255,
		// cast to byte -1.
		byte[] result = new byte[hex.length() / 2];
		for (int i = 0; i < result.length; i++) {
			result[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
		}
		return result;
	}

	/**
	 * 将Base64文本转换为字节
	 * 
	 * @param text
	 */
	static byte[] decodeBase64(String text) {
		return Base64.getDecoder().decode(text);
	}

	/**
	 * 从UTF-8编码的XML（XStream格式）读取证书
	 * 
	 * @param xml
	 */
	static Cert fromXML(byte[] xml) {
		XStream xstream = new XStream();
		// Only these two types may be built from the XML; XStream rejects any other class named in
		// it.
		xstream.allowTypes(new Class<?>[] { Cert.class, Cert.CertType.class });
		return (Cert) xstream.fromXML(new String(xml, StandardCharsets.UTF_8));
	}

}
