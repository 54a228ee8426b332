/*
 * Collects the source file and parsing options for a delimited-text or Excel import and passes
 * them on as wizard attributes. The constructor lays out a file row, header and partial-load
 * switches, and a two-column option area: text settings (encoding, delimiter) on the left and the
 * Excel sheet name on the right. starting fetches the shared file chooser and sets the prompt.
 * Browse and Enter in the file field both lead to the same extension check, which enables only the
 * options that match the file type. On Next, ending validates the input and packs the options into
 * a single "opts" string.
 */
package com.eltelor.modules.dts.editor.importwizard;

import com.eltelor.dts.apelwizard.ApelWizard;
import com.eltelor.modules.dts.editor.importwizard.beans.ImportBean;
import com.eltelor.modules.dts.editor.plugin.Separator;
import com.eltelor.modules.dts.editor.plugin.SimpleFileFilter;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.File;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;

/**
 * Listens for actions from its own button and file field, and for key events from the delimiter
 * and sheet fields.
 */
public class ImportWizardImportFile extends ImportWizardPanel 
												  implements ActionListener, KeyListener {
	
	JButton       browse;
	JLabel        instructLabel = new JLabel();
	MyTextField   textField;
	MyTextField   fieldDelimField;
	MyTextField   sheetField;
	
	JCheckBox     headercheck;
	JCheckBox     recordcheck;
	JSpinner      recordCount;
	JComboBox<String>  encodeCombo;
	
	JFileChooser    chooser = null;
	SimpleFileFilter inFilter;

	/**
	 * Marker shown in the delimiter field in place of an invisible tab; ending turns it into "\t"
	 * and pressing Tab writes it back into the field.
	 */
	String defFieldDelim = "(tab)";	

  public ImportWizardImportFile(ApelWizard wiz) {
  	super(wiz, "Import File");

    add(Box.createVerticalGlue());
    add(instructLabel);

    JPanel fileBox = new JPanel();
    fileBox.setLayout(new BoxLayout(fileBox, BoxLayout.X_AXIS));
    fileBox.add(new JLabel("Import file: "));

    browse = new JButton("Browse");
    browse.addActionListener(this);
    textField = new MyTextField();
    // Width may grow freely while height is capped at the button's preferred height, so BoxLayout
    // does not stretch the field vertically; the other inputs use the same cap.
    textField.setMaximumSize(new Dimension(9999, browse.getPreferredSize().height));
    textField.addActionListener(this);
    
    fileBox.add(textField);
    fileBox.add(Box.createHorizontalStrut(10));
    fileBox.add(browse);
    fileBox.setAlignmentX(Component.LEFT_ALIGNMENT);
    add(fileBox);

    add("Import file must be delimited text (*.txt) or Excel (*.xls, *.xlsx).");
    add(" ");

    headercheck = new JCheckBox("Header line present.");
    add(headercheck);
	
    JPanel recordBox = new JPanel();
    recordBox.setLayout(new BoxLayout(recordBox, BoxLayout.X_AXIS));
    
    recordcheck = new JCheckBox("Partial load. Data records to be processed:");
    // The record spinner can only be edited while partial load is ticked.
    recordcheck.addActionListener(new ActionListener() {
    	public void actionPerformed(ActionEvent ae) {
      	recordCount.setEnabled(recordcheck.isSelected());
    	}
    });
    recordBox.add(recordcheck);

    // Starts at 10 records, bounded to 1 through 10000 in steps of 1, and stays disabled until the
    // partial-load box is ticked.
    SpinnerNumberModel model = new SpinnerNumberModel(10, 1, 10000, 1); 
    recordCount = new JSpinner(model);
    recordCount.setEnabled(false);
    recordCount.setMaximumSize(new Dimension(9999, browse.getPreferredSize().height));
    recordBox.add(recordCount);
    recordBox.add(Box.createHorizontalGlue());
    recordBox.setAlignmentX(Component.LEFT_ALIGNMENT);
    
    add(recordBox);

    add(" ");

    final int INSET = 5;
    
    JPanel textBox = new JPanel();
    textBox.setAlignmentX(Component.LEFT_ALIGNMENT);
    textBox.setLayout(new BoxLayout(textBox, BoxLayout.Y_AXIS));

    JPanel encodeBox = new JPanel();
    encodeBox.setLayout(new BoxLayout(encodeBox, BoxLayout.X_AXIS));
    
    // Invisible strut INSET wide and two insets taller than the button, which gives each option
    // row the same height and left margin.
    encodeBox.add(Box.createRigidArea(new Dimension(INSET, browse.getPreferredSize().height + 2 * INSET)));

    JLabel encodeLabel = new JLabel("Import file encoding: ");    
	encodeBox.add(encodeLabel);
	
	encodeCombo = new JComboBox<String>(ImportWizardUtils.getFileEncodings());	
	encodeCombo.setMaximumSize(new Dimension(9999, browse.getPreferredSize().height));
	encodeCombo.setEditable(false);     
	encodeBox.add(encodeCombo);
	
	encodeBox.add(Box.createHorizontalGlue());
	encodeBox.setAlignmentX(Component.LEFT_ALIGNMENT);

	JPanel fieldDelimBox = new JPanel();
	fieldDelimBox.setLayout(new BoxLayout(fieldDelimBox, BoxLayout.X_AXIS));
	
	fieldDelimBox.add(Box.createRigidArea(new Dimension(INSET, browse.getPreferredSize().height + 2 * INSET)));

	JLabel fieldDelimLabel = new JLabel("Field delimiter for text import files: ");    
	fieldDelimBox.add(fieldDelimLabel);
	fieldDelimField = new MyTextField(4);
	fieldDelimField.addKeyListener(this);
	
	fieldDelimField.setMaximumSize(new Dimension(9999, browse.getPreferredSize().height));
	fieldDelimField.setText(defFieldDelim);
	fieldDelimBox.add(fieldDelimField);
	
	fieldDelimBox.add(Box.createHorizontalGlue());
	fieldDelimBox.setAlignmentX(Component.LEFT_ALIGNMENT);
	
	textBox.add(encodeBox);
	textBox.add(fieldDelimBox);
	textBox.add(Box.createVerticalGlue());
    
	JPanel excelBox = new JPanel();
	excelBox.setAlignmentX(Component.LEFT_ALIGNMENT);
	excelBox.setLayout(new BoxLayout(excelBox, BoxLayout.Y_AXIS));

	JPanel sheetBox = new JPanel();
	sheetBox.setLayout(new BoxLayout(sheetBox, BoxLayout.X_AXIS));

	sheetBox.add(Box.createRigidArea(new Dimension(INSET, browse.getPreferredSize().height + 2 * INSET)));
    
	JLabel tabLabel = new JLabel("Excel Sheet/tab name: ");    
	sheetBox.add(tabLabel);
	sheetField = new MyTextField(15);
	sheetField.addKeyListener(this);
	sheetField.setMaximumSize(new Dimension(9999, browse.getPreferredSize().height));
	sheetBox.add(sheetField);
	sheetBox.add(Box.createHorizontalGlue());
	sheetBox.setAlignmentX(Component.LEFT_ALIGNMENT);
	
	excelBox.add(sheetBox);
	excelBox.add(Box.createVerticalGlue());
	
    JPanel optBox = new JPanel();
    optBox.setLayout(new BoxLayout(optBox, BoxLayout.X_AXIS));
    optBox.setAlignmentX(Component.LEFT_ALIGNMENT);
	
	optBox.add(textBox);
	optBox.add(Box.createHorizontalGlue());
	// Divides the text-file options on the left from the Excel option on the right.
	optBox.add(new Separator(2));
	optBox.add(excelBox);
	optBox.add(Box.createHorizontalGlue());
	
    add(optBox);
    add(Box.createVerticalGlue());

    // Used by the chooser so Browse lists only .txt, .xls and .xlsx files, the same set that
    // ending accepts.
    inFilter = new SimpleFileFilter(new String[] {"txt", "xls", "xlsx"}, "Text and Excel Files");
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
  
	/**
	 * Runs on each entry to the panel. The chooser is a shared attribute fetched once and then
	 * kept, and the prompt says Namespace or Subset depending on the import bean's mode.
	 */
	public String starting(boolean first) {

  	if (chooser == null) {
  		chooser = (JFileChooser)getAttribute("chooser");
  	}

  	ImportBean bean = (ImportBean)getAttribute("importbean");

    instructLabel.setText("Enter " + (bean.isNamespaceImport() ? "Namespace" : "Subset") 
    		      + " import file name (or select Browse) and click Next:");
    
    textField.requestFocus();
    return null;
  }

	public boolean ending(int code) {
  	// 2: leaving the panel with Next
  	if (code == 2) {
  		// Checks run in order, and the first one that fails shows an error dialog and returns
  		// false.
  		String filen = textField.getText();
  		String ext = ImportWizardUtils.getFileExtension(filen);
			if (filen.equals("")) {
				showErrorDialog("Import File Error", "No import file specified.");
				return false;
			}

			if (!ext.equals("txt") && !ext.equals("xls") && !ext.equals("xlsx")) {
				showErrorDialog("Import File Error", "Invalid file extension.");
				return false;
			}

			// Only text files need a delimiter; Excel files skip this check.
			if (ext.equals("txt") && fieldDelimField.getText().equals("")) {
				showErrorDialog("Import File Error", "Delimiter cannot be null.");
				return false;
			}

			if (!ImportWizardUtils.fileExists(filen)) {
				showErrorDialog("Import File Error", "File does not exist.");
				return false;
			}
  		setAttribute("importfile", filen);

			// '(tab)' becomes a real tab and any other entry is used as typed, so ',' passes while
			// 'ab' is refused below.
			String f  = fieldDelimField.getText().equals(defFieldDelim) ? "\t" : fieldDelimField.getText();
			if (f.length() > 1) {
				showErrorDialog("Import File Error", "Single character delimiters only.");
				return false;
			}
  		
  		String rec;
  		if (recordcheck.isSelected()) {
  			rec = "/R='" + recordCount.getValue() + "'"; 
  		}
  		else {
  			rec = "";
  		}
  		// Builds the option string: for example, delimiter ',', an empty sheet name, header ticked
  		// and 50 records gives /D=','/E='<selected encoding>'/S=''/H/R='50'. /H and /R appear only
  		// when their boxes are ticked.
  		setAttribute("opts", "/D='" + f + "'" +
  							             "/E='" + encodeCombo.getSelectedItem() + "'" + 
  							             "/S='" + sheetField.getText() + "'" +  							             
  							             (headercheck.isSelected() ? "/H" : "") + rec); 
  		

  	}
    return true;
	}

  /**
   * Browse fills the file field and fires that field's action, so the extension check below runs
   * as if Enter had been pressed.
   */
  public void actionPerformed(ActionEvent ae) {
	    if (ae.getSource() == browse) {
	      String str;
	      if ((str = getImportFile(textField.getText(), "")) != null) {
	        textField.setText(str);
	        textField.fireActionPerformed();
	      }
	      textField.requestFocus();
	    }
	    if (ae.getSource() == textField) {
    		System.out.println("file name updated");
    		String filename = textField.getText();
    		String ext = ImportWizardUtils.getFileExtension(filename);

        // Text files enable the delimiter and encoding and disable the sheet name, and Excel files
        // do the reverse. An empty name is ignored silently; any other extension shows an error
        // and leaves the controls unchanged.
        if (ext.equals("txt") ||  ext.equals("xls") || ext.equals("xlsx")) {
        	fieldDelimField.setEnabled(ext.equals("txt"));
        	encodeCombo.setEnabled(ext.equals("txt"));    		
        	sheetField.setEnabled(!ext.equals("txt"));
        }
    		else if (!filename.equals("")) {
    			showErrorDialog("Import File Error", "Improper file extension.");
    		}
    	}
	}

  /** file import dialog **/
  private String getImportFile(String filen, String defExt) {
      // Opens the shared chooser preset to the current text and returns the absolute path on
      // approval, or null on cancel. The only caller here passes "" as defExt, so no extension is
      // appended.
      chooser.setDialogTitle("Import File");
      chooser.setFileFilter(inFilter);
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

  public void keyTyped(KeyEvent ke) {
  	if (ke.getKeyCode() == KeyEvent.VK_TAB) {
  		ke.consume();
  	}
  }

  public void keyReleased(KeyEvent ke) {
  	if (ke.getKeyCode() == KeyEvent.VK_TAB) {
  		ke.consume();
  	}
  }

  public void keyPressed(KeyEvent ke) {
  	// Tab is swallowed and the source field's text is replaced by the '(tab)' marker, instead of
  	// focus moving or a tab character being inserted.
  	if (ke.getKeyCode() == KeyEvent.VK_TAB) {
  		ke.consume();
    	JTextField tfield = (JTextField)ke.getSource();

    	tfield.setText(defFieldDelim);
    	
    }
  }
  
  /**
   * Text field whose fireActionPerformed is public, so actionPerformed can trigger the file
   * field's own handling after Browse.
   */
  public class MyTextField extends JTextField {
    public MyTextField() {
  		super();
  	}
    public MyTextField(int length) {
    	super(length);
  	}
  	/**
  	 * Returning true tells Swing the field handles focus itself, so plain Tab does not move focus
  	 * away and keyPressed receives it.
  	 */
  	public boolean isManagingFocus() {
 	  		return true;
  	}
  	public void fireActionPerformed() {
  		super.fireActionPerformed();
  	}
  }
}
