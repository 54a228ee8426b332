/*
 * Collects the file and options for a subset XML import and validates them before the wizard moves
 * to the "confirm" panel. The first call to starting fills the target combo with a "same as
 * export" entry followed by the writable subset names. When ending is called with code 2, it
 * checks the file name, its extension and that the file exists. It then previews the file into a
 * Terminology bean, requires it to be a SUBSET file, and checks the file's subset expression
 * against the database. Finally it resolves the target subset and stores specfile, importfile and
 * opts, the attribute names the run panel reads. The New button can place one user-defined target
 * at the top of the combo; newTarget and parameters track that entry.
 */
package com.eltelor.modules.dts.editor.importwizard;

import com.eltelor.dts.apelwizard.ApelWizard;
import com.eltelor.dts.client.namespace.ContentVersion;
import com.eltelor.dts.client.namespace.Namespace;
import com.eltelor.dts.common.subset.Subset;
import com.eltelor.dts.fhir.util.time.FhirTimeUtil;
import com.eltelor.modules.dts.editor.importwizard.beans.NamespaceFilter;
import com.eltelor.modules.dts.editor.importwizard.beans.SubsetExpression;
import com.eltelor.modules.dts.editor.importwizard.beans.SubsetFilter;
import com.eltelor.modules.dts.editor.importwizard.beans.Terminology;
import com.eltelor.modules.dts.editor.importwizard.dtsimport.DTSImportException;
import com.eltelor.modules.dts.editor.plugin.SimpleFileFilter;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.StringReader;
import java.util.Date;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import org.apache.commons.digester3.Digester;

/**
 * The SubsetXML file panel prompts the user to enter an import file name
 * along with options specific to the Subset XML import.
 */

public class ImportWizardSSXMLFile extends ImportWizardPanel implements ActionListener {
  // Combo entry for importing into the exported subset
  static final String SAME_AS_EXPORT = "(same as export)";
  private JButton browse;
  private JButton newButton;
  private JTextField textField;
  private JLabel paramLabel;
  /**
   * Result of the most recent accepted NewTargetDialog, indexed by NAME_IDX and AUTHORITY_IDX; it
   * is only read while newTarget is true.
   */
  private String[] parameters;
  private JCheckBox buildBox;
  // Checkbox for map/replace existing codes/ids
  private JCheckBox codeIdBox;
  // Checkbox for import/ignore foreign subset references
  private JCheckBox foreign;
  // Subset combo box
  private JComboBox<String> subsets;
  /**
   * True while index 0 of the combo holds a subset name typed into the New dialog rather than an
   * existing subset.
   */
  private boolean newTarget = false;
  // File prompt stuff
  private JFileChooser chooser = null;
  private SimpleFileFilter xmlFilter;

  public ImportWizardSSXMLFile(ApelWizard wiz) {
    super(wiz,"XML Subset Import");
    add(Box.createVerticalGlue());
    add("Enter import file name (or select Browse), select import options, then click Next:");
    JPanel fileBox = new JPanel();
    fileBox.setLayout(new BoxLayout(fileBox,BoxLayout.X_AXIS));
    fileBox.add(new JLabel("Import file: "));
    browse = new JButton("Browse");
    browse.addActionListener(this);
    textField = new JTextField();
    // Make this as big as possible
    textField.setMaximumSize(new Dimension(9999,browse.getPreferredSize().height));
    fileBox.add(textField);
    fileBox.add(Box.createHorizontalStrut(10));
    fileBox.add(browse);
    fileBox.setAlignmentX(0.0f);
    add(fileBox);
    add(" ");
    
    // Create the subset combo panel
    JPanel subsetPanel = new JPanel();
    subsetPanel.setAlignmentX(0.0f);
    subsetPanel.setLayout(new BoxLayout(subsetPanel,BoxLayout.X_AXIS));
    JLabel label = new JLabel("Import to Subset: ",SwingConstants.RIGHT);
    subsetPanel.add(label);
    
    subsets = new JComboBox<String>();
    subsets.addActionListener(this);
    subsets.setMaximumSize(new Dimension(9999,subsets.getPreferredSize().height));
    subsetPanel.add(subsets);
    subsetPanel.add(Box.createHorizontalStrut(10));
    newButton = new JButton("New");
    newButton.addActionListener(this);
    subsetPanel.add(newButton);
    subsetPanel.add(Box.createHorizontalStrut(10));
    paramLabel = new JLabel("");
    subsetPanel.add(paramLabel);
    subsetPanel.add(Box.createHorizontalGlue());
    add(subsetPanel);
    add(" ");
    
    codeIdBox = new JCheckBox("Use specified Codes and Ids.",true);
    add(codeIdBox);
    add(" ");
    foreign = new JCheckBox("Ignore objects referencing foreign subsets.",false);
    add(foreign);
    add(" ");
  	buildBox = new JCheckBox("Build Subset after load.",true);
  	add(buildBox);
    add(Box.createVerticalGlue());

    xmlFilter = new SimpleFileFilter(new String[] {"xml","txt"},"XMl or Text Files");
  }

  // Navigation panel stuff
  public boolean showNext() {
    return true;
  }
  public boolean enableNext() {
    return true;
  }
  public boolean showFinish() {
    return false;
  }
  public String getNextPanel() {
    return "confirm";
  }
  public String starting(boolean first) {
    // The combo is built only on the first visit, so a New entry inserted earlier survives when
    // the user returns with Back. For example, two writable subsets give a three-entry array with
    // SAME_AS_EXPORT at index 0.
    if (first) {
      String[] ssnames = ImportWizardUtils.getWritableSubsetNames();
      String[] names = new String[ssnames.length+1];
      names[0] = SAME_AS_EXPORT;
      System.arraycopy(ssnames,0,names,1,ssnames.length);
      DefaultComboBoxModel<String> model = new DefaultComboBoxModel<String>(names);
      subsets.setModel(model);
      // Enable the New Subset button only for subset admins
      newButton.setEnabled(ImportWizardUtils.hasSubsetAdminPermission());
    }
    // Get the file chooser
    if (chooser == null) {
      // The file chooser is shared through a wizard attribute and fetched once; getImportFile
      // depends on it being set here first.
      chooser = (JFileChooser)getAttribute("chooser");
    }
    textField.requestFocus();
    return null;
  }

  public boolean ending(int code) {
    // Validation runs only for code 2; any other code leaves the panel without checks. The checks
    // run cheapest first and stop at the first failure, each showing its own dialog.
    if (code == 2) {
      String filen = textField.getText();
      String ext = ImportWizardUtils.getFileExtension(filen);
      // First check for a filename
      if (filen.equals("")) {
        showErrorDialog("Import File Error","No import file specified.");
        return false;
      }
      // Next, validate extension
      if (!ext.equals("xml")) {
        showErrorDialog("Import File Error","Import file must have 'xml' extension.");
        return false;
      }
      // Next, check to see if the file exists
      if (!ImportWizardUtils.fileExists(filen)) {
        showErrorDialog("Import File Error","File does not exist.");
        return false;
      }
      // Finally, try validating the file format by previewing it
      Terminology bean = null;
      try {
      	// The preview can take a while on large files; the finally block restores the cursor on
      	// both success and failure.
      	setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
      	bean = ImportWizardFileIO.previewDataFile(filen);
      }
      catch (DTSImportException e) {
        showErrorDialog("Import File Error","Error validating file. Improper file format.");
        return false;
      }
      catch (Exception e) {
        showErrorDialog("Import File Error","Error validating file. Improper file format.");
        return false;
      }
      finally {
      	setCursor(Cursor.getDefaultCursor());
      }
      // Check the type, must be 'SUBSET'
      String err;
      if (ImportWizardUtils.getXMLFileType(bean) == ImportWizardUtils.XMLFileType.SUBSET) {
      	// But first validate the Subset expression if saving Subset
      	if ((err = validateImportSubset(bean)) != null) {
      		showErrorDialog("Import File Error",err);
      		return false;
      	}
        // Validate the subset combo box
        String s;
        // For the export's own subset, the name stored in the file must match an existing combo
        // entry ignoring case. On success specfile is set to the empty string, meaning "use the
        // subset named in the file".
        if ((s=(String)subsets.getSelectedItem()).equals(SAME_AS_EXPORT)) {
        	// Validate the export subset exists in the database
        	String name = bean.getSubset().getName();
        	boolean found = false;
        	for (int i=0;i<subsets.getItemCount();i++) {
        	  String item = subsets.getItemAt(i);
        	  if (!item.equals(SAME_AS_EXPORT))
        	    if (item.compareToIgnoreCase(name) == 0) {
        	      found = true;
        	      break;
        	    }
        	}
        	if (!found) {
        		showErrorDialog("Import File Error","Export subset '"+name+"' is not available.\nAdd this subset or select another subset.");
        	  return false;
        	}
        	else
        		s = "";
        }
        // Pass in all attributes
        setAttribute("specfile",s);
        setAttribute("importfile",filen);
        // Options are concatenated flags; for example, Codes and Build checked with a New target
        // whose authority is X give "/C/B/N/A='X'". In that case specfile holds the new name,
        // because it is the selected entry at index 0.
        String opts = "";
        if (codeIdBox.isSelected())
          opts += "/C";
        if (foreign.isSelected())
          opts += "/F";
        if (buildBox.isSelected())
        	opts += "/B";
        if (newTarget) {
        	opts += "/N/A='"+parameters[NewTargetDialog.AUTHORITY_IDX]+"'";
        }
        setAttribute("opts",opts);
      }
      else {
        showErrorDialog("Import File Error","Improper import file. Not a Subset data file.");
        return false;
      }
    }
    return true;
  }
  
  /**
   * Returns null when the expression is valid, or else a message for the user. Any parse or lookup
   * exception is turned into a generic message.
   */
  private String validateImportSubset(Terminology bean) {
  	try {
  		Vector<SubsetExpression> objList = new Vector<SubsetExpression>();
  		String expr = bean.getSubset().getExpression();
  		StringReader reader = new StringReader(expr);
  		System.out.println("ImportWizard.parsing subset expression '"+expr+"'");
  		Digester digester = new Digester();
		  ClassLoader loader = this.getClass().getClassLoader();
      digester.setClassLoader(loader);
      // The list is the root of the Digester stack, so each expression element ends up in it
      // through addElement. Namespace and subset filter elements become beans attached to their
      // enclosing expression.
      digester.push(objList);
      // expression list
      digester.addObjectCreate("DtsSubsetExpression/expression","com.eltelor.modules.dts.editor.importwizard.beans.SubsetExpression");
      digester.addSetNext("DtsSubsetExpression/expression","addElement","java.lang.Object");
      // Namespaces
      digester.addObjectCreate("DtsSubsetExpression/expression/namespaceFilters","com.eltelor.modules.dts.editor.importwizard.beans.NamespaceFilter");
      digester.addCallMethod("DtsSubsetExpression/expression/namespaceFilters/namespaceId","setId",0);
      digester.addCallMethod("DtsSubsetExpression/expression/namespaceFilters/namespaceName","setName",0);
      digester.addCallMethod("DtsSubsetExpression/expression/namespaceFilters/snapshotDate","setSnapshotDate",0);
      digester.addSetNext("DtsSubsetExpression/expression/namespaceFilters","addNamespaceFilter","com.eltelor.modules.dts.editor.importwizard.beans.NamespaceFilter");
      // Subsets
      digester.addObjectCreate("DtsSubsetExpression/expression/subsetFilters","com.eltelor.modules.dts.editor.importwizard.beans.SubsetFilter");
      digester.addCallMethod("DtsSubsetExpression/expression/subsetFilters/subsetId","setId",0);
      digester.addCallMethod("DtsSubsetExpression/expression/subsetFilters/subsetName","setName",0);
      digester.addCallMethod("DtsSubsetExpression/expression/subsetFilters/snapshotDate","setSnapshotDate",0);
      digester.addSetNext("DtsSubsetExpression/expression/subsetFilters","addSubsetFilter","com.eltelor.modules.dts.editor.importwizard.beans.SubsetFilter");

      digester.parse(reader);
      // Now validate Namespaces and Subsets
      SubsetExpression ssexpr = objList.elementAt(0);
      Namespace space;
      Subset subset;
      // Each namespace filter must name an existing namespace whose versions can be read. If it
      // has a snapshot date, that date must not be later than the newest version date.
      for (NamespaceFilter filter : ssexpr.getNamespaceFilters() ) {
      	// Check db for Namespace
      	space = ImportWizardUtils.getNamespace(filter.getName());
      	if (space == null) {
      		return "Expression Namespace '"+filter.getName()+"' is not present.";
      	}
      	// Find if db Namespace has a compatible snapshot date
      	ContentVersion[] versions = ImportWizardUtils.getNamespaceVersions(space.getId());
      	if (versions == null) {
      		return "Error retrieving versions for expression Namespace '"+filter.getName()+"'.";
      	}
      	String strDate = filter.getSnapshotDate();
      	if (strDate != null && !strDate.equals("")) {
      		// First get parsed from string date
      		Date date = FhirTimeUtil.getFhirTimeStampAsDate(strDate);
      		// Get latest date from Namespace versions; a working version (no release date) counts
      		// as current now
      		Date verDate = new Date(0);
      		for (int n=0;n<versions.length;n++) {
      			Date relDate = versions[n].getReleaseDate() == null ? new Date() : versions[n].getReleaseDate();
      			if (relDate.after(verDate))
      				verDate = relDate;
      		}
      		// Check for snapshot date not compatible
      		if (date.after(verDate))
      			return "Expression Namespace '"+space.getName()+"' has snapshot date incompatible with existing Namespace.";
      	}
      }
      // Subset filters are only checked for existence by name; their ids and snapshot dates are
      // not compared.
      for (Object obj : ssexpr.getSubsetFilters()) {
      	SubsetFilter filter = (SubsetFilter)obj;
      	subset = ImportWizardUtils.getSubset(filter.getName());
      	if (subset == null)
      		return "Expression Subset '"+filter.getName()+"' is not present.";
      }
      return null;
  	}
  	catch (Exception e) {
  		e.printStackTrace();
  		return "Error validating import Subset.";
  	}
  }

  /* Listen for the buttons and the subset combo */
  public void actionPerformed(ActionEvent ae) {
    // Listen to Browse button
    if (ae.getSource() == browse) {
      String fileName;
      // A null result means the chooser was cancelled, and the typed text is kept.
      if ((fileName = getImportFile(textField.getText(),"xml")) != null) {
        textField.setText(fileName);
      }
      textField.requestFocus();
    }
    if (ae.getSource() == newButton) {
      // The dialog is seeded with a default name derived from the typed file name; a null result
      // means the user cancelled.
      String[] params = NewTargetDialog.showDialog(this, false, ImportWizardNSXMLFile.getDefaultName(textField.getText()));
      if (params == null) return;
      // Validate Subset doesn't already exist
      if (ImportWizardUtils.getSubset(params[NewTargetDialog.NAME_IDX]) != null) {
        showErrorDialog("Import Error","Target Subset already exists.");
        return;
      }
      parameters = params;
      // First remove the newest target subset if user clicked new twice!
      if (newTarget) {
        newTarget = false;
        ((DefaultComboBoxModel)subsets.getModel()).removeElementAt(0);
      }
      // Now insert the new subset into the combo
      ((DefaultComboBoxModel)subsets.getModel()).insertElementAt(parameters[NewTargetDialog.NAME_IDX],0);
      // newTarget must be true before setSelectedIndex fires the combo event. Because the selected
      // index is 0, the handler below keeps the entry.
      newTarget = true;
      subsets.setSelectedIndex(0);
      String mess = "<"+parameters[NewTargetDialog.AUTHORITY_IDX]+">";
      paramLabel.setText(mess);
    }
    // Combo Subsets box changed
    if (ae.getSource() == subsets) {
      int idx = subsets.getSelectedIndex();
      // Check for navigating past 'new' Subset element
      if (newTarget && idx > 0) {
        // Remove newly created Subset
        ((DefaultComboBoxModel)subsets.getModel()).removeElementAt(0);
        paramLabel.setText("");
        newTarget = false;
      }
    }
  }

  /**
   * If the chosen name has no extension, the default one is appended; for example, "data" becomes
   * "data.xml".
   */
  private String getImportFile(String filen,String defExt) {
    chooser.setDialogTitle("Import XML File");
    chooser.setFileFilter(xmlFilter);
    chooser.setSelectedFile(new File(filen));
    int res = chooser.showOpenDialog(this);
    if (res == JFileChooser.APPROVE_OPTION) {
      String name = chooser.getSelectedFile().getAbsolutePath();
      if (ImportWizardUtils.getFileExtension(name).equals("") && !defExt.equals(""))
        name = name+"."+defExt;
      return name;
    }
    return null;
  }
}
