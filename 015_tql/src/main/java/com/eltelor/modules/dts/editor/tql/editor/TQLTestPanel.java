package com.eltelor.modules.dts.editor.tql.editor;

import com.eltelor.apelonserver.client.ServerConnection;
import com.eltelor.apps.dts.editor.DTSEditorModuleFinder;
import com.eltelor.apps.dts.editor.ModuleEntry;
import com.eltelor.apps.dts.editor.modules.DTSModuleConfig;
import com.eltelor.beans.apelapp.ApelApp;
import com.eltelor.beans.dts.plugin.DTSAppManager;
import com.eltelor.common.log4j.Categories;
import com.eltelor.dts.client.DTSQuery;
import com.eltelor.modules.dts.editor.plugin.DTSConnectionDialog;
import com.eltelor.modules.dts.editor.plugin.SimpleFileFilter;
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
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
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
import java.io.FileFilter;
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
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.ScrollPaneConstants;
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
 * Panel for running the TQL test files of a folder and comparing the size
 * of each query's output with the count recorded in the file.
 */
public class TQLTestPanel extends JPanel
		implements UndoableEditListener, DocumentListener, ActionListener, PropertyChangeListener {

   private static final boolean debug = false;

   // Indicative sizes for the main panel.
   // Note however that this panel is resizable.
   public static final int WIDTH = 1000;
   public static final int HEIGHT = 600;

   /**
    * Placeholder name set by setCurrentFile when no file is current; it shows in the window title,
    * while the file field is left empty instead.
    */
   private static final String NOFILE = "(blank)";
   public static final String FILE_PROPERTY = "file-property";
   public static final String MODIFIED_PROPERTY = "modified-property";
   public static final String EXIT_PROPERTY = "exit-property";

   /**
    * Keys under which the preference check boxes and the rewrite-dialog flag are stored in the
    * module config; loadPreferences reads each with a default of true.
    */
   private static final String NUMBER_OUTPUT_PROPERTY = "numberOutput";
   private static final String TEST_V3_QUERY_PROPERTY = "testV3Query";
   
   private static final String SHOW_HEADER_PROPERTY = "showHeader";
	   
   private static final String SHOW_REWRITE_DIALOG_PROPERTY = "showRewriteDialog";
      
   private static final String ABOUT = "about-action";
   private static final String CUT = "cut-action";
   private static final String COPY = "copy-action";
   private static final String PASTE = "paste-action";
   private static final String SELECT_ALL = "select-all-action";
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

   private DTSModuleConfig config;
   private String header;

   /**
    * Set by setWindowListener and null until then, so updateTitle does nothing before the panel
    * has a window; ExitAction disposes this window.
    */
   Window window;

   private JLabel statusLabel;
   /**
    * Result indicator for the current file: green when the output length equals the stored count,
    * red when they differ, yellow when the file has no count line, and all off right after a load.
    */
   private TrafficLight trafficLight;

   private TQLEditorArea editor;

   private TQLConsoleArea console;

   private TQLDraggableOutputArea output;

   private JMenuBar menubar;
   private JToolBar toolbar;
   
   private JTextField folderField;
   private JTextField fileField;
   private JButton browseBtn;
   private JButton prevBtn;
   private JButton nextBtn;
   private JButton runBtn;
   private JButton updateBtn;

   /**
    * Tql files of the chosen folder and the index of the one shown. fileIdx is -1 until a folder
    * is chosen and otherwise stays within 0..fileList.length-1, because Previous and Next are
    * disabled at the ends.
    */
   private File[] fileList;
   private int fileIdx;
   
   /**
    * Two filters for the same extension: the FileFilter drives File.listFiles in Browse, while the
    * SimpleFileFilter is handed to the chooser for Open and Save As.
    */
   private FileFilter tqlFileFilter;
   private SimpleFileFilter tqlFilter;
   /**
    * One chooser is shared by Browse, Open and Save As, so each switches the selection mode before
    * showing it: Browse wants folders and the others want files.
    */
   private JFileChooser chooser;

   public enum Light {RED,YELLOW,GREEN}

   /**
    * Construction order matters: createMainPanel builds the actions, menu bar and toolbar, so the
    * toolbar can only be added after it returns, and setRunning and clearPanel below need the
    * buttons and fields it creates.
    */
   public TQLTestPanel(DTSModuleConfig config) {
      super(new BorderLayout());

      this.config = config;

      add(createMainPanel(), BorderLayout.CENTER);
      add(toolbar, BorderLayout.NORTH);

      setPreferredSize(new Dimension(WIDTH, HEIGHT));
      
      // Without a config the preferences are not loaded and the check boxes keep their unselected
      // default state.
      if( config == null ) {
		  System.out.println("TQLEditor.unable to initialize configuration file");
		  JOptionPane.showMessageDialog(
		  				this,
		  				"Unable to initialize configuration file.", 
		  				"TQL Editor Error",JOptionPane.ERROR_MESSAGE); 
	  }
	  else {
	  	loadPreferences();
	  }

      // Must come before setRunning(false), which calls updateButtons and reads fileList.length;
      // the empty list with index -1 shows '0 of 0 Files' and disables Previous, Next and Run.
      fileList = new File[0];
      fileIdx = -1;

      // setRunning(false) enables every action except Stop and Connect, so the disconnected state
      // below has to be applied after it to turn Connect back on and Run, Parse and Disconnect
      // off.
      setRunning(false);
      clearPanel();

      // disabled until a connection is made
      enableModule(false);

      // Deferred with invokeLater so the focus request runs after the constructor has finished and
      // the panel has been added by its caller.
      SwingUtilities.invokeLater(
		  new Runnable() {
			  public void run() {
				  editor.requestFocus();
			  }
      	});
   }

   public JMenuBar getMenuBar() {
	   return menubar;	   
   }

   public DTSModuleConfig getConfig() {
      return config;
   }

   /**
    * Forwards focus to the editor, so a caller that focuses the panel lands in the query text.
    */
   public void requestFocus() {
	   editor.requestFocus();
   }

   public void enableModule(boolean enable) {
      setConnected(enable);
   }
      
   /**
    * Register a Window Listener to determine when a close has been called.
    */
   void setWindowListener() {

      // Must be called once the panel is inside a window, since it looks up the ancestor; closing
      // the window then goes through the same unsaved-changes check as the Exit action.
      window = SwingUtilities.getWindowAncestor(this);

      window.addWindowListener(new WindowAdapter() {
 	     public void windowClosing(WindowEvent e) {
		     if (isOkayToClose("exit")) {
		        window.dispose();
		     } 	   
 	     }
      });

      updateTitle();
   }

   /**
    * Builds a title such as 'TQL Editor -  *q1.tql' for a modified file and 'TQL Editor -  q1.tql'
    * otherwise; only JFrame and JDialog windows get the title.
    */
   private void updateTitle() {
      if (window != null) {
	String title = "TQL Editor - " + (modified ? " *" : " ") + currentFilename;
	if (window instanceof JFrame) {
	   ((JFrame)window).setTitle(title);
	} else if (window instanceof JDialog) {
	   ((JDialog)window).setTitle(title);
	}
      }
   }

   private boolean hasUnsavedData() {
      return modified;
   }

   /**
    * Returns true without asking when nothing is modified; otherwise only a Yes answer (option 0)
    * lets the caller go on, so No or closing the dialog keeps the edits. The action word completes
    * the question, and an empty one is read as 'exit'.
    */
   private boolean isOkayToClose(String action) {
      if (modified) {
         if (action.equals("")) {
    	    action = "exit";
         }
         int q = JOptionPane.showConfirmDialog(this,
              "Modified query present in Editor.\nAre you sure you want to "
                   + action + "?",
              "Confirm Exit", JOptionPane.YES_NO_OPTION);
         if (q != 0) {
   	    return false;
         }
      }
      return true;
   }

   /**
    * setModified(false) comes after the clears so that any document events they fire do not leave
    * the panel marked modified; the current file is reset last, which blanks the file field.
    */
   private void clearPanel() {
      header = null;
      editor.clear();
      console.clear();
      output.clear();
      setModified(false);
      setCurrentFile(null);
   }

   /* public accessor to check whether input text (currently, in
    * editor) contains a TQL header line. */
   public boolean hasHeader() {
	   // True after a file with a header line was loaded or after any save; doParseAndRun asks the
	   // parser to test for V3 syntax only when this is false.
	   if( header != null )
		   return true;
	   else return false;
   }
   
   /**
    * Create the main content panel: the test folder panel on top and
    * below it a split pane with the editor above the console and output.
    */
   protected JComponent createMainPanel() {
      JPanel panel = new JPanel(new BorderLayout());

      panel.add(createFolderPanel(), BorderLayout.PAGE_START);

      // The editor panel is built before the menu bar and toolbar because createEditorPanel fills
      // actionHash, which both of them read through getAction.
      JComponent editorPanel = createEditorPanel();
      JComponent infoPanel = createInfoPanel();

      menubar = createMenuBar();
      toolbar = createToolBar();

      JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT, true,
                              editorPanel, infoPanel);
      split.setDividerLocation(200);
      split.setOneTouchExpandable(true);

      panel.add(split, BorderLayout.CENTER);

      tqlFileFilter = new TQLFileFilter();
      tqlFilter = new SimpleFileFilter(new String[] {"tql"}, "TQL Files");
      chooser = new JFileChooser();
      chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);

      // The chooser starts in the process working directory taken from the user.dir property.
      String dir = System.getProperty("user.dir");
      if (dir != null) {
	 chooser.setCurrentDirectory(new File(dir));
      }

      return panel;
   }

   /**
    * Top strip: folder and file fields in a grid, and below them the navigation buttons, the
    * status label, Run, Update Source and the traffic light. The file field only displays the name
    * that setCurrentFile puts there.
    */
   private JPanel createFolderPanel () {
      JPanel panel = new JPanel(new BorderLayout());
      panel.setBorder(BorderFactory.createEtchedBorder());
      
      JPanel selectPanel = new JPanel(new GridBagLayout());

      selectPanel.add(
    		  new JLabel("Test Folder: "), 
    		  new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.EAST,
    				  GridBagConstraints.NONE, new Insets(10, 10, 0, 5), 0, 0)
    		  );
      folderField = new JTextField();
      selectPanel.add(
    		  folderField, 
    		  new GridBagConstraints(1, 0, 1, 1, 1, 0, GridBagConstraints.EAST,
    				  GridBagConstraints.HORIZONTAL, new Insets(10, 0, 0, 10), 0, 0)
    		  ); 
      browseBtn = new JButton("Browse");
      browseBtn.addActionListener(new ActionListener() {
    	  public void actionPerformed(ActionEvent ae) {
    		  // Browse first checks for unsaved edits, then accepts only a folder that holds at
    		  // least one '.tql' file, and shows the first one in the order listFiles returns
    		  // them, which the platform does not guarantee to be sorted.
    		  if (!isOkayToClose("proceed")) {
    			  return;
    		  }
    		  chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
    		  int res = chooser.showOpenDialog(TQLTestPanel.this);
    		  if (res != JFileChooser.APPROVE_OPTION) {
    		     return;
    		  }
    		  File file = chooser.getSelectedFile();
    		  if (!file.isDirectory()) {
    			  JOptionPane.showMessageDialog(TQLTestPanel.this, 
    					  "File " + file.getName() + " is not a folder.", 
    					  "No Folder", JOptionPane.ERROR_MESSAGE);
    			  return;
    		  }
    		  File[] files = file.listFiles(tqlFileFilter);
    		  if (files.length == 0) {
    			  JOptionPane.showMessageDialog(TQLTestPanel.this, 
    					  "File " + file.getName() + " does not contain any 'tql' files.", 
    					  "Empty Folder", JOptionPane.ERROR_MESSAGE);
    			  return;
    	
    		  }
    		  // The previous list is replaced only after both checks pass, so a rejected folder
    		  // leaves the current folder and file in place.
    		  fileList = files;
    		  folderField.setText(file.getAbsolutePath());
    		  fileIdx = 0;
    		  updateButtons();
    		  load();
    	  }
      });
      selectPanel.add(
    		  browseBtn, 
    		  new GridBagConstraints(2, 0, 1, 1, 0, 0, GridBagConstraints.EAST,
    				  GridBagConstraints.NONE, new Insets(10, 0, 0, 10), 0, 0)
    		  );
      selectPanel.add(
    		  new JLabel("Test File: "), 
    		  new GridBagConstraints(0, 1, 1, 1, 0, 0, GridBagConstraints.EAST,
    				  GridBagConstraints.NONE, new Insets(10, 10, 0, 5), 0, 0)
    		  );
      fileField = new JTextField();
      selectPanel.add(
    		  fileField, 
    		  new GridBagConstraints(1, 1, 1, 1, 1, 0, GridBagConstraints.EAST,
    				  GridBagConstraints.HORIZONTAL, new Insets(10, 0, 0, 10), 0, 0)
    		  );
      panel.add(selectPanel, BorderLayout.CENTER);
      
      JPanel buttonPanel = new JPanel();
      prevBtn = new JButton("Previous File");
      prevBtn.addActionListener(new ActionListener() {
    	  public void actionPerformed(ActionEvent ae) {
    		  if (!isOkayToClose("proceed")) {
    			  return;
    		  }
    		  // updateButtons disables Previous at index 0 and Next at the last index, so these
    		  // steps keep fileIdx inside the list before load reads it.
    		  fileIdx--;
    		  updateButtons();
    		  load();
    	  }
      });
      buttonPanel.add(prevBtn);
      statusLabel = new JLabel();
      buttonPanel.add(statusLabel);
      nextBtn = new JButton("Next File");
      nextBtn.addActionListener(new ActionListener() {
    	  public void actionPerformed(ActionEvent ae) {
    		  if (!isOkayToClose("proceed")) {
    			  return;
    		  }
    		  fileIdx++;
    		  updateButtons();
    		  load();
    	  }
      });
      buttonPanel.add(nextBtn);
      buttonPanel.add(new JLabel("          "));
      runBtn = new JButton("Run");
      runBtn.addActionListener(new ActionListener() {
    	  public void actionPerformed(ActionEvent ae) {
    		  // Runs whatever is currently in the editor, like the Run action, so edits made after
    		  // loading are included in the run.
    		  doParseAndRun(true);
    	  }
      });
      buttonPanel.add(runBtn);
      updateBtn = new JButton("Update Source");
      updateBtn.addActionListener(new ActionListener() {
    	  public void actionPerformed(ActionEvent ae) {
    		  // Update Source rewrites the count line to the current output length and then
    		  // re-evaluates, which turns the light green because the stored and measured counts
    		  // now match; the editor is left modified until saved.
    		  updateSource();
    		  processResults();
    	  }
      });
      buttonPanel.add(updateBtn);
      buttonPanel.add(new JLabel("     "));
      trafficLight = new TrafficLight();
      buttonPanel.add(trafficLight);
      panel.add(buttonPanel, BorderLayout.PAGE_END);
      
      return panel;
   }
   
   /**
    * Recomputes the navigation state from fileIdx and the light. Example: with 3 files at index 2
    * the label reads '3 of 3 Files', Previous is on and Next is off. Update Source is on only
    * after a red or yellow result.
    */
   private void updateButtons() {
	   if (fileIdx < 0) {
		   statusLabel.setText("0 of 0 Files");
	   } else {
		   statusLabel.setText((fileIdx + 1) + " of " + fileList.length + " Files");
	   }
	   prevBtn.setEnabled(fileIdx > 0);
	   nextBtn.setEnabled(fileIdx < (fileList.length - 1));
	   runBtn.setEnabled(fileIdx >= 0);
	   updateBtn.setEnabled((trafficLight.getColor() != null) && (trafficLight.getColor() != Light.GREEN));
   }
   
   /**
    * getActions must run here, before createMenuBar and createToolBar, which look the actions up
    * by name; the editor must exist first because the listeners and keymap are attached to it.
    */
   protected JPanel createEditorPanel() {
      JPanel editorPanel = new JPanel(new BorderLayout());
      editorPanel.setBorder(BorderFactory.createTitledBorder(" Editor "));

      // Initialize the textpane
      editor = new TQLEditorArea(null);

      // The panel listens to the editor document both to record undoable edits and to set the
      // modified flag on every change.
      setDocumentListeners();

      getActions();
      updateKeymap();

      // Create a scroll pane for the text editing component
      JScrollPane editorScroll = new JScrollPane(editor,
                                     ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
    		                         ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
      editorPanel.add(editorScroll, BorderLayout.CENTER);

      return editorPanel;
   }

   /**
    * Create the info panel: a split pane with the console on the left
    * and the query output on the right.
    */
   protected JPanel createInfoPanel() {
      JPanel panel = new JPanel(new BorderLayout());
      panel.setBorder(BorderFactory.createTitledBorder(""));

      JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, true,
                              createConsolePanel(), createOutputPanel());
      split.setDividerLocation(500);
      split.setOneTouchExpandable(true);

      panel.add(split, BorderLayout.CENTER);

      return panel;
   }

   protected JPanel createConsolePanel() {
      JPanel consolePanel = new JPanel(new BorderLayout());

      // Initialize the textpane
      console = new TQLConsoleArea();

      // Create a scroll pane for the text editing component
      JScrollPane consoleScroll = new JScrollPane(console,
                                      ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
                                      ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
      consolePanel.add(consoleScroll, BorderLayout.CENTER);
      return consolePanel;
   }
  
   protected Container createOutputPanel() {
      output = new TQLDraggableOutputArea();

      JScrollPane outputScroll = new JScrollPane(output, 
    		                         ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, 
    		                         ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
      // The viewport takes the output area's background so the empty space below short output
      // matches it.
      outputScroll.getViewport().setBackground(output.getBackground());

      return outputScroll;
   }

   // undo helpers
   UndoManager undoMgr = new UndoManager();

   // actions keyed by name
   HashMap<String, Action> actionHash;
   /**
    * Preference check boxes in the File > Preferences menu; their selected state is the live value
    * read by isOutputNumbering, isShowHeader and isTestV3Query.
    */
   private JCheckBoxMenuItem numberBox;
   private JCheckBoxMenuItem headerBox;
   private JCheckBoxMenuItem testV3Box;
   /**
    * The rewrite-dialog preference has no menu item; it is switched off from the rewrite dialog
    * and switched back on when V3 testing is turned off.
    */
   private boolean showRewriteBox;



   /**
    * Fills actionHash with the actions keyed by the name constants; ABOUT and ATTRIBUTE are added
    * later in createMenuBar, and setAllStates does not touch those two.
    */
   protected void getActions() {
      actionHash = new HashMap<String, Action>();
      actionHash.put(CUT, new CutAction());
      actionHash.put(COPY, new CopyAction());
      actionHash.put(PASTE, new PasteAction());
      actionHash.put(SELECT_ALL, new SelectAllAction());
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
    * Returns null for a name that is not in actionHash.
    */
   protected Action getAction(String name) {
      return actionHash.get(name);
   }

   /**
    * Sets the icon when the image resource is found and uses the label both as menu text and
    * tooltip; toolbar buttons clear their text afterwards and show only the icon.
    */
   protected void updateAction(Action action, String label, String image) {
      if (action != null) {
	 if (image != null) {
	    action.putValue(Action.SMALL_ICON, TQLTestPanel.getIcon(this, image));
	 }
	 action.putValue(Action.NAME, label);
	 action.putValue(Action.SHORT_DESCRIPTION, label);
      } else {
	 System.out.println("null action:" + label);
      }
   }

   protected void updateKeymap() {
      InputMap map = editor.getInputMap();

      addKeyStroke(map, KeyEvent.VK_RIGHT,
                   ActionEvent.CTRL_MASK,
                   DefaultEditorKit.nextWordAction);
      addKeyStroke(map, KeyEvent.VK_LEFT,
                   ActionEvent.CTRL_MASK,
                   DefaultEditorKit.previousWordAction);
      addKeyStroke(map, KeyEvent.VK_RIGHT,
                   ActionEvent.CTRL_MASK | ActionEvent.SHIFT_MASK,
                   DefaultEditorKit.selectionNextWordAction);
      addKeyStroke(map, KeyEvent.VK_RIGHT,
                   ActionEvent.CTRL_MASK | ActionEvent.SHIFT_MASK,
                   DefaultEditorKit.selectionPreviousWordAction);
   }

   protected void addKeyStroke(InputMap map, int key, int mask, String name) {
      KeyStroke stroke = KeyStroke.getKeyStroke(key, mask);
      map.put(stroke, getAction(name));
   }

   /**
    * JToolBar.add(Action) creates buttons bound to the shared actions, so setState on an action
    * also greys out its toolbar button; the text is cleared so only icons show.
    */
   protected JToolBar createToolBar() {
      JToolBar bar = new JToolBar();

      bar.add(getAction(OPEN)).setText("");
      bar.add(getAction(SAVE)).setText("");

      bar.addSeparator();

      bar.add(getAction(UNDO)).setText("");
      bar.add(getAction(CUT)).setText("");
      bar.add(getAction(COPY)).setText("");
      bar.add(getAction(PASTE)).setText("");

      bar.addSeparator();

      bar.add(getAction(CONNECT)).setText("");
      bar.add(getAction(DISCONNECT)).setText("");

      bar.addSeparator();

      bar.add(getAction(PARSE)).setText("");
      bar.add(getAction(RUN)).setText("");
      bar.add(getAction(STOP)).setText("");

      return bar;
   }

   /**
    * Menu items share the same Action objects as the toolbar, so enabling or disabling an action
    * affects both places.
    */
   protected JMenuBar createMenuBar() {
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
      file.add(getAction(CONNECT));
      file.add(getAction(DISCONNECT));
      file.addSeparator();
   	  file.add(getPrefMenu());
      file.addSeparator();
      
      file.add(getAction(EXIT));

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

      actionHash.put(ABOUT, new AboutAction());
      actionHash.put(ATTRIBUTE, new AttributeChooserAction());
      help.add(getAction(ATTRIBUTE));
      help.add(getAction(ABOUT));

      return bar;
   }

	/**
	 * Each check box writes its new state straight into the config and saves the config on every
	 * click.
	 */
	private JMenu getPrefMenu() {
		JMenu prefs = new JMenu("Preferences");

		numberBox = new JCheckBoxMenuItem("Number Output Lines");
		numberBox.addActionListener(
				new ActionListener() {
					public void actionPerformed(ActionEvent ae) {
						setOutputNumbering(numberBox.isSelected());
					}
				}
		);
		prefs.add(numberBox);
		
		headerBox = new JCheckBoxMenuItem("Show Header Line");
		headerBox.addActionListener(
				new ActionListener() {
					public void actionPerformed(ActionEvent ae) {
						setShowHeader(headerBox.isSelected());
					}
				}
		);
		prefs.add(headerBox);
		
		testV3Box = new JCheckBoxMenuItem("Test for V3 Query");
		testV3Box.addActionListener(
				new ActionListener() {
					public void actionPerformed(ActionEvent ae) {
						setTestV3Query(testV3Box.isSelected());
					}
				}
		);
		prefs.add(testV3Box);
		
		return prefs;
	}

	/**
	 * Applies stored preferences through the setters, so each call also writes the value back and
	 * saves the config; missing keys default to true. The rewrite flag is applied last because
	 * setTestV3Query(false) forces it on, and the following call then restores the stored value.
	 */
	private void loadPreferences() {
		setOutputNumbering(config.getBooleanProperty(NUMBER_OUTPUT_PROPERTY, true));
		setShowHeader(config.getBooleanProperty(SHOW_HEADER_PROPERTY, true));
		setTestV3Query(config.getBooleanProperty(TEST_V3_QUERY_PROPERTY, true));
		setShowRewriteDialog(config.getBooleanProperty(SHOW_REWRITE_DIALOG_PROPERTY, true));
	}

	private boolean isOutputNumbering() {
		return numberBox.isSelected();
	}

	private void setOutputNumbering(boolean b) {
		numberBox.setSelected(b);
		config.storeBooleanProperty(NUMBER_OUTPUT_PROPERTY, b);
		saveConfig();
	}

	boolean isShowHeader() {
		return headerBox.isSelected();
	}

	private void setShowHeader(boolean b) {
		headerBox.setSelected(b);
		config.storeBooleanProperty(SHOW_HEADER_PROPERTY, b);
		saveConfig();
	}

	private boolean isTestV3Query() {
		return testV3Box.isSelected();
	}

	private void setTestV3Query(boolean b) {
		if (!b) {
			// if turning off parsing for V3, restore enabled status of v3 dialog
			setShowRewriteDialog(true);
		}
		testV3Box.setSelected(b);
		config.storeBooleanProperty(TEST_V3_QUERY_PROPERTY, b);
		saveConfig();
	}

	private boolean isShowRewriteDialog() {
		return showRewriteBox;
	}

	private void setShowRewriteDialog(boolean b) {
		showRewriteBox = b;
		config.storeBooleanProperty(SHOW_REWRITE_DIALOG_PROPERTY, b);
		saveConfig();
	}

	/**
	 * Called on every preference change; a failed save is reported in a dialog, while the value
	 * already set in the config and check box stays in effect.
	 */
	private void saveConfig() {
		try {
			config.saveProperties();
		} catch (Exception e) {
	    	System.out.println("TQLEditor.unable to update configuration file");
	    	JOptionPane.showMessageDialog(
		    				this,
		    				"Unable to update configuration file.", 
		    				"TQL Editor Error",
		    				JOptionPane.ERROR_MESSAGE); 
		}
	}

   // --- action implementations -----------------------------------------

   public class AttributeChooserAction extends AbstractAction {
      public AttributeChooserAction() {
         super("Open Attribute Chooser");
	     updateAction(this, "Open Attribute Chooser", "blank16.gif");
	  }

	  public void actionPerformed(ActionEvent ae) {
	     editor.openAttributeChooser();
	  }
   }

   public class ExitAction extends AbstractAction {

      public ExitAction() {
         super("Exit");
	     updateAction(this, "Exit", "blank16.gif");
      }

      /**
       * Relies on the window set by setWindowListener, and disposes it only after the
       * unsaved-changes check passes.
       */
      public void actionPerformed(ActionEvent ae) {
         if (isOkayToClose("exit")) {
	        window.dispose();
	     } 	   
      }
   }

   /*--------------- these are TextActions: editor text component ---------------*/

   public class CutAction extends TextAction {

      public CutAction() {
         super("Cut");
	     updateAction(this, "Cut", "cut16.gif");
      }

      public void actionPerformed(ActionEvent ae) {
         // getTextComponent takes the event source when it is a text component, or else the
         // focused one, so the edit actions work on whichever text component is focused, not only
         // the editor.
         JTextComponent comp = getTextComponent(ae);
    	 if (comp != null) {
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

   /*-------------------------------------------------------------
    * clear the text of the focused text component.
    */
   public class ClearAction extends TextAction {

      public ClearAction() {
         super("Clear");
	     updateAction(this, "Clear", "blank16.gif");
      }

      public void actionPerformed(ActionEvent ae) {
         JTextComponent comp = getTextComponent(ae);
    	 if (comp != null) {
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

      /**
       * Selecting everything is done by putting the caret at 0 and moving it to the document end,
       * which leaves the selection spanning the whole text.
       */
      public void actionPerformed(ActionEvent ae) {
         JTextComponent comp = getTextComponent(ae);
    	 if (comp != null) {
            comp.setCaretPosition(0);
            comp.moveCaretPosition(comp.getDocument().getLength());
    		comp.requestFocus();
         }	 	   
      }
   }

   /*--------------- end of TextActions ---------------------*/

   public class UndoAction extends AbstractAction {

   public UndoAction() {
      super("Undo");
	  updateAction(this, "Undo", "undo16.gif");
   }

   /**
    * The action is enabled only when asked for and the undo manager actually holds an edit to
    * undo, so setAllStates(true) cannot enable Undo on an empty history.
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

   /**
    * A CannotUndoException is ignored; setEnabled(true) afterwards re-checks canUndo, which
    * switches Undo off once the history is used up.
    */
   public void actionPerformed(ActionEvent ae) {
      try {
	 undoMgr.undo();
      } catch (CannotUndoException e) {
      }
      editor.requestFocus();
      setEnabled(true);
   }
}

/*----------------------------------------*/

public class ParseAction extends AbstractAction {

    public ParseAction() {
      super("Parse");
	  updateAction(this, "Parse Query", "check16.gif");
    }

    /**
     * Parse only: with run false, doParseAndRun stops after the parse and any V3 rewrite.
     */
    public void actionPerformed(ActionEvent ae) {
       doParseAndRun(false);
    }
 }

 public class RunAction extends AbstractAction {

    public RunAction() {
      super("Run");
	  updateAction(this, "Run Query", "run16.gif");
    }

    public void actionPerformed(ActionEvent ae) {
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

        /**
         * Clears the panel after the unsaved check; Save is disabled because there is no current
         * file, leaving Save As for the first save. The folder list and index are kept.
         */
        public void actionPerformed(ActionEvent ae) {
					if (!isOkayToClose("proceed")) {
	 					return;
					}	
     	  	clearPanel();
     	  	setState(SAVE, false);
        }
     }

     public class OpenAction extends AbstractAction {

        public OpenAction() {
          super("Open");
	  updateAction(this, "Open Query", "open16.gif");
        }

        /**
         * Opens a single file outside the folder list; fileIdx is left alone, so Previous and Next
         * still move relative to the last folder file shown.
         */
        public void actionPerformed(ActionEvent ae) {
					if (!isOkayToClose("proceed")) {
	 					return;
					}	
					chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
					chooser.setFileFilter(tqlFilter);
					int res = chooser.showOpenDialog(TQLTestPanel.this);
					if (res != JFileChooser.APPROVE_OPTION) {
					   return;
					}
					File file = chooser.getSelectedFile();
					if (!file.exists()) {
						JOptionPane.showMessageDialog(TQLTestPanel.this, 
								"File " + file.getName() + " not found.", 
								"No Query File", JOptionPane.ERROR_MESSAGE);
						return;
					}
     	  	load(file);
        }
     }
     
     /**
      * Requires fileIdx to be a valid index into fileList.
      */
     private void load() {
 		load(fileList[fileIdx]);
     }

     public class SaveAction extends AbstractAction {

      public SaveAction() {
        super("Save");
  	  updateAction(this, "Save Query", "save16.gif");
      }
      
      /**
       * Save stays disabled whenever there is no current file, whatever state is requested.
       */
      public void setEnabled(boolean b) {
      	super.setEnabled( b & (currentFile != null) );
      }

      /**
       * save reloads the editor text, which fires the document listener and marks the panel
       * modified, so the flag is cleared only after save returns true.
       */
      public void actionPerformed(ActionEvent ae) {
      	if (save(currentFile)) {     	
 					setModified(false);
      	} else {
      		JOptionPane.showMessageDialog(TQLTestPanel.this, 
      				"Error saving " + currentFile.getName() + ".", 
     				"Open Error", JOptionPane.ERROR_MESSAGE);
      	}
      }
   }

   public class SaveAsAction extends AbstractAction {

      public SaveAsAction() {
        super("Save As");
  	  updateAction(this, "Save Query As", "blank16.gif");
      }

      /**
       * A name without an extension gets '.tql' appended, e.g. 'test1' becomes 'test1.tql', while
       * 'test1.txt' is kept as is; an existing file is overwritten only after a Yes.
       */
      public void actionPerformed(ActionEvent ae) {
					chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
					chooser.setFileFilter(tqlFilter);
					int res = chooser.showSaveDialog(TQLTestPanel.this);
					if (res != JFileChooser.APPROVE_OPTION) {
					   return;
					}
					File file = chooser.getSelectedFile();
					if (getFileExtension(file.getName()).equals("")) {
						file = new File(file.getAbsolutePath()+".tql");
					}
					if (file.exists()) {
						if (JOptionPane.showConfirmDialog(TQLTestPanel.this, 
								"File " + file.getName() + " exists.\n" + 
								"Are you sure you want to overwrite this file?", 
								"File Exists", JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
							return;
						}
					}
					// On success the saved file becomes current, and Save is enabled for later
					// saves to it.
					if (save(file)) {
						setModified(false);
						setCurrentFile(file);
						setState(SAVE, true);
             } else {
      		JOptionPane.showMessageDialog(TQLTestPanel.this, 
      			"Error saving " + file.getName() + ".", 
     			"Open Error", JOptionPane.ERROR_MESSAGE);
     				}        	   
         }
      }

      public class AboutAction extends AbstractAction {
   		
          public AboutAction() {
             super("About TQL Test");
	         updateAction(this, "About TQL Test", "blank16.gif");
          }
   		
          public void actionPerformed(ActionEvent ae) {
       		ApelApp.showAboutBox("About TQL Test", "TQL Test", "4.9", 2026, null);
       	 }
      }

public class ConnectAction extends AbstractAction {

     public ConnectAction() {
          super("Connect");
	  updateAction(this, "Connect", "connect16.gif");
     }

     public void actionPerformed(ActionEvent ae) {
	getConnection();
     }
}

public class DisconnectAction extends AbstractAction {

     public DisconnectAction() {
          super("Disconnect");
	  updateAction(this, "Disconnect", "disconnect16.gif");
     }

     /**
      * Disconnecting resets the actions and empties the user function map, and the recorded user
      * name is blanked.
      */
     public void actionPerformed(ActionEvent ae) {
	setConnected(false);
        DTSAppManager.setAttribute("dts.user", "");	
     }
}

     /**
      * Runs on the event queue: clears the console, shows the connection dialog and reads
      * descriptor, connection and user from it once setVisible returns. Cancelling leaves the
      * current state unchanged; a failure in setConnection is reported in a dialog and leaves the
      * panel disconnected.
      */
     void getConnection () {
  		SwingUtilities.invokeLater(
  			new Runnable () {
  				public void run () {
			    console.clear();
	  						
	  		String desc = "";
	  		String user = "";
	  		ServerConnection conn = null;
	  		DTSConnectionDialog dialog = 
	  			new DTSConnectionDialog(
	  				SwingUtilities.getWindowAncestor(TQLTestPanel.this), config);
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
      
      	DTSQuery queryMgr = DTSAppManager.getQuery();
			try {
				queryMgr.setConnection(conn);
			} catch (Exception e) {
		    	JOptionPane.showMessageDialog(
		    					TQLTestPanel.this, 
		    					"Unable to set connection.", 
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

      	// Reached only when the dialog returned a connection; if setConnection failed, conn is
      	// null here and the panel switches to disconnected while still recording the user name.
      	setConnected(conn != null);
        DTSAppManager.setAttribute("dts.user", user);
  				}
  			});
    	}

   public void setDocumentListeners() {
      Document doc = editor.getDocument();
      doc.addUndoableEditListener(this);
      doc.addDocumentListener(this);
   }

   /**
    * Every document change, including text replaced by load, save or Update Source, marks the
    * panel modified.
    */
   public void insertUpdate(DocumentEvent de) { setModified(true); }

   public void removeUpdate(DocumentEvent de) { setModified(true); }

   public void changedUpdate(DocumentEvent de) { setModified(true); }

   /**
    * Each edit is queued in the undo manager and Undo is re-enabled, which UndoAction.setEnabled
    * turns into the manager's undo label.
    */
   public void undoableEditHappened(UndoableEditEvent ue) {
      undoMgr.addEdit(ue.getEdit());
      setState(UNDO, true);
   }

   /**
    * Current file state shared by load, save, the title and the file field; a null currentFile
    * means no file and keeps Save disabled.
    */
   private File currentFile = null;
   private String currentFilename = "";
   private boolean modified;

   /**
    * Null shows NOFILE in the title but an empty file field; otherwise both show the file name
    * without its path.
    */
   private void setCurrentFile(File file) {
      currentFile = file;
      currentFilename = (file == null) ? NOFILE : file.getName();
  	  updateTitle();   	
      if (currentFilename.equals(NOFILE)) {
      	 fileField.setText("");
      }
      else {
         fileField.setText(currentFilename);
      }
   }

   /**
    * XOR of the old and new value, so the title is redrawn only when the flag actually changes.
    */
   private void setModified(boolean mod) {
  	  boolean oldmod = modified;
  	  modified = mod;
  	  if (oldmod^modified) {
         updateTitle();
      }
   }

   /**
    * Connected enables Run and Parse and reloads the user functions, logging them to the console;
    * disconnected disables both and empties the function map. The editor is told the new state
    * either way.
    */
   private void setConnected(boolean con) {
      if (con) {
         setState(CONNECT, false);
         setState(DISCONNECT, true);
         setState(RUN, true);
         setState(PARSE, true);
         setState(STOP, false);
         // User functions are searched again on every connect. The map is refilled in place,
         // because the parser keeps the map it was built with.
         fncMap.clear();
         fncMap.putAll(loadUserFunctions(console));
      } else {
         setState(CONNECT, true);
         setState(DISCONNECT, false);
         setState(PARSE, false);
         setState(RUN, false);
         setState(STOP, false);
         clearFunctions();
      }
      editor.setConnected(con);
   }

   /**
    * While running, every action except Stop is off, and the editor and folder buttons are
    * disabled under a wait cursor. Afterwards all actions come back except Stop and Connect, and
    * updateButtons recomputes Previous, Next, Run and Update Source from the file index and
    * result.
    */
   private void setRunning(boolean run) {
      if (run) {
	     setAllStates(false);
         setState(STOP, true);
         editor.setEnabled(false);
         runBtn.setEnabled(false);
         prevBtn.setEnabled(false);
         nextBtn.setEnabled(false);
         browseBtn.setEnabled(false);
         updateBtn.setEnabled(false);
		 setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
      } else {
	     setAllStates(true);
         setState(STOP, false);
         setState(CONNECT, false);
         editor.setEnabled(true);
         browseBtn.setEnabled(true);
         updateButtons();
    	 editor.requestFocus();
		 setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
      }
   }
   
   /**
    * Covers each name filled in by getActions; Save and Undo apply their own extra conditions when
    * enabled.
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
   
   /**
    * Requires name to be present in actionHash.
    */
   private void setState(String name, boolean state) {
      getAction(name).setEnabled(state);
   }

   // user functions available to the parser, keyed by upper-case name
   private HashMap<String, TQLFunction> fncMap = new HashMap<String,TQLFunction>();

   private void clearFunctions() {
	   fncMap.clear();
   }
  
   /**
    * Finds TQLFunction modules in the tql package, adds a leading '%' when missing and keys each
    * by the upper-case name, e.g. 'myFunc' becomes key '%MYFUNC'. Empty names are skipped and
    * names with characters other than letters, digits and '_' are rejected. A null console only
    * suppresses the progress messages.
    */
   public static HashMap<String, TQLFunction> loadUserFunctions(TQLConsoleArea console) {
	   HashMap<String, TQLFunction> fncMap = new HashMap<String,TQLFunction>();

	   List<ModuleEntry> entries = new ArrayList<ModuleEntry>();
	   String err = "";
	   if (console != null) {
		   console.println("Searching for user functions ...");
	   }

	   String[] packages = {"com.eltelor.modules.dts.editor.tql"};
	   System.out.println("package=" + packages[0]);
	   DTSEditorModuleFinder mf = new DTSEditorModuleFinder();
	   // A failure while searching is logged and leaves the entry list empty, so an empty map is
	   // returned.
	   try {
		   entries = mf.find(packages, TQLFunction.class);
	   } catch (Exception e) {
	      err = "Error finding TQLFunction classes.";
	      Categories.ui().error(err, e);
	   }
	   if (console != null) {
		   if (!err.equals("")) {
			   console.println(err);
		   }
		   if (entries.size() == 0) {
			   console.println("No user functions found.");
		   }
	   }
	   System.out.println(entries.size() + " user functions found");
	   for (ModuleEntry entry : entries) {
		   TQLFunction function = (TQLFunction)entry.getModule();
		   String name = function.getName();
		   if (name.equals("")) {
			   continue;
		   }
		   if (!name.startsWith("%")) {
			   name = "%" + name;
		   }
		   if (!isValidName(name)) {
			   if (console != null) {
				   console.println("Invalid function name '" + name + "'; function rejected.");
			   }
			   continue;
		   }
		   // A later function whose upper-case name matches an earlier one replaces it in the map.
		   fncMap.put(name.toUpperCase(), function);
		   if (console != null) {
			   console.println("Function " + name + " available.");            		
		   }
	   }
	   return fncMap;
   }

   // internal helper; allow alphanumerics and underscore chars.
   private static boolean isValidName(String s) {
	   // Starts at index 1 to skip the leading '%': '%my_fn2' passes and '%my-fn' fails on '-'. A
	   // bare '%' passes because the loop body never runs.
	   for (int i = 1; i < s.length(); i++) {
		   Character c = s.charAt(i);
		   if (c == '_') continue;
		   if (Character.isLetterOrDigit(c))
			   continue;
		   else return false;
	   }     
	   return true;
   }


   // one parser instance for all calls.
   // @see doParseAndRun( )
   TQLParser parser = null;


   /**
    * Query worker of the latest run, null before the first one; it reports back through
    * actionPerformed.
    */
   TQL tql = null;
   ActionEvent event;

   private static final String COUNT_START = "/* TQL Test Count=";
   private static final String COUNT_END = " */";
   
   private static final String HEADER_START = "/* TQL V";
   private static final String HEADER_END = " */";

   private static final String DATE_FORMAT = "d MMM yyyy HH:mm:ss";
 
   private void doParseAndRun(boolean run) {
      doParseAndRun(editor.getText(), run, false);
   }

   /**
    * Parses query and, when run is true, starts it. ignoreParms is true only for the second pass
    * after the parameter dialog: the console is kept and parameters are not asked for again. An
    * empty query returns before the running state is entered.
    */
   private void doParseAndRun(String query, boolean run, boolean ignoreParms) {
      if (!ignoreParms) {
    	  console.clear();
      }
      if (query.equals("")) {
         console.println("No query present.");
	  return;
      }
      setRunning(true);
      output.clear();
      output.setLineNumbering(isOutputNumbering());
      editor.clearErrors();

      List<StatementBean> queryList;

      try {
	 // The parser is created once around fncMap; setConnected refills that same map in place, so
	 // the parser sees the functions loaded by later connects.
	 if (parser == null) {
	    parser = new TQLParser(fncMap);
	 }
	 console.println("Parsing query ...");

	 // V3 detection is requested only when the preference is on and the loaded file had no header
	 // line.
	 queryList = parser.parse(query, ignoreParms, isTestV3Query() && !hasHeader());

      } catch (TQLParseException pe) {
	 setRunning(false);
	 console.println("Parse error at line "
		      	+ (pe.getStartToken().getLocation().y + 1)
		      	+ " character "
		      	+ (pe.getStartToken().getLocation().x + 1)
		      	+ ":\n\t"
		      	+ pe.getMessage());
	 editor.showError(pe);
	 return;
      }

      console.println("Query successfully parsed.");
      
      // For a V3 query the converted text replaces the editor content unless the dialog returns a
      // negative value; 0 is used when the dialog is hidden, and 1 also switches the dialog off
      // for later runs. The run itself continues with the queryList from this parse either way.
      if (parser.isV3Query()) {
    	  int res = 0; // default to convert & run query
    	  if (isShowRewriteDialog()) {
    		  res = RewriteDialog.showDialog(this);
    	  }
    	  if (res >= 0) {
    		  editor.setText(parser.getConvertedQuery());
    		  setModified(true);
    	  }
    	  if (res==1) {
    		  setShowRewriteDialog(false); // disable if user set 'do not show again'
    	  }
      } 
      
      // Parse-only calls end here and leave the running state.
      if (!run) {
 	 	 setRunning(false);
 	 	 return;
      }

      // With parameters the run pauses here and the running state stays on until propertyChange
      // gets the dialog result. Without parameters every statement is confirmed first; a refusal
      // has already reset the running state inside confirmQuery.
      if (TQLParser.hasParameters(queryList)) {
	 console.println("Requesting parameters ...");
	 if (!TemplatePanel.showDialog(this, queryList, 13)) {
	    JOptionPane.showMessageDialog(this,
				      "Error creating Parameter template. See Editor log for details.",
				      "TQL Editor Template Error",
				      JOptionPane.ERROR_MESSAGE);
	    setRunning(false);
	    console.println("Parameter processing aborted.");
	    console.println("Query terminated.");
	    return;
	 }
      } else {
	 if (!confirmQueries(queryList)) {
	    return;
	 }
	 // A new TQL is created for each run, with this panel listening for its completion events and
	 // the output area as export target.
	 tql = new TQL();
	 tql.addActionListener(this);
	 tql.setQueryObject(queryList);
	 tql.setExportwriter(new TQLPrintWriter(output));
	 tql.start();
      }
   }

   /**
    * Implemented for property change listener on Parameter Dialog
    *
    * completed versus canceled actions generate the same property change event;
    * however:: COMPLETED VERSUS CANCELED TRIGGER DIFFERENT PROPERTY VALUES
    **/
   public void propertyChange(PropertyChangeEvent pce) {
      // Only 'TQL Parameter Values' events count. A null value means the dialog was cancelled and
      // ends the run; otherwise the values are put into the editor text and the query is parsed
      // and run again with ignoreParms true.
      if (!pce.getPropertyName().equals("TQL Parameter Values")) {
	 return;
      }

      Object obj = pce.getNewValue();
      if (obj == null) {
	 setRunning(false);
	 console.println("Parameter dialog cancelled.");
	 console.println("Query terminated.");
	 return;
      } else {
	 console.println("Parameter dialog completed.");
      }

      List<TQLParameter> parameterList = (List)obj;
      // Parameters are substituted into the editor text, which already holds the converted query
      // when a V3 rewrite was accepted.
      String query = TQLParser.replaceParameters(editor.getText(), parameterList);
      doParseAndRun(query, true, true); // true: keep console, ignore parameters
   }
   
   /**
    * Receives the TQL worker's events, echoes each command text to the console and ends the
    * running state on completion, interruption or error. Only a completed run is compared with the
    * stored count, so after an interrupt or error the light keeps its previous state.
    */
   public void actionPerformed(ActionEvent ae) {
      event = ae;

      console.println(event.getActionCommand());

      if (event.getID() == TQL.COMPLETED) {
   	 	setRunning(false);
   	 	processResults();
      } else if (event.getID() == TQL.INTERRUPTED) {
   	 	setRunning(false);
      } else if (event.getID() == TQL.ERROR) {
   	 	setRunning(false);
      }
   }

   /**
    * Sets the light from the first count line in the editor: yellow when there is none, green when
    * it equals the output length, red otherwise. Example: a count of 120 against 118 characters of
    * output gives red, and Update Source would rewrite the line to 118.
    */
   private void processResults() {
	   int sourceSize = getCount();
	   if (sourceSize < 0) {
		   trafficLight.setColor(Light.YELLOW);
	   } else {
		   int outputSize = getOutputCount();
		   trafficLight.setColor((outputSize == sourceSize) ? Light.GREEN : Light.RED);
	   }
	   updateButtons();   	   
   }
   
   private void updateSource() {
	   addOutputCount(getOutputCount());
   }
   
   /**
    * Counts the characters of the output text, not its lines.
    */
   private int getOutputCount() {
		return output.getOutputText().length();	
   }
		
   private void addOutputCount(int n) {
	   String query = editor.getText();
	   // split drops trailing empty strings, so blank lines at the end of the text are not carried
	   // over.
	   String[] lines = query.split("\\n");
	   StringBuffer sb = new StringBuffer();
	   for (String line : lines) {
		   if (!isCountLine(line)) {
			   sb.append(line);
			   sb.append("\n");
		   }
	   }
	   sb.append(getCountLine(n));
	   editor.setText(sb.toString());
   }

   /**
    * Returns the number from the first count line found, or -1 when the text has none.
    */
   private int getCount() {
	   String query = editor.getText();
	   String[] lines = query.split("\\n");
	   int n;
	   for (String line : lines) {
		   if ((n = getCount(line)) >= 0) {
			   return n;
		   }
	   }
	   return -1;
   }

   private int getCount(String line) {
	   if (!isCountLine(line)) {
		   return -1;
	   }
	   return Integer.parseInt(line.substring(COUNT_START.length(), line.length() - COUNT_END.length()));
   }
   
   private boolean isCountLine(String line) {
	   return line.startsWith(COUNT_START);
   }

   private String getCountLine(int n) {
	   StringBuffer sb = new StringBuffer();
	   sb.append(COUNT_START);
	   sb.append(n);
	   sb.append(COUNT_END);
	   return sb.toString();
   }

   /**
    * Three labels of which at most one shows its lit icon; the colour is read back from whichever
    * label is lit, checking red first, and null means none is lit.
    */
   private class TrafficLight extends JPanel {
	   
	   private LightLabel redLight;
	   private LightLabel yellowLight;
	   private LightLabel greenLight;

	   TrafficLight() {
		   redLight = new LightLabel(Light.RED);
		   add(redLight);
		   yellowLight = new LightLabel(Light.YELLOW);
		   add(yellowLight);
		   greenLight = new LightLabel(Light.GREEN);
		   add(greenLight);
		   clear();
	   }
	   
	   public void clear () {
		   redLight.set(false);
		   yellowLight.set(false);
		   greenLight.set(false);	   
	   }
		
	   public Light getColor () {
		   if (redLight.isSet()) {
			   return Light.RED;
		   } else if (yellowLight.isSet()) {
			   return Light.YELLOW;
		   } else if (greenLight.isSet()) {
			   return Light.GREEN;
		   } else {
			   return null;
		   }
	   }
	   
	   /**
	    * Passing null switches all three off, the same as clear.
	    */
	   public void setColor(Light light) {
		   redLight.set(light == Light.RED);
		   yellowLight.set(light == Light.YELLOW);
		   greenLight.set(light == Light.GREEN);   
	   }
	   
   }
   
   /**
    * Holds an unlit and a lit icon; isSet compares the shown icon with the lit one by identity.
    * Any colour other than red and green, that is yellow, gets the yellow icon.
    */
   private class LightLabel extends JLabel {
	   
	   private Icon clearIcon = TQLEditorPanel.getIcon(this, "clear-ball.gif");
	   private Icon setIcon;
	   
	   LightLabel(Light color) {
	   	   switch (color) {
			   case RED: 
				   setIcon = TQLEditorPanel.getIcon(this, "red-ball.gif"); 
				   break;
			   case GREEN: 
				   setIcon = TQLEditorPanel.getIcon(this, "green-ball.gif"); 
				   break;
			   default: 
				   setIcon = TQLEditorPanel.getIcon(this, "yellow-ball.gif"); 
				   break;
	   	   }
	       setIcon(clearIcon);
	   }
	   
	   boolean isSet() {
		   if (getIcon() == setIcon) {
			   return true;
		   } else {
			   return false;
		   }
	   }
	   
	   void set(boolean b) {
		   setIcon(b ? setIcon : clearIcon);
	   }
	   
   }

   /**
    * Stops at the first statement the user refuses; later statements are not asked about.
    */
   private boolean confirmQueries(List<StatementBean> queryList) {
      for (StatementBean bean : queryList) {
	 if (!confirmQuery(bean)) {
	    return false;
	 }
      }
      return true;
   }

   /* Ask the user to confirm a CREATE that overwrites an existing
    * subset, ConSet or TermSet, and every DELETE statement.
    * Nested statements are checked as well.
    */
   private boolean confirmQuery(StatementBean bean) {
      Context context = null;
      boolean perm = false;
      int q = 0;
      String msg;

      if (bean.getType().equals(TQL.StatementType.CREATE)) {
    	 context = ((ContextStatement)bean).getContext();
         // A subset counts as existing when TQLUtils returns an id of 0 or more. In every branch
         // only a Yes lets the query go on; any other answer resets the running state and stops.
         if (context.isSubsetContext()) {
			if ((TQLUtils.getSubsetId(context.getName()) >= 0)
			&& (JOptionPane.showConfirmDialog(this, "Subset '"
							+ context.getName()
							+ "' exists. Overwrite?",
							"Subset Warning",
							JOptionPane.YES_NO_OPTION,
							JOptionPane.WARNING_MESSAGE) != 0)) {
			    setRunning(false);
			    console.println("Query terminated.");
			    return false;
			}
		 } else if (context.isConSetContext()) {
		    if (TQLConset.getInstance().consetExists(context.getName())
			&& (JOptionPane.showConfirmDialog(this, "ConSet '"
							  + context.getName()
							  + "' exists. Overwrite?",
							  "ConSet File Warning",
							  JOptionPane.YES_NO_OPTION,
							  JOptionPane.WARNING_MESSAGE) != 0)) {
			    setRunning(false);
			    console.println("Query terminated.");
			    return false;
			}
		 } else if (context.isTermSetContext()) {
			if (TQLTermset.getInstance().termsetExists(context.getName())
			    && (JOptionPane.showConfirmDialog(this, "TermSet '"
							  + context.getName()
							  + "' exists. Overwrite?",
							  "TermSet File Warning",
							  JOptionPane.YES_NO_OPTION,
							  JOptionPane.WARNING_MESSAGE) != 0)) {
            	setRunning(false);
			    console.println("Query terminated.");
			    return false;
			}
		 }
      } else if (bean.getType().isDelete()) {
    	 // The PERMANENT modifier only changes the wording, e.g. 'Are you sure you want to
    	 // permanently delete Subset 'S1'?'.
    	 perm = bean.getBooleanModifierValue("PERMANENT");

         msg = "Are you sure you want to " + (perm ? "permanently " : "") + "delete ";
    	 if (bean.getType().equals(TQL.StatementType.DELETE)) {
    	    context = ((ContextStatement)bean).getContext();
    	    if (context.isNamespaceContext()) {
            msg += "Namespace '" + context.getName() + "'?";
    	    } else if (context.isSubsetContext()) {
    		   msg += "Subset '" + context.getName() + "'?";
            } else if (context.isAuthorityContext()) {
            	msg += "Authority '" + context.getName() + "'?";
            } else if (context.isConSetContext()) {
            	msg += "ConSet '" + context.getName() + "'?";
            } else if (context.isTermSetContext()) {
            	msg += "TermSet '" + context.getName() + "'?";
            } else {
            	msg += "error!";
            }
    	 } else if (bean.getType().equals(TQL.StatementType.DELETE_CONCEPTS)) {
			 msg += "the specified Concepts?";
    	 } else if (bean.getType().equals(TQL.StatementType.DELETE_TREES)) {
			 msg += "the specified Concept trees?";
    	 } else if (bean.getType().equals(TQL.StatementType.DELETE_TERMS)) {
			 msg += "the specified Terms?";
    	 } else {
			 msg += "the specified Attributes?";
    	 }
    	 
	     q = JOptionPane.showConfirmDialog(this, msg, "Delete Warning",
		                                       JOptionPane.YES_NO_OPTION,
		                                       JOptionPane.WARNING_MESSAGE);
	     if (q != 0) {
	    	 setRunning(false);
	    	 console.println("Query terminated.");
	    	 return false;
	     }
      } else if (bean.getType().isExport()) {
    	  // exports need no confirmation
      }

      // Nested statements are checked depth first after their parent, so a refusal anywhere
      // cancels the whole run.
      for (StatementBean subBean : bean.getNestedStatements()) {
    	 if (!confirmQuery(subBean)) {
    		 return false;
    	 }	 
      }
      return true;
   }

   // accepts '.tql' query files
   private class TQLFileFilter implements FileFilter {
	   /**
	    * Checks only the name, case-sensitively: 'a.tql' is accepted, 'a.TQL' is not.
	    */
	   public boolean accept(File file) {
	      return file.getName().endsWith(".tql");
	   }	   
   }
   
   /**
    * Builds the header written at the top of every saved file from the fixed prefix, a version
    * string, the user name from DTSAppManager and the current time in DATE_FORMAT, closed by
    * HEADER_END so that isHeaderLine recognises it.
    */
   private String getHeader() {
	   StringBuffer sb = new StringBuffer();
	   sb.append(HEADER_START);
	   sb.append("4.9");
	   sb.append(" Query saved by ");
	   sb.append(DTSAppManager.getUser());
	   sb.append(" on ");
	   SimpleDateFormat formatter = new SimpleDateFormat(DATE_FORMAT);
	   sb.append(formatter.format(new Date()));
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
    * Reads the file line by line; header lines go to the header field, the last one winning, and
    * all other lines become the editor text. setModified(false) must follow the text load because
    * setting the text fires the document listener. A read error returns false and leaves the
    * editor text and current file unchanged.
    */
   boolean load (File file) {
	   BufferedReader reader = null;
	   boolean success = true;
	   try {
		   header = null;
		   reader = new BufferedReader(new FileReader(file));
		   String line;
    	   ArrayList<String> queryList = new ArrayList<String>();
		   while ((line = reader.readLine()) != null) {
			   if (isHeaderLine(line)) {
				   header = line;
			   } else {
				   queryList.add(line);
			   }
		   }
    	   load(queryList);
    	   // The loaded file becomes the current one, and the previous file's result is cleared.
    	   setModified(false);
    	   setCurrentFile(file);
    	   setState(SAVE, true);
    	   trafficLight.clear();
    	   output.clear();
    	   updateButtons();
	   } catch (IOException ex) {
		   success = false;
	   } finally {
		   if (reader != null) {
			   try {
				   reader.close();
			   } catch (IOException ex) {
				   success = false;		   
			   }
		   }
	   }
	   return success;
   }
   
   /**
    * Writes a fresh header line, then every editor line except old header lines, and on success
    * reloads the editor from those lines so it shows the new header when enabled. The header field
    * is updated before writing, even when the write then fails.
    */
   boolean save(File file) {
      PrintWriter writer = null;
      boolean success = true;
      header = getHeader();
	   ArrayList<String> lineList = new ArrayList<String>();
	   try {
	   	   String query = editor.getText();
		   String[] lines = query.split("\\n");
		   // FileWriter replaces any existing content of the file.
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
      }
      finally {
	    if (writer != null) {
	 	   try {
			  writer.close();
		   } catch (Exception ex) {
			  success = false;
		   }
	    }
      }
      if (success) {
    	  load(lineList);
      }
      return success;
   }
   
   /**
    * Rebuilds the editor text with the header first when Show Header is on, skipping header lines
    * in the list; with the preference off a saved file shows only its query lines.
    */
   private void load(ArrayList<String> lineList) {
	   StringBuffer sb = new StringBuffer();
	   if (isShowHeader() && header != null) {
		   sb.append(header);
		   sb.append("\n");
	   }
	   for (String line : lineList) {
		   if (!isHeaderLine(line)) {
			   sb.append(line);
			   sb.append("\n");
		   }
	   }
	   editor.setText(sb.toString());
   }
   
   private boolean fileExists (String filen) {
      File file = new File(filen);
      return(file.exists());
   }

   /**
    * Returns the lower-case text after the last dot, e.g. 'q.TQL' gives 'tql'; a name with no dot,
    * a dot at position 0 such as '.tql', or a trailing dot gives ''.
    */
   private String getFileExtension(String filen) {
      String ext = "";
      int i = filen.lastIndexOf('.');

      if (i>0 &&  i<filen.length()-1) {
         ext = (filen.substring(i+1)).toLowerCase();      
      }
      return ext;
   }

   /**
    * Looks the image up as a resource relative to the class of obj, so images are found next to
    * that class; returns null when the resource is missing or loading throws.
    */
   public static ImageIcon getIcon(Object obj, String imagename){
	try{
           URL imageURL = obj.getClass().getResource(imagename);
            
           if (imageURL == null) {
               return null;
           }
           else {
	        	return new ImageIcon(imageURL);
		   }
        }
        catch(Exception e){
           e.printStackTrace();
	}
	return null;
   }   
}
