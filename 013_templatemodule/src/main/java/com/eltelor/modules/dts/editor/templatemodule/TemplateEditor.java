/*
 * Builds a standalone Swing window with two tabs, a template editor and a template builder, plus a
 * File menu that connects to and disconnects from a server and a Help menu. Connect shows the
 * connection dialog, reads its status once setVisible returns, and hands the resulting connection
 * to the shared query object from DTSAppManager. setConnected then switches both tabs and the two
 * menu actions together. Closing the window, by its close box or by Exit, disposes it only when
 * both tabs agree they may close. The configuration read in the constructor is what the connection
 * dialog receives.
 */
package com.eltelor.modules.dts.editor.templatemodule;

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
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URL;

import javax.swing.AbstractAction;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

public class TemplateEditor extends JFrame {
  static final int WIDTH = 500;
  static final int HEIGHT = 600;
  static final String TITLE = "Template Editor";
  static final String BUILDER_TITLE = "Template Builder";
  static final String VERSION = "4.6.1";
  static final int YEAR = 2024;
  /**
   * Decides only whether a look-and-feel failure in the constructor prints its stack trace.
   */
  private static final boolean debug = true;

  private TemplateEditorPanel editPanel;
  private TemplateBuilderPanel buildPanel;
  private DTSModuleConfig config;
  /**
   * Assigned in createMenuBar; setConnected dereferences both, so the menu bar must be built
   * before any connect or disconnect.
   */
  AbstractAction connect;
  AbstractAction disconnect;

  public TemplateEditor() {
    super("TemplateEditor");

    try {
      // A failure here is swallowed and the window keeps the default look and feel.
      UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
    } catch (Exception e) {
      if (debug)
        e.printStackTrace();
    }
    
    // These are process-wide properties; the SAX driver one selects the parser that
    // XMLReaderFactory builds, and it is set before the configuration file is read below.
    System.setProperty("org.xml.sax.driver", "org.apache.xerces.parsers.SAXParser");
    System.setProperty("java.encoding", "utf8");
    
    Container content = getContentPane();

    JTabbedPane tabPanel = new JTabbedPane(JTabbedPane.TOP);
    editPanel = new TemplateEditorPanel();
    tabPanel.add(editPanel, TITLE);
    buildPanel = new TemplateBuilderPanel();
    tabPanel.add(buildPanel, BUILDER_TITLE);
    content.add(tabPanel, BorderLayout.CENTER);
 
    setJMenuBar(createMenuBar());

    // With DO_NOTHING_ON_CLOSE the listener below alone decides whether the frame goes away, so
    // unsaved panel data can stop the close.
    setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
    addWindowListener(new WindowAdapter() {
      public void windowClosing(WindowEvent e) {
        // The && short-circuits, so the builder tab is not asked when the editor tab already
        // refuses.
        if (editPanel.isOkayToClose() && buildPanel.isOkayToClose())
          dispose();
      }
    });    

    // Initialize Editor config
    config = ModuleConfigUtility.getDTSModuleConfig(TemplateEditorManager.CONFIG_FILE);
    // A missing configuration is only reported; the frame still opens, and the null config is
    // later passed to the connection dialog.
    if (config == null) {
      System.out.println(TITLE + ".unable to initialize configuration file");
      JOptionPane.showMessageDialog(this,
          "Unable to initialize configuration file.",
          TITLE + " Error", JOptionPane.ERROR_MESSAGE);
    }
  }

  protected JMenuBar createMenuBar() {
    JMenuBar bar = new JMenuBar();
    JMenu file = new JMenu("File");
    bar.add(file);
    file.add(connect = new ConnectAction());
    connect.setEnabled(true);
    file.add(disconnect = new DisconnectAction());
    disconnect.setEnabled(false);
    file.addSeparator();
    file.add(new ExitAction());

    JMenu help = new JMenu("Help");
    bar.add(help);
    help.add(new GuideAction());
    help.addSeparator();
    help.add(new AboutAction());

    return bar;
  }

  /**
   * Keeps the two menu actions opposite, so exactly one of Connect and Disconnect is enabled at a
   * time.
   */
  private void setConnected(boolean connected) {
    editPanel.enableModule(connected);
    buildPanel.enableModule(connected);
    connect.setEnabled(!connected);
    disconnect.setEnabled(connected);
  }

  public class ConnectAction extends AbstractAction {
    public ConnectAction() {
      super("Connect");
    }
    public void actionPerformed(ActionEvent ae) {
      // A cancelled or failed connection yields false, which disables both tabs and re-enables
      // Connect.
      setConnected(getDTSConnection());
    }
  }

  public class DisconnectAction extends AbstractAction {
    public DisconnectAction() {
      super("Disconnect");
    }

    public void actionPerformed(ActionEvent ae) {
      setConnected(false);
    }
  }

  public class ExitAction extends AbstractAction {
    public ExitAction() {
      super("Exit");
    }

    public void actionPerformed(ActionEvent ae) {
      if (editPanel.isOkayToClose() && buildPanel.isOkayToClose())
        dispose();
    }
  }

  public class GuideAction extends AbstractAction {
    public GuideAction() {
      super(TITLE + " User Guide");
    }

    public void actionPerformed(ActionEvent ae) {
      URL url = AbstractModuleManager.getHelpURL(TemplateEditorManager.USER_GUIDE);
      if (url == null) {
        System.out.println(TITLE + ".error accessing help file.");
        JOptionPane.showMessageDialog(TemplateEditor.this, "Exception getting help file " +
            TemplateEditorManager.USER_GUIDE + ".", 
            TITLE + " Error", JOptionPane.ERROR_MESSAGE);
      } else {
        ShowHelp.showHelpPage(url);
      }
    }
  }

  public class AboutAction extends AbstractAction {
    public AboutAction() {
      super("About " + TITLE);
    }
    public void actionPerformed(ActionEvent ae) {
      ApelApp.showAboutBox("About " + TITLE, TITLE, VERSION, YEAR, null);        
    }
  }

  /**
   * Returns true only when the dialog ended with CONNECT_OPTION, gave a non-null connection, and
   * setConnection did not throw.
   */
  boolean getDTSConnection() {
    // Bring up the connection dialog.
    ServerConnection conn = null;
    DTSConnectionDialog dialog = new DTSConnectionDialog(this, config);
    dialog.setVisible(true);
    if (dialog.getStatus() == DTSConnectionDialog.CONNECT_OPTION)
      conn = dialog.getConnection();
    dialog.dispose();
    if (conn == null) {
      return false;
    }
    DTSQuery queryMgr = DTSAppManager.getQuery();
    try {
      queryMgr.setConnection(conn);
    }
    catch (Exception exc) {          
      JOptionPane.showMessageDialog (this, "Unable to make DTS connection.", 
          TITLE + " Connect Error", JOptionPane.ERROR_MESSAGE);
      exc.printStackTrace();
      // Clearing conn makes the method fall through to return false after the status line is
      // printed.
      conn = null;
    }
    System.out.println("QueryManager is " + ( (queryMgr.isOpen()) ? "" : "not " ) + "open.");
    if (conn != null)
      return true;
    return false;
  }


  private static void showFrame () {
    TemplateEditor editor = new TemplateEditor();
    editor.setSize(new Dimension(WIDTH, HEIGHT));
    // Centres the frame, shifted up by 25 pixels; on a 1920x1080 screen a 500x600 frame lands at x
    // = (1920 - 500) / 2 = 710, y = (1080 - 600 - 50) / 2 = 215.
    editor.setLocation((Toolkit.getDefaultToolkit().getScreenSize().width -
            editor.getSize().width) / 2,
        (Toolkit.getDefaultToolkit().getScreenSize().height -
            editor.getSize().height - 50) / 2);
    editor.setVisible( true );
    editor.requestFocus();
  }

  public static void main (String[] args) {
    // The frame is built and shown on the event dispatch thread, as Swing requires.
    SwingUtilities.invokeLater (new Runnable () {
      public void run () {
        showFrame();
      }
    });
  }
}
