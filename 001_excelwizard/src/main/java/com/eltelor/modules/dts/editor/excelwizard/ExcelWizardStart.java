/*
 * First wizard page, where two grouped radio buttons choose between editing a modification and
 * running one. The choice is recorded in the "type" and "run" wizard attributes, and Next leads to
 * "modfile" either way. On first entry the page also creates a file chooser, stored as the
 * "chooser" attribute for later pages and starting in the working directory. Next stays disabled
 * until a radio is selected.
 */
package com.eltelor.modules.dts.editor.excelwizard;

import com.eltelor.dts.apelwizard.ApelWizard;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * Start panel, select the new wizard function to perform.
 */
public class ExcelWizardStart
    extends ExcelWizardPanel
    implements ActionListener {

    private JRadioButton modButton;
    private JRadioButton runButton;
    private JFileChooser chooser;


    public ExcelWizardStart(ApelWizard parent) {
	super(parent, "Select Operation");

	add(Box.createVerticalGlue());
	add("Select desired Excel operation:");

	// Both start unselected so the user must choose, and the ButtonGroup keeps at most one
	// selected.
	modButton = new JRadioButton("Create/edit an Excel modification", false);
	modButton.addActionListener(this);
	runButton = new JRadioButton("Run an Excel modification", false);
	runButton.addActionListener(this);
	ButtonGroup bg = new ButtonGroup();
	bg.add(modButton);
	bg.add(runButton);

	JPanel buttonPanel = new JPanel();
	buttonPanel.setAlignmentX(JPanel.LEFT_ALIGNMENT);
	GridBagLayout gb = new GridBagLayout();
	buttonPanel.setLayout(gb);
	GridBagConstraints gc = new GridBagConstraints();
	gc.anchor = GridBagConstraints.WEST;
	gc.fill = GridBagConstraints.NONE;
	gc.gridwidth = 1;
	gc.gridheight = 1;
	gc.weightx = 1.0;
	gc.weighty = 0.0;
	gc.insets = new Insets(10,20,0,5);
	gc.gridx = 0;
	gc.gridy = 0;
	buttonPanel.add(modButton, gc);
	gc.gridy++;
	buttonPanel.add(runButton, gc);
	// Capping the height at the preferred size stops the vertical layout from stretching this
	// panel between the two glues, while the large width lets it span the page.
	buttonPanel.setMaximumSize(new Dimension(9999, buttonPanel.getPreferredSize().height));
	add(buttonPanel);

	add(Box.createVerticalGlue());
    }


    /**
     * Enable if radio selected.
     */
    public boolean enableNext() {
	// With neither radio selected, Next stays disabled.
	if (modButton.isSelected() || runButton.isSelected()) {
	    return true;
	}
	return false;
    }


    /**
     * @return mod file selection panel
     */
    public String getNextPanel() {
	return "modfile";
    }


    /**
     * @return null
     */
    public String starting(boolean forward) {

	// The chooser is built only once, so re-entering the page reuses it with whatever directory it
	// last held.
	if (chooser == null) {
	    chooser = new JFileChooser();
	    chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);

	    //set chooser's current directory from system property
	    String dir = System.getProperty("user.dir");
	    if (dir != null) {
		chooser.setCurrentDirectory(new File(dir));
	    }

	    //set wizard attribute
	    setAttribute("chooser", chooser);
	}
	return null;
    }


    /**
     * Track radio button selected
     */
    public void actionPerformed(ActionEvent ae) {
	if (ae.getSource() == modButton) {
	    setAttribute("type", "mod");
	    // The edit path starts with "run" set to N; ExcelWizardMods.getNextPanel later sets it to
	    // Y when no mod file was chosen.
	    setAttribute("run", "N");
	}
	else if (ae.getSource() == runButton) {
	    setAttribute("type", "run");
	    setAttribute("run", "Y");
	}
	// This runs after every click, including a click on the already selected button.
	validateButtons();
    }
}
