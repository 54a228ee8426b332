/*
 * Summary page shown before the run. starting() fills its labels from the attributes excelfile,
 * tabname and modfile, and Next leads to the panel registered as "run".
 */
package com.eltelor.modules.dts.editor.excelwizard;

import com.eltelor.dts.apelwizard.ApelWizard;

import javax.swing.Box;
import javax.swing.JLabel;

public class ExcelWizardConfirm extends ExcelWizardPanel {
	JLabel line1 = new JLabel("Press Next to start file modifcation:");
	JLabel line2 = new JLabel();
	JLabel line3 = new JLabel();

	public ExcelWizardConfirm(ApelWizard wiz) {
		super(wiz,"Confirm Modification Operation");
		add(Box.createVerticalGlue());
		add(line1);
		add(" ");
		add(line2);
		add(" ");
		add(line3);
		add(Box.createVerticalGlue());
	}

	public boolean showNext() {
		return true;
	}

	public String getNextPanel() {
		return "run";
	}
	public boolean ending() {
		return true;
	}

	/**
	 * For excelfile book.xls, tabname S1 and modfile m.txt, the labels read 'book.xls:S1' and
	 * using 'm.txt'. An empty tabname drops the colon part, and an empty modfile leaves the third
	 * line as a lone period.
	 */
	public String starting() {
		String excelfile = (String)getAttribute("excelfile");
		String text = "'"+excelfile;
		String tab = (String)getAttribute("tabname");
		if (!tab.equals("")) text += ":"+tab;
		line2.setText("    "+text+"'");
		String modfile = (String)getAttribute("modfile");
		if (modfile.equals("")) text = "";
		else text = "    using '"+modfile+"'";
		line3.setText(text+".");
		return null;
	}

	private String getFileExtension(String filen) {
		int i = filen.indexOf('.',filen.lastIndexOf("\\"));
		if ((i > 0) && (i < filen.length()-1)) {
			return filen.substring(i+1).toLowerCase();
		}
		return "";
	}
}
