/*
 * Checks that AttributeTestPanel.test returns null when a value matches the attribute's regex, and
 * otherwise an error message that quotes the pattern.
 */
package com.eltelor.modules.dts.editor.templatemodule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.eltelor.modules.dts.editor.templateeditor.TemplateAttribute;

import org.junit.Test;

public class AttributeTestPanelTest {

	@Test
	public void testsRegex() {
		TemplateAttribute attr = new TemplateAttribute();
		attr.setRegex("[0-9]{4}");
		assertNull(AttributeTestPanel.test(attr, "1787"));
		// Three digits fail the four-digit pattern.
		assertEquals("Value does not match RegEx '[0-9]{4}'.", AttributeTestPanel.test(attr, "178"));
	}
}
