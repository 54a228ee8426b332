package com.eltelor.modules.dts.editor.importwizard.panels;

import com.eltelor.modules.dts.editor.importwizard.ImportWizardFieldTable;

/**
 * Panel to set parameters for Association Modifier Type.
 */
public class ModifierEditPanel extends AbstractActionPanel {

	/**
	 * Constructor
	 */
    public ModifierEditPanel(ImportWizardFieldTable table){
    	super(table);
	}

    /*
     *	OVERRIDDEN
     */
    private static final String[] MODIFIER_LABELS = {"Only", "All", "Children", "Descendants",
													"Exclude", "Exclude All", "Exclude Children", "Exclude Descendants"};

	/**
	 * Return array of possible modifier values.
	 * @return Returns array of possible modifier values.
	 */
	protected String[] getLabels() {
		return MODIFIER_LABELS;
	}

	/**
	 * Return name of panel type.
	 * @return Returns name of panel type.
	 */
	protected String getPanelTitle() {
		return "Modifier Value";
	}

	/**
	 * Return true if Required Keyword box is to be shown in source panel.
	 */
	protected boolean showRequiredBox() {
		return true;
	}

	/**
	 * Return true if Relation Literal panel is to be shown in source panel.
	 */
	protected boolean showLiteralLine() {
		return true;
	}

	/**
	 * Returns the shared array itself, not a copy.
	 */
	public static String[] getModifierNames() { return MODIFIER_LABELS; }
}
