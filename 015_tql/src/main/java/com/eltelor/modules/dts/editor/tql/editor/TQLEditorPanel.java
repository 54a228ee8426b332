/*
 * A Swing panel for writing TQL queries, saving them to files and running them against a server
 * connection, with console and output tabs under the editor and an output spec panel at the
 * bottom. Every menu and toolbar entry is an Action held in actionHash under a string key, and
 * setConnected and setRunning switch groups of them on and off through setState. A run goes from
 * doParseAndRun through TQLParser, which is built over the shared fncMap of user functions. When
 * the query has parameters, the template dialog is shown, and propertyChange later substitutes the
 * values and parses again. confirmQueries then asks about overwrites, deletes and export targets
 * before a TQL runner is started, and the runner's action events end the running state. Files
 * carry one generated header line, which load strips and keeps in the header field and load(list,
 * restore) puts back only when showHeader is set.
 */
package com.eltelor.modules.dts.editor.tql.editor;

import com.eltelor.apelonserver.client.ServerConnection;
import com.eltelor.apps.dts.editor.DTSEditorModuleFinder;
import com.eltelor.apps.dts.editor.ModuleEntry;
import com.eltelor.apps.dts.editor.modules.DTSEditorModuleMgr;
import com.eltelor.apps.dts.editor.modules.DTSModuleConfig;
import com.eltelor.beans.apelapp.ApelApp;
import com.eltelor.beans.dts.plugin.DTSAppManager;
import com.eltelor.beans.dts.plugin.connection.ConnectionCloseVeto;
import com.eltelor.beans.dts.plugin.connection.DtsConnectionEvent;
import com.eltelor.beans.dts.plugin.connection.DtsConnectionListener;
import com.eltelor.beans.dts.plugin.connection.VetoCloseDescriptor;
import com.eltelor.common.log4j.Categories;
import com.eltelor.dts.client.DTSQuery;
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
import com.eltelor.modules.dts.editor.tql.commander.TemplatePanel;
import com.eltelor.modules.dts.editor.tql.parser.TQLParameter;
import com.eltelor.modules.dts.editor.tql.parser.TQLParseException;
import com.eltelor.modules.dts.editor.tql.parser.TQLParser;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;
import javax.swing.text.DefaultEditorKit;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;
import javax.swing.text.TextAction;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoManager;

/**
 * TQL Editor designed for TQL query composition.
 */

public class TQLEditorPanel extends JPanel
implements DtsConnectionListener,
           UndoableEditListener,
           DocumentListener,
           ActionListener,
           PropertyChangeListener {

	private static final boolean debug = false;

    // DEFAULT FIELD VALUES
	/** Default width */
    public static final int WIDTH = 600;
	/** Default height */
    public static final int HEIGHT = 600;

	/** Blank filename designation */
	private static final String NOFILE = "(blank)";

	public static final String FILE_PROPERTY = "file-property";
	public static final String MODIFIED_PROPERTY = "modified-property";
	public static final String EXIT_PROPERTY = "exit-property";

	/**
	 * Keys under which each preference is read from and stored into the module config. Each key
	 * pairs with one field below and one DEF_ value.
	 */
	private static final String NUMBER_OUTPUT_PROPERTY = "numberOutput";
	private static final String SHOW_HEADER_PROPERTY = "showHeader";
	private static final String SHOW_TOOLTIP_PROPERTY = "showTooltip";
	private static final String AUTO_CLOSE_PROPERTY = "autoClose";
	private static final String AUTO_INDENT_PROPERTY = "autoIndent";
	private static final String TAB_SIZE_PROPERTY = "tabSize";
	private static final String COLOR_QUERY_PROPERTY = "colorQuery";
	private static final String COLORS_PROPERTY = "colors";

	// preferences
	private boolean numberOutput;
	private boolean showHeader;
	private boolean showTooltip;
	private boolean autoClose;
	private boolean autoIndent;
	private int     tabSize;
	private boolean colorQuery;
	private String  colors;

	// default values
    static final int DEF_TAB_SIZE = 4;
    static final boolean DEF_NUMBER = true;
    static final boolean DEF_HEADER = true;
    static final boolean DEF_AUTO_CLOSE = true;
    static final boolean DEF_AUTO_INDENT = true;
    static final boolean DEF_TOOLTIP = true;
    static final boolean DEF_COLOR = true;
    /**
     * Nine hex colours joined by COLOR_DELIM into one string, which is what getColors returns when
     * no colours are configured. COLOR_DELIM is named through the class because it is declared
     * further down, and the qualified name avoids the forward-reference restriction on simple
     * names in static initializers.
     */
    static final String DEF_COLORS =
        "#990099"  + TQLEditorPanel.COLOR_DELIM + // purple
        "#0000ff"  + TQLEditorPanel.COLOR_DELIM + // blue
        "#009900"  + TQLEditorPanel.COLOR_DELIM + // green
        "#006666"  + TQLEditorPanel.COLOR_DELIM + // teal
        "#000000"  + TQLEditorPanel.COLOR_DELIM + // black
        "#ff3333"  + TQLEditorPanel.COLOR_DELIM + // red
        "#000000"  + TQLEditorPanel.COLOR_DELIM + // black
        "#990000"  + TQLEditorPanel.COLOR_DELIM + // brown
        "#cc0033"; // pink

	// separator for color string
    static final String COLOR_DELIM = ",";
	
	/**
	 * Keys into actionHash. Each key names one Action built in getActions, and setState looks
	 * actions up by these keys.
	 */
	private static final String CUT = "cut-action";
	private static final String COPY = "copy-action";
	private static final String PASTE = "paste-action";
	private static final String SELECT_ALL = "select-all-action";
	private static final String ABOUT = "about-action";
	private static final String GUIDE = "guide-action";
	private static final String REGEX = "regex-action";
	private static final String ATTRIBUTE = "attribute-action";
	private static final String CLEAR = "clear-action";
	private static final String CONNECT = "connect-action";
	private static final String DISCONNECT = "disconnect-action";
	private static final String UNDO = "undo-action";
	private static final String RUN = "run-action";
	private static final String PARSE = "parse-action";
	private static final String STOP = "stop-action";
	private static final String NEW = "new-action";
	private static final String SAVE = "save-action";
	private static final String SAVE_AS = "saveas-action";
	private static final String OPEN = "open-action";
	private static final String EXIT = "exit-action";

	/**
	 * Null when the panel runs standalone. A non-null manager puts the panel in plugin mode, where
	 * the host owns the connection.
	 */
	private DTSEditorModuleMgr moduleMgr;
	private DTSModuleConfig    config;
	/**
	 * True when the panel is embedded in a host layout. In that case addNotify leaves the window
	 * alone and the File menu gets no Exit item.
	 */
	private boolean            isLayout;
    /**
     * The header line from the last loaded file or from the last save. It is null when there is
     * none, and load(list, restore) prepends it to the editor text only when showHeader is set.
     */
    private String header;

	/**
	 * Set only by addNotify outside layout mode, so it stays null in a layout and updateTitle then
	 * does nothing.
	 */
	Window window;
	TQLOutputSpecPanel specPanel;
	TQLEditorPane editor;
	TQLConsoleArea console;
	TQLDraggableOutputArea output;
	JMenuBar menubar;
	JToolBar toolbar;
    SimpleFileFilter tqlFilter;
    JFileChooser chooser;
	ServerConnection conn;

    /**
     * The order of construction matters. Preferences are needed before the editor pane is built,
     * and createMainPanel creates the editor, console, output, actions, toolbar and chooser that
     * the following lines read. specPanel must exist before clearPanel, because setCurrentFile
     * writes into it.
     */
    public TQLEditorPanel(DTSEditorModuleMgr mgr, DTSModuleConfig config, boolean isLayout) {

    	super(new BorderLayout());

        this.moduleMgr = mgr;
		this.config = config;
		this.isLayout = isLayout;

		// In plugin mode the Connect and Disconnect entries are left out of the toolbar and the
		// menu, and connection state comes from the manager's events.
		boolean isPlugin = (mgr != null);

		// Without a config, loadPreferences is skipped and every preference takes its DEF_ value.
		if (config == null) {
			System.out.println("TQLEditor.unable to initialize configuration file");
			JOptionPane.showMessageDialog(TQLEditorPanel.this, "Unable to initialize configuration file.", "TQL Editor Error", JOptionPane.ERROR_MESSAGE);
			numberOutput = DEF_NUMBER; showHeader = DEF_HEADER; showTooltip = DEF_TOOLTIP; autoClose = DEF_AUTO_CLOSE;
			autoIndent = DEF_AUTO_INDENT; tabSize = DEF_TAB_SIZE; colorQuery = DEF_COLOR; colors = DEF_COLORS;
		} else {
			loadPreferences();
		}

		// createMainPanel must run before toolbar is added, because it is what assigns toolbar and
		// chooser.
		add(createMainPanel(isPlugin, isLayout), BorderLayout.CENTER);
		add(toolbar, BorderLayout.NORTH);
		specPanel = new TQLOutputSpecPanel(chooser);
		add(specPanel, BorderLayout.SOUTH);

		setPreferredSize(new Dimension(WIDTH,HEIGHT));

		// setRunning(false) enables every action and the editor. The enableModule call below then
		// narrows the connection-dependent ones, so Run and Parse do not stay on without a
		// connection.
		setRunning(false);
		clearPanel();

		// The initial state follows whether the manager already holds a connection. After that,
		// connectionOpened and connectionClosed keep the actions in step.
		if (isPlugin) {
			mgr.registerConnectionListener(this);
			enableModule(mgr.getServerConnection() != null);
		} else {
			enableModule(false);
		}

		// Deferred so that focus is requested after the panel has been laid out and shown.
		SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					editor.requestFocus();
				}});
    }

    /** Return the menubar that controls the editor. */
    public JMenuBar getMenuBar() {
        // The menubar is built but not added to this panel, so the caller has to install it on its
        // own frame.
        return menubar;
    }

    /** Return the configuration for this editor */
    public DTSModuleConfig getConfig() {
        return config;
    }

    /** Give focus to the Editor Pane. */
	public void requestFocus() {
		// Overridden so that focusing the panel puts the caret in the query editor rather than on
		// the panel itself.
		editor.requestFocus();
	}

    /**
	 * Enable or disable the module's connection-dependent actions.
	 */
	public void enableModule(boolean enable) {
		// Passing true also reloads the user functions and clears the namespace cache, through
		// setConnected.
		setConnected(enable);
	}


    /** Invoked when the Editor is added to its parent container.  This occurs
        when the Editor is first displayed */
	public void addNotify() {
		super.addNotify();
		// In a layout the window is the host's, which keeps its own title and closing.
		if (isLayout) return;
		window = SwingUtilities.getWindowAncestor(this);
		window.addWindowListener(new WindowAdapter() {
				public void windowClosing(WindowEvent e) {
                    if (isOkayToClose("exit")) {
                        if (moduleMgr != null) {
                            moduleMgr.unregisterConnectionListener(TQLEditorPanel.this);
                        }

                        window.dispose();
                    }
				}
			});

		// Sets the initial title. Afterwards the title changes only through setModified and
		// setCurrentFile.
		updateTitle();
	}

	/** Update the title of the window based on the modified status and current filename */
	private void updateTitle() {
		if (window != null) {
			// For example, a modified file q.tql gives "TQL Editor -  *q.tql" and an unmodified
			// one gives "TQL Editor -  q.tql". The gap comes from the space before the marker.
			String title = "TQL Editor - " + (modified ? " *" : " ") + currentFilename;
			if (window instanceof JFrame) ((JFrame)window).setTitle(title);
			else if (window instanceof JDialog) ((JDialog)window).setTitle(title);
		}
	}

	/* DtsConnectionListener methods */

	public void connectionOpened(DtsConnectionEvent event) {
		System.out.println("TQLEditorPanel.connectionOpened(): event received");
		enableModule(true);
	}

	public void connectionClosing(DtsConnectionEvent event) {
	}

    /**
     * Called before the host closes its connection. Unsaved editor text registers a veto, and the
     * host then decides whether the close goes ahead.
     */
    public void connectionWillClose(DtsConnectionEvent event, ConnectionCloseVeto veto){
        System.out.println("TQLEditorPanel.connectionClosed(): event received");
        if (hasUnsavedData()){
            //this is where you would object to closing the connection
            veto.setVeto(new VetoCloseDescriptor(this, "TQL Editor", "Unsaved Concept/Term data"));
        }
    }

	public void connectionClosed(DtsConnectionEvent event) {
		System.out.println("TQLEditorPanel.connectionClosed(): event received");
		enableModule(false);
    }

    /** Whether the editor holds unsaved changes. */
    private boolean hasUnsavedData(){
        // Unsaved means the editor text changed since the last clear, load or successful save. It
        // says nothing about whether a file exists.
        return modified;
    }

	/**
	 * Returns true at once when nothing is modified. Otherwise any answer but Yes, including
	 * closing the dialog, returns false. The action word is inserted into the question, and an
	 * empty word becomes "exit".
	 */
	private boolean isOkayToClose(String action) {
		if (modified) {
			if (action.equals("")) action = "exit";

			if (JOptionPane.showConfirmDialog(this,
				"Modified query present in Editor.\nAre you sure you want to " + action + "?",
				"Confirm Exit", JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION)
				return false;
		}

		return true;
	}

	/**
	 * setModified(false) comes after the clears, because clearing the editor may fire document
	 * events that mark the panel modified. setCurrentFile(null) shows the blank file name and
	 * empties the spec panel's output filename.
	 */
	private void clearPanel() {
        header = null;
		editor.clear();
		console.clear();
		output.clear();
		setModified(false);
		setCurrentFile(null);
    }

    public boolean hasHeader() {
        if (header != null)
            return true;
        return false;
    }

	/**
	 * The editor panel is built first because createEditorPanel fills actionHash, which
	 * createMenuBar and createToolBar read. The info panel must exist before the title and output
	 * are touched. The divider starts 200 pixels down.
	 */
	protected JComponent createMainPanel(boolean isPlugin, boolean isLayout) {

		JComponent editorPanel = createEditorPanel();
        JComponent infoPanel = createInfoPanel();
		menubar =createMenuBar(isPlugin, isLayout);
		toolbar = createToolBar(isPlugin);

        JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT, true, editorPanel, infoPanel);
        split.setDividerLocation(200);
        split.setOneTouchExpandable(true);

        tqlFilter = new SimpleFileFilter(
			new String[]{"tql"}, "TQL Files");

        chooser = new JFileChooser();
        chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        // The chooser starts in the process's working directory when that property is set. It is
        // shared by Open, Save As and the spec panel.
        String dir = System.getProperty("user.dir");
        if (dir != null) chooser.setCurrentDirectory(new File(dir));

		return split;
    }

	protected JPanel createEditorPanel() {
		JPanel editorPanel = new JPanel(new BorderLayout());
		editorPanel.setBorder(BorderFactory.createTitledBorder(" Editor "));

        // The editor gets this panel for its own callbacks. Listeners are attached to its document
        // before any text is set, so every later change is tracked for both undo and the modified
        // flag.
        editor = new TQLEditorPane(this);
		setDocumentListeners();
		getActions();
		updateKeymap();

        JScrollPane editorScroll = new JScrollPane(editor, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        editorPanel.add(editorScroll, BorderLayout.CENTER);

        return editorPanel;
    }

	protected JPanel createInfoPanel() {
		JPanel panel = new JPanel(new BorderLayout());
		panel.setBorder(BorderFactory.createTitledBorder(""));

        JTabbedPane pane = new JTabbedPane(JTabbedPane.TOP);

        JPanel consolePane = createConsolePanel();
        pane.add(consolePane, "Console");

        Container outputPane = createOutputPanel();
        pane.add(outputPane, "Output");

		panel.add(pane, BorderLayout.CENTER);
		return panel;
	}

    protected JPanel createConsolePanel() {
		JPanel consolePanel = new JPanel(new BorderLayout());

		console = new TQLConsoleArea();
        JScrollPane consoleScroll = new JScrollPane(console,
                                                    JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                                                    JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        consolePanel.add(consoleScroll, BorderLayout.CENTER);

		return consolePanel;
    }

	protected Container createOutputPanel() {
		output = new TQLDraggableOutputArea();
        JScrollPane outputScroll = new JScrollPane(output,
                                                   JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                                                   JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        // Matches the viewport to the output area, so the space below short output shows the same
        // background.
        outputScroll.getViewport().setBackground(output.getBackground());

		return outputScroll;
    }

	/**
	 * Receives every undoable edit from the editor document through undoableEditHappened.
	 * UndoAction steps back through it.
	 */
	UndoManager undoMgr = new UndoManager();
    HashMap<String, Action> actionHash;


	/**
	 * Every Action constructor calls updateAction, which resolves its icon relative to the panel's
	 * runtime class. The map must be filled before keymap, toolbar or menu code calls getAction.
	 */
	protected void getActions() {
		actionHash = new HashMap<String, Action>();
		actionHash.put(CUT, new CutAction());
		actionHash.put(COPY, new CopyAction());
		actionHash.put(PASTE, new PasteAction());
		actionHash.put(SELECT_ALL, new SelectAllAction());
		actionHash.put(ABOUT, new AboutAction());
		actionHash.put (GUIDE, new GuideAction());
		actionHash.put(ATTRIBUTE, new AttributeChooserAction());
		actionHash.put(REGEX, new RegExAction());
		actionHash.put(CONNECT, new ConnectAction());
		actionHash.put(DISCONNECT, new DisconnectAction());
		actionHash.put(UNDO, new UndoAction());
		actionHash.put(NEW, new NewAction());
		actionHash.put(SAVE, new SaveAction());
		actionHash.put(SAVE_AS, new SaveAsAction());
		actionHash.put(CLEAR, new ClearAction());
		actionHash.put(OPEN, new OpenAction());
		actionHash.put(PARSE, new ParseAction());
		actionHash.put(RUN, new RunAction());
		actionHash.put(STOP, new StopAction());
		actionHash.put(EXIT, new ExitAction());

	}

	/**
	 * Returns null for a name that is not in actionHash. setState would then throw a
	 * NullPointerException.
	 */
	protected Action getAction(String name) {
		return actionHash.get(name);
	}

	/**
	 * The label overwrites the name given to the superclass constructor and also becomes the
	 * tooltip, so Parse shows as "Parse Query". If getIcon finds no image, the icon value is set
	 * to null and no icon appears.
	 */
	protected void updateAction(Action action, String label, String image) {
        if (action != null) {
			if (image != null) action.putValue(Action.SMALL_ICON, getIcon(this, image));
			action.putValue(Action.NAME, label);
			action.putValue(Action.SHORT_DESCRIPTION, label);
		} else {
			System.out.println("null action:" + label);
		}
    }

	protected void updateKeymap() {

		InputMap map = editor.getInputMap();
		addKeyStroke(map, KeyEvent.VK_RIGHT, KeyEvent.CTRL_MASK,
					 DefaultEditorKit.nextWordAction);
		addKeyStroke(map, KeyEvent.VK_LEFT, KeyEvent.CTRL_MASK,
					 DefaultEditorKit.previousWordAction);
		addKeyStroke(map, KeyEvent.VK_RIGHT, KeyEvent.CTRL_MASK | KeyEvent.SHIFT_MASK,
					 DefaultEditorKit.selectionNextWordAction);
		addKeyStroke(map, KeyEvent.VK_RIGHT, KeyEvent.CTRL_MASK | KeyEvent.SHIFT_MASK,
					 DefaultEditorKit.selectionPreviousWordAction);

	}

	/**
	 * Binds the key and modifier pair in the given input map to whatever getAction returns for
	 * name.
	 */
	protected void addKeyStroke(InputMap map, int key, int mask, String name) {
		KeyStroke stroke = KeyStroke.getKeyStroke(key, mask);
		map.put(stroke, getAction(name));
	}

	protected JToolBar createToolBar(boolean isPlugin) {

        JToolBar bar = new JToolBar();

		// Button text is blanked so the toolbar shows icons only. The tooltip still comes from
		// each Action's short description.
		bar.add(getAction(OPEN)).setText("");
		bar.add(getAction(SAVE)).setText("");
        bar.addSeparator();
        bar.add(getAction(UNDO)).setText("");
        bar.add(getAction(CUT)).setText("");
        bar.add(getAction(COPY)).setText("");
        bar.add(getAction(PASTE)).setText("");
		bar.addSeparator();

		if (!isPlugin) {
            bar.add(getAction(CONNECT)).setText("");
            bar.add(getAction(DISCONNECT)).setText("");
            bar.addSeparator();
		}

        bar.add(getAction(PARSE)).setText("");
        bar.add(getAction(RUN)).setText("");
        bar.add(getAction(STOP)).setText("");

		return bar;
	}

    /**
     * Menu items share the same Action objects as the toolbar, so one setState call enables or
     * disables both places at once.
     */
    protected JMenuBar createMenuBar(boolean isPlugin, boolean isLayout) {

        JMenuBar bar = new JMenuBar();

        JMenu file = new JMenu("File");
        JMenu edit = new JMenu("Edit");
        JMenu query = new JMenu("Query");
        JMenu help = new JMenu("Help");

        bar.add(file);
        bar.add(edit);
        bar.add(query);
        bar.add(help);

		file.add(getAction(NEW));
        file.add(getAction(OPEN));
		file.addSeparator();
        file.add(getAction(SAVE));
        file.add(getAction(SAVE_AS));
		file.addSeparator();
		if (!isPlugin) {
            file.add(getAction(CONNECT));
            file.add(getAction(DISCONNECT));
			file.addSeparator();
		}
		file.add(getPrefItem());
		if (!isLayout) {
			file.addSeparator();
			file.add(getAction(EXIT));
		}

        edit.add(getAction(UNDO));
		edit.addSeparator();
        edit.add(getAction(CUT));
        edit.add(getAction(COPY));
        edit.add(getAction(PASTE));
		edit.addSeparator();
        edit.add(getAction(CLEAR));
        edit.add(getAction(SELECT_ALL));

        query.add(getAction(PARSE));
        query.add(getAction(RUN));
        query.add(getAction(STOP));

        help.add(getAction(GUIDE));
		help.add(getAction(ATTRIBUTE));
		help.add(getAction(REGEX));
		help.addSeparator();
        help.add(getAction(ABOUT));

        return bar;
    }

    /**
     * This item is a plain menu item, not an Action in actionHash. Because of that, setAllStates
     * does not disable it during a run.
     */
    private JMenuItem getPrefItem() {

		JMenuItem prefs = new JMenuItem("Preferences ...");

		prefs.addActionListener( new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				TQLPreferencesPanel.showPreferences(TQLEditorPanel.this);
                 }});

		return prefs;
	}

	/**
	 * Each setter also writes its value back into config, so defaults read for missing keys are
	 * stored in memory too. Only setOutputNumbering writes the config to disk.
	 */
	private void loadPreferences() {

		setOutputNumbering(config.getBooleanProperty(NUMBER_OUTPUT_PROPERTY, DEF_NUMBER));
		setShowHeader(config.getBooleanProperty(SHOW_HEADER_PROPERTY, DEF_HEADER));
		setAutoClose(config.getBooleanProperty(AUTO_CLOSE_PROPERTY, DEF_AUTO_CLOSE));
		setAutoIndent(config.getBooleanProperty(AUTO_INDENT_PROPERTY, DEF_AUTO_INDENT));
		setShowTooltip(config.getBooleanProperty(SHOW_TOOLTIP_PROPERTY, DEF_TOOLTIP));
		setTabSize(config.getIntProperty(TAB_SIZE_PROPERTY, DEF_TAB_SIZE));
		setColorQuery(config.getBooleanProperty(COLOR_QUERY_PROPERTY, DEF_COLOR));
		setColors(config.getProperty(COLORS_PROPERTY, DEF_COLORS));
	}

	boolean isOutputNumbering() {
		return numberOutput;
	}

	void setOutputNumbering(boolean b) {

		numberOutput = b;

		// Unlike the other setters, this one persists immediately. The rest rely on
		// updateConfigAndQuery to save.
		config.storeBooleanProperty(NUMBER_OUTPUT_PROPERTY, b);
		saveConfig();
	}

	boolean isShowHeader() {
		return showHeader;
	}

	void setShowHeader(boolean b) {
		showHeader = b;
		config.storeBooleanProperty(SHOW_HEADER_PROPERTY, b);
	}

	boolean isShowTooltip() {
		return showTooltip;
	}

	void setShowTooltip(boolean b) {
		showTooltip = b;
		config.storeBooleanProperty(SHOW_TOOLTIP_PROPERTY, b);
	}

	boolean isAutoClose() {
		return autoClose;
	}

	void setAutoClose(boolean b) {
		autoClose = b;
		config.storeBooleanProperty(AUTO_CLOSE_PROPERTY, b);
	}

	boolean isAutoIndent() {
		return autoIndent;
	}

	void setAutoIndent(boolean b) {
		autoIndent = b;
		config.storeBooleanProperty(AUTO_INDENT_PROPERTY, b);
	}

	int getTabSize() {
		return tabSize;
	}

	void setTabSize(int n) {
		tabSize = n;
		config.storeIntProperty(TAB_SIZE_PROPERTY, n);
	}

	boolean isColorQuery() {
		return colorQuery;
	}

	void setColorQuery(boolean b) {
		colorQuery = b;
		config.storeBooleanProperty(COLOR_QUERY_PROPERTY, b);
	}

	String getColors() {
		return colors;
	}

	void setColors(String str) {
		colors = str;
		config.storeProperty(COLORS_PROPERTY, str);
	}

	/**
	 * Persists the config and then rebuilds the editor text from its own lines with restore set,
	 * so a change to header visibility takes effect at once. The modified flag is captured and
	 * restored because resetting the text fires document events. For example, the text "a\nb"
	 * becomes the list [a, b].
	 */
	void updateConfigAndQuery() {
		saveConfig();
		boolean mod = getModified();
		ArrayList<String> lineList = new ArrayList<String>();
		String text = editor.getText();
		String[] lines = text.split("\\n");
		for (String line : lines) {
			lineList.add(line);
		}

		load(lineList, true);
		setModified(mod);
	}

	/**
	 * Failure to write is reported in a dialog and on stdout, and is not thrown to the caller.
	 */
	private void saveConfig() {
		try {
			config.saveProperties();
		} catch (Exception e) {
			System.out.println("TQLEditor.unable to update configuration file");
			JOptionPane.showMessageDialog(TQLEditorPanel.this, "Unable to update configuration file.", "TQL Editor Error", JOptionPane.ERROR_MESSAGE);
		}
	}

	/* ACTIONS */

    public class GuideAction extends AbstractAction {

        public GuideAction() {
            super("Open TQL User Guide");
            updateAction(this, "Open TQL User Guide", "blank16.gif");
		}

        public void actionPerformed(ActionEvent ae) {
            // Opens the guide only when the help URL resolves. A null URL does nothing.
            URL url = TQLManager.getHelpURL("tqleditoruserguide.htm");
            if (url != null) {
                ShowHelp.showHelpPage(url);
            }
		}
	}

	public class AboutAction extends AbstractAction {

		public AboutAction() {
			super("About TQL Editor");
			updateAction(this, "About TQL Editor", "blank16.gif");
		}

		public void actionPerformed(ActionEvent ae) {
			ApelApp.showAboutBox("About TQL Editor", "TQL Editor", "4.9", 2026, null);
		}
	}

	public class AttributeChooserAction extends AbstractAction {

		public AttributeChooserAction() {
			super("Open Attribute Chooser");
			updateAction(this, "Open Attribute Chooser", "blank16.gif");
		}

		public void actionPerformed(ActionEvent ae) {
			editor.openAttributeChooser();
		}
	}

	public class RegExAction extends AbstractAction {

		public RegExAction() {
			super("Open RegEx Helper");
			updateAction(this, "Open RegEx Helper", "blank16.gif");
		}

		public void actionPerformed(ActionEvent ae) {
			// The helper is parented to the panel's window and given the editor to work on.
			RegExHelper.showRegExHelper(SwingUtilities.getWindowAncestor(TQLEditorPanel.this), editor);
		}
	}

	public class ExitAction extends AbstractAction {

		public ExitAction() {
			super("Exit");
			updateAction(this, "Exit", "blank16.gif");
		}

		/**
		 * Disposes only after confirmation. The Exit item is offered only outside layout mode,
		 * where addNotify has set window.
		 */
		public void actionPerformed(ActionEvent ae) {
            if (isOkayToClose("exit"))
				window.dispose();
		}
	}

	public class CutAction extends TextAction {

		public CutAction() {
			super("Cut");
			updateAction(this, "Cut", "cut16.gif");

		}

		public void actionPerformed(ActionEvent ae) {
			// TextAction picks the event source when it is a text component, and otherwise the
			// last focused one. Cut, copy, paste, clear and select-all therefore act on the
			// console or output as well as the editor.
			JTextComponent comp = getTextComponent(ae);
			if (comp!= null) {
				comp.cut();
				comp.requestFocus();
			}
		}
	}

	public class CopyAction extends TextAction {

		public CopyAction() {
			super("Copy");
			updateAction(this, "Copy", "copy16.gif");

		}

		public void actionPerformed(ActionEvent ae) {
			JTextComponent comp = getTextComponent(ae);
			if (comp != null) {
				comp.copy();
				comp.requestFocus();
			}
		}
	}

	public class PasteAction extends TextAction {

		public PasteAction() {
			super("Paste");
			updateAction(this, "Paste", "paste16.gif");

		}

		public void actionPerformed(ActionEvent ae) {
			JTextComponent comp = getTextComponent(ae);
			if (comp != null) {
				comp.paste();
				comp.requestFocus();
			}
		}
	}

	public class ClearAction extends TextAction {

		public ClearAction() {
			super("Clear");
			updateAction(this, "Clear", "blank16.gif");

		}

		public void actionPerformed(ActionEvent ae) {
			JTextComponent comp = getTextComponent(ae);
			if (comp != null) {
				// When the target is the editor, emptying it fires document events that mark the
				// query modified.
				comp.setText("");
				comp.requestFocus();
			}
		}
	}

    public class SelectAllAction extends TextAction {

		public SelectAllAction() {
			super("Select All");
			updateAction(this, "Select All", "blank16.gif");

		}

		public void actionPerformed(ActionEvent ae) {
			JTextComponent comp = getTextComponent(ae);
			if (comp != null) {
				// Setting the caret to 0 and then moving it to the document length selects the
				// whole text.
				comp.setCaretPosition(0);
				comp.moveCaretPosition(comp.getDocument().getLength());
				comp.requestFocus();
			}
		}
    }

    public class UndoAction extends AbstractAction {

        public UndoAction() {
            super("Undo");
            updateAction(this, "Undo", "undo16.gif");
		}

		/**
		 * Enables the action only when the caller asks for it and the undo manager has something
		 * to undo. For example, setAllStates(true) after a run leaves Undo off when no edit was
		 * made.
		 */
		public void setEnabled(boolean b) {
			if (b & undoMgr.canUndo()) {
				super.setEnabled(true);
				putValue(UNDO, undoMgr.getUndoPresentationName());
			} else {
				super.setEnabled(false);
				putValue(UNDO, "Undo");
			}
		}

        public void actionPerformed(ActionEvent ae) {
			try {
				// An edit that cannot be undone is ignored. The following setEnabled(true)
				// re-checks canUndo, so Undo turns off once the history is used up.
				undoMgr.undo();
			} catch (CannotUndoException e) {}
			editor.requestFocus();
			setEnabled(true);
		}
	}

    public class ParseAction extends AbstractAction {

		public ParseAction() {
			super("Parse");
			updateAction(this, "Parse Query", "check16.gif");
		}

		public void actionPerformed(ActionEvent ae) {
			// Passing false stops after parsing. Parse errors are still reported and marked in the
			// editor.
			doParseAndRun(false);
			}
    }

	public class RunAction extends AbstractAction {

		public RunAction() {
			super("Run");
			updateAction(this, "Run Query", "run16.gif");
		}

		public void actionPerformed(ActionEvent ae) {
			// Passing true parses, asks for parameters and confirmations, and then starts the
			// query.
			doParseAndRun(true);
		}
    }

    public class StopAction extends AbstractAction {

		public StopAction() {
			super("Stop");
			updateAction(this, "Stop Query", "stop16.gif");
		}

		public void actionPerformed(ActionEvent ae) {
			console.println("Interrupting query ...");
			// Stop is on while the parameter dialog of the first run is open, before any TQL exists.
			if (tql != null) tql.abort();
		}
    }

    public class NewAction extends AbstractAction {

		public NewAction() {
			super("New");
			updateAction(this, "New", "blank16.gif");
		}

		public void actionPerformed(ActionEvent ae) {
            if (!isOkayToClose("proceed")) return;

			// With no current file, Save stays disabled until Save As names one.
			clearPanel();
            setState(SAVE, false);
        }
	}

    public class OpenAction extends AbstractAction {

		public OpenAction() {
			super("Open");
			updateAction(this, "Open Query", "open16.gif");
		}

		public void actionPerformed(ActionEvent ae) {
            // Confirmation comes before the chooser, so a modified query is not lost by picking a
            // file.
            if (!isOkayToClose("proceed")) return;

            chooser.setFileFilter(tqlFilter);
            int res = chooser.showOpenDialog(TQLEditorPanel.this);

            if (res != JFileChooser.APPROVE_OPTION) return;

            File file = chooser.getSelectedFile();
            if (!file.exists()) {
                JOptionPane.showMessageDialog(TQLEditorPanel.this, "File " + file.getName() + " not found.", "No Query File", JOptionPane.ERROR_MESSAGE);
				return;
            }

			// The panel is cleared before loading. If loading fails, the editor stays empty with
			// no current file.
			clearPanel();
            if (load(file)) {
				setModified(false);
				setCurrentFile(file);
                setState(SAVE, true);
				// The console is cleared after a successful load, because loading may have printed
				// to it.
				console.clear();
            } else {
                JOptionPane.showMessageDialog(TQLEditorPanel.this, "Error loading " + file.getName() + ".", "Open Error", JOptionPane.ERROR_MESSAGE);
			}
        }
	}

    public class SaveAction extends AbstractAction {

        public SaveAction() {
            super("Save");
            updateAction(this, "Save Query", "save16.gif");
		}

		public void setEnabled(boolean b) {
			// Save needs a known file. A blank query has to go through Save As first.
			super.setEnabled(b & currentFile != null);
		}

        public void actionPerformed(ActionEvent ae) {
            if (save(currentFile)) {
                setModified(false);
            } else {
                JOptionPane.showMessageDialog(TQLEditorPanel.this, "Error saving " + currentFile.getName() + ".", "Open Error", JOptionPane.ERROR_MESSAGE);
			}
		}
	}

    public class SaveAsAction extends AbstractAction {

        public SaveAsAction() {
            super("Save As");
            updateAction(this, "Save Query As", "blank16.gif");
		}

        public void actionPerformed(ActionEvent ae) {

            chooser.setFileFilter(tqlFilter);
            int res = chooser.showSaveDialog(TQLEditorPanel.this);

            if (res != JFileChooser.APPROVE_OPTION) return;

            File file = chooser.getSelectedFile();

			// A name without an extension gets ".tql" appended. For example, "query" becomes
			// "query.tql", while "query.txt" is kept as it is. The existence check below uses the
			// adjusted name.
			if (TQL.getFileExtension(file.getName()).equals("")) {
				file = new File(file.getAbsolutePath() + ".tql");
			}

            if (file.exists()) {
                if (JOptionPane.showConfirmDialog(TQLEditorPanel.this, "File " + file.getName() +
					" exists.\nAre you sure you want to overwrite this file?",
					"File Exists", JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION)
					return;
            }

            if (save(file)) {
                setModified(false);
				setCurrentFile(file);
                // Save is enabled only after currentFile is set, because SaveAction.setEnabled
                // checks it.
                setState(SAVE, true);
            } else {
                JOptionPane.showMessageDialog(TQLEditorPanel.this, "Error saving " + file.getName() + ".", "Open Error", JOptionPane.ERROR_MESSAGE);
			}
        }
	}

    public class ConnectAction extends AbstractAction {

        public ConnectAction() {
            super("Connect");
            updateAction(this, "Connect", "connect16.gif");
        }

        public void actionPerformed(ActionEvent ev) {
            getConnection();
        }
    }

    public class DisconnectAction extends AbstractAction {

        public DisconnectAction() {
            super("Disconnect");
            updateAction(this, "Disconnect", "disconnect16.gif");
    }

        public void actionPerformed(ActionEvent ev) {
            // Drops the stored connection, turns off the connection-dependent actions and clears
            // the user attribute that getConnection set.
            conn = null;
            setConnected(false);
            DTSAppManager.setAttribute( "dts.user", "" );
        }
    }

    /** Attempt to acquire a valid connection to DTS */
    void getConnection() {

		// Runs on the event thread. The dialog's status and connection are read after setVisible
		// returns. Cancelling the dialog, or getting no connection from it, returns with the panel
		// state unchanged.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
                console.clear();

                String desc = "";
                String user = "";
                // This local is separate from the conn field and is the one handed to the query
                // manager.
                ServerConnection conn = null;

                DTSConnectionDialog dialog = new DTSConnectionDialog(SwingUtilities.getWindowAncestor(TQLEditorPanel.this),
                                                                    config);
                dialog.setVisible(true);
                if (dialog.getStatus() == DTSConnectionDialog.CONNECT_OPTION) {
                    desc = dialog.getDescriptor();
                    conn = dialog.getConnection();
                    user = dialog.getEJBUser();
                }
                dialog.dispose();

                if (conn == null) {
                    return;
                }

				// If the shared query manager rejects the connection, conn is cleared. The panel
				// then reports failure and setConnected(false) disables running.
				DTSQuery queryMgr = DTSAppManager.getQuery();
				try {
					queryMgr.setConnection(conn);
				}
				catch (Exception e) {
					JOptionPane.showMessageDialog(TQLEditorPanel.this,"Unable to set connection.",
												  "TQL Editor Connect Error",
												  JOptionPane.ERROR_MESSAGE);
					e.printStackTrace();
					conn = null;
				}

				if (conn == null) {
					console.println("DTS Connection was not successful.");
				}

                else {
					console.println("Connected to " + desc + ".");
                }

                setConnected(conn != null);
                // The user attribute is set whenever the dialog returned a connection, even when
                // the query manager rejected it.
                DTSAppManager.setAttribute( "dts.user", user );

            }});
    }

    /**
     * This panel receives both edit streams from the editor's document. Undoable edits go to
     * undoMgr, and every insert, remove or attribute change marks the query modified.
     */
    public void setDocumentListeners() {
        Document doc = editor.getDocument();
        doc.addUndoableEditListener(this);
        doc.addDocumentListener(this);
    }

    public void insertUpdate(DocumentEvent de) {
		setModified(true);
    }

    public void removeUpdate(DocumentEvent de) {
		setModified(true);
    }

    public void changedUpdate(DocumentEvent de) {
		setModified(true);
	}

    public void undoableEditHappened(UndoableEditEvent ue) {
        undoMgr.addEdit(ue.getEdit());
        // Enabling Undo still depends on canUndo, because of UndoAction.setEnabled.
        setState(UNDO, true);
    }

	/**
	 * currentFile is null when the query has no file. currentFilename then holds NOFILE once
	 * clearPanel has run, and the empty string only before that.
	 */
	private File currentFile = null;
	private String currentFilename = "";
	private boolean modified;

	private void setCurrentFile(File file) {
		this.currentFile = file;
		currentFilename = file == null ? NOFILE : file.getName();
		updateTitle();

		// The spec panel's output filename follows the query file's name, and is empty for a blank
		// query.
		if (currentFilename.equals(NOFILE)) specPanel.setOutputFilename("");
		else specPanel.setOutputFilename(currentFilename);
	}

	private void setModified(boolean mod) {
		boolean oldmod = this.modified;
		this.modified = mod;
		// The exclusive-or is true only when the flag actually changed, so repeated document
		// events do not redraw the title.
		if (oldmod ^ modified) {
			updateTitle();
		}
	}

	private boolean getModified() {
		return modified;
	}

	private void setConnected(boolean con) {

		// When connected, Run and Parse are on and Stop is off until a run starts. Connect is off
		// and Disconnect is on.
		if (con) {
			setState(CONNECT, false);
			setState(DISCONNECT, true);
			setState(RUN, true);
			setState(PARSE, true);
			setState(STOP, false);
			// User functions are searched again on every connect, and the namespace cache is
			// cleared so nothing from a previous server is reused. The map is refilled in place,
			// because the parser keeps the map it was built with.
			fncMap.clear();
			fncMap.putAll(loadUserFunctions(console));
			NamespaceUtility.getInstance().clear();
		} else {
			setState(CONNECT, true);
			setState(DISCONNECT, false);
			setState(PARSE, false);
			setState(RUN, false);
			setState(STOP, false);
			// Without a connection the function map is emptied in place, so the parser sees no
			// user functions until the next connect.
			clearFunctions();
        }

        // The editor is told the connection state as well, for its own connection-dependent
        // features.
        editor.setConnected(con);
    }

    private void setRunning(boolean run) {

		// While running, every action in setAllStates except Stop is disabled, and the editor is
		// locked with a wait cursor. Afterwards all of them are enabled again except Stop and
		// Connect. Undo and Save still pass through their own setEnabled checks.
		if (run) {
			setAllStates(false);
			setState(STOP, true);
			editor.setEnabled(false);
			setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        } else {
			setAllStates(true);
            setState(STOP, false);
            setState(CONNECT, false);
            editor.setEnabled(true);
            editor.requestFocus();
            setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        }
    }

	/**
	 * Covers 14 of the 20 actions. New, Exit, About, Guide, Attribute and RegEx are left
	 * untouched, so they stay enabled during a run.
	 */
	private void setAllStates(boolean state) {
		setState(CONNECT, state);
		setState(DISCONNECT, state);
		setState(OPEN, state);
		setState(SAVE, state);
		setState(SAVE_AS, state);
		setState(CUT, state);
		setState(COPY, state);
		setState(PASTE, state);
		setState(SELECT_ALL, state);
		setState(UNDO, state);
		setState(CLEAR, state);
		setState(PARSE, state);
		setState(RUN, state);
		setState(STOP, state);
    }

    private void setState(String name, boolean state) {
        getAction(name).setEnabled(state);
    }

	// TQL USER FUNCTIONS

	private HashMap<String, TQLFunction> fncMap = new HashMap<String, TQLFunction>();

	private void clearFunctions() {
        fncMap.clear();
    }

	/**
	 * Static so it can fill a map with or without a console. A null console silences the progress
	 * messages. If the module search throws, the error is logged, entries stays empty, and an
	 * empty map is returned.
	 */
	public static HashMap<String, TQLFunction> loadUserFunctions(TQLConsoleArea console) {
		HashMap<String, TQLFunction> fncMap = new HashMap<String, TQLFunction>();

		List<ModuleEntry> entries = new ArrayList<ModuleEntry>();
		String err = "";
		if (console != null) console.println("Searching for user functions ...");
		String[] packages = { "com.eltelor.modules.dts.editor.tql" };
		DTSEditorModuleFinder mf = new DTSEditorModuleFinder();
		try { entries = mf.find(packages, TQLFunction.class); }
        catch (Exception e) {
            err = "Error finding TQLFunction classes.";
			Categories.ui().error(err, e);
        }
		if (console != null) {
            if (!err.equals("")) console.println(err);
            if (entries.size() == 0) console.println("No user functions found.");
        }

		System.out.println("TQLEditor." + entries.size() + " user functions found");

		for (ModuleEntry entry : entries) {
			TQLFunction function = (TQLFunction) entry.getModule();
            String name = function.getName();
            // A function with an empty name is skipped without any message.
            if (name.equals("")) continue;
            // For example, a function named "myFunc" becomes "%myFunc", passes isValidName, and is
            // stored under the key "%MYFUNC".
            if (!name.startsWith("%")) name = "%" + name;

			if (!isValidName(name)) {
                if (console != null) console.println("Invalid function name '" + name + "'; function rejected.");
                continue;
            }

			// Keys are upper-cased, so names that differ only in case collide, and a later entry
			// replaces an earlier one.
			fncMap.put(name.toUpperCase(), function);

            if (console != null) console.println("Function " + name + " available.");
		}

		return fncMap;
	}

    // the leading '%' is skipped; the rest must be letters, digits or '_'
    private static boolean isValidName(String s) {

        // For example, "%my_fn2" passes and "%my-fn" fails at the '-'. A lone "%" passes, because
        // the loop has no characters to check.
        for (int i = 1; i < s.length(); i++) {
            Character c = s.charAt(i);
            if (c != '_' && !Character.isLetterOrDigit(c)) return false;
        }

        return true;
    }

    // PARSER

	TQLParser parser = null;
	/**
	 * The most recently started runner. It is null until the first run reaches the start step.
	 */
	TQL tql = null;
	/**
	 * The last event received from the runner, recorded by actionPerformed.
	 */
	ActionEvent event;

	/**
	 * A header line is any line that starts with HEADER_START and ends with HEADER_END.
	 * isHeaderLine tests for exactly that, whatever lies between.
	 */
	private static final String HEADER_START = "/* TQL V";
	private static final String HEADER_END = " */";
	private static final String DATE_FORMAT = "d MMM yyyy HH:mm:ss";

	private void doParseAndRun(boolean run) {
		doParseAndRun(editor.getText(), run, false);
		}

	/**
	 * ignoreParms is true only on the second pass after parameter values have been substituted.
	 * That pass keeps the console so the parameter messages stay visible, and tells the parser to
	 * ignore parameters. An empty query returns before the running state is entered.
	 */
	private void doParseAndRun(String query, boolean run, boolean ignoreParms) {
		if (!ignoreParms) console.clear();
		if (query.equals("")) {
			console.println("No query present.");
			return;
		}

		setRunning(true);
		output.clear();
		output.setLineNumbering(isOutputNumbering());
		editor.clearErrors();

		// parse the query string
		List<StatementBean> queryList;
		try {
			// The parser is created once, on the first parse, and reused afterwards. It keeps
			// reading fncMap, which setConnected refills in place.
			if (parser == null) parser = new TQLParser(fncMap);
            console.println("Parsing query ...");
			queryList = parser.parse(query, ignoreParms, false);
		} catch (TQLParseException pe) {
			pe.printStackTrace();
			setRunning(false);
            console.println("Parse error at line " + (pe.getStartToken().getLocation().y + 1) +
                " character " + (pe.getStartToken().getLocation().x + 1) + ":\n\t" + pe.getMessage());
            editor.showError(pe);
			return;
		}

        console.println("Query successfully parsed.");

        // if query should only be parsed, we're done
        if (!run) {
			setRunning(false);
            return;
        }

		// if parameters are present, run template first
		if (TQLParser.hasParameters(queryList)) {
            console.println("Requesting parameters ...");
			// When the dialog opens, the method returns while the panel is still running. The run
			// continues in propertyChange with the substituted query, or ends there on cancel.
			if (!TemplatePanel.showDialog(this, queryList, 13)) {
				JOptionPane.showMessageDialog(this, "Error creating Parameter template. See Editor log for details.", "TQL Editor Template Error", JOptionPane.ERROR_MESSAGE);
				setRunning(false);
				console.println("Parameter processing aborted.");
                console.println("Query terminated.");
			}

			return;
		}



		// A refusal has already reset the running state and printed to the console inside
		// confirmQuery.
		if (!confirmQueries(queryList)) return;

		// open a TQL with the given query
		tql = new TQL();
		tql.addActionListener(this);
		tql.setQueryObject(queryList);
		// An echoed spec sends export rows to the output tab. Otherwise the runner writes to the
		// spec panel's file. The running state lasts until the runner reports back through
		// actionPerformed.
		if (specPanel.isEchoed()) tql.setExportwriter(new TQLPrintWriter(output));
		else tql.setExportfile(specPanel.getOutputFilename());
		tql.setDelimiter(specPanel.getDelimiter());
		tql.setHeader(specPanel.isHeader());
		tql.start();
	}

	// TEMPLATE HANDLERS

	public void propertyChange(PropertyChangeEvent pce) {

		// Only parameter-value events are handled. Any other property change is ignored.
		if (!pce.getPropertyName().equals("TQL Parameter Values")) return;

		Object obj = pce.getNewValue();

		// A null value means the parameter dialog was cancelled, so the run started by
		// doParseAndRun is ended here.
		if (obj == null) {
			setRunning(false);
			console.println("Parameter dialog cancelled.");
            console.println("Query terminated.");
			return;
		}

		console.println("Parameter dialog completed.");
		List<TQLParameter> parameterList = (List<TQLParameter>) obj;

		// Values are substituted into the current editor text, which is then parsed again from the
		// start.
		String query = TQLParser.replaceParameters(editor.getText(), parameterList);
		doParseAndRun(query, true, true);
	}

	public void actionPerformed(ActionEvent ae) {

		event = ae;

		console.println(event.getActionCommand());

		// COMPLETED, INTERRUPTED and ERROR end the running state. Any other event ID is only
		// logged to the console.
		if (event.getID() == TQL.COMPLETED) setRunning(false);
		else if (event.getID() == TQL.INTERRUPTED) setRunning(false);
		else if (event.getID() == TQL.ERROR) setRunning(false);
	}

	private boolean confirmQueries(List<StatementBean> queryList) {
		// Stops at the first statement the user declines, so later statements are not asked about.
		for (StatementBean bean : queryList) {
			if (!confirmQuery(bean)) return false;
        }
		return true;
    }

	private boolean confirmQuery(StatementBean bean) {

		// A CREATE into a subset, ConSet or TermSet that already exists needs confirmation before
		// overwriting. A subset counts as existing when its id is zero or more.
		if (bean.getType().equals(TQL.StatementType.CREATE)) {
			Context context = ((ContextStatement)bean).getContext();
			if (context.isSubsetContext()) {
				if ((TQLUtils.getSubsetId(context.getName()) >= 0) && 
					(JOptionPane.showConfirmDialog(this, "Subset '" + 
						context.getName() + "' exists. Overwrite?", "Subset Warning", 
						JOptionPane.YES_NO_OPTION, 
						JOptionPane.WARNING_MESSAGE) != JOptionPane.YES_OPTION)) {
						setRunning(false);
						console.println("Query terminated.");
						return false;
				}
			} else if (context.isConSetContext()) {
				if (TQLConset.getInstance().consetExists(context.getName())) {
					if (JOptionPane.showConfirmDialog(this, "ConSet '" + 
							context.getName() + "' exists. Overwrite?", "ConSet File Warning", 
							JOptionPane.YES_NO_OPTION, 
							JOptionPane.WARNING_MESSAGE) != JOptionPane.YES_OPTION) {
							setRunning(false);
							console.println("Query terminated.");
							return false;
					}
				}
			} else if (context.isTermSetContext()) {
				if (TQLTermset.getInstance().termsetExists(context.getName())) {
					if (JOptionPane.showConfirmDialog(this, "TermSet '" + 
							context.getName() + "' exists. Overwrite?", "TermSet File Warning", 
							JOptionPane.YES_NO_OPTION, 
							JOptionPane.WARNING_MESSAGE) != JOptionPane.YES_OPTION) {
							setRunning(false);
							console.println("Query terminated.");
							return false;
					}
				}
			}
		} else if (bean.getType().isDelete()) {
			// The PERMANENT modifier only changes the wording. For example, a permanent DELETE of
			// subset S asks "Are you sure you want to permanently delete Subset 'S'?".
			boolean perm = bean.getBooleanModifierValue("PERMANENT");
			String msg = "Are you sure you want to " + (perm ? "permanently " : "") + "delete ";
			if (bean.getType().equals(TQL.StatementType.DELETE)) {
				Context context = ((ContextStatement)bean).getContext();
				// A deferred context returns true straight away, so no prompt is shown and its
				// nested statements are not checked.
				if (context.isDeferred()) return true;
				else {
					if (context.isNamespaceContext()) msg += 
						"Namespace '" + context.getName() + "'?";
					else if (context.isSubsetContext()) msg += 
						"Subset '" + context.getName() + "'?";
					else if (context.isAuthorityContext()) msg += 
						"Authority '" + context.getName() + "'?";
					else if (context.isConSetContext()) msg += 
						"ConSet '" + context.getName() + "'?";
					else if (context.isTermSetContext()) msg += 
						"TermSet '" + context.getName() + "'?";
					else msg += "error!";
				}
			} else if (bean.getType().equals(TQL.StatementType.DELETE_CONCEPTS)) msg += 
					"the specified Concepts?";
			else if (bean.getType().equals(TQL.StatementType.DELETE_TREES)) msg += 
				"the specified Concept trees?";
			else if (bean.getType().equals(TQL.StatementType.DELETE_TERMS)) msg += 
				"the specified Terms?";
			else msg += "the specified Attributes?";

			if (JOptionPane.showConfirmDialog(this, msg, "Delete Warning", 
				JOptionPane.YES_NO_OPTION, 
				JOptionPane.WARNING_MESSAGE) != JOptionPane.YES_OPTION) {
				setRunning(false);
				console.println("Query terminated.");
				return false;
			}
		} else {
			// An export that writes to a file needs a valid destination from the spec panel. An
			// export echoed to the output tab needs no check.
			if (bean.getType().isExport() && !specPanel.isEchoed() && !specPanel.isValidFile(this, true)) {
				setRunning(false);
				console.println("Improper export destination.");
				return false;
			}
		}

		// Nested statements are checked recursively with the same rules, and any refusal ends the
		// whole run.
		for (StatementBean subBean : bean.getNestedStatements()) {
			if (!confirmQuery(subBean)) return false;
        }
		return true;
	}

	private String getHeader() {
		StringBuffer sb = new StringBuffer();
		sb.append(HEADER_START);
		sb.append("4.9");
		sb.append(" Query saved by ");
		sb.append(DTSAppManager.getUser());
		sb.append(" on ");
		sb.append(new SimpleDateFormat(DATE_FORMAT).format(new Date()));
		sb.append(HEADER_END);
		return sb.toString();
	}

	private boolean isHeaderLine(String s) {
		if (s.startsWith(HEADER_START) && s.endsWith(HEADER_END)) {
			return true;
		}

		return false;
	}

	/**
	 * Header lines are taken out of the body. If a file holds several, the last one becomes
	 * header. The remaining lines are put into the editor without restore. A failure to read or to
	 * close the file returns false.
	 */
	private boolean load(File file) {
        BufferedReader reader = null;
        boolean success = true;

		header = null;

        try {
            reader = new BufferedReader(new FileReader(file));
            ArrayList<String> queryList = new ArrayList<String>();
            String line;

            while ((line = reader.readLine()) != null) {
                line.replace("\r", ""); // just to be safe
                if (isHeaderLine(line)) {
                    header = line;
                } else queryList.add(line);
	        }

            load(queryList, false);
        }

        catch (IOException ex) {
            success = false;
	    }

	    finally {
            if (reader != null) try{ reader.close();
            } 
			catch (IOException ioe) {
                success = false;
			}
		}

		return success;
	}

	/**
	 * The header is regenerated on each save. Header lines already in the editor are skipped, so
	 * the file has exactly one header at the top. The header field is updated even when the write
	 * then fails.
	 */
	boolean save(File file) {

        PrintWriter writer = null;
        boolean success = true;

        header = getHeader();
		ArrayList<String> lineList = new ArrayList<String>();

		try {
			String query = editor.getText();
            // strip line separators
	        String[] lines = query.split("\\n");
            writer = new PrintWriter(new BufferedWriter(new FileWriter(file)));
            writer.println(header);

            for (String line : lines) {
                if (!isHeaderLine(line)) {
                    writer.println(line);
					lineList.add(line);
                }
            }
        } catch (IOException ex) {
			ex.printStackTrace();
            success = false;
	    } finally {
	        if (writer != null) try {writer.close();} catch (Exception ex) {success = false;}
		}

        // load new saved content *after* writer closed and saved file context
		if (success) {
			// On success the editor is rebuilt from the saved lines with restore set, so a shown
			// header picks up the new save details. On failure the editor text is left as it is.
			load(lineList, true);
			}

		return success;
	}


	/**
	 * The list may or may not start with a header line. adjust is the offset handed to setText,
	 * and it is worked out from that case and from showHeader.
	 */
	private void load(ArrayList<String> lineList, boolean restore) {

		StringBuffer sb = new StringBuffer();
        int adjust = 0;

		if (isShowHeader() && header != null) {
			sb.append(header);
            sb.append("\n");
        }

        // adjust cursor if necessary
        if (!lineList.isEmpty() && isHeaderLine(lineList.get(0))) {
            // If the list starts with a header and headers are hidden, the text shrinks by one
            // header line. For example, a 60-character header gives an adjust of -61. If both are
            // true, adjust stays 0.
            if (!isShowHeader()) adjust = -(header.length() + 1);
        } else if (isShowHeader()) adjust = (header == null ? 0 : header.length() + 1);

		for (String line : lineList) {
			if (!isHeaderLine(line)) {
                sb.append(line);
                sb.append("\n");
            }
		}

		editor.setText(sb.toString(), restore, adjust);
	}

	/**
	 * Resolves the image relative to the runtime class of obj. It returns null when the resource
	 * is missing or loading throws, and updateAction then sets no icon.
	 */
	public static ImageIcon getIcon(Object obj, String imagename) {
		try {
			URL imageURL = obj.getClass().getResource(imagename);

			if (imageURL == null) {
				return null;
			} else return new ImageIcon(imageURL);
		} catch (Exception e) {e.printStackTrace();}

		return null;
    }
}
