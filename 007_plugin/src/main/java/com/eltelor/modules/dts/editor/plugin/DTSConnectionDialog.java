/*
 * Shows a modal dialog that collects host, port, instance, username and password, builds an EJB
 * server connection and tests it by installing it on the shared DTSAppManager query and listing
 * namespaces. On success it sets status to CONNECT_OPTION, passes the same parameters to
 * DTSAppManager, writes them to the optional DTSModuleConfig and hides itself. On any failure it
 * shows an error and stays open. The constructor prefills the fields from the config, and callers
 * read status and connection only after the blocking setVisible(true) returns, as
 * showDTSConnectionDialog does before disposing.
 */
package com.eltelor.modules.dts.editor.plugin;

import com.eltelor.apelonserver.client.ServerConnection;
import com.eltelor.apps.dts.editor.modules.DTSModuleConfig;
import com.eltelor.beans.dts.plugin.DTSAppManager;
import com.eltelor.dts.client.ServerConnectionEJB;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

/**
 * The <i>DTSConnectionDialog<i> class provides a dialog to logon
 * to an DTS Server.
 *
 */
public class DTSConnectionDialog extends JDialog implements ActionListener {
  
  /* Static Fields */
  
  public static final int CONNECT_OPTION = 1;
  /**
   * CANCEL_OPTION is the starting status, so closing the window reports cancel too, because only a
   * successful Connect changes the status.
   */
  public static final int CANCEL_OPTION = 2;
  
  /**
   * The same keys are read in loadConfig and written in updateConfig, so values saved after one
   * connect prefill the next dialog.
   */
  private static final String EJB_USER_PROPERTY = "ejbUser";
  private static final String EJB_PASSWORD_PROPERTY = "ejbPassword";  
  private static final String EJB_HOST_PROPERTY = "ejbHost";
  private static final String EJB_PORT_PROPERTY = "ejbPort";  
  private static final String EJB_INSTANCE_PROPERTY = "ejbInstance";
  
  /**
   * These action commands let actionPerformed tell the two buttons apart.
   */
  private static final String CONNECT = "connect";
  private static final String CANCEL = "cancel";
  
  /**
   * These are pixel margins on the outer edges of the grid: above the first row, below the last
   * row and on the far left and right.
   */
  private static final int topInset = 15;
  private static final int sideInset = 15;
  
  /* Instance Fields */
  
  private JTextField ejbHost;
  private JTextField ejbPort;
  private JTextField ejbInstance;  
  private JTextField ejbUser;
  private JPasswordField ejbPass;

  private JButton connectBtn;
  private JButton cancelBtn;

  /**
   * Starts as CANCEL_OPTION in the constructor and becomes CONNECT_OPTION only after
   * testConnection succeeds.
   */
  private int status;
  /**
   * Set on every Connect press, even when the test then fails, so it is meaningful only when
   * status is CONNECT_OPTION.
   */
  private ServerConnection conn;  
  /**
   * Built as host:instance:user, for example "h:i:u"; the port and password are left out.
   */
  private String descriptor;
  private DTSModuleConfig configProps;

	/* Constructors */

  public DTSConnectionDialog(JFrame owner) {      
    // A null config means nothing is prefilled, and updateConfig then saves nothing.
    this(owner, null);
  }
  
	public DTSConnectionDialog(Window owner, DTSModuleConfig config) {      
    // APPLICATION_MODAL makes setVisible(true) block until the dialog is hidden.
    super(owner, "Connect to DTS Server", ModalityType.APPLICATION_MODAL);

		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
    
    Container content = getContentPane();
    content.add(getEJBPanel(), BorderLayout.CENTER);

    this.status = CANCEL_OPTION;
    
		// pack must run before centering because getSize is zero until then. For example, with the
		// owner at x=100 and 800 wide and the dialog 400 wide, x = 100 + (800 - 400) / 2 = 300.
		pack();
    
    if(owner != null) {
      int x = owner.getLocation().x + (owner.getSize().width - getSize().width) / 2;
      int y = owner.getLocation().y + (owner.getSize().height - getSize().height) / 2;
      setLocation(x, y);
    }
        
    // Enter triggers Connect. This must follow getEJBPanel, which creates connectBtn through
    // getButtonPanel.
    getRootPane().setDefaultButton(connectBtn);

    //
    // use config props to initialize default values
    //
    this.configProps = config;

    // loadConfig needs the text fields, so it runs only after the panel has been built.
    if(this.configProps != null) {
      loadConfig();
    }
	}	
  
	/* Access Methods */

  /**
   * Get dialog status.
   */
  public int getStatus() {
    return this.status;
  }

  /**
   * Get connection.
   */
  public ServerConnection getConnection() {
    return this.conn;
  }

  /**
   * Get connection descriptor.
   */
  public String getDescriptor() {
    return this.descriptor;
  }  
  
  /**
   * Get EJB server user.
   */
  public String getEJBUser() { 
    return this.ejbUser.getText();
  }

  /**
   * Get EJB server password.
   */  
  public String getEJBPassword() {
    return this.ejbPass.getText();
  }

  /**
   * Get EJB server host.
   */  
  public String getEJBHost() { 
    return this.ejbHost.getText();
  }

  /**
   * Get EJB server port.
   */  
  public int getEJBPort() {
    // Integer.parseInt throws NumberFormatException for an empty or non-numeric port.
    return Integer.parseInt(this.ejbPort.getText());
  }

  /**
   * Get EJB server instance.
   */  
  public String getEJBInstance() {
    return this.ejbInstance.getText();
  }
    
  /* Private Methods */

  private JPanel getEJBPanel() {
    JPanel mainPanel = new JPanel(new BorderLayout());

    JPanel panel = new JPanel();
    GridBagLayout gb = new GridBagLayout();
    panel.setLayout(gb);    
    GridBagConstraints gc = new GridBagConstraints();

    gc.anchor = GridBagConstraints.CENTER;
    gc.fill = GridBagConstraints.BOTH;
    gc.gridwidth = 1;
    gc.gridheight = 1;
    gc.gridx = 0;
    gc.gridy = 0;
    gc.weightx = 0;

    //
    // column 1
    //
    gc.insets = new Insets(topInset, sideInset, 0, 5);
    // The first row gets topInset above it and the last row (Password) gets topInset below it; the
    // rows between are 5 pixels apart.
    panel.add(new JLabel("Host: ", SwingConstants.RIGHT), gc);

    gc.gridy++;
    gc.insets = new Insets(5, sideInset, 0, 5);
    panel.add(new JLabel("Port: ", SwingConstants.RIGHT), gc);
    
    gc.gridy++;
    panel.add(new JLabel("Instance: ", SwingConstants.RIGHT), gc);

    gc.gridy++;
    panel.add(new JLabel("Username: ", SwingConstants.RIGHT), gc);
    
    gc.gridy++;
    gc.insets = new Insets(5, sideInset, topInset, 5);
    panel.add(new JLabel("Password: ", SwingConstants.RIGHT), gc);    
        
    //
    // column 2
    //
    gc.gridx++;
    gc.gridy=0;
    // weightx 1 here and 0 for the labels means all extra width goes to the text fields.
    gc.weightx = 1;
    gc.insets = new Insets(topInset, 5, 0, sideInset);
    this.ejbHost = new JTextField(15);
    panel.add(this.ejbHost, gc);

    gc.gridy++;
    gc.insets = new Insets(5, 5, 0, sideInset);
    this.ejbPort = new JTextField(15);
    panel.add(this.ejbPort, gc);
    
    gc.gridy++;
    gc.insets = new Insets(5, 5, 0, sideInset);
    this.ejbInstance = new JTextField(15);
    panel.add(this.ejbInstance, gc);    

    gc.gridy++;
    this.ejbUser = new JTextField(15);
    panel.add(this.ejbUser, gc);
    
    gc.gridy++;
    gc.insets = new Insets(5, 5, topInset, sideInset);    
    this.ejbPass = new JPasswordField(15);
    // Gives the password field the same font as the username field.
    this.ejbPass.setFont(this.ejbUser.getFont());
    panel.add(this.ejbPass, gc);
    
    mainPanel.add(panel, BorderLayout.CENTER);
    mainPanel.add(getButtonPanel(), BorderLayout.PAGE_END);

    // Fixes the width at 400 while keeping the height the layout computes.
    mainPanel.setPreferredSize(
      new Dimension(400, mainPanel.getPreferredSize().height)
    );
    
    return mainPanel;
  }

  private JPanel getButtonPanel() {
    JPanel panel = new JPanel();
		this.connectBtn = new JButton("Connect");
		this.connectBtn.setActionCommand(CONNECT);
		this.connectBtn.addActionListener(this);
		panel.add(this.connectBtn);

		this.cancelBtn = new JButton("Cancel");
		this.cancelBtn.setActionCommand(CANCEL);
		this.cancelBtn.addActionListener(this);
		panel.add(this.cancelBtn);    

    return panel;
  }

  /**
   * Implement ActionListener interface.
   */
  public void actionPerformed(ActionEvent ae) {
    // The cast relies on only the two buttons being registered with this listener.
    String cmd = ((JButton)ae.getSource()).getActionCommand();

    // Any command other than CANCEL is handled as a connect attempt.
    if(cmd.equals(CANCEL)) {
      this.status = CANCEL_OPTION;
      setVisible(false);
    }
    else {
      try {
        // The descriptor is set before the connection is tried, so it changes even when the
        // attempt fails.
        this.descriptor =
          this.ejbHost.getText() + ":" +
          this.ejbInstance.getText() + ":" + 
          this.ejbUser.getText();

        // A bad port makes parseInt throw here; the catch below shows the message and the dialog
        // stays open.
        this.conn = new ServerConnectionEJB(
          this.ejbHost.getText(),
          Integer.parseInt(this.ejbPort.getText()),
          this.ejbInstance.getText(),
          this.ejbUser.getText(),
          this.ejbPass.getText()
        );

        // testConnection swaps the shared query's connection and leaves the new one installed only
        // if the probe succeeds.
        if(testConnection(this.conn) == true) {
          this.status = CONNECT_OPTION;
          // The fields are read again here rather than reused, which gives the same values since
          // the modal dialog is still on screen.
          DTSAppManager.setConnectionParameters(
            this.ejbHost.getText(),
            Integer.parseInt(this.ejbPort.getText()),
            this.ejbInstance.getText(),
            this.ejbUser.getText(),
            this.ejbPass.getText()
          );
          // A failed save still ends in CONNECT_OPTION and closes the dialog; only an error
          // message is added.
          if(updateConfig() == false) {
            JOptionPane.showMessageDialog(
              this, "Error saving connection parameters.",
              "Connect Error",
              JOptionPane.ERROR_MESSAGE
            );
          }
          setVisible(false);
        }
        else {
          JOptionPane.showMessageDialog(
            this, "Unable to connect to server.",
            "Connect Error",
            JOptionPane.ERROR_MESSAGE
          );
        }
      }
      catch(Exception e) {
        // This catches parse errors and connection-construction errors alike; status is unchanged
        // and the dialog stays visible.
        e.printStackTrace();
        JOptionPane.showMessageDialog(
          this,
          "Unable to create connection:\n" + e.getMessage(),
          "Connect Error",
          JOptionPane.ERROR_MESSAGE
        );
      }
    }
  }

  private boolean testConnection(ServerConnection conn) {
    // The previous connection is kept so that a failed probe can restore it on the shared query.
    ServerConnection previous = DTSAppManager.getQuery().getConnection();
    try {
      DTSAppManager.getQuery().setConnection(conn);
      // Listing namespaces is the probe: any exception counts as failure, and a normal return
      // counts as success.
      DTSAppManager.getQuery().getNamespaceQuery().getNamespaces();
      return true;
    }
    catch(Exception e) {
      DTSAppManager.getQuery().setConnection(previous);
      return false;
    }
  }

  /**
   * Returns "" for a missing config or key, so loadConfig never passes null to setText.
   */
  private String getProperty(String name) {
    if(this.configProps == null) {
      return "";
    }

    String value = this.configProps.getProperty(name);

    if(value == null) {
      return "";
    }

    return value;
  }
  
  private void setProperty(String key, String value) {
    if(this.configProps != null) {
      this.configProps.storeProperty(key, value);
    }
  }  

  private void loadConfig() {
    this.ejbHost.setText(getProperty(EJB_HOST_PROPERTY));
    this.ejbPort.setText(getProperty(EJB_PORT_PROPERTY));
    this.ejbInstance.setText(getProperty(EJB_INSTANCE_PROPERTY));        
    this.ejbUser.setText(getProperty(EJB_USER_PROPERTY));
    this.ejbPass.setText(getProperty(EJB_PASSWORD_PROPERTY));
  }

  /**
   * setProperty does nothing without a config, and the method reports true because there is
   * nothing to save.
   */
  private boolean updateConfig() {
    setProperty(EJB_HOST_PROPERTY, this.ejbHost.getText());
    setProperty(EJB_PORT_PROPERTY, this.ejbPort.getText());
    setProperty(EJB_INSTANCE_PROPERTY, this.ejbInstance.getText());        
    setProperty(EJB_USER_PROPERTY, this.ejbUser.getText());
    setProperty(EJB_PASSWORD_PROPERTY, this.ejbPass.getText());

    if(this.configProps == null) {
      return true;
    }
    try {
      // The values are only staged by setProperty; this call persists them, and an exception turns
      // into false.
      this.configProps.saveProperties();
      return true;
    }
    catch(Exception e) {
      System.out.println("Error saving connection parameters");
      e.printStackTrace();
      return false;
    }
  }

  /* Static Methods */
  
  /**
   * Shows DTS connection modal dialog.
   */
  public static ServerConnection showDTSConnectionDialog(JFrame owner) {
    // Passing a null config means no prefill and no saving.
    return DTSConnectionDialog.showDTSConnectionDialog(owner, null);
  }

  /**
   * Shows DTS connection modal dialog.
   */
  public static ServerConnection showDTSConnectionDialog(
    JFrame owner, DTSModuleConfig config) {

    ServerConnection conn = null;

    DTSConnectionDialog dialog = new DTSConnectionDialog(owner, config);
    dialog.setVisible(true);

    // The status is checked right after the modal setVisible returns, so a connection from a
    // failed attempt is never returned.
    if(dialog.status == CONNECT_OPTION) {
      conn = dialog.conn;
    }
    
    // Disposing here is safe because the fields needed were already copied into local variables.
    dialog.dispose();    
    
    return conn;
  }  
}
