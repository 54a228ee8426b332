// Stand-in for the editor host program's beans (not available here): a named configuration kept in an XML properties file.
package com.eltelor.beans.apelconfig;

import com.eltelor.beans.properties.db.XMLPropertyHandler;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

/**
 * setConfigName names the file, loadProperties reads it (a missing, empty or unreadable file
 * leaves the configuration empty), saveProperties writes it back.
 */
public class ApelConfig {
	private String configName;
	private Properties properties = new Properties();

	public void setConfigName(String configName) {
		this.configName = configName;
	}

	public synchronized void loadProperties() {
		Properties props = new Properties();
		if (configName != null) {
			try {
				props = new XMLPropertyHandler(new File(configName)).loadProperties();
			} catch (IOException e) {
				System.out.println("ApelConfig: unable to read '" + configName + "': " + e.getMessage());
			}
		}
		properties = props;
	}

	public synchronized void saveProperties() throws IOException {
		if (configName == null)
			throw new IOException("No configuration name set.");
		new XMLPropertyHandler(new File(configName)).saveProperties(configName, properties);
	}

	public synchronized String getProperty(String key) {
		return properties.getProperty(key);
	}

	public synchronized void setProperty(String key, String value) {
		if (value == null)
			properties.remove(key);
		else
			properties.setProperty(key, value);
	}
}
