/*
 * Runs the graphic viewer panel as a standalone window with its own DTS server connection. The
 * constructor sets the look and feel and system properties, loads the module configuration and
 * places the panel in the frame. The menu actions connect and disconnect through DTSAppManager's
 * shared query object and switch the panel on or off. setConnected keeps Connect and Disconnect
 * opposite to each other. main builds and shows the frame on the event dispatch thread.
 */
package com.eltelor.modules.dts.editor.graphicviewer;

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

public class GraphicViewer extends JFrame {

	static final int WIDTH = 500;
	static final int HEIGHT = 600;

	private static final boolean debug = false;
	private GraphicViewerPanel panel;
	private DTSModuleConfig config;

	Action connectAction;
	Action disconnectAction;

	public GraphicViewer() {
		super("Graphic Viewer");

		try {
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (Exception e) {
			e.printStackTrace();
		}

		// These properties are set before the module configuration is read on the next lines.
		System.setProperty("org.xml.sax.driver", "org.apache.xerces.parsers.SAXParser");
		System.setProperty("java.encoding", "utf8");

		Container content = getContentPane();
		config = ModuleConfigUtility.getDTSModuleConfig("graphicviewerconfig.xml");
		panel = new GraphicViewerPanel(null, config);
		content.add(panel, BorderLayout.CENTER);
		setJMenuBar(createMenuBar());
	}
	/**
	 * Sends keyboard focus to the panel rather than the frame.
	 */
	public void requestFocus() {
		panel.requestFocus();
	}

	private JMenuBar createMenuBar() {
		JMenuBar menuBar = new JMenuBar();
		JMenu fileMenu = new JMenu("File");
		menuBar.add(fileMenu);

		connectAction = new ConnectAction();
		fileMenu.add(connectAction);
		disconnectAction = new DisconnectAction();
		fileMenu.add(disconnectAction);
		fileMenu.addSeparator();
		fileMenu.add(new ExitAction());

		JMenu helpMenu = new JMenu("Help");
		helpMenu.add(new GuideAction());
		helpMenu.add(new AboutAction());
		menuBar.add(helpMenu);

		// Must run after both actions exist, because setConnected uses them; the viewer starts
		// disconnected.
		setConnected(false);
		return menuBar;
	}

	/**
	 * A null icon name leaves the icon unchanged; a missing image resource sets the icon to null,
	 * because getIcon returns null.
	 */
	protected void updateAction(Action action, String name, String icon) {
		if (action != null) {
			if (icon != null) {
				action.putValue(Action.SMALL_ICON, getIcon(icon));
			}
			action.putValue(Action.NAME, name);
			action.putValue(Action.SHORT_DESCRIPTION, name);
		} else {
			System.out.println("null action:" + name);
		}
	}

	/**
	 * The image is looked up relative to the package folder on the classpath; any failure gives
	 * null.
	 */
	private ImageIcon getIcon(String imagename) {

		try {
			URL imageURL = this.getClass().getResource(VIEWER_PATH + imagename);
			if (imageURL == null) {
				return null;
			} else {
				return new ImageIcon(imageURL);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public class ConnectAction extends AbstractAction {

		/**
		 * Constructor, set up action name and icon.
		 */
		public ConnectAction() {
			super("Connect");
			updateAction(this, "Connect", "connect16.gif");
		}

		/**
		 * Called by user, connects to DTS and enables the panel.
		 */
		public void actionPerformed(ActionEvent ae) {
			// The panel is enabled only when a connection was actually made.
			if (getDTSConnection()) {
				panel.enableModule(true);
			}
		}
	}

	public class DisconnectAction extends AbstractAction {

		/**
		 * Constructor, set up action name and icon.
		 */
		public DisconnectAction() {
			super("Disconnect");
			updateAction(this, "Disconnect", "disconnect16.gif");
		}

		/**
		 * Called by user, confirms, disables the panel and closes the DTS connection.
		 */
		public void actionPerformed(ActionEvent ae) {
			int result = JOptionPane.showConfirmDialog(GraphicViewer.this,
				"Disconnecting will terminate pending operations.\nAre you sure you want to continue?",
				"Confirm Disconnect Action",
				JOptionPane.YES_NO_OPTION,
				JOptionPane.WARNING_MESSAGE);
			if (result == JOptionPane.YES_OPTION) {
				// The panel is disabled before the connection is closed, so it stops using the
				// query object first.
				panel.enableModule(false);
				DTSAppManager.getQuery().closeConnection();
				setConnected(false);
			}
		}
	}

	public class ExitAction extends AbstractAction {

		/**
		 * Constructor, set up action name.
		 */
		public ExitAction() {
			super("Exit");
			updateAction(this, "Exit", null);
		}

		/**
		 * Called by user, closes the frame.
		 */
		public void actionPerformed(ActionEvent ae) {
			// Only disposes this frame; the close operation set in showFrame does the same.
			dispose();
		}
	}

	public class GuideAction extends AbstractAction {

		public GuideAction() {
			super("Guide");
			updateAction(this, "User Guide", null);
		}

		public void actionPerformed(ActionEvent ae) {
			// A null help URL shows an error dialog instead of the guide.
			java.net.URL url = AbstractModuleManager.getHelpURL(USER_GUIDE);
			if (url == null) {
				System.out.println("GraphicViewer.error accessing help file.");
				javax.swing.JOptionPane.showMessageDialog(GraphicViewer.this,
					"Exception getting help file " + USER_GUIDE + ".",
					"Graphic Viewer Error",
					javax.swing.JOptionPane.ERROR_MESSAGE);
			} else {
				ShowHelp.showHelpPage(url);
			}
		}
	}

	public class AboutAction extends AbstractAction {

		/**
		 * Constructor, set up action name.
		 */
		public AboutAction() {
			super("About");
			updateAction(this, "About GraphicViewer", null);
		}

		/**
		 * Called by user, shows the About box.
		 */
		public void actionPerformed(ActionEvent ae) {
			String version = "2.2";
			String programName = "GraphicViewer";
			String title = "About " + programName;
			ApelApp.showAboutBox(title, programName, version, 2015, null);
		}
	}

	private final static String VIEWER_PATH = "/com/eltelor/modules/dts/editor/graphicviewer/";
	private final static String USER_GUIDE = "graphicvieweruserguide.htm";

	/**
	 * Show the dialog used to collect the DTS server connection.
	 * @return true if a connection was made
	 */
	boolean getDTSConnection() {
		// Returns true only when the dialog was confirmed, it gave a connection, and setting that
		// connection on the shared query object did not throw.
		ServerConnection conn = null;
		DTSConnectionDialog dialog = new DTSConnectionDialog(this, config);
		dialog.setVisible(true);
		// Any status other than CONNECT_OPTION leaves conn null, so cancelling returns false
		// without changing the current state.
		if (dialog.getStatus() == DTSConnectionDialog.CONNECT_OPTION) {
			conn = dialog.getConnection();
		}
		dialog.dispose();
		if (conn == null) {
			return false;
		}

		DTSQuery queryMgr = DTSAppManager.getQuery();
		try {
			queryMgr.setConnection(conn);
		} catch (Exception e) {
			javax.swing.JOptionPane.showMessageDialog(this,
				"Unable to make DTS connection.",
				"pSearch Connect Error",
				javax.swing.JOptionPane.ERROR_MESSAGE);
			e.printStackTrace();
			conn = null;
		}
		// A failed setConnection clears conn, so the menu shows the disconnected state.
		setConnected(conn != null);
		return conn != null ? true : false;
	}

	/**
	 * Handle the system state
	 */
	private void setConnected(boolean con) {
		// Exactly one of the two actions is enabled at any time.
		connectAction.setEnabled(!con);
		disconnectAction.setEnabled(con);
	}

	/**
	 * Create and show the main frame
	 */
	private static void showFrame() {
		GraphicViewer module = new GraphicViewer();
		module.setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		// The position comes from the preferred size before pack, and is shifted 25 pixels up from
		// the centre of the screen.
		module.setLocation((Toolkit.getDefaultToolkit().getScreenSize().width - module.getPreferredSize().width) / 2,
			(Toolkit.getDefaultToolkit().getScreenSize().height - module.getPreferredSize().height - 50) / 2);
		module.pack();
		module.setVisible(true);
		module.requestFocus();
	}

	/**
	 * Main entry point for the app which is run in the Event-Dispatching thread.
	 */
	public static void main(String[] args) {
		// All frame creation runs on the event dispatch thread.
		SwingUtilities.invokeLater(new Runnable()
			{

				public void run()
				{
					showFrame();
				}
			});
	}
}
