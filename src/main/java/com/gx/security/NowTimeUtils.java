/*
 * Gives the current time from the local clock, as a new Date.
 */
package com.gx.security;

import java.util.Date;

public final class NowTimeUtils {
	/**
	 * 获得当前时间（本机时钟）
	 */
	public static Date getNowDate() {
		return new Date();
	}

}
