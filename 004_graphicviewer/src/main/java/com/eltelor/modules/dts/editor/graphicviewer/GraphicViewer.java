/*
 * Plugs a graphic viewer into the DTS editor as a module and wires its UI to the connection state.
 * initModule must run first: it stores the module manager, registers this object as a connection
 * listener and puts one shared GraphicViewerPanel into the left tabbed pane. The open menu item
 * and the toolbar button start disabled, become enabled when a connection opens and disabled when
 * it closes. Either control opens a separate non-modal dialog holding its own new panel. The help
 * item is always enabled and shows a user guide located relative to the working directory.
 */
package com.eltelor.modules.dts.editor.graphicviewer;

import com.eltelor.apps.dts.editor.modules.DTSEditorModule;
import com.eltelor.apps.dts.editor.modules.DTSEditorModuleMgr;
import com.eltelor.beans.dts.plugin.connection.ConnectionCloseVeto;
import com.eltelor.beans.dts.plugin.connection.DtsConnectionEvent;
import com.eltelor.beans.dts.plugin.connection.DtsConnectionListener;

import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.io.File;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JMenuItem;

public class GraphicViewer  extends DTSEditorModule implements DtsConnectionListener {
    private static final String USER_GUIDE = "graphicvieweruserguide.htm";
    private static final String GRAPHIC_VIEWER_NAME = "Graphic Viewer";
    private static final String GRAPHIC_VIEWER_CONFIG_FILE = "graphicviewerconfig.xml";
    private static final boolean debug = true;

    private DTSEditorModuleMgr moduleMgr;

    private JMenuItem graphicViewerMenuItem = null;
    private JMenuItem graphicViewerHelpMenuItem = null;
    private JButton graphicViewerToolbarButton = null;

    /**
     * Created lazily and embedded in the left tab; dialogs opened by graphicViewerSelected never
     * reuse it.
     */
    GraphicViewerPanel graphicViewerPanel = null;

    /**
     * Graphic Viewer Module Constructor.
     */
    public GraphicViewer() {
	if (debug) System.out.println("GraphicViewer.GraphicViewer()");
    }


    /**
     * Initialize the Graphic Viewer Module.
     */
    public void initModule(DTSEditorModuleMgr moduleMgr) {
	if (debug) System.out.println("GraphicViewer.InitModule()");

        // Must be assigned before initModulePanels, because getGraphicViewerPanel passes moduleMgr
        // to the panel constructor.
        this.moduleMgr = moduleMgr;
        moduleMgr.registerConnectionListener(this);
        initModulePanels();
    }


    public String getDTSModuleConfigFile() {
	return GRAPHIC_VIEWER_CONFIG_FILE;
    }

    /**
     * Initialize the panels
     */
    private void initModulePanels() {
        moduleMgr.getLeftTabbedPane().add(GRAPHIC_VIEWER_NAME, getGraphicViewerPanel());
    }


    /**
     * GraphicViewer panel used for the left Tabbed Pane.
     */
    private GraphicViewerPanel getGraphicViewerPanel() {
	if (debug) System.out.println("GraphicViewer.getGraphicViewerPanel()");
        // Lazy creation means every call returns the same instance, so repeated calls never add a
        // second panel.
        if (graphicViewerPanel == null) {
            graphicViewerPanel = new GraphicViewerPanel(moduleMgr, getDTSModuleConfig());
        }
        return graphicViewerPanel;
    }


    /**
     * Get the menus to be added for this module
     */
    public JMenu[] getModuleMenus() {
        return null;
    }


    /**
     * Get the menu items to be added to the module menu
     */
    public JMenuItem[] getModuleMenuItems(int menuId) {
        JMenuItem[] mi; 
        // The host asks per menu id: 3 receives the open item, 5 the help item, and any other id
        // an empty array rather than null.
        if (menuId == 3) {
	    mi = new JMenuItem[] {getGraphicViewerMenuItem()};
        } else if (menuId == 5) {
	    mi = new JMenuItem[] {getGraphicViewerHelpMenuItem()};
        } else {
	    mi = new JMenuItem[0];
        }
	
	return mi;
    }


    /**
     * Get the toolbar items for this module.
     */
    public JComponent[] getModuleToolbarItems() {
	return new JComponent[] {
	    getGraphicViewerToolbarButton()
	};
    }



    /**
     * Initialize the Menu Item.
     */
    private JMenuItem getGraphicViewerMenuItem() {
        if (graphicViewerMenuItem == null) {
            graphicViewerMenuItem = new JMenuItem();
	    graphicViewerMenuItem.setSelected(false);
	    graphicViewerMenuItem.setName("GraphicViewerMenuItem");
	    graphicViewerMenuItem.setText("New Graphic Viewer");
	    graphicViewerMenuItem.setToolTipText("Open New Graphic Viewer");
	    // Stays disabled until connectionOpened calls enableMenuItems(true), so no viewer can open
	    // without a connection.
	    graphicViewerMenuItem.setEnabled(false);

            graphicViewerMenuItem.addActionListener(new java.awt.event.ActionListener() { 
		public void actionPerformed(java.awt.event.ActionEvent e) {    
		    graphicViewerSelected(e);
		}
	    });
        }

        return graphicViewerMenuItem;
    }


    /**
     * Initialize the Help Menu Item.
     */
    private JMenuItem getGraphicViewerHelpMenuItem() {
        if (graphicViewerHelpMenuItem == null) {
            graphicViewerHelpMenuItem = new JMenuItem();
	    graphicViewerHelpMenuItem.setSelected(false);
	    graphicViewerHelpMenuItem.setName("GraphicViewerHelpMenuItem");
	    graphicViewerHelpMenuItem.setText("Graphic Viewer User Guide");
	    graphicViewerHelpMenuItem.setToolTipText("Open Graphic Viewer User Guide");
	    // Enabled from the start because the help file does not need a connection.
	    graphicViewerHelpMenuItem.setEnabled(true);
            graphicViewerHelpMenuItem.addActionListener(new java.awt.event.ActionListener() { 
		public void actionPerformed(java.awt.event.ActionEvent e) {    
                    URL url = getHelpURL();
                    // getHelpURL returns null on any failure, so this branch covers both an
                    // unreadable working directory and a malformed URL.
                    if (url == null) {
                        if (debug) System.out.println("TemplateEditor.error accessing help file.");
                        moduleMgr.showErrorMessage("Exception getting help file " + USER_GUIDE + ".");
                    } else {
                        moduleMgr.showHelpPanel(url);  
                    }
		}
	    });
        }

        return graphicViewerHelpMenuItem;
    }


    private URL getHelpURL() {
        URL url;
        try {
            String helpFileName = USER_GUIDE;
            StringBuffer sBuff = new StringBuffer();
            File file = new File(System.getProperty("user.dir"));
            String userDir = file.getCanonicalPath();
            String fileSep = System.getProperty("file.separator");
            String parent = new File(userDir).getParent();
            sBuff.append("file:");
            sBuff.append(fileSep);
            sBuff.append(fileSep);
            sBuff.append(parent);
            sBuff.append(fileSep);
            sBuff.append("docs");
            sBuff.append(fileSep);
            sBuff.append("help");
            sBuff.append(fileSep);
            sBuff.append(helpFileName);
            if (debug) System.out.println("locating Help File: " + "url = " + sBuff.toString() );
            url = new URL(sBuff.toString());
        } catch (Exception ex) {
            url = null;
        } 
        return url;
    }


    /**
     * Graphic Viewer Toolbar.
     */
    private JComponent getGraphicViewerToolbarButton() {
	// The icon is loaded on every call, but only the first call, which creates the button, uses
	// it.
	ImageIcon icon = getIconResource("graphicviewer.gif");
        if (graphicViewerToolbarButton == null) { 
            graphicViewerToolbarButton = new JButton();
            graphicViewerToolbarButton.setIcon(icon);
            graphicViewerToolbarButton.setMargin(new Insets(4, 2, 4, 4));
            graphicViewerToolbarButton.setToolTipText("Open New Graphic Viewer");
            graphicViewerToolbarButton.addActionListener(new java.awt.event.ActionListener() { 
		public void actionPerformed(java.awt.event.ActionEvent e) {    
		    graphicViewerSelected(e);
		}
	    });
	    // Disabled until a connection opens, matching the menu item.
	    graphicViewerToolbarButton.setEnabled(false);
        }
        return graphicViewerToolbarButton; 
    }
	
    
    /**
     * Get the icon resource
     */
    private ImageIcon getIconResource(String filename) {
	try {
	    Class cls = this.getClass();
	    java.net.URL url = cls.getResource("/com/eltelor/modules/dts/editor/graphicviewer/" + filename);
	    // A missing resource gives a null icon rather than an exception, which leaves the button
	    // without an image.
	    if (url == null) return null;
	    return new ImageIcon(url);
	} catch (Exception ex) {
	    System.out.println("GraphicViewer.error loading image:"+filename);
	    ex.printStackTrace();
	}
	return null;
    }

    /**
     * Connection Opened.
     */
    public void connectionOpened(DtsConnectionEvent event) {
	if (debug) System.out.println("GraphicViewer.connectionOpened(): event received");
        // Enables both controls that open a new viewer.
        enableMenuItems(true);
    }

    /**
     * Connection Closed.
     */
    public void connectionClosed(DtsConnectionEvent event) {
	if (debug) System.out.println("GraphicViewer.connectionClosed(): event received");
	// Disables both open controls again; viewers already open in dialogs are not closed here.
	enableMenuItems(false);
    }

    /**
     * Connection Closing.
     */
    public void connectionClosing(DtsConnectionEvent event) {
    }

    /**
     * Connection Will Close.
     */
    public void connectionWillClose(DtsConnectionEvent event, ConnectionCloseVeto veto) {
    }

    /**
     * Enable/Disable the menu items.
     */
    protected void enableMenuItems(boolean setEnable) {
        // Both getters create their control if it does not exist yet, so this works even if the
        // host has not yet asked for menus or toolbar items.
        getGraphicViewerMenuItem().setEnabled(setEnable);  
        getGraphicViewerToolbarButton().setEnabled(setEnable);  
    }


    /**
     * Graphic Viewer Selected.
     */
    public void graphicViewerSelected(ActionEvent event) {
	if (debug) System.out.println("GraphicViewer.starting floating panel");
	// Each selection builds a fresh panel with its own config, independent of the left tab panel
	// and of other dialogs.
	GraphicViewerPanel modPanel 
	    = new GraphicViewerPanel(moduleMgr, getDTSModuleConfig());
	JDialog jdialog = moduleMgr.createDialog(modPanel, "Graphic Viewer", 500, 600);
        // Non-modal so the editor stays usable while the viewer is open, and DISPOSE_ON_CLOSE
        // releases the dialog once the user closes it.
        jdialog.setModal(false);
        jdialog.setDefaultCloseOperation(javax.swing.JFrame.DISPOSE_ON_CLOSE);
        jdialog.show();
    }

}
