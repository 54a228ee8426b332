/*
 * Provides a Swing editor for named export profiles: a combo box picks a profile, the centre panel
 * edits its multiple-value mode, text delimiter, header flag and field table, and the bottom
 * buttons save, rename, copy, reload, delete or cancel. Loading goes from ProfileManager into an
 * ExportBean and then into the widgets (loadProfile), and saving goes back the other way
 * (unloadProfile). Three pieces of shared state drive everything: selectedProfileName ("" when
 * none), newProfileIdx (the combo index of an unsaved New profile, or -1) and modified.
 * checkButtons derives every button's enabled state from them, and each change to modified is
 * reported to registered listeners as a MODIFIED event.
 */
package com.eltelor.modules.dts.editor.exportmodule;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

//--------------------------------------------------------------------------------------------------------------------
public class ProfilePanel 		
	extends JPanel
	implements ActionListener, DocumentListener	
{
	/**
	 * Choosing a name here loads that profile through the action listener added in
	 * buildSelectPanel.
	 */
	private JComboBox<String> profileCombo;
	private ProfileFieldTable profileTable;
	
	private JRadioButton noBtn;
	private JRadioButton firstBtn;
	private JRadioButton microBtn;
	private JRadioButton multipleBtn;
	private JCheckBox headerBox;
	private JTextField microField;
	private JTextField delimField;
	
	private JButton newBtn; 
	private JButton saveBtn; 
	private JButton copyBtn; 
	private JButton renameBtn; 
	private JButton clearBtn; 
	private JButton upBtn; 
	private JButton downBtn; 
	private JButton cancelBtn; 
	private JButton removeBtn; 
	private JButton addBtn; 
	private JButton deleteBtn; 
	private JButton reloadBtn; 
	
	/**
	 * Empty string means no profile is loaded; it is never null after construction.
	 */
	private String selectedProfileName;
	/**
	 * Combo index where an unsaved name from New was inserted, or -1 when there is none; cancelNew
	 * removes that entry and doSave makes it permanent.
	 */
	private int newProfileIdx;
	/**
	 * True while the widgets hold edits not yet written; setModified is the only place that
	 * changes it, so buttons and listeners stay in step.
	 */
	private boolean modified;
	
	ProfilePanel() {
		initialize();
	}
	
	/**
	 * Enables the selector and New button, but always disables and blanks the editing fields,
	 * which also resets modified to false.
	 */
	void enablePanel(boolean b) {
		 profileCombo.setEnabled(b);
		 newBtn.setEnabled(b); 	
		 enableFields(false);
	}
	
	void load(String name) {
		// Ignored while there are unsaved edits so they are not silently replaced; otherwise
		// selecting the item makes the combo listener load it.
		if (modified) { return; }
		profileCombo.setSelectedItem(name);
	}
	
	void updateProfiles() {
		// Rebuilds the list from ProfileManager with nothing selected; setSelectedIndex(-1)
		// reaches the combo listener with a null name, which returns without loading.
		profileCombo.setModel(new DefaultComboBoxModel<String>(ProfileManager.getProfileNames()));
		profileCombo.setSelectedIndex(-1);
		selectedProfileName = "";
	}
	
	boolean isModified() {
		return(modified);
	}

	boolean isOkayToContinue(JComponent comp) {
		// Unmodified data can always be discarded; otherwise only a Yes answer returns true and No
		// or closing the dialog returns false.
		if (!modified) { return(true); }
		int response = JOptionPane.showConfirmDialog(comp, "Profile data has changed. Are you sure you want to discard this data?", 
				  "Profile Changed", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
		if (response == JOptionPane.YES_OPTION) { return(true); }
		return(false);
	}

	// ===================================================================================================================
    //                                              INITIALIZATION
    // ===================================================================================================================	

	private void initialize() {
		// The three builders must run before clearAll, because clearAll touches the table and
		// buttons they create.
		setLayout(new BorderLayout());
		add(buildSelectPanel(), BorderLayout.NORTH);
		add(buildProfilePanel(), BorderLayout.CENTER);
		add(buildProfileButtonPanel(), BorderLayout.SOUTH);
		clearAll();
	}
	
	private JPanel buildSelectPanel() {
		JPanel panel = new JPanel(new GridBagLayout());
		setBorder(BorderFactory.createEmptyBorder(5, 10, 10, 10));
		
		panel.add(new JLabel("Export Profile:"), new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.LINE_START, GridBagConstraints.NONE, new Insets(5,5,5,2), 2, 2));
		
		profileCombo = new JComboBox<String>();
		profileCombo.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				// Returning when the name equals selectedProfileName stops programmatic selections
				// (for example in doNew) from reloading the profile already shown.
				String name = (String) profileCombo.getSelectedItem();
				if ((name == null) || name.equals(selectedProfileName)) { return; }
				profileCombo.hidePopup();
				if (!isOkayToContinue(ProfilePanel.this)) { return; }
				// Any pending unsaved New entry is dropped before another profile loads, and this
				// runs only after the user has agreed to discard changes.
				cancelNew();			
				loadProfile(name);
			}
		});
		panel.add(profileCombo, new GridBagConstraints(1, 0, 3, 1, 1.0, 0.0, GridBagConstraints.LINE_END, GridBagConstraints.HORIZONTAL, new Insets(5,5,5,5), 2, 2));
		
		newBtn = new JButton("New");
		newBtn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				doNew();
			}
		});
		panel.add(newBtn, new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0, GridBagConstraints.LINE_END, GridBagConstraints.NONE, new Insets(5,5,5,5), 2, 2));
		
		return(panel);     
	}

	private JPanel buildProfilePanel() 
	{
		JPanel panel = new JPanel(new GridBagLayout());
		panel.setBorder(BorderFactory.createRaisedBevelBorder());

	    /*
	    
	    MULTIPLE ATTRIBUTE VALUES
	    
	    ( ) Export first only 
	    
	    ( ) Combine values with: _____
	    
	    ( ) Write multiple rows
	     */
	    
	    panel.add(new JLabel("Multiple Attribute Values:"), new GridBagConstraints(0, 1, 4, 1, 0.0, 0.0, GridBagConstraints.LINE_START, GridBagConstraints.NONE, new Insets(2,5,2,2), 2, 2));
	    
	    firstBtn = new JRadioButton("Export first only");
	    firstBtn.addActionListener(this);
	    panel.add(firstBtn, new GridBagConstraints(0, 2, 4, 1, 0.0, 0.0, GridBagConstraints.LINE_START, GridBagConstraints.HORIZONTAL, new Insets(0,15,2,2), 2, 2));
	    
	    microBtn = new JRadioButton("Combine values with:");
	    microBtn.addActionListener(this);
	    panel.add(microBtn, new GridBagConstraints(0, 3, 2, 1, 0.0, 0.0, GridBagConstraints.LINE_START, GridBagConstraints.HORIZONTAL, new Insets(0,15,2,2), 2, 2));
	    
	    // The text is set before the document listener is attached, so construction does not call
	    // setModified while the buttons read by checkButtons do not exist yet.
	    microField = new JTextField(5);
	    microField.setText(";");
	    microField.setEnabled(false);
	    microField.getDocument().addDocumentListener(this);
	    panel.add(microField, new GridBagConstraints(2, 3, 1, 1, 0.0, 0.0, GridBagConstraints.LINE_START, GridBagConstraints.HORIZONTAL, new Insets(0,2,2,2), 2, 2));
	    
	    multipleBtn = new JRadioButton("Write multiple rows");
	    multipleBtn.addActionListener(this);
	    panel.add(multipleBtn, new GridBagConstraints(0, 4, 4, 1, 0.0, 0.0, GridBagConstraints.LINE_START, GridBagConstraints.HORIZONTAL, new Insets(0,15,2,2), 2, 2));
	 
	    // hidden button so that no option appears selected
	    ButtonGroup group = new ButtonGroup();
	    // noBtn is grouped but never added to the panel; selecting it is how the panel shows no
	    // mode chosen.
	    noBtn = new JRadioButton("no");
	    group.add(noBtn);
	    group.add(firstBtn);
	    group.add(microBtn);
	    group.add(multipleBtn);
	    
	    // export delimiter 
	    panel.add(new JLabel("Text File Delimiter:"), new GridBagConstraints(0, 5, 1, 1, 0.0, 0.0, GridBagConstraints.LINE_START, GridBagConstraints.NONE, new Insets(2,5,2,2), 2, 2));
	    
	    // Same ordering as microField: the default text goes in before the listener, so it is not
	    // treated as an edit.
	    delimField = new JTextField(5);
	    delimField.setText("(tab)");
	    delimField.getDocument().addDocumentListener(this);
	    panel.add(delimField, new GridBagConstraints(1, 5, 1, 1, 0.0, 0.0, GridBagConstraints.LINE_START, GridBagConstraints.HORIZONTAL, new Insets(2,5,2,10), 2, 2));
	    
	    panel.add(new JLabel(""), new GridBagConstraints(2, 5, 1, 1, 0.0, 0.0, GridBagConstraints.LINE_START, GridBagConstraints.HORIZONTAL, new Insets(2,20,2,5), 2, 2));
	    
	    // headers 
	    headerBox = new JCheckBox("Export Header");
	    headerBox.addActionListener(this);
	    panel.add(headerBox, new GridBagConstraints(3, 5, 1, 1, 0.0, 0.0, GridBagConstraints.LINE_START, GridBagConstraints.HORIZONTAL, new Insets(2,5,2,2), 2, 2));
	    	    
	    // fields table 
	    panel.add(buildTablePanel(), new GridBagConstraints(0, 7, 5, 1, 1.0, 1.0, GridBagConstraints.LINE_START, GridBagConstraints.BOTH, new Insets(2,5,5,5), 2, 2));
		
	    // buttons 
		panel.add(buildEditButtonPanel(), new GridBagConstraints(0, 8, 5, 1, 1.0, 0.0, GridBagConstraints.LINE_START, GridBagConstraints.HORIZONTAL, new Insets(2,5,5,5), 2, 2));
	    
		return(panel);
	}
	
	/**
	 * Returns the panel to its empty state: fresh profile list, no selection, an empty table and
	 * no pending New profile.
	 */
	private void clearAll() {
		updateProfiles();
		selectedProfileName = ""; 
		profileTable.clear();
		newProfileIdx = -1;
		// Must come after the table is cleared, because enableFields(false) ends with
		// setModified(false) and so cancels any modified flag raised by the clearing.
		enableFields(false);
		checkButtons();
	}
	
	private JComponent buildTablePanel() {
		profileTable = new ProfileFieldTable(this);
		profileTable.getTableHeader().setReorderingAllowed(false);
		profileTable.getTableHeader().setResizingAllowed(false);
		profileTable.setAutoCreateRowSorter(false);
		profileTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent lse) {
				// Waits for the final selection event so that Up, Down and Remove are re-evaluated
				// once per selection change.
				if (!lse.getValueIsAdjusting()) { checkButtons(); }
			}
		});
		profileTable.getModel().addTableModelListener(new TableModelListener() {
			public void tableChanged(TableModelEvent tme) {
				// Any change to table data, including loads done by loadProfile, marks the profile
				// modified; loadProfile resets the flag afterwards.
				setModified(true);
			}
		});
		
		JScrollPane scroll = new JScrollPane(profileTable);
		scroll.setBorder(BorderFactory.createTitledBorder("Fields"));
		return(scroll);
	}
	
	private JPanel buildProfileButtonPanel() {
		JPanel panel = new JPanel();
		panel.setBorder(new EmptyBorder(5, 0, 0, 0));

		saveBtn = new JButton("Save");
		saveBtn.setToolTipText("Save this updated Profile");
		saveBtn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) { doSave(); }
		});
		panel.add(saveBtn);
		
		renameBtn = new JButton("Rename");
		renameBtn.setToolTipText("Rename this Profile");
		renameBtn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) { doRename(); }
		});
		panel.add(renameBtn);
		
		copyBtn = new JButton("Copy");
		copyBtn.setToolTipText("Copy this Profile to a new Profile");
		copyBtn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) { doCopy(); }
		});
		panel.add(copyBtn);
				
		reloadBtn = new JButton("Reload");
		reloadBtn.setToolTipText("Reload this Profile");
		reloadBtn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) { doReload(); }
		});
		panel.add(reloadBtn);
		
		deleteBtn = new JButton("Delete");
		deleteBtn.setToolTipText("Delete this Profile");
		deleteBtn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) { doDelete(); }
		});
		panel.add(deleteBtn);
				
		cancelBtn = new JButton("Cancel");
		cancelBtn.setToolTipText("Cancel editing this Profile");
		cancelBtn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) { doCancel(); }
		});
		panel.add(cancelBtn);

		return(panel);
	}
	
	private JPanel buildEditButtonPanel() 
	{
		JPanel panel = new JPanel();
		
		upBtn =  new JButton("Up");
		upBtn.setToolTipText("Move the selected field up one position");
		upBtn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) { doUp(); }
		});
		panel.add(upBtn);
				
		downBtn = new JButton("Down");
		downBtn.setToolTipText("Move the selected field down one position");
		downBtn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) { doDown(); }
		});
		panel.add(downBtn);
	    
	    addBtn = new JButton("Add");
	    addBtn.setToolTipText("Add a field to the Profile");
	    addBtn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) { doAdd(); }
		});
	    panel.add(addBtn);
	    
	    removeBtn = new JButton("Remove");
	    removeBtn.setToolTipText("Remove the selected field from the Profile");
	    removeBtn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) { doRemove(); }
		});
	    panel.add(removeBtn);
	    
	    clearBtn = new JButton("Clear");
	    clearBtn.setToolTipText("Remove all the fields in this Profile");
	    clearBtn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) { doClear(); }
		});
	    panel.add(clearBtn);
	    
		return(panel);		
	}
	
	private void enableFields(boolean b) {
		if (!b) {
			// The clearing below fires document events that set modified to true, so
			// setModified(false) has to come last to leave the panel unmodified.
			noBtn.setSelected(true);
			microField.setText("");
			delimField.setText("");
			headerBox.setSelected(false);
			setModified(false);
		}
		profileTable.enablePanel(b);
		
		firstBtn.setEnabled(b);
		microBtn.setEnabled(b);
		multipleBtn.setEnabled(b);
		// The combine-delimiter field stays editable only when the panel is enabled and "Combine
		// values with" is the selected mode.
		microField.setEnabled(b && microBtn.isSelected());
		delimField.setEnabled(b);
		headerBox.setEnabled(b);
	}
	
	private void checkButtons() {
		saveBtn.setEnabled(modified);
		// Copy and Rename work on the stored file, so they require a loaded profile with no
		// unsaved edits and no pending New entry.
		copyBtn.setEnabled(!selectedProfileName.equals("") && !modified && (newProfileIdx < 0));
		renameBtn.setEnabled(!selectedProfileName.equals("") && !modified && (newProfileIdx < 0));
		// Reload needs a stored version to go back to, so it is off for an unsaved New profile.
		reloadBtn.setEnabled(( modified && (newProfileIdx < 0)));
		clearBtn.setEnabled(!selectedProfileName.equals("")); 
		deleteBtn.setEnabled(!selectedProfileName.equals("") && (newProfileIdx < 0));
		cancelBtn.setEnabled(modified);
		
		int row = profileTable.getSelectedRow();
		int len = profileTable.getRowCount();
		// Worked example: with 3 rows and row 0 selected, Up is off and Down is on; with row 2
		// selected, Up is on and Down is off; with no selection (-1), Up, Down and Remove are all
		// off.
		upBtn.setEnabled(row > 0);
		downBtn.setEnabled((row >= 0) && (row < len-1));
		addBtn.setEnabled(!selectedProfileName.equals(""));
		removeBtn.setEnabled(row >= 0);
	}
	
	/**
	 * Shared by the three mode radio buttons and the header check box: any click marks the profile
	 * modified and re-evaluates whether the combine-delimiter field is editable.
	 */
	public void actionPerformed(ActionEvent ae) {
		setModified(ae.getSource() != noBtn);
		microField.setEnabled(microBtn.isSelected());
	}
	
	private void setModified(boolean b) {
		modified = b;
		checkButtons();
		// Notifies listeners on every change, including a reset to false, so they can follow the
		// flag.
		fireActionEvent(ExportTabPanel.MODIFIED_ID, ExportTabPanel.MODIFIED_CMD);
	}

	public void changedUpdate(DocumentEvent de) {
		setModified(true);
	}
	public void insertUpdate(DocumentEvent de) {
		setModified(true);
	}
	public void removeUpdate(DocumentEvent de) {
		setModified(true);
	}
	
	/**
	 * Fills every widget from a bean and enables editing; it ends unmodified even though the
	 * updates on the way fire document and table events.
	 */
	private void loadProfile(String name) 
	{
		ExportBean bean;
		// A profile added with New has no stored file yet, so it starts from a default bean
		// instead of reading from ProfileManager, with the panel's default delimiter.
		if (newProfileIdx >= 0) {
			// On the New path this default bean and its delimiter text are loaded instead of
			// anything from disk.
			bean = new ExportBean();
			bean.setDelimiter("(tab)");
		} else {
			try {
				bean = ProfileManager.readProfile(name);
			} catch (Exception e) {
				e.printStackTrace();
				// After a read failure the user sees the message and the panel falls back to an
				// empty default bean rather than leaving old values.
				showErrorDialog("Profile Load Error", e.getMessage());
				bean = new ExportBean();
			}
		}
		
		// Combine mode takes precedence over multiple rows; a bean with neither flag set shows as
		// "Export first only".
		if (bean.isMicroSyntax()) {
			microBtn.setSelected(true);
			microField.setEnabled(true);
			microField.setText(bean.getMicroDelimiter());
		} else if (bean.isMultipleRows()) {
			multipleBtn.setSelected(true);
			microField.setEnabled(false);
		} else {
			firstBtn.setSelected(true);
			microField.setEnabled(false);
		}
		delimField.setText(bean.getDelimiter());
		headerBox.setSelected(bean.isShowHeader());
		profileTable.load(bean.getFields());
		
		enableFields(true);
		// The name is set before setModified(false) so that checkButtons sees a loaded profile
		// when it computes the button states.
		selectedProfileName = name; 
		setModified(false);
	}
	
	/**
	 * Builds a new bean from the widgets, mirroring loadProfile: one of the three mode flags is
	 * set according to the selected radio button, and with none selected (noBtn) first-only is
	 * used.
	 */
	private ExportBean unloadProfile() {
		ExportBean bean = new ExportBean();
		if (microBtn.isSelected()) {
			bean.setMicroSyntax(true);
			bean.setMicroDelimiter(microField.getText());
		} else if (multipleBtn.isSelected()) {
			bean.setMultipleRows(true);
		} else {
			bean.setFirstOnly(true);
		}
		bean.setDelimiter(delimField.getText());
		bean.setShowHeader(headerBox.isSelected());
		bean.setFields(profileTable.unload());
		return(bean);
	}
	
	/**
	 * Returns "" when the profile is valid, otherwise newline-separated messages.
	 */
	private String validateProfile() {
		String err = "";
		if (microBtn.isSelected() && microField.getText().equals("")) {
			err += "\nMicro delimiter is required.";
		}
		err += profileTable.validateFields();
		// Each message is appended with a leading newline, so the first character is dropped; for
		// example "\nMicro delimiter is required." becomes "Micro delimiter is required.".
		return(err.equals("") ? "" : err.substring(1));	
	}
	
	private void doNew() 
	{
		if (!isOkayToContinue(this)) { return; }
		
		String name = JOptionPane.showInputDialog(this, "New Profile Name:", "New Profile", JOptionPane.QUESTION_MESSAGE);
		if ((name == null) || name.equals("")) { return; }
		
		// Uniqueness is checked before cancelNew, so a name matching the pending New entry is also
		// rejected.
		if (!isNameUnique(name, "New Profile")) { return; }
		cancelNew();
		
		// find the sorted insert position for the new name
		newProfileIdx = 0;
		// Finds the first entry that sorts after the new name, ignoring case. Example: with
		// "alpha" and "Gamma" in the list, "beta" stops at index 1, between them.
		while (newProfileIdx < profileCombo.getItemCount()) {
			if (profileCombo.getItemAt(newProfileIdx).compareToIgnoreCase(name) > 0) { break; }
			++newProfileIdx;
		}
		// Set before the selection change so that the combo listener sees the same name and does
		// not try to load it.
		selectedProfileName = name;
		
		((DefaultComboBoxModel<String>) profileCombo.getModel()).insertElementAt(name, newProfileIdx);
		profileCombo.setSelectedIndex(newProfileIdx);
		// newProfileIdx is already non-negative, so loadProfile takes its default-bean path;
		// setModified(true) afterwards turns on Save and Cancel, because the profile is not stored
		// yet.
		loadProfile(name);
		setModified(true); 
	}
	
	private boolean isNameUnique(String name, String title) 
	{
		// Names are compared ignoring case, so "Sales" and "sales" clash. An empty title checks
		// without showing a dialog.
		for (int i=0; i<profileCombo.getItemCount(); i++) {
			if (name.equalsIgnoreCase(profileCombo.getModel().getElementAt(i))) {
				if (!title.equals("")) {
					JOptionPane.showMessageDialog(this, "Profile '" + name + "' is already present.", title, JOptionPane.ERROR_MESSAGE);
				}
				return(false);
			}
		}
		return(true);
	}
	
	private void cancelNew() 
	{
		// Does nothing unless a New entry is pending; the index is cleared before the entry is
		// removed, so any combo event raised by the removal sees no pending New profile.
		if (newProfileIdx >= 0) {
			setModified(false);
			int idx = newProfileIdx;
			newProfileIdx = -1;	
			profileCombo.removeItemAt(idx);		
		}
	}
	
	private void doSave() 
	{
		String err;
		// Nothing is written unless validation passes.
		if (!(err = validateProfile()).equals("")) {
			showErrorDialog("Field Error", err);
			return;
		}
		try {
			ProfileManager.writeProfile(selectedProfileName, unloadProfile());
		} catch (Exception e) {
			showErrorDialog("Profile Save Error", e.getMessage());
			// On a write failure the panel stays modified and any pending New entry is kept, so
			// the user can correct and save again.
			return;
		}
		// A saved New profile now exists on disk, so its combo entry is no longer pending.
		newProfileIdx = -1;
		setModified(false);
		// The PROFILE event tells listeners that the stored set of profiles has changed.
		fireActionEvent(ExportTabPanel.PROFILE_ID, ExportTabPanel.PROFILE_CMD);
	}
	
	private void doDelete() 
	{
		int response = JOptionPane.showConfirmDialog(this, 
				"Are you sure you want to delete Profile '" + selectedProfileName + "'?", 
				"Confirm Delete", JOptionPane.OK_CANCEL_OPTION);
		if (response != JOptionPane.OK_OPTION) { return; }
		
		try {
			ProfileManager.deleteProfile(selectedProfileName);
			// clearAll rebuilds the list from ProfileManager, so the deleted name disappears and
			// nothing stays selected.
			clearAll();
			fireActionEvent(ExportTabPanel.PROFILE_ID, ExportTabPanel.PROFILE_CMD);
		} catch (Exception e) {
			e.printStackTrace();
			showErrorDialog("Profile Delete Error", e.getMessage());
		}
	}
	
	private void doCopy() 
	{		
		String name = JOptionPane.showInputDialog(this, 
				"Copy Profile '" + selectedProfileName + "' to new Profile:", 
				"Copy Profile", JOptionPane.QUESTION_MESSAGE);
		if ((name == null) || name.equals("")) { return; }
		
		if (!isNameUnique(name, "Copy Profile")) { return; }
		cancelNew();
		
		try {
			ProfileManager.copyProfile(selectedProfileName, name);
			clearAll();
			// After clearAll selectedProfileName is "", so selecting the copy fires the combo
			// listener, which loads the copy from disk.
			profileCombo.setSelectedItem(name);
			fireActionEvent(ExportTabPanel.PROFILE_ID, ExportTabPanel.PROFILE_CMD);
		} catch (Exception e) {
			e.printStackTrace();
			showErrorDialog("Profile Copy Error", e.getMessage());
		}
	} 
	
	private void doRename() 
	{
		String name = JOptionPane.showInputDialog(this, 
				"Rename Profile '" + selectedProfileName + "' to Profile:", 
				"Rename Profile", JOptionPane.QUESTION_MESSAGE);
		if ((name == null) || name.equals("")) { return; }
		
		if (!isNameUnique(name, "Rename Profile")) { return; }
		cancelNew();
		
		try {
			ProfileManager.renameProfile(selectedProfileName, name);
			clearAll();
			// The list is rebuilt and the new name selected, which makes the combo listener load
			// the renamed profile.
			profileCombo.setSelectedItem(name);
			fireActionEvent(ExportTabPanel.PROFILE_ID, ExportTabPanel.PROFILE_CMD);
		} catch (Exception e) {
			e.printStackTrace();
			showErrorDialog("Profile Rename Error", e.getMessage());
		}
	}
	
	private void doReload() {
		if (!isOkayToContinue(this)) { return; }
		// Reloads the stored version of the current selection and resets modified to false.
		loadProfile((String) profileCombo.getSelectedItem());
	}
	
	private void doClear() {
		int response = JOptionPane.showConfirmDialog(this, "Are you sure you want to remove all Profile fields?", "Confirm Clear", JOptionPane.OK_CANCEL_OPTION);
		if (response != JOptionPane.OK_OPTION) { return; }	
		profileTable.clear();
		// Set explicitly so that Save becomes available even when the table emits no change event,
		// for example when it was already empty.
		setModified(true);
	}
	
	private void doCancel() 
	{
		// Returns to the empty state without touching stored data. The null selection reaches the
		// combo listener, which returns at once because the name is null.
		if (!isOkayToContinue(this)) { return; }
		cancelNew();
		profileTable.clear();
		enableFields(false);
		selectedProfileName = "";
		profileCombo.setSelectedItem(null);
		checkButtons();
	}
	
	private void doUp() {
		// The table does the moving; the resulting model and selection events update modified and
		// the buttons through the listeners added in buildTablePanel.
		profileTable.up();
	}
	
	private void doDown() {
		profileTable.down();
	}
	
	private void doRemove() {
		profileTable.delete();
	}
	
	private void doAdd() {
		profileTable.insert();
	}
	
	private void showErrorDialog(String title, String mess) {
		JOptionPane.showMessageDialog(this, mess, title, JOptionPane.ERROR_MESSAGE);			
	}
	
	// ===================================================================================================================
    //                                              EVENTS
    // ===================================================================================================================
	private ArrayList<ActionListener> listeners = new ArrayList<ActionListener>();
	
	public void addActionListener(ActionListener al) {
		listeners.add(al);
	}
	public void removeActionListener(ActionListener al) {
		listeners.remove(al);
	}
	
	/**
	 * Every registered listener gets its own event with this panel as the source, and the id and
	 * command say whether the data was modified or the stored profiles changed.
	 */
	private void fireActionEvent(int id, String mess) {
		for (ActionListener listener : listeners) {
			listener.actionPerformed(new ActionEvent(this, id, mess));
		}
	}
}
//--------------------------------------------------------------------------------------------------------------------
