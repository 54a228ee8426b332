/*
 * Checks that a modification spec written by ExcelWizardFileIO.writeModFile passes validateModFile
 * and reads back with the same namespace, insert flag and modifications. It also checks that a
 * write to a path whose folders do not exist throws FileNotFoundException. Class setup starts a
 * StandinServer on the sample data and points the shared DTSAppManager query at it, because the
 * read-back spec is expected to carry an attribute object. Teardown closes that query before
 * stopping the server. Each test writes only into its own temporary folder.
 */
package com.eltelor.modules.dts.editor.excelwizard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.eltelor.beans.dts.plugin.DTSAppManager;
import com.eltelor.dts.client.ServerConnectionEJB;
import com.eltelor.modules.dts.editor.excelwizard.ExportField.ModOp;
import com.eltelor.modules.dts.editor.excelwizard.ExportField.ModType;

import java.io.File;
import java.io.FileNotFoundException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.server.StandinServer;

/**
 * A spec written with writeModFile reads back the same.
 */
public class SpecFileTest {

    private static StandinServer server;

    /**
     * JUnit gives each test a fresh folder and deletes it afterwards, so no spec file outlives its
     * test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass
    public static void connect() throws Exception {
        // The connection below uses the port that getPort reports, not the 0 passed here.
        server = StandinServer.start(0, "dts", "dtsadminuser", "dtsadmin", new File("../stubs/data/sample.txt"));
        DTSAppManager.getQuery().setConnection(
                new ServerConnectionEJB("localhost", server.getPort(), "dts", "dtsadminuser", "dtsadmin"));
    }

    @AfterClass
    public static void disconnect() {
        // The client connection is closed while the server is still running, and only then is the
        // server stopped.
        DTSAppManager.getQuery().close();
        server.stop();
    }

    @Test
    public void roundTrip() throws Exception {
        // The five modifications mix KEY, INSERT and FILL operations with property, concept name,
        // role and superconcept types, so each of these kinds is written and read at least once.
        ExcelBean bean = ExcelRunTest.bean("SNOMED CT", true,
                ExcelRunTest.mod(ModOp.KEY, "B", ModType.PROPERTY, "Fully specified name[SNOMED CT]", null, ""),
                ExcelRunTest.mod(ModOp.INSERT, "A", ModType.CONCEPT_NAME, "", null, ""),
                ExcelRunTest.mod(ModOp.FILL, "D", ModType.INV_ROLE, "[Inv]Finding site[SNOMED CT]", ModType.PROPERTY,
                        "Fully specified name[SNOMED CT]"),
                ExcelRunTest.mod(ModOp.FILL, "E", ModType.DEF_ROLE, "Due to[SNOMED CT]", ModType.CONCEPT_NAME, ""),
                ExcelRunTest.mod(ModOp.FILL, "F", ModType.SUPERCONCEPT, "", null, ""));
        File file = new File(tmp.getRoot(), "mods.v1.xml");
        ExcelWizardFileIO.writeModFile(file.getPath(), bean);

        // The written file must validate before it is read back.
        assertTrue(ExcelWizardFileIO.validateModFile(file.getPath()));
        ExcelBean read = ExcelWizardFileIO.readModFile(file.getPath());
        assertEquals("SNOMED CT", read.getNamespace());
        assertTrue(read.getInsertRows());
        assertEquals(30, read.getNamespaceId());
        // The two lists are compared through their string forms, so the order and every printed
        // field of each modification must match.
        assertEquals(bean.getModifications().toString(), read.getModifications().toString());
        // Index 3 is the DEF_ROLE fill on column E; after reading, its label survives and an
        // attribute object is attached to it.
        assertEquals("Due to[SNOMED CT]", read.getModifications().get(3).getModLabel());
        assertTrue(read.getModifications().get(3).getAttributeObject() != null);
    }

    @Test(expected = FileNotFoundException.class)
    public void writeFailureIsReported() throws Exception {
        ExcelBean bean = new ExcelBean();
        // The no/such/dir folders are never created, so opening the file for writing fails and the
        // exception must reach the caller.
        ExcelWizardFileIO.writeModFile(new File(tmp.getRoot(), "no/such/dir/mods.xml").getPath(), bean);
    }
}
