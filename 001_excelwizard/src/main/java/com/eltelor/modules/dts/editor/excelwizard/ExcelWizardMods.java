/*
 * Wizard page where the user picks a reference namespace, sets the copy-and-insert-rows flag and
 * edits an ordered list of modifications held in an ExcelWizardModTable. starting fills these
 * controls from the shared "excelbean" wizard attribute. On a forward move, ending validates the
 * table, writes the namespace, flag and modifications back into that bean, then calls the bean's
 * initialize as a second check. The panel listens to its own combo box, buttons and table
 * selection, and button enablement follows the table's row count and selected row.
 */
package com.eltelor.modules.dts.editor.excelwizard;

import com.eltelor.dts.apelwizard.ApelWizard;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Panel to add/edit excel mods.
 */
public class ExcelWizardMods
    extends ExcelWizardPanel
    implements ActionListener, ListSelectionListener {

    /**
     * Its selected item becomes the bean's namespace on forward exit, and picking an item here
     * reloads the table empty, discarding any edited modifications.
     */
    private JComboBox spaces;
    private ExcelWizardModTable modTable;
    private JButton addButton;
    private JButton delButton;
    private JButton upButton;
    private JButton downButton;
    private JButton sortButton;
    private JCheckBox insertOption;


    public ExcelWizardMods(ApelWizard parent) {
	super(parent, "Excel Modifications");

	// Blank labels from the base add(String) act as vertical spacers in the Y-axis box layout.
	add(" ");

	//ref namespace
	JPanel spacePanel = new JPanel();
	spacePanel.setAlignmentX(JPanel.LEFT_ALIGNMENT);
	spacePanel.setLayout(new BoxLayout(spacePanel, BoxLayout.X_AXIS));
	JLabel label = new JLabel("Reference Namespace: ", SwingConstants.RIGHT);
	spacePanel.add(label);
	spaces = new JComboBox();
	spaces.addActionListener(this);
	spacePanel.add(spaces);
	spacePanel.add(Box.createHorizontalGlue());
	add(spacePanel);

	add(" ");

	//insert rows flag
	insertOption = new JCheckBox("Copy and insert lines on multiple attribute values.");
	add(insertOption);

	add(" ");

	modTable = new ExcelWizardModTable(this);
	modTable.getSelectionModel().addListSelectionListener(this);
	JScrollPane attrScroll = new JScrollPane(modTable);
	attrScroll.setAlignmentX(JScrollPane.LEFT_ALIGNMENT);
	add(attrScroll);

	JPanel buttonPanel = new JPanel(new FlowLayout());
	buttonPanel.setAlignmentX(JPanel.LEFT_ALIGNMENT);

	addButton = new JButton(" Add Mod ");
	addButton.addActionListener(this);
	// All buttons start disabled until updateButtons runs after starting has loaded the table.
	addButton.setEnabled(false);
	buttonPanel.add(addButton);

	upButton = new JButton(" Move Up ");
	upButton.addActionListener(this);
	upButton.setEnabled(false);
	buttonPanel.add(upButton);

	downButton = new JButton(" Move Down ");
	downButton.addActionListener(this);
	downButton.setEnabled(false);
	buttonPanel.add(downButton);

	delButton = new JButton(" Delete Mod ");
	delButton.addActionListener(this);
	delButton.setEnabled(false);
	buttonPanel.add(delButton);

	sortButton = new JButton(" Sort Mods ");
	sortButton.addActionListener(this);
	sortButton.setEnabled(false);
	buttonPanel.add(sortButton);

	add(buttonPanel);
    }


    /**
     * Always show Next.
     */
    public boolean showNext() {
	return true;
    }


    /**
     * Next panel is "finish or run" panel (or excel file name panel to run after edit).
     */
    public String getNextPanel() {
	// A non-empty "modfile" means an existing modification file is being edited; equals is called
	// on the attribute, so it must not be null.
	if (!getAttribute("modfile").equals("")) {
	    return "finishorrun"; //editting existing file
	}
	else {
	    setAttribute("run", "Y"); //editting new file
	    return "excelfile";
	}
    }


    /**
     * @return null
     */
    public String starting(boolean forward) {
	// The listener is off so that setModel and the selection changes below fire no event here,
	// which would otherwise reload the table empty and lose the bean's modifications.
	spaces.removeActionListener(this);

	// The namespace list is rebuilt only on forward entry; coming back keeps the existing model.
	if (forward) {
	    //set model while the action listener is removed
	    DefaultComboBoxModel model =
		new DefaultComboBoxModel(ExcelWizardDTSUtils.getNamespaceNames());
	    spaces.setModel(model);
	}

	ExcelBean bean = (ExcelBean)getAttribute("excelbean");
	String space = bean.getNamespace();

	if (space.equals("")) {
	    //new bean with no ref namespace yet
	    modTable.load(new ArrayList(), "");
	    // Index -1 leaves no namespace chosen, and actionPerformed ignores a negative index.
	    spaces.setSelectedIndex(-1);
	    insertOption.setSelected(true);
	}
	else {
	    spaces.getModel().setSelectedItem(space);
	    insertOption.setSelected(bean.getInsertRows());
	    modTable.load(bean.getModifications(), space);
	}

	spaces.addActionListener(this);
	updateButtons();

	//existing bean loaded in this panel: show a message for bad mods
	if (!space.equals("")) {
	    // Only an existing bean is checked; the dialog is deferred with invokeLater so it appears
	    // after starting returns.
	    final String err = modTable.validateFields();
	    if (!err.equals("")) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
			    JOptionPane.showMessageDialog(ExcelWizardMods.this,
			    err + "\n\nCorrect and re-save modification.",
			    "Modification Error", JOptionPane.ERROR_MESSAGE);
			}
		    });
	    }
	}

	return null;
    }


    /**
     * On forward, validate and set bean.
     */
    public boolean ending(int dir) {
	// Only direction 2 validates and saves; any other direction leaves the page with no checks.
	if (dir == 2) { //forward
	    //validate
	    String err;
	    // A non-empty string is the error text; returning false keeps the wizard on this page.
	    if (!(err = modTable.validateFields()).equals("")) {
		showErrorDialog("Modification Error", err);
		return false;
	    }

	    //set bean
	    ExcelBean bean = (ExcelBean)getAttribute("excelbean");
	    bean.setNamespace((String)spaces.getSelectedItem());
	    bean.setInsertRows(insertOption.isSelected());
	    // unload receives the namespace just stored on the bean, so the selected namespace must be
	    // set first.
	    bean.setModifications(modTable.unload(bean.getNamespace()));

	    //validate again against bean
	    try {
		// Any exception from initialize is shown by its message and blocks the move.
		bean.initialize();
	    }
	    catch (Exception e) {
		showErrorDialog("Modification Error", e.getMessage());
		return false;
	    }
	}
	return true;
    }


    public void actionPerformed(ActionEvent ae) {
	Object src = ae.getSource();

	if (src == spaces) {
	    if (spaces.getSelectedIndex() >= 0) {
		modTable.load(new ArrayList(), (String)spaces.getSelectedItem());
	    }
	}
	else if (src == addButton) {
	    modTable.insert();
	}
	else if (src == delButton) {
	    modTable.delete();
	}
	else if (src == upButton) {
	    modTable.up();
	}
	else if (src == downButton) {
	    modTable.down();
	}
	else if (src == sortButton) {
	    modTable.sort();
	}
	updateButtons();
    }


    private void updateButtons() {
	// Row 0 is never deletable or movable, so it acts as a fixed row. With 4 rows and row 1
	// selected: delete on, up off (1 > 1 fails), down on (1 < 3). With row 3 selected, down is
	// off.
	addButton.setEnabled(modTable.getRowCount() > 0);
	int row = modTable.getSelectedRow();
	delButton.setEnabled(row > 0);
	upButton.setEnabled(row > 1);
	downButton.setEnabled(row > 0 && row < (modTable.getRowCount() - 1));
	// Sort needs at least three rows, i.e. two or more beyond row 0.
	sortButton.setEnabled(modTable.getRowCount() > 2);
    }


    public void valueChanged(ListSelectionEvent lse) {
	// Adjusting events are skipped so buttons update once per settled selection.
	if (!lse.getValueIsAdjusting()) {
	    updateButtons();
	}
    }
}
