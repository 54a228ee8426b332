/*
 * Reads, checks and writes the XML file that holds an ExcelBean and its list of ExportField
 * modifications. writeModFile emits a fixed header comment line, and validateModFile accepts a
 * file only if that exact line is present, so files written here pass the check ExcelWizardModFile
 * runs before readModFile. readModFile maps the mod-spec element to an ExcelBean and each nested
 * mod element to an ExportField through XMLDigester rules, then initializes the bean. Namespace,
 * op, attribute and display values pass through encode so that &, <, > and double quotes stay
 * valid XML.
 */
package com.eltelor.modules.dts.editor.excelwizard;

import com.eltelor.dts.xmldigester.XMLDigester;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;

/**
 * Read/write the modification spec file
 */
public class ExcelWizardFileIO {

    final static boolean debug = false;

    /**
     * This text must match a whole line exactly, with no surrounding spaces, for validateModFile
     * to accept a file.
     */
    private static final String HEADERV1 = "<!-- DTS Excel Wizard Modification File V1 -->";

    /**
     * Determine if file is a valid modification file.
     * @return true if file is a valid modification file
     */
    public static boolean validateModFile(String filename) {
        boolean valid = false;
        // A missing file gives false without a trace; any other failure is printed and also gives
        // false.
        try {
            BufferedReader inReader = new BufferedReader(new FileReader(filename));
            String str;
            // Every line is scanned, not just the first two, so the header may sit anywhere in the
            // file.
            while ((str = inReader.readLine()) != null) {
                if (str.equals(HEADERV1)) {
                    valid = true;
                    break;
                }
            }
            inReader.close();
        } catch (FileNotFoundException e) {
        } catch (Exception e) {
            e.printStackTrace();
        }
        return valid;
    }

    /**
     * Read a modification file.
     * @return the mod object
     */
    public static ExcelBean readModFile(String filename) throws Exception {
        ArrayList<ExcelBean> objList = new ArrayList<ExcelBean>();
        try {
            System.out.println("ExcelWizard.reading " + filename);
            XMLDigester digester = new XMLDigester(false);
            // The list sits at the bottom of the digester's object stack; the addSetNext rule for
            // mod-spec adds each bean to it.
            digester.push(objList);
            // A mod-spec element creates an ExcelBean, copies its XML attributes to bean
            // properties and is added to the list; each mod inside creates an ExportField with the
            // same attribute copying and is handed to the bean's addModification.
            digester.addCreateObject("mod-spec", "com.eltelor.modules.dts.editor.excelwizard.ExcelBean");
            digester.addSetProperties("mod-spec");
            digester.addSetNext("mod-spec", "add", "java.lang.Object");

            digester.addCreateObject("mod-spec/mod", "com.eltelor.modules.dts.editor.excelwizard.ExportField");
            digester.addSetProperties("mod-spec/mod");
            digester.addSetNext("mod-spec/mod", "addModification");

            digester.parse(filename);
        } catch (Exception e) {
            e.printStackTrace();
            throw new Exception("Error reading modification file '" + filename + "':\n" + e.getMessage());
        }
        // Only the first mod-spec bean is used; any further ones are parsed and dropped.
        ExcelBean bean = objList.get(0);
        try {
            // initialize runs after every mod is attached, and a failure is reported with the file
            // name like a parse error.
            bean.initialize();
        } catch (Exception e) {
            throw new Exception("Error initialzing modification file '" + filename + "':\n" + e.getMessage());
        }

        return bean;
    }

    /**
     * Write out a modification file.
     */
    public static void writeModFile(String filename, ExcelBean obj) throws Exception {
        PrintWriter outWriter = null;
        // Any failure is printed and thrown on to the caller.
        try {
            System.out.println("Writing " + filename);
            // UTF-8 here matches the encoding named in the declaration written next.
            outWriter = new PrintWriter(new BufferedWriter(new OutputStreamWriter(new FileOutputStream(filename), "UTF-8")));
            outWriter.println("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>");
            outWriter.println(HEADERV1);
            outWriter.print("<mod-spec");
            outWriter.print(" namespace=\"" + encode(obj.getNamespace()) + "\"");
            outWriter.print(" insertRows=\"" + booleanToString(obj.getInsertRows()) + "\"");
            outWriter.println(" >");
            ArrayList<ExportField> mods = obj.getModifications();
            for (int n = 0; n < mods.size(); n++) {
                ExportField mod = mods.get(n);
                // column, attributeType and displayType are written through string conversion
                // without escaping.
                outWriter.print("  <mod op=\"" + encode(mod.getOp().toString()));
                outWriter.print("\" column=\"" + mod.getColumn());
                outWriter.print("\" attributeType=\"" + mod.getAttributeType());
                // attribute is omitted when empty, and display is written only when displayType is
                // non-null and display is non-empty, so a mod may carry just op, column and
                // attributeType.
                if (!mod.getAttribute().equals("")) {
                    outWriter.print("\" attribute=\"" + encode(mod.getAttribute()));
                }
                if (mod.getDisplayType() != null) {
                    outWriter.print("\" displayType=\"" + mod.getDisplayType());
                    if (!mod.getDisplay().equals("")) {
                        outWriter.print("\" display=\"" + encode(mod.getDisplay()));
                    }
                }
                outWriter.println("\" />");
            }
            outWriter.println("</mod-spec>");

            // PrintWriter swallows I/O errors, so checkError after close is how a failed write is
            // detected here.
            outWriter.close();
            if (outWriter.checkError()) {
                throw new Exception("Error writing modification file '" + filename + "'");
            }
            // Cleared so the finally block closes the writer only when an exception skipped the
            // close above.
            outWriter = null;
        } catch (Exception e) {
            System.out.println(e);
            e.printStackTrace();
            throw e;
        } finally {
            if (outWriter != null) {
                outWriter.close();
            }
        }
    }

    private static String booleanToString(boolean b) {
        return b ? "Y" : "N";
    }

    /**
     * Parallel arrays: plainStr[i] becomes escapedStr[i], walked in this order by encode.
     */
    private static String[] plainStr = new String[] { "&", "<", ">", "\"", };

    private static String[] escapedStr = new String[] { "&amp;", "&lt;", "&gt;", "&quot;", };

    private static String encode(String in) {
        String str = in;
        // "&" must be replaced first, or the "&" in "&lt;" and the others would be escaped again.
        // Example: 'a<b&' becomes 'a&lt;b&amp;'.
        for (int i = 0; i < plainStr.length; i++) {
            str = replace(str, plainStr[i], escapedStr[i]);
        }
        return str;
    }

    private static String decode(String in) {
        String str = in;
        for (int i = 0; i < plainStr.length; i++) {
            str = replace(str, escapedStr[i], plainStr[i]);
        }
        return str;
    }

    /**
     * Returns str unchanged when in does not occur.
     */
    private static String replace(String str, String in, String out) {
        int i = -1;
        String s = str;
        // The search resumes one character past the match, inside the inserted text. This ends
        // only because no replacement contains its search string after its first character.
        // Example: "&&" becomes "&amp;&amp;".
        while ((i = s.indexOf(in, ++i)) >= 0) {
            s = s.substring(0, i) + out + s.substring(i + in.length());
        }
        return s;
    }

    /**
     * For debugging
     */
    public static void dumpExcelBean(ExcelBean bean) {
        // Debug output only; displayType is printed even when null, where writeModFile would omit
        // it.
        System.out.println("Excel Bean:");
        System.out.println("  in Namespace " + bean.getNamespace() + " insert=" + bean.getInsertRows());
        ArrayList<ExportField> mods = bean.getModifications();
        for (int n = 0; n < mods.size(); n++) {
            ExportField mod = mods.get(n);
            System.out.print("  mod " + n + ":");
            System.out.print("  op=" + mod.getOp());
            System.out.print("  col=" + mod.getColumn());
            System.out.print("  attributeType=" + mod.getAttributeType());
            if (!mod.getAttribute().equals("")) {
                System.out.print("  attribute=" + mod.getAttribute());
            }
            System.out.print("  displayType=" + mod.getDisplayType());
            if (!mod.getDisplay().equals("")) {
                System.out.print("  display=" + mod.getDisplay());
            }
            System.out.println();
        }
        System.out.println();
    }

}
