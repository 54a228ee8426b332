/*
 * A Swing panel for choosing an export profile, a title and a destination (a file or the printer),
 * collecting dropped entries in a DropList and running the export through ExportDialog. The
 * constructor builds the components in initialize, prepares the file chooser and loads the profile
 * names from ProfileManager. Every change to the drop-list model calls checkButtons, so Export,
 * Clear and Sort follow the number of entries. doExport checks the profile and destination,
 * confirms what to do with an existing file, passes the work to ExportDialog and reports the
 * returned ExportStatus. The Close button is only shown when floating; it notifies the listeners
 * registered through addActionListener.
 */
package com.eltelor.modules.dts.editor.exportmodule;

import com.eltelor.beans.dts.plugin.transferable.ConceptTransferable;
import com.eltelor.beans.dts.plugin.transferable.NamespaceTransferable;
import com.eltelor.beans.dts.plugin.transferable.SubsetTransferable;
import com.eltelor.beans.dts.plugin.transferable.VersionTransferable;
import com.eltelor.dts.client.common.ContentType;
import com.eltelor.dts.client.concept.DTSConcept;
import com.eltelor.dts.client.namespace.ContentVersion;
import com.eltelor.dts.client.namespace.Namespace;
import com.eltelor.dts.client.namespace.NamespaceType;
import com.eltelor.dts.common.subset.Subset;
import com.eltelor.modules.dts.editor.plugin.SimpleFileFilter;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.print.PrinterJob;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.TransferHandler;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

/**
 * The panel is its own ActionListener for the two destination radio buttons; the other buttons use
 * anonymous listeners.
 */
public class ExportPanel extends JPanel implements ActionListener
{
	//========================================================================================
	// PRIVATE MEMBERS
	//========================================================================================
	private static final String TITLE = "Drop Concept, Namespace (Version), or Subset (Version)";
	private static final boolean debug = false;
	// Components
	private JComboBox<String> profileCombo;
	private JTextField titleField;
	private JTextField fileField;
	private JRadioButton fileOption;
	private JRadioButton printOption;
	private JButton browseBtn;
	private JButton exportBtn;
	private JButton clearBtn;
	private JButton sortBtn;
	private JButton minimizeBtn;
	private JButton closeBtn;
	// Drop components
	private DropList dropList;
	// file chooser
	private JFileChooser chooser;
	private SimpleFileFilter exportFilter;
	/**
	 * Passed to ExportWell when minimizing and, at build time, decides whether the Close button is
	 * placed in the button panel.
	 */
	private boolean floating;
	//========================================================================================
	// CONSTRUCTORS
	//========================================================================================
	ExportPanel(boolean isFloating)
	{
		floating = isFloating;
		// Must run before updateProfiles, which reads and replaces the model of the combo created
		// here.
		initialize(isFloating);
		chooser = new JFileChooser();
		chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		// The chooser starts in the working directory of the process when that property is set.
		String dir = System.getProperty("user.dir");
		if (dir != null)
			chooser.setCurrentDirectory(new File(dir));
		// Accepts the same three extensions that doExport allows for a target file.
		exportFilter = new SimpleFileFilter(new String[]{"txt", "xls", "xlsx"}, "Text and Excel Files");
		// On this first call nothing is selected yet, so no earlier choice is restored.
		updateProfiles();
	}
	//========================================================================================
	// PACKAGE METHODS
	//========================================================================================
	void enablePanel(boolean enable)
	{
		profileCombo.setEnabled(enable);
		titleField.setEnabled(enable);
		fileField.setEnabled(enable);
		browseBtn.setEnabled(enable);
		fileOption.setEnabled(enable);
		printOption.setEnabled(enable);
		// Enabling makes the file option the selected destination, so doExport takes the file
		// branch unless the user switches to the printer.
		fileOption.setSelected(enable);
		// Export, Clear and Sort are not tied to the enable flag; they are recomputed from the
		// drop-list size.
		checkButtons();
	}
	String getSelectedProfile()
	{
		// Null when the profile list is empty.
		return (String)profileCombo.getSelectedItem();
	}
	void updateProfiles()
	{
		// The current name is remembered so that it can be reselected after the model is replaced.
		String selectedProfile = (String)profileCombo.getSelectedItem();
		profileCombo.setModel(new DefaultComboBoxModel<String>(ProfileManager.getProfileNames()));
		for (int i = 0; i < profileCombo.getItemCount(); i++)
		{
			// Matching is by name; if the old profile no longer exists, the selection the new
			// model starts with is kept.
			if (profileCombo.getItemAt(i).equals(selectedProfile))
			{
				profileCombo.setSelectedIndex(i);
				break;
			}
		}
	}
	//========================================================================================
	// PRIVATE METHODS
	//========================================================================================
	private void initialize(boolean isFloating)
	{
		setLayout(new GridBagLayout());
		setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		int row = 0;
		// profile combo
		add(new JLabel("Export Profile:"), new GridBagConstraints(0, row, 1, 1, 0.0, 0.0,
			GridBagConstraints.LINE_END, GridBagConstraints.NONE, new Insets(5, 5, 3, 2), 2, 2));
		profileCombo = new JComboBox<String>();
		add(profileCombo, new GridBagConstraints(1, row, 2, 1, 1.0, 0.0,
			GridBagConstraints.LINE_END, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 3, 5), 2, 2));
		// Each section takes the next grid row: profile, title, file, printer, drop list, buttons.
		++row;
		// title string
		add(new JLabel("Title String:"), new GridBagConstraints(0, row, 1, 1, 0.0, 0.0,
			GridBagConstraints.LINE_END, GridBagConstraints.NONE, new Insets(3, 5, 3, 2), 2, 2));
		titleField = new JTextField();
		add(titleField, new GridBagConstraints(1, row, 2, 1, 1.0, 0.0,
			GridBagConstraints.LINE_END, GridBagConstraints.HORIZONTAL, new Insets(3, 5, 3, 5), 2, 2));
		++row;
		// file option
		fileOption = new JRadioButton("Export to File:");
		fileOption.addActionListener(this);
		add(fileOption, new GridBagConstraints(0, row, 1, 1, 0.0, 0.0,
			GridBagConstraints.LINE_START, GridBagConstraints.NONE, new Insets(3, 5, 3, 2), 2, 2));
		fileField = new JTextField();
		add(fileField, new GridBagConstraints(1, row, 1, 1, 1.0, 0.0,
			GridBagConstraints.LINE_END, GridBagConstraints.HORIZONTAL, new Insets(3, 5, 3, 2), 2, 2));
		browseBtn = new JButton("Browse");
		browseBtn.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ae)
			{
				// "txt" is the extension appended when the chosen name has none.
				String name = getExportFile("txt");
				if (name != null)
					fileField.setText(name);
				// Focus goes back to the field even when the chooser was cancelled and the text is
				// unchanged.
				fileField.requestFocus();
			}
		});
		add(browseBtn, new GridBagConstraints(2, row, 1, 1, 0.0, 0.0,
			GridBagConstraints.LINE_END, GridBagConstraints.NONE, new Insets(3, 5, 3, 2), 2, 2));
		++row;
		// print option
		printOption = new JRadioButton("Export to Printer");
		printOption.addActionListener(this);
		add(printOption, new GridBagConstraints(0, row, 2, 1, 0.0, 0.0,
			GridBagConstraints.LINE_START, GridBagConstraints.NONE, new Insets(0, 5, 5, 5), 2, 2));
		++row;
		// The group makes file and printer mutually exclusive; doExport only checks printOption,
		// so any state without the printer selected exports to a file.
		ButtonGroup group = new ButtonGroup();
		group.add(fileOption);
		group.add(printOption);
		// drop panel
		add(getDropPanel(), new GridBagConstraints(0, row, 3, 1, 1.0, 1.0,
			GridBagConstraints.LINE_END, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 2, 2));
		// Row 5 is left empty; GridBagLayout gives a row without components no height, so the
		// buttons sit directly below the list.
		row += 2;
		// button panel
		add(getButtonPanel(isFloating), new GridBagConstraints(0, row, 3, 1, 1.0, 0.0,
			GridBagConstraints.LINE_END, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 2, 2));
		// Runs after getDropPanel has created dropList and getButtonPanel has created the buttons
		// that checkButtons touches.
		checkButtons();
	}
	private JComponent getDropPanel()
	{
		dropList = new DropList();
		// Adds, removes and content changes all recompute the button states, whether they come
		// from dropping, sorting or clearing.
		dropList.getModel().addListDataListener(new ListDataListener()
		{
			public void contentsChanged(ListDataEvent le)
			{
				checkButtons();
			}
			public void intervalAdded(ListDataEvent le)
			{
				checkButtons();
			}
			public void intervalRemoved(ListDataEvent le)
			{
				checkButtons();
			}
		});
		JScrollPane scroll = new JScrollPane(dropList);
		scroll.setBorder(BorderFactory.createTitledBorder(TITLE));
		return scroll;
	}
	private JPanel getButtonPanel(boolean isFloating)
	{
		JPanel panel = new JPanel();
		exportBtn = new JButton("Export");
		exportBtn.setToolTipText("Export entries");
		exportBtn.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ae)
			{
				doExport();
			}
		});
		panel.add(exportBtn);
		sortBtn = new JButton("Sort");
		sortBtn.setToolTipText("Sort entries alphabetically");
		sortBtn.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ae)
			{
				doSort();
			}
		});
		panel.add(sortBtn);
		clearBtn = new JButton("Clear");
		clearBtn.setToolTipText("Remove all entries");
		clearBtn.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ae)
			{
				doClear();
			}
		});
		panel.add(clearBtn);
		minimizeBtn = new JButton("Minimize");
		minimizeBtn.setToolTipText("Minimize panel to a well.");
		minimizeBtn.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ae)
			{
				doMinimize();
			}
		});
		panel.add(minimizeBtn);
		closeBtn = new JButton("Close");
		closeBtn.setToolTipText("Close Export Module");
		closeBtn.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ae)
			{
				fireActionEvent(ExportTabPanel.CLOSE_ID, ExportTabPanel.CLOSE_CMD);
			}
		});
		// The Close button is always created, but it is only added when the panel is floating.
		if (isFloating)
			panel.add(closeBtn);
		return panel;
	}
	private void checkButtons()
	{
		// Export and Clear need at least one entry and Sort needs two: with one entry, Export and
		// Clear are enabled and Sort is not.
		exportBtn.setEnabled(dropList.getModel().getSize() > 0);
		clearBtn.setEnabled(dropList.getModel().getSize() > 0);
		sortBtn.setEnabled(dropList.getModel().getSize() > 1);
	}
	public void actionPerformed(ActionEvent ae)
	{
		// Both radio buttons call this, so the file field and Browse are usable only while the
		// file destination is selected.
		boolean selected = fileOption.isSelected();
		fileField.setEnabled(selected);
		browseBtn.setEnabled(selected);
	}
	// button methods
	private void doSort()
	{
		dropList.sort();
	}
	private void doClear()
	{
		// Entries are removed only after the user confirms with OK; Cancel or closing the dialog
		// keeps them.
		if (JOptionPane.showConfirmDialog(this, "Are you sure you want to remove all drop list entries?",
			"Confirm Clear", JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION)
		{
			dropList.clearEntries();
		}
	}
	private void doMinimize()
	{
		// Only a floating panel hides its window; embedded, it would hide the editor's main window.
		ExportWell.showDialog(this, dropList, floating);
	}
	
	// export method
	private boolean doExport()
	{
		// check profile
		String profileName = (String)profileCombo.getSelectedItem();
		// The profile is read from the combo at the moment Export is pressed.
		if (profileName == null)
		{
			showErrorDialog("Export Error", "No export profile selected.");
			return false;
		}
		ExportStatus status;
		// export to printer
		String exportFile;
		if (printOption.isSelected())
		{
			// A null file name marks the print path; it decides further down which completion
			// dialog is shown.
			exportFile = null;
			// get printer job
			PrinterJob job = PrinterJob.getPrinterJob();
			// Cancelling the system print dialog ends the export before anything is sent to
			// ExportDialog.
			if (!job.printDialog()) // abort if dialog returns false
				return false;
			status = ExportDialog.showDialog(this, profileName, dropList, titleField.getText(), job);
		}
		else // export to file
		{
			exportFile = fileField.getText();
			// An empty field is rejected; the text is used as typed.
			if (exportFile.equals(""))
			{
				showErrorDialog("Export Error", "No export file specified.");
				return false;
			}
			// add extension if none given
			String ext = getFileExtension(exportFile);
			if (ext.equals(""))
			{
				exportFile += ".txt";
				fileField.setText(exportFile);
			}
			else if (!ext.equals("txt") && !ext.equals("xls") &&!ext.equals("xlsx"))
			{
				showErrorDialog("Export Error", "Invalid export file extension.");
				return false;
			}
			// if file exists and can't be written, abort
			boolean append = false;
			if (fileExists(exportFile))
			{
				// For an existing file, canWriteFile opens it for append; if that throws, the file
				// is treated as locked by another program.
				if (!canWriteFile(exportFile))
				{
					showErrorDialog("Export Error",
						"Export file is in use by another application.\nClose this file or select another.");
					return false;
				}
				else // check if file should be appended or rewritten
				{
					String[] options = {"Append", "Replace", "Cancel"};
					// The result is the index into options: 0 Append, 1 Replace, 2 Cancel. Cancel
					// is the default button.
					int result = JOptionPane.showOptionDialog(this,
						"Export file exists.\nSelect Append to add to this file, or Replace to rewrite.",
						"Export File Exists",
						JOptionPane.YES_NO_CANCEL_OPTION,
						JOptionPane.QUESTION_MESSAGE, null, options, options[2]);
					// Index 2 is "Cancel"; closing the dialog (-1) cancels too.
					if (result == 2 || result == JOptionPane.CLOSED_OPTION) // cancel
						return false;
					append = (result == 0); // true if append, else overwrite
				}
			}
			// export
			status = ExportDialog.showDialog(this, profileName, dropList, titleField.getText(), exportFile, append);
		}
		// determine message
		String mess;
		// A negative concept count from ExportDialog means an early stop; it is made positive for
		// the message, so -12 is reported as "Export interrupted" with 12 concepts.
		if (status.concepts < 0) // terminated early
		{
			mess = "Export interrupted";
			status.concepts = -status.concepts;
		}
		else
			mess = "Export completed";
		int errors = status.errors; // alias
		// Example: no errors gives "Export completed with no errors." and three errors give
		// "Export completed with 3 errors.".
		mess += " with " + (errors == 0 ? "no errors." : errors == 1 ? "1 error" : (errors + " errors.")) + "\n";
		// Singular only for exactly one: "1 Concept processed." but "0 Concepts processed.".
		mess += status.concepts + " Concept" + (status.concepts == 1 ? "" : "s") + " processed.\n";
		mess += status.rows + " row" + (status.rows == 1 ? "" : "s") + " written.";
		// Any error text in the status is added on its own line after the counts.
		if (status.error != null)
		{
			mess += "\n" + status.error;
		}
		// A printed export has no file to open, so it only gets an information dialog.
		if (exportFile == null) // printed
			JOptionPane.showMessageDialog(this, mess, "Export Completed", JOptionPane.INFORMATION_MESSAGE);
		else // export file
		{
			mess += "\nDo you wish to view the export file?";
			if (JOptionPane.showConfirmDialog(this, mess, "Export Completed",
				JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION)
			{
				try
				{
					// The Windows command shell's start command opens the file in its associated
					// program; the first quoted argument is taken as the window title, so the path
					// is not mistaken for it.
					String[] commands = new String[] {"cmd", "/c", "start", "\"ExportModule\"" ,exportFile};
					Runtime.getRuntime().exec(commands);
				}
				catch (Exception e)
				{
					// A failure to open the file is only printed; the export itself has already
					// finished.
					e.printStackTrace();
				}
			}
		}
		return true;
	}
	private void showErrorDialog(String title, String mess)
	{
		JOptionPane.showMessageDialog(this, mess, title, JOptionPane.ERROR_MESSAGE);
	}
	private boolean fileExists(String filen)
	{
		File file = new File(filen);
		return file.exists();
	}
	private String getFileExtension(String filen)
	{
		// The last dot of the file name (after the last '/' or '\\'), so "a.b.txt" yields "txt" and a
		// dot in a directory name is not taken as the extension.
		int sepIndex = Math.max(filen.lastIndexOf('/'), filen.lastIndexOf('\\'));
		int dotIndex = filen.lastIndexOf('.');
		// The dot must come after the first character of the file name and must not be its last
		// character: ".txt" gives "" (dotIndex 0 is not greater than sepIndex+1 = 0), "report."
		// gives "", and in "dir.v2/report" the dot comes before the separator, so it gives "".
		if (dotIndex > sepIndex + 1 && dotIndex < filen.length() - 1)
		{
			return filen.substring(dotIndex + 1).toLowerCase();
		}
		return "";
	}
	private boolean canWriteFile(String filen)
	{
		// try to open for append
		if (!fileExists(filen))
			return true;
		try
		{
			// Opening in append mode does not truncate an existing file, so this check leaves its
			// content untouched.
			FileOutputStream fileOut = new FileOutputStream(filen, true);
			fileOut.close();
			return true;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return false;
	}
	// Show file chooser dialog
	private String getExportFile(String defExt)
	{
		chooser.setDialogTitle("Select Export File");
		chooser.setFileFilter(exportFilter);
		// The chooser starts at whatever path is in the field, so browsing again begins from the
		// current choice.
		chooser.setSelectedFile(new File(fileField.getText()));
		int res = chooser.showDialog(this, "Export");
		if (res == JFileChooser.APPROVE_OPTION)
		{
			String name = chooser.getSelectedFile().getAbsolutePath();
			// Only a name without an extension gets the default one; names with any other
			// extension are returned unchanged and are checked later in doExport.
			if (getFileExtension(name).equals(""))
				name += "." + defExt;
			return name;
		}
		return null;
	}
	//========================================================================================
	// INNER CLASSES
	//========================================================================================
	private int value = 0;
	private JTextField valueField;
	private JRadioButton conceptBtn;
	private JRadioButton spaceBtn;
	private JRadioButton spaceVersionBtn;
	private JRadioButton subsetBtn;
	private JRadioButton subsetVersionBtn;
	private JPanel getDragPanel()
	{
		JPanel panel = new JPanel();
		valueField = new JTextField(10);
		valueField.setEditable(false);
		valueField.setDragEnabled(true);
		valueField.setTransferHandler(new DragTransferHandler());
		updateValue();
		panel.add(valueField);
		conceptBtn = new JRadioButton("C");
		panel.add(conceptBtn);
		spaceBtn = new JRadioButton("NS");
		panel.add(spaceBtn);
		spaceVersionBtn = new JRadioButton("NSV");
		panel.add(spaceVersionBtn);
		subsetBtn = new JRadioButton("SS");
		panel.add(subsetBtn);
		subsetVersionBtn = new JRadioButton("SSV");
		panel.add(subsetVersionBtn);
		ButtonGroup group = new ButtonGroup();
		group.add(conceptBtn);
		group.add(spaceBtn);
		group.add(spaceVersionBtn);
		group.add(subsetBtn);
		group.add(subsetVersionBtn);
		conceptBtn.setSelected(true);
		return panel;
	}
	private void updateValue()
	{
		valueField.setText("" + ++value);
	}
	class DragTransferHandler extends TransferHandler
	{
		public int getSourceActions(JComponent c)
		{
			return TransferHandler.COPY_OR_MOVE;
		}
		public Transferable createTransferable(JComponent c)
		{
			System.out.println("creating transferable");
			if (conceptBtn.isSelected())
			{
				DTSConcept con = new DTSConcept("Concept"+value, -1);
				return new ConceptTransferable(con);
			}
			else if (spaceBtn.isSelected())
			{
				Namespace space = new Namespace("Namespace"+value, -1, null, null, NamespaceType.THESAURUS, false, true);
				return new NamespaceTransferable(space);
			}
			else if (spaceVersionBtn.isSelected())
			{
				ContentVersion version = new ContentVersion("SpaceVersion"+value, -1, -1, ContentType.NAMESPACE, new Date());
				return new VersionTransferable(version);
			}
			else if (subsetBtn.isSelected())
			{
				Subset subset = new Subset(-1, "Subset"+value, null);
				return new SubsetTransferable(subset);
			}
			else if (subsetVersionBtn.isSelected())
			{
				ContentVersion version = new ContentVersion("SubsetVersion"+value, -1, -1, ContentType.SUBSET, new Date());
				return new VersionTransferable(version);
			}
			return null;
		}
		public void exportDone(JComponent c, Transferable t, int action)
		{
			updateValue();
		}
	}
	// ActionListener support
	private ArrayList<ActionListener> listeners = new ArrayList<ActionListener>();
	public void addActionListener(ActionListener al)
	{
		listeners.add(al);
	}
	public void removeActionListener(ActionListener al)
	{
		listeners.remove(al);
	}
	/**
	 * Each registered listener receives its own ActionEvent with this panel as source, in the
	 * order the listeners were added.
	 */
	private void fireActionEvent(int id, String mess)
	{
		for (ActionListener listener : listeners)
		{
			listener.actionPerformed(new ActionEvent(this, id, mess));
		}
	}
}
