/*
 * Gives plugins a smaller base than the module manager: it serves only menus, tool and help menu
 * items and toolbar controls, and switches them on or off with the server connection. initModule
 * must run first to store the module manager and register for connection events. Each public
 * getter caches its hook's result, and enableModule toggles exactly those cached arrays. Static
 * helpers locate help files under the parent of the working directory and load icons relative to a
 * caller's class.
 */
package com.eltelor.modules.dts.editor.plugin;

import com.eltelor.apps.dts.editor.modules.DTSEditorModule;
import com.eltelor.apps.dts.editor.modules.DTSEditorModuleMgr;
import com.eltelor.beans.dts.plugin.connection.ConnectionCloseVeto;
import com.eltelor.beans.dts.plugin.connection.DtsConnectionEvent;
import com.eltelor.beans.dts.plugin.connection.DtsConnectionListener;

import java.awt.Insets;
import java.awt.event.ActionListener;
import java.io.File;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;

public abstract class AbstractPluginManager extends DTSEditorModule implements DtsConnectionListener {

	private static final boolean debug = true;

	private String pluginName;
	/**
	 * menus, toolMenuItems, helpMenuItems and toolbarButtons hold what the matching public getters
	 * last returned; enableModule toggles only these.
	 */
	private JMenu[] menus;
	
	private JMenuItem[] toolMenuItems ;
	private JMenuItem[] helpMenuItems ;

	private JComponent[] toolbarButtons ;

	/**
	 * Set in initModule; showFloatingPanel and showHelpPanel dereference it, so they fail if
	 * called before it.
	 */
	protected DTSEditorModuleMgr moduleMgr;


	public AbstractPluginManager(String pluginName) {
		this.pluginName = pluginName;
		System.out.println(pluginName + ".()");
	}

	/************************************************************************************
	 *										Initializing
	 ************************************************************************************/

	public void initModule(DTSEditorModuleMgr editorCallback) {
		System.out.println(pluginName + ".initModule()");
		this.moduleMgr = editorCallback;
		moduleMgr.registerConnectionListener(this); // get notified when conn opened/closed
	}

	//getModuleComponent - use default	

	public String getDTSModuleConfigFile() {
		// Returns null unless a subclass overrides getPluginConfigFilename.
		return getPluginConfigFilename();
	}

	protected String getPluginConfigFilename() { return null;}

	public JMenu[] getModuleMenus () {
		// Cached so enableModule can toggle the menus on connection events; null by default.
		menus = getPluginMenus ();
		return menus;
	}
	protected JMenu[] getPluginMenus () {return null;}

	public JMenuItem [] getModuleMenuItems(int menuAreaId) {
		// 3 = tool menu, 5 = help menu
		if (menuAreaId == 3)
			return toolMenuItems =  getToolMenuItems();
		if (menuAreaId == 5)
			return helpMenuItems =  getHelpMenuItems();

		// Only area ids 3 and 5 are served, and with the default hooks those return null; any
		// other id gets a new empty array that is not cached, so enableModule never sees it.
		return(new JMenuItem[] {});
	}

	public  JComponent [] getModuleToolbarItems() {
		// Cached for enableModule; null by default, which enableModule skips.
		toolbarButtons = getToolbarButtons();
		return toolbarButtons;
	}

	protected String getPluginFolder() {
		return null;
	}

	protected JMenuItem [] getToolMenuItems()  		{return(null);}

	protected JMenuItem [] getHelpMenuItems()  		{return(null);}

	protected JComponent [] getToolbarButtons()  		{return(null);}

	
	protected JMenuItem buildMenuItem(String name, String displayName, String statusName, ActionListener
		listener) {
		JMenuItem itm;
		
		itm = new JMenuItem();
		// Menu items built here start disabled and become enabled only when a connection opens and
		// they sit in one of the cached arrays.
		itm.setSelected(false);
		itm.setName(name);
		itm.setText(displayName);
		itm.setToolTipText(statusName);
		itm.setEnabled(false);
		itm.addActionListener(listener);
		return(itm);
	}

	protected JButton buildToolBarButton(Object obj, String img, String statusName, ActionListener
		listener) {

		// A missing icon resource leaves the button without an image; the button starts disabled
		// until enableModule(true) reaches it through the cached toolbar array.
		ImageIcon aIcon = getIconResource(obj,img);
		JButton toolBarButton = new JButton();

		//set the button image
		toolBarButton.setIcon(aIcon);
		toolBarButton.setMargin(new Insets(4, 2, 4, 4));
		toolBarButton.setToolTipText(statusName);
		toolBarButton.addActionListener(listener);
		toolBarButton.setEnabled(false);
		return(toolBarButton);

	}

	/************************************************************************************
	 *										Actions
	 ************************************************************************************/

	/**
	 * A connection to the Dts server has been established
	 */
	public void connectionOpened(DtsConnectionEvent evt)
	{
		System.out.println(pluginName+".connectionOpened(): event received");
		// The connection state drives every cached control: enabled on open, disabled on close.
		enableModule(true );
	}

	/**
	 * A connection to the Dts server has been terminated
	 */
	public void connectionClosed(DtsConnectionEvent evt)
	{
		System.out.println(pluginName+".connectionClosed(): event received");
		enableModule(false );
	}

	/**
	 * A notice that a connection will be closed! Listeners can veto the closing using the veto object.
	 */
	public void connectionWillClose(DtsConnectionEvent evt, ConnectionCloseVeto veto)
	{
	}

	/**
	 * Neither closing notice does anything, so this listener never uses the veto.
	 */
	public void connectionClosing(DtsConnectionEvent evt)
	{
	}


	//--------------- enableModule ---------

	protected void enableModule(boolean enabled) {


		// Null arrays are skipped, but every element of a non-null array is dereferenced, so a
		// null entry throws.
		if (menus != null) {
			for (JMenu m : menus) {
				m.setEnabled(enabled);
			}
		}

		if (toolMenuItems != null) {
			for (JMenuItem m : toolMenuItems) {
				m.setEnabled(enabled);
			}
		}

		if (helpMenuItems != null) {
			for (JMenuItem m : helpMenuItems) {
				m.setEnabled(enabled);
			}
		}


		if (toolbarButtons != null) {
			for (JComponent m : toolbarButtons) {
				m.setEnabled(enabled);
			}
		}	
	}

	/************************************************************************************
	 *										Dialog
	 ************************************************************************************/

	/**
	 * @param panel The panel shown in the floating dialog
	 * @param width The width of the floating window
	 * @param height The height of the floating window
	 * @param closeOp The default close operation of the dialog
	 */
	protected void showFloatingPanel(JPanel panel, int width, int height, int closeOp) {
		System.out.println(pluginName+".starting floating panel");
		// The dialog is titled with the plugin name and is modeless, so the editor stays usable
		// while it is shown.
		JDialog frame = moduleMgr.createDialog(panel, pluginName, width, height);
		frame.setModal(false);
		frame.setDefaultCloseOperation(closeOp);
		frame.setVisible(true);
	}



	protected void showHelpPanel(String helpFile) {

		URL doc = getHelpURL(helpFile);
		// A null URL, returned by getHelpURL on any failure, is shown as an error message instead.
		if (doc==null)
			moduleMgr.showErrorMessage("Exception getting help file '"+helpFile+"'.");
		else {
			moduleMgr.showHelpPanel(doc);
		}
	}

	/************************************************************************************
	 *										Resources
	 ************************************************************************************/

	public static URL getHelpURL(String helpFileName) {
		try {
			StringBuffer urlSbf = new StringBuffer();
			// The URL is built from the parent of the canonical working directory plus docs/help
			// and the file name; any exception along the way yields null.
			File myFile = new File(System.getProperty("user.dir"));
			String workingDirPath = myFile.getCanonicalPath();
			String fileSeparator = System.getProperty("file.separator");

			//get uplevel dir path
			File mylocalFile = new File(workingDirPath);
			String rootDirPath = mylocalFile.getParent();

			//help files live under docs/help of the uplevel dir
			urlSbf.append("file:" + fileSeparator + fileSeparator + rootDirPath +
					fileSeparator + "docs" +  fileSeparator + "help" +
					fileSeparator  + helpFileName);
			
			System.out.println("locating Help File: url = "+urlSbf.toString());
			return(new URL(urlSbf.toString()));
		}
		catch (Exception ex) {
			return null;
		}
	}


	public static ImageIcon getIconResource(Object object, String imgLocation) {

		java.net.URL imgURL;
		ImageIcon anIcon;

		try
		{
			Class cls = object.getClass();
			// A relative imgLocation is resolved against the package of object's runtime class; a
			// null object throws and is caught, returning null.
			imgURL =  cls.getResource(imgLocation);
			if (imgURL == null)
				return(null);
			else
			{
				anIcon = new ImageIcon(imgURL);
				return(anIcon);
			}
		}
		catch(Exception except) {
			System.out.println("Error loading image: "+imgLocation);
			except.printStackTrace();
			return(null);
		}

	}

}
