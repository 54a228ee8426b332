package com.eltelor.modules.dts.editor.templateeditor;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.PrintWriter;
import java.nio.file.Files;

import org.junit.Test;

public class TemplateFileUpdateTest {

	@Test
	public void convertsVersion1ToVersion3() throws Exception {
		File file = File.createTempFile("templates", ".xml");
		try {
			try (PrintWriter out = new PrintWriter(file)) {
				out.println(TemplateFileIO.XMLHEADER);
				out.println(TemplateFileIO.V1HEADER);
				out.println("<templates>");
				out.println("<template-spec name=\"Old\" description=\"a &quot;V1&quot; form\" namespace=\"Local Terms\" >");
				out.println("  <attribute name=\"Concept Name\" type=\"1\" required=\"Y\" />");
				out.println("  <attribute name=\"Comment[Local Terms]\" type=\"16\" >");
				out.println("    <qualifier name=\"Note[Local Terms]\" type=\"128\" />");
				out.println("  </attribute>");
				out.println("</template-spec>");
				out.println("</templates>");
			}
			assertFalse(TemplateFileUpdate.update23(file.getPath()));   // not a V2 file
			assertTrue(TemplateFileUpdate.update12(file.getPath()));
			assertTrue(TemplateFileUpdate.update23(file.getPath()));
			String text = new String(Files.readAllBytes(file.toPath()));
			assertTrue(text, text.contains(TemplateFileIO.V3HEADER));
			assertTrue(text, text.contains("type=\"Concept\""));
			assertTrue(text, text.contains("conceptNamespace=\"Local Terms\" updateNamespace=\"Local Terms\""));
			assertTrue(text, text.contains("<attribute name=\"Concept Name\" type=\"Name\" required=\"Y\" />"));
			assertTrue(text, text.contains("<attribute name=\"Comment[Local Terms]\" type=\"Property\" >"));
			assertTrue(text, text.contains("<qualifier name=\"Note[Local Terms]\" type=\"Property Qualifier\" />"));
			assertTrue(text, text.contains("description=\"a &quot;V1&quot; form\""));
		} finally {
			file.delete();
		}
	}
}
