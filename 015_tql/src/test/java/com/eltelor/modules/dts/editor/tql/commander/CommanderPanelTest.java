/*
 * Drives CommanderPanel standalone against a server connected once for the class. Each test builds
 * a new panel on the EDT and enables it directly, writes a query to a temporary .tql file, loads
 * it through loadQuery, and reads the console and output areas found in the panel's component
 * tree.
 */
package com.eltelor.modules.dts.editor.tql.commander;

import static com.eltelor.modules.dts.editor.tql.editor.TQLUITestSupport.edt;
import static com.eltelor.modules.dts.editor.tql.editor.TQLUITestSupport.waitFor;

import com.eltelor.modules.dts.editor.tql.editor.TQLConsoleArea;
import com.eltelor.modules.dts.editor.tql.editor.TQLDraggableOutputArea;
import com.eltelor.modules.dts.editor.tql.editor.TQLUITestSupport;

import java.io.File;
import java.io.FileWriter;
import java.util.concurrent.Callable;

import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The TQL Commander: load a saved parameterised query, enter the values, run, see the output. */
public class CommanderPanelTest {

	private CommanderPanel panel;

	@BeforeClass
	public static void server() throws Exception {
		TQLUITestSupport.connect();
	}

	@Before
	public void newPanel() throws Exception {
		panel = edt(new Callable<CommanderPanel>() {
			public CommanderPanel call() throws Exception {
				// With no manager, no connection event ever arrives, so the panel is enabled
				// directly, using the connection made in server().
				CommanderPanel p = new CommanderPanel(null, TQLUITestSupport.config(), false);
				p.enableModule(true);
				return p;
			}
		});
	}

	private File query(String text) throws Exception {
		File file = File.createTempFile("commander", ".tql");
		// Temporary query files are removed when the JVM exits.
		file.deleteOnExit();
		FileWriter w = new FileWriter(file);
		w.write(text);
		w.close();
		return file;
	}

	private boolean load(final File file) throws Exception {
		return edt(new Callable<Boolean>() {
			public Boolean call() { return panel.loadQuery(file); }
		});
	}

	/**
	 * Reads the console text on whatever thread calls it; the tests pass it to edt or waitFor.
	 */
	private final Callable<String> console = new Callable<String>() {
		public String call() { return TQLUITestSupport.find(panel, TQLConsoleArea.class).getText(); }
	};

	@Test
	public void runsTheLoadedQueryWithTheEnteredValues() throws Exception {
		// The saved query declares one integer parameter @yr@, so loading must succeed with
		// exactly one template field.
		Assert.assertTrue(load(query("/* TQL V4.9 Query saved by x on 1 Jan 2026 00:00:00 */\n"
				+ "parameter @yr@:integer:'Admission year';\n"
				+ "from [^States of the Union^] with Admitted > @yr@ export name;\n")));
		edt(new Callable<Void>() {
			public Void call() {
				// With 1900 as the year, the query exports the states admitted after 1900.
				TQLUITestSupport.find(panel, TemplateField.class).setText("1900");
				TQLUITestSupport.findButton(panel, " Run ").doClick();
				return null;
			}
		});
		// Blocks until the TQL's completion text reaches the console.
		waitFor(console, "Query processing completed");
		Assert.assertEquals("Oklahoma\nNew Mexico\nArizona\nAlaska\nHawaii\n", edt(new Callable<String>() {
			public String call() { return TQLUITestSupport.find(panel, TQLDraggableOutputArea.class).getOutputText(); }
		}));
		// Stop is on while the query runs
		final Callable<Boolean> running = new Callable<Boolean>() {
			public Boolean call() { return TQLUITestSupport.findButton(panel, "Stop").isEnabled(); }
		};
		// Polls for up to five seconds (50 × 100 ms) for Stop to turn off, since running is
		// cleared in an EDT task queued after the event.
		for (int i = 0; i < 50 && edt(running); i++) Thread.sleep(100);
		Assert.assertFalse(edt(running));
	}

	@Test
	public void aQueryThatDoesNotParseIsReportedWithItsLocation() throws Exception {
		Assert.assertFalse(load(query("from [^States of the Union^]\nwith name equalz 'North*';\n")));
		String text = edt(console);
		// The misspelt operator equalz starts at the eleventh character of the second line.
		Assert.assertTrue(text, text.contains("Parse error at line 2 character 11"));
	}
}
