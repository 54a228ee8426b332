// Stand-in for the editor host program's beans (not available here): reads and writes a java.util.Properties XML file.
package com.eltelor.beans.properties.db;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/** One properties file in the java.util.Properties XML format. */
public class XMLPropertyHandler {
	private final File file;

	public XMLPropertyHandler(File file) {
		this.file = file;
	}

	/** Writes all of props to the file (replacing it); name goes into the file's comment. */
	public void saveProperties(String name, Properties props) throws IOException {
		File parent = file.getAbsoluteFile().getParentFile();
		if (parent != null && !parent.exists())
			parent.mkdirs();
		OutputStream out = new FileOutputStream(file);
		try {
			props.storeToXML(out, name, "UTF-8");
		} finally {
			out.close();
		}
	}

	/** Reads the file; a missing or empty file gives empty properties. */
	public Properties loadProperties() throws IOException {
		Properties props = new Properties();
		if (!file.exists() || file.length() == 0)
			return props;
		InputStream in = new FileInputStream(file);
		try {
			props.loadFromXML(in);
		} finally {
			in.close();
		}
		return props;
	}
}
