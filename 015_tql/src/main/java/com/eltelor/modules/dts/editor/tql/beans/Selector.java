/*
 * One token of a selector list: an opening or closing parenthesis, a logical operator, or an
 * element that compares a field through an operator against a value. The value starts null and is
 * set separately. isContext tells whether the value holds a Context rather than a plain value.
 */
package com.eltelor.modules.dts.editor.tql.beans;

public class Selector {
    public enum SelectorType {LPAREN, RPAREN, LOGICAL_OP, ELEMENT};
	
    /** The type of the selector. */
    private SelectorType type;
    
    /** The element of the selector. */
    private TQLField element;
    
    /** The operator of the selector. */
    private String operator;
    
    /** The value of the selector (Context, String) */
    private Object value;
    
    public Selector() {
    	this(null);
    }
    
    /**
     * Leaves the element null and the operator empty, which fits parenthesis tokens.
     */
    public Selector(SelectorType type) {
    	this(type, null, "");
    }
    
    public Selector(SelectorType type, TQLField el, String op) {
    	this.type = type;
    	this.element = el;
    	this.operator = op;
    	this.value = null;
    }
    
    public SelectorType getType() {
       return this.type;
    }

    public TQLField getElement() {
       return this.element;
    }
    
    public void setElement(TQLField el) {
       this.element = el;
    }
    
    public String getOperator() {
       return this.operator;
    }

    public void setOperator(String op) {
       this.operator = op;
    }
    
    public Object getValue() {
       return this.value;
    }

    public void setValue(Object expr) {
       this.value = expr;
    }
	   
    public boolean isContext() {
       return (this.value instanceof Context);
    }
	   
    @Override
    public String toString() {
       // A LOGICAL_OP with operator AND prints LOGICAL_OP:AND, and parentheses print only their
       // type. Elements print field, then operator, then the value after a line break.
       switch(this.type) {
          case LOGICAL_OP:
        	  return this.type.toString()+":"+this.operator;
          case LPAREN:
          case RPAREN:
        	  return this.type.toString();
          default:
        	  return this.element+":"+this.operator+":\n"+this.value;
       }
    }
}
