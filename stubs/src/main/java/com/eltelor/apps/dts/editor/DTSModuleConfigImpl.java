// Stand-in for the editor host program (not available here): the DTSModuleConfig kept in an ApelConfig file.
package com.eltelor.apps.dts.editor;

import com.eltelor.apps.dts.editor.modules.DTSModuleConfig;
import com.eltelor.beans.apelconfig.ApelConfig;
import com.eltelor.beans.properties.db.XMLPropertyHandler;

import java.io.File;
import java.util.Properties;

/** DTSModuleConfig over an ApelConfig (an XML properties file). */
public class DTSModuleConfigImpl implements DTSModuleConfig {
	/** Directory (under the working directory) where the host keeps module configuration files. */
	public static final String CONFIG_DIRECTORY = "editor";

	private final ApelConfig config;

	public DTSModuleConfigImpl(ApelConfig config) {
		this.config = config;
	}

	/**
	 * The host's way to open a module's configuration: a bare file name lives in ./editor/; the
	 * file is created empty when missing. Null for a null name or when the file cannot be created.
	 */
	public static DTSModuleConfig forFile(String configFile) {
		if (configFile == null)
			return null;
		if (configFile.indexOf('/') < 0 && configFile.indexOf(File.separatorChar) < 0)
			configFile = CONFIG_DIRECTORY + File.separator + configFile;
		File f = new File(configFile);
		if (!f.exists()) {
			try {
				new XMLPropertyHandler(f).saveProperties(configFile, new Properties());
			} catch (Exception e) {
				System.out.println("Unable to create config '" + configFile + "': " + e.getMessage());
				return null;
			}
		}
		ApelConfig config = new ApelConfig();
		config.setConfigName(configFile);
		config.loadProperties();
		return new DTSModuleConfigImpl(config);
	}

	public String getProperty(String key) {
		return config.getProperty(key);
	}

	public String getProperty(String key, String defaultValue) {
		String value = config.getProperty(key);
		return value == null ? defaultValue : value;
	}

	public boolean getBooleanProperty(String key, boolean defaultValue) {
		String value = config.getProperty(key);
		if (value == null)
			return defaultValue;
		value = value.trim();
		if (value.equalsIgnoreCase("true"))
			return true;
		if (value.equalsIgnoreCase("false"))
			return false;
		return defaultValue;
	}

	public int getIntProperty(String key, int defaultValue) {
		String value = config.getProperty(key);
		if (value == null)
			return defaultValue;
		try {
			return Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	public void storeProperty(String key, String value) {
		config.setProperty(key, value);
	}

	public void storeBooleanProperty(String key, boolean value) {
		config.setProperty(key, String.valueOf(value));
	}

	public void storeIntProperty(String key, int value) {
		config.setProperty(key, String.valueOf(value));
	}

	public void saveProperties() throws Exception {
		config.saveProperties();
	}
}
