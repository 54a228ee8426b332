/*
 * Checks the test panel's traffic light after a run, which compares the length of the Output text
 * with the count line in the loaded file. Each case writes the query and an optional count line to
 * a temporary file, loads it, runs it, and polls the light's color. The light is a private field,
 * so the tests read it by reflection, and they reach the private Update Source button the same
 * way.
 */
package com.eltelor.modules.dts.editor.tql.editor;

import static com.eltelor.modules.dts.editor.tql.editor.TQLUITestSupport.edt;
import static com.eltelor.modules.dts.editor.tql.editor.TQLUITestSupport.waitFor;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The test harness verdict: the Output text's length against the file's count line, GREEN when
 * equal, RED when not, YELLOW without a count line; Update Source writes the count.
 */
public class TQLTestPanelTest {

	/** "North\nNorth Carolina\nNorth Dakota\n" */
	private static final String QUERY = "from [^States of the Union^] with name equals 'North*' export name;\n";
	/**
	 * The length of the expected output: "North\n" is 6, "North Carolina\n" 15 and "North
	 * Dakota\n" 13, which gives 34.
	 */
	private static final int LENGTH = 34;

	private TQLTestPanel panel;

	@BeforeClass
	public static void server() throws Exception {
		TQLUITestSupport.connect();
	}

	@Before
	public void newPanel() throws Exception {
		panel = edt(new Callable<TQLTestPanel>() {
			public TQLTestPanel call() throws Exception {
				TQLTestPanel p = new TQLTestPanel(TQLUITestSupport.config());
				p.enableModule(true);
				return p;
			}
		});
	}

	/**
	 * Loads text from a new file and runs it on the event thread, then waits up to 10 s for the
	 * light to get a color. It returns "null" if the light has none by then.
	 */
	private String verdict(String text) throws Exception {
		final File file = File.createTempFile("harness", ".tql");
		file.deleteOnExit();
		FileWriter w = new FileWriter(file);
		w.write(text);
		w.close();
		edt(new Callable<Void>() {
			public Void call() {
				panel.load(file);
				panel.getAction("run-action").actionPerformed(null);
				return null;
			}
		});
		// Any text contains "", so this reads the light once through the event thread and returns
		// at once; the loop below does the waiting.
		waitFor(new Callable<String>() {
			public String call() throws Exception { return String.valueOf(light()); }
		}, "");
		for (int i = 0; i < 100 && light() == null; i++) Thread.sleep(100);
		return String.valueOf(light());
	}

	/**
	 * Reads the private trafficLight field and calls its getColor method. The result is null
	 * before a run and after another file is loaded.
	 */
	private Object light() throws Exception {
		Field f = TQLTestPanel.class.getDeclaredField("trafficLight");
		f.setAccessible(true);
		Object tl = f.get(panel);
		return tl.getClass().getMethod("getColor").invoke(tl);
	}

	@Test
	public void equalCountIsGreenOtherCountIsRed() throws Exception {
		// A count of 34 matches the output and gives GREEN; a count of 1 gives RED.
		Assert.assertEquals("GREEN", verdict(QUERY + "/* TQL Test Count=" + LENGTH + " */\n"));
		Assert.assertEquals("RED", verdict(QUERY + "/* TQL Test Count=1 */\n"));
	}

	@Test
	public void noCountIsYellowAndUpdateSourceWritesTheCount() throws Exception {
		Assert.assertEquals("YELLOW", verdict(QUERY));
		String text = edt(new Callable<String>() {
			public String call() throws Exception {
				// Update Source is a private button; clicking it must append the count line with
				// the run's length to the editor text.
				Field f = TQLTestPanel.class.getDeclaredField("updateBtn");
				f.setAccessible(true);
				((javax.swing.JButton) f.get(panel)).doClick();
				return TQLUITestSupport.find(panel, TQLEditorArea.class).getText();
			}
		});
		Assert.assertTrue(text, text.endsWith("/* TQL Test Count=" + LENGTH + " */"));
		// The light turns GREEN after the update without running the query again.
		Assert.assertEquals("GREEN", String.valueOf(light()));
	}

	@Test
	public void aLoadedFileIsCurrentAndSavable() throws Exception {
		Assert.assertEquals("RED", verdict(QUERY + "/* TQL Test Count=1 */\n"));
		Assert.assertTrue(edt(new Callable<Boolean>() {
			public Boolean call() { return panel.getAction("save-action").isEnabled(); }
		}));
		// loading another file clears the previous verdict
		final File other = File.createTempFile("harness", ".tql");
		other.deleteOnExit();
		edt(new Callable<Void>() {
			public Void call() { panel.load(other); return null; }
		});
		Assert.assertNull(light());
	}

	@Test
	public void helpMenuOffersAttributeChooserAndAbout() throws Exception {
		// Help is the fourth menu, and it offers the Attribute Chooser first and About second.
		javax.swing.JMenu help = panel.getMenuBar().getMenu(3);
		Assert.assertEquals("Help", help.getText());
		Assert.assertEquals("Open Attribute Chooser", help.getItem(0).getText());
		Assert.assertEquals("About TQL Test", help.getItem(1).getText());
	}
}
