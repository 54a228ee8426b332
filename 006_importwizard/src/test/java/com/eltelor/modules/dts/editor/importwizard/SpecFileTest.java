/*
 * Round-trips an ImportBean through ImportWizardFileIO. A spec with a concept key and a property
 * carrying one qualifier is written to a temporary file, validated, read back and compared value
 * by value. Writing to paths that cannot hold the file must throw.
 */
package com.eltelor.modules.dts.editor.importwizard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.eltelor.modules.dts.editor.importwizard.beans.ImportBean;
import com.eltelor.modules.dts.editor.importwizard.beans.ImportField;
import com.eltelor.modules.dts.editor.importwizard.beans.ImportFieldQualifier;

/** A spec written by the wizard reads back the same; one that cannot be written is an error. */
public class SpecFileTest {

	/**
	 * TemporaryFolder gives each test a fresh directory and removes it afterwards, so spec.xml
	 * never carries over between tests.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void writtenSpecReadsBackField() throws Exception {
		ImportBean bean = new ImportBean();
		bean.setNamespace("Local Terms");
		ImportField key = new ImportField(ImportField.Type.CONCEPT_KEY);
		key.setValueParms("/F=1/A");
		key.setSpaceParms("/V=\"Local Terms\"");
		bean.addField(key);
		ImportField prop = new ImportField(ImportField.Type.PROPERTY);
		// The type parameter holds an ampersand, angle brackets and quotes, so the read-back check
		// fails unless the writer escapes markup characters.
		prop.setTypeParms("/V=\"Comment & <note>\"");
		prop.setValueParms("/F=2/T");
		ImportFieldQualifier q = new ImportFieldQualifier();
		q.setTypeParms("/V=\"Order\"");
		q.setValueParms("/F=3");
		prop.addQualifier(q);
		bean.addField(prop);

		File f = new File(tmp.getRoot(), "spec.xml");
		ImportWizardFileIO.writeSpecFile(f.getPath(), bean);
		assertTrue(ImportWizardFileIO.validateSpecFile(f.getPath()));

		ImportBean back = ImportWizardFileIO.readSpecFile(f.getPath());
		// Only setNamespace was called on bean, yet the read-back bean must report a namespace
		// import.
		assertTrue(back.isNamespaceImport());
		assertEquals("Local Terms", back.getNamespace());
		assertEquals(2, back.getFields().size());
		ImportField k = back.getFields().get(0);
		assertEquals(ImportField.Type.CONCEPT_KEY, k.getType());
		assertEquals("/F=1/A", k.getValueParms());
		assertEquals("/V=\"Local Terms\"", k.getSpaceParms());
		ImportField p = back.getFields().get(1);
		assertEquals(ImportField.Type.PROPERTY, p.getType());
		assertEquals("/V=\"Comment & <note>\"", p.getTypeParms());
		assertEquals(1, p.getQualifiers().size());
		assertEquals("/V=\"Order\"", p.getQualifiers().get(0).getTypeParms());
		assertEquals("/F=3", p.getQualifiers().get(0).getValueParms());
	}

	@Test
	public void specThatCannotBeWrittenIsReported() throws Exception {
		ImportBean bean = new ImportBean();
		bean.setNamespace("Local Terms");
		// a folder in place of the file, and a full disk
		for (String path : new String[] { tmp.getRoot().getPath(), "/dev/full" }) {
			try {
				ImportWizardFileIO.writeSpecFile(path, bean);
				// fail throws AssertionError, an Error rather than an Exception, so the catch
				// below does not swallow it.
				fail("no error writing " + path);
			} catch (Exception expected) {
			}
		}
	}
}
