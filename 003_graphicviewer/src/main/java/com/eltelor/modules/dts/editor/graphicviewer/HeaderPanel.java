package com.eltelor.modules.dts.editor.graphicviewer;

import com.eltelor.beans.dts.data.NamespaceEntry;
import com.eltelor.beans.dts.data.SubsetEntry;
import com.eltelor.beans.dts.plugin.DTSAppManager;
import com.eltelor.beans.dts.querymanager.NamespaceManager;
import com.eltelor.beans.dts.uielements.SubsetCellRenderer;
import com.eltelor.dts.client.DTSQuery;
import com.eltelor.dts.client.association.AssociationType;
import com.eltelor.dts.client.concept.DTSConcept;
import com.eltelor.dts.client.events.NamespaceEvent;
import com.eltelor.dts.client.events.NamespaceListener;
import com.eltelor.dts.client.events.SubsetEvent;
import com.eltelor.dts.client.events.SubsetListener;
import com.eltelor.dts.client.namespace.Namespace;
import com.eltelor.dts.client.namespace.NamespaceType;
import com.eltelor.dts.client.subset.SubsetQuery;
import com.eltelor.dts.common.DataTypeFilter;
import com.eltelor.dts.common.subset.Subset;
import com.eltelor.dts.common.subset.SubsetDescriptor;
import com.eltelor.modules.version.VersionSelectPanel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/**
 * Draw the header used in the graphic viewer. The header contains means for
 * selecting the namespace, subset, and axis to display.
 */
public class HeaderPanel extends JPanel implements ActionListener,
		NamespaceListener, SubsetListener {
	/**
	 * Shared instance compared by identity; its id of -1 marks no subset.
	 */
	private static final SubsetEntry BLANK_SUBSET_ENTRY = new SubsetEntry(
			new Subset(-1, " ", null));
	private static final String THESAURUS_AXIS_NAME = "Parent Of";
	private static final boolean debug = false;

	// Namespace id of current namespace selection
	private int spaceId;
	// Namespace id ov overlying current namespace (-1 if not overlying)
	private int baseId;
	// List of available thesaurus axii
	private AxisType thesaurusList[];
	// List of available ontylog axii
	private AxisType ontylogList[];

	// Namespace panel
	private JComboBox<NamespaceEntry> spaceCombo;
	// Subset panel
	private JComboBox<SubsetEntry> subsetCombo;
	// Axis types
	private JComboBox<AxisType> axisCombo;
	// Snapshot panel
	private VersionSelectPanel spaceVersionPanel;
	// Subset versions
	private VersionSelectPanel subsetVersionPanel;
	// Subset version label
	private JLabel subsetVersionLabel;
	// Indicates if a subset hierarchy view is present in AxisCombo
	private boolean subsetHierarchyViewPresent;

	// False until axis is enabled
	private boolean axisActive = false;
	// true while loading a focus so don't reset namespace
	private boolean focusLoadActive = false;
	// used in conjunction w/focusLoadActive so we can force a reload,
	// when reloading to the that the focus is set to the root node on
	// namespace change
	private boolean forceReload = true;
	// Don't handle subset events when loading
	private boolean ignoreSubsetEvent = false;
	// Determine if namespace <-> subset listeners are added
	private boolean listenersAdded = false;

	public HeaderPanel() {
		// allocate gui stuff
		setLayout(new GridBagLayout());
		GridBagConstraints gc = new GridBagConstraints();

		gc.anchor = GridBagConstraints.WEST;
		gc.fill = GridBagConstraints.NONE;
		gc.gridwidth = 1;
		gc.gridheight = 1;
		gc.gridx = 0;
		gc.gridy = 0;
		gc.weightx = 0.0d;
		gc.insets = new java.awt.Insets(5, 5, 0, 0);

		// space
		JLabel label = new JLabel("Namespace:", SwingConstants.RIGHT);
		add(label, new GridBagConstraints(0, 0, 1, 1, 0, 0,
				GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL,
				new Insets(5, 5, 0, 5), 0, 0));

		spaceCombo = new JComboBox<NamespaceEntry>();
		spaceCombo.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				// A namespace selected from newFocus must not fire a new focus concept, since the
				// caller is already setting one.
				handleNamespaceChange(!focusLoadActive);
			}
		});
		add(spaceCombo, new GridBagConstraints(1, 0, 1, 1, 1, 0,
				GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL,
				new Insets(5, 0, 0, 5), 0, 0));

		// Namespace Version
		label = new JLabel("Version:", SwingConstants.RIGHT);
		add(label, new GridBagConstraints(0, 1, 1, 1, 0, 0,
				GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL,
				new Insets(5, 5, 0, 5), 0, 0));

		spaceVersionPanel = new VersionSelectPanel(false);
		spaceVersionPanel.addActionListener(this);
		add(spaceVersionPanel, new GridBagConstraints(1, 1, 1, 1, 1, 0,
				GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL,
				new Insets(5, 0, 0, 5), 0, 0));

		// axis
		label = new JLabel("View Axis:", SwingConstants.RIGHT);
		add(label, new GridBagConstraints(0, 2, 1, 1, 0, 0,
				GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL,
				new Insets(5, 5, 0, 5), 0, 0));

		axisCombo = new JComboBox<AxisType>();
		axisCombo.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				// False until the first handleNamespaceChange finishes, and again while it
				// rebuilds the axis model.
				if (axisActive) {
					if (axisCombo.getSelectedIndex() >= 0) {
						AxisType type = (AxisType) axisCombo.getSelectedItem();
						setViewAxis(type);

						// if the subset hierarchy view changes, we need to find
						// a new focus concept
						if (AxisType.SUBSET_HIERARCHY_AXIS == type)
							firePropertyChange("focusconcept",
									GraphicViewerConceptContext.ROOT);
						else
							firePropertyChange("focusconcept", null);
					}
				}

			}
		});
		add(axisCombo, new GridBagConstraints(1, 2, 1, 1, 1, 0,
				GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL,
				new Insets(5, 0, 0, 5), 0, 0));

		// Subset
		label = new JLabel("Subset:", SwingConstants.RIGHT);
		add(label, new GridBagConstraints(0, 3, 1, 1, 0, 0,
				GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL,
				new Insets(5, 5, 0, 5), 0, 0));
		subsetCombo = new JComboBox<SubsetEntry>();
		subsetCombo.setRenderer(new SubsetCellRenderer());
		subsetCombo.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				if (!ignoreSubsetEvent) {
					handleSubsetChange();
				}
			}
		});
		add(subsetCombo, new GridBagConstraints(1, 3, 1, 1, 1, 0,
				GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL,
				new Insets(5, 0, 0, 5), 0, 0));

		// Subset Version
		subsetVersionLabel = new JLabel("Version:", SwingConstants.RIGHT);
		add(subsetVersionLabel, new GridBagConstraints(0, 4, 1, 1, 0, 0,
				GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL,
				new Insets(5, 5, 0, 5), 0, 0));

		subsetVersionPanel = new VersionSelectPanel(false);
		subsetVersionPanel.addActionListener(this);
		add(subsetVersionPanel, new GridBagConstraints(1, 4, 1, 1, 1, 0,
				GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL,
				new Insets(5, 0, 0, 5), 0, 0));

		// hide subset versions initially
		hideSubsetVersions();

		// -999 matches no namespace, unlike -1, which the code treats as all namespaces.
		spaceId = -999; // invalid space
		baseId = -1;
		subsetHierarchyViewPresent = false;
	}

	/**
	 * Enable or disable module Used to force initialization of the module If
	 * the namespaces and subsets have been loaded, the header will be set to
	 * the currently selected namespace/subset.
	 */
	public void enableModule(boolean enable) {
		if (enable) {
			loadNamespaces(); // get the space & subset list

			// Add namespace & subset listeners
			if (!listenersAdded) {
				// Listeners are registered once and never removed here, so after disabling, server
				// events still reload the combos.
				DTSAppManager.getQuery().getNamespaceQuery()
						.addNamespaceListener(this);
				DTSAppManager.getQuery().getSubsetQuery()
						.addSubsetListener(this);
				listenersAdded = true;
			}
		} else {
			// clear the layout combos
			spaceCombo.setModel(new DefaultComboBoxModel<NamespaceEntry>());
			subsetCombo.setModel(new DefaultComboBoxModel<SubsetEntry>());
			axisCombo.setModel(new DefaultComboBoxModel<AxisType>());
			spaceVersionPanel.clear();
			spaceId = -999; // invalid space
			baseId = -1;
		}
	}

	/**
	 * force a new focus. We check if the namespace is different and update
	 * accordingly.
	 */
	public void newFocus(DTSConcept con, boolean reload) {
		if (null == con)
			return;
		// Without a reload, a concept with a non-negative id in the current or base namespace
		// needs no namespace switch.
		if (!reload && con.getId() >= 0) {
			if (spaceId == con.getNamespaceId() || baseId == con.getNamespaceId())
				return;
		}

		for (int i = 0; i < spaceCombo.getItemCount(); i++) {
			NamespaceEntry entry = spaceCombo.getItemAt(i);
			if (entry.getNamespace().getId() == con.getNamespaceId()) {
				forceReload = reload;
				focusLoadActive = true;
				// Any action event from this runs handleNamespaceChange with focusLoadActive and
				// forceReload set; both are cleared right after.
				spaceCombo.setSelectedIndex(i);
				// Versions are loaded only for positive namespace ids, matching the version panel
				// being enabled only when spaceId > 0.
				if (con.getNamespaceId() > 0)
					spaceVersionPanel.setVersionForDate(con.getSnapshotDate());
				focusLoadActive = false;
				forceReload = false;
				return;
			}
		}
	}

	private void showError(String mess, Exception e) {
		e.printStackTrace();
		JOptionPane.showMessageDialog(this, mess, "Graphic Viewer Error",
				JOptionPane.ERROR_MESSAGE);
	}

	/**
	 * Load the namespaces
	 */
	private void loadNamespaces() {
		try {
			Namespace nss[] = NamespaceManager.getInstance().getNamespaces();
			Object oldSelectedItem = spaceCombo.getSelectedItem();
			Object selectedItem = null;
			HashMap<Integer, Namespace> nsMap = new HashMap<Integer, Namespace>();
			NamespaceEntry[] nes = new NamespaceEntry[nss.length + 1];
			nes[0] = NamespaceEntry.ALL_ENTRY;
			// ALL_ENTRY is a shared instance, so identity finds it across reloads; the other
			// entries are new objects and are matched with equals.
			if (oldSelectedItem == nes[0])
				selectedItem = nes[0];

			// Iterate through the namespaces to create a mapped list
			for (int i = 0; i < nss.length; i++) {
				Namespace ns = nss[i];
				nsMap.put(new Integer(ns.getId()), ns);
				nes[i + 1] = new NamespaceEntry(ns);
				if (null == selectedItem && nes[i + 1].equals(oldSelectedItem))
					selectedItem = nes[i + 1];
			} // end for

			// cleanup linked namespaces
			for (int i = 0; i < nes.length; i++) {
				NamespaceEntry ne = nes[i];

				int lnId = ne.getNamespace().getLinkedNamespaceId();
				if (lnId != -1) {
					ne.setLinkedNamespace(nsMap.get(new Integer(lnId)));
				}
			}

			Arrays.sort(nes);
			DefaultComboBoxModel<NamespaceEntry> cboModel = new DefaultComboBoxModel<NamespaceEntry>(
					nes);
			spaceCombo.setModel(cboModel);
			// With no earlier selection nothing is restored and no change is handled.
			if (null != oldSelectedItem) {
				if (null != selectedItem)
					spaceCombo.setSelectedItem(selectedItem);
				else
					// old selection is gone, update for the new selection
					handleNamespaceChange(false);
			}
		} catch (Exception ex) {
			showError("Error accessing Namespaces", ex);
		}
		return;
	}

	private void handleNamespaceChange(boolean fireEvent) {
		boolean subsetAxis = false;
		// Get the selected namespace
		NamespaceEntry entry = (NamespaceEntry) spaceCombo.getSelectedItem();
		if (null == entry)
			return;
		spaceId = entry.getNamespace().getId();

		// get the base namespace id if present
		if (entry.getLinkedNamespace() != null)
			baseId = ((Namespace) entry.getLinkedNamespace()).getId();
		else
			baseId = -1;

		firePropertyChange("namespace", Integer.valueOf(spaceId));

		String name = entry.getNamespace().getName();

		// Read the current axis before loadSubsets and the axis model rebuild below replace it. A
		// forced reload always drops the subset hierarchy axis.
		subsetAxis = (!forceReload && (AxisType) axisCombo.getSelectedItem() == AxisType.SUBSET_HIERARCHY_AXIS);

		if (spaceId > 0) {
			loadNamespaceVersions();
			spaceVersionPanel.enablePanel(true);
			loadSubsets(!forceReload); // restore subset selection
		} else {
			// Disable snapshot selection
			spaceVersionPanel.enablePanel(false);
			loadSubsets(!forceReload);
		}
		// Rebuilds thesaurusList and ontylogList, which are null until the first call and are used
		// just below.
		this.buildAssociationTypes(); // get the association types

		// Keeps the axis combo listener quiet while its model and selection are replaced; the
		// chosen axis is published once by setViewAxis below.
		axisActive = false;

		// Every new axis model lacks the subset hierarchy axis, so the flag is reset before
		// showSubsetHierarchyView re-inserts it.
		subsetHierarchyViewPresent = false;
		// After loadSubsets the selection is either a restored entry or this blank instance.
		boolean subsetSelected = ((SubsetEntry) subsetCombo
				.getSelectedItem()) != BLANK_SUBSET_ENTRY;

		DefaultComboBoxModel<AxisType> model;
		AxisType axis;

		if (spaceId >= 0) {
			DTSQuery queryMgr = DTSAppManager.getQuery();
			try {
				Namespace space = queryMgr.getNamespaceQuery()
						.findNamespaceById(spaceId);
				if (space.getNamespaceType().equals(NamespaceType.ONTYLOG)
						|| space.getNamespaceType().equals(
								NamespaceType.ONTYLOG_EXTENSION)) {
					model = new DefaultComboBoxModel<AxisType>(ontylogList);
					axis = AxisType.ONTYLOG_AXIS;
				} else {
					model = new DefaultComboBoxModel<AxisType>(thesaurusList);
					// Built in the same "name[namespace]" form as buildAssociationTypes, e.g.
					// namespace "X" gives "Parent Of[X]". It is matched by name below; with no
					// match the first axis is selected.
					axis = new AxisType(null, THESAURUS_AXIS_NAME + "["
							+ space.getName() + "]");
				}
			} catch (Exception e) {
				System.out.println("GraphicViewer.unknown namespace");
				model = new DefaultComboBoxModel<AxisType>(ontylogList);
				axis = AxisType.ONTYLOG_AXIS;
			}

			// make sure selected axis type is in combo
			int i;
			// Match by name, since the thesaurus axis built above is a new object never held in
			// the model.
			for (i = 0; i < model.getSize(); i++)
				if (model.getElementAt(i).name.equals(axis.name))
					break;
			if (i == model.getSize())
				i = 0; // if selection missing select first object in model
			axisCombo.setModel(model);
			axis = model.getElementAt(i);

			// insert subset hierarchy view if needed
			showSubsetHierarchyView(subsetSelected);
			axis = (subsetAxis && subsetSelected ? AxisType.SUBSET_HIERARCHY_AXIS : axis);
		} else {
			// bad namespace only provide dummy axis
			model = new DefaultComboBoxModel<AxisType>(new AxisType[] { AxisType.DEFAULT_AXIS });
			axisCombo.setModel(model);

			// insert subset hierarchy view if needed
			showSubsetHierarchyView(subsetSelected);
			axis = subsetAxis && subsetSelected ? AxisType.SUBSET_HIERARCHY_AXIS : AxisType.DEFAULT_AXIS;
		}
		axisCombo.setSelectedItem(axis);
		setViewAxis(axis);

		axisActive = true;
		if (fireEvent) {
			DTSConcept con;
			// -1 stands for all namespaces, which focuses on ROOT.
			if (spaceId == -1)
				con = GraphicViewerConceptContext.ROOT;
			else
				con = GraphicViewerConceptContext.getNamespaceConcept(name,
						spaceId);
			firePropertyChange("focusconcept", con); // Set new focus
		}
	}

	/**
	 * Load the namespace versions
	 */
	private void loadNamespaceVersions() {
		try {
			spaceVersionPanel.loadNamespaceVersions(spaceId);
		} catch (Exception ex) {
			showError("Error loading Namespace versions.", ex);
		}

		return;
	}

	private void setViewAxis(AxisType qtype) {
		firePropertyChange("viewaxis", qtype);
	}

	/**
	 * Load or update the subset of the selected namespace.
	 * 
	 * @param restore if true then the current subset selection is
	 *       restored.
	 */
	private void loadSubsets(boolean restore) {
		try {
			SubsetEntry oldEntry = null;

			// get the old selection if restoring
			if (restore)
				oldEntry = (SubsetEntry) subsetCombo.getSelectedItem();

			Subset[] items = new Subset[0];
			SubsetQuery sq = DTSAppManager.getQuery().getSubsetQuery();
			DataTypeFilter filter = new DataTypeFilter();
			filter.setFilterBy("Namespace");
			if (spaceId != -1)
				filter.setContentId(spaceId);
			else
				// if all ("-1"), query all
				filter.setContentId(0);

			items = sq.find(filter, SubsetDescriptor.DEFAULT_SUBSET_DESCRIPTOR);
			SubsetEntry[] entries = new SubsetEntry[items.length];
			SubsetEntry selEntry = null;
			for (int i = 0; i < items.length; i++) {
				entries[i] = new SubsetEntry(items[i]);
				// oldEntry is null when not restoring, so nothing matches and the blank entry is
				// selected.
				if (null == selEntry && entries[i].equals(oldEntry))
					selEntry = entries[i];
			}
			Arrays.sort(entries);
			DefaultComboBoxModel<SubsetEntry> cboModel = new DefaultComboBoxModel<SubsetEntry>(
					entries);
			// Inserted after sorting so the blank entry is always first; its id of -1 is what
			// handleSubsetChange treats as no subset.
			cboModel.insertElementAt(BLANK_SUBSET_ENTRY, 0);
			// setModel and setSelectedItem may fire the subset combo's action listener; this flag
			// stops handleSubsetChange, so a reload sends no subset or focus events.
			ignoreSubsetEvent = true; // ignore any subset events while
										// loading
			subsetCombo.setModel(cboModel);
			if (null != selEntry) {
				subsetCombo.setSelectedItem(selEntry);
				showSubsetVersions(selEntry.getSubset());
			} else {
				subsetCombo.setSelectedItem(BLANK_SUBSET_ENTRY);
				hideSubsetVersions();
			}
			ignoreSubsetEvent = false;
		} catch (Exception e) {
			e.printStackTrace();
			// ignore
		}
	}

	/**
	 * Handle a subset change by firing an event to update subset versions and
	 * fire a new subset. If no subsets is selected then the subset hierarchy
	 * viewer is hidden.
	 */
	private void handleSubsetChange() {
		Subset subset = ((SubsetEntry) subsetCombo.getSelectedItem())
				.getSubset();
		// The blank entry has id -1.
		if (subset.getId() < 0) {
			// no subset selected, hide combo box, and disable view axii
			hideSubsetVersions();
			showSubsetHierarchyView(false);
		} else {
			// subset selected show versions combo and fire version property
			// change
			showSubsetVersions(subset);
			// Read after showSubsetVersions has reloaded the versions for this subset.
			Date date = subsetVersionPanel.getSelectedDate();
			firePropertyChange("subsetdate", date);
			// make sure subset hierarchy view axis is present
			showSubsetHierarchyView(true);
		}

		// notify listeners of subset and focus concept change
		firePropertyChange("subset", Integer.valueOf(subset.getId()));
		firePropertyChange("focusconcept", null); // request user selection
	}

	private void hideSubsetVersions() {
		// disable subset versions when no subset is selected
		subsetVersionLabel.setVisible(false);
		subsetVersionPanel.setVisible(false);
		subsetVersionPanel.enablePanel(false);
	}

	private void showSubsetVersions(Subset subset) {
		subsetVersionLabel.setVisible(true);
		subsetVersionPanel.setVisible(true);
		subsetVersionPanel.enablePanel(true);
		try {
			subsetVersionPanel.loadSubsetVersions(subset.getId());
		} catch (Exception ex) {
			showError("Error loading Subset Versions", ex);
		}
	}

	private void showSubsetHierarchyView(boolean show) {
		// determine if subset hierarchy is already in combo
		boolean found = false;
		for (int i = 0; i < axisCombo.getItemCount(); i++) {
			if (axisCombo.getItemAt(i) == AxisType.SUBSET_HIERARCHY_AXIS) {
				found = true;
			}
		}

		if (show) {
			// Only the flag is trusted here, not the combo contents.
			if (!subsetHierarchyViewPresent) {
				// doesn't contain subset hierarchy viewer add it
				int idx; // place subset hierarchy viewer after default or
							// ontylog axii
				AxisType axis = axisCombo.getModel()
						.getElementAt(0);
				// The subset hierarchy axis goes after a leading DEFAULT_AXIS or ONTYLOG_AXIS,
				// otherwise first. On an empty model getElementAt returns null, giving index 0.
				if (axis == AxisType.DEFAULT_AXIS)
					idx = 1;
				else if (axis == AxisType.ONTYLOG_AXIS) {
					idx = 1;
				} else {
					idx = 0;
				}

				axisCombo.insertItemAt(AxisType.SUBSET_HIERARCHY_AXIS, idx);
				subsetHierarchyViewPresent = true;
			}
		} else {
			if (subsetHierarchyViewPresent) {
				axisCombo.removeItem(AxisType.SUBSET_HIERARCHY_AXIS);
				subsetHierarchyViewPresent = false;
			}
		}
	}

	/**
	 * Get the associated concepts types As some are part of the namespace
	 * inheritence, include the namespace name with the manually maintained
	 * association name.
	 */
	private void buildAssociationTypes() {
		try {
			DTSQuery queryMgr = DTSAppManager.getQuery();
			AssociationType[] types = queryMgr.getAssociationQuery()
					.getAllConceptAssociationTypes();
			thesaurusList = new AxisType[types.length];
			for (int i = 0; i < types.length; i++) {
				int id = types[i].getNamespaceId();
				String name = queryMgr.getNamespaceQuery()
						.findNamespaceById(id).getName();
				name = types[i].getName() + "[" + name + "]";
				thesaurusList[i] = new AxisType(types[i], name);
			}
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("GraphicViewer.error loading associations");
			// If any association or namespace lookup fails, the whole list is empty and the
			// ontylog list holds only ONTYLOG_AXIS.
			thesaurusList = new AxisType[0];
		}
		// Sorted before ONTYLOG_AXIS is prepended, so that axis stays at index 0, where
		// showSubsetHierarchyView looks for it.
		Arrays.sort(thesaurusList);
		ontylogList = new AxisType[thesaurusList.length + 1];
		ontylogList[0] = AxisType.ONTYLOG_AXIS;
		for (int i = 0; i < thesaurusList.length; i++)
			ontylogList[i + 1] = thesaurusList[i];
	}

	/**
	 * Action methods.
	 */
	public void actionPerformed(ActionEvent ae) {
		Date date;
		Object src = ae.getSource();

		// Both version panels share this listener; the event source tells them apart.
		if (src == spaceVersionPanel) {
			date = spaceVersionPanel.getVersionDate();
			firePropertyChange("snapshotdate", date);
			firePropertyChange("focusconcept", null);
			return;
		}
		if (src == subsetVersionPanel) {
			date = subsetVersionPanel.getVersionDate();
			firePropertyChange("subsetdate", date);
			firePropertyChange("focusconcept", null);
			return;
		}
	}

	/**
	 * Reinitialize the header on a namespace Action This occurs when
	 * namespaces/subsets are added removed or renamed on the server. The
	 * reload runs later on the Swing event thread.
	 */
	public void namespaceActionOccurred(NamespaceEvent ne) {
		// Swing components should be updated only on the event dispatch thread, and these events
		// may arrive on another thread.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				loadNamespaces();
			}
		});
	}

	/**
	 * Reinitialize the subsets on a subset Action. The reload runs later on
	 * the Swing event thread.
	 */
	public void subsetActionOccurred(SubsetEvent se) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				loadSubsets(true);
			}
		});
	}

	/**
	 * Field initializers run only after the JPanel constructor returns, so any call the superclass
	 * constructor makes into the overrides below sees null here; hence the null checks. Listeners
	 * kept in this list bypass the inherited Component listener support.
	 */
	Vector<PropertyChangeListener> listeners = new Vector<PropertyChangeListener>();

	public void addPropertyChangeListener(PropertyChangeListener listener) {
		if (listeners != null)
			listeners.addElement(listener);
	}

	public void removePropertyChangeListener(PropertyChangeListener listener) {

		if (listeners != null)
			listeners.removeElement(listener);
	}

	/**
	 * The old value is always null, so unlike PropertyChangeSupport every call reaches every
	 * listener, even when the value is unchanged. A null new value for "focusconcept" asks
	 * listeners for a user selection.
	 */
	protected void firePropertyChange(String property, Object obj) {
		if (listeners != null) {
			PropertyChangeEvent pce = new PropertyChangeEvent(this, property,
					null, obj);

			for (int i = 0; i < listeners.size(); i++) {
				PropertyChangeListener p = listeners
						.elementAt(i);

				p.propertyChange(pce);
			}
		}
	}
}
