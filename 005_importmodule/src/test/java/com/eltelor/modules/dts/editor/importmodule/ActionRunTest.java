/*
 * Runs a saved two-step Action end to end through ImportPanel against a local server started once
 * for the class. The test writes two specification files and two data files in a temporary folder,
 * saves the Action through ActionManager with a config in that folder, then opens the panel, picks
 * the Action and clicks Import and then OK in the confirmation dialog. It polls the message area
 * until the import reports completion, checks that the steps ran in order, and checks on the
 * server that the second step linked the two concepts.
 */
package com.eltelor.modules.dts.editor.importmodule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.eltelor.apps.dts.editor.modules.DTSModuleConfig;
import com.eltelor.beans.dts.plugin.DTSAppManager;
import com.eltelor.dts.client.ServerConnectionEJB;
import com.eltelor.dts.client.association.ConceptAssociation;
import com.eltelor.dts.client.concept.ConceptAttributeSetDescriptor;
import com.eltelor.dts.client.concept.DTSConcept;
import com.eltelor.modules.dts.editor.plugin.ModuleConfigUtility;

import standin.server.StandinServer;

/** Runs a saved two-step Action through the Import panel against the stand-in server. */
public class ActionRunTest {

	/**
	 * Shared by the whole class; started in startServer and stopped in stopServer.
	 */
	private static StandinServer server;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void startServer() throws Exception {
		// The port is given as 0 and the connection below uses whatever server.getPort() returns.
		server = StandinServer.start(0, "dts", "dtsadminuser", "dtsadmin", new File("../stubs/data/sample.txt"));
		DTSAppManager.getQuery().setConnection(
				new ServerConnectionEJB("localhost", server.getPort(), "dts", "dtsadminuser", "dtsadmin"));
	}

	@AfterClass
	public static void stopServer() {
		// The query connection is closed before the server it points at is stopped.
		DTSAppManager.getQuery().close();
		server.stop();
	}

	/**
	 * FileWriter uses the platform's default charset; the text written here is plain ASCII.
	 */
	private File write(String name, String text) throws Exception {
		File f = tmp.newFile(name);
		FileWriter w = new FileWriter(f);
		w.write(text);
		w.close();
		return f;
	}

	/**
	 * Walks the component tree depth first, adding a matching component before its children, so a
	 * matching container and matches inside it are all returned.
	 */
	private static <T extends Component> List<T> find(Container root, Class<T> cls) {
		List<T> found = new ArrayList<T>();
		for (Component c : root.getComponents()) {
			if (cls.isInstance(c))
				found.add(cls.cast(c));
			if (c instanceof Container)
				found.addAll(find((Container) c, cls));
		}
		return found;
	}

	/**
	 * Returns the first button whose text matches exactly, or null when there is none.
	 */
	private static AbstractButton button(Container root, String text) {
		for (AbstractButton b : find(root, AbstractButton.class))
			if (text.equals(b.getText()))
				return b;
		return null;
	}

	@Test
	public void twoStepActionRunsBothPassesOfEachStepInOrder() throws Exception {
		// Both specification files share this head; the second adds an Association field that
		// takes its target from the second column.
		String head = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\" ?>\n<!-- DTS Import Specification File V4 -->\n"
				+ "<import-spec namespace=\"Local Terms\" >\n"
				+ "  <field type=\"Concept Key\" valueParms=\"/F=1/A\" spaceParms=\"/V=&quot;Local Terms&quot;\" />\n";
		File spec1 = write("step1.xml", head + "</import-spec>\n");
		File spec2 = write("step2.xml", head
				+ "  <field type=\"Association\" typeParms=\"/V=&quot;Parent Of&quot;\" valueParms=\"/F=2\""
				+ " spaceParms=\"/V=&quot;Local Terms&quot;\" />\n</import-spec>\n");
		// The Action keeps its default "(tab)" delimiter, which fits the tab-separated columns of
		// step2.txt, and each data file begins with a header line.
		File data1 = write("step1.txt", "Name\nAction parent\nAction child\n");
		File data2 = write("step2.txt", "Name\tChild\nAction parent\tAction child\n");

		// The config lives in the temporary folder, and the panel is built with the same config,
		// so it can offer the Action saved below.
		DTSModuleConfig config = ModuleConfigUtility.getDTSModuleConfig(new File(tmp.getRoot(), "importconfig.xml").getPath());
		ActionManager.getInstance().setConfig(config);
		Action action = new Action("Two steps");
		action.setHasHeader(true);
		ActionStep s1 = new ActionStep("concepts");
		s1.setImportFile(data1.getPath());
		s1.setSpecificationFile(spec1.getPath());
		ActionStep s2 = new ActionStep("links");
		s2.setImportFile(data2.getPath());
		s2.setSpecificationFile(spec2.getPath());
		action.getSteps().add(s1);
		action.getSteps().add(s2);
		ActionManager.getInstance().saveAction(action);

		final ImportPanel[] panel = new ImportPanel[1];
		final DTSModuleConfig conf = config;
		// The panel is built and shown on the event thread; the first combo box found is taken to
		// be the list of Actions.
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				panel[0] = new ImportPanel(null, conf);
				JDialog dialog = new JDialog();
				dialog.getContentPane().add(panel[0]);
				dialog.pack();
				dialog.setVisible(true);
				find(panel[0], JComboBox.class).get(0).setSelectedItem("Two steps");
			}
		});
		// The click is queued with invokeLater so the test thread stays free to poll for the
		// confirmation dialog that the click opens.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				button(panel[0], "Import").doClick();
			}
		});
		// confirm the run in the dialog it asks with
		AbstractButton ok = null;
		// Polls up to 100 times at 100 ms, about 10 seconds, for a showing dialog titled "Confirm
		// Import".
		for (int i = 0; i < 100 && ok == null; i++) {
			Thread.sleep(100);
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing() && "Confirm Import".equals(((JDialog) w).getTitle()))
					ok = button((JDialog) w, "OK");
		}
		assertNotNull("confirm dialog", ok);
		final AbstractButton okButton = ok;
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				okButton.doClick();
			}
		});

		// The first text area found is taken as the message area; the loop waits up to 300 times
		// 100 ms, about 30 seconds, for the completion line.
		final JTextArea messages = find(panel[0], JTextArea.class).get(0);
		for (int i = 0; i < 300 && !messages.getText().contains("Import operation has completed."); i++)
			Thread.sleep(100);
		String text = messages.getText();
		assertTrue(text, text.contains("Import operation has completed."));
		// The completion of the first step must appear before the second step starts.
		assertTrue(text, text.indexOf("Step 'concepts' completed.") < text.indexOf("Processing Step 'links'"));
		assertTrue(text, text.contains("Step 'links' completed. 2 records processed with no warnings and no errors."));

		DTSConcept parent = DTSAppManager.getQuery().getDTSConceptQuery().findConceptByName("Action parent", 100,
				ConceptAttributeSetDescriptor.ALL_ATTRIBUTES);
		assertNotNull(parent);
		ConceptAssociation[] assns = parent.getFetchedConceptAssociations();
		// The concept from step one must have exactly one association, the one created by step
		// two.
		assertEquals(1, assns.length);
		assertEquals("Action child", assns[0].getToConcept().getName());
		// Closes the dialog that holds the panel so it does not outlive the test.
		SwingUtilities.getWindowAncestor(panel[0]).dispose();
	}
}
