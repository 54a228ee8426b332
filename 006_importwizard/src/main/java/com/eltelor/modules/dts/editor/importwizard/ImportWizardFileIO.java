package com.eltelor.modules.dts.editor.importwizard;

import com.eltelor.beans.dts.plugin.DTSAppManager;
import com.eltelor.dts.xmldigester.XMLDigester;
import com.eltelor.modules.dts.editor.importwizard.beans.ImportBean;
import com.eltelor.modules.dts.editor.importwizard.beans.ImportField;
import com.eltelor.modules.dts.editor.importwizard.beans.ImportFieldQualifier;
import com.eltelor.modules.dts.editor.importwizard.beans.Terminology;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Vector;

///////////////////////////////////////////////////////////////////////////////
/// Reads/Writes data to/from the Import Wizard specification file
///
public class ImportWizardFileIO {

	static final boolean debug = false;

	/************************************************************************
	 *
	 * File Structure:
	 *
	 *	1: <import-spec               // vector
	 *			namespace={namespace}
	 *			subset={subset}
	 *		>
	 *	2:		<field               // vector
	 *				type={type}
	 *				typeParms={type}		// if type
	 *				valueParms={value}		// if value
	 *				spaceParms={space}		// if namespace
	 *				modifier={modifier}		// optional
	 *				groupParms={value}		// if group
	 *			/>
	 *  3:			<qualifier
	 *					typeParms={type}
	 *					valueParms={value}
	 *				/>
	 *				...
	 *  2:		</field>
	 *			...
	 *	1: </import-spec>
	 ***********************************************************************/

	// ID's for various script-output types
	private static final String HEADERV1 = "<!-- DTS Import Specification File -->";
	private static final String HEADERV2 = "<!-- DTS Import Specification File V2 -->";
	private static final String HEADERV3 = "<!-- DTS Import Specification File V3 -->";
	private static final String HEADERV4 = "<!-- DTS Import Specification File V4 -->";
	private static final String HEADER_START = "<!-- ";
	private static final String HEADER_END = " -->";

	// format string for date stamp
	private static final String DATE_FORMAT = "d MMM yyyy HH:mm:ss";

	/** Returns TRUE if the filename points to a valid import specfile. */
	public static boolean validateSpecFile(String filename) {
		if (getSpecFileVersion(filename) > 0)
			return true;
		else
			return false;
	}

	/** Returns the version of the specfile, or -1 if invalid or missing. */
	private static int getSpecFileVersion(String filename) {
		int version = -1;

		try {
			BufferedReader inReader = new BufferedReader(new FileReader(filename));
			String line;
			while ((line = inReader.readLine()) != null) {
				// A header only counts when it is a whole line that matches exactly. The scan
				// stops at the first known header, and the version stays -1 if none is found.
				if (line.equals(HEADERV1)) {
					version = 1;
					break;
				} else if (line.equals(HEADERV2)) {
					version = 2;
					break;
				} else if (line.equals(HEADERV3)) {
					version = 3;
					break;
				} else if (line.equals(HEADERV4)) {
					version = 4;
					break;
				}
			}
			// Any other read failure is printed, and the version read so far is returned.
			inReader.close();
		} catch (FileNotFoundException e) {
			// nothing, return -1
		} catch (Exception e) {
			e.printStackTrace();
		}

		return version;
	}

	///////////////////////////////////////////////////////////////////////////
	/** Reads the script file. */
	public static ImportBean readSpecFile(String filename) throws Exception {
		// The version comes from a separate pass over the file, before the XML is parsed.
		int version = getSpecFileVersion(filename);
		Vector<ImportBean> objList = new Vector<ImportBean>();

		try {
			System.out.println("ImportWizard.reading " + filename);

			// set up the digester
			XMLDigester digester = new XMLDigester(false);

			// push the vector so it gets set first
			digester.push(objList);

			// set the bean with its attributes calling addElement in Vector
			digester.addCreateObject("import-spec", "com.eltelor.modules.dts.editor.importwizard.beans.ImportBean");
			digester.addSetProperties("import-spec");
			// Each import-spec bean is appended to objList through Vector.addElement. That makes
			// it the first element read below.
			digester.addSetNext("import-spec", "addElement", "java.lang.Object");

			// add each field and its attribute properties with call to ImportBean.addField
			digester.addCreateObject("import-spec/field", "com.eltelor.modules.dts.editor.importwizard.beans.ImportField");
			digester.addSetProperties("import-spec/field");
			// Fields and qualifiers attach to their parent in document order, so the field order
			// in the file is the table order.
			digester.addSetNext("import-spec/field", "addField");

			// add each qualifier attribute and sub-element
			digester.addCreateObject("import-spec/field/qualifier", "com.eltelor.modules.dts.editor.importwizard.beans.ImportFieldQualifier");
			digester.addSetProperties("import-spec/field/qualifier");
			digester.addSetNext("import-spec/field/qualifier", "addQualifier");

			digester.parse(filename);
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}

		// A file with no import-spec element leaves objList empty, and this call throws.
		ImportBean bean = objList.elementAt(0);

		// if old version, update the bean
		if (version < 3) {
			// Files below V3, including those with no recognised header (version -1), are upgraded
			// in memory. The upgrade needs at least one field.
			convertTo3(bean);
		}

		return bean;
	}

	///////////////////////////////////////////////////////////////////////////
	/** Reads the terminology description from a data file. */
	public static Terminology previewDataFile(String filename) throws Exception {
		Vector<Terminology> objList = new Vector<Terminology>();

		try {
			System.out.println("ImportWizard.reading " + filename);

			// set up the digester
			XMLDigester digester = new XMLDigester(false);

			// push the vector so it gets set first
			digester.push(objList);

			// set the bean with its attributes calling addElement in Vector
			digester.addCreateObject("terminology", "com.eltelor.modules.dts.editor.importwizard.beans.Terminology");
			digester.addSetProperties("terminology");
			digester.addSetNext("terminology", "addElement", "java.lang.Object");

			// add the namespace and its name
			digester.addCreateObject("terminology/namespace", "com.eltelor.modules.dts.editor.importwizard.beans.ImportNamespace");
			digester.addSetProperties("terminology/namespace");
			digester.addCallMethod("terminology/namespace/name", "setName");
			digester.addSetNext("terminology/namespace", "setNamespace");

			// add the subset with its name and expression
			digester.addCreateObject("terminology/subset", "com.eltelor.modules.dts.editor.importwizard.beans.ImportSubset");
			digester.addSetProperties("terminology/subset");
			digester.addCallMethod("terminology/subset/name", "setName");
			digester.addCallMethod("terminology/subset/expression", "setExpression");
			digester.addSetNext("terminology/subset", "setSubset");

			digester.parse(filename);
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}

		Terminology bean = objList.elementAt(0);
		return bean;
	}

	///////////////////////////////////////////////////////////////////////////
	/** Writes a script file. */
	public static void writeSpecFile(String filename, ImportBean obj) throws Exception {
		PrintWriter outWriter = null;

		try {
			System.out.println("Writing " + filename);
			outWriter = new PrintWriter(new BufferedWriter(new OutputStreamWriter(new FileOutputStream(filename), "ISO-8859-1")));

			// write header
			outWriter.println("<?xml version=\"1.0\" encoding=\"ISO-8859-1\" ?>");
			// Files are always written with the V4 header, so reading them back skips the V3
			// conversion.
			outWriter.println(HEADERV4);
			outWriter.println(getHeader());

			// write the field table
			outWriter.print("<import-spec");
			if (obj.isNamespaceImport()) {
				// A namespace import takes precedence. If the bean is neither kind, import-spec is
				// written without a target attribute.
				outWriter.print(" namespace=\"" + encode(obj.getNamespace()) + "\"");
			} else if (obj.isSubsetImport()) {
				outWriter.print(" subset=\"" + encode(obj.getSubset()) + "\"");
			}
			outWriter.println(" >");

			Vector<ImportField> fields = obj.getFields();
			for (int fn = 0; fn < fields.size(); fn++) {
				ImportField field = fields.elementAt(fn);
				// Each optional attribute print first closes the previous value's quote. The last
				// value's quote is closed by the tag ending below.
				outWriter.print("  <field type=\"" + encode(field.getTypeName()));
				if (!field.getTypeParms().equals("")) {
					outWriter.print("\" typeParms=\"" + encode(field.getTypeParms()));
				}
				if (!field.getValueParms().equals("")) {
					outWriter.print("\" valueParms=\"" + encode(field.getValueParms()));
				}
				if (!field.getSpaceParms().equals("")) {
					outWriter.print("\" spaceParms=\"" + encode(field.getSpaceParms()));
				}
				if (!field.getModifier().equals("")) {
					outWriter.print("\" modifier=\"" + encode(field.getModifier()));
				}
				if (!field.getGroupParms().equals("")) {
					outWriter.print("\" groupParms=\"" + encode(field.getGroupParms()));
				}

				// if no qualifiers, close tag
				if (field.getQualifiers().size() == 0) {
					outWriter.println("\" />");
				}
				// else write enclosing tag
				else {
					outWriter.println("\">");
					Iterator<ImportFieldQualifier> it = field.getQualifiers().iterator();
					while (it.hasNext()) {
						ImportFieldQualifier qualifier = it.next();
						// Qualifiers always write both attributes, even when empty.
						outWriter.print("    <qualifier typeParms=\"" + encode(qualifier.getTypeParms()));
						outWriter.println("\" valueParms=\"" + encode(qualifier.getValueParms()) + "\" />");
					}
					outWriter.println("  </field>");
				}
			}

			outWriter.println("</import-spec>");
			outWriter.close();
			if (outWriter.checkError()) {
				throw new Exception("Error writing " + filename);
			}
			// The writer is nulled so finally does not close it a second time.
			outWriter = null;

		} catch (Exception e) {
			System.out.println(e);
			throw e;
		} finally {
			if (outWriter != null) {
				outWriter.close();
			}
		}
	}

	///////////////////////////////////////////////////////////////////////////
	//	Utility methods
	///////////////////////////////////////////////////////////////////////////

	/** Returns the part of an object's name before the smallest []'s. */
	private static String getShortName(QualifiedObject obj) {
		String name = obj.getName();

		// HAS to end with a ']'
		int lb = -1;
		int rb = name.lastIndexOf("]");
		// Only names ending in ']' are trimmed, back to the '[' that opens the trailing bracket
		// group. For example, "abc [x]" gives "abc ", and "a[b[c]]" gives "a".
		if (rb == name.length() - 1) {
			// find the last [
			lb = rb;
			do {
				lb = name.lastIndexOf("[", lb - 1);
				rb = name.lastIndexOf("]", rb - 1);
			} while ((rb > 0) && (rb > lb));
			return name.substring(0, lb);
		}

		return name;
	}

	/** Creates a header just above the table definition. */
	private static String getHeader() {
		StringBuffer sb = new StringBuffer();
		sb.append(HEADER_START);
		sb.append("Specification saved by ");
		sb.append(DTSAppManager.getUser());
		sb.append(" on ");
		sb.append(new SimpleDateFormat(DATE_FORMAT).format(new Date()));
		sb.append(" from Version ");
		sb.append(ImportWizard.VERSION);
		sb.append(HEADER_END);

		return sb.toString();
	}

	/** Returns TRUE if the string is an ImportWizard header comment. */
	private boolean isHeaderLine(String s) {
		// A header line must both start with "<!-- " and end with " -->".
		if (s.startsWith(HEADER_START) && s.endsWith(HEADER_END)) {
			return true;
		}
		return false;
	}

	/** Upgrades the ImportBean to V3. */
	private static void convertTo3(ImportBean bean) {
		System.out.println("ImportWizard.converting bean to V3");

		// just fix the Real Key format
		String fromStr = "/D";
		String toStr = "";

		// get the key field
		String parms = bean.getFields().get(0).getValueParms();

		// if contains 'from' substring, update the bean
		if (parms.contains(fromStr)) {
			// Every "/D" in the first field's value parameters is removed. For example, "A/DB"
			// becomes "AB".
			parms = parms.replace(fromStr, toStr);
			System.out.println("ImportWizard.Key Parms updated to '" + parms + "'");
			bean.getFields().get(0).setValueParms(parms);
		}
	}

	///////////////////////////////////////////////////////////////////////////
	//	String replacement methods
	///////////////////////////////////////////////////////////////////////////

	// globals for XML-safe encoding
	private static String[] plainStr = {"&", "<", ">", "\""};
	/**
	 * The order matters: '&' is encoded first, so the '&' in later entities is not escaped again.
	 * For example, "<" becomes "&lt;", not "&amp;lt;".
	 */
	private static String[] escapedStr = {"&amp;", "&lt;", "&gt;", "&quot;"};

	/** Encodes the plainStr in the replacement array. */
	private static String encode(String text) {
		String result = text;
		for (int i = 0; i < plainStr.length; i++) {
			result = replace(result, plainStr[i], escapedStr[i]);
		}
		return result;
	}

	/** Decodes the escapedStr in the replacement array. */
	private static String decode(String text) {
		String result = text;
		for (int i = 0; i < plainStr.length; i++) {
			result = replace(result, escapedStr[i], plainStr[i]);
		}
		return result;
	}

	/** Replaces each occurrence of this substring. */
	private static String replace(String source, String target, String replacement) {
		int i = -1;
		String result = source;
		// The search resumes one past the last match start. This stops "&" from matching again
		// inside its own "&amp;" replacement and looping forever.
		while ((i = result.indexOf(target, ++i)) >= 0) {
			result = result.substring(0, i) + replacement + result.substring(i + target.length());
		}
		return result;
	}

	///////////////////////////////////////////////////////////////////////////
	/** Prints an import bean to the console. */
	public static void dumpImportBean(ImportBean bean) {
		System.out.println("Import Bean:");
		System.out.println("  in Namespace " + bean.getNamespace());

		// get the fields
		Vector<ImportField> fields = bean.getFields();
		for (int fn = 0; fn < fields.size(); fn++) {
			ImportField field = fields.elementAt(fn);
			System.out.print("  Field " + fn + ":");
			System.out.print("  type=" + field.getTypeName());
			if (!field.getTypeParms().equals("")) {
				System.out.print("  with Type Parameters=" + field.getTypeParms());
			}
			if (!field.getValueParms().equals("")) {
				System.out.print("  with Value Parameters=" + field.getValueParms());
			}
			if (!field.getSpaceParms().equals("")) {
				System.out.print("  with Namespace Parameters=" + field.getSpaceParms());
			}
			if (!field.getModifier().equals("")) {
				System.out.print("  with Modifier=" + field.getModifier());
			}
			if (!field.getGroupParms().equals("")) {
				System.out.print("  with Group Parameters=" + field.getGroupParms());
			}

			// if qualifiers, write them
			Iterator<ImportFieldQualifier> it = field.getQualifiers().iterator();
			while (it.hasNext()) {
				ImportFieldQualifier qualifier = it.next();
				System.out.println("  Qualifier Type=" + qualifier.getTypeParms() +
							"Value=" + qualifier.getValueParms());
			}
			System.out.println();
		}
		System.out.println();
	}

	///////////////////////////////////////////////////////////////////////////
	/** Prints a terminology bean to the console. */
	private static void dumpTerminologyBean(Terminology bean) {
		System.out.print("Terminology:");
		String type = bean.getType();
		System.out.print("  type=" + type);
		if (type.equals("subset")) {
			System.out.println(" Subset name='" + bean.getSubset().getName() + "'");
			System.out.println(" Expression='" + bean.getSubset().getExpression() + "'");
		} else {
			System.out.println(" Namespace name='" + bean.getNamespace().getName() + "'");
		}
	}
}
