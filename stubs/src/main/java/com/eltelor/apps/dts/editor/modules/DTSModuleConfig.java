// Stand-in for the editor host program (not available here): a module's configuration (string properties kept in a file).
package com.eltelor.apps.dts.editor.modules;

/**
 * Typed access to a module's configuration. store* changes the values in memory;
 * saveProperties writes them to the module's configuration file.
 */
public interface DTSModuleConfig {

	/** The value, or null when the key is not set. */
	String getProperty(String key);

	/** The value, or defaultValue when the key is not set. */
	String getProperty(String key, String defaultValue);

	/** "true"/"false" (any case); defaultValue when not set or not a boolean. */
	boolean getBooleanProperty(String key, boolean defaultValue);

	/** The integer value; defaultValue when not set or not a number. */
	int getIntProperty(String key, int defaultValue);

	void storeProperty(String key, String value);

	void storeBooleanProperty(String key, boolean value);

	void storeIntProperty(String key, int value);

	void saveProperties() throws Exception;
}
