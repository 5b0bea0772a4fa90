/*
 * Formats a date with a given pattern, building a new SimpleDateFormat on each call so no
 * formatter instance is shared.
 */
package com.tellelio.core.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 日期工具
 */
public class DateUtil {

	public static String formatDate(Date date, String pattern) {
		return new SimpleDateFormat(pattern).format(date);
	}

}
