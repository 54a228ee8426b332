/*
 * Converts a version 2 export spec file into the version 3 layout in place. update23 copies the
 * first line and replaces the second with a version 3 header comment. It then wraps the collection
 * attributes in export-spec and collection tags, rewrites each selector and field line, and moves
 * a ".tmp" copy over the original. convertSelector and convertField pick out quoted values by
 * position and map old attribute names to underscored ones through the parallel oldAttr and
 * newAttr arrays. Selector values pass through decode, getOp and encode so operator symbols and
 * escaping survive; main asks for a file name, converts it and prints the result.
 */
package com.eltelor.modules.dts.editor.tql;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;

public 	class ExportFileUpdate {
	
	/**
	 * oldAttr and newAttr are parallel: a name equal to an oldAttr entry becomes the newAttr entry
	 * at the same index, so both arrays must keep the same length and order.
	 */
	private static final String[] oldAttr = {"Concept Name", "Concept Code", "Concept Id", "Preferred Name", "Parent+", "Ancestor+"};
	private static final String[] newAttr = {"Concept_Name", "Concept_Code", "Concept_Id", "Preferred_Name", "Parent_Plus", "Ancestor_Plus"};

	public static void update23(String filename) throws Exception  {
		BufferedReader reader = null;
		PrintWriter writer = null;
		try {
			// Output goes to a sibling file, so the original is replaced only after the whole
			// conversion has been written.
			String tempfile = filename + ".tmp";
			reader = new BufferedReader(new FileReader(filename));
			writer = new PrintWriter(new BufferedWriter(new FileWriter(tempfile)));

			// read DTS QUERY
			writer.println(reader.readLine());
			// The line read here is discarded; the version 3 header written next takes its place.
			String line = reader.readLine();
			// read V2 HEADER
			writer.println("<!-- DTS Export Specification File Version 3 -->");
			line = reader.readLine();

			// Everything from "namespace" up to the start of "selection" is copied into the
			// collection tag; if either word is absent, indexOf gives -1 and substring throws.
			int i = line.indexOf("namespace");
			int j = line.indexOf("selection");
			writer.println("<export-spec>");
			writer.println("  <collection " + line.substring(i, j) + ">");

			// read SELECTOR
			while ( (line = reader.readLine()).trim().startsWith("<selector")) {
				writer.println(convertSelector(line));
			}
			writer.println("  </collection>");

			// read FIELD
			do {
				writer.println(convertField(line));
			} while ( (line = reader.readLine()).trim().startsWith("<field"));
			writer.println("</export-spec>");
			reader.close();
			writer.close();

			// The original is deleted first so the temporary file can take its name.
			File inFile = new File(filename);
			boolean b = inFile.delete();
			File tfile = new File(tempfile);

			b = tfile.renameTo(inFile);

		}
		catch (Exception e) {
			// On failure both streams are closed and the exception is rethrown; the temporary file
			// stays on disk.
			if (reader != null) reader.close();
			if (writer != null) writer.close();
			throw e;
		}

	}

	// <selector type="" [attribute="" [operator="" value=""]]/>
	private static String convertSelector(String in) {
		// i and j mark the opening and closing quote of each quoted value in turn; the first value
		// is the type.
		int i = in.indexOf("\"");
		int j = in.indexOf("\"", i+1);
		String type = in.substring(i+1, j);
		String out = "    <selector type=\"" + type + "\"";

		// A further quote after the type means an attribute is present; indexOf gives -1 when
		// there is none, so i > 0 serves as the test.
		i = in.indexOf("\"", j+1);
		if (i > 0) {
			j = in.indexOf("\"", i+1);
			String attr = in.substring(i+1, j);
			for (int k=0; k<oldAttr.length; k++)
				if (attr.equals(oldAttr[k])) attr = newAttr[k];

			out += " attribute=\"" + attr + "\"";
			i = in.indexOf("\"", j+1);
			j = in.indexOf("\"", i+1);
			// The value is unescaped before its operator prefix is read, so "&lt;=5" becomes
			// operator "<=" and value "5".
			String value = decode(in.substring(i+1, j));
			String op = getOp(value);
			value = value.substring(op.length());
			// No prefix maps to "Equals" and "@" maps to "Not_Exists"; the other symbols are
			// written as they are, escaped like the value ("<=" as "&lt;=").
			if (op.equals("")) op = "Equals";
			else if (op.equals("@")) op = "Not_Exists";
			out += " operator=\"" + encode(op) + "\" value=\"" + encode(value) + "\"";
		}
		out += " />";
		return out;
	}


	// <export name="attr" [display="disp"] />
	private static String convertField(String in) {
		// For example, <export name="Concept Name" display="Parent+"/> becomes <field
		// attribute="Concept_Name" display="Parent_Plus" />, indented by two spaces.
		int i = in.indexOf("\"");
		int j = in.indexOf("\"", i+1);
		String attr = translate(in.substring(i+1, j));
		String out = "  <field attribute=\"" + attr + "\"";
		i = in.indexOf("\"", j+1);
		if (i > 0) {
			j = in.indexOf("\"", i+1);
			String disp = translate(in.substring(i+1, j));
			out += " display=\"" + disp + "\"";
		}
		out += " />";
		return out;
	}
	

	private static String translate(String name) {
		for (int i=0; i<oldAttr.length; i++)
			if (name.equals(oldAttr[i])) name = newAttr[i];
		return name;
	}

	/**
	 * "<=" and ">=" are listed before "<" and ">", so getOp returns "<=" for "<=5" rather than
	 * stopping at "<".
	 */
	public static final String[] ops = new String[] 
		{"<=", "<", ">=", ">", "=", "@"};

	private static String getOp(String value) {
		for (int i=0; i<ops.length; i++) {
			if (value.startsWith(ops[i])) return ops[i];
		}
		return "";
	}


	private static String[] plainStr = {"&", "<", ">", "\""};

	private static String[] escapedStr = {"&amp;", "&lt;", "&gt;", "&quot;"};

	/**
	 * "&" is escaped first so that the ampersands added by later escapes are not escaped again:
	 * "a<b" becomes "a&lt;b", not "a&amp;lt;b".
	 */
	private static String encode(String in) {
		String str = in;
		for (int i=0; i<plainStr.length; i++)
			str = replace(str, plainStr[i], escapedStr[i]);
		return str;
	}

	/**
	 * Escapes are undone in the order &amp;, &lt;, &gt;, &quot;, so "&amp;lt;" becomes "&lt;" and
	 * not "<".
	 */
	private static String decode(String in) {
		String str = in;
		for (int i=0; i<plainStr.length; i++)
			str = replace(str, escapedStr[i], plainStr[i]);
		return str;
	}
	/**
	 * Each search resumes one character after the last match in the rewritten string, so a
	 * replacement that starts with the searched text, as "&amp;" does for "&", is not matched
	 * again.
	 */
	private static String replace(String str, String in, String out) {
		int i = -1;
		String s = str;

		while ((i = s.indexOf(in, i+1)) >= 0)
			s = s.substring(0,i)+out+ s.substring(i+in.length());
		return s;
	}
	
	public static void main(String[] args) {
		String file = readString("V2 SpecFile:");
		try {
			// After conversion the file is read back and printed line by line to standard output.
			if (!file.equals("")) ExportFileUpdate.update23(file);
			BufferedReader reader = new BufferedReader(new FileReader(file));
			String line;
			while ((line= reader.readLine()) != null) System.out.println(line);
			reader.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * At most 80 characters are taken, in a single read call.
	 */
	public static String readString(String prompt) {
		char[] buf = new char[80];
		try {
			System.out.print(prompt);
			Reader in = new InputStreamReader(System.in);
			in.read(buf,0,80);
		} catch (Exception e) {
			System.out.println("Error: " + e);
			return "";
		}
		String str = new String(buf);
		// cut at the line end (CR, or LF when there is no CR)
		int end = str.indexOf((char)13);
		if (end < 0) end = str.indexOf((char)10);
		// If neither CR nor LF is found, cut at the first unfilled slot or at the buffer end.
		if (end < 0) end = str.indexOf((char)0);
		if (end < 0) end = str.length();
		return str.substring(0, end);
	}  

}
