/*
 * Summary panel shown before the import runs: starting builds three lines from the wizard
 * attributes "importbean", "type", "importfile", "opts" and "specfile", and Next always leads to
 * the "run" panel. The wording of the kind of import comes from the bean when one is present and
 * from the wizard type otherwise.
 */
package com.eltelor.modules.dts.editor.importwizard;

import com.eltelor.dts.apelwizard.ApelWizard;
import com.eltelor.modules.dts.editor.importwizard.beans.ImportBean;

import javax.swing.Box;
import javax.swing.JLabel;

/**
 * ImportWizardConfirm panel
 *
 */
public class ImportWizardConfirm extends ImportWizardPanel {

    JLabel line1 = new JLabel();
    JLabel line2 = new JLabel();
    JLabel line3 = new JLabel();

    public ImportWizardConfirm(ApelWizard wiz) {

        super(wiz, "Confirm Import Operation");

        add(Box.createVerticalGlue());
        add(line1);
        add(" ");
        add(line2);
        add(" ");
        add(line3);
        add(Box.createVerticalGlue());
    }

    /**
     * showNext
     */
    public boolean showNext() {
        return true;
    }

    /**
     * getNextPanel
     */
    public String getNextPanel() {
        return "run";
    }

    /**
     * ending
     */
    public boolean ending() {
        return true;
    }

    /**
     * starting
     */
    public String starting() {
        String text = null;
        ImportBean bean = (ImportBean) getAttribute("importbean");
        ImportWizardStart.WizardType type = 
            (ImportWizardStart.WizardType) getAttribute("type");
        // With no bean the type decides the wording; only XML_NS_IMPORT gives "Namespace", and
        // every other type gives "Subset".
        if (bean == null) {
            text = "Subset";
            if (type == ImportWizardStart.WizardType.XML_NS_IMPORT) {
                text = "Namespace";
            }
        } else {
            text = "Subset";
            if (bean.isNamespaceImport() == true) {
                text = "Namespace";
            }
        }
        line1.setText("Press Next"
            +" to start "+text +" import of file:");
        String importfile = (String) getAttribute("importfile");
        line2.setText("     '"+importfile +"'");
        String opts = (String) getAttribute("opts");
        String specfile = (String) getAttribute("specfile");
        // An empty spec file name is shown as "(same as export)", but only in the "into" form
        // below.
        if (specfile.equals("")) {
            specfile = "(same as export)";
        }
        // The "into" form is used when the options contain /L or the file ends in xml; braces mark
        // XML_SS_IMPORT and brackets mark all other types.
        if ( opts.contains("/L")
            || ImportWizardUtils.getFileExtension(importfile).equals("xml") ) {
            text = "into "
                +(type == ImportWizardStart.WizardType.XML_SS_IMPORT ? "{" : "[")
                +specfile
                +(type == ImportWizardStart.WizardType.XML_SS_IMPORT ? "}" : "]");
        } else {
            // Reads the raw attribute again, so an empty spec file name shows here as ''.
            text = "using '"+(String) getAttribute("specfile") +"'";
        }
        // For example, opts "/L", specfile "s.xml" and type XML_NS_IMPORT give "into [s.xml] with
        // options '/L'.".
        if (opts.equals("") == false) {
            text += " with options '"+opts +"'";
        }
        line3.setText(text+".");
        return null;
    }
}
