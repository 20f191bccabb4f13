/*
 * Converts text to space-separated decimal character codes and back; Cert runs names through
 * toCodes, so its signature data holds only digits and spaces for them.
 */
package com.gx.security;

public class AsciiUtil {
	/**
	 * 将String转换为ASCII
	 * 
	 * @param value
	 */
	static String toCodes(String value) {
		StringBuilder result = new StringBuilder();
		char[] chars = value.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			if (i > 0)
				result.append(" ");
			// Each UTF-16 char becomes its decimal value, so "hi" gives "104 105", and Chinese
			// characters give values far above 127.
			result.append((int) chars[i]);
		}
		return result.toString();
	}

	/**
	 * 将ASCII转换为String
	 * 
	 * @param codes
	 */
	static String fromCodes(String codes) {
		StringBuilder result = new StringBuilder();
		String[] eleStrs = codes.split(" ");
		for (int eleNum = 0; eleNum < eleStrs.length; eleNum++) {
			// An empty input splits into one empty token, which Integer.parseInt rejects with
			// NumberFormatException.
			result.append((char) Integer.parseInt(eleStrs[eleNum]));
		}
		return result.toString();
	}

	public static void main(String[] args) {
		String name = toCodes("hello, 张 小 明，您好！");
		System.out.println(name);
		String str = fromCodes(name);
		System.out.println(str);
	}

}
