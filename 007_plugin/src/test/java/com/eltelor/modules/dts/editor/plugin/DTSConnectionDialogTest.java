/*
 * Drives the connection dialog against a StandinServer. Each dialog is built from a freshly
 * deleted config file holding the server's host, port, instance, user and password. The test fires
 * the connect action on the event thread, then checks the status, connection, descriptor and saved
 * config. A wrong password must show an error dialog and leave no connection.
 */
package com.eltelor.modules.dts.editor.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.eltelor.apps.dts.editor.modules.DTSModuleConfig;
import com.eltelor.beans.dts.plugin.DTSAppManager;

import standin.server.StandinServer;

public class DTSConnectionDialogTest {

	private static StandinServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = StandinServer.start(0, "dts", "dtsadminuser", "dtsadmin", new File("../stubs/data/sample.txt"));
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	private static DTSConnectionDialog dialog(String password) throws Exception {
		new File("editor").mkdirs();
		// Removes any config left by an earlier run, so only the properties stored below are
		// present.
		new File("editor", "connecttest.xml").delete();
		DTSModuleConfig config = ModuleConfigUtility.getDTSModuleConfig("connecttest.xml");
		config.storeProperty("ejbHost", "localhost");
		config.storeProperty("ejbPort", String.valueOf(server.getPort()));
		config.storeProperty("ejbInstance", "dts");
		config.storeProperty("ejbUser", "dtsadminuser");
		config.storeProperty("ejbPassword", password);
		// No owner window is given; the config supplies every connection parameter.
		return new DTSConnectionDialog((Window) null, config);
	}

	private static void clickConnect(final DTSConnectionDialog d) throws Exception {
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				// The event source is the dialog's default button, and the command is "connect".
				JButton connect = d.getRootPane().getDefaultButton();
				d.actionPerformed(new ActionEvent(connect, ActionEvent.ACTION_PERFORMED, "connect"));
			}
		});
	}

	@Test
	public void connectsWithTheStoredParametersAndSavesThem() throws Exception {
		DTSConnectionDialog d = dialog("dtsadmin");
		clickConnect(d);
		assertEquals(DTSConnectionDialog.CONNECT_OPTION, d.getStatus());
		assertNotNull(d.getConnection());
		// The descriptor has the form host:instance:user.
		assertEquals("localhost:dts:dtsadminuser", d.getDescriptor());
		assertTrue(DTSAppManager.getQuery().getNamespaceQuery().getNamespaces().length > 0);
		// Re-reading the config file shows that a successful connect saved the port.
		assertEquals(String.valueOf(server.getPort()),
				ModuleConfigUtility.getDTSModuleConfig("connecttest.xml").getProperty("ejbPort"));
	}

	@Test
	public void aWrongPasswordShowsTheErrorAndLeavesNoConnection() throws Exception {
		final DTSConnectionDialog d = dialog("wrong");
		final String[] shown = new String[1];
		// clickConnect waits on the event thread, so a modal error dialog would stop it from
		// returning until this thread disposes that dialog. The thread polls up to 100 times at
		// 100 ms and records the title of any other showing dialog.
		Thread closer = new Thread() {
			public void run() {
				for (int i = 0; i < 100 && shown[0] == null; i++) {
					for (Window w : Window.getWindows())
						if (w instanceof Dialog && w.isShowing() && w != d) {
							shown[0] = ((Dialog) w).getTitle();
							w.dispose();
						}
					try { Thread.sleep(100); } catch (InterruptedException e) { return; }
				}
			}
		};
		closer.start();
		clickConnect(d);
		// Joining the thread makes its write to shown[0] visible before the assert.
		closer.join();
		assertEquals("Connect Error", shown[0]);
		// A failed connect leaves the status at CANCEL_OPTION and no connection set.
		assertEquals(DTSConnectionDialog.CANCEL_OPTION, d.getStatus());
		assertNull(d.getConnection());
	}
}
