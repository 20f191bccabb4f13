/*
 * Reads two hardware identifiers, the MAC address of the first non-loopback network card and the
 * motherboard serial number; each method returns null instead of throwing when its value cannot be
 * read.
 */
package com.gx.security;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.net.NetworkInterface;
import java.util.Enumeration;

public final class SystemTool {
	/**
	 * 获得第一个非回环网卡的MAC地址，如 02-FC-00-00-00-01；没有则返回null
	 */
	public static String getMACAddress() {
		try {
			Enumeration<NetworkInterface> nis = NetworkInterface.getNetworkInterfaces();
			while (nis.hasMoreElements()) {
				NetworkInterface ni = nis.nextElement();
				byte[] address = ni.getHardwareAddress();
				// Loopback interfaces and those without a hardware address are skipped; the first
				// remaining one in enumeration order wins.
				if (ni.isLoopback() || null == address || address.length == 0) {
					continue;
				}
				StringBuilder result = new StringBuilder();
				for (int i = 0; i < address.length; i++) {
					if (i > 0)
						result.append("-");
					// Two upper-case hex digits per byte, joined by dashes, e.g. bytes 2 and 252
					// give 02-FC.
					result.append(String.format("%02X", address[i] & 0xff));
				}
				return result.toString();
			}
		} catch (Exception e) {
		}
		return null;
	}

	/**
	 * 获得主板SN：Windows下读wmic，其他系统读/sys/class/dmi/id/board_serial；读不到则返回null
	 */
	public static String getMotherboardSN() {
		BufferedReader reader = null;
		try {
			if (System.getProperty("os.name").startsWith("Windows")) {
				Process process = Runtime.getRuntime().exec("wmic baseboard get serialnumber");
				reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
				// 第一行是表头SerialNumber，取其后第一个非空行
				reader.readLine();
			} else {
				reader = new BufferedReader(new FileReader("/sys/class/dmi/id/board_serial"));
			}
			String line;
			// Blank lines are skipped and the first non-blank one, trimmed, is taken as the
			// serial.
			while ((line = reader.readLine()) != null) {
				if (line.trim().length() > 0) {
					return line.trim();
				}
			}
		} catch (Exception e) {
		} finally {
			// The reader is closed on every path, including the early return and a caught
			// exception.
			if (null != reader) {
				try {
					reader.close();
				} catch (Exception e) {
				}
			}
		}
		return null;
	}

}
