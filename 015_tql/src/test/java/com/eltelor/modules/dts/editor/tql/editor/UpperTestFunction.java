package com.eltelor.modules.dts.editor.tql.editor;

import com.eltelor.modules.dts.editor.tql.TQLFunctionAdapter;
import com.eltelor.modules.dts.editor.tql.beans.TQLField;

/** A user function for the tests, found on connect: %UPPERTEST(attr) gives the value in upper case. */
public class UpperTestFunction extends TQLFunctionAdapter {

	public String getName() {
		return "UpperTest";
	}

	protected String extractValue(Object obj, TQLField field) {
		// Uses the default locale; a null value from the adapter would throw here.
		return super.extractValue(obj, field).toUpperCase();
	}
}
