/*
 * Singleton TQL aggregate function named Count whose value for a group of objects is their number
 * as a string, so three objects give "3"; it accepts any modifier.
 */
package com.eltelor.modules.dts.editor.tql;

import com.eltelor.modules.dts.editor.tql.beans.TQLField;

public class CountFunction implements TQLFunction {
	private static CountFunction instance = new CountFunction();

	private CountFunction() {
	}

	public static CountFunction getInstance() {
		return instance;
	}

	@Override
	public String getName() {
		return "Count";
	}

	@Override
	public boolean isAggregator() {
		return true;
	}

	@Override
	public boolean forceFullSearch(String op, String value) {
		// Less-than tests, and any operator other than > compared with zero, ask for a full
		// search; > never does.
		if (op.equals("<") || op.equals("<=")) {
			return true;
		} else if (op.equals(">")) {
			return false;
		}
		if (TQLUtils.parseFloat(value) == 0) {
			return true;
		}
		return false;
	}

	@Override
	public String validateArgument(TQLField modifier) {
		return "";
	}

	@Override
	public String[] extractValues(Object[] objs, TQLField modifier) {
		return new String[]{"" + objs.length};
	}
}
