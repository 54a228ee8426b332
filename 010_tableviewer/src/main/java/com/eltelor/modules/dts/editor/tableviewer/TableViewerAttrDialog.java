/*
 * Lets the user pick one column attribute in a modal dialog and turns the pick into a
 * TableViewerAttribute. showDialog asks getEntries for the choices of the director's active
 * namespace, builds the dialog over them and blocks in setVisible until OK or Cancel disposes it.
 * actionPerformed leaves the new attribute in result, which showDialog then returns. The display
 * combo only matters for role and association entries, and updateButtons keeps it and the OK
 * button in step with the list selection.
 */
package com.eltelor.modules.dts.editor.tableviewer;

import com.eltelor.beans.dts.plugin.DTSAppManager;
import com.eltelor.dts.client.DTSQuery;
import com.eltelor.dts.client.common.DTSObject;
import com.eltelor.dts.client.namespace.Namespace;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.apache.log4j.Category;

/**
 *  Internal Table Viewer class; modal dialog choosing the attribute of a new column:
 *     a concept attribute, or a property, role, association or inverse association type
 *     of the active namespace; for roles and associations also the attribute of the
 *     target concept shown (Name, Code or ID).
 */
class TableViewerAttrDialog extends JDialog implements ActionListener {
	/** One choice of the list: its kind and its label without display attribute. */
	static class Entry {
		/**
		 * One of the TableViewerAttribute kind constants, BASIC through INVERSE_ASSOCIATION; it
		 * decides both the list text and how OK turns the name into a label.
		 */
		int kind;
		/**
		 * For BASIC a concept attribute such as Name; otherwise the type name followed by its
		 * namespace in brackets, e.g. Part Of[Core], the form the TableViewerAttribute constructor
		 * parses back.
		 */
		String name;
		Entry(int kind, String name) {
			this.kind = kind;
			this.name = name;
		}
		public String toString() {
			switch (kind) {
				case TableViewerAttribute.PROPERTY: return "Property: " + name;
				case TableViewerAttribute.ROLE: return "Role: " + name;
				case TableViewerAttribute.ASSOCIATION: return "Association: " + name;
				case TableViewerAttribute.INVERSE_ASSOCIATION: return "Inverse Association: " + name;
			}
			// Reached for BASIC and for any kind not listed above.
			return "Concept: " + name;
		}
	}

	JList list;
	JComboBox displayCombo;
	JButton okButton;
	JButton cancelButton;
	/**
	 * Stays null unless OK is pressed with a selection, so Cancel and closing the window both give
	 * null.
	 */
	TableViewerAttribute result = null;

	private TableViewerAttrDialog(Window owner, Vector<Entry> entries) {
		super(owner, "Add Column", Dialog.ModalityType.APPLICATION_MODAL);
		JPanel panel = new JPanel(new BorderLayout(5,5));
		panel.setBorder(new EmptyBorder(10,10,10,10));
		panel.add(new JLabel("Attribute:"), BorderLayout.NORTH);
		list = new JList(entries);
		list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		list.setVisibleRowCount(12);
		list.addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent lse) {
				updateButtons();
			}
		});
		list.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				// A double-click acts as OK, but only while a row is selected.
				if ( e.getClickCount() == 2 && okButton.isEnabled() ) okButton.doClick();
			}
		});
		panel.add(new JScrollPane(list), BorderLayout.CENTER);
		JPanel south = new JPanel(new BorderLayout());
		JPanel dispPanel = new JPanel();
		dispPanel.add(new JLabel("Show target concept's:"));
		displayCombo = new JComboBox(TableViewerAttribute.DISPLAY_ATTRIBUTES);
		dispPanel.add(displayCombo);
		south.add(dispPanel, BorderLayout.NORTH);
		JPanel buttonPanel = new JPanel();
		okButton = new JButton(" OK ");
		okButton.addActionListener(this);
		buttonPanel.add(okButton);
		cancelButton = new JButton(" Cancel ");
		cancelButton.addActionListener(this);
		buttonPanel.add(cancelButton);
		south.add(buttonPanel, BorderLayout.SOUTH);
		panel.add(south, BorderLayout.SOUTH);
		setContentPane(panel);
		// Enter anywhere in the dialog presses OK.
		getRootPane().setDefaultButton(okButton);
		// Run once so OK and the combo start disabled, as nothing is selected yet.
		updateButtons();
		pack();
		setLocationRelativeTo(owner);
	}

	private void updateButtons() {
		Entry e = (Entry) list.getSelectedValue();
		okButton.setEnabled(e != null);
		// kind >= ROLE covers role, association and inverse association, the kinds whose label
		// carries a target concept attribute.
		displayCombo.setEnabled(e != null && e.kind >= TableViewerAttribute.ROLE);
	}

	public void actionPerformed(ActionEvent ae) {
		if ( ae.getSource() == okButton ) {
			Entry e = (Entry) list.getSelectedValue();
			if ( e == null ) return;
			// Example: an inverse association entry Part Of[Core] with Code chosen gives the label
			// [Inv]Part Of[Core]->Code.
			String label = (e.kind == TableViewerAttribute.BASIC) ? e.name
				: TableViewerAttribute.buildLabel(e.kind, e.name, (String) displayCombo.getSelectedItem());
			// The constructor looks the type up on the server again, so the result can be an
			// attribute whose isValid is false if that lookup fails.
			result = new TableViewerAttribute(label);
		}
		// Both OK and Cancel dispose, which ends the modal setVisible call in showDialog.
		dispose();
	}

	/**
	 *  Shows the dialog for the director's active namespace.
	 *
	 *@return    the chosen attribute, or null on cancel
	 */
	static TableViewerAttribute showDialog(Component parent, TableViewerTableDirector dir) {
		Window owner = (parent == null) ? null : SwingUtilities.getWindowAncestor(parent);
		TableViewerAttrDialog dialog = new TableViewerAttrDialog(owner,
			getEntries(dir == null ? -1 : dir.getActiveNamespaceId()));
		// Blocks here until the dialog is disposed, since it is application-modal.
		dialog.setVisible(true);
		return dialog.result;
	}

	/**
	 *  The choices for a namespace: the concept attributes, then the namespace's
	 *  property, role and association types (none for a namespace id below 0).
	 */
	static Vector<Entry> getEntries(int nsId) {
		Vector<Entry> entries = new Vector<Entry>();
		for ( int i = 0; i < TableViewerAttribute.CONCEPT_ATTRIBUTES.length; i++ ) {
			entries.add(new Entry(TableViewerAttribute.BASIC, TableViewerAttribute.CONCEPT_ATTRIBUTES[i]));
		}
		// With no director, or a negative id, only the four concept attributes are offered.
		if ( nsId < 0 ) return entries;
		DTSQuery queryMgr = DTSAppManager.getQuery();
		try {
			Namespace ns = queryMgr.getNamespaceQuery().findNamespaceById(nsId);
			String space = "[" + ns.getName() + "]";
			addEntries(entries, TableViewerAttribute.PROPERTY,
				queryMgr.getSearchQuery().getConceptPropertyTypes(nsId), space);
			// A failing role lookup is swallowed so the association types are still listed.
			try {
				addEntries(entries, TableViewerAttribute.ROLE,
					queryMgr.getOntylogConceptQuery().getRoleTypes(nsId), space);
			} catch (Exception e) {
				// a namespace without roles
			}
			DTSObject[] assns = queryMgr.getAssociationQuery().getConceptAssociationTypes(nsId);
			addEntries(entries, TableViewerAttribute.ASSOCIATION, assns, space);
			// The same association types are listed a second time as inverse associations.
			addEntries(entries, TableViewerAttribute.INVERSE_ASSOCIATION, assns, space);
		} catch (Exception e) {
			// Any other failure is logged and the entries gathered up to that point are still
			// returned.
			Category.getInstance("tableviewer").error(e);
			e.printStackTrace();
		}
		return entries;
	}

	private static void addEntries(Vector<Entry> entries, int kind, DTSObject[] types, String space) {
		// A null array adds nothing.
		for ( int i = 0; types != null && i < types.length; i++ ) {
			entries.add(new Entry(kind, types[i].getName() + space));
		}
	}
}
