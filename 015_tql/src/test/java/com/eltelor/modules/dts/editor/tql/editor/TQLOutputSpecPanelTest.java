/*
 * Checks, without a server, how the Output Specification panel derives the output file name from a
 * query name and reads its delimiter field.
 */
package com.eltelor.modules.dts.editor.tql.editor;

import javax.swing.JFileChooser;

import org.junit.Assert;
import org.junit.Test;

/** Output file name and delimiter rules of the Output Specification panel. */
public class TQLOutputSpecPanelTest {

	@Test
	public void theQueryNameGivesTheOutputNameAndNoNameClearsIt() {
		TQLOutputSpecPanel spec = new TQLOutputSpecPanel(new JFileChooser());
		spec.setOutputFilename("states.tql");
		Assert.assertEquals("states.txt", spec.getOutputFilename());
		// The extension already in the file field is kept: "states.tql" gives "states.txt", but
		// after "out.xlsx" is typed, "north.tql" gives "north.xlsx".
		spec.file.setText("out.xlsx");
		spec.setOutputFilename("north.tql");
		Assert.assertEquals("north.xlsx", spec.getOutputFilename());
		spec.setOutputFilename("");
		Assert.assertEquals("", spec.getOutputFilename());
	}

	@Test
	public void tabInTheDelimiterFieldMeansATab() {
		TQLOutputSpecPanel spec = new TQLOutputSpecPanel(new JFileChooser());
		// The delimiter defaults to "|", and the text "(tab)" is read as a real tab.
		Assert.assertEquals("|", spec.getDelimiter());
		spec.delim.setText("(tab)");
		Assert.assertEquals("\t", spec.getDelimiter());
	}
}
