package com.eltelor.modules.dts.editor.tableviewer;

import com.eltelor.apps.dts.editor.modules.DTSModuleConfig;

/**
 *  Configuration settings for Table Viewer.
 *
 *  This class is a wrapper for the basic <code>DTSModuleConfig</code> methods.
 */
public class TableViewerConfig {
	private static final boolean debug=false;
	/**
	 * Static: each constructor replaces the config shared by every instance.
	 */
	private static DTSModuleConfig config;

	TableViewerConfig(DTSModuleConfig moduleConfig) {
		config = moduleConfig;
	}

	/**
	 * Failures are logged and reported as false, not thrown.
	 */
	boolean save() {
		try {
			config.saveProperties();
			return true;
		} catch (Exception e) {
			System.out.println("TableViewer.error saving configuration.");e.printStackTrace();
			return false;
		}
	}

	String getEntry(String key) {
		return decode(config.getProperty(key));
	}

	boolean updateEntry(String key, String val) {
		config.storeProperty(key,encode(val));
		return save();
	}

	boolean addEntry(String key, String val) {
		config.storeProperty(key,encode(val));
		return save();
	}

	//Encoding/Decoding utilities: convert Strings for I/O
	private static String[] plainStr =  {"&",   "->"};
	/**
	 * Pairs are applied in array order both ways, so "a->b" is stored as "a--b"; any stored "--"
	 * reads back as "->".
	 */
	private static String[] escapedStr = {"&amp;","--"};

	private static String encode(String in) {
		String result = in;
		for(int i=0; i<plainStr.length;i++) {
			result = replace(result,plainStr[i],escapedStr[i]);
		}
		return result;
	}
	private static String decode(String in) {
		if(in==null) return null;
		String result = in;
		for(int i=0; i<plainStr.length;i++) {
			result = replace(result,escapedStr[i],plainStr[i]);
		}
		return result;
	}
	private static String replace(String source, String in, String out) {
		int i=-1;
		String result = source;
		// The search resumes one character past the last match start, so an out that begins with
		// in ("&amp;" with "&") is not matched again.
		while( (i=result.indexOf(in,++i))>=0)
			result = result.substring(0,i)+out+result.substring(i+in.length());
		return result;
	}
}
