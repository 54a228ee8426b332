package com.eltelor.modules.dts.editor.templatemodule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.eltelor.modules.dts.editor.templateeditor.TemplateAttribute;
import com.eltelor.modules.dts.editor.templateeditor.TemplateRange;

import org.junit.Test;

public class AttributeTestPanelTest {

	@Test
	public void testsRegexAndRange() {
		TemplateAttribute attr = new TemplateAttribute();
		attr.setRegex("[0-9]{4}");
		assertNull(AttributeTestPanel.test(attr, "1787"));
		assertEquals("Value does not match RegEx '[0-9]{4}'.", AttributeTestPanel.test(attr, "178"));

		attr.setRegex("");
		TemplateRange range = new TemplateRange();
		range.setLow("1");
		range.setHigh("50");
		attr.setRange(range);
		assertNull(AttributeTestPanel.test(attr, "50"));
		assertEquals("Integer value between 1 and 50 is required.", AttributeTestPanel.test(attr, "51"));
	}
}
