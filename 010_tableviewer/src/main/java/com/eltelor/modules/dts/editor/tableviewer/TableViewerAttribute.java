package com.eltelor.modules.dts.editor.tableviewer;

import com.eltelor.beans.dts.plugin.DTSAppManager;
import com.eltelor.dts.client.DTSQuery;
import com.eltelor.dts.client.association.ConceptAssociation;
import com.eltelor.dts.client.association.Synonym;
import com.eltelor.dts.client.attribute.DTSProperty;
import com.eltelor.dts.client.attribute.DTSRole;
import com.eltelor.dts.client.common.DTSObject;
import com.eltelor.dts.client.concept.DTSConcept;
import com.eltelor.dts.client.concept.OntylogConcept;
import com.eltelor.dts.client.namespace.Namespace;

/**
 *  Internal Table Viewer class; one table column: the attribute it shows and its label.
 *
 *  Labels: "CONCEPT" (the hidden concept column), a concept attribute ("Name", "Code", "ID",
 *  "Preferred Term"), a property type "Type[namespace]", or a role or association type with the
 *  attribute of the target concept to show, "Type[namespace]->Name"; "[Inv]" in front of an
 *  association marks the inverse association. toString() gives the label back.
 */
class TableViewerAttribute {
	static final String CONCEPT = "CONCEPT";
	static final String NAME = "Name";
	static final String CODE = "Code";
	static final String ID = "ID";
	static final String PREFERRED = "Preferred Term";
	static final String[] CONCEPT_ATTRIBUTES = { NAME, CODE, ID, PREFERRED };
	static final String[] DISPLAY_ATTRIBUTES = { NAME, CODE, ID };
	static final String INVERSE = "[Inv]";
	static final String DISPLAY_SEP = "->";

	static final int BASIC = 0;
	static final int PROPERTY = 1;
	static final int ROLE = 2;
	static final int ASSOCIATION = 3;
	static final int INVERSE_ASSOCIATION = 4;

	private String label;
	private int kind = -1;
	private DTSObject type;
	private boolean local;
	private TableViewerAttribute display;

	TableViewerAttribute(String spec) {
		// A null or empty spec means the Name column.
		label = (spec == null || spec.equals("")) ? NAME : spec;
		// "CONCEPT" and the concept attributes need no server lookup.
		if ( label.equals(CONCEPT) || isConceptAttribute(label) ) {
			kind = BASIC;
			return;
		}
		String s = label;
		// Splits at the last "->": "[Inv]Sees[Ns]->Code" gives display "Code" and rest
		// "[Inv]Sees[Ns]".
		int sep = s.lastIndexOf(DISPLAY_SEP);
		if ( sep >= 0 ) {
			String disp = s.substring(sep + DISPLAY_SEP.length());
			// only Name, Code and ID of the target concept can be shown
			if ( !isDisplayAttribute(disp) ) {
				// An unknown display attribute leaves kind at -1, so isValid() is false.
				return;
			}
			display = new TableViewerAttribute(disp);
			s = s.substring(0, sep);
		}
		boolean inverse = s.startsWith(INVERSE);
		if ( inverse ) {
			s = s.substring(INVERSE.length());
		}
		int lb = s.lastIndexOf('[');
		// lb <= 0 rejects a missing "[" and an empty type name such as "[Ns]". The namespace is
		// the last bracketed part, which must end the string.
		if ( lb <= 0 || !s.endsWith("]") ) {
			return;
		}
		String name = s.substring(0, lb);
		String space = s.substring(lb + 1, s.length() - 1);
		try {
			DTSQuery queryMgr = DTSAppManager.getQuery();
			Namespace ns = queryMgr.getNamespaceQuery().findNamespaceByName(space);
			if ( ns == null ) {
				return;
			}
			local = ns.isLocal();
			// Without a display suffix only a property type can match. With one, a role type is
			// tried first, then an association type. "[Inv]" counts only for associations, so
			// "[Inv]" with no display suffix stays invalid.
			if ( display == null ) {
				if ( !inverse && (type = queryMgr.getNavQuery().findPropertyTypeByName(name, ns.getId())) != null ) {
					kind = PROPERTY;
				}
			} else {
				if ( !inverse && (type = queryMgr.getNavQuery().findRoleTypeByName(name, ns.getId())) != null ) {
					kind = ROLE;
				} else if ( (type = queryMgr.getAssociationQuery().findAssociationTypeByName(name, ns.getId())) != null ) {
					kind = inverse ? INVERSE_ASSOCIATION : ASSOCIATION;
				}
			}
		} catch (Exception e) {
			// A failed lookup leaves the attribute invalid but keeps the label, so toString()
			// still returns it.
			System.out.println("TableViewer.error resolving column attribute '" + label + "': " + e);
			type = null;
			kind = -1;
		}
	}

	static boolean isConceptAttribute(String s) {
		for ( int i = 0; i < CONCEPT_ATTRIBUTES.length; i++ ) {
			if ( CONCEPT_ATTRIBUTES[i].equals(s) ) return true;
		}
		return false;
	}

	static boolean isDisplayAttribute(String s) {
		for ( int i = 0; i < DISPLAY_ATTRIBUTES.length; i++ ) {
			if ( DISPLAY_ATTRIBUTES[i].equals(s) ) return true;
		}
		return false;
	}

	/**
	 *  Builds the label of a type attribute: kind PROPERTY, ROLE, ASSOCIATION or
	 *  INVERSE_ASSOCIATION; disp is the target attribute shown (ignored for properties).
	 */
	static String buildLabel(int kind, String qualifiedTypeName, String disp) {
		// Properties take neither the "[Inv]" marker nor a display suffix.
		if ( kind == PROPERTY ) return qualifiedTypeName;
		return (kind == INVERSE_ASSOCIATION ? INVERSE : "") + qualifiedTypeName + DISPLAY_SEP + disp;
	}

	/** True when the label names a known attribute. */
	boolean isValid() {
		return kind >= 0;
	}

	/** True when the attribute type belongs to a local namespace. */
	boolean isLocal() {
		return local;
	}

	/** The attribute of the target concept shown (Name, Code, ID), or null for plain attributes. */
	TableViewerAttribute getDisplayAttribute() {
		return display;
	}

	String getName() {
		return label;
	}

	int getKind() {
		return kind;
	}

	/** The property, role or association type, or null for concept attributes. */
	DTSObject getType() {
		return type;
	}

	public String toString() {
		return label;
	}

	/**
	 *  The cell text for a concept; several values are joined with "; ".
	 */
	String getValue(DTSConcept con) {
		// A row without a concept gives a null cell.
		if ( con == null ) return null;
		switch ( kind ) {
			case BASIC:
				if ( label.equals(NAME) ) return con.getName();
				if ( label.equals(CODE) ) return con.getCode();
				if ( label.equals(ID) ) return String.valueOf(con.getId());
				if ( label.equals(PREFERRED) ) {
					Synonym syn = con.getFetchedPreferredTerm();
					// A missing preferred term shows as empty text, not null.
					return (syn == null || syn.getTerm() == null) ? "" : syn.getTerm().getName();
				}
				// Reached for "CONCEPT", which shows the concept itself.
				return con.toString();
			case PROPERTY: {
				StringBuffer sb = new StringBuffer();
				DTSProperty[] props = con.getFetchedProperties();
				for ( int i = 0; props != null && i < props.length; i++ ) {
					if ( type.equals(props[i].getPropertyType()) ) {
						append(sb, props[i].getValue());
					}
				}
				return sb.toString();
			}
			case ROLE: {
				StringBuffer sb = new StringBuffer();
				if ( con instanceof OntylogConcept ) {
					DTSRole[] roles = ((OntylogConcept) con).getFetchedRoles();
					for ( int i = 0; roles != null && i < roles.length; i++ ) {
						if ( type.equals(roles[i].getRoleType()) ) {
							// display is non-null here, because kind ROLE is only set when a
							// display suffix was parsed; it gives Name, Code or ID of the target.
							append(sb, display.getValue(roles[i].getValueConcept()));
						}
					}
				}
				return sb.toString();
			}
			case ASSOCIATION:
			case INVERSE_ASSOCIATION: {
				StringBuffer sb = new StringBuffer();
				// The inverse lists associations pointing at this concept and shows their
				// from-concept.
				boolean inv = (kind == INVERSE_ASSOCIATION);
				ConceptAssociation[] assns = inv ? con.getFetchedInverseConceptAssociations()
												 : con.getFetchedConceptAssociations();
				for ( int i = 0; assns != null && i < assns.length; i++ ) {
					if ( type.equals(assns[i].getAssociationType()) ) {
						append(sb, display.getValue(inv ? assns[i].getFromConcept() : assns[i].getToConcept()));
					}
				}
				return sb.toString();
			}
		}
		// Invalid attributes (kind -1) give null.
		return null;
	}

	private static void append(StringBuffer sb, String s) {
		// Null values are skipped: "a", null, "b" gives "a; b".
		if ( s == null ) return;
		if ( sb.length() > 0 ) sb.append("; ");
		sb.append(s);
	}
}
