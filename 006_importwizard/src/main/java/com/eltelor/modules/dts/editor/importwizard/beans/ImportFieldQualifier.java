/*
 * Holds the type and value parameter strings of one qualifier attached to an import field. Both
 * start empty rather than null, and each setter replaces its string whole.
 */
package com.eltelor.modules.dts.editor.importwizard.beans;

/**
* Encapsulates an importable qualifier to be applied to a 
* qualifiable ImportField
*/
public class ImportFieldQualifier {

    private String valueParms;
    private String typeParms;

    public ImportFieldQualifier(){
        typeParms = "";
        valueParms = "";
    }

    public String getTypeParms() {
        return typeParms;
    }
    
    public void setTypeParms(String v) {
        typeParms = v;
    }

    public String getValueParms() {
        return valueParms;
    }
    
    public void setValueParms(String v) {
        valueParms = v;
    }

}
