/*
 * Extends the plain argument into an assignment of the form
 * attribute.modifier=value.modifierValue, with an optional preferred flag. The inherited value
 * field holds the right-hand expression, and the constructors start with no modifier, no modifier
 * value and preferred off.
 */
package com.eltelor.modules.dts.editor.tql.beans;

public class AssignmentArgument extends ArgumentBean {

    private QualifiedObject       attribute;
    private QualifiedObject       modifier;
    private boolean               preferred;
    private Expression            modifierValue;
    
    public AssignmentArgument() { this(null); }
    
    public AssignmentArgument(QualifiedObject obj) {
        attribute = obj;
        modifier = null;
        preferred = false;
        modifierValue = null;
    }
    
    public QualifiedObject getAttribute() { return attribute; }
    
    public void setAttribute(QualifiedObject obj) { attribute = obj; }
    
    public QualifiedObject getModifier() { return modifier; }
    
    public void setModifier(QualifiedObject mod) { modifier = mod; }
    
    /**
     * A modifier alone decides this; a modifierValue set without a modifier does not count as
     * modified.
     */
    public boolean isModified() {
        if (modifier != null)
            return true;
        return false;
    }
    
    public boolean isPreferred() { return preferred; }
    
    public void setPreferred(boolean b) { preferred = b; }

    public Expression getModifierValue() { return modifierValue; }
    
    public void setModifierValue(Expression expr) { modifierValue = expr; }
    
    public String getObjectString() {
        // When the attribute carries no object, only its bare name is returned and any modifier is
        // dropped; otherwise the attribute string is followed by ".modifier" if one is set.
        if (attribute.getObject() == null)
            return attribute.getName();
        
        StringBuffer sb = new StringBuffer();
        sb.append(attribute.toString());
        if (modifier != null) {
            sb.append(".");
            sb.append(modifier.toString());
        }
        return sb.toString();   
    }
    
    public void report() {
        StringBuffer sb = new StringBuffer(" Assignment Argument: ");
        sb.append(attribute.toString());
        if (modifier != null) {
            sb.append(".");
            sb.append(modifier.toString());
        }
        // The right-hand side is written only when a value exists, so a modifierValue set without
        // a value never appears in the report.
        if (value != null) {
            sb.append("=");
            sb.append(value.toString());
            if (modifierValue != null) {
                sb.append(".");
                sb.append(modifierValue.toString());
            }
        }
        // A preferred assignment ends with ":(P)", as in "a.m=v:(P)".
        if (preferred) {
            sb.append(":");
            sb.append("(P)");
        }
        System.out.println(sb.toString());
    }
}
