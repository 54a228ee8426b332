/*
 * Drives the template entry form end to end against a local server loaded from the sample data
 * file. Setup starts the server once and points the shared DTSAppManager query connection at it,
 * so the form and the test's own lookups use the same data; teardown stops it. Each test loads the
 * same four-row template into a TemplatePanel, finds the row fields by walking the component tree
 * and types into them on the event thread, so the row indexes used below depend on the order in
 * which makeTemplate adds attributes.
 */
package com.eltelor.modules.dts.editor.templateeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.eltelor.beans.dts.plugin.DTSAppManager;
import com.eltelor.dts.client.ServerConnectionEJB;
import com.eltelor.dts.client.association.ConceptAssociation;
import com.eltelor.dts.client.association.Synonym;
import com.eltelor.dts.client.attribute.DTSProperty;
import com.eltelor.dts.client.concept.DTSConcept;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.server.StandinServer;

/**
 * The entry form against the stand-in server with the sample data: a concept template for
 * "States of the Union" with a name, a synonym, "Admitted" limited to 1787-1959 (the server also
 * has a four-digit-year validator for it) and the inverse "Parent Of" (the region).
 */
public class TemplateEditorTest {
	/**
	 * Used as the concept namespace, the update namespace and inside the bracketed attribute
	 * names, and looked up again when the saved concept is read back.
	 */
	private static final String NS = "States of the Union";
	private static StandinServer server;

	@BeforeClass
	public static void connect() throws Exception {
		// Port 0 is passed and the connection below asks the server for its port; the data path is
		// relative, so the tests must run from the module directory.
		server = StandinServer.start(0, "dts", "dtsadminuser", "dtsadmin", new File("../stubs/data/sample.txt"));
		DTSAppManager.getQuery().setConnection(
				new ServerConnectionEJB("localhost", server.getPort(), "dts", "dtsadminuser", "dtsadmin"));
	}

	@AfterClass
	public static void disconnect() {
		server.stop();
	}

	/**
	 * Records the form's last message; clearMessage resets it to the empty string, so a test
	 * asserting on last sees "" rather than null when nothing is pending.
	 */
	static class Messages implements TemplateMessagePanel {
		String last = "";
		public void showMessage(String mess) { last = mess; }
		public void clearMessage() { last = ""; }
	}

	/**
	 * Attributes are added in row order (name, synonym, Admitted, inverse Parent Of), and
	 * initialize is called only after all four are in.
	 */
	private static Template makeTemplate() throws Exception {
		Template t = new Template("JUnit States");
		t.setType(Template.CONCEPT_TYPE);
		t.setConceptNamespace(NS);
		t.setUpdateNamespace(NS);
		TemplateAttribute name = new TemplateAttribute("Concept Name", AttributeObject.NAME_TYPE, null, t);
		name.setRequired(true);
		t.addAttribute(name);
		t.addAttribute(new TemplateAttribute("Synonym[" + NS + "]", AttributeObject.SYNONYM_TYPE, null, t));
		TemplateAttribute admitted = new TemplateAttribute("Admitted[" + NS + "]", AttributeObject.PROPERTY_TYPE, null, t);
		TemplateRange range = new TemplateRange();
		range.setLow("1787");
		range.setHigh("1959");
		admitted.setRange(range);
		t.addAttribute(admitted);
		t.addAttribute(new TemplateAttribute("[Inv]Parent Of[" + NS + "]", AttributeObject.INV_ASSOCIATION_TYPE, null, t));
		t.initialize();
		return t;
	}

	// the form's text fields, one per row, in the order the form lays them out
	private static List<JTextField> fields(Component c, List<JTextField> found) {
		// The JTextField check comes first and the walk still descends into it, since a JTextField
		// is itself a Container; fields are collected depth first in getComponents order.
		if (c instanceof JTextField)
			found.add((JTextField) c);
		if (c instanceof Container)
			for (Component k : ((Container) c).getComponents())
				fields(k, found);
		return found;
	}

	// type into a row and press Enter
	private static void enter(final JTextField field, final String text) throws Exception {
		// invokeAndWait runs the typing on the event thread and returns only after the form's
		// listeners have run, so the assertions that follow see their effect.
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				field.setText(text);
				field.postActionEvent();
			}
		});
	}

	@Test
	public void savesConceptAndReadsItBack() throws Exception {
		Messages messages = new Messages();
		TemplatePanel panel = new TemplatePanel(messages, "");
		panel.loadEditPanel(makeTemplate());
		List<JTextField> rows = fields(panel, new ArrayList<JTextField>());
		assertFalse(panel.save());
		assertEquals("Required field 'Concept Name' is empty.", messages.last);

		enter(rows.get(0), "Jefferson");
		enter(rows.get(1), "State of Jefferson");
		// 1959 equals the high bound and is accepted because the range is inclusive.
		enter(rows.get(2), "1959");
		enter(rows.get(3), "West");
		assertTrue(panel.hasUnsavedData());
		assertTrue(messages.last, panel.save());
		assertFalse(panel.hasUnsavedData());

		int ns = TemplateKBUtils.getNamespaceId(NS);
		DTSConcept con = DTSAppManager.getQuery().getThesaurusQuery().findConceptByName("Jefferson", ns,
				TemplateConcept.ALL_ATTRIBUTES);
		assertNotNull(con);
		DTSProperty[] props = con.getFetchedProperties();
		assertEquals(1, props.length);
		assertEquals("1959", props[0].getValue());
		Synonym[] syns = con.getFetchedSynonyms();
		assertEquals(1, syns.length);
		assertEquals("State of Jefferson", syns[0].getTerm().getName());
		ConceptAssociation[] inv = con.getFetchedInverseConceptAssociations();
		assertEquals(1, inv.length);
		// Parent Of is stored on West, so from Jefferson it shows as an inverse association whose
		// from-concept is West.
		assertEquals("West", inv[0].getFromConcept().getName());
	}

	@Test
	public void refusesValueOutOfRange() throws Exception {
		Messages messages = new Messages();
		TemplatePanel panel = new TemplatePanel(messages, "");
		panel.loadEditPanel(makeTemplate());
		JTextField admitted = fields(panel, new ArrayList<JTextField>()).get(2);
		enter(admitted, "2100");
		assertEquals("", admitted.getText());
		assertTrue(messages.last, messages.last.contains("Value must be between 1787 and 1959."));
		enter(admitted, "18x0");
		assertEquals("", admitted.getText());
		assertTrue(messages.last, messages.last.contains("Improper data format."));
	}
}
