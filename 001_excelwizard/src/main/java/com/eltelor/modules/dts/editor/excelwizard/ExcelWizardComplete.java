/*
 * Final wizard page. starting() reads the run results through getAttribute to decide which
 * messages and checkboxes to show. ending() acts on those checkboxes when the wizard closes,
 * opening the log file or the Excel file. Back and Next are hidden, so the Cancel button,
 * relabelled Done, is the way out.
 */
package com.eltelor.modules.dts.editor.excelwizard;

import com.eltelor.dts.apelwizard.ApelWizard;

import javax.swing.Box;
import javax.swing.JCheckBox;
import javax.swing.JLabel;

public class ExcelWizardComplete extends ExcelWizardPanel {
	JLabel line1 = new JLabel();
	JLabel line2 = new JLabel();
	JCheckBox display = new JCheckBox();
	JCheckBox excel = new JCheckBox();

	public ExcelWizardComplete(ApelWizard wiz) {
		super(wiz,"Operation Complete");

		add(Box.createVerticalGlue());
		add("DTS Excel Wizard has finished.");
		add(" ");
		add(line1);
		add(" ");
		add(line2);
		add(" ");
		display = new JCheckBox();
		add(display);
		add(" ");
		add(excel);
		add(Box.createVerticalGlue());
	}
	/**
	 * Everything is hidden first, so the page shows only what the current attributes call for. The
	 * saved-file line needs type "mod" and a non-empty modfile. The result line and both
	 * checkboxes need run "Y".
	 */
	public String starting() {
		line1.setVisible(false);
		line2.setVisible(false);
		display.setVisible(false);
		excel.setVisible(false);
		if (getAttribute("type").equals("mod")) {
			String file = (String)getAttribute("modfile");
			if (!file.equals("")) {
				line1.setText("Modification '"+file+"' has been saved.");
				line1.setVisible(true);
			}
		}
		if (getAttribute("run").equals("Y")) {
			if (getAttribute("completed").equals("Y")) {
				line2.setText("Modification completed.");
			}
			else line2.setText("Modification was not completed.");
			line2.setVisible(true);
			display.setText("Check this box to view log file.");
			display.setVisible(true);
			excel.setText("Check this box to view modified Excel file.");
			excel.setVisible(true);
		}
		getWizard().getCancelButton().setText("Done");
		return null;
	}
	public boolean showNext() {return false;}

	public boolean showBack() {return false;}

	public boolean ending(int code) {
		if (display.isSelected()) {
			try {
				System.out.println("Excel Wizard.viewing log file.");
				// The log name has no directory, so it is resolved against the process working
				// directory.
				Runtime.getRuntime().exec("C:\\Program Files\\Windows NT\\Accessories\\wordpad.exe ExcelWizard.log");
			}
			catch(Exception e){e.printStackTrace();}
		}
		if (excel.isSelected()) {
			try {
				System.out.println("Excel Wizard.viewing Excel file.");
				// The Windows start command treats its first quoted argument as the window title,
				// so this placeholder title keeps a quoted file path from being taken as one.
				String[] commands = new String[] {"cmd","/c","start","\"DummyTitle\"",(String)getAttribute("excelfile")};
				Runtime.getRuntime().exec(commands);
			}
			catch (Exception e) {e.printStackTrace();}
		}
		return true;
	}
}
