/*
 * Integration tests: each writes a workbook with Apache POI into a temporary folder, runs
 * ExcelProcessor.modify on it with a spec built from ExportFields, and reads the cells back. A
 * local server is started once for the class from the sample data, and the shared DTSAppManager
 * query connects to it; both are closed after the last test. One test covers an .xlsx with a
 * header row and one line per association value. The other covers an .xls without a header, keyed
 * by a formula cell in an Ontylog namespace.
 */
package com.eltelor.modules.dts.editor.excelwizard;

import static org.junit.Assert.assertEquals;

import com.eltelor.beans.dts.plugin.DTSAppManager;
import com.eltelor.dts.client.ServerConnectionEJB;
import com.eltelor.dts.client.concept.ConceptAttributeSetDescriptor;
import com.eltelor.modules.dts.editor.excelwizard.ExportField.ModOp;
import com.eltelor.modules.dts.editor.excelwizard.ExportField.ModType;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.server.StandinServer;

/**
 * Runs specs on small workbooks against the stand-in server with the sample data and checks the cells.
 */
public class ExcelRunTest {

    static final String NS = "States of the Union";
    private static StandinServer server;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass
    public static void connect() throws Exception {
        // Port 0 is passed at start, and the port the server reports is used for the connection.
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
     * Builds one spec row; the table test reuses it.
     */
    static ExportField mod(ModOp op, String col, ModType type, String attr, ModType disp, String display) {
        ExportField f = new ExportField();
        f.setOp(op);
        f.setColumn(col);
        f.setAttributeType(type);
        f.setAttribute(attr);
        f.setDisplayType(disp);
        f.setDisplay(display);
        return f;
    }

    /**
     * insertRows decides whether a mod with several values copies the row once per value (true) or
     * writes only the first value (false), as the two tests show.
     */
    static ExcelBean bean(String ns, boolean insertRows, ExportField... mods) throws Exception {
        ExcelBean bean = new ExcelBean();
        bean.setNamespace(ns);
        bean.setInsertRows(insertRows);
        ArrayList<ExportField> list = new ArrayList<ExportField>();
        for (ExportField f : mods) {
            list.add(f);
        }
        bean.setModifications(list);
        bean.initialize();
        return bean;
    }

    /**
     * Every row up to the last must exist; each is sized by getLastCellNum, one past its last cell
     * index, and DataFormatter renders blank cells as "".
     */
    static String[][] read(File file) throws Exception {
        FileInputStream in = new FileInputStream(file);
        Workbook wb = WorkbookFactory.create(in);
        in.close();
        Sheet s = wb.getSheetAt(0);
        DataFormatter f = new DataFormatter();
        String[][] cells = new String[s.getLastRowNum() + 1][];
        for (int r = 0; r < cells.length; r++) {
            Row row = s.getRow(r);
            cells[r] = new String[row.getLastCellNum()];
            for (int c = 0; c < cells[r].length; c++) {
                cells[r][c] = f.formatCellValue(row.getCell(c));
            }
        }
        return cells;
    }

    /** .xlsx with a header, inserted columns and a copied line per association value. */
    @Test
    public void xlsxWithHeaderAndInsertedLines() throws Exception {
        File file = new File(tmp.getRoot(), "states.v2.xlsx");
        Workbook wb = new XSSFWorkbook();
        Sheet s = wb.createSheet("States");
        String[][] rows = { { "Code", "Note" }, { "DE", "d" }, { "US", "u" } };
        for (int r = 0; r < rows.length; r++) {
            Row row = s.createRow(r);
            for (int c = 0; c < rows[r].length; c++) {
                row.createCell(c).setCellValue(rows[r][c]);
            }
        }
        FileOutputStream out = new FileOutputStream(file);
        wb.write(out);
        out.close();
        // inserts listed out of order: C then B
        ExcelBean bean = bean(NS, true,
                mod(ModOp.KEY, "A", ModType.CONCEPT_CODE, "", null, ""),
                mod(ModOp.INSERT, "C", ModType.SYNONYM, "Nickname[" + NS + "]", null, ""),
                mod(ModOp.INSERT, "B", ModType.CONCEPT_NAME, "", null, ""),
                mod(ModOp.FILL, "E", ModType.ASSOCIATION, "Parent Of[" + NS + "]", ModType.CONCEPT_CODE, ""),
                mod(ModOp.FILL, "F", ModType.ASSOCIATION, "Parent Of[" + NS + "]", ModType.ASSN_QUALIFIER, "Source[" + NS + "]"),
                mod(ModOp.FILL, "G", ModType.PROPERTY, "Admitted[" + NS + "]", ModType.PROP_QUALIFIER, "Order[" + NS + "]"));

        // The first row receives the column titles, as the header assertion shows.
        ExcelProcessor p = new ExcelProcessor();
        p.modify(bean, file.getPath(), "States", "Y");

        assertEquals(0, p.getErrorCount());
        String[][] cells = read(file);
        assertEquals(6, cells.length); // header, DE, US with its four regions
        // Inserted columns are given in the final layout: B and C are new, so the original Note
        // moves from B to D. Each title shows how its mod is labelled.
        assertEquals("[Code, Concept Name, Nickname[" + NS + "], Note, Parent Of[" + NS + "]->Concept Code, Parent Of[" + NS
                + "].Source, Admitted[" + NS + "].Order]", java.util.Arrays.toString(cells[0]));
        // DE has no association values, so E and F stay blank and its row is not copied.
        assertEquals("[DE, Delaware, First State, d, , , 1]", java.util.Arrays.toString(cells[1]));
        // Rows 2 to 5 are the copies for US: key, name, original note and qualifier repeat on
        // each.
        for (int r = 2; r < 6; r++) {
            assertEquals("US", cells[r][0]);
            assertEquals("United States", cells[r][1]);
            assertEquals("u", cells[r][3]);
            assertEquals("US Census Bureau", cells[r][5]);
        }
        // Column E differs per copy, with one association value in each line.
        assertEquals("R-N R-S R-MW R-W", cells[2][4] + " " + cells[3][4] + " " + cells[4][4] + " " + cells[5][4]);
    }

    /** .xls without a header, key by id in a formula cell, first value only, roles of an Ontylog concept. */
    @Test
    public void xlsNoHeaderFormulaKey() throws Exception {
        // The id is taken from the server, so the sheet holds whatever id the sample data assigns.
        int id = DTSAppManager.getQuery().getDTSConceptQuery()
                .findConceptByName("Bacterial pneumonia", 30, ConceptAttributeSetDescriptor.NO_ATTRIBUTES).getId();
        File file = new File(tmp.getRoot(), "onty.xls");
        Workbook wb = new HSSFWorkbook();
        Sheet s = wb.createSheet("Data");
        Row row = s.createRow(0);
        // A1 is a formula over B1; evaluateAll stores its result in the file, so the key can be
        // read without evaluating.
        row.createCell(0).setCellFormula("B1*1");
        row.createCell(1).setCellValue(id);
        // An error cell in C checks that an inserted column moves cells of any kind, not only
        // text.
        row.createCell(2).setCellErrorValue((byte) 7);
        wb.getCreationHelper().createFormulaEvaluator().evaluateAll();
        FileOutputStream out = new FileOutputStream(file);
        wb.write(out);
        out.close();
        ExcelBean bean = bean("SNOMED CT", false,
                mod(ModOp.KEY, "A", ModType.CONCEPT_ID, "", null, ""),
                mod(ModOp.INSERT, "C", ModType.CONCEPT_NAME, "", null, ""),
                mod(ModOp.FILL, "E", ModType.DEF_ROLE, "Causative agent[SNOMED CT]", ModType.CONCEPT_CODE, ""));

        ExcelProcessor p = new ExcelProcessor();
        // With "N" the first row is data and is modified like any other.
        p.modify(bean, file.getPath(), "", "N");

        assertEquals(0, p.getErrorCount());
        FileInputStream in = new FileInputStream(file);
        Row r0 = WorkbookFactory.create(in).getSheetAt(0).getRow(0);
        in.close();
        assertEquals("Bacterial pneumonia", r0.getCell(2).getStringCellValue());
        assertEquals(7, r0.getCell(3).getErrorCellValue()); // the error cell moved from C to D
        // insertRows is false, so only one role value is written to E.
        assertEquals("409822003", r0.getCell(4).getStringCellValue());
    }
}
