/*
 * Builds the Excel wizard as an ApelWizard. It registers each page under a string key, the same
 * kind of key that ExcelWizardConfirm names in getNextPanel. It stores the editor module manager
 * as the "manager" attribute for pages to read, and fixes the window size at 700 by 370. start()
 * enters the wizard at the "start" page.
 */
package com.eltelor.modules.dts.editor.excelwizard;

import com.eltelor.apps.dts.editor.modules.DTSEditorModuleMgr;
import com.eltelor.dts.apelwizard.ApelWizard;

import java.awt.Dimension;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class ExcelWizardDeck extends ApelWizard {
	static final int WIDTH = 700;
	static final int HEIGHT = 370;
	private String imagename = "DTSHelixLong.gif";
	DTSEditorModuleMgr moduleMgr;

	public  ExcelWizardDeck(DTSEditorModuleMgr mgr, boolean doImage) {

		this.moduleMgr = mgr;

		this.setMinimumSize(new Dimension(WIDTH, HEIGHT));
		this.setPreferredSize(new Dimension(WIDTH, HEIGHT));

		this.setAttribute("manager", moduleMgr);

		// add all sequential panels
		this.addPanel("start", new ExcelWizardStart(this));
		this.addPanel("modfile", new ExcelWizardModFile(this));
		this.addPanel("excelfile", new ExcelWizardExcelFile(this));
		this.addPanel("finishorrun", new ExcelWizardFinishOrRun(this));
		this.addPanel("excelfile", new ExcelWizardExcelFile(this));
		this.addPanel("complete", new ExcelWizardComplete(this));
		this.addPanel("confirm", new ExcelWizardConfirm(this));
		this.addPanel("mods", new ExcelWizardMods(this));
		this.addPanel("run", new ExcelWizardRun(this));

		// add a panel to display an image 
		if (doImage && imagename != null) {
			JPanel panel = new JPanel();
			ImageIcon icon = ExcelWizardDTSUtils.getIcon(this, imagename);
			if (icon != null)  {
				panel.add(new JLabel(icon));
				this.setLeftPanel(panel);
			}
		}
	}
	public void start() {
		// begin the wizard at the start panel
		this.start("start");
	}
	
}
