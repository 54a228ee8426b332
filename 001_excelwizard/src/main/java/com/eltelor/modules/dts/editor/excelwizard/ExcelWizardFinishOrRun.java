/*
 * Shows where the modification will be saved and, when left with code 2 or 3, writes the
 * "excelbean" attribute to the "modfile" path through ExcelWizardFileIO.writeModFile. It then
 * records in "run" whether the modification is to be run next; Next leads to the "excelfile" panel
 * and Finish to "complete".
 */
package com.eltelor.modules.dts.editor.excelwizard;

import com.eltelor.dts.apelwizard.ApelWizard;

import javax.swing.Box;
import javax.swing.JLabel;

/**
 * Message to click on Next or Finish.
 */
public class ExcelWizardFinishOrRun extends ExcelWizardPanel {

    JLabel line1 = new JLabel();

    public ExcelWizardFinishOrRun(ApelWizard wiz) {
        super(wiz, "Modification Save");
        add(Box.createVerticalGlue());
        add(line1);
        add(" ");
        add("Click on Finish to save modification and exit.");
        add(" ");
        add("Click on Next to save and then run modification.");
        add(Box.createVerticalGlue());
    }

    public String starting() {
        line1.setText("Modification will be saved to'" + getAttribute("modfile") + "'.");
        return null;
    }

    public boolean ending(int flags) {
        // A write failure shows a dialog and returns false, so the panel is not left.
        if (flags == 2 || flags == 3) {
            try {
                ExcelWizardFileIO.writeModFile((String) getAttribute("modfile"), (ExcelBean) getAttribute("excelbean"));
            } catch (Exception e) {
                e.printStackTrace();
                showErrorDialog("Modification File Error", "Error writing modification file.");
                return false;
            }
        }

        // Only code 3 records "N"; every other code, including those that skip the save, records
        // "Y".
        setAttribute("run", (flags == 3) ? "N" : "Y");

        return true;
    }

    public boolean showFinish() {
        return true;
    }

    public boolean showNext() {
        return true;
    }

    public String getNextPanel() {
        return "excelfile";
    }

    public String getFinishPanel() {
        return "complete";
    }
}
