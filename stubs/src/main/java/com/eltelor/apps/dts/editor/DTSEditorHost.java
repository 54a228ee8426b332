// Stand-in for the editor host program (not available here): a small editor frame that loads every plug-in module and owns the server connection.
package com.eltelor.apps.dts.editor;

import com.eltelor.apelonserver.client.ServerConnection;
import com.eltelor.apps.dts.editor.modules.DTSEditorModule;
import com.eltelor.apps.dts.editor.modules.DTSEditorModuleMgr;
import com.eltelor.beans.dts.plugin.DTSAppManager;
import com.eltelor.beans.dts.plugin.connection.ConnectionCloseVeto;
import com.eltelor.beans.dts.plugin.connection.DtsConnectionEvent;
import com.eltelor.beans.dts.plugin.connection.DtsConnectionListener;
import com.eltelor.beans.dts.plugin.connection.VetoCloseDescriptor;
import com.eltelor.beans.dts.plugin.transferable.NamespaceTransferable;
import com.eltelor.beans.dts.plugin.transferable.SubsetTransferable;
import com.eltelor.beans.dts.plugin.transferable.VersionTransferable;
import com.eltelor.dts.client.DTSQuery;
import com.eltelor.dts.client.ServerConnectionEJB;
import com.eltelor.dts.client.namespace.ContentVersion;
import com.eltelor.dts.client.namespace.Namespace;
import com.eltelor.dts.common.subset.Subset;
import com.eltelor.dts.common.subset.SubsetDescriptor;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

/**
 * The editor host. Start: {@code java com.eltelor.apps.dts.editor.DTSEditorHost [-host:localhost]
 * [-port:7447] [-instance:dts] [-user:dtsadminuser] [-psw:PASSWORD] [-connect]} (the values
 * prefill File &gt; Connect; -connect connects at start without asking).
 * <p>
 * At start it finds every DTSEditorModule under com.eltelor.modules (DTSEditorModuleFinder),
 * calls initModule(host, UsageType.PLUGIN) on each, and adds: getModuleMenus() to the menu bar;
 * getModuleMenuItems(1..5) to File, View, Tools, Options and Help; getModuleToolbarItems() to
 * the toolbar; for each of getComponentNames() that isLayoutComponent, getModuleComponent as a
 * tab of the right pane (modules put their own panels in the left or right pane in initModule).
 * The left pane's Content tab lists the server's namespaces and subsets, each followed by its
 * versions (read on connect, emptied on disconnect); an item drags as a Namespace, Subset or
 * ContentVersion transferable.
 * File &gt; Connect opens a ServerConnectionEJB, binds DTSAppManager's query to it and fires
 * connectionOpened; Disconnect asks connectionWillClose (a veto stops it unless the user
 * overrides it), fires connectionClosing, closes, fires connectionClosed.
 */
public class DTSEditorHost extends JFrame implements DTSEditorModuleMgr {
	private static final long serialVersionUID = 1L;

	public static final String MODULE_PACKAGE = "com.eltelor.modules";
	private static final String TITLE = "DTS Editor";

	private final List<DtsConnectionListener> listeners = new ArrayList<DtsConnectionListener>();
	private final List<DTSEditorModule> modules = new ArrayList<DTSEditorModule>();
	private final JTabbedPane leftTabs = new JTabbedPane();
	private final JTabbedPane rightTabs = new JTabbedPane();
	private final DefaultListModel<Object> contentModel = new DefaultListModel<Object>();
	private final JList<Object> contentList = new JList<Object>(contentModel);
	private final JLabel status = new JLabel();
	private final JMenu fileMenu = new JMenu("File");
	private final JMenu viewMenu = new JMenu("View");
	private final JMenu toolsMenu = new JMenu("Tools");
	private final JMenu optionsMenu = new JMenu("Options");
	private final JMenu helpMenu = new JMenu("Help");
	private final JToolBar toolBar = new JToolBar();
	private JMenuItem connectItem;
	private JMenuItem disconnectItem;
	private JButton connectButton;
	private JButton disconnectButton;

	private ServerConnection connection;
	private String host;
	private int port;
	private String instance;
	private String user;
	private String password;

	public DTSEditorHost(String host, int port, String instance, String user, String password) {
		super(TITLE);
		this.host = host;
		this.port = port;
		this.instance = instance;
		this.user = user;
		this.password = password;
		buildFrame();
	}

	// ------------------------------------------------------------------ start

	public static void main(String[] args) {
		final HashMap<String, String> opts = parseArgs(args);
		if (opts == null) {
			System.err.println("usage: DTSEditorHost [-host:localhost] [-port:7447] [-instance:dts] [-user:dtsadminuser] [-psw:PASSWORD] [-connect]");
			System.exit(2);
		}
		final int port;
		try {
			port = Integer.parseInt(value(opts, "port", "7447"));
		} catch (NumberFormatException e) {
			System.err.println("Invalid port '" + opts.get("port") + "'.");
			System.exit(2);
			return;
		}
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				DTSEditorHost frame = new DTSEditorHost(value(opts, "host", "localhost"), port, value(opts, "instance", "dts"),
						value(opts, "user", "dtsadminuser"), value(opts, "psw", ""));
				frame.loadModules();
				frame.setVisible(true);
				if (opts.containsKey("connect"))
					frame.connect(frame.host, frame.port, frame.instance, frame.user, frame.password);
			}
		});
	}

	/** -key:value options (keys lower-cased) and bare -key flags; null on anything else. */
	static HashMap<String, String> parseArgs(String[] args) {
		HashMap<String, String> map = new HashMap<String, String>();
		for (String arg : args) {
			if (!arg.startsWith("-") || arg.length() < 2)
				return null;
			int colon = arg.indexOf(':');
			if (colon < 0)
				map.put(arg.substring(1).toLowerCase(), "");
			else
				map.put(arg.substring(1, colon).toLowerCase(), arg.substring(colon + 1));
		}
		return map;
	}

	private static String value(HashMap<String, String> opts, String key, String def) {
		String v = opts.get(key);
		return (v == null || v.length() == 0) ? def : v;
	}

	// ------------------------------------------------------------------ frame

	private void buildFrame() {
		setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				exit();
			}
		});

		connectItem = menuItem("Connect...", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				showConnectDialog();
			}
		});
		disconnectItem = menuItem("Disconnect", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				disconnect();
			}
		});
		fileMenu.add(connectItem);
		fileMenu.add(disconnectItem);
		fileMenu.addSeparator();

		connectButton = new JButton("Connect");
		connectButton.setToolTipText("Connect to a terminology server");
		connectButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				showConnectDialog();
			}
		});
		disconnectButton = new JButton("Disconnect");
		disconnectButton.setToolTipText("Disconnect from the server");
		disconnectButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				disconnect();
			}
		});
		toolBar.setFloatable(false);
		toolBar.add(connectButton);
		toolBar.add(disconnectButton);
		toolBar.addSeparator();

		JMenuBar bar = new JMenuBar();
		bar.add(fileMenu);
		setJMenuBar(bar);

		contentList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		contentList.setCellRenderer(new DefaultListCellRenderer() {
			private static final long serialVersionUID = 1L;

			public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean selected, boolean focus) {
				String text = value instanceof Namespace ? ((Namespace) value).getName()
						: value instanceof Subset ? ((Subset) value).getName() + " (subset)" : "      " + value;
				return super.getListCellRendererComponent(list, text, index, selected, focus);
			}
		});
		contentList.setDragEnabled(true);
		contentList.setTransferHandler(new TransferHandler() {
			private static final long serialVersionUID = 1L;

			public int getSourceActions(JComponent c) {
				return COPY;
			}

			protected Transferable createTransferable(JComponent c) {
				Object value = contentList.getSelectedValue();
				return value instanceof Namespace ? new NamespaceTransferable((Namespace) value)
						: value instanceof Subset ? new SubsetTransferable((Subset) value)
						: value instanceof ContentVersion ? new VersionTransferable((ContentVersion) value) : null;
			}
		});
		leftTabs.addTab("Content", new JScrollPane(contentList));

		JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, leftTabs, rightTabs);
		split.setDividerLocation(320);
		split.setResizeWeight(0.3);
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(toolBar, BorderLayout.NORTH);
		getContentPane().add(split, BorderLayout.CENTER);
		getContentPane().add(status, BorderLayout.SOUTH);
		setSize(new Dimension(1100, 750));
		setLocationRelativeTo(null);
		updateConnectionState();
	}

	private static JMenuItem menuItem(String text, ActionListener l) {
		JMenuItem item = new JMenuItem(text);
		item.addActionListener(l);
		return item;
	}

	/** Finds, initialises and lays out the modules; a module that fails is reported and left out. */
	public void loadModules() {
		List<ModuleEntry> entries;
		try {
			entries = new DTSEditorModuleFinder().find(new String[] { MODULE_PACKAGE }, DTSEditorModule.class);
		} catch (Exception e) {
			e.printStackTrace();
			showErrorMessage("Unable to search for modules: " + e);
			entries = new ArrayList<ModuleEntry>();
		}
		List<JMenu> moduleMenus = new ArrayList<JMenu>();
		List<List<JMenuItem>> areaItems = new ArrayList<List<JMenuItem>>();
		for (int i = 0; i < 5; i++)
			areaItems.add(new ArrayList<JMenuItem>());
		List<JComponent> toolItems = new ArrayList<JComponent>();

		for (ModuleEntry entry : entries) {
			DTSEditorModule module = (DTSEditorModule) entry.getModule();
			try {
				int tabs = leftTabs.getTabCount() + rightTabs.getTabCount();
				module.initModule(this, DTSEditorModule.UsageType.PLUGIN);
				JMenu[] menus = module.getModuleMenus();
				List<List<JMenuItem>> items = new ArrayList<List<JMenuItem>>();
				for (int area = 1; area <= 5; area++)
					items.add(nonNull(module.getModuleMenuItems(area)));
				JComponent[] tools = module.getModuleToolbarItems();
				if (menus != null)
					for (JMenu m : menus)
						if (m != null)
							moduleMenus.add(m);
				for (int i = 0; i < 5; i++)
					areaItems.get(i).addAll(items.get(i));
				if (tools != null)
					for (JComponent c : tools)
						if (c != null)
							toolItems.add(c);
				// a module that placed its own tabs in initModule is not given another
				if (tabs == leftTabs.getTabCount() + rightTabs.getTabCount())
					addLayoutComponents(module);
				modules.add(module);
				System.out.println("DTSEditorHost: loaded module " + entry.getClassName());
			} catch (Throwable t) {
				t.printStackTrace();
				System.out.println("DTSEditorHost: module " + entry.getClassName() + " left out: " + t);
			}
		}

		for (JMenuItem item : areaItems.get(0))
			fileMenu.add(item);
		if (!areaItems.get(0).isEmpty())
			fileMenu.addSeparator();
		fileMenu.add(menuItem("Exit", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				exit();
			}
		}));
		JMenu[] areas = { null, viewMenu, toolsMenu, optionsMenu, helpMenu };
		for (int i = 1; i < 5; i++)
			for (JMenuItem item : areaItems.get(i))
				areas[i].add(item);
		if (helpMenu.getItemCount() > 0)
			helpMenu.addSeparator();
		helpMenu.add(menuItem("About " + TITLE, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				JOptionPane.showMessageDialog(DTSEditorHost.this, TITLE + " (stand-in host)\nModules loaded: " + modules.size(),
						"About " + TITLE, JOptionPane.INFORMATION_MESSAGE);
			}
		}));

		JMenuBar bar = getJMenuBar();
		for (JMenu m : moduleMenus)
			bar.add(m);
		bar.add(viewMenu);
		bar.add(toolsMenu);
		bar.add(optionsMenu);
		bar.add(helpMenu);
		for (JComponent c : toolItems)
			toolBar.add(c);
		bar.revalidate();
		toolBar.revalidate();
		setTitle(TITLE + " - " + modules.size() + " modules");
	}

	private void addLayoutComponents(DTSEditorModule module) {
		String[] names = module.getComponentNames();
		if (names == null)
			return;
		for (String name : names) {
			if (name == null || !module.isLayoutComponent(name))
				continue;
			JComponent comp = module.getModuleComponent(name, new HashMap<String, String>());
			if (comp == null)
				continue;
			String tab = module.getComponentShortName(name);
			rightTabs.addTab(tab == null || tab.length() == 0 ? name : tab, comp);
		}
	}

	private static List<JMenuItem> nonNull(JMenuItem[] items) {
		List<JMenuItem> list = new ArrayList<JMenuItem>();
		if (items != null)
			for (JMenuItem i : items)
				if (i != null)
					list.add(i);
		return list;
	}

	/** The modules loaded. */
	public List<DTSEditorModule> getModules() {
		return new ArrayList<DTSEditorModule>(modules);
	}

	// ------------------------------------------------------------------ connection

	private void showConnectDialog() {
		if (connection != null)
			return;
		JTextField hostField = new JTextField(host, 20);
		JTextField portField = new JTextField(String.valueOf(port), 6);
		JTextField instanceField = new JTextField(instance, 20);
		JTextField userField = new JTextField(user, 20);
		JPasswordField pswField = new JPasswordField(password, 20);
		JPanel panel = new JPanel(new GridBagLayout());
		String[] labels = { "Host:", "Port:", "Instance:", "User:", "Password:" };
		Component[] fields = { hostField, portField, instanceField, userField, pswField };
		for (int i = 0; i < labels.length; i++) {
			GridBagConstraints c = new GridBagConstraints();
			c.gridx = 0;
			c.gridy = i;
			c.anchor = GridBagConstraints.WEST;
			c.insets = new Insets(2, 2, 2, 6);
			panel.add(new JLabel(labels[i]), c);
			c.gridx = 1;
			c.fill = GridBagConstraints.HORIZONTAL;
			c.weightx = 1;
			panel.add(fields[i], c);
		}
		int answer = JOptionPane.showConfirmDialog(this, panel, "Connect to Server", JOptionPane.OK_CANCEL_OPTION,
				JOptionPane.PLAIN_MESSAGE);
		if (answer != JOptionPane.OK_OPTION)
			return;
		int p;
		try {
			p = Integer.parseInt(portField.getText().trim());
		} catch (NumberFormatException e) {
			showErrorMessage("Invalid port '" + portField.getText() + "'.");
			return;
		}
		connect(hostField.getText().trim(), p, instanceField.getText().trim(), userField.getText().trim(),
				new String(pswField.getPassword()));
	}

	/**
	 * Connects and, on success, binds DTSAppManager's query, enables the connected items and
	 * fires connectionOpened. A failure is shown and leaves the host disconnected. Returns
	 * whether it connected.
	 */
	public boolean connect(String host, int port, String instance, String user, String password) {
		if (connection != null)
			return false;
		this.host = host;
		this.port = port;
		this.instance = instance;
		this.user = user;
		this.password = password;
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		ServerConnection conn = null;
		try {
			conn = new ServerConnectionEJB(host, port, instance, user, password);
			DTSAppManager.getQuery().setConnection(conn);
			DTSAppManager.setConnectionParameters(host, port, instance, user, password);
		} catch (Exception e) {
			if (conn != null)
				conn.close();
			setCursor(Cursor.getDefaultCursor());
			showErrorMessage("Unable to connect to " + host + ":" + port + " (" + instance + "):\n" + e.getMessage());
			return false;
		}
		connection = conn;
		setCursor(Cursor.getDefaultCursor());
		updateConnectionState();
		readContent();
		DtsConnectionEvent evt = new DtsConnectionEvent(this, conn);
		for (DtsConnectionListener l : listenerCopy()) {
			try {
				l.connectionOpened(evt);
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
		}
		return true;
	}

	/**
	 * Disconnects after asking the listeners (connectionWillClose); when one vetoes, the user is
	 * shown the reasons and the connection stays open unless they confirm. Returns whether the
	 * connection was closed.
	 */
	public boolean disconnect() {
		if (connection == null)
			return true;
		ServerConnection conn = connection;
		DtsConnectionEvent evt = new DtsConnectionEvent(this, conn);
		ConnectionCloseVeto veto = new ConnectionCloseVeto();
		for (DtsConnectionListener l : listenerCopy()) {
			try {
				l.connectionWillClose(evt, veto);
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
		}
		if (veto.isVetoed()) {
			StringBuilder sb = new StringBuilder("The connection is in use:\n");
			for (VetoCloseDescriptor d : veto.getVetoes())
				sb.append("  ").append(d.getModuleName()).append(": ").append(d.getReason()).append('\n');
			sb.append("\nDisconnect anyway?");
			int answer = JOptionPane.showConfirmDialog(this, sb.toString(), "Disconnect", JOptionPane.YES_NO_OPTION,
					JOptionPane.WARNING_MESSAGE);
			if (answer != JOptionPane.YES_OPTION)
				return false;
		}
		for (DtsConnectionListener l : listenerCopy()) {
			try {
				l.connectionClosing(evt);
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
		}
		connection = null;
		conn.close();
		contentModel.clear();
		updateConnectionState();
		for (DtsConnectionListener l : listenerCopy()) {
			try {
				l.connectionClosed(evt);
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
		}
		return true;
	}

	/** Fills the Content list: each namespace, then each subset, followed by its versions. */
	private void readContent() {
		DTSQuery query = DTSAppManager.getQuery();
		try {
			for (Namespace n : query.getNamespaceQuery().getNamespaces()) {
				contentModel.addElement(n);
				for (ContentVersion v : query.getNamespaceQuery().getVersions(n.getId()))
					contentModel.addElement(v);
			}
			for (Subset s : query.getSubsetQuery().findAll(SubsetDescriptor.DEFAULT_SUBSET_DESCRIPTOR)) {
				contentModel.addElement(s);
				for (ContentVersion v : query.getSubsetQuery().getVersions(s.getId()))
					contentModel.addElement(v);
			}
		} catch (Exception e) {
			showErrorMessage("Unable to read the namespaces and subsets:\n" + e.getMessage());
		}
	}

	private void exit() {
		if (disconnect()) {
			dispose();
			System.exit(0);
		}
	}

	private void updateConnectionState() {
		boolean connected = connection != null;
		connectItem.setEnabled(!connected);
		connectButton.setEnabled(!connected);
		disconnectItem.setEnabled(connected);
		disconnectButton.setEnabled(connected);
		status.setText(connected
				? " Connected to " + host + ":" + port + " (" + connection.getInstance() + ") as " + connection.getUser()
				: " Not connected");
	}

	private List<DtsConnectionListener> listenerCopy() {
		synchronized (listeners) {
			return new ArrayList<DtsConnectionListener>(listeners);
		}
	}

	// ------------------------------------------------------------------ DTSEditorModuleMgr

	public ServerConnection getServerConnection() {
		return connection;
	}

	public void registerConnectionListener(DtsConnectionListener listener) {
		synchronized (listeners) {
			if (listener != null && !listeners.contains(listener))
				listeners.add(listener);
		}
	}

	public void unregisterConnectionListener(DtsConnectionListener listener) {
		synchronized (listeners) {
			listeners.remove(listener);
		}
	}

	public JDialog createDialog(JPanel panel, String title, int width, int height) {
		JDialog dialog = new JDialog(this, title);
		dialog.getContentPane().setLayout(new BorderLayout());
		dialog.getContentPane().add(panel, BorderLayout.CENTER);
		if (width > 0 && height > 0)
			dialog.setSize(width, height);
		else
			dialog.pack();
		dialog.setLocationRelativeTo(this);
		return dialog;
	}

	public void showErrorMessage(final String message) {
		Runnable show = new Runnable() {
			public void run() {
				JOptionPane.showMessageDialog(DTSEditorHost.this, message, "Error", JOptionPane.ERROR_MESSAGE);
			}
		};
		System.out.println("DTSEditorHost error: " + message);
		if (SwingUtilities.isEventDispatchThread())
			show.run();
		else
			SwingUtilities.invokeLater(show);
	}

	public void showHelpPanel(URL url) {
		final JEditorPane pane = new JEditorPane();
		pane.setEditable(false);
		try {
			pane.setPage(url);
		} catch (IOException e) {
			showErrorMessage("Unable to show help page " + url + ":\n" + e.getMessage());
			return;
		}
		pane.addHyperlinkListener(new HyperlinkListener() {
			public void hyperlinkUpdate(HyperlinkEvent e) {
				if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED && e.getURL() != null) {
					try {
						pane.setPage(e.getURL());
					} catch (IOException ex) {
						showErrorMessage("Unable to show " + e.getURL() + ":\n" + ex.getMessage());
					}
				}
			}
		});
		JFrame help = new JFrame("Help - " + url);
		help.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		help.getContentPane().add(new JScrollPane(pane));
		help.setSize(700, 550);
		help.setLocationRelativeTo(this);
		help.setVisible(true);
	}

	public JTabbedPane getLeftTabbedPane() {
		return leftTabs;
	}

	public JTabbedPane getRightTabbedPane() {
		return rightTabs;
	}
}
