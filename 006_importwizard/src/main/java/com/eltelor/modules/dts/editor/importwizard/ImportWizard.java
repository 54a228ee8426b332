/*
 * Builds the standalone Swing frame that hosts the import wizard: a CardLayout switches between a
 * blank card and the wizard deck, a File/Help menu bar is built from a map of actions keyed by
 * command strings, and a status label at the bottom shows the connection state. On startup, main
 * schedules showFrame on the event thread, which builds, positions and shows the frame, then
 * queues getConnection. getConnection runs the connection dialog and hands the chosen server
 * connection to the shared DTSQuery. setConnectionStatus then updates the label and calls
 * setConnected, which toggles Connect/Disconnect and either starts a fresh deck or shows the blank
 * card. The actions map must exist before setConnected runs, because setState looks actions up in
 * it.
 */
package com.eltelor.modules.dts.editor.importwizard;

import com.eltelor.apelonserver.client.ServerConnection;
import com.eltelor.apps.dts.editor.modules.DTSModuleConfig;
import com.eltelor.beans.dts.plugin.DTSAppManager;
import com.eltelor.dts.client.DTSQuery;
import com.eltelor.modules.dts.editor.plugin.AbstractModuleManager;
import com.eltelor.modules.dts.editor.plugin.DTSConnectionDialog;
import com.eltelor.modules.dts.editor.plugin.ModuleConfigUtility;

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
import java.io.File;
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
 * ImportWizard is the executeable wizard.  All other classes are in the library.
 *
 */
public class ImportWizard extends JFrame {
    
    // shared with other classes in the package
    static final String TITLE = "Import Wizard";
    static final String VERSION = "4.9";
    static final int YEAR = 2026;
    static final String USER_GUIDE = "importwizarduserguide.htm";
    /**
     * Relative path, so it resolves against the working directory; the constructor creates its
     * parent folder before loading the configuration.
     */
    static final String CONFIG_NAME
        = "importwizard" + File.separator + "importwizardconfig.xml";
    static final String CONFIG_COMMENT = "Import Wizard Configuration File";
    
    // Action commands
    private static final String ABOUT = "about-action";
    /**
     * These strings are the keys of actionHash; createMenuBar and setState both look actions up by
     * them.
     */
    private static final String GUIDE = "guide-action";
    private static final String CONNECT = "connect-action";
    private static final String DISCONNECT = "disconnect-action";
    private static final String EXIT = "exit-action";
    
    // panels (cards)
    private static final String WIZARD = "wizard";
    /**
     * The BLANK card is shown while disconnected; the WIZARD card holds whichever deck restart
     * built last.
     */
    private static final String BLANK = "blank";
    
    private static final boolean debug = false;
    private Container content;
    /**
     * Replaced by a new deck on every restart, so other code should not keep a reference to an old
     * one.
     */
    private ImportWizardDeck wizPanel;
    private JPanel blankPanel;
    private JPanel cards;
    private CardLayout layout;
    /**
     * Loaded at the end of the constructor and passed to each connection dialog.
     */
    private DTSModuleConfig config;
    
    private static final String CONNECTED = "Connected";
    private static final String DISCONNECTED = "Disconnected";
    /**
     * Created in createStatusPanel; its text is changed only by setConnectionStatus.
     */
    JLabel connectedLabel;

    /**
     * Filled by getActions, which is called from createMenuBar; getAction returns null for any id
     * not put here.
     */
    HashMap<String, Action> actionHash;
    
    /**
     * ImportWizard Constructor
     */
    public ImportWizard() {
        super(TITLE);
        try {
            // If the system look and feel cannot be set, the trace is printed and the default look
            // and feel stays.
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch(Exception e) {
            e.printStackTrace();
        }
        // Both properties are set before any deck or config is built, so later XML parsing in this
        // process sees them.
        System.setProperty("org.xml.sax.driver", "org.apache.xerces.parsers.SAXParser");
        System.setProperty("java.encoding", "utf8");
        content = this.getContentPane();
        // This first deck gets no action listener and is never started; it fills the WIZARD card
        // and supplies the preferred size for the blank card.
        wizPanel = new ImportWizardDeck(null, true);
        blankPanel = new JPanel();
        // Giving the blank card the deck's preferred size keeps the frame the same size when the
        // cards switch.
        blankPanel.setPreferredSize(wizPanel.getPreferredSize());
        // Must come before setConnected below: createMenuBar fills actionHash, and setState would
        // throw a NullPointerException on a missing map.
        setJMenuBar(createMenuBar());
        layout = new CardLayout();
        cards = new JPanel(layout);
        cards.add(blankPanel, BLANK);
        cards.add(wizPanel, WIZARD);
        content.add(cards, BorderLayout.CENTER);
        // Starts disconnected, so Connect is enabled, Disconnect is disabled and the blank card is
        // showing.
        setConnected(false);
        content.add(createStatusPanel(), BorderLayout.SOUTH);

        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                dispose();
            }
        });
        // Creates the configuration folder so that ModuleConfigUtility can read or write the file
        // inside it.
        new File(CONFIG_NAME).getParentFile().mkdirs();
        config = ModuleConfigUtility.getDTSModuleConfig(CONFIG_NAME);
    }
    
    /**
     *  getConnection
     */
    private void getConnection() {
        // Queued on the event thread, so the dialog opens after the current event, or after the
        // frame is shown, has finished.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                String desc = "";
                String user = "";
                ServerConnection conn = null;
                DTSConnectionDialog dialog
                    = new DTSConnectionDialog(ImportWizard.this, config);
                dialog.setVisible(true);
                // The descriptor, connection and user are read only when the dialog reports
                // CONNECT_OPTION; any other result leaves conn null.
                if (dialog.getStatus() == DTSConnectionDialog.CONNECT_OPTION) {
                    desc = dialog.getDescriptor();
                    conn = dialog.getConnection();
                    user = dialog.getEJBUser();
                }
                dialog.dispose();
                // Cancelling or getting no connection returns here and leaves the current status,
                // cards and deck unchanged.
                if (conn == null) {
                    return;
                }
                // set connection
                DTSQuery queryMgr = DTSAppManager.getQuery();
                try {
                    queryMgr.setConnection(conn);
                } catch(Exception e) {
                    JOptionPane.showMessageDialog(ImportWizard.this,
                        "Unable to set connection.",
                        "Connect Error",
                        JOptionPane.ERROR_MESSAGE);
                    e.printStackTrace();
                    // Clearing conn makes the call below report Disconnected after a failed
                    // setConnection.
                    conn = null;
                }
                setConnectionStatus((conn != null), desc);
                // The user attribute is stored even when setting the connection failed.
                DTSAppManager.setAttribute("dts.user", user);
            }
        });
    }

    /**
     * Constructs Gui components on the bottom of the parent window.
     * Displays current server connection status.
     *
     * @return JPanel containing status
     */
    private JPanel createStatusPanel() {
      // Uses a single grid cell; weightx 1.0 with fill BOTH stretches the label across the whole
      // bottom edge.
      JPanel panel = new JPanel(new GridBagLayout());
      GridBagConstraints gbc = new GridBagConstraints();

      // connection status
      connectedLabel = new JLabel(DISCONNECTED) {
            @Override
            public Insets getInsets(Insets insets) {
                // Ignores the passed Insets and always returns fixed padding of 5 top, 7 left, 5
                // bottom and 0 right.
                return new Insets(5, 7, 5, 0);
            }
        };
        connectedLabel.setBorder(BorderFactory.createLoweredBevelBorder());
  
        gbc.weightx = 1.0;
        gbc.fill = GridBagConstraints.BOTH;
        // Sets widths in pixels and not as a %
        gbc.ipadx = 15;

        gbc.gridx = 0;
        gbc.gridy = 0;
        panel.add(connectedLabel, gbc);

        return panel;
    }

    // --- Action code below

    /**
     * Initializes the <code>HashMap</code> of default actions.
     */
    protected void getActions() {
        // Each call builds a new map, so any actions created earlier are no longer reachable
        // through getAction.
        actionHash = new HashMap<String, Action>();
        actionHash.put(ABOUT, new AboutAction());
        actionHash.put(GUIDE, new GuideAction());
        actionHash.put(CONNECT, new ConnectAction());
        actionHash.put(DISCONNECT, new DisconnectAction());
        actionHash.put(EXIT, new ExitAction());
    }

    /**
     * Returns the default action for the given id
     *
     * @return default action for the given id
     * @see #getActions
     */
    protected Action getAction(String id) {
        // Returns null for an unknown id; setState passes that straight on, so an unknown name
        // would throw there.
        return (actionHash.get(id));
    }

    /**
     * Sets icon, name and tooltip of an <code>Action</code>.
     */
    protected void updateAction(Action action, 
        String property, 
        String value)
    {
        // A null action is only logged to standard output; otherwise the icon is set only when an
        // icon file name is given, and name and tooltip both get the same text.
        if (action != null) {
            if (value != null) {
                action.putValue(Action.SMALL_ICON, 
                    AbstractModuleManager.getIconResource(this, value));
            }
            action.putValue(Action.NAME, property);
            action.putValue(Action.SHORT_DESCRIPTION, property);
        }
        else {
            System.out.println(new StringBuilder("null action:").append(property).toString());            
        }
    }

    /**
     * Creates menu bar for main application frame.
     *
     * @return menu bar constructed with menus and items
     */
    protected JMenuBar createMenuBar() {

        JMenuBar mb = new JMenuBar();
        JMenu file = new JMenu("File");
        JMenu help = new JMenu("Help");

        mb.add(file);
        mb.add(help);

        // Fills actionHash before the menus below ask for actions; the same action objects are
        // later enabled and disabled by setState.
        getActions();

        file.add(getAction(CONNECT));
        file.add(getAction(DISCONNECT));
        file.addSeparator();
        file.add(getAction(EXIT));
        help.add(getAction(GUIDE));
        help.addSeparator();
        help.add(getAction(ABOUT));
        return mb;
    }  

    // --- Menu action classes ----------------------------------------------

    /**
     * Displays ImportWizard help in user's browser.
     */
    public class GuideAction extends AbstractAction {
        public GuideAction() {
            super("Import Wizard User Guide");
            updateAction(this, "Import Wizard User Guide", "blank16.gif");
        }
        public void actionPerformed(ActionEvent ae) {
            // A null URL means the help page could not be located, and the menu item then does
            // nothing.
            URL url = ImportWizardMgr.getHelpURL(USER_GUIDE); 
            if (url != null) {
                // the plug-in's ShowHelp also opens the page outside Windows
                com.eltelor.modules.dts.editor.plugin.ShowHelp.showHelpPage(url);
            }
        }
    }

    /**
     * Shows about dialog.
     */
    public class AboutAction extends AbstractAction {
        public AboutAction() {
            super("About Import Wizard");
            updateAction(this, "About Import Wizard", "blank16.gif");
        }
        public void actionPerformed(ActionEvent ae) {
              JOptionPane.showMessageDialog(ImportWizard.this,
              "      "+TITLE+" Version "+VERSION+"\n"
                  +"Copyright (C) 2010 Sample Software, Inc.",
              "About "+TITLE,
              JOptionPane.INFORMATION_MESSAGE);
      }
    }

    /**
     * Program exit.
     * Dispose of frame.
     */
    public class ExitAction extends AbstractAction {
        public ExitAction() {
            super("Exit");
            updateAction(this, "Exit", "blank16.gif");
        }
        public void actionPerformed(ActionEvent ae) {
            // Has the same effect as closing the window: the frame is disposed, with no explicit
            // System.exit.
            dispose();
        }
    }

    /**
     * ConnectAction:
     * Invoked when connection is desired.
     */
    public class ConnectAction extends AbstractAction {
        public ConnectAction() {
            super("Connect");
            updateAction(this, "Connect", "connect16.gif");
        }

        public void actionPerformed(ActionEvent ae) {
            // show connect dialog
            getConnection();
        }
    }

    /**
     * Disconnects Container from the server.
     * Disconnected option only enabled when connected to server.
     */
    public class DisconnectAction extends AbstractAction {
        public DisconnectAction() {
            super("Disconnect");
            updateAction(this, "Disconnect", "disconnect16.gif");
        }
        public void actionPerformed(ActionEvent ae) {
            int response = 
                JOptionPane.showConfirmDialog(ImportWizard.this,
                "Disconnecting will terminate current wizard operation.\n"
                +"Are you sure you want to continue?",
                "Confirm Disconnect Action",
                JOptionPane.YES_NO_OPTION,
                JOptionPane.WARNING_MESSAGE);
            // Only YES changes anything, and only the label, menu states and card are changed
            // through setConnectionStatus.
            if (response == JOptionPane.YES_OPTION) {
                setConnectionStatus(false, "");
            }
        }
    }

    /**
     * Set connection status on the event thread
     * and update status panel.
     */
    private void setConnectionStatus(final boolean b, final String mess) {
        // Posting to the event thread keeps the label, action and card changes in Swing order
        // after any pending events.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                String str;
                if (b == true) { // connected
                    // For example, mess "srv" gives "Connected to srv", while an empty mess gives
                    // just "Connected".
                    str = CONNECTED
                        +(mess.equals("") ? "" : " to "+mess);
                } else {
                    str = DISCONNECTED;
                }
                connectedLabel.setText(str);
                setConnected(b);
            }
        });
    }

    /**
     * setConnected
     */
    private void setConnected(boolean con) {
        // Connecting always starts a fresh deck through restart, so each connection begins a new
        // wizard run.
        if (con == true) {
            setState(CONNECT, false);
            setState(DISCONNECT, true);
            restart();
        } else {
            setState(CONNECT, true);
            setState(DISCONNECT, false);
            // The old deck stays in the cards panel but hidden; the next connect replaces it.
            layout.show(cards, BLANK);
        }
        repaint();
    }

    /**
     * setState
     */
    private void setState(String name, boolean state) {
        // Relies on the action having been registered by getActions.
        getAction(name).setEnabled(state);
    }

    /**
     * restart
     */
    private void restart() {
        // Each run uses a new deck; the listener added below calls restart again, so any action
        // event from the deck starts over with a new deck.
        cards.remove(wizPanel);
        wizPanel = new ImportWizardDeck(null, true);

        wizPanel.addActionListener(
            new ActionListener() {
                public void actionPerformed(ActionEvent ae) {
                    restart();
                }
            }
        );
        // The old deck was removed above, so the cards panel holds only the newest deck.
        cards.add(wizPanel, WIZARD);
        layout.show(cards, WIZARD);
        // The deck opens at its "start" panel.
        wizPanel.start();
    }
    
    /**
     * Create the GUI and show it.  For thread safety,
     * call from the event-dispatching thread.
     */
    private static void showFrame() {
        //Create and set up the window.
        final ImportWizard importer = new ImportWizard();       
        //Dimension of the top-level window
        importer.setLocation((Toolkit.getDefaultToolkit().getScreenSize().width - importer.getPreferredSize().width) / 2,
            (Toolkit.getDefaultToolkit().getScreenSize().height - importer.getPreferredSize().height - 50) / 2);
        //Display the window.
        importer.pack();
        // The location set above is computed from the preferred size before pack and sits 25
        // pixels above true center; for example, a screen 1080 high and a frame 430 high give y =
        // (1080 - 430 - 50) / 2 = 300 instead of 325.
        importer.setVisible(true);
        //connect
        SwingUtilities.invokeLater(new Runnable() {
          public void run() {
            // Queued again, so the connection dialog appears only after the frame has been shown.
            importer.getConnection();
          }
        });
    }

    /**
     * Create and show the GUI.
     * Use static invokeLater to display frame from the event thread.
     *
     * @param args standard java sytax. no args used.
     */
    public static void main(String[] args) {
        /**
         * Required by SwingUtilities.invokeLater(Runnable) to display frame.
         * Implements Runnable.
         */
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                // All frame construction happens inside showFrame on the event-dispatch thread.
                showFrame();
            }
        });
    }

}
