/*
 * Collects the settings for where query output goes. The user can send it to the info area or to a
 * file, include a header, and set a field delimiter. The "Send output to info area" checkbox
 * controls whether the file field and Browse button are enabled. Browsing or pressing Enter in the
 * file field runs a light check of the name. isValidFile(parent, true) also asks before appending
 * to or overwriting an existing file or sheet. The file chooser is passed in from outside, so the
 * panel resets the dialog title after each use.
 */
package com.eltelor.modules.dts.editor.tql.editor;

import com.eltelor.modules.dts.editor.plugin.SimpleFileFilter;
import com.eltelor.modules.dts.editor.tql.TQL;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

public class TQLOutputSpecPanel extends JPanel implements KeyListener, ActionListener {

	/**
	 * These extensions define the filter the Browse dialog applies.
	 */
	private static final String[] FILE_TYPES = new String[] {"txt", "xls", "xlsx", "xml"};

	/**
	 * Both checkboxes start selected, so the file controls start disabled.
	 */
	JCheckBox echo, header;
	JTextField file;
	JButton browse;
	JFileChooser chooser;

	SimpleFileFilter outFilter;

	/**
	 * A MyTextField rather than a plain JTextField, so Tab can be captured as a delimiter.
	 */
	MyTextField delim;

	int topInset = 5, sideInset = 10;

	/** Creates an output section with a file and field delimiter option. */
	public TQLOutputSpecPanel(JFileChooser choose) {
		chooser = choose;
		setBorder(BorderFactory.createTitledBorder(" Output Specification "));
		GridBagLayout gb = new GridBagLayout();
		setLayout(gb);
		GridBagConstraints gc = new GridBagConstraints();
		// These defaults apply to the first cell. Later cells change only gridx, gridy, weightx
		// and insets.
		gc.anchor = GridBagConstraints.EAST;
		gc.fill = GridBagConstraints.BOTH;
		gc.gridwidth = 1;
		gc.gridheight = 1;
		gc.gridx = 0;
		gc.gridy = 0;
		gc.weightx = 0;
		gc.weighty = 0;

		gc.insets = new Insets(topInset, sideInset, 5, 5);
		echo = new JCheckBox("Send output to info area", true);
		echo.addActionListener(this);
		add(echo, gc);

		gc.gridx++;
		gc.insets = new Insets(topInset, 20, 5, 5);
		add(new JLabel("Output file: "), gc);

		file = new JTextField();
		file.addActionListener(this);
		gc.gridx++;
		// Only the file field has weightx 1, so it alone takes extra width as the panel grows.
		gc.weightx = 1;
		gc.insets = new Insets(topInset, 5, 5, 5);
		add(file, gc);

		gc.gridx++;
		gc.weightx = 0;
		gc.insets = new Insets(topInset, 5, 5, sideInset);
		browse = new JButton("Browse ...");
		browse.addActionListener(this);
		add(browse, gc);

		gc.gridy++;
		gc.gridx = 0;
		gc.insets = new Insets(5, sideInset, topInset, 5);
		header = new JCheckBox("Include data header", true);
		add(header, gc);

		// Skips column 1, so the delimiter label sits under the "Output file" field column.
		gc.gridx += 2;
		gc.insets = new Insets(5, 5, topInset, 5);
		add(new JLabel("Field delimiter for text files: ", SwingConstants.RIGHT), gc);

		gc.gridx++;
		gc.insets = new Insets(5, 5, topInset, sideInset);
		delim = new MyTextField(2);
		delim.addKeyListener(this);
		delim.setText("|");
		add(delim, gc);

		outFilter = new SimpleFileFilter(FILE_TYPES, "Text, XML, or Excel Files");

		// Has to run after file and browse exist, because it enables or disables them from the
		// echo checkbox.
		enableChooser();

	}

	public boolean isEchoed() {
		return echo.isSelected();
	}

	public boolean isHeader() {
		return header.isSelected();
	}

	public String getDelimiter() {
		// The visible placeholder is turned into a real tab: "(tab)" becomes "\t", while "|" comes
		// back as it is.
		return delim.getText().equals("(tab)") ? "\t" : delim.getText();
	}

	public String getOutputFilename() {
		return file.getText();
	}

	public void setOutputFilename(String filen) {
		// An empty name clears the field.
		if (filen.equals("")) { file.setText(""); return; }
		// Keeps the extension already in the field and swaps in the new base name. With the field
		// at "out.xls", passing "report.txt" gives "report.xls". If the field has no extension,
		// "txt" is used.
		String name = getBaseFileName(filen);
		String ext = TQL.getFileExtension(file.getText());

		if (ext.equals(""))
			ext = "txt";

		file.setText(name + "." + ext);
	}

	public void actionPerformed(ActionEvent ae) {
		// The echo checkbox, Enter in the file field, and the Browse button all share this
		// listener.
		if (ae.getSource() == echo) {
			enableChooser();
		} else if (ae.getSource() == file) {
			// On a bad name the text is selected and focused, so the user can retype it at once.
			if (!isValidFile(this, false)) {
				file.selectAll();
				file.requestFocus();
			}
		} else {
			// The remaining registered source is the Browse button; the dialog starts at the
			// current name, and "txt" is the default extension.
			String filen = getExportFile(getOutputFilename(), "txt");
			if (filen != null) {
				file.setText(filen);
				// The result is ignored; this call only shows an error dialog if the chosen name
				// is rejected.
				isValidFile(this, false);
			}
		}
	}

	private void enableChooser() {
		file.setEnabled(!echo.isSelected());
		browse.setEnabled(!echo.isSelected());
		// Focus moves to the file field only when it has just become editable.
		if (!echo.isSelected())
			file.requestFocus();
	}

	/** Checks the output file name and, when running, confirms appending to or overwriting an existing file. */
	public boolean isValidFile(JComponent parent, boolean run) {
		String filen = file.getText();

		// An empty name fails before TQL.testValidFileName is consulted.
		if (filen.equals("")) {
			JOptionPane.showMessageDialog(parent, "No output file specified.", "Output File Error",
					JOptionPane.ERROR_MESSAGE);
			return false;
		}

		String err = TQL.testValidFileName(filen);
		if (err != null) {
			JOptionPane.showMessageDialog(parent, err, "Output File Error", JOptionPane.ERROR_MESSAGE);
			return false;
		}

		if (run) {
			try {
				// A null message means there is nothing to overwrite, so the check passes without
				// asking.
				String mess = TQL.fileOrSheetExists(filen);
				if (mess == null)
					return true;
				int res = JOptionPane.showConfirmDialog(parent, mess + " Okay to append/overwrite?",
						"Output File Warning", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
				if (res == JOptionPane.YES_OPTION)
					return true;
				else
					return false;
			} catch (Exception e) {
				JOptionPane.showMessageDialog(parent, e.getMessage(), "File Error", JOptionPane.ERROR_MESSAGE);
				return false;
			}
		} else {
			return true;
		}
	}

	private String getBaseFileName(String filen) {
		String ext = TQL.getFileExtension(filen);
		// The extra 1 removes the dot. "data.xlsx", with extension "xlsx", becomes "data".
		if (ext.length() > 0)
			return filen.substring(0, filen.length() - ext.length() - 1);
		else
			return filen;
	}

	/** Return the file name chosen from the file dialog. */
	private String getExportFile(String filen, String defExt) {
		chooser.setDialogTitle("TQL Export File");
		chooser.setFileFilter(outFilter);
		chooser.setSelectedFile(new File(filen));
		int res = chooser.showOpenDialog(SwingUtilities.windowForComponent(this));
		chooser.setDialogTitle(null); // the chooser is shared with the editor's Open and Save As
		if (res == JFileChooser.APPROVE_OPTION) {
			String name = chooser.getSelectedFile().getAbsolutePath();
			// A name without an extension gets defExt, so "results" becomes "results.txt"; an
			// empty defExt leaves the name as it is.
			if (TQL.getFileExtension(name).equals("") && !defExt.equals(""))
				name += ("." + defExt);
			return name;
		} else {
			return null;
		}
	}

	// The following are for the field delimiter text field
	public void keyTyped(KeyEvent ke) {
		if (ke.getKeyCode() == KeyEvent.VK_TAB)
			ke.consume();
	}

	public void keyReleased(KeyEvent ke) {
		if (ke.getKeyCode() == KeyEvent.VK_TAB)
			ke.consume();
	}

	public void keyPressed(KeyEvent ke) {
		if (ke.getKeyCode() == KeyEvent.VK_TAB) {
			// A Tab pressed in the delimiter field is consumed and shown as the "(tab)"
			// placeholder, which getDelimiter maps back to "\t".
			ke.consume();
			((JTextField) ke.getSource()).setText("(tab)");
		}
	}

	/**
	 * Used only for the delimiter field; it declares that the field manages its own focus.
	 */
	public class MyTextField extends JTextField {
		public MyTextField(int length) {
			super(length);
		}

		public boolean isManagingFocus() {
			return true;
		}
	}

}
