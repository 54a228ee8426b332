/*
 * Final wizard panel: starting hides all three status widgets, then shows only those that the
 * "type", "run" and "completed" attributes call for, and relabels the wizard's Cancel button as
 * Done. With Back and Next both hidden, leaving means pressing Done; ending then opens the import
 * log if the box is ticked and always allows the wizard to close.
 */
package com.eltelor.modules.dts.editor.importwizard;

import com.eltelor.dts.apelwizard.ApelWizard;
import com.eltelor.modules.dts.editor.importwizard.dtsimport.DTSImport;

import javax.swing.Box;
import javax.swing.JCheckBox;
import javax.swing.JLabel;

/**
 * ImportWizardComplete panel
 *
 */
public class ImportWizardComplete extends ImportWizardPanel {

    JLabel line1 = new JLabel();
    JLabel line2 = new JLabel();
    JCheckBox display = new JCheckBox();

    public ImportWizardComplete(ApelWizard wiz) {

        super(wiz, "Operation Complete");

        add(Box.createVerticalGlue());
        add("DTS Import Wizard has finished.");
        add(" ");
        add(line1);
        add(" ");
        add(line2);
        add(" ");
        // This replaces the checkbox made in the field initializer; the new one is the box that is
        // added and checked in ending.
        display = new JCheckBox();
        add(display);
        add(Box.createVerticalGlue());
    }

    /**
     * starting
     */
    public String starting() {

        // Everything is hidden first, so text from an earlier visit to this panel does not stay on
        // screen.
        line1.setVisible(false);
        line2.setVisible(false);
        display.setVisible(false);

        // The specification-saved line appears only for the two spec-saving wizard types.
        if ((getAttribute("type") == ImportWizardStart.WizardType.NS_SPEC)
                || (getAttribute("type") == ImportWizardStart.WizardType.SS_SPEC)) {
            line1.setText("Import specification '"
                + getAttribute("specfile") + "' has been saved.");
            line1.setVisible(true);
        }

        // Both attributes are compared with "Y"; when the import ran but did not complete, line1
        // is reused and its saved-spec text is overwritten.
        if (getAttribute("run").equals("Y")) {
            if (getAttribute("completed").equals("Y")) {
            display.setText("Check this box to view log file."); 
            display.setVisible(true); 
                line2.setText("Import completed.");
                line2.setVisible(true);
            } else {
                line1.setText("Import was not completed.");
                line1.setVisible(true);
            }            
        }
        // Changes the shared wizard button, so every later panel also shows Done.
        getWizard().getCancelButton().setText("Done");
        return null;
    }

    /**
     * ending
     */
    public boolean ending(int code) {
        // The log opens only when the checkbox, which is made visible only after a completed run,
        // is ticked.
        if (display.isSelected()) {
            try {
                // correct for windows
                Runtime.getRuntime().exec("C:\\Windows\\notepad.exe "
                    +DTSImport.getLogFileName());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return true;
    }

    /**
     * showBack
     */
    public boolean showBack() {
        return false;
    }

    /**
     * showNext
     */
    public boolean showNext() {
        return false;
    }
}
