package com.eltelor.modules.dts.editor.tql.test;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Assert;
import org.junit.Test;

import com.eltelor.modules.dts.editor.tql.TQL;
import com.eltelor.modules.dts.editor.tql.TQLTermset;
import com.eltelor.modules.dts.editor.tql.beans.StatementBean;
import com.eltelor.modules.dts.editor.tql.parser.TQLParameter;
import com.eltelor.modules.dts.editor.tql.parser.TQLParser;

/**
 * Rules of the TQL jobs that the first commit broke: results of Or/And_Not feeding the AND
 * shortcut, sort keys of one export leaking into the next, XML field export, the file type check
 * of a statement's own EXPORTFILE, a literal date on a variable namespace context, deleting a
 * TermSet, a parameter value holding '$', the collection getters on an empty collection, an
 * encoded value that finds nothing, one property encoded into two namespaces, and a parameter in
 * a statement's text.
 */
public class TQLSlipChecks extends AbstractTQLTest {

    @Test
    public void testOrThenAnd() throws Exception {
        // Left to right: (Admitted > 1900 Or New*) And Admitted < 1800 = New Hampshire, New Jersey, New York.
        testResultLength("from [^States of the Union^] with Admitted > 1900 or name matches 'New.*' and Admitted < 1800;", 3);
    }

    @Test
    public void testSortKeysEndWithTheirExport() throws Exception {
        TQLObj obj = TQLTestUtils.runQuery(tql,
            "from [^States of the Union^] with name equals 'North*' export name, code sorted_by code;"
            + " from [^States of the Union^] with name equals 'South*' export name;");
        Assert.assertEquals("Output: " + obj, 6, obj.getOutputLength());
        Assert.assertEquals("North|R-N", obj.getOutput()[2]);
    }

    @Test
    public void testXmlFieldExport() throws Exception {
        File xml = new File("junit-fields.xml");
        xml.delete();
        TQLTestUtils.runQuery(tql, "from [^States of the Union^] with name equals 'North D*' export/EXPORTFILE='"
            + xml.getName() + "' ^Capital^;");
        String text = xml.exists() ? new String(Files.readAllBytes(xml.toPath()), StandardCharsets.UTF_8) : "";
        xml.delete();
        Assert.assertTrue("No concept in " + text, text.contains("<name>North Dakota</name>") && text.contains("Bismarck"));
    }

    @Test
    public void testExportConceptsToOwnXmlFile() throws Exception {
        // The statement's own EXPORTFILE decides the file type, not the run's text export file.
        File xml = new File("junit-concepts.xml");
        xml.delete();
        tql.setExportfile("junit-unused.txt");
        tql.setQuerystring("from [^Triad^] with name equals 'Agent' export_concepts/EXPORTFILE='" + xml.getName() + "';");
        Assert.assertTrue(tql.parse());
        tql.run();
        String text = xml.exists() ? new String(Files.readAllBytes(xml.toPath()), StandardCharsets.UTF_8) : "";
        xml.delete();
        new File("junit-unused.txt").delete();
        Assert.assertTrue("No concept in " + text, text.contains("<name>Agent</name>"));
    }

    @Test
    public void testDateOnVariableContext() throws Exception {
        Assert.assertTrue(TQLTestUtils.runQuery(tql, "set %ns = 'States of the Union'; from [%ns#'4.Jul.1790'];").getSize() > 0);
        TQLObj obj = TQLTestUtils.runQuery(tql, "set %ns = 'States of the Union'; from [%ns:'1790.01'];");
        Assert.assertNotNull("Version not accepted", obj);
        Assert.assertTrue(obj.getSize() > 0);
    }

    @Test
    public void testIfWithNestedParentheses() throws Exception {
        TQLObj obj = TQLTestUtils.runQuery(tql, "set %c = 0; from [^States of the Union^] with name matches 'New.*'"
            + " { if name matches 'Nope.*' or ((name matches 'Zzz.*' or name matches 'Yyy.*') and name matches 'New.*')"
            + " set %c = %c + 1; } print %c;");
        Assert.assertEquals("0", obj.getOutput()[0]);
    }

    @Test
    public void testDeleteTermSet() throws Exception {
        TQLTestUtils.runQuery(tql, "create junitts from/terms [^States of the Union^] with name equals 'N.Y.';");
        Assert.assertTrue("TermSet not created", TQLTermset.getInstance().termsetExists("junitts"));
        start();
        TQLTestUtils.runQuery(tql, "delete/terms junitts;");
        Assert.assertFalse("TermSet not deleted", TQLTermset.getInstance().termsetExists("junitts"));
    }

    @Test(timeout = 60000)
    public void testParameterValueIsTakenAsTyped() throws Exception {
        // As the TQL Editor does: the value replaces the parameter in the text, which is parsed again.
        TQLParameter parm = new TQLParameter("pat");
        parm.setValue(".*na$");
        String query = TQLParser.replaceParameters("parameter @pat@;"
            + " from [^States of the Union^] with name matches @pat@ export name;", Collections.singletonList(parm));
        tql.setQueryObject(new TQLParser().parse(query, true, false));
        tql.setExportwriter(new PrintWriter(new StringWriter()));
        tql.run();
        Assert.assertEquals(6, tql.getCollectionObjects().length);

        // A value holding its own reference is put in once.
        parm.setValue("x@pat@y");
        Assert.assertEquals("name matches \"x@pat@y\";",
            TQLParser.replaceParameters("name matches @pat@;", Collections.singletonList(parm)));
    }

    @Test
    public void testEncodedValueThatIsNoIdGivesBlank() throws Exception {
        // Capital holds city names, so Concept_Id finds nothing: a blank, and no error.
        List<String> errors = new ArrayList<String>();
        tql.addActionListener(e -> { if (e.getID() == TQL.ERROR) errors.add(e.getActionCommand()); });
        TQLObj obj = TQLTestUtils.runQuery(tql, "from [^States of the Union^] with name equals 'North*'"
            + " export name, Capital|Concept_Id, Capital|Concept_Name;");
        Assert.assertEquals("North Dakota||", obj.getOutput()[2]);
        Assert.assertEquals(Collections.emptyList(), errors);
    }

    @Test
    public void testEncodingsIntoTwoNamespaces() throws Exception {
        // Delaware's capital is made a concept of Local Terms only.
        TQLTestUtils.runQuery(tql, "from [^Local Terms^] create_concepts ^Dover^;");
        try {
            start();
            TQLObj obj = TQLTestUtils.runQuery(tql, "from [^States of the Union^] with name equals 'Delaware' export name,"
                + " Capital|Concept_Name[^Local Terms^]->Concept_Namespace, Capital|Concept_Name->Concept_Namespace;");
            Assert.assertEquals("Delaware|Local Terms|", obj.getOutput()[0]);
        } finally {
            start();
            TQLTestUtils.runQuery(tql, "from [^Local Terms^] delete_concepts ^Dover^;");
        }
    }

    @Test
    public void testParameterKeepsItsNameInStatementText() throws Exception {
        List<StatementBean> list = new TQLParser().parse(
            "parameter @nm@; from [^States of the Union^] create_concepts @nm@;");
        Assert.assertEquals("@nm@", list.get(1).getNestedStatements().get(0).getArguments().get(0).getValue().getText());
    }

    @Test
    public void testEmptyCollectionGivesEmptyArrays() throws Exception {
        tql.setQuerystring("from/terms [^States of the Union^] with name equals 'Nowhere';");
        Assert.assertTrue(tql.parse());
        tql.run();
        Assert.assertEquals(0, tql.getCollectionConcepts().length);
        Assert.assertEquals(0, tql.getCollectionTerms().length);
    }
}
