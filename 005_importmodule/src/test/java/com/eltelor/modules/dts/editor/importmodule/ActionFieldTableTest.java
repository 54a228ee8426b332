/*
 * Drives an ActionFieldTable that is never shown, with a null parent, and checks the validation
 * messages for an empty table, names differing only in case, a missing file and an empty name.
 */
package com.eltelor.modules.dts.editor.importmodule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

import org.junit.Test;

public class ActionFieldTableTest {

	@Test
	public void validatesStepsAndReportsEachEdit() {
		ActionFieldTable table = new ActionFieldTable(null);
		final int[] events = { 0 };
		table.getModel().addTableModelListener(new TableModelListener() {
			public void tableChanged(TableModelEvent e) {
				events[0]++;
			}
		});
		assertEquals("\nThe Action has no steps.", table.validateFields());

		table.insert();
		table.insert();
		// Each insert adds a row through the model, which fires at least one TableModelEvent per
		// insert.
		assertTrue(events[0] >= 2);
		table.setValueAt("load", 0, 0);
		table.setValueAt("a.txt", 0, 1);
		table.setValueAt("a.xml", 0, 2);
		table.setValueAt("LOAD", 1, 0);
		table.setValueAt("b.txt", 1, 1);
		String err = table.validateFields();
		assertTrue(err, err.startsWith("\n"));
		assertTrue(err, err.contains("Step 2: step name 'LOAD' is used twice."));
		assertTrue(err, err.contains("Step 2: no specification file given."));

		table.setValueAt("", 1, 0);
		assertTrue(table.validateFields().contains("Step 2: the step name is empty."));
		table.setValueAt("second", 1, 0);
		table.setValueAt("b.xml", 1, 2);
		assertEquals("", table.validateFields());

		// Up moves the selected step; unload gives the steps in table order
		table.setRowSelectionInterval(1, 1);
		// After up the selection follows the moved row to index 0, so the delete below removes
		// "second".
		table.up();
		ArrayList<ActionStep> steps = table.unload();
		assertEquals("second", steps.get(0).getName());
		assertEquals("b.xml", steps.get(0).getSpecificationFile());
		assertEquals("load", steps.get(1).getName());
		table.delete();
		assertEquals(1, table.unload().size());
	}
}
