/*
 * Drives the table viewer from a DTS namespace. It lists namespaces for selection and loads or
 * opens a table of that namespace's concepts. It also adds, removes, creates and deletes concept
 * rows, working through the tablePanel, queryMgr and moduleMgr fields of TableViewerDirectorPanel.
 * loadTable sets axisType, which addRows and getThesaurusDescendants later use to navigate
 * non-Ontylog concepts, so a table must be loaded before children or descendants are added.
 * Namespace events refresh the selection combo through loadKeyCombo.
 */
package com.eltelor.modules.dts.editor.tableviewer;

import com.eltelor.apps.dts.editor.modules.DTSEditorModuleMgr;
import com.eltelor.dts.client.association.AssociationType;
import com.eltelor.dts.client.concept.ConceptAttributeSetDescriptor;
import com.eltelor.dts.client.concept.ConceptChild;
import com.eltelor.dts.client.concept.DTSConcept;
import com.eltelor.dts.client.concept.DTSSearchOptions;
import com.eltelor.dts.client.concept.OntylogConcept;
import com.eltelor.dts.client.events.NamespaceEvent;
import com.eltelor.dts.client.namespace.Namespace;
import com.eltelor.dts.client.namespace.NamespaceType;
import com.eltelor.modules.dts.editor.plugin.QualifiedObject;

import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

import org.apache.log4j.Category;

class TableViewerNamespacePanel extends TableViewerDirectorPanel
	implements TableViewerTableDirector {

	//
	// Class constants
	//

	static final String THESAURUS_AXIS = "Parent Of";
        /**
         * Every fetch in this class uses this descriptor, so concepts reach the table with all of
         * their attributes.
         */
        static final ConceptAttributeSetDescriptor allCASD =
        	ConceptAttributeSetDescriptor.ALL_ATTRIBUTES;


	//
	// Instance variables
	//

	AssociationType axisType;
	/**
	 * One options object is reused for every load. loadTable resets its namespace id before each
	 * search, so it keeps the id of the last loaded namespace.
	 */
	DTSSearchOptions sopts = new
		DTSSearchOptions(9999,
		-1, allCASD);


	/**
	 * Passes the LOAD and OPEN flags to the superclass, and the superclass later hands one of them
	 * back to loadTable as func.
	 */
	TableViewerNamespacePanel(DTSEditorModuleMgr mgr,
		TableViewerTablePanel panel) {
		// both the Load and the Open button
		super(mgr, panel, LOAD | OPEN);
	}


	public int getActiveNamespaceId() {
		// Looks the namespace up by the currently active name. Callers such as addRows and newRow
		// treat the -1 returned on a failed lookup as an error and stop.
		Namespace space = getNamespace(this.getActiveName());
		if (space != null) {
			return (space.getId());
		}

		return (-1);
	}


	public String getDirectorLabel() {
		return ("Namespace");
	}


	/**
	 * Returns no names if the namespace query throws. Otherwise the names are sorted
	 * case-insensitively.
	 */
	protected String[] getDirectorNames() {
		String[] names = new String[0];
		try {
			Namespace[] spaces =
				queryMgr.getNamespaceQuery().getNamespaces();

			names = new String[spaces.length];
			for (int i=0; i<spaces.length; i++) {
				names[i] = spaces[i].getName();
			}

			// Sorting ignores case, so "alpha" comes before "Beta" even though 'B' sorts below 'a'
			// in plain String order.
			Arrays.sort(names, 
				new Comparator<String>() {
					public int compare(String a, String b) {
						return (a.compareToIgnoreCase(b));
					}
				}
			);
		}
		catch (Exception e) {
			Category.getInstance("tableviewer")
				.error(e);
			e.printStackTrace();
		}

		return (names);
	}


	/**
	 * Wraps the name in brackets, so "Foo" becomes "[Foo]". This is the key given to
	 * loadTableViewer for a namespace table.
	 */
	private String getKey(String name) {
		return ("[" + name + "]");
	}


	protected boolean loadTable(String name, int func) {
		boolean done = false;
		DTSConcept[] cons = new DTSConcept[0];

		Namespace namespace = getNamespace(name);
		if (namespace == null) {
			moduleMgr.showErrorMessage(
				"Error accessing table namespace."
			);
			return (false);
		}

		this.setCursor(busyCursor);

		try {
			// Ontylog and Ontylog-extension namespaces navigate their own hierarchy, so they need
			// no axis. Other namespaces use their "Parent Of" association type as the axis for
			// child navigation.
			if ((namespace.getNamespaceType() ==
				NamespaceType.ONTYLOG)
				|| (namespace.getNamespaceType() ==
				NamespaceType.ONTYLOG_EXTENSION)) {
				axisType = null;
			}
			else {
				axisType = queryMgr.getAssociationQuery()
					.findAssociationTypeByName(
					THESAURUS_AXIS, namespace.getId());
			}

			// func 1 fetches the namespace concepts from the server
			if (func == LOAD) {
				sopts.setNamespaceId(namespace.getId());
				System.out.println("TableViewer.getting "+
					"concepts for Namespace '" +
					namespace.getName() + "'");
				// The "*" pattern, limited to the namespace set just above, fetches that
				// namespace's concepts.
				cons = queryMgr.getSearchQuery().
					findConceptsWithNameMatching(
					"*", sopts);
				System.out.println(
					"TableViewer.found " + cons.length +
					" concepts");
			}
			else {
				// OPEN skips the server search and passes the empty cons array, so the table opens
				// with no concept rows.
				System.out.println("TableViewer.opening " +
					"table for Namespace '" +
					namespace.getName() + "'");
			}

			// flag 2 is set for local namespaces
			tablePanel.loadTableViewer(this, getKey(name), cons, 
				TableViewerTablePanel.ADD_REMOVE_ROWS |
				(namespace.isLocal() ?
				TableViewerTablePanel.NEW_DELETE_CONCEPTS : 0));

			done = true;
		}
		catch (Exception e) {
			Category.getInstance("tableviewer")
				.error(e);
			System.out.println(
				"TableViewer.error loading concepts!");
			e.printStackTrace();

			moduleMgr.showErrorMessage(
				"Error retrieving Namespace concepts."
			);
		}

		// Both the success path and the caught-failure path reach this line, so the busy cursor is
		// reset either way.
		this.setCursor(defCursor);

		return (done);
	}


	private Namespace getNamespace(String name) {
		// Any exception is printed and turned into null, the same value callers check for a
		// namespace that was not found.
		try {
			return (queryMgr.getNamespaceQuery()
				.findNamespaceByName(name));
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return (null);
	}


	public void addRows(Object obj) {
		// obj must be a DropTargetDropEvent. The dialog is not modal, and each action event from
		// the panel calls addRows with the panel's concepts and the event id as the code.
		final TableViewerConceptAddPanel
			panel = new TableViewerConceptAddPanel(
				(DropTargetDropEvent) obj);
		panel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				addRows(panel.getConcepts(), ae.getID());
			}
		});
		JDialog dialog = moduleMgr.createDialog(panel,
			"Add Concepts", 400, 150);
		dialog.setModal(false);
		dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		dialog.setVisible(true);
	}


	public void addRows(DTSConcept[] cons, int code) {
		// The code packs two choices. Values of 5 and above mean removal, and code % 5 chooses the
		// scope: even values include the concept itself, 1 and 2 add direct children, and 3 and 4
		// add all descendants. For example, 7 gives remfunc true and scope 2, which removes the
		// concept and its children.
		boolean ontylog, remfunc = ((code / 5) > 0);
		DTSConcept con, subCons[];
		String qname;


		code %= 5;

		// The active namespace id is read once, and addEntries then rejects any concept from
		// another namespace.
		int currentId = this.getActiveNamespaceId();
		if (currentId < 0) {
			moduleMgr.showErrorMessage(
				"Error accessing table namespace."
			);
			return;
		}

                for (int i=0; i<cons.length; i++) {
                    // Null array entries are skipped.
                    if ((con = cons[i]) != null) {
			ontylog = isOntylogConcept(con);
			qname = QualifiedObject.getNameForObject(con);

			if (code % 2 == 0) {
				// The concept is fetched again with all attributes. If that fails, subCons becomes
				// empty, so this concept's own row is neither added nor removed.
				try {
					subCons = new DTSConcept[1];
					subCons[0] = con;
					subCons = fillConceptsWithAttributes(
						subCons, allCASD);
				}
				catch (Exception e) {
					Category.getInstance(
						"tableviewer")
						.error(e);
					System.out.println("TableViewer."+
						"error fetching "+
						"data for: " + qname);
					e.printStackTrace();
					moduleMgr.showErrorMessage(
					"Error fetching data for '" +
					qname + "'."
					);

					subCons = new DTSConcept[0];
				}

				if (remfunc) {
					remEntries(subCons);
				}
				else {
					addEntries(subCons, currentId);
				}
			}

			if ((code == 1) || (code == 2)) {
				try {
					ConceptChild[] chds;
					// Ontylog concepts use the navigation query's default hierarchy. Other
					// concepts navigate along the axisType that loadTable set.
					if (ontylog) {
						chds = queryMgr
							.getNavQuery().getNavChildContext(
								(OntylogConcept)con,
								allCASD).getChildren();
					}
					else {
						chds = queryMgr.getNavQuery()
						.getNavChildContext(con, 
						allCASD, axisType)
						.getChildren();
					}
					// Child references are fetched again in full before they are added or removed.
					subCons = 
						fillConceptsWithAttributes(
						chds,
						allCASD);
					if (remfunc) {
						remEntries(subCons);
					}
					else {
						addEntries(subCons,
							currentId);
					}
				}
				catch (Exception e) {
					Category.getInstance(
						"tableviewer")
						.error(e);
					System.out.println("TableViewer."+
						"error fetching "+
						"children for: " +
						qname);
					e.printStackTrace();

					moduleMgr.showErrorMessage(
					"Error fetching children for '" +
					qname + "'."
					);

					subCons = new DTSConcept[0];
				}
			}

			if ((code == 3) || (code == 4)) {
				try {
					Object[] chds;
					if (ontylog) {
						// Ontylog concepts get their sub-concepts from the class query. Thesaurus
						// concepts are walked recursively along axisType.
						chds = queryMgr
						.getClassQuery().getSubConcepts(
						(OntylogConcept) con, allCASD);
					}
					else {
						chds =
						getThesaurusDescendants(con,
						allCASD);
					}

					subCons = 
						fillConceptsWithAttributes(
						(DTSConcept[]) chds,
						allCASD);
					if (remfunc) {
						remEntries(subCons);
					}
					else {
						addEntries(subCons,
							currentId);
					}
				}
				catch (Exception e) {
					Category.getInstance(
						"tableviewer")
						.error(e);
					System.out.println("TableViewer."+
						"error fetching "+
						"descendants for: " +
						qname);
					e.printStackTrace();

					moduleMgr.showErrorMessage(
					"Error fetching descendants for '" +
					qname + "'."
					);
				}
			}
                    }
                }
	}


	/**
	 * Answers from the concept's own namespace, which can differ from the table's namespace. If
	 * the lookup fails, an error is shown and false is returned, so the concept is handled as a
	 * thesaurus concept.
	 */
	private boolean isOntylogConcept(DTSConcept con) {
		try {
			Namespace namespace =
				queryMgr.getNamespaceQuery()
				.findNamespaceById(con.getNamespaceId());

			NamespaceType type = namespace.getNamespaceType();
			if ((type == NamespaceType.ONTYLOG) ||
				(type == NamespaceType.ONTYLOG_EXTENSION)) {
				return (true);
			}
		}
		catch (Exception e) {
			Category.getInstance("tableviewer")
				.error(e);
			System.out.println("TableViewer.error fetching "+
				"namespace for '" + con + "'");
			e.printStackTrace();
			moduleMgr.showErrorMessage(
			"Error fetching namespace for '" +
			con + "'."
			);
		}

		return (false);
	}


	/**
	 * Builds a list in which all direct children come first, followed by each child's descendants
	 * in turn. If A has children B and C, and B has child D, the result is [B, C, D]. A concept
	 * reachable through two parents appears twice, and addEntries later rejects the second copy as
	 * already present.
	 */
	private DTSConcept[] getThesaurusDescendants(DTSConcept con,
		ConceptAttributeSetDescriptor casd) throws Exception {
		ArrayList<DTSConcept> desc = new ArrayList<DTSConcept>();
		ConceptChild[] chds =
			queryMgr.getNavQuery().getNavChildContext( con,
			casd, axisType).getChildren();
		fillConceptsWithAttributes(chds, casd);
		int i, j, len = chds.length;
		for (i=0; i<len; i++) {
			desc.add(chds[i]);
		}
		for (i=0; i<len; i++) {
			DTSConcept[] kids = getThesaurusDescendants(desc.get(i),
				casd);
			for (j=0; j<kids.length; j++) {
				desc.add(kids[j]);
			}
		}

		return (desc.toArray(new DTSConcept[0]));
	}


	private DTSConcept[] fillConceptsWithAttributes(DTSConcept[] cons,
		ConceptAttributeSetDescriptor casd) throws Exception {
		// Returns a new array of the same length, with each concept fetched by its id and
		// namespace id. An empty input gives an empty result, and one failed fetch throws out of
		// the whole call.
		DTSConcept[] res = new DTSConcept[cons.length];
		for (int i=0; i<cons.length; i++) {
			// Now retrieve all attributes for the concept.
			res[i] = queryMgr.getSearchQuery().
				findConceptById(cons[i].getId(),
				cons[i].getNamespaceId(), casd);
		}

		return (res);
	}


	/**
	 * Each concept from another namespace, and each one already in the table, is skipped with its
	 * own error message. Only the remaining concepts become rows.
	 */
	private void addEntries(DTSConcept[] cons, int id) {
		String qname;
		for (int i=0; i<cons.length; i++) {
			qname = QualifiedObject.getNameForObject(
				cons[i]);

			if (cons[i].getNamespaceId() != id) {
				System.out.println("TableViewer.'" +
					qname + "' not in active Namespace.");
				moduleMgr.showErrorMessage(
					"'" + qname +
					"' not in active Namespace."
				);
				continue;
			}

			if (tablePanel.isRowPresent(qname)) {
				System.out.println("TableViewer.'" +
					qname + "' already present.");
				moduleMgr.showErrorMessage(
					"'" + qname + "' already present."
				);
				continue;
			}

			tablePanel.addRow(cons[i]);
		}
	}


	/**
	 * A concept that has no row is only logged and is not reported to the user.
	 */
	private void remEntries(DTSConcept[] cons) {
		String qname;
		int row;
		for (int i=0; i<cons.length; i++) {
			qname = QualifiedObject.getNameForObject(cons[i]);
			if ((row = tablePanel.findRowForConcept(qname))
				< 0) {
				System.out.println("TableViewer.entry for '" +
					qname + "' not present.");
			}
			else {
				tablePanel.removeRow(row);
			}
		}
	}


	/**
	 * Brings up a panel to select a new concept.
	 */
	public void newConcept() {
		// The panel's action command carries the name typed for the new concept.
		TableViewerNamespaceNewPanel panel = 
			new TableViewerNamespaceNewPanel();
		panel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				newRow(ae.getActionCommand());
			}
		});
		JDialog dialog = moduleMgr.createDialog(panel,
			"New Namespace Concept", 400, 150);
		dialog.setModal(false);
		dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		dialog.setVisible(true);
	}

	
	public void newRow(String name) {
		String space = getActiveName();
		// The duplicate check uses the name followed by the active namespace in brackets, for
		// example "Foo" in namespace "Bar" gives "Foo[Bar]".
		String qname = name + "[" + space + "]";
		System.out.println("TableViewer.creating new concept: '" +
			qname + "'");
		if (tablePanel.isRowPresent(qname)) {
			System.out.println("TableViewer." +
				"concept for '" + qname +
				"' already present.");
			moduleMgr.showErrorMessage(
				"Concept for '" + name + "' already present."
			);
			return;
		}

		try {
			int id = this.getActiveNamespaceId();
			if (id < 0) {
				moduleMgr.showErrorMessage(
					"Error accessing table namespace."
				);
				return;
			}

			DTSConcept con = new DTSConcept(name,
				-1, null, id);

			// The concept returned by the server, not the local one, is what goes into the table.
			con = queryMgr.getThesaurusQuery().addConcept(con);
			// the concept event of the add may have brought the row already
			if (!tablePanel.isRowPresent(qname)) {
				tablePanel.addRow(con);
			}
		}
		catch (Exception e) {
			Category.getInstance("tableviewer")
				.error(e);
			e.printStackTrace();

			System.out.println("TableViewer.error creating "+
				"concept: " + name);
			moduleMgr.showErrorMessage(
				"Error creating concept: " + name
			);
		}
	}
	
	
	/**
	 * Remove the selected rows of the table.
	 * @param rows Integer array of selected row indices.
	 */
	public void removeRows(int[] rows) {
		DTSConcept con;
			boolean doall = false;

			Object[] options = {"Yes", "Yes to all", "No"};
			int res;
			
			// Walks the selection from the end, so that with ascending indices each removal leaves
			// the indices still to be visited unchanged.
			for (int n=(rows.length - 1); n >= 0; n--) {
				int row = rows[n];
		
				con = tablePanel.getConceptForRow(row);

				if (!doall) {
					// Closing the dialog returns -1, which falls into the res != 0 branch and
					// stops the loop. Rows already removed stay removed.
					res = JOptionPane.showOptionDialog(
						null, "Are you " +
						"sure you want to "+
						"remove concept:\n'" +
						con.getName() + "'?",
						"Confirm Remove",
						JOptionPane.DEFAULT_OPTION,
						JOptionPane.WARNING_MESSAGE,
						null, options,
						options[0]);

					// res is the index into options
					if (res == 2) {
						continue;
					}
					else if (res == 1) {
						// After "Yes to all", this row and every later row are removed without
						// asking again.
						doall = true;
					}
					else if (res != 0) {
						return;
					}
				}

				tablePanel.removeRow(row);
			}
	}


	/**
	 * Delete the concepts of the selected rows of the table.
	 * @param rows Integer array of selected row indices.
	 */
	public void deleteConcepts(int[] rows) {
		DTSConcept con;
			boolean doall = false;

			Object[] options = {"Yes", "Yes to all", "No"};
			int res;

			// Goes in reverse for the same reason as removeRows, and the same answers give the
			// same outcomes.
			for (int n=(rows.length - 1); n >= 0; n--) {
				int row = rows[n];

				con = tablePanel.getConceptForRow(row);

				if (!doall) {
					res = JOptionPane.showOptionDialog(
						null, "Are you " +
						"sure you want to "+
						"delete concept:\n'" +
						con.getName() + "'?",
						"Confirm Delete",
						JOptionPane.DEFAULT_OPTION,
						JOptionPane.WARNING_MESSAGE,
						null, options,
						options[0]);


					// res is the index into options
					if (res == 2) {
						continue;
					}
					else if (res == 1) {
						doall = true;
					}
					else if (res != 0) {
						return;
					}
				}

				System.out.println("TableViewer.deleting "+
					"concept'" + con.getName() +
					"'");
				// The row is removed only after the server delete succeeds. A failure is reported
				// and the loop moves on. The concept event of the delete may have removed the
				// row already, so it is looked up again.
				try {
					queryMgr.getThesaurusQuery()
						.deleteConcept(con);
					row = tablePanel.findRowForConcept(
						QualifiedObject.getNameForObject(con));
					if (row >= 0) {
						tablePanel.removeRow(row);
					}
				}
				catch (Exception e) {
					Category.getInstance( 
						"tableviewer").error(e);
					e.printStackTrace();
					System.out.println(
						"TableViewer.error "+
						"deleting concept: "+
						con.getName());
					moduleMgr.showErrorMessage(
						"Error deleting " +
						"concept: " +
						con.getName());

				}
			}
	}
	

	/**
	 * Clear the table data after confirmation.
	 */
	public void clear() {
		int res;
			Object[] options = {"Yes", "No"};			
			// YES_OPTION is 0, which is the index of "Yes" in options, so picking "Yes" clears the
			// table. Picking "No" or closing the dialog leaves the table as it is.
			res = JOptionPane.showOptionDialog(null, 
				"Are you sure you want to remove all concepts"+
				"\nand reset the table format?", "Confirm Clear",
					JOptionPane.YES_NO_OPTION,
					JOptionPane.WARNING_MESSAGE,
					null, options,
					options[0]);
				
			if (res == JOptionPane.YES_OPTION)
				tablePanel.clearTableData();	
	}

	void processNamespaceEvent(NamespaceEvent event) {
		// The event types are compared as raw numbers. 1000 reloads the combo with two empty
		// names, 1001 passes the old namespace name, and 1002 passes both the old and the new
		// namespace names.
		if (event.getEventType() ==
			1000) {
			this.loadKeyCombo("", "");
		}

		if (event.getEventType() ==
			1001) {
			this.loadKeyCombo(
			event.getOldNamespace().getName(), "");
		}

		if (event.getEventType() ==
			1002) {
			this.loadKeyCombo(
			event.getOldNamespace().getName(),
			event.getNewNamespace().getName());
		}
	}
}
