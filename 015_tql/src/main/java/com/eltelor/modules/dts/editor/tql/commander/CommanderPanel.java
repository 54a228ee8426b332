/*
 * Builds the Commander's parameter panel, Console and Output tabs, message bar and menus, and
 * keeps two flags, connected and running, which updateStates turns into enabled states. A run
 * substitutes the entered values into the loaded query text, parses it again with the user
 * functions in fncMap, asks before destructive statements, and starts a new TQL that reports back
 * to actionPerformed. Those reports come from the query thread and are passed to the EDT with
 * invokeLater, where a completion, interruption or error clears running. Connection events from a
 * host manager, or the standalone Connect and Disconnect items, go through enableModule, which
 * reloads or drops the user functions.
 */
package com.eltelor.modules.dts.editor.tql.commander;

import com.eltelor.apelonserver.client.ServerConnection;
import com.eltelor.apps.dts.editor.modules.DTSEditorModuleMgr;
import com.eltelor.apps.dts.editor.modules.DTSModuleConfig;
import com.eltelor.beans.apelapp.ApelApp;
import com.eltelor.beans.dts.plugin.DTSAppManager;
import com.eltelor.beans.dts.plugin.connection.ConnectionCloseVeto;
import com.eltelor.beans.dts.plugin.connection.DtsConnectionEvent;
import com.eltelor.beans.dts.plugin.connection.DtsConnectionListener;
import com.eltelor.modules.dts.editor.plugin.AbstractModuleManager;
import com.eltelor.modules.dts.editor.plugin.DTSConnectionDialog;
import com.eltelor.modules.dts.editor.plugin.ShowHelp;
import com.eltelor.modules.dts.editor.plugin.SimpleFileFilter;
import com.eltelor.modules.dts.editor.tql.NamespaceUtility;
import com.eltelor.modules.dts.editor.tql.TQL;
import com.eltelor.modules.dts.editor.tql.TQLConset;
import com.eltelor.modules.dts.editor.tql.TQLFunction;
import com.eltelor.modules.dts.editor.tql.TQLTermset;
import com.eltelor.modules.dts.editor.tql.TQLUtils;
import com.eltelor.modules.dts.editor.tql.beans.Context;
import com.eltelor.modules.dts.editor.tql.beans.ContextStatement;
import com.eltelor.modules.dts.editor.tql.beans.StatementBean;
import com.eltelor.modules.dts.editor.tql.editor.TQLConsoleArea;
import com.eltelor.modules.dts.editor.tql.editor.TQLDraggableOutputArea;
import com.eltelor.modules.dts.editor.tql.editor.TQLEditorPanel;
import com.eltelor.modules.dts.editor.tql.editor.TQLPrintWriter;
import com.eltelor.modules.dts.editor.tql.parser.TQLParseException;
import com.eltelor.modules.dts.editor.tql.parser.TQLParser;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.net.URL;
import java.util.HashMap;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

/**
 * TQL Commander: runs a saved, parameterised TQL query. The query is loaded from a .tql file into
 * a TemplatePanel, the user enters the parameter values and presses Run; the query runs with those
 * values and its messages and output appear in the Console and Output tabs. The query text itself
 * is not edited here (that is the TQL Editor's job).
 */
public class CommanderPanel extends JPanel
implements DtsConnectionListener, ActionListener {

	/** Default width */
	public static final int WIDTH = 500;
	/** Default height */
	public static final int HEIGHT = 500;

	/**
	 * Prefix of the window title that updateTitle sets.
	 */
	private static final String TITLE = "TQL Commander";
	/**
	 * Config key for line numbering in the Output tab; run treats a missing key as true.
	 */
	private static final String NUMBER_OUTPUT_PROPERTY = "numberOutput";

	/**
	 * Null when standalone: the menu then gets Connect and Disconnect, and help opens through
	 * ShowHelp rather than the manager.
	 */
	private DTSEditorModuleMgr moduleMgr;
	private DTSModuleConfig config;
	/**
	 * True when embedded in the host's layout: no Exit item, no closing listener and no title
	 * changes.
	 */
	private boolean isLayout;

	Window window;
	WindowAdapter closer;
	TemplatePanel templatePanel;
	TQLConsoleArea console;
	TQLDraggableOutputArea output;
	JTabbedPane infoPane;
	JLabel message;
	JButton stopButton;
	JMenuBar menubar;
	/**
	 * connectItem and disconnectItem stay null when a manager is given, which is why updateStates
	 * checks connectItem first.
	 */
	JMenuItem openItem, stopItem, connectItem, disconnectItem;
	JFileChooser chooser;

	private File currentFile;
	/**
	 * Set only by enableModule; running is set only by setRunning, so each change also refreshes
	 * the controls.
	 */
	private boolean connected;
	private boolean running;
	/**
	 * User functions handed to the parser in run; replaced on every connect and emptied on
	 * disconnect.
	 */
	private HashMap<String, TQLFunction> fncMap = new HashMap<String, TQLFunction>();
	/**
	 * TQL of the latest run, kept after it ends so stop, close and connectionClosed can abort it.
	 */
	TQL tql;

	public CommanderPanel(DTSEditorModuleMgr mgr, DTSModuleConfig config, boolean isLayout) {
		super(new BorderLayout());

		this.moduleMgr = mgr;
		this.config = config;
		this.isLayout = isLayout;

		// RUN and CLEAR are OR-ed flags; with this panel as listener, Run reaches actionPerformed
		// with the template panel as source.
		templatePanel = new TemplatePanel(TemplatePanel.RUN | TemplatePanel.CLEAR);
		templatePanel.addActionListener(this);
		JScrollPane templateScroll = new JScrollPane(templatePanel);
		templateScroll.setBorder(BorderFactory.createTitledBorder(" Parameters "));

		console = new TQLConsoleArea();
		output = new TQLDraggableOutputArea();
		JScrollPane outputScroll = new JScrollPane(output);
		// Gives the viewport below short output the same background as the output area.
		outputScroll.getViewport().setBackground(output.getBackground());
		infoPane = new JTabbedPane(JTabbedPane.TOP);
		infoPane.add(new JScrollPane(console), "Console");
		infoPane.add(outputScroll, "Output");

		JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT, true, templateScroll, infoPane);
		split.setDividerLocation(180);
		split.setOneTouchExpandable(true);
		add(split, BorderLayout.CENTER);

		message = new JLabel(" ");
		stopButton = new JButton("Stop");
		stopButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				stop();
			}
		});
		JPanel messagePanel = new JPanel(new BorderLayout(5, 0));
		messagePanel.setBorder(BorderFactory.createEmptyBorder(2, 5, 2, 2));
		messagePanel.add(message, BorderLayout.CENTER);
		messagePanel.add(stopButton, BorderLayout.EAST);
		add(messagePanel, BorderLayout.SOUTH);

		chooser = new JFileChooser();
		chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		chooser.setFileFilter(new SimpleFileFilter(new String[]{"tql"}, "TQL Files"));
		// The file chooser starts in the working directory when that property is set.
		String dir = System.getProperty("user.dir");
		if (dir != null) chooser.setCurrentDirectory(new File(dir));

		// Must come before enableModule below, because updateStates dereferences openItem,
		// stopItem and the connect items created here.
		menubar = createMenuBar(mgr != null, isLayout);
		setPreferredSize(new Dimension(WIDTH, HEIGHT));

		// With a manager, the panel follows its connection events and starts enabled if a
		// connection is already open; standalone it starts disabled until Connect.
		if (mgr != null) {
			mgr.registerConnectionListener(this);
			enableModule(mgr.getServerConnection() != null);
		} else {
			enableModule(false);
		}
	}

	/** Return the menubar that controls the commander. */
	public JMenuBar getMenuBar() {
		return menubar;
	}

	/** Show a message in the message area; "" clears it. */
	public void showMessage(String msg) {
		// A single space rather than "" keeps the label's height, so the message bar does not
		// shrink when cleared.
		message.setText(msg == null || msg.equals("") ? " " : msg);
	}

	/** Enable or disable the connection-dependent controls. */
	public void enableModule(boolean enable) {
		// The flag is set before updateStates runs, so the controls reflect the new connection
		// state.
		connected = enable;
		// As in the editor: user functions are searched on every connect, and nothing is kept
		// from a previous server's namespaces.
		if (enable) {
			fncMap = TQLEditorPanel.loadUserFunctions(console);
			NamespaceUtility.getInstance().clear();
		} else {
			fncMap.clear();
		}
		updateStates();
	}

	private void updateStates() {
		// Open needs a connection and no running query; Stop is usable only while running.
		openItem.setEnabled(connected && !running);
		stopItem.setEnabled(running);
		stopButton.setEnabled(running);
		if (connectItem != null) {
			connectItem.setEnabled(!connected);
			// Disconnect stays disabled during a run, so the connection cannot be dropped under a
			// running query from this menu.
			disconnectItem.setEnabled(connected && !running);
		}
		// The template's fields and buttons exist only once a query has been loaded.
		if (templatePanel.getQueryList() != null)
			templatePanel.enableModule(connected && !running);
		// A wait cursor marks the whole panel busy for the duration of a run.
		setCursor(Cursor.getPredefinedCursor(running ? Cursor.WAIT_CURSOR : Cursor.DEFAULT_CURSOR));
	}

	/** A floating Commander closes its own window (the host dialog does nothing on close). */
	public void addNotify() {
		// addNotify can be called again when the panel is re-added; the closer == null check keeps
		// one listener per window.
		super.addNotify();
		window = SwingUtilities.getWindowAncestor(this);
		if (!isLayout && window != null && closer == null) {
			closer = new WindowAdapter() {
				public void windowClosing(WindowEvent e) {
					close();
				}
			};
			window.addWindowListener(closer);
		}
		updateTitle();
	}

	public void removeNotify() {
		// Dropping closer lets the next addNotify register a listener on whatever window the panel
		// then has.
		if (window != null && closer != null) window.removeWindowListener(closer);
		closer = null;
		super.removeNotify();
	}

	/**
	 * Answering No while a query runs leaves everything as is; otherwise any query is aborted, the
	 * panel stops listening to the manager and the window is disposed.
	 */
	private void close() {
		if (running && JOptionPane.showConfirmDialog(this, "A query is running.\nStop it and close?",
				"Confirm Exit", JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION)
			return;
		if (tql != null) tql.abort();
		if (moduleMgr != null) moduleMgr.unregisterConnectionListener(this);
		if (window != null) window.dispose();
	}

	private void updateTitle() {
		// Embedded or not yet in a window: the host's title is left unchanged.
		if (isLayout || window == null) return;
		String title = TITLE + " - " + (currentFile == null ? "(no query)" : currentFile.getName());
		// Only frames and dialogs carry a title, so other window types are skipped.
		if (window instanceof JFrame) ((JFrame)window).setTitle(title);
		else if (window instanceof JDialog) ((JDialog)window).setTitle(title);
	}

	/**
	 * The items that updateStates toggles are stored in fields as they are created; Connect,
	 * Disconnect and Exit are added only in the modes noted at each condition.
	 */
	protected JMenuBar createMenuBar(boolean isPlugin, boolean isLayout) {
		JMenuBar bar = new JMenuBar();
		JMenu file = new JMenu("File");
		JMenu query = new JMenu("Query");
		JMenu help = new JMenu("Help");
		bar.add(file);
		bar.add(query);
		bar.add(help);

		openItem = item(file, "Open Query ...", new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				openQuery();
			}
		});
		// Standalone only; a plugin follows the host's connection instead.
		if (!isPlugin) {
			file.addSeparator();
			connectItem = item(file, "Connect", new ActionListener() {
				public void actionPerformed(ActionEvent ae) {
					getConnection();
				}
			});
			disconnectItem = item(file, "Disconnect", new ActionListener() {
				public void actionPerformed(ActionEvent ae) {
					enableModule(false);
					// Only disables the module and clears the stored user name; no call is made on
					// the connection here.
					DTSAppManager.setAttribute("dts.user", "");
				}
			});
		}
		if (!isLayout) {
			file.addSeparator();
			item(file, "Exit", new ActionListener() {
				public void actionPerformed(ActionEvent ae) {
					close();
				}
			});
		}

		stopItem = item(query, "Stop", new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				stop();
			}
		});

		item(help, "TQL Commander User Guide", new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				// A help page that cannot be found makes the item do nothing.
				URL url = AbstractModuleManager.getHelpURL("tqlcommanderuserguide.htm");
				if (url == null) return;
				if (moduleMgr != null) moduleMgr.showHelpPanel(url);
				else ShowHelp.showHelpPage(url);
			}
		});
		help.addSeparator();
		item(help, "About TQL Commander", new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				ApelApp.showAboutBox("About TQL Commander", "TQL Commander", "4.3", 2015, null);
			}
		});
		return bar;
	}

	/**
	 * Creates the item, attaches the listener, appends it to the menu and returns it so callers
	 * can keep a reference.
	 */
	private static JMenuItem item(JMenu menu, String text, ActionListener l) {
		JMenuItem item = new JMenuItem(text);
		item.addActionListener(l);
		menu.add(item);
		return item;
	}

	/* DtsConnectionListener methods */

	public void connectionOpened(DtsConnectionEvent event) {
		// A host connection reloads user functions and enables the controls.
		enableModule(true);
	}

	public void connectionClosing(DtsConnectionEvent event) {
	}

	public void connectionWillClose(DtsConnectionEvent event, ConnectionCloseVeto veto) {
	}

	public void connectionClosed(DtsConnectionEvent event) {
		// Any query is aborted before the controls are disabled, so it is not left running on a
		// closed connection.
		if (tql != null) tql.abort();
		enableModule(false);
	}

	/** Standalone only: ask for a connection and bind the query manager to it. */
	void getConnection() {
		DTSConnectionDialog dialog = new DTSConnectionDialog(SwingUtilities.getWindowAncestor(this), config);
		dialog.setVisible(true);
		// A connection is taken only when the dialog ended with Connect; user and descriptor are
		// read before dispose.
		ServerConnection conn = (dialog.getStatus() == DTSConnectionDialog.CONNECT_OPTION) ? dialog.getConnection() : null;
		String user = dialog.getEJBUser();
		String desc = dialog.getDescriptor();
		dialog.dispose();
		// Cancelled: connection state and controls stay as they were.
		if (conn == null) return;
		try {
			// If binding the query manager fails, the module stays disabled and the stored user is
			// not changed.
			DTSAppManager.getQuery().setConnection(conn);
		} catch (Exception e) {
			e.printStackTrace();
			console.println("DTS Connection was not successful.");
			return;
		}
		console.println("Connected to " + desc + ".");
		// The user is stored only after the connection was bound successfully.
		DTSAppManager.setAttribute("dts.user", user);
		enableModule(true);
	}

	/* QUERY */

	/** Pick a .tql file and load it into the template. */
	void openQuery() {
		// Cancelling the chooser leaves the current query loaded.
		if (chooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) return;
		loadQuery(chooser.getSelectedFile());
	}

	/** Load a query file into the template; returns whether it parsed. */
	boolean loadQuery(File file) {
		// Cleared first, so the console shows only the messages of this load.
		console.clear();
		output.clear();
		try {
			// On either failure, currentFile, the title and the control states are left as they
			// were.
			templatePanel.loadQuery(file);
		} catch (TQLParseException pe) {
			console.println("Parse error" + location(pe) + " in " + file.getName() + ":\n\t" + pe.getMessage());
			showMessage("Query " + file.getName() + " does not parse.");
			return false;
		} catch (Exception e) {
			console.println("Unable to load " + file.getName() + ": " + e.getMessage());
			showMessage("Unable to load " + file.getName() + ".");
			return false;
		}
		currentFile = file;
		// The parameter count comes from the list the template panel built while loading.
		console.println("Query " + file.getName() + " loaded (" + templatePanel.getParameterList().size() + " parameters).");
		showMessage("Enter the parameters and press Run.");
		updateTitle();
		// A query list now exists, so updateStates also turns on the template's fields and
		// buttons.
		updateStates();
		return true;
	}

	private static String location(TQLParseException pe) {
		if (pe.getStartToken() == null) return "";
		return " at line " + (pe.getStartToken().getLocation().y + 1) +
			" character " + (pe.getStartToken().getLocation().x + 1);
	}

	/** TemplatePanel buttons (Run) and TQL progress events. */
	public void actionPerformed(final ActionEvent ae) {
		// Only Run is acted on; other template panel events, such as Clear, are not handled here.
		if (ae.getSource() == templatePanel) {
			if (ae.getID() == TemplatePanel.RUN) run();
			return;
		}
		// TQL events arrive on the query thread: 2 completed, 3 interrupted, 4 error.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				console.println(ae.getActionCommand());
				// The ID range relies on COMPLETED, INTERRUPTED and ERROR being consecutive;
				// events from an earlier TQL still print their text but do not touch running.
				if (ae.getSource() == tql && ae.getID() >= TQL.COMPLETED && ae.getID() <= TQL.ERROR) {
					setRunning(false);
					showMessage(ae.getID() == TQL.COMPLETED ? "Query completed." : ae.getID() == TQL.INTERRUPTED ? "Query stopped." : "Query failed.");
				}
			}
		});
	}

	/** Run the loaded query with the values entered in the template. */
	void run() {
		// Ignores a second Run during a run, and does nothing without a connection or a loaded
		// query.
		if (running || !connected || templatePanel.getQueryString() == null) return;
		console.clear();
		output.clear();
		// Without a config the Output tab always numbers lines.
		output.setLineNumbering(config == null || config.getBooleanProperty(NUMBER_OUTPUT_PROPERTY, true));
		// Values are substituted into the text before parsing, so a parse error can come from the
		// entered values rather than the saved query.
		String query = TQLParser.replaceParameters(templatePanel.getQueryString(), templatePanel.getParameterList());
		List<StatementBean> queryList;
		try {
			queryList = new TQLParser(fncMap).parse(query, true, false);
		} catch (TQLParseException pe) {
			console.println("Parse error" + location(pe) + ":\n\t" + pe.getMessage());
			showMessage("The query does not parse with these values.");
			return;
		}
		// Confirmation happens before setRunning, so a refused query leaves the controls as they
		// were.
		if (!confirmQuery(queryList)) {
			console.println("Query terminated.");
			showMessage("Query not run.");
			return;
		}
		setRunning(true);
		showMessage("Running " + (currentFile == null ? "query" : currentFile.getName()) + " ...");
		// Index 1 is the Output tab, added second in the constructor.
		infoPane.setSelectedIndex(1);
		// A new TQL is made for each run; running stays true until actionPerformed gets a
		// completion, interruption or error event from this instance.
		tql = new TQL();
		tql.addActionListener(this);
		tql.setQueryObject(queryList);
		tql.setExportwriter(new TQLPrintWriter(output));
		tql.start();
	}

	void stop() {
		// abort only asks the query to stop; running is cleared when the TQL reports back, so Stop
		// stays enabled until then.
		if (tql == null || !running) return;
		console.println("Interrupting query ...");
		tql.abort();
	}

	private void setRunning(boolean run) {
		running = run;
		updateStates();
	}

	/** Ask before statements that delete, or create over an existing subset, ConSet or TermSet. */
	private boolean confirmQuery(List<StatementBean> list) {
		// Checks statements in order, descending into nested statements depth-first; the first
		// refusal cancels the whole query, so later statements are not asked about.
		for (StatementBean bean : list) {
			String msg = null;
			if (bean.getType().isDelete()) {
				msg = "Are you sure you want to " + (bean.getBooleanModifierValue("PERMANENT") ? "permanently " : "") +
					"run this delete statement?\n" + bean.getSource();
			} else if (bean.getType().equals(TQL.StatementType.CREATE)) {
				Context context = ((ContextStatement)bean).getContext();
				// A subset id of zero or more means the subset already exists; ConSets and
				// TermSets are checked by name.
				if ((context.isSubsetContext() && TQLUtils.getSubsetId(context.getName()) >= 0) ||
					(context.isConSetContext() && TQLConset.getInstance().consetExists(context.getName())) ||
					(context.isTermSetContext() && TQLTermset.getInstance().termsetExists(context.getName())))
					msg = "'" + context.getName() + "' exists. Overwrite?";
			}
			if (msg != null && JOptionPane.showConfirmDialog(this, msg, "Query Warning",
					JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE) != JOptionPane.YES_OPTION)
				return false;
			if (!confirmQuery(bean.getNestedStatements())) return false;
		}
		return true;
	}
}
