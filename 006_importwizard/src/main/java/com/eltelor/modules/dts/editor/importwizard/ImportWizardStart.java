/*
 * First page of the import wizard. The user picks one of five operations with radio buttons, and
 * the choice is stored as the wizard attributes "type" and "run", which later pages read. On its
 * first entry the page creates one shared file chooser and stores it under "chooser";
 * ImportWizardSpecFile picks that chooser up in its own starting method. Next is enabled only once
 * a button is selected, and the choice decides which page follows.
 */
package com.eltelor.modules.dts.editor.importwizard;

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
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * ImportWizardStart class:
 * First panel of import wizard
 * Determines whether to create/edit an import spec (namespace or subset) or to run an import
 */
public class ImportWizardStart extends ImportWizardPanel implements ActionListener {

  /**
   * These labels are used directly as the radio button text.
   */
  private static final String NAMESPACE_SPEC = "Create/edit a Namespace import specification";
  private static final String SUBSET_SPEC    = "Create/edit a Subset import specification";
  private static final String TEXT_IMPORT    = "Run a text/Excel import";
  private static final String NS_XML_IMPORT  = "Run an XML Namespace import";
  private static final String SS_XML_IMPORT  = "Run an XML Subset import";

  // Components
  private JRadioButton nsSpecButton;
  private JRadioButton txtImportButton;
  private JRadioButton ssSpecButton;
  private JRadioButton nsxmlImportButton;
  private JRadioButton ssxmlImportButton;

  private JFileChooser chooser;

  // Constructor
  public ImportWizardStart (ApelWizard wiz) {
    super (wiz, "Select Operation");

    // Add elements to panel
    add (Box.createVerticalGlue());
    add ("Select desired import operation:");
    nsSpecButton = new JRadioButton (NAMESPACE_SPEC, false);
      nsSpecButton.addActionListener (this);
    ssSpecButton = new JRadioButton (SUBSET_SPEC, false);
      ssSpecButton.addActionListener (this);
    txtImportButton = new JRadioButton (TEXT_IMPORT, false);
      txtImportButton.addActionListener (this);
    nsxmlImportButton = new JRadioButton (NS_XML_IMPORT, false);
      nsxmlImportButton.addActionListener (this);
    ssxmlImportButton = new JRadioButton (SS_XML_IMPORT, false);
      ssxmlImportButton.addActionListener (this);
    // The group allows at most one selection, and every button is built unselected, so nothing is
    // chosen when the page first appears.
    ButtonGroup group = new ButtonGroup();
      group.add (nsSpecButton);
      group.add (ssSpecButton);
      group.add (txtImportButton);
      group.add (nsxmlImportButton);
      group.add (ssxmlImportButton);
    JPanel buttonPanel = new JPanel();
      buttonPanel.setAlignmentX (JComponent.LEFT_ALIGNMENT);
      GridBagLayout layout = new GridBagLayout();
      buttonPanel.setLayout (layout);
      GridBagConstraints c = new GridBagConstraints();
      c.anchor = GridBagConstraints.WEST;   // Left-justify components
      c.fill = GridBagConstraints.NONE;   // Components don't resize when window resizes
      c.gridwidth = 1; c.gridheight = 1; // Components span 1 cell
      c.weightx = 1.0; c.weighty = 0.0;   // Column takes all extra horizontal space
      c.insets = new Insets (10, 20, 0, 5);   // Row insets
      c.gridx = 0; c.gridy = 0;
      buttonPanel.add (nsSpecButton, c);
      c.gridy++;
      buttonPanel.add (ssSpecButton, c);
      c.gridy++;
      buttonPanel.add (txtImportButton, c);
      c.gridy++;
      buttonPanel.add (nsxmlImportButton, c);
      c.gridy++;
      buttonPanel.add (ssxmlImportButton, c);
      // Capping the height at the preferred height keeps the panel from stretching vertically, so
      // the glue above and below takes the spare space and the buttons stay centred; the 9999
      // width leaves horizontal growth effectively unlimited.
      buttonPanel.setMaximumSize (new Dimension (9999, buttonPanel.getPreferredSize().height));
    add (buttonPanel);
    add (Box.createVerticalGlue());
  }

  /**
   * Before the first click no button is selected, so Next stays disabled until the user picks an
   * operation.
   */
  public boolean enableNext() {
    if (nsSpecButton.isSelected() || ssSpecButton.isSelected() || txtImportButton.isSelected() ||
            nsxmlImportButton.isSelected() ||  ssxmlImportButton.isSelected()) { return true; }
    else { return false; }
  }

  /**
   * The two XML imports each have a dedicated file page. The other three choices all go to
   * "specfile", where ImportWizardSpecFile reads "type" to choose between "fields" and
   * "importfile".
   */
  public String getNextPanel() {
    if (nsxmlImportButton.isSelected())
      return "nsxmlfile";
    if (ssxmlImportButton.isSelected())
      return "ssxmlfile";
    return "specfile";
  }

  public String starting (boolean forward) {
    // The chooser is built only once, so moving back and forth reuses the same instance and keeps
    // its last directory.
    if (chooser == null) {
      chooser = new JFileChooser();
      chooser.setFileSelectionMode (JFileChooser.FILES_ONLY);
      // Start in the current working directory
      String dir = System.getProperty ("user.dir");
      if (dir != null) chooser.setCurrentDirectory (new File (dir));
      setAttribute ("chooser", chooser);

    }
    return null;
  }

  /**
   * Each button records its WizardType and a run flag: "N" for creating or editing a
   * specification, "Y" for operations that actually run an import.
   */
  public void actionPerformed (ActionEvent ae) {
    if (ae.getSource() == nsSpecButton) {
      setAttribute ("type", WizardType.NS_SPEC);
      setAttribute ("run", "N");
    }
    else if (ae.getSource() == ssSpecButton) {
      setAttribute ("type", WizardType.SS_SPEC);
      setAttribute ("run", "N");
    }
    else if (ae.getSource() == txtImportButton) {
      setAttribute ("type", WizardType.TXT_IMPORT);
      setAttribute ("run", "Y");
    }
    else if (ae.getSource() == nsxmlImportButton) {
      setAttribute ("type", WizardType.XML_NS_IMPORT);
      setAttribute ("run", "Y");
    }
    else if (ae.getSource() == ssxmlImportButton) {
      setAttribute ("type", WizardType.XML_SS_IMPORT);
      setAttribute ("run", "Y");
    }
    // This runs after every button click, so the Next state can follow the new selection.
    validateButtons();
  }

  /**
   * These values are stored under "type". ImportWizardSpecFile compares them with == and switches
   * on them to validate the loaded bean.
   */
  enum WizardType {
    NS_SPEC, SS_SPEC, TXT_IMPORT, XML_NS_IMPORT, XML_SS_IMPORT
  }
}
