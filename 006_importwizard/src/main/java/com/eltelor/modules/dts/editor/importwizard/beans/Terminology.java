/*
 * Bundles a terminology type string with its ImportNamespace and ImportSubset; all three start
 * null, and the setters store whatever they are given without checks.
 */
package com.eltelor.modules.dts.editor.importwizard.beans;

public class Terminology {
	private String type = null;
	private ImportNamespace namespace = null;
	private ImportSubset subset = null;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public ImportNamespace getNamespace() {
		return namespace;
	}

	public void setNamespace(ImportNamespace namespace) {
		this.namespace = namespace;
	}

	public ImportSubset getSubset() {
		return subset;
	}

	public void setSubset(ImportSubset subset) {
		this.subset = subset;
	}
}
