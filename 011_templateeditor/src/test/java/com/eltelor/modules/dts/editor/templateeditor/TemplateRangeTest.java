/*
 * Unit checks of TemplateRange bounds and of TemplateAttribute.validate for RegEx, default value
 * and range, with no server connection.
 */
package com.eltelor.modules.dts.editor.templateeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.eltelor.dts.client.attribute.Kind;

import org.junit.Test;

public class TemplateRangeTest {

	/**
	 * Goes through the setters, so bounds are trimmed and a null bound becomes the empty string.
	 */
	private static TemplateRange range(String low, String high) {
		TemplateRange range = new TemplateRange();
		range.setLow(low);
		range.setHigh(high);
		return range;
	}

	@Test
	public void rangeIsInclusiveAndChecksItsBounds() {
		TemplateRange range = range("1", "10");
		assertNull(range.validate());
		// Both ends pass: 1 and 10 lie inside the inclusive range 1 to 10, while 0 and 11 fall
		// just outside it.
		assertTrue(range.validate("1"));
		assertTrue(range.validate("10"));
		assertFalse(range.validate("11"));
		assertFalse(range.validate("0"));
		assertFalse(range.validate("abc"));
		// Reversed bounds and a non-integer bound each make validate() return a message instead of
		// null.
		assertNotNull(range("10", "1").validate());
		assertNotNull(range("x", "1").validate());
	}

	@Test
	public void attributeChecksRegexAndDefaultValue() {
		TemplateAttribute attr = new TemplateAttribute("Capital[States]", AttributeObject.PROPERTY_TYPE,
				new Kind("Capital", 0, "", 1, false), null);
		attr.setRegex("[A-Z][a-z]+");
		attr.setDefvalue("Dover");
		assertNull(attr.validate());
		attr.setDefvalue("dover");
		assertEquals("Default value must match RegEx pattern.", attr.validate());
		// "[A-Z" has an unclosed character class and cannot compile as a pattern.
		attr.setRegex("[A-Z");
		assertEquals("Invalid Regular Expression.", attr.validate());
		attr.setRegex("");
		attr.setRange(range("1", "5"));
		attr.setDefvalue("7");
		assertEquals("Default value must be in specified range.", attr.validate());
	}
}
