/*
 * Base page for the Excel wizard that stacks its children top to bottom under a title label and a
 * horizontal separator. It gives subclasses add(String) to append a plain label, used for headings
 * or as a blank spacer.
 */
package com.eltelor.modules.dts.editor.excelwizard;

import com.eltelor.dts.apelwizard.ApelWizard;
import com.eltelor.dts.apelwizard.ApelWizardPanel;
import com.eltelor.modules.dts.editor.plugin.Separator;

import java.awt.Dimension;

import javax.swing.BoxLayout;
import javax.swing.JLabel;

/**
 * Excel wizard base panel
 */
public class ExcelWizardPanel extends ApelWizardPanel {

    /**
     * Add title and separator
     */
    public ExcelWizardPanel(ApelWizard parent, String title) {
	super(parent);

	setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
	add(title);
	add(new Separator(Separator.HORIZONTAL, Separator.MIDDLE, 6));
	setPreferredSize(new Dimension(500, 250));
    }


    /**
     * Add label
     */
    protected void add(String s) {
	JLabel label = new JLabel(s);
	add(label);
    }

}
