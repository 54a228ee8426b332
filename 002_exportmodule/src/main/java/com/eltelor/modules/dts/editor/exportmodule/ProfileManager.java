package com.eltelor.modules.dts.editor.exportmodule;

import com.eltelor.dts.xmldigester.XMLDigester;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

/**
 *  Used to read and write ExportProfiles to disk.
 */

public class ProfileManager
{
    private static final String EXPORT_SUBDIR = "export";
    private static final String PROFILE_EXT = "exp";
    private static final String HEADERV1 = "<!-- DTS Export Specification File V1 -->";


    /**
     *  Return list of profile names, sorted case-insensitive.
     */
    public static String[] getProfileNames()
    {
        File dir = new File(EXPORT_SUBDIR);
        if (!dir.exists()) {
            // A missing directory is created, so the first call returns an empty list.
            dir.mkdir();
        } else if (!dir.isDirectory()) {
            // A plain file named "export" yields no profiles rather than an error.
            return new String[0];
        }

        File[] files = dir.listFiles(new ExportFileFilter());
        if (files == null)
            return new String[0];

        ArrayList<String> fileList = new ArrayList<String> ();
        for (File file : files) {
            if (isValidProfile(file))
                fileList.add(file.getName().substring(0, file.getName().length() - PROFILE_EXT.length() -1));
        }
        String[] names = fileList.toArray(new String[0]);

        // Case-insensitive, so "abc" and "ABC" keep their relative order from the listing.
        Arrays.sort(names, new Comparator<String>() {
            public int compare(String s1, String s2) {
                return s1.compareToIgnoreCase(s2);
            }
        });
        return names;
    }

    /**
     * Matches on suffix only. isValidProfile does the header check.
     */
    static class ExportFileFilter implements FileFilter {
        public boolean accept(File file) {
            return file.getName().endsWith("." + PROFILE_EXT);
        }
    }

    public static boolean isValidProfile(File file)
    {
        boolean valid = false;
        try {
            BufferedReader inReader = new BufferedReader(new FileReader(file));
            String str;
            while ((str = inReader.readLine()) != null) {
                // The header must match a whole line exactly, but it may appear on any line. A
                // file without it is left out of the name list.
                if (str.equals(HEADERV1)) {
                    valid = true;
                    break;
                }
            }
            inReader.close();
        } catch (FileNotFoundException e) {
            // to filter out files existing when list computed, but not at read time
        } catch (Exception e) {
            // for IOExceptions during BufferedReader#readLine()
            // FileNotFoundException is a subclass of IOException
            e.printStackTrace();
        }

        return valid;
    }

    /**
     *  Return ExportBean profile given its name
     */
    public static ExportBean readProfile(String profname) throws Exception
    {
        // The path is relative to the working directory, in the folder getProfileNames lists.
        // writeProfile, deleteProfile and renameProfile build it the same way.
        String filename = new File(EXPORT_SUBDIR, profname + "." + PROFILE_EXT).getPath();
        ArrayList<ExportBean> objList = new ArrayList<ExportBean> ();
        // objList is the ExportBean holder
        try {
            System.out.println("ExportModule.reading "+filename);
            // Read in file and populate 'bean' object
            XMLDigester digester = new XMLDigester (false);
            // set up stack for bean
            digester.push(objList);
            // create object of proper class for bean, add to rootObj
            digester.addCreateObject("export-profile", "com.eltelor.modules.dts.editor.exportmodule.ExportBean");
            // populate object properties from xml attributes
            digester.addSetProperties("export-profile");
            // link object to one below on stack (to "add" method in rootObj)
            digester.addSetNext("export-profile", "add", "java.lang.Object");

            // repeat above steps for children elements
            digester.addCreateObject("export-profile/field", "com.eltelor.modules.dts.editor.exportmodule.ExportField");
            digester.addSetProperties("export-profile/field");
            digester.addSetNext("export-profile/field", "addField");
            // populate bean object with input xml file
            digester.parse(filename);
        } catch (Exception e) {
            e.printStackTrace();
            throw new Exception ("Error reading Profile '" + profname +
                             "':\n" + e.getMessage());
        }
        // return object added to top of xml Digester stack
        return objList.get(0);
    }

    /**
     *  Write out ExportBean profile to disk
     */
    public static void writeProfile(String profname, ExportBean obj) throws Exception
    {
        String filename = new File(EXPORT_SUBDIR, profname + "." + PROFILE_EXT).getPath();
        PrintWriter outWriter = null;
        try {
            System.out.println("ExportModule.writing "+filename);
            outWriter = new PrintWriter(new BufferedWriter(new OutputStreamWriter(new FileOutputStream(filename), "ISO-8859-1")));

            // Write header info
            outWriter.println("<?xml version=\"1.0\" encoding=\"ISO-8859-1\" ?>");
            outWriter.println(HEADERV1);
            // start object tag
            outWriter.print("<export-profile");
            // At most one of firstOnly, microSyntax and multipleRows is written, in that priority.
            // False flags are left out, so on read those properties keep whatever ExportBean sets
            // by default.
            if (obj.isFirstOnly()) {
                outWriter.print(" firstOnly=\""+booleanToString(obj.isFirstOnly())+"\"");
            } else if (obj.isMicroSyntax()) {
                outWriter.print(" microSyntax=\""+booleanToString(obj.isMicroSyntax())+"\"");
                outWriter.print(" microDelimiter=\""+encode(obj.getMicroDelimiter())+"\"");
            } else if (obj.isMultipleRows()) {
                outWriter.print(" multipleRows=\""+booleanToString(obj.isMultipleRows())+"\"");
            }
            if (obj.isShowHeader()) {
                outWriter.print(" showHeader=\""+booleanToString(obj.isShowHeader())+"\"");
            }
            outWriter.print(" delimiter=\""+encode(obj.getDelimiter())+"\"");
            outWriter.println(" >");
            // Write properties
            ArrayList<ExportField> fields = obj.getFields();
            for (int n = 0; n < fields.size(); n++) {
                ExportField field = fields.get(n);
                // Each optional attribute opens by closing the previous value's quote, and the
                // closing quote at the end finishes the last one. attributeType and displayType
                // are written without encode().
                outWriter.print("  <field attributeType=\"" + field.getAttributeType());
                if (!field.getAttribute().equals(""))
                    outWriter.print("\" attribute=\""+encode(field.getAttribute()));
                if (!field.getNamespace().equals(""))
                    outWriter.print("\" namespace=\""+encode(field.getNamespace()));
                // display is written only when displayType is non-null, even if display itself is
                // non-empty.
                if (field.getDisplayType() != null) {
                    outWriter.print("\" displayType=\""+field.getDisplayType());
                    if (!field.getDisplay().equals(""))
                        outWriter.print("\" display=\""+encode(field.getDisplay()));
                }
                outWriter.println("\" />");
            }
            // Write close tag for object
            outWriter.println("</export-profile>");
            outWriter.close();
            if (outWriter.checkError())
                throw new Exception("Unable to write " + filename);
            // Cleared so the finally block does not close the writer a second time.
            outWriter = null;
        } catch (Exception e) {
            e.printStackTrace();
            throw new Exception ("Error writing Profile '" + profname +
                             "':\n" + e.getMessage());
        } finally {
            if (outWriter != null)
                outWriter.close();
        }
    }

    /**
     *  Delete ExportBean profile given its name
     */
    public static void deleteProfile(String profname) throws Exception
    {
        String filename = new File(EXPORT_SUBDIR, profname + "." + PROFILE_EXT).getPath();

        try {
            System.out.println("ExportModule.deleting "+profname);
            File file = new File(filename);
            file.delete();
        } catch (Exception e) {
            e.printStackTrace();
            throw new Exception ("Error deleting Profile '" + profname +
                             "':\n" + e.getMessage());
        }
    }

    public static void renameProfile(String oldName, String newName) throws Exception
    {
        String oldfilename = new File(EXPORT_SUBDIR, oldName + "." + PROFILE_EXT).getPath();
        String newfilename = new File(EXPORT_SUBDIR, newName + "." + PROFILE_EXT).getPath();

        try {
            System.out.println("ExportModule.renaming "+oldName+" to "+newName);
            File file = new File(oldfilename);
            // A false return is thrown here and then caught below. The caller sees both the "Error
            // renaming" and "Unable to rename" messages.
            if (!file.renameTo(new File(newfilename)))
                // Throw exception if renameTo didn't work
                throw new Exception ("Unable to rename Profile '" + oldName +
                                 "' to '"+newName+"'.");

        } catch (Exception e) {
            e.printStackTrace();
            throw new Exception ("Error renaming Profile '" + oldName +
                             "' to '"+newName+"':\n" + e.getMessage());
        }
    }

    public static void copyProfile(String oldName, String newName) throws Exception
    {
        System.out.println("ExportModule.copying "+oldName+" into "+newName);
        // The copy is re-serialized from the bean, not byte-copied. Flags left out on write and
        // empty fields are therefore dropped.
        ExportBean bean = readProfile(oldName);
        writeProfile(newName, bean);
    }

    private static String booleanToString(boolean b)
    {
        return b ? "Y" : "N";
    }

    private static String[] plainStr = new String[] {"&", "<", ">", "\""};
    private static String[] escapedStr =new String[] {"&amp;", "&lt;", "&gt;", "&quot;"};

    /**
     *  Used to make arbitrary string XML safe.  Right now, handles
     *  the sub-section of xml entities that are valid in xml attribute strings.
     */
    private static String encode(String in)
    {
        String str = in;
        // The two arrays are paired by index. "&" comes first so that the "&" inside entities
        // added by later pairs is not escaped again.
        for (int i=0; i<plainStr.length; i++) {
            str = replace(str, plainStr[i], escapedStr[i]);
        }
        return str;
    }

    private static String decode(String in)
    {
        String str = in;
        for (int i=0; i<plainStr.length; i++) {
            str = replace(str, escapedStr[i], plainStr[i]);
        }
        return str;
    }

    private static String replace(String str, String in, String out)
    {
        int i = -1;
        String s = str;
        // Searching resumes one past the last match, so text just inserted is not rescanned. For
        // example, replace("a&b", "&", "&amp;") gives "a&amp;b", and the next search starts at
        // index 2, past the new "&".
        while ((i=s.indexOf(in, ++i)) >= 0) {
            s = s.substring(0,i) + out + s.substring(i+in.length());
        }
        return s;
    }

    public static void dumpExportBean(ExportBean bean)
    {
        System.out.println("Export Bean:");
        System.out.println("  First Only="+bean.isFirstOnly());
        System.out.println("  MicroSyntax="+bean.isMicroSyntax()+
                           " delim=\""+bean.getMicroDelimiter()+"\"");
        System.out.println("  Multiple Rows="+bean.isMultipleRows());
        System.out.println("  Delimiter=\""+bean.getDelimiter()+"\"");
        System.out.println("  Show Header="+bean.isShowHeader());
        ArrayList<ExportField> fields = bean.getFields();
        for (int n = 0; n < fields.size(); n++) {
            ExportField field = fields.get(n);
            System.out.println("    Field "+n+"="+field);
        }
        System.out.println();
    }

    static final boolean debug = false;
}
