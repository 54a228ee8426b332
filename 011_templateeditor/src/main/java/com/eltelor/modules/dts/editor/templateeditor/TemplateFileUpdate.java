package com.eltelor.modules.dts.editor.templateeditor;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Rewrites the legacy combined template file (templates.xml) in place, one version step at a time,
 * through a sibling ".tmp" file. The older layouts differ from V3 as follows:
 * <ul>
 * <li>V1: a template-spec names one namespace, namespace="NS", used to find and to update
 * concepts, and has no type (V1 files hold concept templates only). V2 splits it into
 * conceptNamespace="NS" updateNamespace="NS" and adds type="Concept".</li>
 * <li>V2: attribute and qualifier elements give their type as the numeric code, e.g. type="16".
 * V3 gives the type name, e.g. type="Property" (AttributeObject.getNameForType).</li>
 * </ul>
 * Everything else is copied unchanged.
 */
class TemplateFileUpdate
{
	private static final Pattern SPEC_TAG = Pattern.compile("<template-spec\\b[^>]*>");
	/**
	 * The leading whitespace keeps this from matching conceptNamespace or updateNamespace, so an
	 * updated tag is not split again.
	 */
	private static final Pattern SPEC_NAMESPACE = Pattern.compile("\\snamespace\\s*=\\s*\"([^\"]*)\"");
	private static final Pattern ATTR_TAG = Pattern.compile("<(attribute|qualifier)\\b[^>]*>");
	/**
	 * Only numeric codes match, so tags that already carry a type name are left alone.
	 */
	private static final Pattern ATTR_TYPE = Pattern.compile("\\stype\\s*=\\s*\"(\\d+)\"");

	/**
	 * Version 1 to version 2. Returns false if the file is not a V1 file or cannot be rewritten.
	 */
	static boolean update12(String filename)
	{
		String text = readFile(filename);
		// A file without the V1 header, or one that could not be read, is left untouched.
		if (text == null || !text.contains(TemplateFileIO.V1HEADER))
			return false;
		text = text.replace(TemplateFileIO.V1HEADER, TemplateFileIO.V2HEADER);
		StringBuffer sb = new StringBuffer();
		Matcher m = SPEC_TAG.matcher(text);
		while (m.find())
		{
			String tag = m.group();
			Matcher ns = SPEC_NAMESPACE.matcher(tag);
			// Only the first namespace attribute in a tag is split.
			if (ns.find())
			{
				String space = ns.group(1);
				tag = tag.substring(0, ns.start()) + " conceptNamespace=\"" + space + "\" updateNamespace=\"" + space + "\""
					+ tag.substring(ns.end());
			}
			// type is added only when the tag has none, right after the tag name.
			if (!Pattern.compile("\\stype\\s*=").matcher(tag).find())
				tag = "<template-spec type=\"" + Template.CONCEPT_TYPE + "\"" + tag.substring("<template-spec".length());
			// quoteReplacement keeps '$' and '\' in attribute values literal.
			m.appendReplacement(sb, Matcher.quoteReplacement(tag));
		}
		m.appendTail(sb);
		return writeFile(filename, sb.toString());
	}

	/**
	 * Version 2 to version 3. Returns false if the file is not a V2 file or cannot be rewritten.
	 */
	static boolean update23(String filename)
	{
		String text = readFile(filename);
		if (text == null || !text.contains(TemplateFileIO.V2HEADER))
			return false;
		text = text.replace(TemplateFileIO.V2HEADER, TemplateFileIO.V3HEADER);
		StringBuffer sb = new StringBuffer();
		Matcher m = ATTR_TAG.matcher(text);
		while (m.find())
		{
			String tag = m.group();
			Matcher type = ATTR_TYPE.matcher(tag);
			if (type.find())
			{
				String name = AttributeObject.getNameForType(Integer.parseInt(type.group(1)));
				// an unknown code is left as it is; the reader then reports the attribute
				if (!name.equals(""))
					tag = tag.substring(0, type.start()) + " type=\"" + name + "\"" + tag.substring(type.end());
			}
			m.appendReplacement(sb, Matcher.quoteReplacement(tag));
		}
		m.appendTail(sb);
		return writeFile(filename, sb.toString());
	}

	private static String readFile(String filename)
	{
		try (BufferedReader reader = new BufferedReader(new FileReader(filename)))
		{
			StringBuilder sb = new StringBuilder();
			String line;
			while ((line = reader.readLine()) != null)
				sb.append(line).append("\n");
			return sb.toString();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}
	}

	private static boolean writeFile(String filename, String text)
	{
		// The whole text goes to the .tmp file first; the original is replaced only after a
		// complete write.
		File tempFile = new File(filename + ".tmp");
		try (PrintWriter writer = new PrintWriter(new BufferedWriter(new FileWriter(tempFile))))
		{
			writer.print(text);
			// PrintWriter does not throw on write errors, so checkError is the only way to detect
			// them.
			if (writer.checkError())
				throw new IOException("unable to write '" + tempFile + "'");
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return false;
		}
		File file = new File(filename);
		// If the rename fails after the delete, the updated text is left only in the .tmp file.
		if (!file.delete() || !tempFile.renameTo(file))
		{
			System.out.println("TemplateEditor.unable to replace '" + filename + "' with its update");
			return false;
		}
		return true;
	}
}
