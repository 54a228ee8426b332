package com.eltelor.modules.dts.editor.exportmodule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.eltelor.beans.dts.plugin.DTSAppManager;
import com.eltelor.dts.client.ServerConnectionEJB;
import com.eltelor.dts.client.concept.ConceptAttributeSetDescriptor;
import com.eltelor.dts.client.concept.DTSConcept;
import com.eltelor.dts.client.concept.DTSSearchOptions;
import com.eltelor.dts.client.namespace.Namespace;
import com.eltelor.dts.common.subset.Subset;
import com.eltelor.dts.common.subset.SubsetDescriptor;
import com.eltelor.modules.dts.editor.exportmodule.ExportField.FieldType;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import javax.swing.DefaultListModel;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.server.StandinServer;

/**
 * Dropped concepts (with modifiers), a namespace and a subset exported with a stored profile to
 * .txt and .xlsx against the stand-in server with the sample data.
 */
public class ExportTest {

	private static StandinServer server;

	@BeforeClass
	public static void connect() throws Exception {
		server = StandinServer.start(0, "dts", "dtsadminuser", "dtsadmin", new File("../stubs/data/sample.txt"));
		DTSAppManager.getQuery().setConnection(
				new ServerConnectionEJB("localhost", server.getPort(), "dts", "dtsadminuser", "dtsadmin"));
	}

	@AfterClass
	public static void disconnect() {
		DTSAppManager.getQuery().close();
		server.stop();
		for (String name : new String[] { "junit-export1", "junit-export2" }) {
			new File("export", name + ".exp").delete();
		}
		for (String name : new String[] { "junit-export.txt", "junit-export.xlsx", "junit-export-first.txt" }) {
			new File(name).delete();
		}
	}

	private static DTSConcept concept(String name, int nsId) throws Exception {
		DTSConcept[] cons = DTSAppManager.getQuery().getSearchQuery().findConceptsWithNameMatching(name,
				new DTSSearchOptions(10, nsId, new ConceptAttributeSetDescriptor("name")));
		assertEquals(name, 1, cons.length);
		return cons[0];
	}

	private static DropListEntry entry(String name, int nsId, DropListEntry.Modifier mod) throws Exception {
		DropListEntry e = new DropListEntry(concept(name, nsId));
		e.setModifier(mod);
		return e;
	}

	private static ExportField field(FieldType type, String attr, FieldType dispType) {
		ExportField f = new ExportField();
		f.setAttributeType(type);
		f.setAttribute(attr);
		f.setDisplayType(dispType);
		return f;
	}

	/** Stores the profile and reads it back, as the Export tab does. */
	private static ExportBean store(String name, ExportBean bean) throws Exception {
		bean.setShowHeader(true);
		bean.setDelimiter("(tab)");
		ProfileManager.writeProfile(name, bean);
		return ProfileManager.readProfile(name);
	}

	@Test
	public void exportToTextWithTitleAndHeader() throws Exception {
		ExportBean bean = new ExportBean();
		bean.setFirstOnly(true);
		bean.addField(field(FieldType.CONCEPT_NAME, "", null));
		bean.addField(field(FieldType.CONCEPT_CODE, "", null));
		bean.addField(field(FieldType.PROPERTY, "Code in Source", null));
		bean = store("junit-export1", bean);

		DropList list = new DropList();
		DefaultListModel<DropListEntry> model = (DefaultListModel<DropListEntry>) list.getModel();
		model.addElement(entry("Pneumonia and influenza", 40, DropListEntry.Modifier.CHILDREN));
		model.addElement(entry("Diseases of the respiratory system", 40, DropListEntry.Modifier.ONLY));
		model.addElement(entry("Local root", 100, DropListEntry.Modifier.ALL));
		model.addElement(new DropListEntry(DTSAppManager.getQuery().getNamespaceQuery().findNamespaceById(100)));
		Subset lung = null;
		for (Subset s : DTSAppManager.getQuery().getSubsetQuery().findAll(SubsetDescriptor.DEFAULT_SUBSET_DESCRIPTOR)) {
			if (s.getName().equals("Lung disorders")) lung = s;
		}
		model.addElement(new DropListEntry(lung));

		File out = new File("junit-export.txt");
		out.delete();
		ExportStatus status = new Exporter(bean).export(list, "Junit title", out.getPath(), false);
		List<String> lines = Files.readAllLines(out.toPath(), Charset.defaultCharset());

		assertEquals("Junit title", lines.get(0));
		assertEquals("Concept Name\tConcept Code\tCode in Source", lines.get(1));
		// 3 children + 1 + (root and child) + namespace (2) + subset (4)
		assertEquals(12, status.concepts);
		assertEquals(0, status.errors);
		assertEquals(14, status.rows);
		assertEquals(14, lines.size());
		for (String line : lines.subList(1, lines.size())) {
			assertEquals(line, 3, line.split("\t", -1).length);
		}
		assertEquals(new HashSet<String>(Arrays.asList(
				"Pneumococcal pneumonia\tICD-481\t481",
				"Pneumonia, organism unspecified\tICD-486\t486",
				"Influenza\tICD-487\t487")), new HashSet<String>(lines.subList(2, 5)));
		assertEquals("Diseases of the respiratory system\tICD-460-519\t460-519", lines.get(5));
		assertTrue(lines.contains("Pneumonia\t233604007\t"));
	}

	@Test
	public void multipleValuesToXlsxAndAppend() throws Exception {
		ExportBean bean = new ExportBean();
		bean.setMultipleRows(true);
		bean.addField(field(FieldType.CONCEPT_NAME, "", null));
		bean.addField(field(FieldType.ASSOCIATION, "Parent Of", FieldType.CONCEPT_NAME));
		ExportBean multiple = store("junit-export2", bean);

		DropList list = new DropList();
		((DefaultListModel<DropListEntry>) list.getModel()).addElement(
				entry("United States", 32777, DropListEntry.Modifier.ONLY));
		HashSet<String> regions = new HashSet<String>(Arrays.asList("North", "South", "Midwest", "West"));

		File out = new File("junit-export.xlsx");
		out.delete();
		ExportStatus status = new Exporter(multiple).export(list, "Junit title", out.getPath(), false);
		assertEquals(1, status.concepts);
		assertEquals(6, status.rows);

		// combined values, appended: no title or header this time
		bean.setMicroSyntax(true);
		bean.setMicroDelimiter(";");
		ExportBean combined = store("junit-export2", bean);
		status = new Exporter(combined).export(list, "Junit title", out.getPath(), true);
		assertEquals(1, status.rows);

		Workbook wb = WorkbookFactory.create(out);
		Sheet sheet = wb.getSheetAt(0);
		assertEquals("Sheet 1", sheet.getSheetName());
		assertEquals(7, sheet.getPhysicalNumberOfRows());
		assertEquals("Junit title", sheet.getRow(0).getCell(0).getStringCellValue());
		assertEquals("Parent Of", sheet.getRow(1).getCell(1).getStringCellValue());
		HashSet<String> found = new HashSet<String>();
		for (int r = 2; r < 6; r++) {
			Row row = sheet.getRow(r);
			assertEquals(2, row.getPhysicalNumberOfCells());
			assertEquals("United States", row.getCell(0).getStringCellValue());
			found.add(row.getCell(1).getStringCellValue());
		}
		assertEquals(regions, found);
		assertEquals(regions, new HashSet<String>(Arrays.asList(
				sheet.getRow(6).getCell(1).getStringCellValue().split(";"))));
		wb.close();

		// first only: one row
		bean.setFirstOnly(true);
		out = new File("junit-export-first.txt");
		status = new Exporter(store("junit-export2", bean)).export(list, "", out.getPath(), false);
		assertEquals(2, status.rows);
		assertEquals(2, Files.readAllLines(out.toPath(), Charset.defaultCharset()).size());
	}
}
