/*
 * Runs the graphic viewer's concept context, ancestor tree and panel against a StandinServer
 * loaded with the sample data, and checks the fields each of them builds. Host and MapConfig give
 * GraphicViewerPanel a module manager and a configuration that keep everything in memory. Swing
 * objects are created and driven on the event thread through edt. An empty edt call after a change
 * waits for work that was queued on that thread. Class setup shares one connection between Host
 * and DTSAppManager's query.
 */
package com.eltelor.modules.dts.editor.graphicviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.eltelor.apelonserver.client.ServerConnection;
import com.eltelor.apps.dts.editor.modules.DTSEditorModuleMgr;
import com.eltelor.apps.dts.editor.modules.DTSModuleConfig;
import com.eltelor.beans.dts.plugin.DTSAppManager;
import com.eltelor.beans.dts.plugin.connection.DtsConnectionListener;
import com.eltelor.dts.client.ServerConnectionEJB;
import com.eltelor.dts.client.concept.ConceptAttributeSetDescriptor;
import com.eltelor.dts.client.concept.DTSConcept;

import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.server.StandinServer;

/**
 * The graphic viewer against the stand-in server with the sample data: the context of a focus,
 * the ancestor tree of a concept under two top concepts, a change of the view axis.
 */
public class GraphicViewerTest {

	private static StandinServer server;
	private static ServerConnection conn;

	static class Host implements DTSEditorModuleMgr {
		/**
		 * The panel gets the same connection the query uses.
		 */
		public ServerConnection getServerConnection() { return conn; }
		/**
		 * Listener registration, dialogs, errors and help are accepted but not recorded.
		 */
		public void registerConnectionListener(DtsConnectionListener l) {}
		public void unregisterConnectionListener(DtsConnectionListener l) {}
		public JDialog createDialog(JPanel p, String title, int w, int h) { return new JDialog(); }
		public void showErrorMessage(String message) {}
		public void showHelpPanel(URL url) {}
		public JTabbedPane getLeftTabbedPane() { return new JTabbedPane(); }
		public JTabbedPane getRightTabbedPane() { return new JTabbedPane(); }
	}

	static class MapConfig implements DTSModuleConfig {
		final HashMap<String, String> map = new HashMap<String, String>();
		public String getProperty(String key) { return map.get(key); }
		/**
		 * The default is returned only when the key was never stored.
		 */
		public String getProperty(String key, String def) { return map.containsKey(key) ? map.get(key) : def; }
		public boolean getBooleanProperty(String key, boolean def) {
			return map.containsKey(key) ? Boolean.parseBoolean(map.get(key)) : def;
		}
		/**
		 * Int settings always fall back to the default, even after storeIntProperty.
		 */
		public int getIntProperty(String key, int def) { return def; }
		public void storeProperty(String key, String value) { map.put(key, value); }
		public void storeBooleanProperty(String key, boolean value) { map.put(key, String.valueOf(value)); }
		public void storeIntProperty(String key, int value) { map.put(key, String.valueOf(value)); }
		public void saveProperties() {}
	}

	@BeforeClass
	public static void connect() throws Exception {
		server = StandinServer.start(0, "dts", "dtsadminuser", "dtsadmin", new File("../stubs/data/sample.txt"));
		conn = new ServerConnectionEJB("localhost", server.getPort(), "dts", "dtsadminuser", "dtsadmin");
		DTSAppManager.getQuery().setConnection(conn);
	}

	@AfterClass
	public static void disconnect() {
		DTSAppManager.getQuery().close();
		server.stop();
	}

	static <T> T edt(Callable<T> c) throws Exception {
		final Object[] res = new Object[1];
		// invokeAndWait blocks until the callable has run on the event thread. A checked exception
		// is wrapped in RuntimeException, which invokeAndWait reports to the test as an
		// InvocationTargetException.
		SwingUtilities.invokeAndWait(() -> { try { res[0] = c.call(); } catch (Exception e) { throw new RuntimeException(e); } });
		// The result crosses threads through the array, so the cast back to T is unchecked.
		@SuppressWarnings("unchecked") T t = (T) res[0];
		return t;
	}

	static DTSConcept concept(String name) throws Exception {
		DTSConcept c = DTSAppManager.getQuery().getNavQuery().findConceptByName(name, 30,
			ConceptAttributeSetDescriptor.NO_ATTRIBUTES);
		// A concept that is not found fails the test with its name as the message.
		assertNotNull(name, c);
		return c;
	}

	static List<String> names(GraphicViewerField[] fields, int from, int to) {
		List<String> l = new ArrayList<String>();
		// Names of the fields from index from up to, but not including, to.
		for (int i = from; i < to; i++) l.add(fields[i].name);
		return l;
	}

	@Test
	public void contextOfFocusFollowsMask() throws Exception {
		DTSConcept pneumonia = concept("Pneumonia");
		// With code and roles on, the focus gets two attribute fields besides its superconcepts
		// and subconcepts.
		int mask = GraphicViewerPanel.SHOW_CODE | GraphicViewerPanel.SHOW_ROLES;
		GraphicViewerConceptContext ctx = new GraphicViewerConceptContext(pneumonia, null, mask);
		GraphicViewerField[] f = ctx.getFieldList();
		assertEquals(1, ctx.getSupCount());
		assertEquals(2, ctx.getSubCount());
		assertEquals(2, ctx.getAttrCount());
		// 1 superconcept, 2 subconcepts, 2 attributes and one further field, 6 in all.
		assertEquals(f.length, 1 + 1 + 2 + 2);
		assertEquals(Arrays.asList("Disorder of lung"), names(f, 0, 1));
		assertEquals(new HashSet<String>(Arrays.asList("Bacterial pneumonia", "Viral pneumonia")),
			new HashSet<String>(names(f, 1, 3)));
		assertEquals(Arrays.asList("Code: 233604007", "Finding site: Lung structure"), names(f, 3, 5));
		assertEquals("Pneumonia", ctx.getFocusField().name);

		ctx = new GraphicViewerConceptContext(pneumonia, null, 0);
		assertEquals(0, ctx.getAttrCount());
		// With mask 0 the attribute fields vanish, and 4 = 1 + 2 + 1 remain.
		assertEquals(4, ctx.getFieldList().length);

		// Root: one node per namespace
		ctx = new GraphicViewerConceptContext(GraphicViewerConceptContext.ROOT, null, 0);
		// The ROOT context has one subconcept per namespace on the server.
		assertEquals(DTSAppManager.getQuery().getNamespaceQuery().getNamespaces().length, ctx.getSubCount());
	}

	@Test
	public void ancestorTreeWithTwoTopConcepts() throws Exception {
		final DTSConcept injury = concept("Injury due to fall");
		final AncestorTreeBoard board = edt(() -> new AncestorTreeBoard());
		edt(() -> { board.newFocus(injury); return null; });
		edt(() -> null);   // the tree is built on the event thread
		// Three levels: the two top concepts, then Traumatic injury, then the focus.
		assertEquals(3, board.fieldHeight);
		Set<String> top = new HashSet<String>();
		for (Object o : board.rowList[0]) top.add(((GraphicViewerField) o).name);
		assertEquals(new HashSet<String>(Arrays.asList("Clinical finding", "Event")), top);
		assertEquals(1, board.rowList[1].size());
		assertEquals("Traumatic injury", ((GraphicViewerField) board.rowList[1].get(0)).name);
		assertEquals(1, board.rowList[2].size());
		assertEquals("Injury due to fall", ((GraphicViewerField) board.rowList[2].get(0)).name);

		// a paint between a new focus and its queued build draws nothing; the next one lays out
		edt(() -> {
			board.setSize(400, 300);
			board.clearFocus();
			board.newFocus(injury);
			board.paint(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB).getGraphics());
			return null;
		});
		edt(() -> { board.paint(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB).getGraphics()); return null; });
		assertEquals(3, board.rowList.length);
		// A positive width shows that the focus field was laid out by the second paint.
		assertTrue(((GraphicViewerField) board.rowList[2].get(0)).bounds.width > 0);
	}

	@Test
	public void axisChangeRenavigatesFocus() throws Exception {
		final GraphicViewerPanel panel = edt(() -> new GraphicViewerPanel(new Host(), new MapConfig()));
		final DTSConcept pneumonia = concept("Pneumonia");
		// A focusconcept property change is how the panel receives a new focus.
		edt(() -> { panel.propertyChange(new PropertyChangeEvent(this, "focusconcept", null, pneumonia)); return null; });
		edt(() -> null);
		// The axis combo is the second component of axisPanel.
		final JComboBox combo = (JComboBox) panel.axisPanel.getComponent(1);
		assertEquals("Superconcepts/Subconcepts", String.valueOf(combo.getSelectedItem()));
		GraphicViewerConceptContext ctx = panel.neighborhood.focusCtx;
		assertEquals(2, ctx.getSubCount());

		// the SAME AS axis: the inactive duplicate points at Pneumonia
		edt(() -> {
			for (int i = 0; i < combo.getItemCount(); i++) {
				// Selecting this item changes the axis, after which the current focus is navigated
				// again.
				if (String.valueOf(combo.getItemAt(i)).equals("SAME AS[SNOMED CT]")) combo.setSelectedIndex(i);
			}
			return null;
		});
		edt(() -> null);
		assertEquals("SAME AS[SNOMED CT]", String.valueOf(combo.getSelectedItem()));
		ctx = panel.neighborhood.focusCtx;
		assertEquals("Pneumonia", ctx.getFocusField().name);
		// Along that axis Pneumonia has no subconcepts and one superconcept, "Pneumonia (old)",
		// which comes first in the field list.
		assertEquals(0, ctx.getSubCount());
		assertEquals(1, ctx.getSupCount());
		assertEquals("Pneumonia (old)", ctx.getFieldList()[0].name);
	}
}
