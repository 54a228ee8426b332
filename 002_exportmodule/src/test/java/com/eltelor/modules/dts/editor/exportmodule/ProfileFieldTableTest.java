/*
 * Checks ProfileFieldTable's validation messages and that its row operations keep one table model.
 * validation loads valid rows, then adds rows that each break one rule, and expects one
 * "\n"-prefixed message per bad row, numbered from 1. The ROLE row with a CONCEPT_CODE display
 * passes, because that display type needs no name. editsKeepOneModel runs the panel calls, counts
 * events on the model fetched before them, and checks that unload returns reordered copies while
 * the loaded list stays unchanged.
 */
package com.eltelor.modules.dts.editor.exportmodule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.eltelor.modules.dts.editor.exportmodule.ExportField.FieldType;

import java.util.ArrayList;

import javax.swing.JPanel;
import javax.swing.table.TableModel;

import org.junit.Test;

/**
 * A field that lacks a required attribute, display type or display name is refused with one
 * message each; edits keep the one table model.
 */
public class ProfileFieldTableTest {

	private static ExportField field(FieldType type, String attr, FieldType dispType, String disp) {
		ExportField f = new ExportField();
		f.setAttributeType(type);
		f.setAttribute(attr);
		f.setDisplayType(dispType);
		f.setDisplay(disp);
		return f;
	}

	@Test
	public void validation() {
		ProfileFieldTable table = new ProfileFieldTable(new JPanel());
		ArrayList<ExportField> fields = new ArrayList<ExportField>();
		fields.add(field(FieldType.CONCEPT_NAME, "", null, ""));
		fields.add(field(FieldType.PROPERTY, "Capital", null, ""));
		fields.add(field(FieldType.DEF_CONCEPT, "", null, ""));
		table.load(fields);
		// CONCEPT_NAME and DEF_CONCEPT pass without an attribute, and a PROPERTY with an attribute
		// and no display type is allowed.
		assertEquals("", table.validateFields());

		fields.add(field(FieldType.PROPERTY, "", null, ""));                 // no attribute
		fields.add(field(FieldType.ASSOCIATION, "Parent Of", null, ""));     // no display type
		fields.add(field(FieldType.PROPERTY, "Admitted", FieldType.PROP_QUALIFIER, "")); // no qualifier
		fields.add(field(FieldType.ROLE, "Finding site", FieldType.CONCEPT_CODE, ""));
		// load replaces all rows, so the first three fields are loaded again and rows 4 to 7 are
		// the new ones.
		table.load(fields);
		String err = table.validateFields();
		assertTrue(err, err.startsWith("\n"));
		String[] lines = err.substring(1).split("\n");
		assertEquals(err, 3, lines.length);
		assertTrue(lines[0], lines[0].startsWith("Field 4:"));
		assertTrue(lines[1], lines[1].startsWith("Field 5:"));
		assertTrue(lines[2], lines[2].startsWith("Field 6:"));
	}

	@Test
	public void editsKeepOneModel() {
		ProfileFieldTable table = new ProfileFieldTable(new JPanel());
		TableModel model = table.getModel();
		final int[] events = new int[1];
		// Counts every event on the model fetched before any change.
		model.addTableModelListener(e -> events[0]++);
		ArrayList<ExportField> fields = new ArrayList<ExportField>();
		fields.add(field(FieldType.CONCEPT_NAME, "", null, ""));
		fields.add(field(FieldType.CONCEPT_CODE, "", null, ""));
		table.load(fields);
		table.setRowSelectionInterval(1, 1);
		table.up();
		table.insert();
		table.down();
		table.delete();
		table.clear();
		assertSame(model, table.getModel());
		assertEquals(0, table.getRowCount());
		// At least one event is expected from each of the six calls.
		assertTrue(events[0] >= 6);

		table.load(fields);
		table.setRowSelectionInterval(1, 1);
		table.up();
		// The selection follows the row that moved up.
		assertEquals(0, table.getSelectedRow());
		ArrayList<ExportField> out = table.unload();
		// After up, the two types are swapped in the unloaded copies.
		assertEquals("CC", out.get(0).getAttributeType().toString());
		assertEquals("CN", out.get(1).getAttributeType().toString());
		assertEquals("the loaded list is not changed", "CN", fields.get(0).getAttributeType().toString());
	}
}
