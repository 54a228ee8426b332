// Stand-in for the editor host program's logging helper (not available here): the log4j 1.2 categories the code logs to.
package com.eltelor.common.log4j;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;

/**
 * Named log4j 1.2 loggers. When log4j has no configuration (no appender on the root logger),
 * the first use sets up BasicConfigurator, so messages reach the console.
 */
public class Categories {
	public static final String APP = "com.eltelor.app";
	public static final String UI = "com.eltelor.ui";

	static {
		if (!Logger.getRootLogger().getAllAppenders().hasMoreElements())
			BasicConfigurator.configure();
	}

	/** The application logger. */
	public static Logger app() {
		return Logger.getLogger(APP);
	}

	/** The user interface logger. */
	public static Logger ui() {
		return Logger.getLogger(UI);
	}
}
