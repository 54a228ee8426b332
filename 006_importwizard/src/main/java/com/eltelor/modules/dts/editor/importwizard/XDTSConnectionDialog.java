/*
 * Runs a modal Swing dialog that collects settings for one of three kinds of DTS server connection
 * (plain socket, secure socket, JDBC), each on its own tab, and returns a working
 * ServerConnection. When Connect is pressed, the selected tab's fields build a connection, which
 * is then tested by installing it on DTSAppManager's shared query and listing namespaces. An
 * optional Properties object fills every field and picks the starting tab when the dialog is
 * built. After a successful test, only the connected tab's values are written back to it. The
 * static showDTSConnectionDialog helpers block until the dialog hides, then return the connection,
 * or null if the user did not connect.
 */
package com.eltelor.modules.dts.editor.importwizard;

import com.eltelor.apelonserver.client.ServerConnection;
import com.eltelor.apelonserver.client.ServerConnectionJDBC;
import com.eltelor.apelonserver.client.ServerConnectionSecureSocket;
import com.eltelor.apelonserver.client.ServerConnectionSocket;
import com.eltelor.beans.dts.plugin.DTSAppManager;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

public class XDTSConnectionDialog extends JDialog implements ActionListener {

	/** Return code for connect option. */
	public static final int CONNECT_OPTION = 1;

	/** Return code for cancel option. */
	public static final int CANCEL_OPTION = 2;
	
	// CONFIG PROPERTY KEYS
	
	private static final String SOCKET_HOST_PROPERTY = "socketHost";
	private static final String SOCKET_PORT_PROPERTY = "socketPort";
	private static final String SECURE_HOST_PROPERTY = "secureHost";
	private static final String SECURE_PORT_PROPERTY = "securePort";
	private static final String SECURE_USER_PROPERTY = "secureUser";
	private static final String SECURE_PASSWORD_PROPERTY = "securePassword";
	private static final String JDBC_HOST_PROPERTY = "jdbcHost";
	private static final String JDBC_PORT_PROPERTY = "jdbcPort";
	private static final String JDBC_USER_PROPERTY = "jdbcUser";
	private static final String JDBC_PASSWORD_PROPERTY = "jdbcPassword";
	private static final String JDBC_DBNAME_PROPERTY = "jdbcDBName";
	/**
	 * Stores a tab title from TITLES rather than an index, so loadConfig matches it by string.
	 */
	private static final String CONNECTION_TYPE_PROPERTY = "connection";

	// ACTION COMMANDS
	
	private static final String CONNECT = "connect";
	private static final String CANCEL = "cancel";
	
	// TYPES OF CONNECTIONS
	
	private static final int SOCKET = 0;
	private static final int SECURE = 1;
	private static final int JDBC = 2;
	
	// @see SOCKET, SECURE, JDBC
	
	private static final String[] TITLES = { "Socket", "Secure Socket", "JDBC" };
	
	// SPACING
	
	private static final int topInset = 15;
	private static final int sideInset = 30;

	// INSTANCE VARIABLES
	
	private JTextField socketHost;
	private JTextField socketPort;
	private JTextField secureHost;
	private JTextField securePort;
	private JTextField secureUser;
	private JTextField jdbcHost;
	private JTextField jdbcPort;
	private JTextField jdbcUser;
	private JTextField jdbcDBName;
	private JPasswordField securePass;
	private JPasswordField jdbcPass;
	
	/**
	 * Holds CONNECT_OPTION only after a connection has passed testConnection; every other way of
	 * leaving the dialog leaves CANCEL_OPTION.
	 */
	private int status;
	
	private JTabbedPane tabPane;
	
	// return values
	
	private ServerConnection conn;
	/**
	 * Set before the connection is built and tested, so it can hold text from a failed attempt;
	 * socket and JDBC use the host, secure uses "host:user".
	 */
	private String descriptor;
	
	// visual initialization properties
	
	private Properties configProps;

	public XDTSConnectionDialog (JFrame owner) {
		this(owner, null);
	}
	
	public XDTSConnectionDialog (JFrame owner, Properties props) {
		super(owner, "Connect to DTS Server", true);
		
		// Closing from the window frame skips actionPerformed, so status keeps its initial
		// CANCEL_OPTION.
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		
		// set up content pane
		
		Container content = getContentPane();

		
		tabPane = new JTabbedPane();
		
		// one tab per connection type
		
		tabPane.add(getSocketPanel(), TITLES[SOCKET], SOCKET);
		tabPane.add(getSecurePanel(), TITLES[SECURE], SECURE);
		tabPane.add(getJDBCPanel(), TITLES[JDBC], JDBC);
		
		// add tab pane

		content.add(tabPane, BorderLayout.CENTER);
		
		// Cancel is the default, so any exit other than a successful connect reads as cancelled.
		status = CANCEL_OPTION;
		
		// Packing first gives getSize the real dialog size needed for centering.
		pack();
		
		// center dialog on owner
		if (owner != null) {
			// Offsets the dialog by half the size difference; for example, an owner at x=100 that
			// is 800 wide and a dialog 300 wide give x = 100 + 250 = 350.
			int x = owner.getLocation().x + (owner.getSize().width - getSize().width) / 2;
			int y = owner.getLocation().y + (owner.getSize().height - getSize().height) / 2;
			setLocation(x, y);
		}
		
		// Loading runs after every panel is built because it writes into their text fields, and
		// its return value picks the starting tab.
		configProps = props;
		
		if (configProps != null) {
			tabPane.setSelectedIndex(loadConfig());
		}
	}
	
	public int getStatus() {
		return status;
	}

	public ServerConnection getConnection() {
		return conn;
	}
	
	public String getDescriptor() {
		return descriptor;
	}
	
	/**
	 * Lays out labels in column 0 and text fields in column 1, and addButtons puts the buttons in
	 * column 2.
	 */
	private JPanel getSocketPanel() {
		JPanel panel = new JPanel();
		GridBagLayout gb = new GridBagLayout();
		panel.setLayout(gb);
		GridBagConstraints gc = new GridBagConstraints();
		
		gc.anchor = GridBagConstraints.CENTER;
		gc.fill = GridBagConstraints.BOTH;
		
		gc.gridwidth = 1;
		gc.gridheight = 1;
		
		gc.gridx = 0; gc.gridy = 0;
		gc.weightx = 0;
		gc.insets = new Insets(topInset, sideInset, 0, 5);
		panel.add(new JLabel("Host: ", JLabel.RIGHT), gc);
		gc.gridy++;		
		gc.insets = new Insets(5, sideInset, 0, 5);
		panel.add(new JLabel("Port: ", JLabel.RIGHT), gc);
		gc.gridx++; gc.gridy = 0;
		gc.insets = new Insets(topInset, 5, 0, 5);
		socketHost = new JTextField(15);
		panel.add(socketHost, gc);
		gc.gridy++;
		gc.insets = new Insets(5, 5, 0, 5);		
		socketPort = new JTextField(15);
		panel.add(socketPort, gc);
		
		gc.gridy++; gc.gridwidth = 2;
		gc.insets = new Insets(5, 5, topInset, sideInset);
		addButtons(panel, gc);

		return panel;
	}

	private JPanel getSecurePanel() {
		JPanel panel = new JPanel();
		GridBagLayout gb = new GridBagLayout();
		panel.setLayout(gb);
		GridBagConstraints gc = new GridBagConstraints();
		
		gc.anchor = GridBagConstraints.CENTER;
		gc.fill = GridBagConstraints.BOTH;
		
		gc.gridwidth = 1;
		gc.gridheight = 1;
		
		gc.gridx = 0; gc.gridy = 0;
		gc.weightx = 0;
		gc.insets = new Insets(topInset, sideInset, 0, 5);
		panel.add(new JLabel("Host: ", JLabel.RIGHT), gc);
		gc.gridy++;		
		gc.insets = new Insets(5, sideInset, 0, 5);
		panel.add(new JLabel("Port: ", JLabel.RIGHT), gc);
		gc.gridy++;
		panel.add(new JLabel("Username: ", JLabel.RIGHT), gc);
		gc.gridy++;
		gc.insets = new Insets(5, sideInset, topInset, 5);
		panel.add(new JLabel("Password: ", JLabel.RIGHT), gc);
		gc.gridx++; gc.gridy = 0;
		gc.insets = new Insets(topInset, 5, 0, 5);
		secureHost = new JTextField(15);
		panel.add(secureHost, gc);
		gc.gridy++;		
		gc.insets = new Insets(5, 5, 0, 5);
		securePort = new JTextField(15);
		panel.add(securePort, gc);
		gc.gridy++;
		secureUser = new JTextField(15);
		panel.add(secureUser, gc);
		gc.gridy++;
		gc.insets = new Insets(5, 5, topInset, 5);
		securePass = new JPasswordField(15);
		// Gives the password field the same font as the plain text fields.
		securePass.setFont(secureUser.getFont());
		panel.add(securePass, gc);

		addButtons(panel, gc);

		return panel;
	}
	
	private JPanel getJDBCPanel() {
		JPanel panel = new JPanel();
		GridBagLayout gb = new GridBagLayout();
		panel.setLayout(gb);
		GridBagConstraints gc = new GridBagConstraints();
		
		gc.anchor = GridBagConstraints.CENTER;
		gc.fill = GridBagConstraints.BOTH;
		
		gc.gridwidth = 1;
		gc.gridheight = 1;
		
		gc.gridx = 0; gc.gridy = 0;
		gc.weightx = 0;
		gc.insets = new Insets(topInset, sideInset, 0, 5);
		panel.add(new JLabel("Username: ", JLabel.RIGHT), gc);
		gc.gridy++;		
		gc.insets = new Insets(5, sideInset, 0, 5);
		panel.add(new JLabel("Password: ", JLabel.RIGHT), gc);
		gc.gridy++;
		panel.add(new JLabel("Host: ", JLabel.RIGHT), gc);
		gc.gridy++;
		panel.add(new JLabel("DB Port: ", JLabel.RIGHT), gc);
		gc.gridy++;
		gc.insets = new Insets(5, sideInset, topInset, 5);
		panel.add(new JLabel("DB Name: ", JLabel.RIGHT), gc);
		gc.gridx++; gc.gridy = 0;
		gc.insets = new Insets(topInset, 5, 0, 5);
		jdbcUser = new JTextField(15);
		panel.add(jdbcUser, gc);
		gc.gridy++;		
		gc.insets = new Insets(5, 5, 0, 5);
		jdbcPass = new JPasswordField(15);
		jdbcPass.setFont(jdbcUser.getFont());
		panel.add(jdbcPass, gc);
		gc.gridy++;
		jdbcHost = new JTextField(15);
		panel.add(jdbcHost, gc);
		gc.gridy++;
		jdbcPort = new JTextField(15);
		panel.add(jdbcPort, gc);
		gc.gridy++;
		gc.insets = new Insets(5, 5, topInset, 5);
		jdbcDBName = new JTextField(15);
		panel.add(jdbcDBName, gc);

		addButtons(panel, gc);

		return panel;
	}
	
	/**
	 * Relies on the caller leaving gridx on the field column; the increment puts Connect and
	 * Cancel in the next column, on rows 0 and 1. Every tab gets its own pair of buttons, all
	 * handled by this dialog.
	 */
	private void addButtons(JPanel panel, GridBagConstraints gc) {
		gc.gridx++; gc.gridy = 0; gc.gridwidth = 1;
		gc.insets = new Insets(topInset, 5, 0, sideInset);
		JButton connect = new JButton("Connect");
		connect.setActionCommand(CONNECT);
		connect.addActionListener(this);
		panel.add(connect, gc);
		
		gc.gridy++;
		gc.insets = new Insets(5, 5, 0, sideInset);
		JButton cancel = new JButton("Cancel");
		cancel.setActionCommand(CANCEL);
		cancel.addActionListener(this);
		panel.add(cancel, gc);
	}

	public /* interface ActionListener */
	void actionPerformed(ActionEvent ae) {
		// Assumes the event comes from one of the buttons added in addButtons, the only components
		// this listener is registered on.
		String cmd = ((JButton) ae.getSource()).getActionCommand();
		// Any command other than CANCEL is handled as a connect request.
		if (cmd.equals(CANCEL)) {
			status = CANCEL_OPTION;
			// Hiding a modal dialog returns control to the setVisible(true) call in
			// showDTSConnectionDialog.
			setVisible(false);
		} else {
			try {
				// Integer.parseInt throws NumberFormatException on an empty or non-numeric port.
				// The catch below then shows the exception message and keeps the dialog open.
				switch(tabPane.getSelectedIndex()) {
					case SOCKET: {
						descriptor = socketHost.getText();
						conn = new ServerConnectionSocket(  socketHost.getText(),
															Integer.parseInt(socketPort.getText())
														);
						break;
					}
					
					case SECURE: {
						descriptor = secureHost.getText() + ":" + secureUser.getText();
						conn = new ServerConnectionSecureSocket(secureHost.getText(),
																Integer.parseInt(securePort.getText()),
																secureUser.getText(), securePass.getText()
															);
						break;
					}
					
					case JDBC: {
						descriptor = jdbcHost.getText();
						conn = new ServerConnectionJDBC(jdbcUser.getText(), jdbcPass.getText(),
														jdbcHost.getText(), Integer.parseInt(jdbcPort.getText()),
														jdbcDBName.getText()
													);
						break;
					}
				}
				
				// Config is written back only after the test passes, so failed settings never
				// replace the stored ones.
				if (testConnection(conn)) {
					status = CONNECT_OPTION;
					if (configProps != null) {
						updateConfig();
					}
					setVisible(false);
				} else {
					// The dialog stays visible, so the user can edit fields and try again.
					JOptionPane.showMessageDialog(this, "Unable to connect to server.", "Connect Error", JOptionPane.ERROR_MESSAGE);
				}
			} catch (Exception e) {
				JOptionPane.showMessageDialog(this, "Unable to create connection:\n" + e.getMessage(), "Connect Error", JOptionPane.ERROR_MESSAGE);
			}
		}
	}

	/**
	 * Probes the connection by swapping it into DTSAppManager's shared query and listing
	 * namespaces. On success the new connection stays installed. Any exception counts as failure
	 * and puts back the connection that was there before.
	 */
	private boolean testConnection(ServerConnection conn) {
		ServerConnection previous = DTSAppManager.getQuery().getConnection();
		try {
			DTSAppManager.getQuery().setConnection(conn);
			DTSAppManager.getQuery().getNamespaceQuery().getNamespaces();
			return true;
		} catch (Exception e) {
			DTSAppManager.getQuery().setConnection(previous);
			return false;
		}
	}

	/**
	 * Maps a missing key to an empty string, so setText and the title comparison never get null;
	 * it reads configProps, which must be non-null.
	 */
	private String getProperty(String name) {
		String value = configProps.getProperty(name);
		if (value == null) {
			return "";
		} else {
			return value;
		}
	}
	
	/**
	 * Fills all three tabs whatever the stored type is, then turns the stored title into a tab
	 * index. For example, "JDBC" gives 2, while a missing or unknown title falls back to 0, the
	 * Socket tab.
	 */
	private int loadConfig() {
		socketHost.setText(getProperty(SOCKET_HOST_PROPERTY));
		socketPort.setText(getProperty(SOCKET_PORT_PROPERTY));
		
		secureHost.setText(getProperty(SECURE_HOST_PROPERTY));
		securePort.setText(getProperty(SECURE_PORT_PROPERTY));
		secureUser.setText(getProperty(SECURE_USER_PROPERTY));
		securePass.setText(getProperty(SECURE_PASSWORD_PROPERTY));
		
		jdbcUser.setText(getProperty(JDBC_USER_PROPERTY));
		jdbcPass.setText(getProperty(JDBC_PASSWORD_PROPERTY));
		jdbcHost.setText(getProperty(JDBC_HOST_PROPERTY));
		jdbcPort.setText(getProperty(JDBC_PORT_PROPERTY));
		jdbcDBName.setText(getProperty(JDBC_DBNAME_PROPERTY));
		
		String name = getProperty(CONNECTION_TYPE_PROPERTY);
		for (int n = 0; n < TITLES.length; ++n) {
			if (name.equals(TITLES[n])) {
				return n;
			}
		}
		return 0;
	}
	
	/**
	 * Writes only the keys of the tab that connected, leaving the other tabs' saved values as they
	 * were.
	 */
	private void updateConfig() {
		int n = tabPane.getSelectedIndex();

		switch(n) {
			case SOCKET: {
				configProps.setProperty(SOCKET_HOST_PROPERTY, socketHost.getText());
				configProps.setProperty(SOCKET_PORT_PROPERTY, socketPort.getText());
				break;
			}
		
			case SECURE: {
				configProps.setProperty(SECURE_HOST_PROPERTY, secureHost.getText());
				configProps.setProperty(SECURE_PORT_PROPERTY, securePort.getText());
				configProps.setProperty(SECURE_USER_PROPERTY, secureUser.getText());
				configProps.setProperty(SECURE_PASSWORD_PROPERTY, securePass.getText());
				break;
			}
			
			case JDBC: {
				configProps.setProperty(JDBC_HOST_PROPERTY, jdbcHost.getText());
				configProps.setProperty(JDBC_PORT_PROPERTY, jdbcPort.getText());
				configProps.setProperty(JDBC_USER_PROPERTY, jdbcUser.getText());
				configProps.setProperty(JDBC_PASSWORD_PROPERTY, jdbcPass.getText());
				configProps.setProperty(JDBC_DBNAME_PROPERTY, jdbcDBName.getText());
				break;
			}
		}
		// Uses the same selected index as the switch above, so the stored title always names the
		// tab whose keys were just written.
		configProps.setProperty(CONNECTION_TYPE_PROPERTY, TITLES[n]);
	}
	
	public static ServerConnection showDTSConnectionDialog(JFrame owner) {
		return showDTSConnectionDialog(owner, null);
	}
	
	/**
	 * Returns null when the user cancels or closes the window; otherwise it returns the tested
	 * connection.
	 */
	public static ServerConnection showDTSConnectionDialog(JFrame owner, Properties props) {
		ServerConnection conn = null;
		XDTSConnectionDialog dialog = new XDTSConnectionDialog(owner, props);
		dialog.setVisible(true);
		// Fields are read directly after setVisible returns, since a modal dialog blocks until it
		// is hidden.
		if (dialog.status == CONNECT_OPTION) {
			conn = dialog.conn;
		}
		// Disposal comes after status and conn are read, because the dialog is hidden but not yet
		// released when setVisible returns.
		dialog.dispose();
		return conn;
	}
	
}
