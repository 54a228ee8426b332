/*
 * Starts a standin DTS server, writes a legacy combined templates.xml, and opens a
 * TemplateEditorPanel in a tabbed host frame, expecting exactly one conversion message. It then
 * saves a template through TemplateFileIO and opens a second panel in an unowned dialog, expecting
 * no further message. The static conn field links the test to Host, which hands it to every panel
 * as its server connection. The finally block deletes templates.xml and the files listed in made,
 * then stops the server, whether or not the assertions passed.
 */
package com.eltelor.modules.dts.editor.templatemodule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.eltelor.apelonserver.client.ServerConnection;
import com.eltelor.apps.dts.editor.modules.DTSEditorModuleMgr;
import com.eltelor.beans.dts.plugin.DTSAppManager;
import com.eltelor.beans.dts.plugin.connection.DtsConnectionListener;
import com.eltelor.dts.client.ServerConnectionEJB;
import com.eltelor.modules.dts.editor.templateeditor.Template;
import com.eltelor.modules.dts.editor.templateeditor.TemplateFileIO;

import java.awt.Window;
import java.io.File;
import java.io.PrintWriter;
import java.net.URL;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import org.junit.Test;

import standin.server.StandinServer;

/**
 * The Template Editor tab tells of the conversion of a legacy templates.xml once: not again when a
 * Template Builder saves, nor in a new Template Editor window.
 */
public class TemplateEditorPanelTest {

	/**
	 * Must be assigned before any panel is built, because Host reads it for each
	 * getServerConnection call.
	 */
	private static ServerConnection conn;

	/**
	 * Minimal module manager: only the connection is real, while listener registration, error and
	 * help calls do nothing and dialogs and tabbed panes are null.
	 */
	static class Host implements DTSEditorModuleMgr {
		public ServerConnection getServerConnection() { return conn; }
		public void registerConnectionListener(DtsConnectionListener l) {}
		public void unregisterConnectionListener(DtsConnectionListener l) {}
		public JDialog createDialog(JPanel p, String title, int w, int h) { return null; }
		public void showErrorMessage(String message) {}
		public void showHelpPanel(URL url) {}
		public JTabbedPane getLeftTabbedPane() { return null; }
		public JTabbedPane getRightTabbedPane() { return null; }
	}

	/** Closes the editor's message dialogs shown within the wait and returns how many there were. */
	private static int closeMessages(long wait) throws Exception {
		int n = 0;
		long end = System.currentTimeMillis() + wait;
		while (System.currentTimeMillis() < end) {
			// Waits until events already queued on the EDT have run, so dialogs the panel queued
			// are showing before the window scan.
			SwingUtilities.invokeAndWait(() -> {});
			for (Window w : Window.getWindows()) {
				// Only dialogs titled with the editor's title plus " Error" are counted, so the
				// host frame and the editor dialog are skipped.
				if (w instanceof JDialog && w.isShowing() && (TemplateEditor.TITLE + " Error").equals(((JDialog) w).getTitle())) {
					// The cast expects the option pane to be the first component of the dialog's
					// content pane; anything else throws and fails the test.
					JOptionPane pane = (JOptionPane) ((JDialog) w).getContentPane().getComponent(0);
					assertTrue(String.valueOf(pane.getMessage()).contains("Combined Template File has been converted."));
					// A disposed dialog no longer shows, so the next pass does not count it again.
					SwingUtilities.invokeAndWait(() -> w.dispose());
					n++;
				}
			}
			// The loop always runs for the whole wait rather than stopping at the first dialog, so
			// a second message shown later is counted too.
			Thread.sleep(50);
		}
		return n;
	}

	@Test
	public void conversionMessageShowsOnce() throws Exception {
		// Port 0 is passed, and the port actually used is read back with getPort() when
		// connecting.
		StandinServer server = StandinServer.start(0, "dts", "dtsadminuser", "dtsadmin", new File("../stubs/data/sample.txt"));
		// Relative path, so the file is written in the working directory.
		File old = new File("templates.xml");
		// Every file here is deleted in finally, whether or not the run created it.
		File[] made = { new File("templates.bak"), new File(TemplateFileIO.TEMPLATE_SUBDIR, "JUnit Old.tpl"),
				new File(TemplateFileIO.TEMPLATE_SUBDIR, "JUnit Saved.tpl") };
		try {
			conn = new ServerConnectionEJB("localhost", server.getPort(), "dts", "dtsadminuser", "dtsadmin");
			DTSAppManager.getQuery().setConnection(conn);
			new File(TemplateFileIO.TEMPLATE_SUBDIR).mkdirs();
			// Legacy format: a single template-spec with one required attribute, in the namespace
			// that the saved template below also uses.
			try (PrintWriter out = new PrintWriter(old)) {
				out.println("<?xml version=\"1.0\" encoding=\"ISO-8859-1\" ?>");
				out.println("<!-- DTS Concept Template Specification File V1 -->");
				out.println("<templates>");
				out.println("<template-spec name=\"JUnit Old\" description=\"\" namespace=\"States of the Union\" >");
				out.println("  <attribute name=\"Concept Name\" type=\"1\" required=\"Y\" >");
				out.println("  </attribute>");
				out.println("</template-spec>");
				out.println("</templates>");
			}

			// the Template Editor tab of the host
			SwingUtilities.invokeAndWait(() -> {
				JFrame frame = new JFrame("Host");
				JTabbedPane tabs = new JTabbedPane();
				frame.setContentPane(tabs);
				tabs.add("Template Editor", new TemplateEditorPanel(new Host()));
				frame.setSize(600, 400);
				frame.setVisible(true);
			});
			// Building the tab must bring up the conversion message exactly once within two
			// seconds.
			assertEquals(1, closeMessages(2000));

			// Save in a Template Builder
			Template t = new Template("JUnit Saved");
			t.setType(Template.CONCEPT_TYPE);
			t.setConceptNamespace("States of the Union");
			t.setUpdateNamespace("States of the Union");
			// Saving runs on the EDT like a real Template Builder save.
			SwingUtilities.invokeAndWait(() -> TemplateFileIO.getInstance().setTemplate(t));
			// Tools > New Template Editor
			SwingUtilities.invokeAndWait(() -> {
				JDialog dialog = new JDialog((Window) null, "Template Editor");
				dialog.setContentPane(new TemplateEditorPanel(new Host()));
				dialog.setSize(600, 400);
				dialog.setVisible(true);
			});
			// Neither the save nor the new editor window may repeat the message.
			assertEquals(0, closeMessages(1500));
		} finally {
			old.delete();
			for (File f : made) f.delete();
			server.stop();
		}
	}
}
