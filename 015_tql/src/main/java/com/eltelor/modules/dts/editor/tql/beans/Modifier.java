package com.eltelor.modules.dts.editor.tql.beans;

/**
 * A statement modifier (/NAME or /NAME=value). The name is the canonical modifier keyword; the
 * value is the literal given, or "true" for a bare modifier.
 */
public class Modifier {

	private String name;
	private String value;

	/**
	 * The value stays null until setValue is called, so toString shows NAME=null for a modifier
	 * whose value was never set.
	 */
	public Modifier(String name) {
		this.name = name;
		this.value = null;
	}

	public String getName() {
		return this.name;
	}

	public String getValue() {
		return this.value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return this.name + "=" + this.value;
	}
}
