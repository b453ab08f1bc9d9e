package com.talderel.xiaoling.tools;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 日期工具; the times are in seconds, as the server sends them.
 */
public class DateTools {

	/** e.g. "14:00" */
	public static String getlongToTime(long time) {
		return format("HH:mm", time);
	}

	/** e.g. "05月03日" */
	public static String getlongToDate(long time) {
		return format("MM月dd日", time);
	}

	private static String format(String pattern, long time) {
		SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.CHINA);
		return sdf.format(new Date(time * 1000));
	}
}
