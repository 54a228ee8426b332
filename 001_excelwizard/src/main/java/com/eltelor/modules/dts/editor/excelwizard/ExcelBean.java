package com.eltelor.modules.dts.editor.excelwizard;

import java.util.ArrayList;

/**
 * Bean that holds the namespace, the row insertion option and the list of
 * modifications set in the Wizard GUI.
 */
public class ExcelBean {

	private String namespace = "";
	private int id = -1;
	private boolean insertRows = false;

	private ArrayList<ExportField> mods = new ArrayList<>();

	public ExcelBean() {
	}

	public String getNamespace() {
		return namespace;
	}

	public void setNamespace(String name) {
		namespace = name.trim();
		// A new namespace invalidates any resolved id; it stays -1 until initialize() looks it up
		// again.
		id = -1;
	}

	public int getNamespaceId() {
		return id;
	}

	public boolean getInsertRows() {
		return insertRows;
	}

	public void setInsertRows(boolean insert) {
		insertRows = insert;
	}

	public void setInsertRows(String s) {
		insertRows = stringToBoolean(s);
	}

	public ArrayList<ExportField> getModifications() {
		return mods;
	}

	public void setModifications(ArrayList<ExportField> mods) {
		this.mods = mods;
	}

	public void addModification(ExportField mod) {
		mods.add(mod);
	}

	/**
	 * should be called after the bean has been completely populated.
	 * Determines the appropriate id and initializes the field attributes.
	 * Throws Exceptions if the bean can't be correctly initialized.
	 */
	void initialize() throws Exception {
		// A negative id means the namespace is unknown. The exception is thrown before any field
		// is initialized.
		id = ExcelWizardDTSUtils.getNamespaceId(namespace);
		if (id < 0) {
			throw new Exception("Invalid modification. Unknown namespace '" + namespace + "'.");
		}
		for (ExportField mod : mods) {
			mod.initialize();
		}
	}

	/**
	 * Only "T" or "Y", in either case, is true. Everything else, including "", is false. A null
	 * argument throws.
	 */
	private boolean stringToBoolean(String s) {
		if (!s.toUpperCase().equals("T") && !s.toUpperCase().equals("Y")) {
			return false;
		} else {
			return true;
		}
	}
}
