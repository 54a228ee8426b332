/*
 * Checks the filter and validator rules that an ImportValue builds from a parameter string.
 * value() parses the string, requiring no error text, and compiles it. The tests then feed raw
 * strings through ParameterFilters and ParameterValidators.
 */
package com.eltelor.modules.dts.editor.importwizard.panels;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

import com.eltelor.modules.dts.editor.importwizard.beans.ImportValue;
import com.eltelor.modules.dts.editor.importwizard.dtsimport.DTSImportException;

/** The filter and validator rules the parameter panels set up and Test applies. */
public class ParameterRulesTest {

	private static ImportValue value(String parms) throws DTSImportException {
		ImportValue v = new ImportValue();
		// An empty return means the parameter string parsed with no error.
		assertEquals("", v.parseParameters(parms));
		v.compile();
		return v;
	}

	/**
	 * Passes only if the value fails validation with a DTSImportException.
	 */
	private static void rejects(String value, ImportValue v) {
		try {
			ParameterValidators.performValidators(value, v);
			fail("accepted '" + value + "'");
		} catch (DTSImportException expected) {
		}
	}

	@Test
	public void filtersTrimUnquoteReplaceAndCase() throws Exception {
		// Surrounding spaces and quotes are removed and each word is capitalized: "  \"big RED
		// dog\" " becomes "Big Red Dog".
		assertEquals("Big Red Dog", ParameterFilters.performFilters("  \"big RED dog\" ", value("/F=1/T/Q/W")));
		// Each space is replaced with a dash: "a b c" becomes "a-b-c".
		assertEquals("a-b-c", ParameterFilters.performFilters("a b c", value("/F=1/Y=\" \"/Z=\"-\"")));
		// codes are read whatever their case
		assertEquals("ABC", ParameterFilters.performFilters("abc", value("/f=1/u")));
		// Field numbers are 1-based in the string and 0-based in fieldn: /f=3 gives 2.
		assertEquals(2, value("/f=3").fieldn);
	}

	@Test
	public void validatorsCheckNumbersIntegersAndPatterns() throws Exception {
		ImportValue number = value("/F=1/N");
		ParameterValidators.performValidators("0", number);
		ParameterValidators.performValidators("-2.5", number);
		rejects("x", number);

		// Integer with inclusive bounds 1 and 10: 10 passes, 11 and 0 fail.
		ImportValue range = value("/F=1/I/G=1/H=10");
		ParameterValidators.performValidators("10", range);
		rejects("11", range);
		rejects("0", range);

		ImportValue year = value("/F=1/X=\"[0-9]{4}\"");
		ParameterValidators.performValidators("1787", year);
		rejects("87", year);
		// The same four-digit pattern with /NT is inverted, so "87" now passes.
		ImportValue notYear = value("/F=1/X=\"[0-9]{4}\"/NT");
		ParameterValidators.performValidators("87", notYear);
	}
}
