/*
 * Runs the export panel as a stand-alone window. The frame loads its configuration file once,
 * builds an ExportTabPanel with no module manager, and offers File actions to connect, disconnect
 * and exit, plus Help actions for the guide and the about box. Connecting goes through a
 * connection dialog into the shared DTSAppManager query. On success the panel is enabled and the
 * Connect and Disconnect actions swap their enabled states; disconnecting reverses both steps.
 * main builds and shows the frame on the event-dispatch thread.
 */
package com.eltelor.modules.dts.editor.exportmodule;

import com.eltelor.apelonserver.client.ServerConnection;
import com.eltelor.apps.dts.editor.modules.DTSModuleConfig;
import com.eltelor.beans.apelapp.ApelApp;
import com.eltelor.beans.dts.plugin.DTSAppManager;
import com.eltelor.dts.client.DTSQuery;
import com.eltelor.modules.dts.editor.plugin.AbstractModuleManager;
import com.eltelor.modules.dts.editor.plugin.DTSConnectionDialog;
import com.eltelor.modules.dts.editor.plugin.ModuleConfigUtility;
import com.eltelor.modules.dts.editor.plugin.ShowHelp;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.net.URL;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

public class ExportModule extends JFrame {

	/**
	 * These package-visible constants are also read by ExportManager for its title, version, about
	 * box, config file and help page.
	 */
	static final String TITLE = "Export";
	static final String VERSION = "1.2";
	static final int YEAR = 2015;
	static final String CONFIG_FILE = "exportconfig.xml";
	static final String USER_GUIDE = "exportmoduleuserguide.htm";

	static final int HEIGHT = 500;
	static final int WIDTH = 500;

	private static final boolean debug = true;

	// Main panel.
	private ExportTabPanel panel;
	private DTSModuleConfig config;

	Action connectAction;
	Action disconnectAction;

	public ExportModule() {
		super(TITLE);

		// The look and feel is set before any component is created, so the panel and menus are
		// built with it; a failure only prints, and the default look and feel stays.
		try {
			// Always set the "System" look and feel.
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());

		} catch(Exception e) {
			e.printStackTrace();
		}

		// org.xml.sax.driver names the class that XMLReaderFactory instantiates when asked for a
		// default SAX parser.
		System.setProperty("org.xml.sax.driver", "org.apache.xerces.parsers.SAXParser");
		System.setProperty("java.encoding", "utf8");

		Container content = getContentPane();
		// The same config object is later handed to the connection dialog.
		config = ModuleConfigUtility.getDTSModuleConfig(CONFIG_FILE);
		// No module manager exists when running stand-alone, so null is passed.
		panel = new ExportTabPanel(null, config,true);
		content.add(panel, BorderLayout.CENTER);

		// Create the menu and toolbar.
		setJMenuBar(createMenuBar());

		// Set frame size.
		setSize(WIDTH, HEIGHT);
	}

	/**
	 * Focus requests on the frame are passed straight to the panel.
	 */
	public void requestFocus() {
		panel.requestFocus();
	}
	// User Interface ============================================================

	private JMenuBar createMenuBar() {
		// Create menu bar.
		JMenuBar bar = new JMenuBar();

		// Create File menu.
		JMenu file = new JMenu("File");
		bar.add(file);

		// Both connection actions are kept in fields because setConnected toggles them later, and
		// setConnected must not run until both exist, which is why createMenuBar calls it only
		// after adding them.
		connectAction = new ConnectAction();
		file.add(connectAction);

		disconnectAction = new DisconnectAction();
		file.add(disconnectAction);
		file.addSeparator();

		file.add(new ExitAction());

		// Create Help menu.
		JMenu help = new JMenu("Help");	
		help.add(new GuideAction());
		help.add(new AboutAction());

		// Add menus to the menu bar.
		bar.add(help);

		// Make sure all DTS dependent actions are disabled.
		setConnected(false);

		return bar;
	}

	protected void updateAction(Action action, String name, String imagename) {
		if (action != null) {
			// Without an image name the action gets no icon; if the named resource is missing,
			// getIcon returns null and that null is stored as the icon.
			if (imagename != null) {
				action.putValue(Action.SMALL_ICON, getIcon(this, imagename));
			}
			action.putValue(Action.NAME, name);
			action.putValue(Action.SHORT_DESCRIPTION, name);
		} else {
			System.out.println("null action:" + name);
		}
	}


	public static ImageIcon getIcon(Object obj, String imagename) {
		try {
			// A relative name is resolved against the package of obj's class, so the icon files
			// must sit beside that class.
			URL imageURL = obj.getClass().getResource(imagename);
			if (imageURL == null) {
				return null;
			}
			return new ImageIcon(imageURL);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public class ConnectAction extends AbstractAction {
		public ConnectAction() {
			super("Connect");
			updateAction(this, "Connect", "connect16.gif");
		}
		public void actionPerformed(ActionEvent ae) {
			// The panel is enabled only when a connection was actually made.
			if (getDTSConnection()) {
				panel.enableModule(true);
			}
		}

	}
	public class DisconnectAction extends AbstractAction {
		public DisconnectAction() {
			super("Disconnect");
			updateAction(this, "Disconnect", "disconnect16.gif");
		}
		public void actionPerformed(ActionEvent ae) {
			int answer = JOptionPane.showConfirmDialog(ExportModule.this,
					"Disconnecting will terminate pending operations.\n" +
					"Are you sure you want to continue?",
					"Confirm Disconnect Action",
					JOptionPane.YES_NO_OPTION,
					JOptionPane.WARNING_MESSAGE);
			// Only a Yes answer disconnects; No, or closing the prompt, leaves everything as it
			// is. The panel is disabled before the query connection is closed.
			if (answer == JOptionPane.YES_OPTION) {
				// Disables the panels and closes the DTS connection.
				panel.enableModule(false);
				DTSAppManager.getQuery().closeConnection();
				setConnected(false);
			}
		}
	}
	public class ExitAction extends AbstractAction {
		public ExitAction() {
			super("Exit");
			updateAction(this, "Exit", null);
		}
		public void actionPerformed(ActionEvent ae) {
			// Closes like the window's close button, which asks before discarding profile edits.
			dispatchEvent(new WindowEvent(ExportModule.this, WindowEvent.WINDOW_CLOSING));
		}
	}

	public class GuideAction extends AbstractAction {
		public GuideAction() {
			super("Guide");
			// The action is constructed as Guide, but updateAction renames it, so the menu shows
			// User Guide.
			updateAction(this, "User Guide", null);
		}
		public void actionPerformed(ActionEvent ae) {
			URL url = AbstractModuleManager.getHelpURL(USER_GUIDE);
			// A null URL means the guide could not be located, and the user gets an error dialog
			// instead.
			if (url == null) {
				System.out.println("ExportModule.error accessing help file.");
				JOptionPane.showMessageDialog(ExportModule.this,
						"Exception getting help file " + USER_GUIDE + ".",
						"Export Module Error",
						JOptionPane.ERROR_MESSAGE);
			} else {
				ShowHelp.showHelpPage(url);
			}
		}
	}

	public class AboutAction extends AbstractAction {
		public AboutAction() {
			super("About");
			updateAction(this, "About DTS Export", null);
		}
		public void actionPerformed(ActionEvent ae) {
			ApelApp.showAboutBox("About DTS Export","Export Module",VERSION,YEAR,null);
		}
	}

	///////////////// DTS Connection ///////////////

	boolean getDTSConnection() {

		// conn serves as the success flag through both steps. The method returns true only when
		// the dialog was confirmed and the shared query accepted the connection.
		ServerConnection conn = null;

		DTSConnectionDialog dialog = new DTSConnectionDialog(this,config);
		dialog.setVisible(true);
		// Status 1 means the user confirmed the dialog.
		if (dialog.getStatus() == DTSConnectionDialog.CONNECT_OPTION) {
			conn = dialog.getConnection();
		}
		// The dialog is disposed whether or not it was confirmed, after its connection has been
		// read.
		dialog.dispose();
		if (conn == null) {
			return false;
		}

		// Initialize new connection.
		DTSQuery queryMgr = DTSAppManager.getQuery();
		try {
			queryMgr.setConnection(conn);

		} catch (Exception e) {
			JOptionPane.showMessageDialog(this,"Unable to make DTS connection.",
					"Export Module Connect Error",	JOptionPane.ERROR_MESSAGE);
			e.printStackTrace();
			// Clearing conn makes the method report failure and leaves the actions in the
			// disconnected state.
			conn = null;
		}
		System.out.println("QueryManager is " + (queryMgr.isOpen() ? "" : "not ") + "open.");
		setConnected(conn != null);

		return (conn != null);
	}


	private void setConnected(boolean con) {
		// Exactly one of Connect and Disconnect is enabled at any time.
		connectAction.setEnabled(!con);
		disconnectAction.setEnabled(con);
	}



	//Create the GUI and show it.  For thread safety,
	//this method should be invoked from the
	//event-dispatching thread.
	private static void showFrame() {
		//Create and set up the window.
		ExportModule module = new ExportModule();
		// ExportTabPanel takes over closing: the close button and File > Exit ask before
		// discarding profile edits, then dispose the frame.
		module.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		// Centers the frame using its preferred size and shifts it 25 pixels up. Example: a
		// 1920x1080 screen with a 500x500 preferred size gives x=(1920-500)/2=710 and
		// y=(1080-500-50)/2=265.
		module.setLocation((Toolkit.getDefaultToolkit().getScreenSize().width -
				module.getPreferredSize().width)/2,
				(Toolkit.getDefaultToolkit().getScreenSize().height -
						module.getPreferredSize().height-50)/2);
		// pack replaces the size set in the constructor with the preferred size.
		module.pack();
		module.setVisible(true);
		// Called once the frame is shown, and passes focus on to the panel.
		module.requestFocus();
	}

	/**
	 * Entry point for stand-alone app.
	 */
	public static void main(String[] args) {

		// Start up GUI in the event-dispatching thread.
		SwingUtilities.invokeLater(
				new Runnable() {
					public void run() {
						showFrame();
					}
				}
				);
	}
}
