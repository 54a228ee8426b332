package com.eltelor.modules.dts.editor.tableviewer;

import com.eltelor.apps.dts.editor.modules.DTSEditorModuleMgr;
import com.eltelor.apps.dts.editor.modules.DTSModuleConfig;
import com.eltelor.beans.dts.plugin.DTSAppManager;
import com.eltelor.beans.dts.plugin.connection.ConnectionCloseVeto;
import com.eltelor.beans.dts.plugin.connection.DtsConnectionEvent;
import com.eltelor.beans.dts.plugin.connection.DtsConnectionListener;
import com.eltelor.dts.client.events.ConceptEvent;
import com.eltelor.dts.client.events.ConceptListener;
import com.eltelor.dts.client.events.NamespaceEvent;
import com.eltelor.dts.client.events.NamespaceListener;
import com.eltelor.dts.client.events.SubsetEvent;
import com.eltelor.dts.client.events.SubsetListener;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;

/**
 * Application panel that supports table viewing of DTS Concept
 * information.
 */
public class TableViewerPanel extends JPanel
	implements DtsConnectionListener, ConceptListener,
	NamespaceListener, SubsetListener {
		
	//
	// Instance variables
	//

	TableViewerTablePanel tablePanel;
	/**
	 * Built by buildSourcePanel and shared with the table through tablePanel.
	 */
	TableViewerSubsetPanel subsetPanel;
	TableViewerNamespacePanel spacePanel;
	DTSEditorModuleMgr moduleMgr;
		

	/**
	 * Default constructor.
	 */
	public TableViewerPanel(DTSEditorModuleMgr mgr,
		DTSModuleConfig cfg) {
		// The table panel must be built before the source panel, because both director panels
		// receive tablePanel in their constructors. Building them in the other order would hand
		// them null.
		super(new BorderLayout());

		moduleMgr = mgr;

		JSplitPane splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, true);
		splitPane.setOneTouchExpandable(true);
	 	splitPane.setDividerSize(10);

		splitPane.setRightComponent(buildTablePanel(mgr, cfg));

		splitPane.setLeftComponent(buildSourcePanel(mgr));

		this.add(splitPane, BorderLayout.CENTER);

		mgr.registerConnectionListener(this);
		// Called after every panel exists, since enableModule touches all three. The initial state
		// follows whether a connection is already open.
		this.enableModule(mgr.getServerConnection() != null);
	}
	

	/**
	 * Enables or disables the panels and the DTS event listeners.
	 */
	public void enableModule(boolean enable) {
		// Enabling registers this panel with five query objects. Disabling unregisters it and
		// ignores any failure, since the connection may already be gone.
		spacePanel.enableModule(enable);
		subsetPanel.enableModule(enable);
		tablePanel.enableModule(enable);

		if (enable) {
			try {
				DTSAppManager.getQuery().getAssociationQuery()
					.addConceptListener(this);
				DTSAppManager.getQuery().getDTSConceptQuery()
					.addConceptListener(this);
				DTSAppManager.getQuery().getThesaurusQuery()
					.addConceptListener(this);
				DTSAppManager.getQuery().getNamespaceQuery()
					.addNamespaceListener(this);
				DTSAppManager.getQuery().getSubsetQuery()
					.addSubsetListener(this);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		else {
			try {
				DTSAppManager.getQuery().getAssociationQuery().removeConceptListener(this);
				DTSAppManager.getQuery().getDTSConceptQuery().removeConceptListener(this);
				DTSAppManager.getQuery().getThesaurusQuery().removeConceptListener(this);
				DTSAppManager.getQuery().getNamespaceQuery().removeNamespaceListener(this);
				DTSAppManager.getQuery().getSubsetQuery().removeSubsetListener(this);
			}
			catch (Exception e) {}
		}
	}

	/**
	 * Method to receive DTS connected notification.
	 */
	public void connectionOpened(DtsConnectionEvent event) {
			System.out.println("TableViewerPanel.connectionOpened(): event received");
		this.enableModule(true);
	}

	/**
	 * Method to receive DTS disconnecting notification.
	 */
	public void connectionClosing(DtsConnectionEvent event) {
	}

	/**
	 * Method to take action prior to DTS disconnect.
	 */
	public void connectionWillClose(DtsConnectionEvent event,
		ConnectionCloseVeto veto) {
	}

	/**
	 * Method to receive DTS disconnected notification.
	 */
	public void connectionClosed(DtsConnectionEvent event) {
			System.out.println("TableViewerPanel.connectionClosed(): event received");
		this.enableModule(false);
	}
	
	/**
	 * Build tabbed panel with views for the models.
	 */
	private JComponent buildSourcePanel(DTSEditorModuleMgr manager) {

		JTabbedPane tabPanel = new JTabbedPane();

		// Build Namespace panel.
		spacePanel = new TableViewerNamespacePanel(
			manager, tablePanel);
		tabPanel.add("View " + spacePanel.getDirectorLabel(),
			spacePanel);
		
		// Build Subset panel.
		subsetPanel = new TableViewerSubsetPanel(
			manager, tablePanel);
		tabPanel.add("View " + subsetPanel.getDirectorLabel(),
			subsetPanel);

		return tabPanel;
	}

	/**
	 * Build the table panel for the concept data.
	 * @return Reference to the new table panel.
	 */
	private TableViewerTablePanel buildTablePanel(
		DTSEditorModuleMgr manager, DTSModuleConfig config) {
		
		tablePanel = new TableViewerTablePanel(manager, config);
		return tablePanel;
	}

	/**
	 * Method for <code>ConceptListener</code> to receive
	 * updates about concept additions, changes and deletions.
	 * @param event Event object encapsulating the concept action.
	 */
	public void conceptActionOccurred(ConceptEvent event) {
		// Concept events are ignored until a table has been loaded.
		if (!tablePanel.isLoaded()) {
			return;
		}

		// A positive n counts updated rows and a negative n counts deleted rows. Zero is not
		// logged.
		int n = tablePanel.processConceptEvent(event);

		if (n > 0) {
			System.out.println("TableViewer: " + n +
				" row" + (n>1 ? "s" : "") +
				" updated on '" +
				event.getConcept().getName() +
				"' event.");
		}

		if (n < 0) {
			System.out.println("TableViewer: " + n +
				" row" + (n>1 ? "s" : "") +
				" deleted on '" +
				event.getConcept().getName() +
				"' event.");
		}
	}

	/**
	 * Method for <code>NamespaceListener</code> to receive
	 * namespace events such as creations, name changes or deletions.
	 * @param event Event object encapsulating the namespace action.
	 */
	public void namespaceActionOccurred(NamespaceEvent event) {
		// Namespace events only refresh the namespace director's key combo.
		spacePanel.processNamespaceEvent(event);
	}

	/**
	 * Method for <code>SubsetListener</code> to receive
	 * subset events such as subset or concept cluster membership
	 * changes.
	 * @param event Event object encapsulating the subset action.
	 */
	public void subsetActionOccurred(SubsetEvent event) {
		subsetPanel.processSubsetEvent(event);
	}
}
