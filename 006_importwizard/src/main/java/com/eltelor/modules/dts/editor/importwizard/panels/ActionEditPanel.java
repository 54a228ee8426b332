/*
 * Sets up an edit dialog for action parameters with four action labels (Create, Replace, Update,
 * Delete), a require box and a literal line. It also adds a pair of exclusive delete-mode options
 * below them. Loading defaults the mode to status delete unless the permanent flag is read. Saving
 * writes that flag only when permanent delete is chosen.
 */
package com.eltelor.modules.dts.editor.importwizard.panels;

import com.eltelor.modules.dts.editor.importwizard.ImportWizardFieldTable;
import com.eltelor.modules.dts.editor.importwizard.beans.ImportValue;

import java.awt.GridBagConstraints;

import javax.swing.Box;
import javax.swing.JRadioButton;

/**
 * Parameter edit panel for Action values. Adds a choice of deleting
 * (and replacing) via status or permanently.
 */
public class ActionEditPanel extends AbstractActionPanel {
	private static final String[] ACTION_LABELS = {"Create","Replace","Update","Delete"};
	
	private JRadioButton statusDelOption;
	private JRadioButton permDelOption;

	public ActionEditPanel(ImportWizardFieldTable table) {
		super(table);
	}

	@Override
	protected String[] getLabels() {
		return ACTION_LABELS;
	}

	@Override
	protected String getPanelTitle() {
		return "Action Value";
	}
	
	@Override
	protected boolean showRequiredBox() {
		return true;
	}
	
	@Override
	protected boolean showLiteralLine() {
		return true;
	}
	
	/**
	 * Action panels support Action fields and the require box
	 * @see AbstractEditPanel#fillSourcePanel()
	 */
	@Override
	protected void fillSourcePanel() {

		super.fillSourcePanel();

		// With four labels, the delete-mode row lands at grid row 7 and spans both columns.
		addDeleteModePanel(3 + ACTION_LABELS.length);
	}

	
	private void addDeleteModePanel(int y) {
			statusDelOption = new JRadioButton("<html>Delete (+Replace) via status.<html>");
			statusDelOption.addActionListener(this);

			permDelOption = new JRadioButton("<html>Delete (+Replace) permanently.<html>");
			permDelOption.addActionListener(this);

			// Grouping makes the two options exclusive. Clicks reach actionPerformed's non-button
			// branch, which refreshes the panel and enables Save.
			createButtonGroup(statusDelOption, permDelOption);

			Box box = Box.createHorizontalBox();
			
			box.add(statusDelOption);
			box.add(Box.createHorizontalGlue());
			box.add(permDelOption);
			
			sourcePanel.add(box, new GridBagConstraints(0,y,2,1,1,0,GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL, MARGIN,0,0));
	}

	@Override
	protected String loadParmFields(ImportValue impVal) {
		String err = super.loadParmFields(impVal);

		err += impVal.loadBooleanField(ImportValue.Parameter.DEL_PERM, permDelOption, "Permanent delete/replace option.");
		// Falls back to status mode so that exactly one option is selected after any load,
		// including the empty value that Clear All loads.
		if (!permDelOption.isSelected()) statusDelOption.setSelected(true);

		return err;
	}

	/**
	 * Unload the fields into the parameter value for this field.
	 * @see AbstractEditPanel#unloadParmFields(ImportValue)
	 */
	@Override
	protected void unloadParmFields(ImportValue impVal) {
		super.unloadParmFields(impVal);
		
		// Status mode is stored as the absence of DEL_PERM, which is why loading falls back to it.
		if (permDelOption.isSelected()) impVal.setParameter(ImportValue.Parameter.DEL_PERM);
	}
	
}
