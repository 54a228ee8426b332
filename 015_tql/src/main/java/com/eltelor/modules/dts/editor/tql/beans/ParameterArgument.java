/*
 * An argument that carries a parameter name and an operator, both starting as empty strings. Its
 * printed form shows the operator and the inherited value, with "null" when no value is set, but
 * not the name.
 */
package com.eltelor.modules.dts.editor.tql.beans;

public class ParameterArgument extends ArgumentBean {
	private String name;  //the name of the parameter
	String operator;

	public ParameterArgument() {
		this.name = "";
		this.operator = "";
	}

	public String getParameterName() {
		return this.name;
	}

	public void setParameterName(String name) {
		this.name = name;
	}
	
	public String getOperator() {
		return this.operator;
	}

	public void setOperator(String op) {
		this.operator = op;
	}

	@Override
	public String toString() {
		return " Argument: "+this.operator+" "+((this.value == null)?"null":this.value.toString());
	}

	@Override
	public void report() {
	      System.out.println(toString());
	}

}
