package com.eltelor.modules.dts.editor.tableviewer;

import com.eltelor.apps.dts.editor.modules.DTSEditorModuleMgr;
import com.eltelor.beans.dts.plugin.DTSAppManager;
import com.eltelor.dts.client.DTSQuery;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

/**
 *  Panel for selecting a director used in Table Viewer from a combo box,
 *     and opening or loading the table for it.
 *     Subclasses supply the label, the director names and the table loading.
 */
public class TableViewerDirectorPanel extends JPanel implements ActionListener{
	/**
	 * LOAD and OPEN are bit flags in the constructor's options and also values of activeFunction.
	 */
	static final int INACTIVE=0;
	static final int LOAD=1;
	static final int OPEN=2;
	
	protected static final String SELECT="- Select -";
	protected static final Cursor busyCursor = new Cursor(Cursor.WAIT_CURSOR);
	protected static final Cursor defCursor  = new Cursor(Cursor.DEFAULT_CURSOR);

	TableViewerTablePanel tablePanel;
	DTSEditorModuleMgr moduleMgr;
	DTSQuery queryMgr;
	int activeFunction;
	String activeName;

	JComboBox combo;
	JButton loadButton;
	JButton openButton;
	/**
	 *  Construct the panel; options is a bit mask of LOAD and OPEN
	 *  selecting which buttons are shown
	 */
	TableViewerDirectorPanel(DTSEditorModuleMgr mgr, TableViewerTablePanel tpanel, int options) {
		super(new BorderLayout());
		tablePanel   = tpanel;
		moduleMgr    = mgr;
		queryMgr     = DTSAppManager.getQuery();
		activeName   = null; //nothing active by default
		activeFunction=INACTIVE;

		setBorder(new EmptyBorder(10,5,5,5));

		//label, combobox, buttons
		JPanel panel = new JPanel();
		GridBagLayout gb = new GridBagLayout();
		panel.setLayout(gb);
		GridBagConstraints gc = new GridBagConstraints();
		gc.anchor  = GridBagConstraints.WEST;
		gc.fill    = GridBagConstraints.BOTH;
		gc.gridwidth = 1;
		gc.gridheight= 1;
		gc.gridx   = 0;
		gc.gridy   = 0;
		gc.weightx = 0;
		gc.weighty = 0;
		gc.insets  = new Insets(0,5,5,5);
		JLabel label = new JLabel(getDirectorLabel()+":", JLabel.RIGHT);
		panel.add(label, gc);
		//Director combo
		gc.gridx++;
		gc.gridy=0;
		gc.weightx = 1;
		combo = new JComboBox();
		combo.setEditable(false);
		combo.setMaximumRowCount(15);
		combo.addActionListener(this);
		panel.add(combo,gc);
		// "Open" button
		gc.gridx++;
		gc.weightx=0;
		// Without OPEN the button stays as a blank, borderless placeholder, so the layout keeps
		// its shape.
		openButton = new JButton(((options&OPEN)>0)?" Open ":"           ");
		if((options&OPEN)>0) {
			openButton.setToolTipText("Click to open the table with no concepts.");
			openButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent ae) {
					if( okayToContinue(OPEN))
						load((String)combo.getSelectedItem(), OPEN);
				}});
		}
		// Buttons stay disabled until actionPerformed sees a real director selected.
		openButton.setEnabled(false);
		openButton.setBorderPainted( (options&OPEN)>0 );
		openButton.setContentAreaFilled( (options&OPEN)>0 );
		panel.add(openButton,gc);
		// "Load" button
		gc.gridx++;
		loadButton = new JButton(((options&LOAD)>0)?" Load ":"");
		if((options&LOAD)>0) {
			loadButton.setToolTipText("Click to load the table with all "+getDirectorLabel()+" concepts.");
			loadButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent ae) {
					if( okayToContinue(LOAD))
						load((String)combo.getSelectedItem(), LOAD);
				}});
		}
		loadButton.setEnabled(false);
		loadButton.setBorderPainted( (options&LOAD)>0 );
		loadButton.setContentAreaFilled( (options&LOAD)>0 );
		panel.add(loadButton,gc);

		add(panel, BorderLayout.CENTER);
	}
	/**
	 *  Internal method to invoke table load functionality
	 */
	private void load(String name, int func) {
		// On failure the table panel is re-enabled and activeName becomes "" rather than null.
		if(loadTable(name, func)) {
			activeName=name;
			activeFunction=func;
		} else {
			tablePanel.enableModule(true);
			activeName="";
			activeFunction=INACTIVE;
		}
		tablePanel.setTitle();
	}

	/**
	 *  Prompt the user for confirmation before (re)loading data
	 *    to a populated table
	 */
	protected boolean okayToContinue(int func) {
		// Asks only when the table already holds data; "No" or closing the dialog cancels.
		if( tablePanel.isLoaded()) {
			Window win = SwingUtilities.getWindowAncestor( this );
			int opt = JOptionPane.showConfirmDialog(win,
											"Are you sure you want to "+
											((func==LOAD)?"overwrite":"clear")+
											" existing table data?",
											"Table Viewer", JOptionPane.YES_NO_OPTION);
			if(opt!=JOptionPane.YES_OPTION) return false;
		}
		return true;
	}

	public int getActiveFunction() {
		return activeFunction;
	}
	public String getActiveName() {
		return activeName;
	}

	/**
	 *  Enable/disable the panel; load or clear the directors in this panel
	 */
	void enableModule(boolean enable) {
		if(enable) {
			loadKeyCombo();
		} else {
			((DefaultComboBoxModel)combo.getModel()).removeAllElements();
		}
		openButton.setEnabled(false);
		loadButton.setEnabled(false);
	}
	/**
	 *  Reload the director names into the combo
	 */
	protected void loadKeyCombo() {
		this.loadKeyCombo("", "");
	}
	/**
	 *  Reload the director names into the combo, keeping the selection;
	 *  a selected oldName is replaced by newName
	 */
	protected void loadKeyCombo(String oldName, String newName) {
		String key = (String)combo.getSelectedItem();
		// Compared by value: a reload selects the new model's copy of the name.
		boolean active = (key!=null && key.equals(activeName));
		// A newName of "" marks the selected director as deleted, handled below.
		if(key!=null && key.equals(oldName))
			key = newName;
		//build combo items from director names
		combo.removeActionListener(this);
		String[] vals = getDirectorNames();
		DefaultComboBoxModel model;
		// SELECT is index 0 only when there are names; otherwise the model is empty.
		if(vals.length!=0) {
			String[] options = new String[vals.length+1];
			options[0] = SELECT;
			for(int i=0; i<vals.length;i++)
				options[i+1]=vals[i];
			model = new DefaultComboBoxModel(options);
		} else {
			model = new DefaultComboBoxModel();
		}
		combo.setModel(model);

		if(key==null) { //ignore - nothing was selected.
			// Selects SELECT, or nothing (-1) when the combo is empty.
			combo.setSelectedIndex(combo.getItemCount()==0?-1:0);
		} else if(key.equals("")) {//was selected, but has been deleted
			if(active) {
				moduleMgr.showErrorMessage(
					getDirectorLabel()+" '"+oldName+ "' has been deleted. Table will be reset.");
				tablePanel.enableModule(true);
				activeName=""; //director has been removed
				activeFunction=INACTIVE;
				openButton.setEnabled(false);
				loadButton.setEnabled(false);
			}
			combo.setSelectedIndex(combo.getItemCount()==0?-1:0);
		} else {//reset combo item, and activeName if needed
			combo.setSelectedItem(key);
			if(active) activeName=key;
		}

		tablePanel.setTitle();
		combo.addActionListener(this);
		// The buttons follow the selection, which may have fallen back to SELECT.
		actionPerformed(null);
	}
	public void actionPerformed(ActionEvent ae) {
		// Index 0 is SELECT and -1 is empty, so the buttons enable only for a real director.
		boolean hasSelection = (combo.getSelectedIndex()>0);
		openButton.setEnabled(hasSelection);
		loadButton.setEnabled(hasSelection);
	}

	/**
	 *  Display label for the director type
	 */
	protected String getDirectorLabel() {
		return "Director"; //default
	}
	/**
	 *  Get a list of identifiers used to distinguish directors
	 *    (a null list) should never be returned
	 */
	protected String[] getDirectorNames() {
		return new String[0]; //default
	}

	/**
	 *  Invoke functionality for loading table data
	 *    using director for load/refresh
	 */
	protected boolean loadTable(String name, int func) {
		return false; //default
	}
}
