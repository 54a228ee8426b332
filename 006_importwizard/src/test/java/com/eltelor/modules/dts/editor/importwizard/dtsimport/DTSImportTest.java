/*
 * Runs DTSImport.main as the command line would, against a StandinServer started once per class,
 * and captures its console output. The tests cover a text load driven by a spec file, a
 * terminology XML load, an export-and-reload of a namespace, and a missing spec file. The import
 * runs first; connect then sets the shared query on the same server, and the test checks the
 * concepts, properties and associations that were written.
 */
package com.eltelor.modules.dts.editor.importwizard.dtsimport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.Writer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.eltelor.beans.dts.plugin.DTSAppManager;
import com.eltelor.dts.client.DTSQuery;
import com.eltelor.dts.client.ServerConnectionEJB;
import com.eltelor.dts.client.association.ConceptAssociation;
import com.eltelor.dts.client.attribute.DTSProperty;
import com.eltelor.dts.client.attribute.DTSRole;
import com.eltelor.dts.client.concept.ConceptAttributeSetDescriptor;
import com.eltelor.dts.client.concept.DTSConcept;
import com.eltelor.dts.client.concept.OntylogConcept;
import com.eltelor.modules.dts.editor.tql.TQL;

import standin.server.StandinServer;

/** Text and XML imports through DTSImport.main against the stand-in server. */
public class DTSImportTest {

	private static final String USER = "dtsadminuser";
	private static final String PSW = "dtsadmin";
	/**
	 * The namespace id every name lookup in find uses; the XML test declares Local Terms with this
	 * same id.
	 */
	private static final int LOCAL_TERMS = 100;
	private static StandinServer server;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void startServer() throws Exception {
		File data = new File("../stubs/data/sample.txt");
		server = StandinServer.start(0, "dts", USER, PSW, data);
	}

	@AfterClass
	public static void stopServer() {
		// Closes the shared query before the server stops.
		DTSAppManager.getQuery().close();
		server.stop();
	}

	private static DTSQuery connect() throws Exception {
		// The same shared query object is reconnected each time; tests call connect after runMain
		// and then read results through it.
		DTSQuery query = DTSAppManager.getQuery();
		query.setConnection(new ServerConnectionEJB("localhost", server.getPort(), "dts", USER, PSW));
		return query;
	}

	private File write(String name, String text) throws Exception {
		File f = tmp.newFile(name);
		// Written as ISO-8859-1 to match the spec's declared encoding; the XML test declares
		// UTF-8, but its text is ASCII, so the bytes are identical.
		Writer w = new OutputStreamWriter(new FileOutputStream(f), "ISO-8859-1");
		w.write(text);
		w.close();
		return f;
	}

	/**
	 * Swaps System.out for a buffer while main runs and restores it in finally, even if main
	 * throws. For an .xml input, the spec argument is passed as the target namespace (-space:);
	 * otherwise it is a spec file path. Example: ("terms.xml", "Local Terms", "") produces
	 * "-space:Local Terms" and "-nooptions".
	 */
	private String runMain(String infile, String spec, String opts) throws Exception {
		PrintStream old = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// Autoflush is on, so everything main prints is in the buffer when it is read.
		System.setOut(new PrintStream(buf, true));
		try {
			DTSImport.main(new String[] { "-user:" + USER, "-psw:" + PSW, "-host:localhost",
					"-port:" + server.getPort(), "-instance:dts", "-infile:" + infile,
					(infile.endsWith(".xml") ? "-space:" : "-specfile:") + spec,
					"-log:" + new File(tmp.getRoot(), "import.log").getPath(),
					opts.equals("") ? "-nooptions" : "-options:" + opts });
		} finally {
			System.setOut(old);
		}
		return buf.toString();
	}

	private static DTSConcept find(DTSQuery q, String name) throws Exception {
		return q.getDTSConceptQuery().findConceptByName(name, LOCAL_TERMS, ConceptAttributeSetDescriptor.ALL_ATTRIBUTES);
	}

	private static String property(DTSConcept c, String type) {
		// Returns the value of the first property whose type name matches, or null when none does.
		for (DTSProperty p : c.getFetchedProperties())
			if (p.getPropertyType().getName().equals(type))
				return p.getValue();
		return null;
	}

	@Test
	public void textImportCreatesConceptsWithPropertiesAndAssociations() throws Exception {
		// Four fields: name, code, a Comment property, and an inverse Parent Of association whose
		// other end is named in column 4.
		File spec = write("spec.xml", "<?xml version=\"1.0\" encoding=\"ISO-8859-1\" ?>\n"
				+ "<!-- DTS Import Specification File V4 -->\n"
				+ "<import-spec namespace=\"Local Terms\" >\n"
				+ "  <field type=\"Concept Key\" valueParms=\"/F=1/A\" spaceParms=\"/V=&quot;Local Terms&quot;\" />\n"
				+ "  <field type=\"Code\" valueParms=\"/F=2\" />\n"
				+ "  <field type=\"Property\" typeParms=\"/V=&quot;Comment&quot;\" valueParms=\"/F=3\" />\n"
				+ "  <field type=\"Association\" typeParms=\"/V=&quot;[Inv]Parent Of&quot;\" valueParms=\"/F=4\""
				+ " spaceParms=\"/V=&quot;Local Terms&quot;\" />\n"
				+ "</import-spec>\n");
		// Tab-separated with a header. The second name is in double quotes; the lookup below finds
		// it without the quotes, so the load strips them.
		File txt = write("rows.txt", "Name\tCode\tComment\tParent\n"
				+ "Imported one\tIMP-1\tFirst row\tLocal root\n"
				+ "\"Imported two\"\tIMP-2\tSecond row\tLocal root\n");

		String out = runMain(txt.getPath(), spec.getPath(), "/H");
		// The expected message counts 3 records for this three-line file, with no warnings or
		// errors.
		assertTrue(out, out.contains("Load completed. 3 records processed, 0 warnings and 0 errors."));

		DTSQuery q = connect();
		DTSConcept one = find(q, "Imported one");
		assertNotNull(one);
		assertEquals("IMP-1", one.getCode());
		assertEquals("First row", property(one, "Comment"));
		assertNotNull(find(q, "Imported two"));
		boolean linked = false;
		// Because of [Inv], Local root is the from side and the imported concept is the target, so
		// the link appears among its inverse associations.
		for (ConceptAssociation a : one.getFetchedInverseConceptAssociations())
			linked |= a.getAssociationType().getName().equals("Parent Of")
					&& a.getFromConcept().getName().equals("Local root");
		assertTrue("Local root Parent Of Imported one", linked);
	}

	@Test
	public void xmlNamespaceImportLoadsConceptsIntoTheNamedNamespace() throws Exception {
		// One namespace header (id 100, matching LOCAL_TERMS) and two concepts. The child's
		// association names the parent as its from side, so it shows up as the parent's forward
		// association.
		File xml = write("terms.xml", "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n"
				+ "<!-- DTS Export Terminology File Version 2 -->\n"
				+ "<terminology type=\"namespace\">\n"
				+ " <namespace type=\"THESAURUS\">\n  <name>Local Terms</name>\n  <code>LOCAL</code>\n"
				+ "  <id>100</id>\n  <version>1</version>\n  <authority>Sample Authority</authority>\n </namespace>\n"
				+ " <concept>\n  <namespace>Local Terms</namespace>\n  <name>XML parent</name>\n  <id>1</id>\n"
				+ "  <status>ACTIVE</status>\n"
				+ "  <property>\n  <content>Local Terms</content>\n  <name>Comment</name>\n"
				+ "   <value>Loaded from XML</value>\n  </property>\n </concept>\n"
				+ " <concept>\n  <namespace>Local Terms</namespace>\n  <name>XML child</name>\n  <id>2</id>\n"
				+ "  <status>ACTIVE</status>\n"
				+ "  <association>\n  <namespace>Local Terms</namespace>\n  <name>Parent Of</name>\n"
				+ "   <from_namespace>Local Terms</from_namespace><from_name>XML parent</from_name>\n"
				+ "  </association>\n </concept>\n"
				+ "</terminology>\n");

		// For an XML file the second argument is the namespace name, and an empty option string
		// turns into -nooptions.
		String out = runMain(xml.getPath(), "Local Terms", "");
		assertTrue(out, out.contains("Load completed."));

		DTSQuery q = connect();
		DTSConcept parent = find(q, "XML parent");
		assertNotNull(parent);
		assertEquals("Loaded from XML", property(parent, "Comment"));
		// Exactly one: the association declared in the child's record, pointing from XML parent to
		// XML child.
		ConceptAssociation[] assns = parent.getFetchedConceptAssociations();
		assertEquals(1, assns.length);
		assertEquals("XML child", assns[0].getToConcept().getName());
	}

	@Test
	public void ontylogNamespaceExportLoadsIntoANewNamespace() throws Exception {
		// The shared query is connected first, because the TQL export reads from the server.
		connect();
		File xml = new File(tmp.getRoot(), "triad.xml");
		TQL tql = new TQL();
		// Exports the Triad namespace to a file in the temporary folder; that file is the input to
		// the next import.
		tql.setQuerystring("from [^Triad^] export_namespace/EXPORTFILE='" + xml.getPath() + "';");
		assertTrue(tql.parse());
		tql.run();

		// Loads the export into a namespace named Triad Copy, with the options passed as
		// -options:/N/A='Sample Authority'.
		String out = runMain(xml.getPath(), "Triad Copy", "/N/A='Sample Authority'");
		assertTrue(out, out.contains(" 0 warnings and 0 errors."));

		DTSQuery q = connect();
		int copy = q.getNamespaceQuery().findNamespaceByName("Triad Copy").getId();
		OntylogConcept climate = (OntylogConcept) q.getDTSConceptQuery().findConceptByName("Climate", copy,
				ConceptAttributeSetDescriptor.ALL_ATTRIBUTES);
		// The Kind and, below, the role type must belong to the copy namespace, not to Triad, so
		// the load copied them as well.
		assertEquals(copy, climate.getFetchedKind().getContentId());
		assertEquals("Environment", climate.getFetchedDefiningConcepts()[0].getName());
		DTSRole role = climate.getFetchedDefiningRoles()[0];
		assertEquals(copy, role.getRoleType().getContentId());
		assertEquals("Vector-borne agent", role.getValueConcept().getName());

		// loaded again into its own namespace, the existing role types are taken as they are
		out = runMain(xml.getPath(), "Triad", "");
		// Here only the absence of that message is checked, not the full warning and error counts.
		assertTrue(out, !out.contains("incompatible Kinds"));
	}

	@Test
	public void aMissingSpecFileIsReported() throws Exception {
		File txt = write("rows2.txt", "a\n");
		// The path is never created, so the spec file is missing.
		String missing = new File(tmp.getRoot(), "nospec.xml").getPath();
		String out = runMain(txt.getPath(), missing, "/H");
		assertTrue(out, out.contains("Specification file '" + missing + "' does not exist."));
		// The run must stop after reporting the missing spec file.
		assertTrue(out, out.contains("Load terminated."));
	}
}
