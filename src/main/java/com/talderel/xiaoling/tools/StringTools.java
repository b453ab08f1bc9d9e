package com.talderel.xiaoling.tools;

import java.util.Locale;

/**
 * 字符串格式化工具
 */
public class StringTools {

	/**
	 * 距离: metres under 1000 as "850米", else kilometres with the given decimals, e.g. 2450 and 1
	 * give "2.5公里".
	 */
	public static String formatDistance(int distance, int decimals) {
		if (distance < 1000) {
			return distance + "米";
		}
		return String.format(Locale.CHINA, "%." + decimals + "f公里", distance / 1000.0);
	}

	/**
	 * 时间: minutes as "25分钟", from an hour up as "1小时5分钟".
	 */
	public static String formatTime(long minutes) {
		if (minutes < 60) {
			return minutes + "分钟";
		}
		long hours = minutes / 60;
		long rest = minutes % 60;
		return rest == 0 ? hours + "小时" : hours + "小时" + rest + "分钟";
	}
}
