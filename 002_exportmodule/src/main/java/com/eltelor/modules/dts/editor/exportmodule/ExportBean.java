/*
 * Holds the options of an export: header flag, field and micro delimiters, three value layouts and
 * the ordered list of fields. The micro syntax, multiple rows and first-only layouts exclude each
 * other. Setting any one of them to true clears the other two, while setting one to false leaves
 * the rest as they were. Each boolean option also has a String setter that reads "T" or "Y" as
 * true.
 */
package com.eltelor.modules.dts.editor.exportmodule;

import java.util.ArrayList;

public class ExportBean
{
    //option properties
    private boolean showHeader = false;      // T=show,F=don't
    private String  delim = "";              //delimiter between fields
    private String  microDelim;              //delimiter used with micro syntax
    private boolean microSyntax;            //T=add micro syntax, F=don't
    private boolean multipleRows;            //T=export on multiple rows
    private boolean firstOnly;               //T=export only the first value, F=export all
    /**
     * Columns in export order; addField appends to the end.
     */
    private ArrayList<ExportField> fields;  
    
    
    public ExportBean()
    {
        microDelim = ""; 
        multipleRows = false;
        fields = new ArrayList<ExportField>();
       
    }
    
    public boolean isShowHeader(){return showHeader;}
    public void setShowHeader(String show){setShowHeader(stringToBoolean(show));}
    public void setShowHeader(boolean show){showHeader = show;}
    
    
    public String getDelimiter(){return delim;}
    public void setDelimiter(String s){delim=s;}
    
    public String getMicroDelimiter(){return microDelim;}
    public void setMicroDelimiter(String s){microDelim=s;}
    
    public boolean isMicroSyntax(){return microSyntax;}
    public void setMicroSyntax(String micro){setMicroSyntax(stringToBoolean(micro));}
    /**
     * For example, with multipleRows true, setMicroSyntax(true) leaves microSyntax as the only
     * layout set.
     */
    public void setMicroSyntax(boolean micro){
        microSyntax=micro; 
        if(microSyntax==true){
          firstOnly =false;
          multipleRows = false;
        }
    }
    
    public boolean isMultipleRows(){return multipleRows;}
    public void setMultipleRows(String multiple){setMultipleRows(stringToBoolean(multiple));}
    public void setMultipleRows(boolean multiple){
        multipleRows = multiple;
        if(multipleRows==true){
          microSyntax= false;
          firstOnly = false;
         }
    }
    
    
    public boolean isFirstOnly(){return firstOnly;}
    public void setFirstOnly(String first){setFirstOnly(stringToBoolean(first));}
    public void setFirstOnly(boolean first){
        firstOnly = first;
        if(firstOnly==true){
          multipleRows = false;
          microSyntax= false;
          
         }
    }
    
    public ArrayList<ExportField> getFields(){return fields;}
    /**
     * Keeps the caller's list itself, so later changes to that list show up here.
     */
    public void setFields(ArrayList<ExportField> mods){fields=mods;}
    public void addField(ExportField mod){fields.add(mod);}
    
    /**
     * Case-insensitive: "t" and "Y" give true, while "yes" or "" give false; a null argument
     * throws NullPointerException.
     */
    private boolean stringToBoolean(String s)
    {
        if (!s.toUpperCase().equals("T") && !s.toUpperCase().equals("Y"))
            return false;
        return true;
    }

}
