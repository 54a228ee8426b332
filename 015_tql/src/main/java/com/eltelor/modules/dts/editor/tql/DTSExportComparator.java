package com.eltelor.modules.dts.editor.tql;

import java.util.Comparator;

public class DTSExportComparator implements Comparator<String[]> {

	private int[] sort;


	/**
	 *  Constructor for the DTSExportComparator object
	 *
	 * @param  sortArray  column indexes used as sort keys, ended by a negative index
	 */
	public DTSExportComparator(int[] sortArray) {
		sort = sortArray;
	}


	/**
	 *  Compare two string arrays, ignoring case
	 *
	 * @param  o1  first string array
	 * @param  o2  second string array
	 * @return     result of comparison: negative, zero or positive
	 */
	@Override
	public int compare(String[] o1, String[] o2) {
		// Compares column by column in the order given until a difference is found or a negative
		// index ends the list; the array must contain a negative terminator or indexing runs past
		// its end.
		int n = 0,cmp = 0;
		for (int i = 0; ((n = sort[i++])>=0) && ((cmp = o1[n].compareToIgnoreCase(o2[n])) == 0);) {
		}
		return cmp;
	}
}
