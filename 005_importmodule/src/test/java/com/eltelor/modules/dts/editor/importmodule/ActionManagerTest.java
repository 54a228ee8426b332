/*
 * Exercises the shared ActionManager against a config in a new temporary file, named with
 * System.nanoTime so no earlier run's Actions are read. It checks case-insensitive sorting, that
 * handed-out Actions are copies, the errors of copy and delete, and that a second setConfig on the
 * same file brings back the same Actions.
 */
package com.eltelor.modules.dts.editor.importmodule;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.util.ArrayList;

import org.junit.Test;

import com.eltelor.modules.dts.editor.plugin.ModuleConfigUtility;

public class ActionManagerTest {

	/**
	 * The files built here hold ':', '\' and ';', so the check after reloading shows the URL
	 * encoding keeps them intact.
	 */
	private static Action action(String name, String... stepNames) {
		Action a = new Action(name);
		ArrayList<ActionStep> steps = new ArrayList<ActionStep>();
		for (String s : stepNames) {
			ActionStep step = new ActionStep(s);
			step.setImportFile("C:\\data\\" + s + ".txt");
			step.setSpecificationFile("/specs/" + s + ";v1.xml");
			steps.add(step);
		}
		a.setSteps(steps);
		return a;
	}

	@Test
	public void storesSortedCopiesAndKeepsThemInTheConfig() throws Exception {
		File file = new File(System.getProperty("java.io.tmpdir"), "importactions-" + System.nanoTime() + ".xml");
		ActionManager mgr = ActionManager.getInstance();
		mgr.setConfig(ModuleConfigUtility.getDTSModuleConfig(file.getAbsolutePath()));

		Action b = action("beta", "one", "two");
		b.setDelimiter(",");
		b.setHasHeader(true);
		mgr.saveAction(b);
		mgr.saveAction(action("Alpha", "x"));
		// The order ignores case, so "Alpha" comes before "beta".
		assertArrayEquals(new String[] { "Alpha", "beta" }, mgr.getActionNames());

		// get returns a copy: changing it leaves the stored action alone
		Action got = mgr.getAction("beta");
		assertNotSame(got, mgr.getAction("beta"));
		got.getSteps().clear();
		assertEquals(2, mgr.getAction("beta").getSteps().size());
		assertNull(mgr.getAction("nothing"));
		assertNull(mgr.getAction(null));

		mgr.copyAction("beta", "Gamma");
		mgr.renameAction("Alpha", "delta");
		// "delta" sorts before "Gamma" because case is ignored.
		assertArrayEquals(new String[] { "beta", "delta", "Gamma" }, mgr.getActionNames());
		try {
			// "GAMMA" clashes with "Gamma" because names are compared ignoring case.
			mgr.copyAction("beta", "GAMMA");
			fail("copy onto an existing name");
		} catch (Exception e) {
			assertTrue(e.getMessage(), e.getMessage().contains("already present"));
		}
		try {
			mgr.deleteAction("Alpha");
			fail("delete of a renamed action");
		} catch (Exception e) {
			assertTrue(e.getMessage(), e.getMessage().contains("does not exist"));
		}
		mgr.deleteAction("delta");

		// a fresh read of the config file holds the same actions, paths with ':' and ';' intact
		mgr.setConfig(ModuleConfigUtility.getDTSModuleConfig(file.getAbsolutePath()));
		assertArrayEquals(new String[] { "beta", "Gamma" }, mgr.getActionNames());
		Action g = mgr.getAction("Gamma");
		assertEquals(",", g.getDelimiter());
		assertTrue(g.getHasHeader());
		assertEquals("two", g.getSteps().get(1).getName());
		assertEquals("C:\\data\\two.txt", g.getSteps().get(1).getImportFile());
		assertEquals("/specs/two;v1.xml", g.getSteps().get(1).getSpecificationFile());
		// The file is removed only when every assertion above passed.
		file.delete();
	}
}
