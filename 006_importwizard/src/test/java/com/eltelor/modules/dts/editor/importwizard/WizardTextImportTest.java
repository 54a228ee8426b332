/*
 * Runs a full text import through the wizard UI against a StandinServer. The server starts once
 * per class, and the shared DTSAppManager query is pointed at it. On the event thread the test
 * builds the deck in a frame, then fills and advances each panel: start, spec file, import file,
 * confirm, run. It then polls from the test thread until the analysis pass ends, clicks Start, and
 * polls again for the completed attribute. Finally it checks the imported concept through the same
 * shared query.
 */
package com.eltelor.modules.dts.editor.importwizard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.eltelor.beans.dts.plugin.DTSAppManager;
import com.eltelor.dts.client.ServerConnectionEJB;
import com.eltelor.dts.client.attribute.DTSProperty;
import com.eltelor.dts.client.concept.ConceptAttributeSetDescriptor;
import com.eltelor.dts.client.concept.DTSConcept;

import standin.server.StandinServer;

/** The text import path of the wizard, driven from code: start, spec file, import file, confirm, run. */
public class WizardTextImportTest {

	private static StandinServer server;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void startServer() throws Exception {
		// Port 0 is passed, and every connection reads the real port back from getPort.
		server = StandinServer.start(0, "dts", "dtsadminuser", "dtsadmin", new File("../stubs/data/sample.txt"));
		// The connection is set on the shared query, and the test reads the import result back
		// through it later.
		DTSAppManager.getQuery().setConnection(
				new ServerConnectionEJB("localhost", server.getPort(), "dts", "dtsadminuser", "dtsadmin"));
	}

	@AfterClass
	public static void stopServer() {
		// The shared connection is closed before the server it points at goes away.
		DTSAppManager.getQuery().close();
		server.stop();
	}

	/**
	 * Searches depth-first in layout order and includes nested containers, so get(0) on the result
	 * is the first matching component laid out in the panel.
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
	 * Matches on a label prefix and returns the first hit; when nothing matches it throws an
	 * AssertionError, so the test fails with the missing label in the message.
	 */
	private static AbstractButton button(Container root, Class<? extends AbstractButton> cls, String text) {
		for (AbstractButton b : find(root, cls))
			if (b.getText().startsWith(text))
				return b;
		throw new AssertionError("no button " + text);
	}

	private static void onEdt(Runnable r) throws Exception {
		// Blocks until the runnable finishes on the event thread; an assertion failing inside it
		// comes back wrapped in an InvocationTargetException, so the test still fails.
		SwingUtilities.invokeAndWait(r);
	}

	private File write(String name, String text) throws Exception {
		// The file lives in the per-test temporary folder and is removed after the test.
		File f = tmp.newFile(name);
		// FileWriter uses the platform default encoding; the text written here is ASCII, so the
		// bytes match the ISO-8859-1 the spec declares.
		FileWriter w = new FileWriter(f);
		w.write(text);
		w.close();
		return f;
	}

	@Test
	public void textImportRunsBothPasses() throws Exception {
		// Column 1 becomes the concept name in Local Terms, and column 2 becomes a Comment
		// property on it.
		final File spec = write("wizspec.xml", "<?xml version=\"1.0\" encoding=\"ISO-8859-1\" ?>\n"
				+ "<!-- DTS Import Specification File V4 -->\n"
				+ "<import-spec namespace=\"Local Terms\" >\n"
				+ "  <field type=\"Concept Key\" valueParms=\"/F=1/A\" spaceParms=\"/V=&quot;Local Terms&quot;\" />\n"
				+ "  <field type=\"Property\" typeParms=\"/V=&quot;Comment&quot;\" valueParms=\"/F=2\" />\n"
				+ "</import-spec>\n");
		// Comma-separated with a header row; the delimiter and header settings below must match
		// this layout.
		final File data = write("wizrows.txt", "Name,Comment\nWizard concept,Made by the wizard\n");
		// One-element arrays let the anonymous runnable assign values that the test thread reads
		// after invokeAndWait returns.
		final ImportWizardDeck[] deck = new ImportWizardDeck[1];
		final JFrame[] frame = new JFrame[1];

		onEdt(new Runnable() {
			public void run() {
				deck[0] = new ImportWizardDeck(null, false);
				frame[0] = new JFrame("wizard test");
				frame[0].getContentPane().add(deck[0]);
				frame[0].pack();
				frame[0].setVisible(true);
				deck[0].start();
				// Selects the text import path before next(); the asserts that follow check that
				// each step lands on the expected panel type.
				button(deck[0].getCurrentPanel(), JRadioButton.class, "Run a text/Excel import").doClick();
				deck[0].next();
				assertTrue(deck[0].getCurrentPanel() instanceof ImportWizardSpecFile);
				// The spec file path goes into the first text field of that panel.
				find(deck[0].getCurrentPanel(), JTextField.class).get(0).setText(spec.getPath());
				deck[0].next();
				assertTrue(deck[0].getCurrentPanel() instanceof ImportWizardImportFile);
				Container p = deck[0].getCurrentPanel();
				List<JTextField> fields = find(p, JTextField.class);
				fields.get(0).setText(data.getPath());
				// Any delimiter field still showing the "(tab)" default is switched to a comma to
				// match the data file.
				for (JTextField f : fields)
					if ("(tab)".equals(f.getText()))
						f.setText(",");
				// Without this, the header line would be read as one more data row.
				button(p, JCheckBox.class, "Header line present").setSelected(true);
				deck[0].next();
				assertTrue(deck[0].getCurrentPanel() instanceof ImportWizardConfirm);
				deck[0].next();
				assertTrue(deck[0].getCurrentPanel() instanceof ImportWizardRun);
			}
		});

		// pass 1 (analysis) runs on its own thread; its end turns Stop into Start
		final JButton start = (JButton) button(deck[0].getCurrentPanel(), JButton.class, "St");
		// The "St" prefix finds this one button whether it reads Stop or Start. The wait ends once
		// the analysis pass has turned it into an enabled Start.
		waitFor(new Check() {
			public boolean ok() {
				return start.getText().equals("Start") && start.isEnabled();
			}
		});
		onEdt(new Runnable() {
			public void run() {
				// The click runs on the event thread, like the rest of the UI driving, and starts
				// the second pass.
				start.doClick();
			}
		});
		waitFor(new Check() {
			public boolean ok() {
				// The deck sets the attribute "completed" to "Y" when the load finishes; polling
				// it avoids racing the import thread.
				return "Y".equals(deck[0].getAttribute("completed"));
			}
		});

		DTSConcept con = DTSAppManager.getQuery().getDTSConceptQuery().findConceptByName("Wizard concept", 100,
				ConceptAttributeSetDescriptor.ALL_ATTRIBUTES);
		assertNotNull(con);
		DTSProperty[] props = con.getFetchedProperties();
		// Exactly one property: the Comment value taken from column 2.
		assertEquals(1, props.length);
		assertEquals("Made by the wizard", props[0].getValue());
		// The wizard run must leave the shared connection open.
		assertTrue(DTSAppManager.getQuery().isOpen());
		frame[0].dispose();
	}

	/**
	 * A condition that waitFor re-evaluates on each poll.
	 */
	interface Check {
		boolean ok();
	}

	private static void waitFor(Check c) throws Exception {
		// Polls up to 300 times at 100 ms, about 30 seconds. The final assert re-checks once, so a
		// condition that turns true on the last sleep still passes.
		for (int i = 0; i < 300 && !c.ok(); i++)
			Thread.sleep(100);
		assertTrue("timed out", c.ok());
	}
}
