/*
 * Drives the TQL Editor panel's actions from code against the connected server: parse, run to the
 * Output tab or to a file, a run that asks for parameters, delete with confirmation, stop, user
 * functions across a reconnect, save, and defaults without a config. Each test gets a fresh panel
 * with its own temporary config. Actions are fired on the event thread through act. Because
 * queries finish on another thread, results are read only after waitFor sees the completion text
 * on the console. Option panes are answered by a thread from answer, started before the action
 * that shows the pane.
 */
package com.eltelor.modules.dts.editor.tql.editor;

import static com.eltelor.modules.dts.editor.tql.editor.TQLUITestSupport.edt;
import static com.eltelor.modules.dts.editor.tql.editor.TQLUITestSupport.waitFor;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.concurrent.Callable;

import javax.swing.JDialog;
import javax.swing.JTextField;

import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The TQL Editor's jobs driven from code: parse, run, parameter run, user functions, save. */
public class TQLEditorPanelTest {

	/**
	 * Runs end asynchronously, so tests poll the console for this text before reading the output.
	 */
	private static final String DONE = "Query processing completed";
	private TQLEditorPanel panel;

	@BeforeClass
	public static void server() throws Exception {
		TQLUITestSupport.connect();
	}

	@Before
	public void newPanel() throws Exception {
		// A new panel per test keeps the editor, console and output of one test from reaching the
		// next; enableModule(true) readies it before any action is fired.
		panel = edt(new Callable<TQLEditorPanel>() {
			public TQLEditorPanel call() throws Exception {
				TQLEditorPanel p = new TQLEditorPanel(null, TQLUITestSupport.config(), false);
				p.enableModule(true);
				return p;
			}
		});
	}

	/**
	 * Sets the editor text unless query is null, which keeps the current text, as the stop action
	 * needs. It then fires the named action with a null event. It returns when the action returns,
	 * not when the query ends.
	 */
	private void act(final String action, final String query) throws Exception {
		edt(new Callable<Void>() {
			public Void call() {
				if (query != null) panel.editor.setText(query);
				panel.getAction(action).actionPerformed(null);
				return null;
			}
		});
	}

	/**
	 * The console and output are read through these callables so their text is always read on the
	 * event thread, through edt or waitFor.
	 */
	private final Callable<String> console = new Callable<String>() {
		public String call() { return panel.console.getText(); }
	};

	private final Callable<String> output = new Callable<String>() {
		public String call() { return panel.output.getOutputText(); }
	};

	@Test
	public void parseErrorShowsLineAndCharacterAndSelectsTheTokens() throws Exception {
		act("parse-action", "from [^States of the Union^]\n  with name equalz 'North*';\n");
		String text = edt(console);
		Assert.assertTrue(text, text.contains("Parse error at line 2 character 13:"));
		Assert.assertEquals("equalz", edt(new Callable<String>() {
			public String call() { return panel.editor.getSelectedText(); }
		}));
	}

	@Test
	public void runSendsTheRowsToTheOutputTab() throws Exception {
		act("run-action", "from [^States of the Union^] with name equals 'North*' export name;");
		waitFor(console, DONE);
		Assert.assertEquals("Concept_Name\nNorth\nNorth Carolina\nNorth Dakota\n", edt(output));
	}

	@Test
	public void runToAFileAsksBeforeOverwritingIt() throws Exception {
		// createTempFile makes the file exist already, which is what leads the run to ask before
		// overwriting.
		final File out = File.createTempFile("tqlout", ".txt");
		out.deleteOnExit();
		String[] message = new String[1];
		// The answer thread is started before the run so it is already polling when the prompt
		// shows, and it presses "Yes".
		Thread answer = TQLUITestSupport.answer("Yes", message);
		edt(new Callable<Void>() {
			public Void call() {
				// Clicking echo and naming the file send this run's rows to out, and the last
				// assertion finds the Output tab empty.
				panel.specPanel.echo.doClick();
				panel.specPanel.file.setText(out.getAbsolutePath());
				return null;
			}
		});
		act("run-action", "from [^States of the Union^] with name equals 'North D*' export name, code;");
		answer.join();
		Assert.assertTrue(message[0], message[0].endsWith("Okay to append/overwrite?"));
		waitFor(console, DONE);
		BufferedReader r = new BufferedReader(new FileReader(out));
		// Rows in the file are joined by "|", the default delimiter, with the header line first.
		Assert.assertEquals("Concept_Name|Concept_Code", r.readLine());
		Assert.assertEquals("North Dakota|ND", r.readLine());
		r.close();
		Assert.assertEquals("", edt(output));
	}

	@Test
	public void aConceptDraggedFromTheOutputIntoTheEditorGoesInByQualifiedName() throws Exception {
		act("run-action", "from [^States of the Union^] with name equals 'North D*' export name;");
		waitFor(console, DONE);
		String text = edt(new Callable<String>() {
			public String call() throws Exception {
				javax.swing.JList<?> list = TQLUITestSupport.find(panel.output, javax.swing.JList.class);
				list.setSelectedIndex(1); // row 0 is the data header
				// A private Clipboard carries the export to the import, so a drag is imitated
				// without the mouse or the system clipboard.
				java.awt.datatransfer.Clipboard clip = new java.awt.datatransfer.Clipboard("drag");
				list.getTransferHandler().exportToClipboard(list, clip, javax.swing.TransferHandler.COPY);
				java.awt.datatransfer.Transferable t = clip.getContents(null);
				panel.editor.setText("");
				panel.editor.getTransferHandler().importData(panel.editor, t);
				return panel.editor.getText();
			}
		});
		// The concept goes into the editor as its name qualified by its namespace, in double
		// quotes.
		Assert.assertEquals("\"North Dakota[States of the Union]\"", text.trim());
	}

	@Test
	public void parameterRunAsksForValuesAndStaysRunningUntilTheQueryEnds() throws Exception {
		act("run-action", "parameter @yr@:integer:'Admission year';\n"
				+ "from [^States of the Union^] with Admitted > @yr@ export name;");
		// dialog polls for up to 5 s for a showing dialog whose title contains the text, or
		// returns null.
		final JDialog dialog = TQLUITestSupport.dialog("Enter Parameters");
		Assert.assertNotNull("no parameter dialog", dialog);
		boolean runningOrDone = edt(new Callable<Boolean>() {
			public Boolean call() {
				TQLUITestSupport.find(dialog, JTextField.class).setText("1900");
				TQLUITestSupport.findButton(dialog, " Apply ").doClick();
				// the query runs on its own thread: Stop stays on until TQL reports its end
				return panel.getAction("stop-action").isEnabled() || panel.console.getText().contains(DONE);
			}
		});
		Assert.assertTrue("shown as stopped while the query runs", runningOrDone);
		waitFor(console, DONE);
		// Only the states admitted after 1900 come back, in the order the server returns them.
		Assert.assertEquals("Concept_Name\nOklahoma\nNew Mexico\nArizona\nAlaska\nHawaii\n", edt(output));
		// Once the query has ended, Run is enabled again.
		Assert.assertTrue(edt(new Callable<Boolean>() {
			public Boolean call() { return panel.getAction("run-action").isEnabled(); }
		}));
	}

	@Test
	public void userFunctionsAreFoundOnConnectAndAfterAReconnect() throws Exception {
		// %uppertest resolves to the UpperTest user function, which upper-cases the name, so
		// "NORTH DAKOTA" shows that it was found.
		String query = "from [^States of the Union^] with name equals 'North D*' export %uppertest(name);";
		act("run-action", query);
		waitFor(console, DONE);
		Assert.assertTrue(edt(output), edt(output).contains("NORTH DAKOTA"));
		edt(new Callable<Void>() {
			public Void call() {
				// Turning the module off and on again acts as a reconnect, after which the second
				// run must still find the function.
				panel.enableModule(false);
				panel.enableModule(true);
				return null;
			}
		});
		act("run-action", query);
		// waitFor returns the console text it last read, so the check for "Unknown user function"
		// sees the whole run.
		String text = waitFor(console, DONE);
		Assert.assertFalse(text, text.contains("Unknown user function"));
		Assert.assertTrue(edt(output), edt(output).contains("NORTH DAKOTA"));
	}

	@Test
	public void deleteAsksFirstAndNoStopsTheQuery() throws Exception {
		String[] message = new String[1];
		// "No" on the delete confirmation must end the run, and the console then shows "Query
		// terminated.".
		Thread answer = TQLUITestSupport.answer("No", message);
		act("run-action", "from [^States of the Union^] delete_concepts ^North^;");
		answer.join();
		Assert.assertEquals("Are you sure you want to delete the specified Concepts?", message[0]);
		Assert.assertTrue(edt(console).contains("Query terminated."));
	}

	@Test
	public void stopWhileTheFirstRunAsksForParametersDoesNothing() throws Exception {
		act("run-action", "parameter @yr@:integer:'Admission year';\n"
				+ "from [^States of the Union^] with Admitted > @yr@ export name;");
		final JDialog dialog = TQLUITestSupport.dialog("Enter Parameters");
		Assert.assertNotNull("no parameter dialog", dialog);
		// The finally block cancels the parameter dialog so it does not stay open into later
		// tests.
		try {
			// Stop is on while the dialog is open, before any query has started
			Assert.assertTrue(edt(new Callable<Boolean>() {
				public Boolean call() { return panel.getAction("stop-action").isEnabled(); }
			}));
			// A null query keeps the parameter query in the editor while Stop is fired.
			act("stop-action", null);
			Assert.assertTrue(edt(console).contains("Interrupting query ..."));
		} finally {
			edt(new Callable<Void>() {
				public Void call() { TQLUITestSupport.findButton(dialog, " Cancel ").doClick(); return null; }
			});
		}
	}

	@Test
	public void saveWritesTheHeaderLineThenTheQuery() throws Exception {
		final File file = File.createTempFile("tqlsave", ".tql");
		file.deleteOnExit();
		Assert.assertTrue(edt(new Callable<Boolean>() {
			public Boolean call() {
				panel.editor.setText("from [^States of the Union^] with name equals 'North*';\n");
				return panel.save(file);
			}
		}));
		BufferedReader r = new BufferedReader(new FileReader(file));
		String header = r.readLine();
		String query = r.readLine();
		r.close();
		// The header is a comment line holding the version, the user and a timestamp, and the
		// query follows it unchanged.
		Assert.assertTrue(header, header.matches("/\\* TQL V4\\.9 Query saved by .* on \\d+ \\w+ \\d{4} \\d\\d:\\d\\d:\\d\\d \\*/"));
		Assert.assertEquals("from [^States of the Union^] with name equals 'North*';", query);
	}

	@Test
	public void withoutAConfigThePreferencesAreTheDefaults() throws Exception {
		String[] message = new String[1];
		// The message pane appears while the panel is being built, so the answering thread must be
		// running before the constructor is called.
		Thread answer = TQLUITestSupport.answer("OK", message);
		TQLEditorPanel p = edt(new Callable<TQLEditorPanel>() {
			public TQLEditorPanel call() { return new TQLEditorPanel(null, null, false); }
		});
		answer.join();
		Assert.assertEquals("Unable to initialize configuration file.", message[0]);
		Assert.assertEquals(TQLEditorPanel.DEF_TAB_SIZE, p.getTabSize());
		Assert.assertEquals(TQLEditorPanel.DEF_COLORS, p.getColors());
	}
}
