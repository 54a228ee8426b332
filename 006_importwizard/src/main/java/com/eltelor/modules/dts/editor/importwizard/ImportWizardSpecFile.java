package com.eltelor.modules.dts.editor.importwizard;

import com.eltelor.dts.apelwizard.ApelWizard;
import com.eltelor.modules.dts.editor.importwizard.beans.ImportBean;
import com.eltelor.modules.dts.editor.plugin.SimpleFileFilter;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * ImportWizardSpecFile class:
 * Panel used to obtain the import specification filename from user
 */
public class ImportWizardSpecFile extends ImportWizardPanel implements ActionListener {

  // Components
  JButton browse;
  JTextField textField;

  /**
   * Shared chooser, fetched on first display from the "chooser" attribute that the start panel
   * sets; null until starting() has run once.
   */
  JFileChooser chooser = null;

  SimpleFileFilter specFilter;

  // Constructor
  public ImportWizardSpecFile (ApelWizard wiz) {
    super (wiz, "Import Specification File");

    // Add elements to panel
    add (Box.createVerticalGlue());
    add ("Enter import specification file name (or select Browse) and click Next:");
    JPanel box = new JPanel();
      box.setLayout (new BoxLayout (box, BoxLayout.X_AXIS));
      box.add (new JLabel ("Specification file: "));
      browse = new JButton ("Browse"); browse.addActionListener (this);
      textField = new JTextField();
      textField.setMaximumSize (new Dimension (9999, browse.getPreferredSize().height));
      box.add (textField);
      box.add (Box.createHorizontalStrut (10));
      box.add (browse);
      box.setAlignmentX (JComponent.LEFT_ALIGNMENT);
    add (box);
    add (" ");
    add ("Import specification files must have a .xml extension.");
    add (Box.createVerticalGlue());

    // Construct file filter
    specFilter = new SimpleFileFilter (new String [] { "xml" }, "XML Files");
  }

  public boolean showNext() { return true; }

  public boolean enableNext() { return true; }

  public boolean showFinish() { return false; }

  public String getNextPanel() {
    // Reference comparison is enough because the "type" attribute holds enum constants; spec types
    // go on to field mapping, a text import goes straight to choosing the data file.
    boolean spec = (getAttribute ("type") == ImportWizardStart.WizardType.NS_SPEC || getAttribute ("type") == ImportWizardStart.WizardType.SS_SPEC);
    return (spec)? "fields" : "importfile";
  }

  public String starting (boolean forward) {
    // Reuses the start panel's chooser so the last browsed directory carries over between panels.
    if (chooser == null) chooser = (JFileChooser)getAttribute ("chooser");
    textField.requestFocus();
    return null;
  }

  /**
   * Only direction 2 (Next) validates; any other direction leaves the panel without checks or
   * saved attributes.
   */
  public boolean ending (int direction) {
    // 2: moving on to the next panel
    if (direction == 2) {
      // Check for valid file name
      String filen = textField.getText();
      if (filen.equals (""))
      {
        showErrorDialog ("Import File Error", "No specification file specified.");
        return false;
      }
      // A name with no extension gets ".xml", so "myspec" becomes "myspec.xml" before the
      // extension check below.
      if (ImportWizardUtils.getFileExtension (filen).equals ("")) {
        filen += ".xml";   // Stick on the extension if missing
      }
      if (!ImportWizardUtils.getFileExtension (filen).equals ("xml"))
      {
        showErrorDialog ("Import File Error", "Invalid file extension.");
        return false;
      }

      ImportBean bean = null;

      // Validate its existence & content
      if (ImportWizardUtils.fileExists (filen)) {
        if (!ImportWizardFileIO.validateSpecFile (filen)) {
          showErrorDialog ("Import File Error", "Improper specification file format.");
          return false;
        }
        try {
          bean = ImportWizardFileIO.readSpecFile (filen);

          // If the wizard is set for namespace or subset spec, determine if the imported spec is valid
          ImportWizardStart.WizardType loadType = (ImportWizardStart.WizardType)getAttribute("type");
          // Only the two spec modes check the file's kind; a text import accepts either namespace
          // or subset specs.
          switch (loadType) {
            case NS_SPEC:
              if (bean.isSubsetImport()) {
                showErrorDialog ("Import File Error", "Incorrect file type. Namespace specification expected.");
                return false;
              }
              break;
            case SS_SPEC:
              if (bean.isNamespaceImport()) {
                showErrorDialog ("Import File Error", "Incorrect file type. Subset specification expected.");
                return false;
              }
              break;
            default:
              break;
          }
        }
        catch (Exception e) {
          // Any read failure, including a null bean, keeps the user on this panel.
          e.printStackTrace();
          showErrorDialog ("Import File Error", "Error reading specification file\n" + filen);
          return false;
        }
      }
      else {
        // File doesn't exist
        // If wizard is in text import mode, that's an error
        if (getAttribute("type") == ImportWizardStart.WizardType.TXT_IMPORT) {
          showErrorDialog ("Import File Error", "Import specification file does not exist.");
          return false;
        }
        // Otherwise a new spec file will be generated, so start with an empty bean.
        bean = new ImportBean();
      }
      // Save the bean itself in the wizard
      setAttribute ("importbean", bean);

      // Save file name
      setAttribute ("specfile", filen);
    }
    return true;
  }

  public void actionPerformed (ActionEvent ae) {
    if (ae.getSource() == browse) {
      // Passes the current text so the dialog opens on the name already typed.
      String chosen = getImportFile (textField.getText(), "xml");
      if (chosen != null) { textField.setText (chosen); }
      textField.requestFocus();
    }
  }

  // Get import specification file name
  private String getImportFile (String filen, String defExt) {
    chooser.setDialogTitle ("Import Specification File");
    chooser.setFileFilter (specFilter);   // Restrict to .xml files
    // An empty text field gives an empty-path File as the default selection.
    chooser.setSelectedFile (new File (filen));   // Set default name
    int res = chooser.showOpenDialog (this);
    if (res == JFileChooser.APPROVE_OPTION) {
      String name = chooser.getSelectedFile().getAbsolutePath();
      // Adds the default extension only if the chosen name has none; a name with another extension
      // is returned unchanged and rejected later in ending().
      if (ImportWizardUtils.getFileExtension (name).equals ("") && !defExt.equals (""))
        name += ("." + defExt);
      return name;
    }
    else {
      // Null means the dialog was cancelled or closed, so the text field is kept.
      return null;
    }
  }

}
