package io.gartarel.app.core;

import java.util.logging.Level;

/**
 * The logger of a cluster node. It logs through java.util.logging,
 * where Hazelcast logs too.
 */
public class Logger {
	
	private final java.util.logging.Logger logger;
	
	/**
	 * @param name	The name of the underlying logger.
	 */
	public Logger(String name) {
		this.logger = java.util.logging.Logger.getLogger(name);
	}
	
	/**
	 * @param message	An informational message.
	 */
	public void info(String message) {
		this.logger.info(message);
	}
	
	/**
	 * @param message	An error the node goes on after.
	 */
	public void error(String message) {
		this.logger.severe(message);
	}
	
	/**
	 * @param message	An error that keeps the node from working.
	 */
	public void fatal(String message) {
		this.logger.log(Level.SEVERE, "FATAL: " + message);
	}
}
