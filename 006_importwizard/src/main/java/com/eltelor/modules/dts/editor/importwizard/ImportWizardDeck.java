/*
 * Wizard deck holding the import wizard panels by name, at a fixed 700 by 370 minimum and
 * preferred size. The constructor stores the module manager as the "manager" attribute, registers
 * every panel, and adds the side image when it is asked for and can be loaded. start() opens the
 * panel named "start"; after that, each panel's own getNextPanel picks where the wizard goes, such
 * as confirm going to "run".
 */
package com.eltelor.modules.dts.editor.importwizard;

import com.eltelor.apps.dts.editor.modules.DTSEditorModuleMgr;
import com.eltelor.dts.apelwizard.ApelWizard;

import java.awt.Dimension;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;

/** 
 * ImportWizardDeck is the base panel for the multi-panel wizard.
 * All panels are displayed in the center of the wizard panel.
 *
 */
public class ImportWizardDeck extends ApelWizard {

    static final int WIDTH = 700;
    static final int HEIGHT = 370;

    // member varriables
    private String imagename = "DTSHelixLong.gif"; // or null for no image
    DTSEditorModuleMgr moduleMgr;

    /**
     * constructor
     */
    public ImportWizardDeck(DTSEditorModuleMgr mgr, boolean doImage) {

        moduleMgr = mgr;
        setMinimumSize(new Dimension(WIDTH, HEIGHT));
        setPreferredSize(new Dimension(WIDTH, HEIGHT));

        // Stored as a wizard attribute so panels can read it through getAttribute; the standalone
        // frame passes null.
        setAttribute("manager", moduleMgr);

        // import wizard panel order
        addPanel("start", new ImportWizardStart(this));

        // namespace 
        addPanel("specfile", new ImportWizardSpecFile(this));
        // Panel names must match the strings that panels return from getNextPanel, such as "run"
        // from the confirm panel.
        addPanel("nsxmlfile", new ImportWizardNSXMLFile(this));
        addPanel("ssxmlfile", new ImportWizardSSXMLFile(this));
        addPanel("finishorrun", new ImportWizardFinishOrRun(this));
        addPanel("importfile", new ImportWizardImportFile(this));

        addPanel("complete", new ImportWizardComplete(this));
        addPanel("confirm", new ImportWizardConfirm(this));

        //   subset specific

        addPanel("fields", new ImportWizardFields(this));
        addPanel("run", new ImportWizardRun(this));

        // do image
        if (doImage 
            && (imagename != null)) 
        {
            // No left panel is set when doImage is false or the icon fails to load.
            JPanel panel = new JPanel();
            ImageIcon icon = 
                ImportWizardUtils.getImportWizardIcon(this, imagename);
            if (icon != null) {
                panel.add(new JLabel(icon));
                setLeftPanel(panel);
            }
        }    
    }

    /**
     * start
     */
    public void start() {
        // Always begins at the panel registered as "start".
        start("start");
    }
}
