/*
 * Holds a single parsed expression as an argument value; toString prefixes it with " Argument: "
 * and writes null when no value is set, and report prints that line.
 */
package com.eltelor.modules.dts.editor.tql.beans;

public class ArgumentBean {

    protected Expression  value = null;
    
    public Expression getValue() { return value; }
    
    public void setValue(Expression expr) { value = expr; }
    
    public String toString() {
        return new StringBuilder(" Argument: ").append(value == null ? "null" : value.toString()).toString();
    }
    
    public void report() {System.out.println(toString());}
}
