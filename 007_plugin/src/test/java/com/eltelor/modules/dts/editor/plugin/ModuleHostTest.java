/*
 * Runs a StandinServer with the sample data, builds a DTSEditorHost against it and loads its
 * modules. It then checks that the Tools item "New Export Panel" is enabled only between a
 * successful connect and the following disconnect. The server is stopped in a finally block, so a
 * failed assertion still shuts it down.
 */
package com.eltelor.modules.dts.editor.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import org.junit.Test;

import com.eltelor.apps.dts.editor.DTSEditorHost;

import standin.server.StandinServer;

public class ModuleHostTest {

	/**
	 * Returns the first item with this text in the top-level menu with this title, or null;
	 * getItem gives null for entries that are not menu items, such as separators, so those are
	 * skipped.
	 */
	private static JMenuItem item(JMenuBar bar, String menu, String text) {
		for (int m = 0; m < bar.getMenuCount(); m++) {
			JMenu jm = bar.getMenu(m);
			if (jm != null && jm.getText().equals(menu))
				for (int i = 0; i < jm.getItemCount(); i++)
					if (jm.getItem(i) != null && text.equals(jm.getItem(i).getText()))
						return jm.getItem(i);
		}
		return null;
	}

	@Test
	public void moduleItemsAreEnabledOnlyWhileConnected() throws Exception {
		StandinServer server = StandinServer.start(0, "dts", "dtsadminuser", "dtsadmin", new File("../stubs/data/sample.txt"));
		try {
			final DTSEditorHost host = new DTSEditorHost("localhost", server.getPort(), "dts", "dtsadminuser", "dtsadmin");
			// Module loading builds Swing menus, so it runs on the event thread; invokeAndWait
			// returns only once the items exist for the lookup below.
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					host.loadModules();
				}
			});
			JMenuItem tool = item(host.getJMenuBar(), "Tools", "New Export Panel");
			assertNotNull(tool);
			assertFalse(tool.isEnabled());
			// A wrong password must fail and leave the item disabled.
			assertFalse(host.connect("localhost", server.getPort(), "dts", "dtsadminuser", "wrong"));
			assertFalse(tool.isEnabled());
			assertTrue(host.connect("localhost", server.getPort(), "dts", "dtsadminuser", "dtsadmin"));
			assertTrue(tool.isEnabled());
			assertTrue(host.disconnect());
			assertFalse(tool.isEnabled());
			host.dispose();
		} finally {
			server.stop();
		}
	}
}
