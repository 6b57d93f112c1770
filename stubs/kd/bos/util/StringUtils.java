// Stand-in for the platform class kd.bos.util.StringUtils.
package kd.bos.util;

public class StringUtils {

	public static boolean isBlank(String text) {
		return text == null || text.trim().isEmpty();
	}

	public static boolean isEmpty(String text) {
		return text == null || text.isEmpty();
	}

	public static boolean isNotEmpty(String text) {
		return !isEmpty(text);
	}
}
