/*
 * Drives TableViewerPanel end to end against a local server started from a sample data file, with
 * a minimal module host and an in-memory configuration. The server and connection are made once
 * per class and shared through static fields. Each test gets a new panel in a visible frame, and
 * the errors list collects what the panel reports through the host. Swing work runs on the event
 * thread through edt, which waits for it. Actions that raise confirmation dialogs are queued with
 * invokeLater and answered by polling from the test thread. Column layouts are seeded by storing a
 * namespace's state string in config before loading.
 */
package com.eltelor.modules.dts.editor.tableviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.eltelor.apelonserver.client.ServerConnection;
import com.eltelor.apps.dts.editor.modules.DTSEditorModuleMgr;
import com.eltelor.apps.dts.editor.modules.DTSModuleConfig;
import com.eltelor.beans.dts.plugin.DTSAppManager;
import com.eltelor.beans.dts.plugin.connection.DtsConnectionListener;
import com.eltelor.beans.dts.plugin.transferable.ConceptTransferable;
import com.eltelor.dts.client.ServerConnectionEJB;
import com.eltelor.dts.client.association.ConceptAssociation;
import com.eltelor.dts.client.attribute.DTSProperty;
import com.eltelor.dts.client.attribute.DTSRole;
import com.eltelor.dts.client.concept.ConceptAttributeSetDescriptor;
import com.eltelor.dts.client.concept.DTSConcept;
import com.eltelor.dts.client.concept.OntylogConcept;
import com.eltelor.dts.client.events.NamespaceEvent;
import com.eltelor.dts.client.namespace.Namespace;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTargetDropEvent;
import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.server.StandinServer;

/**
 * The table viewer against the stand-in server with the sample data: a namespace loaded with
 * attribute columns, the sort and the saved table state, New and Delete Concept, a deleted namespace
 * in the director.
 */
public class TableViewerTest {

	/**
	 * Namespace names the tests load. Each one's state key in config is the name in square
	 * brackets.
	 */
	static final String SOTU = "States of the Union";
	static final String LOCAL = "Local Terms";

	private static StandinServer server;
	private static ServerConnection conn;
	/**
	 * Static because the static nested Host writes to it. newPanel clears it before each test.
	 */
	private static final List<String> errors = new ArrayList<String>();
	private TableViewerPanel panel;
	private MapConfig config;
	private JFrame frame;

	/** The host as far as the table viewer uses it. */
	static class Host implements DTSEditorModuleMgr {
		public ServerConnection getServerConnection() { return conn; }
		public void registerConnectionListener(DtsConnectionListener l) {}
		public void unregisterConnectionListener(DtsConnectionListener l) {}
		/**
		 * Returns an ownerless dialog with p as its content pane. It neither sizes nor shows it,
		 * and w and h are ignored.
		 */
		public JDialog createDialog(JPanel p, String title, int w, int h) {
			JDialog d = new JDialog((Window) null, title);
			d.setContentPane(p);
			return d;
		}
		/**
		 * Records the message instead of showing it, so tests can assert that errors is empty or
		 * holds a given count.
		 */
		public void showErrorMessage(String message) { errors.add(message); }
		public void showHelpPanel(URL url) {}
		/**
		 * Each call returns a new, empty tabbed pane.
		 */
		public JTabbedPane getLeftTabbedPane() { return new JTabbedPane(); }
		public JTabbedPane getRightTabbedPane() { return new JTabbedPane(); }
	}

	/** A module configuration kept in memory. */
	static class MapConfig implements DTSModuleConfig {
		/**
		 * Keys such as "[Local Terms]" map to the saved column state of that namespace.
		 */
		final HashMap<String, String> map = new HashMap<String, String>();
		public String getProperty(String key) { return map.get(key); }
		public String getProperty(String key, String def) { return map.containsKey(key) ? map.get(key) : def; }
		/**
		 * The boolean and int getters return the given default whatever is stored, so only string
		 * properties read back.
		 */
		public boolean getBooleanProperty(String key, boolean def) { return def; }
		public int getIntProperty(String key, int def) { return def; }
		public void storeProperty(String key, String value) { map.put(key, value); }
		public void storeBooleanProperty(String key, boolean value) { map.put(key, String.valueOf(value)); }
		public void storeIntProperty(String key, int value) { map.put(key, String.valueOf(value)); }
		public void saveProperties() {}
	}

	@BeforeClass
	public static void connect() throws Exception {
		// The data file path is relative, so the working directory must be the module folder. The
		// connection takes its port from the started server.
		server = StandinServer.start(0, "dts", "dtsadminuser", "dtsadmin", new File("../stubs/data/sample.txt"));
		conn = new ServerConnectionEJB("localhost", server.getPort(), "dts", "dtsadminuser", "dtsadmin");
		// The query from DTSAppManager is shared and static. The tests' own concept lookups below
		// go through the same connection.
		DTSAppManager.getQuery().setConnection(conn);
	}

	@AfterClass
	public static void disconnect() {
		DTSAppManager.getQuery().close();
		server.stop();
	}

	@Before
	public void newPanel() throws Exception {
		errors.clear();
		config = new MapConfig();
		// The panel and frame are built and shown on the event thread, as Swing requires.
		edt(() -> {
			panel = new TableViewerPanel(new Host(), config);
			frame = new JFrame("Table Viewer");
			frame.setContentPane(panel);
			frame.setSize(800, 600);
			frame.setVisible(true);
		});
	}

	@After
	public void closePanel() throws Exception {
		edt(() -> frame.dispose());
	}

	/**
	 * Must be called from a thread other than the event thread, because invokeAndWait throws an
	 * Error when called from it.
	 */
	static void edt(Runnable r) throws Exception {
		SwingUtilities.invokeAndWait(r);
	}

	/**
	 * Runs c on the event thread and passes its result back through a one-element array. A checked
	 * exception from c is wrapped in RuntimeException, which invokeAndWait reports as
	 * InvocationTargetException. A lambda that returns a value selects this overload over the
	 * Runnable one.
	 */
	static <T> T edt(Callable<T> c) throws Exception {
		final Object[] res = new Object[1];
		edt(() -> { try { res[0] = c.call(); } catch (Exception e) { throw new RuntimeException(e); } });
		@SuppressWarnings("unchecked") T t = (T) res[0];
		return t;
	}

	/** Selects the namespace and presses Load, answering Yes when asked to overwrite. */
	void loadNamespace(String name) throws Exception {
		final TableViewerNamespacePanel sp = panel.spacePanel;
		// The overwrite confirmation appears only when a table is already loaded, so this decides
		// whether it must be answered.
		boolean loaded = edt(() -> panel.tablePanel.isLoaded());
		// The selection and click are queued rather than awaited, because the click may block on
		// the confirmation until it is answered.
		SwingUtilities.invokeLater(() -> {
			sp.combo.setSelectedItem(name);
			sp.loadButton.doClick();
		});
		if (loaded) answer("Table Viewer", "Yes");
		// The empty task returns only after everything queued before it, including the Load click,
		// has run.
		edt(() -> {});
		assertEquals(name, sp.getActiveName());
	}

	/** Waits for the dialog titled title and presses its button text. */
	static void answer(String title, String text) throws Exception {
		// Polls every 50 ms for up to 10 seconds. The first showing JDialog with this title must
		// contain a button with this text, or assertNotNull fails.
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			for (Window w : Window.getWindows()) {
				if (w instanceof JDialog && w.isShowing() && title.equals(((JDialog) w).getTitle())) {
					final AbstractButton b = findButton(w, text);
					assertNotNull(b);
					edt(() -> b.doClick());
					return;
				}
			}
			Thread.sleep(50);
		}
		fail("no dialog " + title);
	}

	/**
	 * Depth-first search by exact button text. Returns null if no button matches.
	 */
	static AbstractButton findButton(Container c, String text) {
		for (Component k : c.getComponents()) {
			if (k instanceof AbstractButton && text.equals(((AbstractButton) k).getText())) return (AbstractButton) k;
			if (k instanceof Container) {
				AbstractButton b = findButton((Container) k, text);
				if (b != null) return b;
			}
		}
		return null;
	}

	/** The view cell of the row whose Name column is name. */
	String cell(String name, int viewCol) throws Exception {
		// Returns the cell at viewCol of the first view row whose column 0 equals name, or null if
		// there is none. The cast to String means only text columns may be read.
		return edt(() -> {
			TableViewerTable t = panel.tablePanel.viewTable;
			for (int row = 0; row < t.getRowCount(); row++) {
				if (name.equals(t.getValueAt(row, 0))) return (String) t.getValueAt(row, viewCol);
			}
			return null;
		});
	}

	int countRows(String name) throws Exception {
		// Counts view rows whose column 0 equals name, to show a concept appears exactly once.
		return edt(() -> {
			TableViewerTable t = panel.tablePanel.viewTable;
			int n = 0;
			for (int row = 0; row < t.getRowCount(); row++) {
				if (name.equals(t.getValueAt(row, 0))) n++;
			}
			return n;
		});
	}

	@Test
	public void namespaceLoadsWithAttributeColumns() throws Exception {
		// Entries are separated by '|', and each starts with a three-character prefix, here 000,
		// before the column spec. The last two follow Parent Of, the second with the [Inv] marker,
		// through -> to the related concept's Name and Code.
		config.storeProperty("[" + SOTU + "]",
			"000Name|000Code|000Admitted[" + SOTU + "]|000Parent Of[" + SOTU + "]->Name|000[Inv]Parent Of[" + SOTU + "]->Code");
		loadNamespace(SOTU);
		TableViewerTable t = panel.tablePanel.viewTable;
		assertEquals(5, (int) edt(() -> t.getColumnCount()));
		int rows = edt(() -> t.getRowCount());
		// A lower bound only, so concepts added to the sample data do not break the check.
		assertTrue("all concepts of the namespace: " + rows, rows >= 55);
		assertEquals("NY", cell("New York", 1));
		assertEquals("1788", cell("New York", 2));
		assertEquals("R-N", cell("Pennsylvania", 4));
		String regions = cell("United States", 3);
		// The Parent Of cell of United States holds several names. Only North and West are
		// required in it.
		assertTrue(regions, regions.contains("North") && regions.contains("West"));
		assertTrue(errors.toString(), errors.isEmpty());
	}

	@Test
	public void deletedNamespaceInTheDirector() throws Exception {
		final TableViewerNamespacePanel sp = panel.spacePanel;
		// the loaded one, after the combo was reloaded by another event: the table is reset
		loadNamespace(SOTU);
		final Namespace ns = DTSAppManager.getQuery().getNamespaceQuery().findNamespaceByName(SOTU);
		// The two events pass ns first as the third and then as the second constructor argument.
		// After them, the loaded namespace must no longer be active and exactly one error must be
		// reported.
		edt(() -> panel.namespaceActionOccurred(new NamespaceEvent(this, null, ns)));
		edt(() -> panel.namespaceActionOccurred(new NamespaceEvent(this, ns, null)));
		assertEquals("", sp.getActiveName());
		assertEquals(1, errors.size());
		// a selected one that is not loaded: the buttons go off with the selection
		edt(() -> sp.combo.setSelectedItem(SOTU));
		// Selecting SOTU without loading it enables Load.
		assertTrue(edt(() -> sp.loadButton.isEnabled()));
		edt(() -> panel.namespaceActionOccurred(new NamespaceEvent(this, ns, null)));
		// After the event the combo is back at index 0, and neither Load nor Open is enabled.
		assertEquals(0, (int) edt(() -> sp.combo.getSelectedIndex()));
		assertFalse(edt(() -> sp.loadButton.isEnabled() || sp.openButton.isEnabled()));
	}

	@Test
	public void sortAndTableStateRoundTrip() throws Exception {
		String key = "[" + SOTU + "]";
		// the saved sort is on the third column
		config.storeProperty(key, "000Name|000Code|+00Admitted[" + SOTU + "]");
		loadNamespace(SOTU);
		TableViewerTable t = panel.tablePanel.viewTable;
		TableViewerSorter sorter = panel.tablePanel.tableModel;
		// The '+' prefix on Admitted gives an ascending sort. Sorter columns run one ahead of view
		// columns: sorter 1 is Name (view 0) and sorter 3 is Admitted (view 2).
		assertEquals(0, sorter.getSortingStatus(1));
		assertEquals(1, sorter.getSortingStatus(3));
		assertSorted(t, 2, 1);

		// sort on Code descending: the state saved follows
		edt(() -> sorter.setSortingStatus(2, -1));
		// Drains the events the sort change queued, so the state it stores in config can be read.
		edt(() -> {});
		String state = config.getProperty(key);
		// Once Code sorts descending and Admitted is unsorted, the state reads like
		// "0…Name|-…Code|0…Admitted[States of the Union]". It starts with '0', has a '-' entry
		// before Admitted, and ends with the Admitted column.
		assertTrue(state, state.startsWith("0") && state.contains("|-") && state.indexOf("|-") < state.indexOf("Admitted"));
		assertTrue(state, state.contains("|0") && state.endsWith("Admitted[" + SOTU + "]"));
		assertSorted(t, 1, -1);

		// reload: columns and sort come back from the saved state
		loadNamespace(SOTU);
		// Reloading answers the overwrite prompt and rebuilds from the saved state: three columns,
		// Code (sorter 2) descending and Admitted unsorted.
		assertEquals(3, (int) edt(() -> t.getColumnCount()));
		assertEquals(-1, sorter.getSortingStatus(2));
		assertEquals(0, sorter.getSortingStatus(3));
		assertSorted(t, 1, -1);
		assertEquals("1788", cell("New York", 2));
	}

	/**
	 * Reads every view cell of viewCol, treating null as empty, and checks that each adjacent pair
	 * compares case-insensitively in direction dir. For example, with dir -1, "West" then "north"
	 * gives a positive compareToIgnoreCase times -1, which passes.
	 */
	static void assertSorted(TableViewerTable t, int viewCol, int dir) throws Exception {
		List<String> vals = edt(() -> {
			List<String> v = new ArrayList<String>();
			for (int row = 0; row < t.getRowCount(); row++) v.add((String) t.getValueAt(row, viewCol));
			return v;
		});
		for (int i = 1; i < vals.size(); i++) {
			String a = vals.get(i - 1) == null ? "" : vals.get(i - 1);
			String b = vals.get(i) == null ? "" : vals.get(i);
			assertTrue(a + " / " + b, a.compareToIgnoreCase(b) * dir <= 0);
		}
	}

	@Test
	public void newAndDeleteConceptChangeServerAndTableOnce() throws Exception {
		// Name sorts ascending, so a concept named Aardvark is expected at view row 0.
		config.storeProperty("[" + LOCAL + "]", "+00Name");
		loadNamespace(LOCAL);
		int before = edt(() -> panel.tablePanel.viewTable.getRowCount());
		final int nsId = panel.spacePanel.getActiveNamespaceId();

		edt(() -> panel.spacePanel.newRow("Aardvark"));
		// The lookup by name in the active namespace, with no attributes, shows that newRow
		// created the concept on the server.
		assertNotNull(DTSAppManager.getQuery().getNavQuery().findConceptByName("Aardvark", nsId,
			ConceptAttributeSetDescriptor.NO_ATTRIBUTES));
		assertEquals(1, countRows("Aardvark"));
		assertEquals(before + 1, (int) edt(() -> panel.tablePanel.viewTable.getRowCount()));
		// sorted by name, the new concept is the first row
		assertEquals("Aardvark", edt(() -> panel.tablePanel.viewTable.getValueAt(0, 0)));

		// deleteConcepts is queued because it asks Confirm Delete. Row 0 is Aardvark because of
		// the name sort.
		SwingUtilities.invokeLater(() -> panel.spacePanel.deleteConcepts(new int[] { 0 }));
		answer("Confirm Delete", "Yes");
		// Waits until the confirmed delete has finished on the event thread.
		edt(() -> {});
		assertNull(DTSAppManager.getQuery().getNavQuery().findConceptByName("Aardvark", nsId,
			ConceptAttributeSetDescriptor.NO_ATTRIBUTES));
		assertEquals(0, countRows("Aardvark"));
		assertEquals(before, (int) edt(() -> panel.tablePanel.viewTable.getRowCount()));
		// Both concepts still appear exactly once, so the delete removed only the chosen row.
		assertEquals(1, countRows("Local root"));
		assertEquals(1, countRows("Local child"));
		assertTrue(errors.toString(), errors.isEmpty());
	}

	@Test
	public void editAndDropOnLocalCellsChangeTheServer() throws Exception {
		// Name, then the Admitted property and the Parent Of association shown by Name. The test
		// expects only the last two to be editable.
		config.storeProperty("[" + SOTU + "]", "000Name|000Admitted[" + SOTU + "]|000Parent Of[" + SOTU + "]->Name");
		loadNamespace(SOTU);
		TableViewerTable t = panel.tablePanel.viewTable;
		// row returns -1 when no row matches, and the calls below would then fail.
		int row = row("Franklin");
		assertFalse("Name is not local", edt(() -> t.isCellEditable(row, 0)));

		// type a year into the local property cell
		assertTrue("the local property cell is edited", edt(() -> t.editCellAt(row, 1)));
		// Commits the typed year through the cell editor, which must be a JTextField.
		edt(() -> {
			((JTextField) t.getEditorComponent()).setText("1784");
			t.getCellEditor().stopCellEditing();
		});
		// drop Tennessee on the local association's Name cell
		drop("Tennessee", row, 2);

		// Model column 0 holds the DTSConcept itself. Fetching it again by id with all attributes
		// shows what the server stored.
		DTSConcept con = edt(() -> (DTSConcept) t.getModel().getValueAt(row, 0));
		DTSConcept franklin = DTSAppManager.getQuery().getSearchQuery().findConceptById(con.getId(),
			con.getNamespaceId(), ConceptAttributeSetDescriptor.ALL_ATTRIBUTES);
		DTSProperty[] props = franklin.getFetchedProperties();
		// Exactly one property and one association are expected on Franklin after the edit and the
		// drop.
		assertEquals(1, props.length);
		assertEquals("1784", props[0].getValue());
		ConceptAssociation[] assns = franklin.getFetchedConceptAssociations();
		assertEquals(1, assns.length);
		assertEquals("Tennessee", assns[0].getToConcept().getName());
		assertEquals("1784", cell("Franklin", 1));
		assertEquals("Tennessee", cell("Franklin", 2));

		// drop Human host on Climate's local role cell
		config.storeProperty("[Triad]", "000Name|000Affects[Triad]->Name");
		// Loading Triad while SOTU is loaded also answers the overwrite prompt. Its state shows
		// Affects targets by Name.
		loadNamespace("Triad");
		int climate = row("Climate");
		assertTrue("the local role cell is edited", edt(() -> t.isCellEditable(climate, 1)));
		drop("Human host", climate, 1);
		con = edt(() -> (DTSConcept) t.getModel().getValueAt(climate, 0));
		// The cast to OntylogConcept is needed to read the defining roles.
		DTSRole[] roles = ((OntylogConcept) DTSAppManager.getQuery().getSearchQuery().findConceptById(con.getId(),
			con.getNamespaceId(), ConceptAttributeSetDescriptor.ALL_ATTRIBUTES)).getFetchedDefiningRoles();
		assertEquals(1, roles.length);
		assertEquals("Human host", roles[0].getValueConcept().getName());
		assertEquals("Human host", cell("Climate", 1));
		assertTrue(errors.toString(), errors.isEmpty());
	}

	/** The view row whose Name column is name. */
	int row(String name) throws Exception {
		// Returns the first view row whose column 0 equals name, or -1.
		TableViewerTable t = panel.tablePanel.viewTable;
		return edt(() -> {
			for (int r = 0; r < t.getRowCount(); r++) if (name.equals(t.getValueAt(r, 0))) return r;
			return -1;
		});
	}

	/** Drops the active namespace's concept name on a view cell. */
	void drop(String name, int row, int col) throws Exception {
		TableViewerTable t = panel.tablePanel.viewTable;
		// The concept is looked up on the test thread, by name in the active namespace.
		final DTSConcept c = DTSAppManager.getQuery().getNavQuery().findConceptByName(name,
			panel.spacePanel.getActiveNamespaceId(), ConceptAttributeSetDescriptor.NO_ATTRIBUTES);
		edt(() -> {
			// The drop point is 2 pixels inside the cell's rectangle, spacing included, so it
			// falls on that cell. The event is built directly with a move action, and
			// getTransferable is overridden to return the concept.
			Rectangle r = t.getCellRect(row, col, true);
			t.getDropTarget().drop(new DropTargetDropEvent(t.getDropTarget().getDropTargetContext(),
				new Point(r.x + 2, r.y + 2), DnDConstants.ACTION_MOVE, DnDConstants.ACTION_MOVE) {
				public Transferable getTransferable() { return new ConceptTransferable(c); }
			});
		});
	}
}
