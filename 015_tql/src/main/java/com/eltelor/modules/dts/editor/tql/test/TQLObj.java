/*
 * Captures one TQL run for the tests: the query text, the read-only flag and the size read from
 * the TQL at construction, and the output text split into lines.
 */
package com.eltelor.modules.dts.editor.tql.test;

import com.eltelor.modules.dts.editor.tql.TQL;

public class TQLObj {

    private static boolean debug= false;
    
    private String[] output;
    private String query;
    private int size;
    private boolean readonly;
    
    
    
    /**
     * The TQL must already have run, since readonly and size are copied from it here and never
     * refreshed.
     */
    TQLObj (TQL tql,String query, String outputText) {
        this.query= query;
        this.readonly= tql.isReadonly();
        this.size= tql.getSize();
        // Kept as a special case because "".split would return one empty string, making empty
        // output look like one line.
        if (outputText.length()==0) {
        	output= new String[0];
        }
        else {
        	// Lines split on LF or CRLF; limit 0 drops trailing empty strings, so a closing line
        	// separator adds no line.
        	output= outputText.split("\r?\n",0);
        }
    }

    String[] getOutput () 
    {
    	return output;
    }
    
    int getOutputLength ()
    {
    	return output.length;
    }
    
    String getQuery ()
    {
        return this.query;
    }

    
    boolean isReadonly() {
        return readonly;
    }

        
    int getSize () {
        return this.size;
    }



    @Override
    public String toString () {
        StringBuffer sb= new StringBuffer("TQLObj: ");
        sb.append(query);
        sb.append("\nSize=");
        sb.append(size);
        sb.append(" R/O=");
        sb.append(readonly);
        sb.append(" Output: (");
        sb.append(this.output.length);
        sb.append(" lines)");
        for (String line : output) {
        	sb.append("\n");
        	sb.append(line);
        }
        return sb.toString();
    }



}
