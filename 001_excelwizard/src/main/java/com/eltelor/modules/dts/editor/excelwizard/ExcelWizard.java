/*
 * Top-level Swing window that switches, through a CardLayout, between a blank card shown while
 * disconnected and an ExcelWizardDeck shown while connected. Menu actions are created once into
 * actionHash, and setConnected enables or disables Connect and Disconnect by key. Connecting opens
 * DTSConnectionDialog on the event thread and passes the chosen connection to the shared DTSQuery
 * from DTSAppManager. The status label and cards are then updated through setConnectionStatus.
 * Each successful connect, and each action event from the deck, replaces the deck with a new one.
 * The constructor must build the menu bar before setConnected runs, because setState reads
 * actionHash.
 */
package com.eltelor.modules.dts.editor.excelwizard;

import com.eltelor.apelonserver.client.ServerConnection;
import com.eltelor.apps.dts.editor.modules.DTSModuleConfig;
import com.eltelor.beans.dts.plugin.DTSAppManager;
import com.eltelor.dts.client.DTSQuery;
import com.eltelor.modules.dts.editor.plugin.DTSConnectionDialog;
import com.eltelor.modules.dts.editor.plugin.ModuleConfigUtility;
import com.eltelor.modules.dts.editor.plugin.ShowHelp;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URL;
import java.util.HashMap;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * ExcelWizard.java -- Main class for Excel Wizard
 * Which allows us to add and remove columns from Excel documents
 *
 */
public class ExcelWizard
  extends JFrame {

  final static String TITLE = "Excel Wizard";

  final static String VERSION = "1.5";

  final static int YEAR = 2014;

  /**
   * Resolved to a URL by ExcelWizardMgr.getHelpURL when the guide action runs.
   */
  final static String USER_GUIDE = "excelwizarduserguide.htm";

  /**
   * Loaded by ModuleConfigUtility in the constructor and handed to the connection dialog.
   */
  final static String CONFIG_FILE = "excelwizardconfig.xml";

  /**
   * Keys into actionHash; CONNECT and DISCONNECT are toggled by setConnected.
   */
  private static final String ABOUT = "about-action";
  private static final String GUIDE = "guide-action";
  private static final String CONNECT = "connect-action";
  private static final String DISCONNECT = "disconnect-action";
  private static final String EXIT = "exit-action";

  /**
   * Card names used with layout.show.
   */
  private static final String WIZARD = "wizard";
  private static final String BLANK = "blank";
  
  private static final boolean debug=false;

  private Container content;
  private ExcelWizardDeck wizPanel;
  private JPanel blankPanel;
  private JPanel cards;
  private CardLayout layout;

  private DTSModuleConfig config;

  
  private static final String CONNECTED = "Connected";
  private static final String DISCONNECTED = "Disconnected";

  /**
   * Text is set only inside setConnectionStatus's Runnable, on the event thread.
   */
  JLabel connectedLabel;

  /**
   * Filled by getActions inside createMenuBar; getAction and setState need it filled first.
   */
  HashMap< String, Action> actionHash;


  /**
   * Constructor
   *
   */

  public ExcelWizard() {

    super(ExcelWizard.TITLE);
    try {
      // With debug false the system look and feel is used; a failure here is only printed.
      if (!debug) {
      UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    // These properties apply to the whole JVM, not only this frame.
    System.setProperty("org.xml.sax.driver", "org.apache.xerces.parsers.SAXParser");
    System.setProperty("java.encoding", "utf8");

    content = getContentPane();

    // The first deck gives the blank card its size and holds the WIZARD card until restart
    // replaces it.
    wizPanel = new ExcelWizardDeck(null,true
    );
    blankPanel = new JPanel();
    // Same preferred size as the deck, so the frame keeps its size when the cards switch.
    blankPanel.setPreferredSize(wizPanel.getPreferredSize());

    setJMenuBar(createMenuBar());

    //the layout manager handles the switching between the "disconnected" state
    //and the main panel
    layout = new CardLayout();
    cards = new JPanel(layout);
    cards.add(blankPanel,BLANK);
    cards.add(wizPanel,WIZARD);

    content.add(cards,BorderLayout.CENTER);
    // Starts disconnected: Connect enabled, Disconnect disabled, blank card shown.
    setConnected(false);

    content.add(createStatusPanel(), BorderLayout.SOUTH);

    // Closing disposes only this frame; nothing calls System.exit.
    addWindowListener(
        new WindowAdapter() {
          public void windowClosing(WindowEvent e) {
            dispose();
          }
        });

    config = ModuleConfigUtility.getDTSModuleConfig(CONFIG_FILE);
    // On a missing configuration the frame is still built; the null config is later passed to the
    // connection dialog.
    if(config==null) {
      System.out.println("ExcelWizard.unable to initialize configuration file");
      JOptionPane.showMessageDialog(this,
          "Unable to initialize configuration file.",
          "Excel Wizard Error",
          JOptionPane.ERROR_MESSAGE);
    }
  }

  /**
   * The status is read as soon as setVisible returns. Only CONNECT_OPTION yields a descriptor and
   * connection.
   */
  private void getConnection() {

    SwingUtilities.invokeLater(
        new Runnable() {
          public void run() {
            String desc = "";
            ServerConnection conn = null;
            DTSConnectionDialog dialog = new DTSConnectionDialog(ExcelWizard.this,config);
            dialog.setVisible(true);
            // status 1: the user connected
            if (dialog.getStatus() == DTSConnectionDialog.CONNECT_OPTION) {
              desc = dialog.getDescriptor();
              conn = dialog.getConnection();
            }
            dialog.dispose();
            // Cancelling leaves the label and cards as they were.
            if(conn == null) return; //user cancelled connect
            
            DTSQuery queryMgr = DTSAppManager.getQuery();

            try {
              // If the query manager rejects the connection, conn becomes null, so the status
              // below shows Disconnected.
              queryMgr.setConnection(conn);
            }
            catch (Exception e) {
              JOptionPane.showMessageDialog(
                ExcelWizard.this,
                "Unable to set connection.",
                "Connect Error",
                JOptionPane.ERROR_MESSAGE);
              e.printStackTrace();
              conn = null;
            }
            setConnectionStatus(conn != null, desc);
          }
        });

    }

  private JPanel createStatusPanel() {
    JPanel panel = new JPanel(new GridBagLayout());
    GridBagConstraints gbc = new GridBagConstraints();

    // Overrides getInsets(Insets) to always return fixed padding of 5 top and bottom and 7 on the
    // left.
    connectedLabel = new JLabel(DISCONNECTED) {
      public Insets getInsets(Insets i) {
        return new Insets(5,7,5,0);
      }
    };
    connectedLabel.setBorder(BorderFactory.createLoweredBevelBorder());

    gbc.weightx = 0.0;
    // This later assignment is the one in effect, so the label takes all spare width.
    gbc.weightx = 1.0;
    gbc.fill = GridBagConstraints.BOTH;
    gbc.ipadx = 15;
    gbc.gridx = 0;
    gbc.gridy = 0;
    panel.add(connectedLabel, gbc);

    return panel;
  }

  protected void getActions() {
    actionHash = new HashMap<String, Action>();

    actionHash.put(ABOUT, new AboutAction());
    actionHash.put(GUIDE, new GuideAction());
    actionHash.put(CONNECT, new ConnectAction());
    actionHash.put(DISCONNECT, new DisconnectAction());
    actionHash.put(EXIT, new ExitAction());
  }

  protected Action getAction(String name) {
    return actionHash.get(name);
  }

  /**
   * A null image skips the icon. A null action is only reported on the console.
   */
  protected void updateAction(Action action, String label, String image) {

    if (action != null) {
      if (image != null) {
        action.putValue(
          Action.SMALL_ICON,
          ExcelWizardDTSUtils.getIcon(this, image));
      }
      action.putValue(Action.NAME, label);
      action.putValue(Action.SHORT_DESCRIPTION, label);
    }
    else {
      System.out.println("null action:" + label);
    }
  }

  /**
   * Calls getActions first, so actionHash is filled before any getAction lookup.
   */
  protected JMenuBar createMenuBar() {
    JMenuBar bar = new JMenuBar();
    JMenu file = new JMenu("File");
    JMenu help = new JMenu("Help");

    bar.add(file);
    bar.add(help);

    getActions();

    file.add(getAction(CONNECT));
    file.add(getAction(DISCONNECT));
    file.addSeparator();
    file.add(getAction(EXIT));

    help.add(getAction(GUIDE));
    help.addSeparator();
    help.add(getAction(ABOUT));

    return bar;
  }

  public class GuideAction extends AbstractAction {
    public GuideAction() {
      super("Excel Wizard User Guide");
      updateAction(this, "Excel Wizard User Guide", "blank16.gif");
    }

    /** Action Listener */
    public void actionPerformed(ActionEvent ae) {
      // A null URL, such as an unresolved guide, makes the action do nothing.
      URL url = ExcelWizardMgr.getHelpURL(USER_GUIDE);
      if (url != null) {
        ShowHelp.showHelpPage(url);
      }
    }
  }

  public class AboutAction extends AbstractAction {
    public AboutAction() {
      super("About Excel Wizard");
      updateAction(this, "About Excel Wizard", "blank16.gif");
    }

    /** Action Listener */
    public void actionPerformed(ActionEvent ae) {

        JOptionPane.showMessageDialog(
          ExcelWizard.this,
          "      " + ExcelWizard.TITLE + " Version " + ExcelWizard.VERSION + "\n" + "Copyright (C) 2010 Example Software, Inc.",
          "About " + ExcelWizard.TITLE,
          JOptionPane.INFORMATION_MESSAGE);
    }
  }

  public class ExitAction extends AbstractAction {
    public ExitAction() {
      super("Exit");
      updateAction(this, "Exit", "blank16.gif");
    }

    /** Action Listener */
    public void actionPerformed(ActionEvent ae) {
      dispose();
    }
  }

  public class ConnectAction extends AbstractAction {
    public ConnectAction() {
      super("Connect");

      updateAction(this, "Connect", "connect16.gif");
    }

    /** Action Listener */
    public void actionPerformed(ActionEvent ae) {
      getConnection();
    }
  }

  public class DisconnectAction
    extends AbstractAction {
    public DisconnectAction() {
      super("Disconnect");
      updateAction(this, "Disconnect", "disconnect16.gif");
    }

    /** Action Listener */
    public void actionPerformed(ActionEvent ae) {
      // Only a Yes answer changes state; it resets the label and shows the blank card.
      if (JOptionPane.showConfirmDialog(
        ExcelWizard.this,
        "Disconnecting will terminate current wizard operation.\nAre you sure you want to continue?",
        "Confirm Disconnect Action",
        JOptionPane.YES_NO_OPTION,
        JOptionPane.WARNING_MESSAGE)
        == JOptionPane.YES_OPTION) {
        setConnectionStatus(false,"");
      }
    }
  }

  /**
   * Runs later on the event thread. Example: b true with mess "dev" shows "Connected to dev", and
   * an empty mess shows just "Connected".
   */
  private void setConnectionStatus(final boolean b, final String mess) {
    SwingUtilities.invokeLater(
        new Runnable() {
          public void run() {
            String str;
            if(b) {
              str = CONNECTED+(mess.equals("")?"": " to "+mess);
            } else {
              str = DISCONNECTED;
            }
            connectedLabel.setText(str);
            setConnected(b);
          }
        });
  } 
  
  /**
   * Connecting rebuilds the deck through restart; disconnecting only shows the blank card and
   * keeps the deck.
   */
  private void setConnected(boolean con) {
    if(con) {
      setState(CONNECT,false);
      setState(DISCONNECT,true);
      restart();
    } else {
      setState(CONNECT,true);
      setState(DISCONNECT,false);
      layout.show(cards,BLANK);
    }
    
    repaint();    
  }

  private void setState(String name, boolean state) {
    // An unknown name makes actionHash.get return null and throws here.
    actionHash.get(name).setEnabled(state);
  }




  /**
   * Every connect, and every action event from the deck, builds a fresh deck. The old deck is
   * removed first, so only one deck is held under the WIZARD name.
   */
  private void restart() {
    cards.remove(wizPanel);
    
    wizPanel = new ExcelWizardDeck(null,true
    );
    // Any action event from the deck, whatever its id, starts a new deck.
    wizPanel.addActionListener(
      new ActionListener() {
        public void actionPerformed(ActionEvent ae) {
          restart();
        }
      });
    cards.add(wizPanel,WIZARD);
    layout.show(cards,WIZARD);
    
    // Started after its card is shown.
    wizPanel.start();
    
  }

  /**
   * The main program
   *
   * @param arg - No arguments
   */
  public static void main(String[] arg) {
    // The frame is created on the event thread.
    SwingUtilities.invokeLater(
        new Runnable() {
          public void run() {
            showFrame();
          }
        });
  }

  private static void showFrame() {

    final ExcelWizard frame = new ExcelWizard();

    // The position is computed from the preferred size before pack, centred with an extra 50
    // pixels taken off the height.
    frame.setLocation(
        (Toolkit.getDefaultToolkit().getScreenSize().width
            - frame.getPreferredSize().width)
            / 2,
        (Toolkit.getDefaultToolkit().getScreenSize().height
            - frame.getPreferredSize().height
            - 50)
            / 2);

    frame.pack();
    frame.setVisible(true);

    // Deferred again so the frame is visible before the connection dialog opens.
    SwingUtilities.invokeLater(
      new Runnable() {
        public void run() {
          frame.getConnection();
        }
      });
  }
}
