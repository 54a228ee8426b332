/*
 * Shows a small Swing window for connecting to a DTS server and then opening Import and Manage
 * dialogs. The constructor sets the look and feel and two system properties, loads the module
 * config and builds the menu bar; building the menu leaves the frame disconnected, with only
 * Connect and Exit enabled. Connect hands the connection chosen in a DTSConnectionDialog to the
 * query object shared through DTSAppManager, and success enables the Tools items. Each Tools item
 * opens a non-modal dialog owned by this frame around a new panel that shares the loaded config.
 * main builds and shows the frame on the Swing event thread.
 */
package com.eltelor.modules.dts.editor.importmodule;

import com.eltelor.apelonserver.client.ServerConnection;
import com.eltelor.apps.dts.editor.modules.DTSModuleConfig;
import com.eltelor.beans.dts.plugin.DTSAppManager;
import com.eltelor.dts.client.DTSQuery;
import com.eltelor.modules.dts.editor.plugin.DTSConnectionDialog;
import com.eltelor.modules.dts.editor.plugin.ModuleConfigUtility;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.net.URL;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

public class ImportModule extends JFrame {

	static final String TITLE = "Import";
	static final String VERSION = "1.1";
	static final int YEAR = 2014;
	static final String CONFIG_FILE = "importconfig.xml";
	static final String USER_GUIDE = "importmoduleuserguide.htm";
	
	static final int HEIGHT = 200;
	static final int WIDTH = 400;
	/**
	 * When true, getDTSConnection prints to standard output whether the shared query is open.
	 */
	private static final boolean debug = true;
	
	/**
	 * Loaded once in the constructor and passed to the connection dialog and to every Import and
	 * Manage panel.
	 */
	private DTSModuleConfig config;
	/**
	 * createMenuBar creates all four actions; setConnected and enableModule toggle them, so
	 * neither may run before the menu bar is built.
	 */
	javax.swing.Action connectAction;
	javax.swing.Action disconnectAction;

	javax.swing.Action importAction;
	javax.swing.Action manageAction;
	
	public ImportModule() {
		super(ImportModule.TITLE);
		try {
			UIManager.setLookAndFeel(
			    UIManager.getSystemLookAndFeelClassName());
		} catch (Exception e) { e.printStackTrace(); }
		// Set before the config is loaded, so any later SAX XMLReaderFactory lookup in this JVM
		// uses the Xerces parser.
		System.setProperty("org.xml.sax.driver","org.apache.xerces.parsers.SAXParser");
		System.setProperty("java.encoding","utf8");

		Container content = getContentPane();
		config = ModuleConfigUtility.getDTSModuleConfig(ImportModule.CONFIG_FILE);
		content.add(new JPanel(), BorderLayout.CENTER);
		setJMenuBar(createMenuBar());
	}
	
	/**
	 * Overridden to do nothing
	 */
	public void requestFocus() {
	}
	
	/**
	 * Import and Manage are usable only while a DTS connection is set.
	 */
	private void enableModule(boolean enable) {
		importAction.setEnabled(enable);
		manageAction.setEnabled(enable);
	}
	
	private JMenuBar createMenuBar() {
	  JMenuBar menuBar = new JMenuBar();
		JMenu tmpMenu;
	  
	  /** build File menu **/
	  tmpMenu = new JMenu("File");
	  menuBar.add(tmpMenu);
		connectAction = new ConnectAction();
		tmpMenu.add(connectAction);
		disconnectAction = new DisconnectAction();
		tmpMenu.add(disconnectAction);
		tmpMenu.addSeparator();
		tmpMenu.add(new ExitAction());

	  
	  /** build Tools menu **/
	  tmpMenu = new JMenu("Tools");
		importAction = new ImportAction();
		tmpMenu.add(importAction);
		manageAction = new ManageAction();
		tmpMenu.add(manageAction);
	  menuBar.add(tmpMenu);
	  // Runs only after all four actions exist, leaving the new frame disconnected; Exit is never
	  // disabled.
	  setConnected(false);
	  return menuBar;
	}

	/**
	 * Sets both the label and the tooltip to name; a null image name leaves the icon untouched.
	 * Each action's constructor calls this with itself, so action is not null there.
	 */
	protected void updateAction(javax.swing.Action action, String name, String imageFileName) {
		if (action != null) {
			if (imageFileName != null)
				action.putValue(javax.swing.Action.SMALL_ICON, getIcon(imageFileName));
			action.putValue(javax.swing.Action.NAME, name);
			action.putValue(javax.swing.Action.SHORT_DESCRIPTION, name);
		} else
			System.out.println("null action:" + name);
	}
	
	public static ImageIcon getIcon(String imageName) {
		try {
	    // The absolute path is resolved from the classpath root; a class of the JDK's own modules
	    // would search only its module, so this class does the lookup.
	    URL url = ImportModule.class.getResource("/com/eltelor/modules/dts/editor/importmodule/" + imageName);
	    // A missing image gives null, which clears SMALL_ICON so the item shows text only.
	    if (url == null) return null;
			return new ImageIcon(url);
		} catch(Exception e) { e.printStackTrace(); }
		return null;
	}

	
	public class ConnectAction extends AbstractAction {
		public ConnectAction() {
			super("Connect");
			updateAction(this, "Connect", "connect16.gif");
		}
		public void actionPerformed(ActionEvent ev) {
	    // On success getDTSConnection has already updated every action; enableModule runs only
	    // when it returns true.
	    if (getDTSConnection())
	      enableModule(true);
		}
  }

	public class DisconnectAction extends AbstractAction {
		public DisconnectAction() {
			super("Disconnect");
			updateAction(this, "Disconnect", "disconnect16.gif");
		}
		public void actionPerformed(ActionEvent ev) {
			// Only Yes resets the menu to the disconnected state; No or closing the prompt changes
			// nothing.
			if (JOptionPane.showConfirmDialog(
				ImportModule.this,
				"Disconnecting will terminate pending operations." + "\n" +
				"Are you sure you want to continue?",
				"Confirm Disconnect Action",
				JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE) == JOptionPane.YES_OPTION)
	      setConnected(false);
		}
  }

	/**
	 * Exit the application
	 */
	public class ExitAction extends AbstractAction {
		public ExitAction() {
			super("Exit");
			updateAction(this, "Exit", null);
		}
		public void actionPerformed(ActionEvent ev) {
			// Disposes the frame rather than ending the JVM; Import and Manage dialogs are owned
			// by the frame and are disposed with it.
			ImportModule.this.dispose();
		}
  }

	public class ImportAction extends AbstractAction {
		public ImportAction() {
			super("Import");
			updateAction(this, "import", null);
		}
		public void actionPerformed(ActionEvent ev) {
			// Each click builds a fresh non-modal dialog, so several Import windows can be open at
			// once, all sharing config.
			ImportPanel importPanel = new ImportPanel(null, config);
			JDialog importDialog = createDialog(importPanel, "Import");
			importDialog.pack();
			importDialog.setLocationRelativeTo(ImportModule.this);
			importDialog.setModal(false);
			importDialog.setVisible(true);
		}
  }

	public class ManageAction extends AbstractAction {
		public ManageAction() {
			super("Manage");
			updateAction(this, "Manage", null);
		}
		public void actionPerformed(ActionEvent ev) {
			// Like ImportAction, a new non-modal dialog per click, here around an ActionPanel.
			ActionPanel actionPanel = new ActionPanel(null, config);
			JDialog actionDialog = createDialog(actionPanel, "Manage Actions");
			actionDialog.pack();
			actionDialog.setLocationRelativeTo(ImportModule.this);
			actionDialog.setModal(false);
			actionDialog.setVisible(true);
		}
  }

	/**
	 * pack() later adds the panel to the dialog, and ImportPanel.addNotify then replaces
	 * DISPOSE_ON_CLOSE with its own busy-aware close handling.
	 */
	private JDialog createDialog(JPanel panel, String title){
		JDialog dialog = new JDialog(this, title);
		dialog.setContentPane(panel);
    dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		return dialog;
	}

	/** 
	 * @return true if connection successful, false if error or user cancel */
	boolean getDTSConnection() {
		ServerConnection conn = null;
		DTSConnectionDialog dialog =
				new DTSConnectionDialog(this, config);
		dialog.setVisible(true);
		// A cancel, or a dialog that yields no connection, leaves conn null, so the method returns
		// false without changing any menu state.
		if (dialog.getStatus() == DTSConnectionDialog.CONNECT_OPTION)
			conn = dialog.getConnection();
		dialog.dispose();
		if (conn == null) {
			return false;
		}
		DTSQuery qMgr = DTSAppManager.getQuery();
		try {
			// A failure here reports an error and clears conn, so setConnected(false) below puts
			// the menu back to disconnected.
			qMgr.setConnection(conn);
		} catch(Exception e) {
			JOptionPane.showMessageDialog(
					this,
					"Unable to make DTS connection.",
					"ImportModule Connect Error",
					JOptionPane.ERROR_MESSAGE);
			e.printStackTrace();
			conn = null;
		}
		if (debug) System.out.println("QueryManager is " + (qMgr.isOpen() ? "" : "not ") + "open.");
		setConnected(conn != null);
		if (conn != null) return true;
		return false;
	}
	
	private void setConnected(boolean c) {
		connectAction.setEnabled(!c);
		disconnectAction.setEnabled(c);
    enableModule(c);
	}
	
	private static void showFrame() {
	  ImportModule module = new ImportModule();
	  module.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
    module.pack();
		// Centres using the packed preferred size, 25 px above the middle; e.g. a 1920x1080 screen
		// and a 400x200 preferred size give x=(1920-400)/2=760 and y=(1080-200-50)/2=415.
		module.setLocation(
				(Toolkit.getDefaultToolkit().getScreenSize().width - module.getPreferredSize().width)/2,
				(Toolkit.getDefaultToolkit().getScreenSize().height - module.getPreferredSize().height - 50)/2);
		// Sets the fixed 400x200 size after placing the frame, so the centring uses the packed
		// size, not this one.
		module.setSize(WIDTH, HEIGHT);
    module.setVisible(true);
    module.requestFocus();
	}

	public static void main(String args[]) {
	  SwingUtilities.invokeLater(new Runnable() {
	    public void run() { showFrame(); }
	  });
	}
	
}
