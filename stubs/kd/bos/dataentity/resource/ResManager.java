// Stand-in for the platform class kd.bos.dataentity.resource.ResManager.
package kd.bos.dataentity.resource;

import java.text.MessageFormat;

public class ResManager {

	public static String loadKDString(String text, String id, String project, Object... args) {
		return MessageFormat.format(text, args);
	}
}
