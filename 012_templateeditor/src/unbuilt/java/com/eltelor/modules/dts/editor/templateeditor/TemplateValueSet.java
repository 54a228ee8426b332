/*
 * Holds a list of allowed strings built from TemplateValueElement values. It can report an error
 * when empty, test membership by exact match and render itself for display.
 */
package com.eltelor.modules.dts.editor.templateeditor;

import java.util.Vector;

public class TemplateValueSet extends Vector<String> implements Cloneable  // contains the values of TemplateValueElements
{
    public TemplateValueSet() {
    }

    public TemplateValueSet(Vector<String> v) {
        super(v);
    }

    public void addElement(TemplateValueElement e) {
        add(e.getValue());
    }

    public String validate() {
        if (isEmpty()) {
            return "Empty value list.";
        }
        // A null result means the set is valid.
        return null;
    }

    public boolean isAllowableValue(String value) {
        for (int i = 0; i < size(); i++) {
            // Matching is case-sensitive, and a null value throws here.
            if (value.equals(get(i))) {
                return true;
            }
        }
        return false;
    }

    public boolean isEmpty() {
        if (this.size() == 0) {
            return true;
        }
        return false;
    }

    /**
     * An empty set prints as an empty string; for example, values a and b print as: Value Set: 'a'
     * 'b'.
     */
    public String toString() {
        if (isEmpty()) {
            return "";
        }
        StringBuffer sb = new StringBuffer();
        sb.append("Value Set:");
        for (int i = 0; i < size(); i++) {
            sb.append(" '" + get(i) + "'");
        }
        return sb.toString();
    }

}
