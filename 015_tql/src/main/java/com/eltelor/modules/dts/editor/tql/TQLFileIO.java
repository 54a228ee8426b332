/*
 * Static helpers for TQL specification files: checking a file for a known header, loading a query
 * by file extension, XML entity escaping, and printing a parsed collection to standard output.
 * readSpecFile dispatches on the lowercased extension from getFileExtension. validateSpecFile
 * relies on getSpecFileVersion scanning the file for either header line. encode and decode walk
 * the same two parallel arrays in opposite directions through replace.
 */
package com.eltelor.modules.dts.editor.tql;

import com.eltelor.modules.dts.editor.tql.beans.Collection;
import com.eltelor.modules.dts.editor.tql.beans.Selector;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.util.List;

public class TQLFileIO
{
    static final boolean debug = true;

    private static final String XMLV2HEADER="<!-- DTS Export Specification File -->";
    static final String XMLV3HEADER="<!-- DTS Export Specification File Version 3 -->";


    /**
     * A file counts as valid only when a version 2 or 3 header was found; the -1 returned for a
     * missing file, a read error or no header gives false.
     */
    public static boolean validateSpecFile(String filename)
    {
        int version = getSpecFileVersion(filename);
        if(version>0)
            return true;
        else return false;
    }

    /**
     * Scans every line, not just the first, and stops at the first exact match of either header,
     * so a header anywhere in the file sets the version. A missing file is ignored without a
     * message and yields -1; other errors are printed and also yield -1.
     */
    private static int getSpecFileVersion(String filename)
    {
        int version=-1;
        try{
            BufferedReader inReader = new BufferedReader(new FileReader(filename));
            String line;
            while( (line=inReader.readLine())!=null) {
                if(line.equals(XMLV2HEADER)){
                    version=2;
                    break;
                }
                else if(line.equals(XMLV3HEADER)){
                    version=3;
                    break;
                }
            }
            inReader.close();
            return version;
        }
        catch (FileNotFoundException x){}
        catch (Exception e){ e.printStackTrace(); }
        return version;
    }

    /**
     * Matching ignores case because getFileExtension lowercases the extension, so 'Q.TQL' is read
     * as TQL text; 'xml' always ends in the exception from readXMLSpecFile, and any other
     * extension throws here.
     */
    public static String readSpecFile(String filename) throws Exception
    {
        if( getFileExtension(filename).equals("xml") )
            return readXMLSpecFile(filename);
        if( getFileExtension(filename).equals("tql") )
            return readTQLSpecFile(filename);
        else throw new Exception("File '"+filename+"' has illegal extension");
    }

    /**
     * Every line, including the last, gets a trailing newline, so lines 'a' and 'b' give a,
     * newline, b, newline; an empty file gives an empty string.
     */
    private static String readTQLSpecFile(String filename) throws Exception
    {
        String query="";
        BufferedReader reader = new BufferedReader(new FileReader(filename));
        String line;
        while( (line=reader.readLine())!=null)
        {
            query += (line + "\n");
        }
        reader.close();
        return query;
    }

    public static String readXMLSpecFile(String filename) throws Exception
    {
        throw new Exception("Export Wizard no longer supported.");
    }

    /**
     * Returns the lowercased text after the last dot, or an empty string when there is no dot or
     * the dot is the first character ('.tql') or the last ('name.').
     */
    private static String getFileExtension(String filen)
    {
        int i = filen.lastIndexOf('.');
        if (i > 0 && i < filen.length() -1) {
           return filen.substring(i+1).toLowerCase();
        }
        return "";
    }

    /**
     * Parallel arrays: entry i of plainStr becomes entry i of escapedStr when encoding, and the
     * reverse when decoding; the ampersand comes first so encode does not re-escape the entities
     * it inserts.
     */
    private static String plainStr[] = { "&", "<", ">", "\"" };
    private static String escapedStr[] = { "&amp;", "&lt;", "&gt;", "&quot;" };

    private static String encode(String text)
    {
        String ret = text;
        for(int i=0; i<plainStr.length; i++)
            ret = replace(ret, plainStr[i], escapedStr[i]);
        return ret;
    }

    private static String decode(String text)
    {
        String ret = text;
        for(int i=0; i<plainStr.length; i++)
            ret = replace(ret, escapedStr[i], plainStr[i] );
        return ret;
    }

    /**
     * After each replacement the search resumes one character past the start of the inserted text,
     * so a replacement that begins with the target is not matched again: replacing '&' in 'a&b'
     * yields 'a&amp;b', and the next search from index 2 finds nothing.
     */
    private static String replace(String text, String target, String replacement)
    {
        int i=-1;
        String s = text;
        while( (i=s.indexOf(target, ++i))>=0 )
            s = s.substring(0,i) + replacement + s.substring(i+target.length());
        return s;
    }


    /**
     * Element selectors are written with print and finish on the println at the bottom of the
     * loop; the other kinds println their own line, so that bottom println adds a blank line after
     * them. The fallback branch calls equals on the operator and value, so it expects both to be
     * non-null.
     */
    public static void dumpCollection(Collection coll)
    {
        System.out.println(" Collection:");
        if(coll.getContext().isNamespaceContext())
          System.out.println("   Concepts in Namespace ["+coll.getContext().getName()+"]");
        else if(coll.getContext().isSubsetContext())
          System.out.println("   Concepts in Subset {"+coll.getContext().getName()+"}");
        else if(coll.getContext().isConSetContext())
          System.out.println("   Concepts in ConSet '"+coll.getContext().getName()+"'");
        else if(coll.getContext().isTermSetContext())
          System.out.println("   Terms in TermSet '"+coll.getContext().getName()+"'");
        if( coll.getSelectors().size() > 0 )
        {
          System.out.println("   Selecting by:");
          List<Selector> selectors = coll.getSelectors();
          for(int i=0; i<selectors.size(); i++)
          {
            Selector selector = selectors.get(i);
            System.out.print("    Selector "+i+": ");
            System.out.print(selector.getType());
            if(selector.getType().equals(Selector.SelectorType.ELEMENT))
            {
              System.out.print(" '"+selector.getElement().getAttribute()+"'");
              System.out.print(selector.getOperator());
              System.out.print("'"+selector.getValue()+"'");
            }
            else if(selector.getType().equals(Selector.SelectorType.LOGICAL_OP))
                System.out.println(" Operator='"+selector.getOperator()+"'");
            else if(selector.getType().equals(Selector.SelectorType.RPAREN))
                System.out.println(" Right Paren.");
            else if(selector.getType().equals(Selector.SelectorType.LPAREN))
                System.out.println(" Left Paren.");
            else{
                if( selector.getElement().getAttribute()!=null )
                  System.out.println(" Attribute='"+selector.getElement().getAttribute()+"'!");
                if( !selector.getOperator().equals("") )
                  System.out.println(" Operator='"+selector.getOperator()+"'!");
                if( !selector.getValue().equals("") )
                  System.out.println(" Value='"+selector.getValue()+"'!");
            }
            System.out.println();
          }
        }
    }


}
