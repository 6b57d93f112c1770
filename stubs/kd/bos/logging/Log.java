// Stand-in for the platform class kd.bos.logging.Log, handing on to java.util.logging.
package kd.bos.logging;

import java.util.logging.Logger;

public class Log {

	private final Logger logger;

	Log(String name) {
		this.logger = Logger.getLogger(name);
	}

	public void debug(String message) {
		logger.fine(message);
	}
}
