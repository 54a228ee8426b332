/*
 * A list of allowed string values for a template field, with an empty-list check, exact membership
 * test and printable summary.
 */
package com.eltelor.modules.dts.editor.templateeditor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TemplateValueSet extends ArrayList<String> implements Cloneable {

	public TemplateValueSet() {
		super();
	}

	public TemplateValueSet(List<String> v) {
        super(v);
    }
	
	public TemplateValueSet(String[] v) {
		super(Arrays.asList(v));
	}

	public void addElement(TemplateValueElement e) {
		add(e.getValue());
	}

	/**
	 * Returns null when values exist, otherwise a message.
	 */
	public String validate() {
		if (isEmpty()) {
			return "Empty value list.";
		}
		return null;

	}

	/**
	 * Case-sensitive linear match against each entry.
	 */
	public boolean isAllowableValue(String value) {
		for (int i = 0; i < size(); i++) {
			if (value.equals(this.get(i))) {
				return true;
			}
		}
		return false;
	}

	public boolean isEmpty() {
		if (size() == 0) {
			return true;
		}
		return false;
	}

	/**
	 * An empty set prints as an empty string rather than the label.
	 */
	public String toString() {
		if (isEmpty()) {
			return "";
		}
		StringBuffer sb = new StringBuffer();
		sb.append("Value Set:");
		for (int i = 0; i < size(); i++) {
			sb.append(" '" + this.get(i) + "'");
		}
		return sb.toString();
	}

}
