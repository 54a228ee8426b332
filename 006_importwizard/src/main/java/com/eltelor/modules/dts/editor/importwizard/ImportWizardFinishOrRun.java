package com.eltelor.modules.dts.editor.importwizard;

import com.eltelor.dts.apelwizard.ApelWizard;
import com.eltelor.modules.dts.editor.importwizard.beans.ImportBean;

import javax.swing.Box;
import javax.swing.JLabel;

///////////////////////////////////////////////////////////////////////////////
/// Panel to allow use of the generated specification or source header
///
public class ImportWizardFinishOrRun extends ImportWizardPanel {

	JLabel line1 = new JLabel();

	///////////////////////////////////////////////////////////////////////////
	/** Constructor - add all the fields to the panel. */
	public ImportWizardFinishOrRun(ApelWizard wiz) {
		super(wiz, "Specification Complete");

		add(Box.createVerticalGlue());
		add(line1);
		add(" ");
		add("Click on Finish to save specification and exit.");
		add(" ");
		add("Click on Next to save and then import using the specification.");
		add(Box.createVerticalGlue());
	}

	///////////////////////////////////////////////////////////////////////////
	/** Starting the panel - show the specification file name. */
	public String starting() {
		line1.setText("Import specification '" + getAttribute("specfile") + "' completed.");
		return null;
	}

	///////////////////////////////////////////////////////////////////////////
	/** Ending the panel, save the file. */
	public boolean ending(int flags) {

		// if next or finish, save the file
		if ((flags == 2) || (flags == 3)) {
			try {
				ImportWizardFileIO.writeSpecFile((String)getAttribute("specfile"), (ImportBean)getAttribute("importbean"));
			} catch (Exception e) {
				e.printStackTrace();
				// A save failure keeps the wizard on this panel.
				showErrorDialog("Import File Error", "Error writing specification file.");
				return false;
			}
		}

		// after saving, set run indicator
		setAttribute("run", (flags == 3) ? "N" : "Y");

		return true;
	}

	///////////////////////////////////////////////////////////////////////////
	/** Always allow finish. */
	public boolean showFinish() { return true; }

	/** Always allow next. */
	public boolean showNext() { return true; }

	/** Next goes to the import file panel. */
	public String getNextPanel() { return "importfile"; }

	/** Finish goes to the complete panel. */
	public String getFinishPanel() { return "complete"; }
}
