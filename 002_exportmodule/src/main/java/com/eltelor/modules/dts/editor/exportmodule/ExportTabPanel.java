/*
 * A Swing panel with two tabs, export first and profiles second, that also listens to the editor's
 * connection events. The constructor builds both tabs and then registers with the module manager.
 * Each tab is enabled only while a server connection is open. Both child panels report back
 * through actionPerformed, which updates the profile tab's title and locks the export tab while a
 * profile has unsaved changes. When the panel floats in its own window, it takes over closing so
 * the window is disposed only after profilePanel.isOkayToContinue agrees.
 */
package com.eltelor.modules.dts.editor.exportmodule;

import com.eltelor.apps.dts.editor.modules.DTSEditorModuleMgr;
import com.eltelor.apps.dts.editor.modules.DTSModuleConfig;
import com.eltelor.beans.dts.plugin.connection.ConnectionCloseVeto;
import com.eltelor.beans.dts.plugin.connection.DtsConnectionEvent;
import com.eltelor.beans.dts.plugin.connection.DtsConnectionListener;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A tabbed panel containing the Export and Profile panels.
 * This is the central display panel for the Export Module.
 */

public class ExportTabPanel extends JPanel implements ActionListener, DtsConnectionListener {
    /** Action commands. */
    static final int MODIFIED_ID = 1;
    /**
     * actionPerformed compares only the int IDs, through ActionEvent.getID(), so a child panel
     * must fire events with these IDs.
     */
    static final String MODIFIED_CMD = "modified";
    static final int PROFILE_ID = 2;
    static final String PROFILE_CMD = "profile";
    static final int CLOSE_ID = 3;
    static final String CLOSE_CMD = "close";

    /** 
     * Tab indexes. Note, this MUST correspond with the order in which
     * the tabs are added!!!
     */
    private static final int EXPORT_TAB = 0;
    /**
     * Used by the tab-change listener and refreshTabs to find the profile tab.
     */
    private static final int PROFILE_TAB = 1;

    private static final boolean debug = true;

    private Window window;
    private JTabbedPane tabbedPane;
    private ExportPanel exportPanel;
    private ProfilePanel profilePanel;
    private DTSEditorModuleMgr moduleMgr;
    private DTSModuleConfig config;
    /**
     * True when the panel sits in its own window; addNotify uses it to decide whether to take over
     * closing.
     */
    private boolean floating;
    
    public ExportTabPanel(DTSEditorModuleMgr mgr, DTSModuleConfig cfg, boolean isFloating) {
	super(new BorderLayout());

	moduleMgr = mgr;
	floating = isFloating;
	config = cfg;
	// initialize must run before enableModule, because enableModule calls the two panels it
	// creates.
	initialize(isFloating);

	if (mgr != null) {
	    mgr.registerConnectionListener(this);
	    // Starts enabled only if a connection already exists; later changes arrive through
	    // connectionOpened and connectionClosed.
	    enableModule(mgr.getServerConnection() != null);
	} else {
	    enableModule(false);
	}
    }

    void enableModule(boolean b) {
	exportPanel.enablePanel(b);
	profilePanel.enablePanel(b);
    }
    
    /**
     * This runs when the panel joins a window. Closing is taken over here, so the window is
     * disposed only when profilePanel.isOkayToContinue agrees. An embedded panel leaves the
     * editor's main window alone.
     */
    public void addNotify() {
	super.addNotify();
	if (!floating) return;

	window = SwingUtilities.getWindowAncestor(this);
	// Any window ancestor that is not a JFrame is handled as a JDialog.
	if (window instanceof JFrame) {
	    ((JFrame) window).setDefaultCloseOperation(
		WindowConstants.DO_NOTHING_ON_CLOSE);
	} else {
	    ((JDialog) window).setDefaultCloseOperation(
		WindowConstants.DO_NOTHING_ON_CLOSE);
	}
	
	window.addWindowListener(new WindowAdapter() {
		public void windowClosing(WindowEvent e) {
		    // On approval, the panel unregisters from the manager and then disposes the window,
		    // undoing the registration made in the constructor.
		    if (profilePanel.isOkayToContinue(ExportTabPanel.this)) {
			if (moduleMgr != null) {
			    moduleMgr.unregisterConnectionListener(ExportTabPanel.this);
			}
			window.dispose();
		    }
		}
	    });	
    }

    private void initialize(boolean isFloating) {
	// initialize the components
	tabbedPane = new JTabbedPane();

	exportPanel = new ExportPanel(isFloating);
	exportPanel.addActionListener(this);
	// add(component, index) inserts at the given index, so the panel lands at the position named
	// by EXPORT_TAB.
	tabbedPane.add(exportPanel, EXPORT_TAB);
	tabbedPane.setTitleAt(EXPORT_TAB, "Export");
		
	profilePanel = new ProfilePanel();
	profilePanel.addActionListener(this);
	tabbedPane.add(profilePanel, PROFILE_TAB);
	tabbedPane.setTitleAt(PROFILE_TAB, "Profiles");
	
	add(tabbedPane, BorderLayout.CENTER);
	setPreferredSize(new Dimension(500, 500));

	// add listener for tab selection
	tabbedPane.addChangeListener(new ChangeListener() {
		public void stateChanged(ChangeEvent ce) {
		    int idx = tabbedPane.getSelectedIndex();
		    
		    // Moving to the profile tab loads the profile chosen on the export tab; with no
		    // selection, the profile panel keeps what it already shows.
		    if (idx == PROFILE_TAB) {
			String profile = exportPanel.getSelectedProfile();
			if (profile != null)
			    profilePanel.load(profile);
		    }
		}
	    });
    }

    private void refreshTabs() {
	tabbedPane.setTitleAt(PROFILE_TAB, "Profiles" +
			      (profilePanel.isModified() ? "*" : ""));
	// While profilePanel reports changes, the title reads "Profiles*" and the export tab is
	// disabled, so unsaved edits must be resolved before exporting.
	tabbedPane.setEnabledAt(EXPORT_TAB, !profilePanel.isModified());
    }
    
    /** The Connection Listener interface methods. */
    
    public void connectionOpened(DtsConnectionEvent event) {
	System.out.println("ExportModule.connectionOpened(): event received");
	enableModule(true);
    }
    
    /**
     * Does nothing; the module is disabled only once connectionClosed arrives.
     */
    public void connectionClosing(DtsConnectionEvent event) 
    {}
    
    public void connectionClosed(DtsConnectionEvent event) {
	System.out.println("ExportModule.connectionClosed(): event received");
	enableModule(false);
    }

    public void connectionWillClose(DtsConnectionEvent dtsconnectionevent, ConnectionCloseVeto connectioncloseveto)
    {
    }

    /** ActionListener implementation. */
    public void actionPerformed(ActionEvent ae) {
	// MODIFIED_ID only refreshes the tab title and the export tab's state.
	if (ae.getID() == MODIFIED_ID) {
	    refreshTabs();
	} else if (ae.getID() == PROFILE_ID) {
	    // A saved or changed profile list is pushed to the export panel's selector before the tabs
	    // are refreshed.
	    exportPanel.updateProfiles();
	    refreshTabs();
	} else if (ae.getID() == CLOSE_ID) {
	    // Uses the same approval, unregister and dispose steps as the window's close handler, on
	    // the window stored by addNotify.
	    if (profilePanel.isOkayToContinue(this)) {
		if (moduleMgr != null) {
		    moduleMgr.unregisterConnectionListener(this);
		}
		window.dispose();
	    }
	}
    }
}
