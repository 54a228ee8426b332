package com.eltelor.modules.dts.editor.plugin;

import java.io.File;

import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * File chooser filter that shows directories and the files with one of the given extensions,
 * case-insensitive.
 */
public class SimpleFileFilter extends FileFilter
{
	/**
	 * The Swing filter accepts every directory and compares extensions case-insensitively.
	 */
	private FileNameExtensionFilter filter;

	public SimpleFileFilter(String extensions[], String description)
	{
		// Throws IllegalArgumentException when extensions is null or empty, or holds a null or
		// empty entry.
		filter = new FileNameExtensionFilter(description, extensions);
	}

	public boolean accept(File f)
	{
		return filter.accept(f);
	}

	public String getDescription()
	{
		return filter.getDescription();
	}
}
