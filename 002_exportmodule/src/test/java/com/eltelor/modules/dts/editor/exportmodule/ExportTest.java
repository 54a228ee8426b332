/*
 * Runs the Exporter end to end against a StandinServer loaded with the sample data. Concept,
 * namespace and subset entries are put into a DropList and exported through a profile that
 * ProfileManager stores and reads back; the written text or xlsx file is then read and checked.
 * Class setup connects the shared DTSAppManager query. Teardown closes the query, stops the server
 * and deletes the profiles and output files the tests leave in the working folder. The last test
 * moves an entry through the list's own drop target and transfer handler.
 */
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

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.TransferHandler;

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
		// Removes the two stored profiles and the three output files that the tests create
		// relative to the working folder.
		for (String name : new String[] { "junit-export1", "junit-export2" }) {
			new File("export", name + ".exp").delete();
		}
		for (String name : new String[] { "junit-export.txt", "junit-export.xlsx", "junit-export-first.txt" }) {
			new File(name).delete();
		}
	}

	private static DTSConcept concept(String name, int nsId) throws Exception {
		// Searches for up to 10 matches in one namespace, reading only the name. The assert
		// requires exactly one match, so an ambiguous or missing name fails here with the name as
		// the message.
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
		// Every stored profile gets a header and the "(tab)" delimiter, which yields the
		// tab-separated lines the splits on \t below rely on.
		bean.setShowHeader(true);
		bean.setDelimiter("(tab)");
		ProfileManager.writeProfile(name, bean);
		// Returning the re-read bean means each export runs on what ProfileManager stored, not on
		// the object built in the test.
		return ProfileManager.readProfile(name);
	}

	@Test
	public void exportToTextWithTitleAndHeader() throws Exception {
		ExportBean bean = new ExportBean();
		// First-only keeps one value per attribute, so each concept gives a single row.
		bean.setFirstOnly(true);
		bean.addField(field(FieldType.CONCEPT_NAME, "", null));
		bean.addField(field(FieldType.CONCEPT_CODE, "", null));
		bean.addField(field(FieldType.PROPERTY, "Code in Source", null));
		bean = store("junit-export1", bean);

		DropList list = new DropList();
		DefaultListModel<DropListEntry> model = (DefaultListModel<DropListEntry>) list.getModel();
		// Three modifiers: CHILDREN exports the concept's children, ONLY the concept itself, and
		// ALL the concept together with its child here.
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
		// The file is removed first, so lines from an earlier run cannot remain in it.
		out.delete();
		ExportStatus status = new Exporter(bean).export(list, "Junit title", out.getPath(), false);
		List<String> lines = Files.readAllLines(out.toPath(), Charset.defaultCharset());

		assertEquals("Junit title", lines.get(0));
		assertEquals("Concept Name\tConcept Code\tCode in Source", lines.get(1));
		// 3 children + 1 + (root and child) + namespace (2) + subset (4)
		assertEquals(12, status.concepts);
		assertEquals(0, status.errors);
		// 14 rows are the title, the header and the 12 concept rows, matching the 14 lines in the
		// file.
		assertEquals(14, status.rows);
		assertEquals(14, lines.size());
		// Every line after the title has three tab fields; the -1 limit keeps trailing empty
		// fields, such as an empty Code in Source.
		for (String line : lines.subList(1, lines.size())) {
			assertEquals(line, 3, line.split("\t", -1).length);
		}
		assertEquals(new HashSet<String>(Arrays.asList(
				"Pneumococcal pneumonia\tICD-481\t481",
				"Pneumonia, organism unspecified\tICD-486\t486",
				"Influenza\tICD-487\t487")), new HashSet<String>(lines.subList(2, 5)));
		assertEquals("Diseases of the respiratory system\tICD-460-519\t460-519", lines.get(5));
		// A concept without Code in Source still gets its trailing tab and an empty third column.
		assertTrue(lines.contains("Pneumonia\t233604007\t"));
	}

	@Test
	public void secondFieldOnDefiningConceptsGetsProperties() throws Exception {
		ExportBean bean = new ExportBean();
		bean.setDelimiter("(tab)");
		// Two fields on the same DEF_CONCEPT attribute: the first shows the defining concept's
		// name and the second its Fully specified name property, and both must land on one line.
		bean.addField(field(FieldType.DEF_CONCEPT, "", FieldType.CONCEPT_NAME));
		ExportField fsn = field(FieldType.DEF_CONCEPT, "", FieldType.PROPERTY);
		fsn.setDisplay("Fully specified name");
		bean.addField(fsn);
		DropList list = new DropList();
		((DefaultListModel<DropListEntry>) list.getModel()).addElement(
				entry("Bacterial pneumonia", 30, DropListEntry.Modifier.ONLY));
		File out = new File("junit-export.txt");
		out.delete();
		new Exporter(bean).export(list, "", out.getPath(), false);
		assertTrue(Files.readAllLines(out.toPath(), Charset.defaultCharset())
				.contains("Pneumonia\tPneumonia (disorder)"));
	}

	@Test
	public void multipleValuesToXlsxAndAppend() throws Exception {
		ExportBean bean = new ExportBean();
		// With multiple rows, each value of a multi-valued attribute gets its own row, and the
		// other columns are repeated.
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
		// One concept with four Parent Of values gives 4 data rows plus the title and header, 6 in
		// all.
		assertEquals(6, status.rows);

		// combined values, appended: no title or header this time
		bean.setMicroSyntax(true);
		// The micro-syntax joins all values into one cell with ";", so the second export adds a
		// single row.
		bean.setMicroDelimiter(";");
		ExportBean combined = store("junit-export2", bean);
		status = new Exporter(combined).export(list, "Junit title", out.getPath(), true);
		assertEquals(1, status.rows);

		Workbook wb = WorkbookFactory.create(out);
		Sheet sheet = wb.getSheetAt(0);
		assertEquals("Sheet 1", sheet.getSheetName());
		// 6 rows from the first export plus the one appended row.
		assertEquals(7, sheet.getPhysicalNumberOfRows());
		assertEquals("Junit title", sheet.getRow(0).getCell(0).getStringCellValue());
		assertEquals("Parent Of", sheet.getRow(1).getCell(1).getStringCellValue());
		HashSet<String> found = new HashSet<String>();
		// Rows 2 to 5 are the four data rows of the first export, after the title at row 0 and the
		// header at row 1.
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
		// First-only cuts the six rows of the plain multiple-row export down to two, which are
		// also the file's two lines.
		assertEquals(2, status.rows);
		assertEquals(2, Files.readAllLines(out.toPath(), Charset.defaultCharset()).size());
	}

	/** Drops t after entry index - 1 of the list, as Swing's drop handler does when a drag ends there. */
	private static void drop(DropList list, final Transferable t, int index) {
		// These are the bounds of the entry above the drop index. The point lies 2 pixels inside
		// its bottom edge, so the drop lands after that entry: index 2 targets the cell of entry
		// 1.
		Rectangle r = list.getCellBounds(index - 1, index - 1);
		Point p = new Point(r.x + 2, r.y + r.height - 2);
		int move = DnDConstants.ACTION_MOVE;
		DropTarget target = list.getDropTarget();
		// The anonymous events answer flavor checks from t, so the list's drop target accepts the
		// drag as it would a real one.
		target.dragEnter(new DropTargetDragEvent(target.getDropTargetContext(), p, move, move) {
			public boolean isDataFlavorSupported(DataFlavor f) { return t.isDataFlavorSupported(f); }
		});
		target.drop(new DropTargetDropEvent(target.getDropTargetContext(), p, move, move) {
			public boolean isDataFlavorSupported(DataFlavor f) { return t.isDataFlavorSupported(f); }
			// The drop hands over the data that the list's own handler created.
			public Transferable getTransferable() { return t; }
		});
	}

	@Test
	public void entryMovedInTheListKeepsModifierAndVersion() throws Exception {
		DropList list = new DropList();
		// A size is needed so that getCellBounds returns real rectangles for the drop point.
		list.setSize(400, 200);
		DefaultListModel<DropListEntry> model = (DefaultListModel<DropListEntry>) list.getModel();
		DropListEntry north = entry("North", 32777, DropListEntry.Modifier.CHILDREN);
		model.addElement(north);
		model.addElement(entry("New York", 32777, DropListEntry.Modifier.ONLY));

		// drag North below New York
		list.setSelectedIndex(0);
		ExportHandler handler = (ExportHandler) list.getTransferHandler();
		// createTransferable is called as Swing calls it at drag start, with entry 0 selected.
		Transferable t = handler.createTransferable(list);
		drop(list, t, 2);
		handler.exportDone(list, t, TransferHandler.MOVE);

		// exportDone with MOVE removes the source entry, so the move leaves two entries rather
		// than three.
		assertEquals(2, model.getSize());
		assertEquals("New York", ((DTSConcept) model.get(0).getObject()).getName());
		DropListEntry moved = model.get(1);
		assertEquals("North", ((DTSConcept) moved.getObject()).getName());
		assertEquals(DropListEntry.Modifier.CHILDREN, moved.getModifier());
		// The version must survive the move along with the modifier.
		assertEquals(north.getVersion(), moved.getVersion());
	}
}
