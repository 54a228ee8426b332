/*
 * Finds the namespace content version in effect at a concept's or term's snapshot date. It renders
 * that version as its name, or as its release date in the given SimpleDateFormat pattern.
 */
package com.eltelor.modules.dts.editor.tql.extractors;

import com.eltelor.dts.client.concept.DTSConcept;
import com.eltelor.dts.client.namespace.ContentVersion;
import com.eltelor.dts.client.term.Term;
import com.eltelor.modules.dts.editor.tql.beans.ConceptContext;
import com.eltelor.modules.dts.editor.tql.beans.TermContext;
import com.eltelor.modules.version.VersionSelectPanel;

import java.text.SimpleDateFormat;

public class VersionExtractor extends ValueAdapter {
	/**
	 * Chooses what extractValues outputs for each version.
	 */
	public static enum VersionItem {NAME, DATE};
	private String dateFormat;
	private VersionItem item;

	public VersionExtractor(VersionItem item, String format) {
		this.item = item;
		dateFormat = format;
	}

	public Object[] extractObjects(ConceptContext cctx) {
		DTSConcept con = cctx.getConcept();
		return new ContentVersion[] { VersionSelectPanel.getNamespaceVersionForDate(
				con.getNamespaceId(), con.getSnapshotDate()) };
	}
	
	public Object[] extractObjects(TermContext tctx) {
		Term term = tctx.getTerm();
		return new ContentVersion[] { VersionSelectPanel.getNamespaceVersionForDate(
				term.getNamespaceId(), term.getSnapshotDate()) };
	}
	
	public String[] extractValues(Object[] objs) {
		String[] result = new String[objs.length];
		for (int i = 0; i < objs.length; i++) {
			// A null item throws NullPointerException at this switch.
			switch(item) {
			case NAME:
				result[i] = ((ContentVersion)objs[i]).getName();
				break;
			case DATE:
				// A working version yields an empty string, and its release date is not read.
				if(((ContentVersion)objs[i]).isWorkingVersion()) {
					result[i] = "";
					break;
				}
				// The pattern is parsed for each element, so an invalid pattern throws
				// IllegalArgumentException here rather than in the constructor.
				result[i] = new SimpleDateFormat(dateFormat
						).format(((ContentVersion)objs[i]).getReleaseDate());
				break;
			}
		}
		return result;
	}
}
