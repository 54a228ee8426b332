/*
 * Drives a PSearchPanel built without a module manager against a StandinServer loaded with the
 * sample data, finding the panel's widgets by type and reading them on the Swing event thread.
 * Searches finish asynchronously after the pattern changes, so each check polls the result list or
 * page label until it matches or about ten seconds pass. The single test walks through paging,
 * narrowing, synonyms, status and subset filters and terms, each step relying on the choices the
 * previous step left selected.
 */
package com.eltelor.modules.dts.editor.psearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.eltelor.beans.dts.plugin.DTSAppManager;
import com.eltelor.dts.client.ServerConnectionEJB;
import com.eltelor.dts.client.common.ItemStatus;
import com.eltelor.dts.client.namespace.Namespace;
import com.eltelor.dts.common.subset.Subset;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTextField;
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

	/**
	 * Shared by the single test; set up once in connect and released in disconnect.
	 */
	private static StandinServer server;
	private static PSearchPanel panel;
	private static JTextField field;
	private static JComboBox<Object> objectCombo, matchCombo, spaceCombo, subsetCombo, statusCombo;
	private static JList<?> list;
	private static AbstractButton previous, next;
	private static JLabel page;

	@BeforeClass
	public static void connect() throws Exception {
		File data = new File("../stubs/data/sample.txt");
		server = StandinServer.start(0, "dts", "dtsadminuser", "dtsadmin", data);
		// The query connection must be set before the panel is built, because a null manager makes
		// the constructor load the namespace and subset choices at once.
		DTSAppManager.getQuery().setConnection(
				new ServerConnectionEJB("localhost", server.getPort(), "dts", "dtsadminuser", "dtsadmin"));
		SwingUtilities.invokeAndWait(() -> panel = new PSearchPanel(null));
		// the panel's components in the order it lays them out
		field = all(panel, JTextField.class).get(0);
		// The walk is depth-first, so the combos come in the row order of the form: Find, Match,
		// Namespace, Subset, Status.
		List<JComboBox> combos = all(panel, JComboBox.class);
		objectCombo = combos.get(0);
		matchCombo = combos.get(1);
		spaceCombo = combos.get(2);
		subsetCombo = combos.get(3);
		statusCombo = combos.get(4);
		list = all(panel, JList.class).get(0);
		for (AbstractButton b : all(panel, AbstractButton.class)) {
			if (b.getText().equals("Previous")) previous = b;
			if (b.getText().equals("Next")) next = b;
		}
		// The first label inside the Previous button's parent is the page label.
		page = all(previous.getParent(), JLabel.class).get(0);
	}

	@SuppressWarnings("unchecked")
	private static <T> List<T> all(Component c, Class<? super T> cls) {
		List<T> found = new ArrayList<T>();
		if (cls.isInstance(c)) found.add((T) c);
		if (c instanceof Container)
			for (Component k : ((Container) c).getComponents()) found.addAll(PSearchTest.<T>all(k, cls));
		return found;
	}

	@AfterClass
	public static void disconnect() {
		DTSAppManager.getQuery().close();
		server.stop();
	}

	private static void edt(Runnable r) throws Exception {
		SwingUtilities.invokeAndWait(r);
	}

	/**
	 * Runs c on the event thread and rethrows its checked exception on the calling thread;
	 * one-element arrays carry the result out of the lambda.
	 */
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
			for (int i = 0; i < list.getModel().getSize(); i++) names.add(((PSearchConcept) list.getModel().getElementAt(i)).getDisplayName());
			return names;
		});
	}

	/** Types the pattern and waits until the result list holds exactly the expected names. */
	private static void typeAndExpect(String pattern, String... expected) throws Exception {
		edt(() -> field.setText(pattern));
		waitFor(new TreeSet<String>(Arrays.asList(expected)));
	}

	/**
	 * Polls up to 100 times at 100 ms. The size check rejects duplicates that the set comparison
	 * would hide, for example two New York entries against the expected set {New York}. On timeout
	 * the final assertion reports the last list.
	 */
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
		for (int i = 0; i < 100 && !edt(() -> page.getText()).startsWith(prefix); i++)
			Thread.sleep(100);
		assertTrue(edt(() -> page.getText()).startsWith(prefix));
	}

	/**
	 * Matches the choice by the name it is shown with; an AssertionError thrown on the event
	 * thread reaches the test wrapped in the exception invokeAndWait throws.
	 */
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
		// paging: "contains a" in all namespaces, more than a page
		edt(() -> matchCombo.setSelectedIndex(1));
		// Setting the text starts a search as typing would; with Contains selected above, the one
		// letter meets the START_COUNT minimum.
		edt(() -> field.setText("a"));
		waitForPage("Page 1");
		Thread.sleep(500);
		List<String> page1 = shown();
		// A full first page enables Next and leaves Previous disabled, since the result panel
		// enables Previous only beyond page 1.
		assertEquals(PSearchPanel.PAGE_SIZE, page1.size());
		assertTrue(edt(() -> next.isEnabled()));
		assertFalse(edt(() -> previous.isEnabled()));
		edt(() -> next.doClick());
		waitForPage("Page 2");
		List<String> page2 = shown();
		assertFalse(page2.isEmpty());
		assertTrue(java.util.Collections.disjoint(page1, page2));
		assertTrue(edt(() -> previous.isEnabled()));
		edt(() -> previous.doClick());
		waitForPage("Page 1");
		// Paging back must give the same entries in the same order.
		assertEquals(page1, shown());

		// narrowing: starts with "New", then "New Y"
		select(spaceCombo, "States of the Union");
		edt(() -> matchCombo.setSelectedIndex(0));
		typeAndExpect("New", "New Hampshire", "New Jersey", "New Mexico", "New York");
		// The lowercase pattern must still find New York, so matching is expected to ignore case.
		typeAndExpect("new y", "New York");
		typeAndExpect("New", "New Hampshire", "New Jersey", "New Mexico", "New York");

		// synonyms: each result keeps its own matching names
		edt(() -> objectCombo.setSelectedIndex(1));
		// Find index 1, set just above, is Concepts and Synonyms; match index 2 is Ends with.
		edt(() -> matchCombo.setSelectedIndex(2));
		typeAndExpect("Mountain State", "Vermont", "West Virginia");
		typeAndExpect("Garden State", "New Jersey", "North Dakota");
		for (int i = 0; i < list.getModel().getSize(); i++) {
			PSearchConcept pc = (PSearchConcept) list.getModel().getElementAt(i);
			// Each entry's names hold just the synonym that matched, not the concept's own name.
			String own = pc.getDisplayName().equals("New Jersey") ? "Garden State" : "Peace Garden State";
			assertEquals(Arrays.asList(own), pc.getNames());
		}

		// status and subset filters
		edt(() -> objectCombo.setSelectedIndex(0));
		edt(() -> matchCombo.setSelectedIndex(0));
		typeAndExpect("Fra", "Franklin");
		edt(() -> statusCombo.setSelectedItem(ItemStatus.ACTIVE));
		// With ACTIVE selected no concept starting with Fr is expected, Franklin included.
		typeAndExpect("Fr");
		edt(() -> statusCombo.setSelectedIndex(0));
		select(spaceCombo, "All Namespaces");
		select(subsetCombo, "Original Thirteen");
		// Across all namespaces the expected display names carry the namespace in brackets.
		typeAndExpect("N", "New Hampshire[States of the Union]", "New Jersey[States of the Union]",
				"New York[States of the Union]", "North Carolina[States of the Union]");
		select(subsetCombo, "No Subset");

		// terms
		edt(() -> objectCombo.setSelectedIndex(2));
		// Index 2 searches terms, with the Starts with match still selected.
		typeAndExpect("N.Y", "N.Y.[States of the Union]");
	}
}
