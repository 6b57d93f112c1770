// Stand-in for the platform class kd.bos.logging.LogFactory.
package kd.bos.logging;

public class LogFactory {

	public static Log getLog(Class<?> cls) {
		return new Log(cls.getName());
	}
}
