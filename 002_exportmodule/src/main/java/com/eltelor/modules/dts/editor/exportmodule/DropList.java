/*
 * Holds the export list: a Swing list of concept, namespace and subset entries that the user fills
 * by drag and drop, reorders, and edits through a right-click menu. At export time, a
 * ConceptIterator walks the entries in order and turns each one into concepts on demand. A concept
 * entry is expanded by its modifier into itself, its children or its descendants, using the class
 * hierarchy for ontylog namespaces and the 'Parent Of' association otherwise. A namespace entry
 * yields all its concepts, and a subset entry yields its members. Namespace type and parent
 * association are looked up once per namespace id and cached in two maps for the list's lifetime.
 */
package com.eltelor.modules.dts.editor.exportmodule;

import com.eltelor.beans.dts.plugin.DTSAppManager;
import com.eltelor.beans.dts.querymanager.Sorter;
import com.eltelor.beans.dts.uielements.ColorContents;
import com.eltelor.dts.client.association.AssociationType;
import com.eltelor.dts.client.concept.ConceptAttributeSetDescriptor;
import com.eltelor.dts.client.concept.DTSConcept;
import com.eltelor.dts.client.concept.DTSSearchOptions;
import com.eltelor.dts.client.concept.NavChildContext;
import com.eltelor.dts.client.concept.OntylogConcept;
import com.eltelor.dts.client.namespace.Namespace;
import com.eltelor.dts.client.namespace.NamespaceType;
import com.eltelor.dts.common.subset.Subset;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.DropMode;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.ListSelectionModel;

public class DropList extends JList<DropListEntry> {
	
	///////////////////
	//Data Members
	//
	private HashMap<Integer, Boolean> ontylogMap = new HashMap<Integer, Boolean>();
	/**
	 * Cache of namespace id to its 'Parent Of' type; a failed or empty lookup is stored as null,
	 * so concepts in that namespace then report no thesaurus children.
	 */
	private HashMap<Integer, AssociationType> parentMap = new HashMap<Integer, AssociationType>();
	
	private static final String PARENT_NAME = "Parent Of";
	//
	///////////////////
	
	/**
	 * Constructor
	 * 
	 */
	DropList() {
		setModel(new DefaultListModel<DropListEntry>());
		// Single selection matters: the popup actions and the iterator work on one selected index.
		setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		setDropMode(DropMode.INSERT);
		setDragEnabled(true);
		// Dragging and dropping go through the export handler, which receives this list.
		setTransferHandler(new ExportHandler(this));
		setCellRenderer(new ExportRenderer());
		addMouseListener(new ExportMouseAdapter());
	}

	///////////////////////
	//Package Methods
	//
	/**
	 * Clear all entries from drop list.
	 * 
	 */
	void clearEntries() {
		((DefaultListModel<DropListEntry>)getModel()).clear();
	}

	/**
	 * Sort the drop list entries.
	 * Uses natural DropListEntry ordering.
	 * 
	 */
	void sort() {
		// Copies out, sorts by the entries' natural ordering, then refills the model;
		// Collections.sort is stable, so entries that compare equal keep their relative order.
		DefaultListModel<DropListEntry> m = (DefaultListModel<DropListEntry>) getModel();
		// A sorted list, not a set: entries that compare as equal (e.g. one concept with two
		// modifiers) are all kept.
		ArrayList<DropListEntry> t = new ArrayList<DropListEntry>();
		for (int i=0; i<m.getSize(); i++) {
			t.add(m.getElementAt(i));
		}
		Collections.sort(t);
		m.clear();
		Iterator<DropListEntry> iter = t.iterator();
	    while(iter.hasNext()){
	    	m.addElement(iter.next());
	    }
	}

	/**
	 * Return an iterator over all DTSConcepts within the drop list.
	 * The iterator returns null once all entries are exhausted.
	 * 
	 * @return concept iterator
	 */
	Iterator<DTSConcept> getConceptIterator() {
		return new ConceptIterator();
	}
	//
	///////////////////////

	//////////////////
	//Private Methods
	//

	private DTSConcept[] getConcepts(DropListEntry entry) {
		// Concept entries are expanded at the release date of the entry's version, which becomes
		// the snapshot date for every lookup below.
		DTSConcept con = (DTSConcept) entry.getObject();
		Date date = entry.getVersion().getReleaseDate();
		ConceptAttributeSetDescriptor casd = new ConceptAttributeSetDescriptor("export");
		casd.setSnapshotDate(date);
		// ALL is DESCENDANTS plus the concept itself; the boolean passed on picks between them.
		switch(entry.getModifier()) {

		case ALL:
		case DESCENDANTS:
			if (isOntylog(con.getNamespaceId())) {
				return getOntylogDescendants(con, casd, (entry.getModifier() == DropListEntry.Modifier.ALL));
			} else {
				return getThesaurusDescendants(con, casd, (entry.getModifier() == DropListEntry.Modifier.ALL));
			}

		case ONLY:
			// ONLY returns a fresh concept built from the entry's name, id, code and namespace,
			// dated at the snapshot.
			return new DTSConcept[] {new DTSConcept(con.getName(), con.getId(), con.getCode(),
					con.getNamespaceId(), date, null, null)};

		case CHILDREN:
			if (isOntylog(con.getNamespaceId())) {
				return getOntylogKids(con, casd);
			} else {
				return getThesaurusKids(con, casd);
			}

		default:
			return new DTSConcept[0];
		}
	}
	
	private DTSConcept[] getNamespaceConcepts(DropListEntry entry) {
		Namespace space = (Namespace) entry.getObject();
		// Unlike concept entries, namespace entries use the version's revision date.
		Date date = entry.getVersion().getRevisionDate();
		ConceptAttributeSetDescriptor casd = new ConceptAttributeSetDescriptor("export");
		casd.setSnapshotDate(date);
		// The Integer.MAX_VALUE limit and the "*" pattern ask the search for every concept in the
		// namespace.
		DTSSearchOptions sopts = new DTSSearchOptions(Integer.MAX_VALUE, space.getId(), casd);
		sopts.setSnapshotDate(date);
		try {
			DTSConcept[] cons = DTSAppManager.getQuery().getSearchQuery().findConceptsWithNameMatching("*", sopts);
			Sorter.sort(cons);
			return cons;
		} catch (Exception e) {
			// On failure the error is shown and an empty array is returned, so the iterator moves
			// on to the next entry.
			e.printStackTrace();
			showErrorMessage("Error fetching concepts from Namespace '"+space.getName()+"'.");
			return new DTSConcept[0];
		}
	}

	private DTSConcept[] getSubsetConcepts(DropListEntry entry) {
		Subset subset = (Subset) entry.getObject();
		try {
			// Subset members are fetched without any snapshot date and sorted like namespace
			// results.
			DTSConcept[] cons = DTSAppManager.getQuery().getSubsetQuery().fetchConcepts(subset.getId());
			Sorter.sort(cons);
			return cons;
		} catch (Exception e) {
			e.printStackTrace();
			showErrorMessage("Error fetching concepts from Subset '"+subset.getName()+"'.");
			return new DTSConcept[0];
		}
	}

	/**
	 * Determine if namespace with specified id is ontylog.
	 * @param id namespace id
	 * @return true if the namespace is ontylog or an ontylog extension
	 */
	private boolean isOntylog(int id) {
		if (!ontylogMap.containsKey(id)) {
			boolean ontylog;
			try {
				Namespace space = DTSAppManager.getQuery().getNamespaceQuery().findNamespaceById(id);
				// Ontylog extensions count as ontylog, so they use the class and navigation
				// queries instead of the 'Parent Of' association.
				ontylog = (space.getNamespaceType() == NamespaceType.ONTYLOG ||
						space.getNamespaceType() == NamespaceType.ONTYLOG_EXTENSION);
			} catch (Exception e) {
				e.printStackTrace();
				ontylog = false;
			}
			ontylogMap.put(id, ontylog);
		}
		return ontylogMap.get(id).booleanValue();
	}
	
	/**
	 * Return the 'Parent Of' AssociationType for the namespace with
	 * the specified id. Null if this could not be found.
	 * 
	 * @param id namespace id
	 * @return parent association type, or null
	 */
	private AssociationType getParentType(int id) {
		if (!parentMap.containsKey(id)) {
			AssociationType atype;
			try {
				atype = DTSAppManager.getQuery().getAssociationQuery().findAssociationTypeByName(PARENT_NAME, id);
			} catch (Exception e) {
				e.printStackTrace();
				atype = null;
			}
			parentMap.put(id, atype);
		}
		return parentMap.get(id);
	}
	
	private void showErrorMessage(String mess) {
		JOptionPane.showMessageDialog(this, mess, "Export Error", JOptionPane.ERROR_MESSAGE);
	}
	
	private DTSConcept[] getOntylogDescendants(DTSConcept con, ConceptAttributeSetDescriptor casd, boolean addFocus) {
		try {
			// The cast assumes isOntylog was true for this concept's namespace, which is how
			// getConcepts reaches this method.
			DTSConcept[] cons = DTSAppManager.getQuery().getClassQuery().getSubConcepts((OntylogConcept) con, casd);
			if (addFocus) {
				// A set merges the focus concept with its descendants without duplicates, but the
				// result order is then the set's order, not the server's.
				HashSet<DTSConcept> set = new HashSet<DTSConcept>();
				set.add(con);
				for (DTSConcept cn : cons) {
					set.add(cn);
				}
				return set.toArray(new DTSConcept[0]);
			} else {
				return cons;
			}
		} catch (Exception e) {
			e.printStackTrace();
			showErrorMessage("Error fetching descendants of '"+con.getName()+"'.");
			return new DTSConcept[0];
		}
	}
	
	private DTSConcept[] getOntylogKids(DTSConcept con, ConceptAttributeSetDescriptor casd) {
		try {
			NavChildContext ctx = DTSAppManager.getQuery().getNavQuery().getNavChildContext(
					(OntylogConcept) con, casd);
			// Children come from the navigation context without an association type, unlike the
			// thesaurus case.
			return ctx.getChildren();
		} catch (Exception e) {
			e.printStackTrace();
			showErrorMessage("Error fetching children of '"+con.getName()+"'.");
			return new DTSConcept[0];
		}
	}
	
	private DTSConcept[] getThesaurusDescendants(DTSConcept con, ConceptAttributeSetDescriptor casd, boolean addFocus) {
		HashSet<DTSConcept> set = new HashSet<DTSConcept>();
		// Fills the set depth-first; the focus concept is added only afterwards and only for ALL.
		getThesaurusDesc(con, casd, set);
		if (addFocus) {
			set.add(con);
		}
		return set.toArray(new DTSConcept[0]);
	}	

	/**
	 * Recurses into each child and then adds all children. Example: if A has children B and C and
	 * both have child D, D's subtree is collected under B, and under C D is already in the set, so
	 * it is not walked again.
	 */
	private void getThesaurusDesc(DTSConcept con, ConceptAttributeSetDescriptor casd, Set<DTSConcept> set) {
		DTSConcept[] kids = getThesaurusKids(con, casd);
		int len = kids.length;
		for (int i=0; i<len; i++) {
			if (!set.contains(kids[i])) {
				getThesaurusDesc(kids[i], casd, set);
			}
		}
		for (int i=0; i<len; i++) {
			set.add(kids[i]);
		}
	}

	private DTSConcept[] getThesaurusKids(DTSConcept con, ConceptAttributeSetDescriptor casd) {
		// With no 'Parent Of' type for the namespace, the concept is treated as having no
		// children, so no error is shown.
		AssociationType atype = getParentType(con.getNamespaceId());
		if (atype!=null) {
			try {
				NavChildContext ctx = DTSAppManager.getQuery().getNavQuery().getNavChildContext(con, casd, atype);
				return ctx.getChildren();
			} catch (Exception e) {
				e.printStackTrace();
				showErrorMessage("Error fetching children of '"+con.getName()+"'.");
				return new DTSConcept[0];
			}
		} else {
			return new DTSConcept[0];
		}
	}

	/**
	 * Create a popup menu for the DropList entry at the
	 * specified AWT point. Returns null if no menu should be created.
	 * 
	 * @param pt point within the list
	 * @return popup menu, or null
	 */
	private JPopupMenu createPopup(Point pt) {
		// locationToIndex gives the nearest cell, or -1 when the list has no cells, in which case
		// no menu is shown.
		int row = locationToIndex(pt);
		if (row < 0) { return null; }

		JList<DropListEntry> list = this;
		// Selecting the clicked row first is what lets ModifierAction and RemoveAction act on
		// getSelectedIndex.
		list.setSelectedIndex(row);

		DropListEntry entry = list.getModel().getElementAt(row);
		JPopupMenu popup = new JPopupMenu();
		if (entry.getType() == DropListEntry.Type.CONCEPT) {
			DropListEntry.Modifier mod = entry.getModifier();
			JMenu modMenu = new JMenu("Change Modifier to:");
			popup.add(modMenu);
			// The submenu offers only the modifiers other than the current one, so a concept entry
			// shows three choices.
			if (mod != DropListEntry.Modifier.ONLY)
				modMenu.add(new ModifierAction(DropListEntry.Modifier.ONLY));
			if (mod != DropListEntry.Modifier.ALL)
				modMenu.add(new ModifierAction(DropListEntry.Modifier.ALL));
			if (mod != DropListEntry.Modifier.DESCENDANTS)
				modMenu.add(new ModifierAction(DropListEntry.Modifier.DESCENDANTS));
			if (mod != DropListEntry.Modifier.CHILDREN)
				modMenu.add(new ModifierAction(DropListEntry.Modifier.CHILDREN));
			popup.add(new JSeparator());
		}
		popup.add(new RemoveAction());
		return popup;
	}
	
	private JMenuItem getPopupOption(String name, Action action) {
		JMenuItem item = new JMenuItem(name);
		item.addActionListener(action);
		return item;
	}
	//
	//////////////////

	///////////////////////////////
	//Inner Class
	class ConceptIterator implements Iterator<DTSConcept> {

		/**
		 * Index of the entry being expanded; -1 means none has been read yet.
		 */
		private int listIdx = -1;
		/**
		 * Concepts of the current entry; null means the next entry must be loaded.
		 */
		private DTSConcept[] cons = null;
		private int conIdx;

		public boolean hasNext() {
			// Always true: callers stop when next returns null.
			return true;
		}

		public DTSConcept next() {
			while (true) {
				if (cons == null) {
					// Ends when the last entry has been loaded. Example with two entries: -1 loads
					// entry 0, then 0 loads entry 1, then 1 >= 1 returns null and clears the
					// selection.
					if (listIdx >= getModel().getSize() - 1) {
						setSelectedIndex(-1);
						return null;
					}
					DropListEntry entry = getModel().getElementAt(++listIdx);
					// Selecting and scrolling to the entry shows the user which entry is being
					// exported.
					setSelectedIndex(listIdx);
					ensureIndexIsVisible(listIdx);
					switch(entry.getType()) {
					case CONCEPT:
						cons = getConcepts(entry);	
						break;
					case NAMESPACE:
						cons = getNamespaceConcepts(entry);
						break;
					case SUBSET:
						cons = getSubsetConcepts(entry);
						break;
					}
					conIdx = -1;
				}
				// An entry that expanded to an empty array falls through here and the loop goes on
				// to the next entry.
				if (++conIdx < cons.length) {
					return cons[conIdx];
				} else {
					cons = null;
					conIdx = -1;
				}
			}
		}

		public void remove() {
			throw new UnsupportedOperationException("Remove is not supported by DropList.ConceptIterator");
		}
	}

	class ExportMouseAdapter extends MouseAdapter {

		/**
		 * Both press and release are checked so the menu appears on whichever event the platform
		 * marks as the popup trigger.
		 */
		public void mousePressed(MouseEvent me) {
			// Linux and macOS report the popup trigger on press, Windows on release.
			mouseReleased(me);
		}

		public void mouseReleased(MouseEvent me) {
			if (me.isPopupTrigger()) {
				JPopupMenu popup = createPopup(me.getPoint());
				if (popup!=null) {
					popup.show(me.getComponent(), me.getX(), me.getY());
				}
			}
		}
	}
	
	class ExportRenderer extends DefaultListCellRenderer {

		public Component getListCellRendererComponent(JList list,
				Object value, int index, boolean isSelected, boolean cellHasFocus) {
			Component comp = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
			// Selected rows keep the default selection colors; only unselected rows get the
			// per-type color.
			if (!isSelected) {
				switch(((DropListEntry)value).getType()) {
				case CONCEPT:
					this.setForeground(ColorContents.ROOTCONCEPT_COLOR);
					break;
				case NAMESPACE:
					this.setForeground(ColorContents.NAMESPACE_COLOR);
					break;
				case SUBSET:
					this.setForeground(ColorContents.SUBSET_COLOR);
					break;
				}
			}
			return comp;
		}
	}

	/////////////////////////////////
	//Inner Classes (Popup Actions)
	//
	private class ModifierAction extends AbstractAction {

		private DropListEntry.Modifier modifier;

		ModifierAction(DropListEntry.Modifier mod) {
			// The enum's toString is used as the menu label.
			super(mod.toString());
			this.modifier = mod;
		}

		public void actionPerformed(ActionEvent ae) {
			DropListEntry entry = getSelectedValue();
			entry.setModifier(modifier);  
			DefaultListModel<DropListEntry> model = (DefaultListModel<DropListEntry>) getModel();
			// Setting the same entry back into the model fires a change event, so the row is
			// redrawn with the new modifier.
			model.setElementAt(entry, getSelectedIndex());
		}
	}

	private class RemoveAction extends AbstractAction {

		RemoveAction() {
			super("Remove");
		}

		public void actionPerformed(ActionEvent ae) {
			// Removes the row that createPopup selected when the menu was opened.
			int idx = getSelectedIndex();
			((DefaultListModel<DropListEntry>)getModel()).remove(idx);
		}
	}
	//
	/////////////////////////////////
}
