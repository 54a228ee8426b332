/*
 * Collects an XML namespace data file (or a text file listing such files), the target namespace
 * and the import switches, and passes them on as wizard attributes. starting fills the namespace
 * list once, with a '(same as export)' choice followed by the writable namespaces. The New button
 * lets the user define a new target, which sits at the top of that list until another entry is
 * picked; newTarget and parameters hold that choice. On Next, ending validates the file, previews
 * it to confirm it holds namespace data, resolves the target and writes specfile, importfile and
 * opts.
 */
package com.eltelor.modules.dts.editor.importwizard;

import com.eltelor.dts.apelwizard.ApelWizard;
import com.eltelor.modules.dts.editor.importwizard.beans.Terminology;
import com.eltelor.modules.dts.editor.plugin.SimpleFileFilter;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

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

public class ImportWizardNSXMLFile extends ImportWizardPanel 
												  implements ActionListener {
	
	/** Fixed Class Level Fields **/
  final static String SAME_AS_EXPORT = "(same as export)";		
	
	
  // member variables
  private JButton        browse;
  private JButton        newButton;
  private JTextField     textField;
  
  private JLabel         paramLabel;
  private String[]          parameters;
  private JComboBox<String>      spaces;
  private JCheckBox      list;
  private JCheckBox      codeid;
  private JCheckBox      foreign;
  /**
   * True while a user-defined new namespace sits at index 0 of the combo; parameters then holds
   * that dialog's result.
   */
  private boolean        newTarget;
  private JFileChooser    chooser = null;
  private SimpleFileFilter xmlFilter;

  /**
   *  Creates the panel with file, namespace and option controls.
   */  

  public ImportWizardNSXMLFile(ApelWizard wiz) {
  	super(wiz, "XML Namespace Import");

    add(Box.createVerticalGlue());
    add("Enter import file name (or select Browse), select import options, then click Next:");

    JPanel fileBox = new JPanel();
    fileBox.setLayout(new BoxLayout(fileBox, BoxLayout.X_AXIS));
    fileBox.add(new JLabel("Import file: "));

    browse = new JButton("Browse");
    browse.addActionListener(this);

    textField = new JTextField();
    textField.setMaximumSize(new Dimension(9999, browse.getPreferredSize().height));
    fileBox.add(textField);
    fileBox.add(Box.createHorizontalStrut(10));
    fileBox.add(browse);
    fileBox.setAlignmentX(Component.LEFT_ALIGNMENT);
    add(fileBox);

    add(" ");

    JPanel spacePanel = new JPanel();
    spacePanel.setAlignmentX(Component.LEFT_ALIGNMENT);
    spacePanel.setLayout(new BoxLayout(spacePanel, BoxLayout.X_AXIS));
    JLabel label = new JLabel("Import to Namespace: ", SwingConstants.RIGHT);
    spacePanel.add(label);

    spaces = new JComboBox<>();  
    spaces.setMaximumSize(new Dimension(9999, spaces.getPreferredSize().height));
    spaces.addActionListener(this);
    spacePanel.add(spaces);

    spacePanel.add(Box.createHorizontalStrut(10));
    
    newButton = new JButton("New");
    newButton.addActionListener(this);
    spacePanel.add(newButton);
    spacePanel.add(Box.createHorizontalStrut(10));
    
    paramLabel = new JLabel("");
    spacePanel.add(paramLabel);
    spacePanel.add(Box.createHorizontalGlue());

    add(spacePanel);
    add(" ");
    
    list = new JCheckBox("File is list of import filenames.", false);
    list.addActionListener(new ActionListener() {
    	public void actionPerformed(ActionEvent ae) {
    		// A list file names its own imports, so the target is reset to index 0 and locked.
    		if (list.isSelected()) {
    			spaces.setSelectedIndex(0);
    			spaces.setEnabled(false);
    		}
    		else {
    			spaces.setEnabled(true);
    		}
    	}
    });
    add(list);
    add(" ");

    codeid = new JCheckBox("Use specified Codes and Ids.", true);
    add(codeid);
    add(" ");
    
    foreign = new JCheckBox("Ignore objects referencing foreign namespaces.", false);
    add(foreign);
    
    add(Box.createVerticalGlue());
    
    // Browse lists .xml and .txt files, matching the single-file and list-file cases that ending
    // accepts.
    xmlFilter = new SimpleFileFilter(new String[] {"xml", "txt"}, "XMl or Text Files");
  }

  public boolean showNext() {
  	return true;
  }

  public boolean enableNext() {
  	return true;
  }

  public boolean showFinish() {
  	return false;
  }

  /**
   * Return the name that this panel refers to for next navigation.
   */	
  
  public String getNextPanel() {
  	return "confirm";
  }
  
  public String starting(boolean first) {
  	// The namespace list and the New button's permission are set only on first entry, so a new
  	// target added earlier survives a return to this panel.
  	if (first) {
  		String nsnames[] = ImportWizardUtils.getWritableNamespaceNames();

      // For example, writable namespaces A and B give the list '(same as export)', A, B.
      String names[] = new String[nsnames.length + 1];
      names[0] = SAME_AS_EXPORT;
      System.arraycopy(nsnames, 0, names, 1, nsnames.length);

      DefaultComboBoxModel<String> model = new DefaultComboBoxModel<>(names);
      spaces.setModel(model);

      newButton.setEnabled(ImportWizardUtils.hasNamespaceAdminPermission());
    }    
  	if (chooser == null) {
  		chooser = (JFileChooser)getAttribute("chooser");
  	}
    textField.requestFocus();
    return null;
  }
  
  public boolean ending(int code) {
  	// 2: leaving the panel with Next
  	if (code == 2) {
		  String filen = textField.getText();
		  String ext = ImportWizardUtils.getFileExtension(filen);
			if (filen.equals("")) {
				showErrorDialog("Import File Error", "No import file specified.");
				return false;
			}
			// A list file must be .txt and a single import must be .xml; for example, 'ns.xml'
			// with list ticked is refused.
			if (list.isSelected() && !ext.equals("txt")) {
				showErrorDialog("Import File Error", "List file must have 'txt' extension.");

				return false;
			}
			if (!list.isSelected() && !ext.equals("xml")) {
				showErrorDialog("Import File Error", "Import file must have 'xml' extension.");

				return false;
			}
			if (!ImportWizardUtils.fileExists(filen)) {
				showErrorDialog("Import File Error", "File does not exist.");
				return false;
			}

			String s = (String)spaces.getSelectedItem();

		  // In list mode the targets come from the listed files, so specfile is left empty.
		  if (list.isSelected()) {
		  	s = "";
		  }
			else {

		  	Terminology bean = null;

		  	// Reads the file to check its type. Any exception is reported as a format error, and
		  	// finally restores the cursor on both paths.
		  	try {
					setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));	  		
						bean = ImportWizardFileIO.previewDataFile(filen);
		  	}
		  	catch (Exception e) {
		  		showErrorDialog("Import File Error", "Error validating file. Improper file format.");
		  		return false;
		  	}
		  	finally {
					setCursor(Cursor.getDefaultCursor());	  		
		  	}

		  	if (ImportWizardUtils.getXMLFileType(bean) != ImportWizardUtils.XMLFileType.NAMESPACE) {
		  		showErrorDialog("Import File Error", "Improper import file. Not a Namespace data file.");
		  		return false;
		  	}

		  	// With '(same as export)', the namespace named in the file must already be in the
		  	// list, compared case-insensitively and skipping the sentinel itself. When it is
		  	// found, specfile stays empty so the file's own name is used.
		  	if (s.equals(SAME_AS_EXPORT)) {
		  		String name = bean.getNamespace().getName();
		  		boolean found = false;
		  		for (int i = 0; i < spaces.getItemCount(); i++) {
		  			String item = spaces.getItemAt(i);
		  			if (!item.equals(SAME_AS_EXPORT) && item.compareToIgnoreCase(name) == 0) {
		  				found = true;
		  				break;
		  			}
		  		}
		  		if (!found) {
	  				showErrorDialog("Import File Error", 
	  						            "Export namespace '" + 
	  						            name + "' is not available.\n" +
	  							          "Add this namespace or select another namespace.");
	  				return false;		  				
		  		}
		  		s = "";
		  	}
		  }

			setAttribute("specfile", s);
	
			setAttribute("importfile", filen);
			
			// For example, Codes and Ids ticked plus a new target with authority 'X' gives
			// /C/N/A='X'.
			String opts = (codeid.isSelected() ? "/C" : "") + 
								    (foreign.isSelected() ? "/F" : "") + 
								    (list.isSelected() ? "/L" : "");
			if (newTarget) {
				opts += ("/N/A='" + parameters[NewTargetDialog.AUTHORITY_IDX] + "'");
			}

			setAttribute("opts", opts);
    }
    return true;
	}

  public void actionPerformed(ActionEvent ae) {
    if (ae.getSource() == browse) {
      String str;
      // A chosen name without an extension gets '.xml' added here.
      if ((str = getImportFile(textField.getText(), "xml")) != null) {
        textField.setText(str);
      }
      textField.requestFocus();
    }
    if (ae.getSource() == newButton) {
      // Suggests the file's base name as the new namespace name; a null result means the dialog
      // was cancelled.
      String[] result = NewTargetDialog.showDialog(this, true, getDefaultName(textField.getText()));
      if (result == null)  {
      	return;
      }
      // A name that already exists is refused, and any earlier new target stays in place.
      if (ImportWizardUtils.getNamespace(result[NewTargetDialog.NAME_IDX]) != null) {
        showErrorDialog("Import Error", "Target Namespace already exists.");
        return;
      }
      parameters = result;

      // Only one new target is kept, so the previous one at index 0 is removed first. newTarget is
      // cleared before the removal, so any selection event the removal raises does not make the
      // spaces branch remove another entry.
      if (newTarget) {
        newTarget = false;
        ((DefaultComboBoxModel<?>)spaces.getModel()).removeElementAt(0);
      }
      ((DefaultComboBoxModel<String>)spaces.getModel()).insertElementAt(parameters[NewTargetDialog.NAME_IDX], 0);
      // Set before index 0 is selected, so the resulting combo event sees index 0 and keeps the
      // new entry.
      newTarget = true;
      spaces.setSelectedIndex(0);
  
      String mess = "<" + parameters[NewTargetDialog.AUTHORITY_IDX] + ">";
      paramLabel.setText(mess);
    }
    if (ae.getSource() == spaces) {
    	int idx = spaces.getSelectedIndex();
    	// Picking any entry below the new target removes it from the list and clears its label,
    	// returning the list to its starting shape.
    	if (newTarget && (idx > 0)) {
    		((DefaultComboBoxModel<?>)spaces.getModel()).removeElementAt(0);
        paramLabel.setText("");
    		newTarget = false;
    	}
    }
  }

  /** file import dialog **/
  private String getImportFile(String filen, String defExt) {
      chooser.setDialogTitle("Import XML File");
      chooser.setFileFilter(xmlFilter);
      chooser.setSelectedFile(new File(filen));
      int res = chooser.showOpenDialog(this);
      if (res == JFileChooser.APPROVE_OPTION) {
          String name = chooser.getSelectedFile().getAbsolutePath();
          if (ImportWizardUtils.getFileExtension(name).equals("") && !defExt.equals(""))
            name += "." + defExt;
          return name;
      }
      else
          return null;
  }

  /**
   * Strips the extension after the last dot, then keeps the part after the last separator. For
   * example, with '/' separators, '/data/ns1.xml' gives 'ns1', and a name with no dot or separator
   * comes back unchanged.
   */
  static String getDefaultName(String filen) {
    String name;
    if (filen.contains(".")) {
    		name = filen.substring(0, filen.lastIndexOf("."));
    }
    else {
    	name = filen;
    }

    if (!name.contains(File.separator)) {
    	return name;
    }
    else {
    	name = name.substring(name.lastIndexOf(File.separator) + 1);
    }

    return name;
  }


}
