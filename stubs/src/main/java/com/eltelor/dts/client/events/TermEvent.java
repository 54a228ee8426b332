// Stand-in for the terminology server's client library (not available here): tells that a term was added (1000), deleted (1001) or updated (1002).
package com.eltelor.dts.client.events;

import java.util.EventObject;

import com.eltelor.dts.client.term.Term;

public class TermEvent extends EventObject {
	private static final long serialVersionUID = 1L;

	public static final int TERM_ADDED = 1000, TERM_DELETED = 1001, TERM_UPDATED = 1002;

	private int eventType;
	private Term term;

	public TermEvent(Object source, int eventType, Term term) {
		super(source);
		this.eventType = eventType;
		this.term = term;
	}
}
