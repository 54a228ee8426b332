/*
 * Unit tests for ExcelWizardModTable. Most assertions load a small spec into a fresh table and
 * compare the message from validateFields, which reports only the first problem, so each message
 * names the first rule the spec breaks. A second test drives up, down, sort, unload and delete on
 * one table. The local server is needed because load asks ExcelWizardDTSUtils whether the
 * namespace is Ontylog, and that decides the allowed types.
 */
package com.eltelor.modules.dts.editor.excelwizard;

import static org.junit.Assert.assertEquals;

import com.eltelor.beans.dts.plugin.DTSAppManager;
import com.eltelor.dts.client.ServerConnectionEJB;
import com.eltelor.modules.dts.editor.excelwizard.ExportField.ModOp;
import com.eltelor.modules.dts.editor.excelwizard.ExportField.ModType;

import java.io.File;
import java.util.ArrayList;

import javax.swing.JPanel;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.server.StandinServer;

/**
 * The rules ExcelWizardModTable.validateFields checks, and what unload gives.
 */
public class ExcelWizardModTableTest {

    static final String NS = "States of the Union";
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
    }

    /**
     * A fresh table per call keeps the cases apart, since load also reads the namespace.
     */
    static ExcelWizardModTable table(String ns, ExportField... mods) {
        ExcelWizardModTable t = new ExcelWizardModTable(new JPanel());
        ArrayList<ExportField> list = new ArrayList<ExportField>();
        for (ExportField f : mods) {
            list.add(f);
        }
        t.load(list, ns);
        return t;
    }

    /**
     * Key rows always use column A.
     */
    static ExportField key(ModType type, String attr) {
        return ExcelRunTest.mod(ModOp.KEY, "A", type, attr, null, "");
    }

    static String check(String ns, ExportField... mods) {
        return table(ns, mods).validateFields();
    }

    @Test
    public void rules() {
        ExportField key = key(ModType.CONCEPT_CODE, "");
        ExportField name = ExcelRunTest.mod(ModOp.INSERT, "B", ModType.CONCEPT_NAME, "", null, "");
        String cap = "Capital[" + NS + "]";
        String parent = "Parent Of[" + NS + "]";

        // A key by code plus one inserted name forms a valid spec.
        assertEquals("", check(NS, key, name));
        // the key row comes with the namespace; Add works from there
        ExcelWizardModTable t = table(NS);
        // An empty list yields the key row alone, with its type blank.
        assertEquals(1, t.getRowCount());
        assertEquals("Line 1: key attribute type required.", t.validateFields());
        // Nothing is selected, so the row is appended, and B is one past the key column A.
        t.insert();
        assertEquals(2, t.getRowCount());
        assertEquals("B", t.getValueAt(1, 1));
        // With an empty namespace there are no rows, so the namespace message comes first.
        assertEquals("No reference namespace selected.", table("").validateFields());
        assertEquals("At least one modification is required.", check(NS, key));
        // CS is not among the key types.
        assertEquals("Line 1: attribute type 'CS' is not allowed for the key.", check(NS, key(ModType.CONCEPT_STATUS, ""), name));
        // A property key needs its property name.
        assertEquals("Line 1: attribute required.", check(NS, key(ModType.PROPERTY, ""), name));
        assertEquals("Line 2: invalid column 'B2'.",
                check(NS, key, ExcelRunTest.mod(ModOp.FILL, "B2", ModType.CONCEPT_NAME, "", null, "")));
        // Lowercase "b" is uppercased before comparison, so it clashes with B.
        assertEquals("Line 3: column B is also used on line 2.",
                check(NS, key, name, ExcelRunTest.mod(ModOp.FILL, "b", ModType.CONCEPT_ID, "", null, "")));
        // a fill of B while B is inserted before the key: the key moves to B
        assertEquals("Line 3: column B is the key column after insertion.", check(NS, key,
                ExcelRunTest.mod(ModOp.INSERT, "A", ModType.CONCEPT_NAME, "", null, ""),
                ExcelRunTest.mod(ModOp.FILL, "B", ModType.CONCEPT_ID, "", null, "")));
        assertEquals("Line 2: attribute required.",
                check(NS, key, ExcelRunTest.mod(ModOp.FILL, "B", ModType.PROPERTY, "", null, "")));
        assertEquals("Line 2: no attribute allowed for type 'CN'.",
                check(NS, key, ExcelRunTest.mod(ModOp.FILL, "B", ModType.CONCEPT_NAME, cap, null, "")));
        // Association needs a display type, because its list has no leading null.
        assertEquals("Line 2: display type required for type 'A'.",
                check(NS, key, ExcelRunTest.mod(ModOp.FILL, "B", ModType.ASSOCIATION, parent, null, "")));
        // CN is not in a property's display list.
        assertEquals("Line 2: display type 'CN' is not allowed for type 'P'.",
                check(NS, key, ExcelRunTest.mod(ModOp.FILL, "B", ModType.PROPERTY, cap, ModType.CONCEPT_NAME, "")));
        // An association qualifier display needs the qualifier name.
        assertEquals("Line 2: display required.",
                check(NS, key, ExcelRunTest.mod(ModOp.FILL, "B", ModType.ASSOCIATION, parent, ModType.ASSN_QUALIFIER, "")));
        // A property display with a property name completes an association row.
        assertEquals("", check(NS, key, ExcelRunTest.mod(ModOp.FILL, "B", ModType.ASSOCIATION, parent, ModType.PROPERTY, cap)));
        // Ontylog-only types
        assertEquals("Line 2: attribute type 'SP' is not allowed in namespace '" + NS + "'.",
                check(NS, key, ExcelRunTest.mod(ModOp.FILL, "B", ModType.SUPERCONCEPT, "", null, "")));
        // The same row passes in a namespace the table treats as Ontylog.
        assertEquals("", check("SNOMED CT", key, ExcelRunTest.mod(ModOp.FILL, "B", ModType.SUPERCONCEPT, "", null, "")));
    }

    @Test
    public void sortAndUnload() {
        // Rows start as key A, F on D and I&F on B.
        ExcelWizardModTable t = table(NS, key(ModType.CONCEPT_NAME, ""),
                ExcelRunTest.mod(ModOp.FILL, "D", ModType.CONCEPT_CODE, "", null, ""),
                ExcelRunTest.mod(ModOp.INSERT, "B", ModType.CONCEPT_ID, "", null, ""));
        // Moving row 2 up and back down restores that order; sort then places B before D, and the
        // selected B row goes from index 2 to 1.
        t.getSelectionModel().setSelectionInterval(2, 2);
        t.up();
        assertEquals(1, t.getSelectedRow());
        t.down();
        t.sort();
        ArrayList<ExportField> mods = t.unload(NS);
        assertEquals("[KEY:A:CN:, I&F:B:CI:, F:D:CC:]", mods.toString());
        assertEquals(1, t.getSelectedRow()); // the selection follows its row
        // Deleting row 1 removes the I&F row and leaves the F row selected at index 1.
        t.delete();
        assertEquals("[KEY:A:CN:, F:D:CC:]", t.unload(NS).toString());
    }
}
