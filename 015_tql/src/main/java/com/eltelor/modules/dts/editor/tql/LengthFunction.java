/*
 * Singleton TQL function named "Length" that replaces each extracted value with its character
 * count as a string.
 */
package com.eltelor.modules.dts.editor.tql;

import com.eltelor.modules.dts.editor.tql.beans.TQLField;

public class LengthFunction extends TQLFunctionAdapter {
	
	private static LengthFunction instance = new LengthFunction();

	private LengthFunction() {}

	public static LengthFunction getInstance() { return instance; }

	
	@Override
	public String getName() {
		return "Length";
	}


	@Override
	public String[] extractValues(Object[] objs, TQLField field) {
		String[] values = new String[objs.length];
		// With no objects the result is {"0"} rather than an empty array; for objects whose
		// extracted strings are "abc" and "de" it is {"3","2"}.
		if (values.length == 0) return new String[]{"0"};
		
		for (int i=0; i<values.length; i++) {
			values[i] = ""+extractValue(objs[i], field).length();
		}
		return values;
	}

}
