/*
 * Checks that a legacy combined templates.xml is converted into a per-template file. The test
 * starts a local server from the sample data, points the shared query connection at it, writes a
 * V1 file into the working directory, then asks TemplateFileIO for the template names, which
 * triggers the conversion. The finally block deletes the three files and stops the server even
 * when an assertion fails.
 */
package com.eltelor.modules.dts.editor.templateeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.eltelor.beans.dts.plugin.DTSAppManager;
import com.eltelor.dts.client.ServerConnectionEJB;

import java.io.File;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import standin.server.StandinServer;

/**
 * The template store in the working directory: a legacy V1 templates.xml is converted on the first
 * load, written as a V4 template file, and read back from it.
 */
public class TemplateStoreTest {
	/**
	 * The template name written into the legacy file, expected in the names list and used for the
	 * converted file's name.
	 */
	private static final String NAME = "JUnit Legacy";

	@Test
	public void convertsLegacyFileAndReadsItBack() throws Exception {
		StandinServer server = StandinServer.start(0, "dts", "dtsadminuser", "dtsadmin", new File("../stubs/data/sample.txt"));
		File old = new File("templates.xml");
		File bak = new File("templates.bak");
		File tpl = new File(TemplateFileIO.TEMPLATE_SUBDIR, NAME + TemplateFileIO.TEMPLATE_EXT);
		try {
			DTSAppManager.getQuery().setConnection(
					new ServerConnectionEJB("localhost", server.getPort(), "dts", "dtsadminuser", "dtsadmin"));
			new File(TemplateFileIO.TEMPLATE_SUBDIR).mkdirs();
			// try-with-resources closes the writer, flushing the file before TemplateFileIO reads
			// it.
			try (PrintWriter out = new PrintWriter(old)) {
				out.println(TemplateFileIO.XMLHEADER);
				out.println(TemplateFileIO.V1HEADER);
				out.println("<templates>");
				out.println("<template-spec name=\"" + NAME + "\" description=\"Old states form\" namespace=\"States of the Union\" >");
				out.println("  <attribute name=\"Concept Name\" type=\"1\" required=\"Y\" >");
				out.println("  </attribute>");
				// The assertions below expect this attribute back as a property with its range and
				// one qualifier.
				out.println("  <attribute name=\"Admitted[States of the Union]\" type=\"16\" >");
				out.println("    <range low=\"1787\" high=\"1959\" />");
				out.println("    <qualifier name=\"Order[States of the Union]\" type=\"128\" />");
				out.println("  </attribute>");
				out.println("  <attribute name=\"Capital[States of the Union]\" type=\"16\" regex=\"[A-Z].*\" >");
				out.println("  </attribute>");
				out.println("</template-spec>");
				out.println("</templates>");
			}

			List<String> names = Arrays.asList(TemplateFileIO.getInstance().getTemplateNames());
			// The load error string carries conversion notices as well as errors, so it serves as
			// the failure message and is searched for the conversion text.
			String err = TemplateFileIO.getInstance().getLoadErrorString();
			assertTrue(err, names.contains(NAME));
			assertTrue(err.contains("Combined Template File has been converted."));
			assertTrue(bak.exists());
			List<String> lines = Files.readAllLines(tpl.toPath());
			// Only the second line of the written file is compared with the V4 header.
			assertEquals(TemplateFileIO.V4HEADER, lines.get(1));

			Template t = TemplateFileIO.getInstance().getTemplate(NAME);
			assertEquals("States of the Union", t.getConceptNamespace());
			assertEquals("States of the Union", t.getUpdateNamespace());
			assertTrue(t.isConceptType());
			// Three attributes in file order, so index 1 is Admitted and index 2 is Capital.
			assertEquals(3, t.getAttributes().size());
			TemplateAttribute admitted = t.getAttributes().get(1);
			assertEquals(AttributeObject.PROPERTY_TYPE, admitted.getType());
			assertNotNull(admitted.getTypeObject());
			assertEquals("1959", admitted.getRange().getHigh());
			assertEquals(AttributeObject.PROP_QUALIFIER_TYPE, admitted.getAttributes().get(0).getType());
			assertEquals("[A-Z].*", t.getAttributes().get(2).getRegex());

			// a description with XML's special characters is written escaped and reads back whole
			t.setDescription("Signs & Symptoms <draft>");
			assertTrue(TemplateFileIO.getInstance().setTemplate(t));
			// A standard DOM parser unescapes attribute values, so an exact match shows that the
			// &, < and > survived writing.
			org.w3c.dom.Element spec = javax.xml.parsers.DocumentBuilderFactory.newInstance()
					.newDocumentBuilder().parse(tpl).getDocumentElement();
			assertEquals("Signs & Symptoms <draft>", spec.getAttribute("description"));
		} finally {
			old.delete();
			bak.delete();
			tpl.delete();
			server.stop();
		}
	}
}
