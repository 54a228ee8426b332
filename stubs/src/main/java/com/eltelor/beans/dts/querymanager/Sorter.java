// Stand-in for the editor host program's beans (not available here): sorts the arrays the editor shows.
package com.eltelor.beans.dts.querymanager;

import com.eltelor.dts.client.concept.DTSConcept;
import com.eltelor.dts.client.namespace.ContentVersion;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;

/** In-place sorts (a null array is left alone). */
public class Sorter {

	/** Concepts by name, ignoring case (then by name, then id); null names first. */
	public static void sort(DTSConcept[] concepts) {
		if (concepts == null)
			return;
		Arrays.sort(concepts, new Comparator<DTSConcept>() {
			public int compare(DTSConcept a, DTSConcept b) {
				if (a == b)
					return 0;
				if (a == null)
					return -1;
				if (b == null)
					return 1;
				int c = compareNames(a.getName(), b.getName());
				return c != 0 ? c : Integer.compare(a.getId(), b.getId());
			}
		});
	}

	/**
	 * Versions most recent first: the working version(s) first, then by release date, newest
	 * first (versions without a date after those with one), then by name.
	 */
	public static void sort(ContentVersion[] versions) {
		if (versions == null)
			return;
		Arrays.sort(versions, new Comparator<ContentVersion>() {
			public int compare(ContentVersion a, ContentVersion b) {
				if (a == b)
					return 0;
				if (a == null)
					return 1;
				if (b == null)
					return -1;
				if (a.isWorkingVersion() != b.isWorkingVersion())
					return a.isWorkingVersion() ? -1 : 1;
				Date da = a.getReleaseDate();
				Date db = b.getReleaseDate();
				if (da != null && db != null && !da.equals(db))
					return db.compareTo(da);
				if (da == null && db != null)
					return 1;
				if (da != null && db == null)
					return -1;
				return compareNames(a.getName(), b.getName());
			}
		});
	}

	private static int compareNames(String a, String b) {
		if (a == null)
			return b == null ? 0 : -1;
		if (b == null)
			return 1;
		int c = a.compareToIgnoreCase(b);
		return c != 0 ? c : a.compareTo(b);
	}
}
