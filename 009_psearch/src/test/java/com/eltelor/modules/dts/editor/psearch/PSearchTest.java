package com.eltelor.modules.dts.editor.psearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.eltelor.beans.dts.plugin.DTSAppManager;
import com.eltelor.dts.client.ServerConnectionEJB;
import com.eltelor.dts.client.common.ItemStatus;
import com.eltelor.dts.client.namespace.Namespace;
import com.eltelor.dts.common.subset.Subset;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.Callable;

import javax.swing.JComboBox;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.server.StandinServer;

/**
 * pSearch against the stand-in server with the sample data: typing searches, Previous/Next page
 * through the results, a longer pattern narrows them, and the filters apply.
 */
public class PSearchTest {

	private static StandinServer server;
	private static PSearchPanel panel;

	@BeforeClass
	public static void connect() throws Exception {
		File data = new File("../stubs/data/sample.txt");
		server = StandinServer.start(0, "dts", "dtsadminuser", "dtsadmin", data);
		DTSAppManager.getQuery().setConnection(
				new ServerConnectionEJB("localhost", server.getPort(), "dts", "dtsadminuser", "dtsadmin"));
		SwingUtilities.invokeAndWait(() -> panel = new PSearchPanel(null));
	}

	@AfterClass
	public static void disconnect() {
		DTSAppManager.getQuery().close();
		server.stop();
	}

	private static void edt(Runnable r) throws Exception {
		SwingUtilities.invokeAndWait(r);
	}

	private static <T> T edt(Callable<T> c) throws Exception {
		final Object[] res = new Object[1];
		final Exception[] ex = new Exception[1];
		SwingUtilities.invokeAndWait(() -> {
			try { res[0] = c.call(); } catch (Exception e) { ex[0] = e; }
		});
		if (ex[0] != null) throw ex[0];
		@SuppressWarnings("unchecked") T t = (T) res[0];
		return t;
	}

	private static List<String> shown() throws Exception {
		return edt(() -> {
			List<String> names = new ArrayList<String>();
			for (PSearchConcept pc : panel.getResultPanel().getResults()) names.add(pc.getDisplayName());
			return names;
		});
	}

	/** Types the pattern and waits until the result list holds exactly the expected names. */
	private static void typeAndExpect(String pattern, String... expected) throws Exception {
		edt(() -> panel.getPatternField().setText(pattern));
		waitFor(new TreeSet<String>(Arrays.asList(expected)));
	}

	private static void waitFor(TreeSet<String> expected) throws Exception {
		List<String> got = null;
		for (int i = 0; i < 100; i++) {
			Thread.sleep(100);
			got = shown();
			if (new TreeSet<String>(got).equals(expected) && got.size() == expected.size()) return;
		}
		assertEquals(expected, new TreeSet<String>(got));
	}

	private static void waitForPage(String prefix) throws Exception {
		for (int i = 0; i < 100 && !edt(() -> panel.getResultPanel().getPageText()).startsWith(prefix); i++)
			Thread.sleep(100);
		assertTrue(edt(() -> panel.getResultPanel().getPageText()).startsWith(prefix));
	}

	private static void select(JComboBox<Object> combo, String name) throws Exception {
		edt(() -> {
			for (int i = 0; i < combo.getItemCount(); i++) {
				Object o = combo.getItemAt(i);
				String n = (o instanceof Namespace) ? ((Namespace) o).getName()
						: (o instanceof Subset) ? ((Subset) o).getName() : String.valueOf(o);
				if (n.equals(name)) { combo.setSelectedIndex(i); return; }
			}
			throw new AssertionError("no choice " + name);
		});
	}

	@Test
	public void searchPageNarrowAndFilter() throws Exception {
		select(panel.getNamespaceCombo(), "States of the Union");

		// paging: "contains a" in the states, 5 per page
		edt(() -> panel.getController().setPageSize(5));
		edt(() -> panel.getMatchCombo().setSelectedIndex(1));
		edt(() -> panel.getPatternField().setText("a"));
		waitForPage("Page 1");
		Thread.sleep(500);
		List<String> page1 = shown();
		assertEquals(5, page1.size());
		assertTrue(edt(() -> panel.getResultPanel().getNextButton().isEnabled()));
		assertFalse(edt(() -> panel.getResultPanel().getPreviousButton().isEnabled()));
		edt(() -> panel.getResultPanel().getNextButton().doClick());
		waitForPage("Page 2");
		List<String> page2 = shown();
		assertEquals(5, page2.size());
		assertTrue(java.util.Collections.disjoint(page1, page2));
		assertTrue(edt(() -> panel.getResultPanel().getPreviousButton().isEnabled()));
		edt(() -> panel.getResultPanel().getPreviousButton().doClick());
		waitForPage("Page 1");
		assertEquals(page1, shown());

		// narrowing: starts with "New", then "New Y"
		edt(() -> panel.getController().setPageSize(PSearchPanel.PAGE_SIZE));
		edt(() -> panel.getMatchCombo().setSelectedIndex(0));
		typeAndExpect("New", "New Hampshire", "New Jersey", "New Mexico", "New York");
		typeAndExpect("new y", "New York");
		typeAndExpect("New", "New Hampshire", "New Jersey", "New Mexico", "New York");

		// synonyms: each result keeps its own matching names
		edt(() -> panel.getObjectCombo().setSelectedIndex(1));
		edt(() -> panel.getMatchCombo().setSelectedIndex(2));
		typeAndExpect("Mountain State", "Vermont", "West Virginia");
		typeAndExpect("Garden State", "New Jersey", "North Dakota");
		for (PSearchConcept pc : edt(() -> panel.getResultPanel().getResults())) {
			String own = pc.getDisplayName().equals("New Jersey") ? "Garden State" : "Peace Garden State";
			assertEquals(Arrays.asList(own), pc.getNames());
		}

		// status and subset filters
		edt(() -> panel.getObjectCombo().setSelectedIndex(0));
		edt(() -> panel.getMatchCombo().setSelectedIndex(0));
		typeAndExpect("Fra", "Franklin");
		edt(() -> panel.getStatusCombo().setSelectedItem(ItemStatus.ACTIVE));
		typeAndExpect("Fr");
		edt(() -> panel.getStatusCombo().setSelectedIndex(0));
		select(panel.getNamespaceCombo(), "All Namespaces");
		select(panel.getSubsetCombo(), "Original Thirteen");
		typeAndExpect("N", "New Hampshire[States of the Union]", "New Jersey[States of the Union]",
				"New York[States of the Union]", "North Carolina[States of the Union]");
		select(panel.getSubsetCombo(), "No Subset");

		// terms
		edt(() -> panel.getObjectCombo().setSelectedIndex(2));
		typeAndExpect("N.Y", "N.Y.[States of the Union]");
	}
}
