/*
 * Holds one query parameter written as @name@ in TQL text, with its type, help text, display
 * order, reference count, entered value and a list of Selector constraints. Callers create it by
 * name, fill it through setters and addConstraint, and call updateRefCount each time the name is
 * met. getParameterHelp turns this state into a prompt: explicit help wins, else the first
 * constraint is described, else the type. That default is stored back into help, so later changes
 * to type or constraints do not refresh it unless help is set to empty again.
 */
package com.eltelor.modules.dts.editor.tql.parser;

import com.eltelor.modules.dts.editor.tql.SelectorEvaluator;
import com.eltelor.modules.dts.editor.tql.beans.Selector;

import java.util.ArrayList;

public class TQLParameter {

	/**
	 * validateType matches these names case-insensitively, e.g. "integer" gives INTEGER.
	 */
	public static enum Type {
		STRING, INTEGER, NUMBER, BOOLEAN, CONCEPT, TERM, FILE;
	}

	private String name;
	private Type type;
	private String help;
	private int order;
	private int refCount;

	private String value;
	private ArrayList<Selector> constraints;

	/**
	 * The name is the only input; type starts as STRING, help and value empty, order and reference
	 * count zero.
	 */
	public TQLParameter(String name) {
		super();
		this.name = name;
		this.type = Type.STRING;
		this.help = "";
		this.order = 0;
		this.refCount = 0;

		this.value = "";
		this.constraints = new ArrayList<Selector>();
	}


	public String getSource() {
		return "@" + name + "@";
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Type getType() {
		return type;
	}

	public void setType(Type type) {
		this.type = type;
	}

	public String getHelp() {
		return help;
	}

	public void setHelp(String text) {
		help = text;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String text) {
		value = text;
	}

	public int getOrder() {
		return order;
	}

	public void setOrder(int order) {
		this.order = order;
	}

	public int getRefCount() {
		return refCount;
	}

	/**
	 * Only ever increases; the count is shown by toString.
	 */
	public void updateRefCount() {
		refCount++;
	}

	/**
	 * Returns the held list itself, so changes made through it affect this parameter and its
	 * default help.
	 */
	public ArrayList<Selector> getConstraints() {
		return constraints;
	}

	public void addConstraint(Selector constraint) {
		constraints.add(constraint);
	}

	public boolean isFileType() {
		return type.equals(Type.FILE);
	}

	public boolean isConceptType() {
		return type.equals(Type.CONCEPT);
	}

	public boolean isTermType() {
		return type.equals(Type.TERM);
	}

	public boolean isStringType() {
		return type.equals(Type.STRING);
	}

	public boolean isIntegerType() {
		return type.equals(Type.INTEGER);
	}

	public boolean isNumberType() {
		return type.equals(Type.NUMBER);
	}

	public boolean isBooleanType() {
		return type.equals(Type.BOOLEAN);
	}

	public String toString() {
		return "Parameter '"+name+"'("+refCount+") :"+type+":'"+help+"'";
	}

	public void report() {
		System.out.println(toString());
		for (Selector constraint : constraints) {
			System.out.println("  Constraint: "+constraint);
		}
	}


	//-----------------------------------------------------------------------------

	public static Type validateType(String typeName) {
		// Compares the upper-cased input with each constant name, so "File" and "FILE" both give
		// FILE; an unknown name gives null, leaving the caller to report it.
		for (Type type : Type.values()) {
			if (typeName.toUpperCase().equals(type.name())) {
				return type;
			}
		}
		return null;
	}

	//-----------------------------------------------------------------------------

	public String getParameterHelp() {
		// Empty help means not yet set; the computed default is stored, so only the first call
		// builds it.
		if (help.equals("")) {
			//
			// Default help.
			//
			if (getConstraints().size() > 0) {
				// Only the first constraint feeds the help, even when several were added.
				help = getHelpForConstraint(getConstraints().get(0));
			}
			else {
				help = getHelpForParameterType(getType());
			}
        }
		return help;
	}

	private String getHelpForParameterType(Type pType) {
		String pHelp;
		switch (pType) {
		case STRING:
			pHelp = "Enter a string value.";
			break;
		case INTEGER:
			pHelp = "Enter an integer value.";
			break;
		case NUMBER:
			pHelp = "Enter a numeric value.";
			break;
		case BOOLEAN:
			pHelp = "Enter a boolean value ('true'/'yes' or 'false'/'no').";
			break;
		case CONCEPT:
			pHelp = "Enter or drop a Concept.";
			break;
		case TERM:
			pHelp = "Enter or drop a Term.";
			break;
		case FILE:
			pHelp = "Enter a file name or click on Browse.";
			break;
		default:
			pHelp = "";
			break;
		}
		return pHelp;
	}

	private String getHelpForConstraint(Selector constraint) {
		String pHelp;
		// A Context value is reduced to its name string so the branches below can treat it as
		// text; other values are used as they are.
		Object value = constraint.getValue() instanceof com.eltelor.modules.dts.editor.tql.beans.Context ? ((com.eltelor.modules.dts.editor.tql.beans.Context) constraint.getValue()).getNameString() : constraint.getValue();
		String op = constraint.getOperator();

		if (op.equals("Member_Of") || op.equals("Not_Member_Of")) {
			//
			// Membership constraint.
			//
			pHelp = "Enter or drop concept ";
			pHelp += (op.equals("Not_Member_Of") ? "not " : "");
			pHelp += "from ";
			// A leading bracket marks a namespace and a leading brace a subset, with the outer
			// characters stripped, e.g. "[core]" gives "Namespace 'core'." and "{s1}" gives
			// "Subset 's1'.".
			String context = (String) value;
			if (context.startsWith("[")) {
				pHelp += "Namespace '"+(context.substring(1, context.length()-1))+"'.";
			}
			else if (context.startsWith("{")) {
				pHelp += "Subset '"+(context.substring(1, context.length()-1))+"'.";
			}
			else {
				// Any other name is a set, called ConSet for a CONCEPT parameter and TermSet
				// otherwise.
				pHelp += ((isConceptType() ? "ConSet" : "TermSet")+" '"+context+"'.");
			}
		}
		else if (TQLKeyword.isConceptOperator(op)) {
			//
			// Relational constraint.
			//
			pHelp  = "Enter or drop a Concept";
			if (op.equals("Child_Of")) {
				pHelp += " which is a child of '"+value+"'.";
			}
			else if (op.equals("Not_Child_Of")) {
				pHelp += " which is not a child of '"+value+"'.";
			}
			else if (op.equals("Child_Of_Plus")) {
				pHelp += " which is the same as or a child of '"+value+"'.";
			}
			else if (op.equals("Not_Child_Of_Plus")) {
				pHelp += " which is not the same as or a child of '"+value+"'.";
			}
			else if (op.equals("Descendant_Of")) {
				pHelp += " which is a descendant of '"+value+"'.";
			}
			else if (op.equals("Not_Descendant_Of")) {
				pHelp += " which is not a descendant of '"+value+"'.";
			}
			else if (op.equals("Descendant_Of_Plus")) {
				pHelp += " which is the same as or a descendant of '"+value+"'.";
			}
			else if (op.equals("Not_Descendant_Of_Plus")) {
				pHelp += " which is not the same as or a descendant of '"+value+"'.";
			}
			else {
				// Other concept operators get no qualifying clause.
				pHelp += ".";
			}
		}
		else if (TQLKeyword.isConceptOperator(op)) {
			pHelp = "Enter or drop a Term.";
		}
		else if (op.equals("In_Range") || op.equals("Not_In_Range")) {
			//
			// Range constraint.
			//
			pHelp  = "Enter a number " + (op.equals("Not_In_Range") ? "not " : "");

			// The range is split at its first colon and either end may be empty, e.g. "5:" gives
			// "greater than or equal to 5", ":10" gives "less than or equal to 10" and "5:10"
			// gives "between 5 and 10.".
			String range = ((String) value);
			int ix = range.indexOf(":");
			String min = range.substring(0, ix);
			String max = range.substring(ix+1, range.length());

			if (min.equals("")) {
				pHelp  += "less than or equal to "+max;
			}
			else if (max.equals("")) {
				pHelp  += "greater than or equal to "+min;
			}
			else {
				pHelp  += "between "+min+" and "+max+".";
			}
		}
		else if (TQLKeyword.isNumericOperator(op)) {
			//
			// Numerical constraint.
			//
			pHelp = "Enter a number ";
			// An opcode outside these six cases leaves just "Enter a number ".
			switch (SelectorEvaluator.getOpCode(op)) {
			case SelectorEvaluator.EQ:
				pHelp += "equal to "+value;
				break;
			case SelectorEvaluator.NE:
				pHelp += "not equal to "+value;
				break;
			case SelectorEvaluator.LT:
				pHelp += "less than "+value;
				break;
			case SelectorEvaluator.LTE:
				pHelp += "less than or equal to "+value;
				break;
			case SelectorEvaluator.GT:
				pHelp += "greater than "+value;
				break;
			case SelectorEvaluator.GTE:
				pHelp += "greater than or equal to "+value;
				break;
			}
		}
		else {
			// Any other operator quotes the constraint value as the form the input should take.
			pHelp = "Enter a value of the form '"+value+"'.";
		}

		return pHelp;
	}
}
