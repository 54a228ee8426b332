/*
 * Searches the owner panel's viewTable for rows whose cell in one chosen column matches a wildcard
 * value, in a dialog that stays open beside the table. load fills the column combo from the
 * current attributes. The buttons and Enter in the value field go through actionPerformed to
 * findNext or findAll, which locate the column by header text, build a pattern with getPattern and
 * test cells through matches. Results change the table's row selection and scroll it, and a short
 * message goes into status.
 */
package com.eltelor.modules.dts.editor.tableviewer;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.regex.Pattern;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.table.TableColumnModel;

/**
 *  Internal Table Viewer class; non-modal dialog finding table rows by a value.
 *     The value is matched, ignoring case, against the cells of the chosen column
 *     ("*" matches any characters; without "*" a cell containing the value matches).
 *     Find Next selects the next matching row after the selection, wrapping round;
 *     Find All selects every matching row.
 */
class TableViewerFindDialog extends JDialog implements ActionListener {
	TableViewerTablePanel owner;
	JComboBox columnCombo;
	JTextField valueField;
	JButton nextButton;
	JButton allButton;
	JButton closeButton;
	JLabel status;

	TableViewerFindDialog(TableViewerTablePanel owner) {
		super(SwingUtilities.getWindowAncestor(owner), "Find", Dialog.ModalityType.MODELESS);
		this.owner = owner;
		JPanel panel = new JPanel(new GridBagLayout());
		panel.setBorder(new EmptyBorder(10,10,10,10));
		GridBagConstraints gc = new GridBagConstraints();
		gc.anchor = GridBagConstraints.WEST;
		gc.fill   = GridBagConstraints.HORIZONTAL;
		gc.insets = new Insets(3,3,3,3);
		gc.gridx  = 0;
		gc.gridy  = 0;
		panel.add(new JLabel("Column:", JLabel.RIGHT), gc);
		gc.gridx++;
		gc.weightx = 1;
		columnCombo = new JComboBox();
		panel.add(columnCombo, gc);
		gc.gridx  = 0;
		gc.gridy++;
		gc.weightx = 0;
		panel.add(new JLabel("Value:", JLabel.RIGHT), gc);
		gc.gridx++;
		gc.weightx = 1;
		valueField = new JTextField(20);
		valueField.addActionListener(this);
		panel.add(valueField, gc);
		gc.gridx  = 0;
		gc.gridy++;
		gc.gridwidth = 2;
		status = new JLabel(" ");
		panel.add(status, gc);
		gc.gridy++;
		JPanel buttonPanel = new JPanel();
		nextButton = new JButton("Find Next");
		nextButton.addActionListener(this);
		buttonPanel.add(nextButton);
		allButton = new JButton("Find All");
		allButton.addActionListener(this);
		buttonPanel.add(allButton);
		closeButton = new JButton("Close");
		closeButton.addActionListener(this);
		buttonPanel.add(closeButton);
		panel.add(buttonPanel, gc);
		getContentPane().add(panel, BorderLayout.CENTER);
		pack();
		setLocationRelativeTo(owner);
	}

	/**
	 *  Loads the column choices; attrs[0] is the concept column and is skipped.
	 */
	void load(TableViewerAttribute[] attrs) {
		Object sel = columnCombo.getSelectedItem();
		columnCombo.removeAllItems();
		// Starting at 1 skips the concept column; each item is the attribute's toString, the same
		// text getViewColumn compares against column headers.
		for ( int i = 1; attrs != null && i < attrs.length; i++ ) {
			columnCombo.addItem(attrs[i].toString());
		}
		// Reselects the previously chosen column by its label after the list is rebuilt.
		if ( sel != null ) columnCombo.setSelectedItem(sel);
		status.setText(" ");
	}

	public void actionPerformed(ActionEvent ae) {
		Object src = ae.getSource();
		if ( src == closeButton ) {
			setVisible(false);
		} else if ( src == allButton ) {
			int n = findAll();
			status.setText(n + " row" + (n == 1 ? "" : "s") + " found.");
		} else {
			// Any other source, including Enter in the value field, means Find Next; the row is
			// reported 1-based.
			int row = findNext();
			status.setText(row < 0 ? "Not found." : "Row " + (row + 1) + ".");
		}
	}

	/** The view column showing the chosen attribute, or -1. */
	private int getViewColumn() {
		Object label = columnCombo.getSelectedItem();
		TableColumnModel cm = owner.viewTable.getColumnModel();
		// Searches the view's column model, so a column moved by the user is still found; gives -1
		// when nothing is selected or no header equals the label.
		for ( int col = 0; label != null && col < cm.getColumnCount(); col++ ) {
			if ( label.equals(cm.getColumn(col).getHeaderValue()) ) return col;
		}
		return -1;
	}

	private boolean matches(int row, int col, Pattern p) {
		Object v = owner.viewTable.getValueAt(row, col);
		// The whole cell text must fit the pattern; null cells never match.
		return v != null && p.matcher(v.toString()).matches();
	}

	private Pattern getPattern() {
		String s = valueField.getText().trim();
		// Without a star the value is wrapped in stars, making it a substring search.
		if ( s.indexOf('*') < 0 ) s = "*" + s + "*";
		StringBuffer re = new StringBuffer();
		// The -1 limit keeps empty leading and trailing parts, so a star at either end still
		// becomes .*, and quoting each part keeps regex characters literal. Example: a*b gives
		// \Qa\E.*\Qb\E, which matches AxB but not xab; an empty value becomes ** and matches any
		// non-null cell.
		String[] parts = s.split("\\*", -1);
		for ( int i = 0; i < parts.length; i++ ) {
			if ( i > 0 ) re.append(".*");
			re.append(Pattern.quote(parts[i]));
		}
		// DOTALL lets a star span line breaks inside a cell.
		return Pattern.compile(re.toString(), Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	}

	/**
	 *  Selects the next matching row after the selected one and scrolls to it.
	 *
	 *@return    the row, or -1 when none matches
	 */
	int findNext() {
		int col = getViewColumn();
		int n = owner.viewTable.getRowCount();
		if ( col < 0 || n == 0 ) return -1;
		Pattern p = getPattern();
		// Lead selection index; -1 when nothing is selected, so the search starts at row 0.
		int start = owner.viewTable.getSelectionModel().getLeadSelectionIndex();
		for ( int i = 1; i <= n; i++ ) {
			// Example: with 5 rows and row 3 selected the rows tried are 4, 0, 1, 2 and last 3
			// itself.
			int row = ((start < 0 ? -1 : start) + i) % n;
			if ( matches(row, col, p) ) {
				owner.viewTable.setRowSelectionInterval(row, row);
				// Selects across every column so the whole row is highlighted.
				owner.viewTable.setColumnSelectionInterval(0, owner.viewTable.getColumnCount() - 1);
				owner.viewTable.scrollRectToVisible(owner.viewTable.getCellRect(row, col, true));
				return row;
			}
		}
		return -1;
	}

	/**
	 *  Selects every matching row.
	 *
	 *@return    the number of rows found
	 */
	int findAll() {
		int col = getViewColumn();
		int n = owner.viewTable.getRowCount();
		// The selection is cleared before the column check, so an unknown column also leaves
		// nothing selected.
		owner.viewTable.clearSelection();
		if ( col < 0 ) return 0;
		Pattern p = getPattern();
		int found = 0;
		for ( int row = 0; row < n; row++ ) {
			if ( matches(row, col, p) ) {
				if ( found++ == 0 ) {
					owner.viewTable.scrollRectToVisible(owner.viewTable.getCellRect(row, col, true));
				}
				// Each match is added to the selection, so how many stay selected depends on the
				// table's selection mode.
				owner.viewTable.addRowSelectionInterval(row, row);
			}
		}
		if ( found > 0 ) {
			owner.viewTable.setColumnSelectionInterval(0, owner.viewTable.getColumnCount() - 1);
		}
		return found;
	}
}
