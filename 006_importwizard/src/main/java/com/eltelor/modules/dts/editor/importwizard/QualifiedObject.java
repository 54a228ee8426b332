package com.eltelor.modules.dts.editor.importwizard;

import com.eltelor.beans.dts.plugin.DTSAppManager;
import com.eltelor.dts.client.DTSQuery;
import com.eltelor.dts.client.association.AssociationType;
import com.eltelor.dts.client.attribute.DTSPropertyType;
import com.eltelor.dts.client.attribute.DTSRoleType;
import com.eltelor.dts.client.attribute.QualifierType;
import com.eltelor.dts.client.common.DTSObject;
import com.eltelor.dts.client.concept.ConceptAttributeSetDescriptor;
import com.eltelor.dts.client.concept.DTSConcept;
import com.eltelor.dts.client.term.Term;
import com.eltelor.dts.client.term.TermAttributeSetDescriptor;

/*
 * This class wraps a DTSObject with additional info for use in the Import Wizard,
 * when the namespace needs to be visible in the user interface.
 */
public class QualifiedObject implements Comparable {	
	// standard interface use the name of the object plus its namespace.
	public static final String INVERSE_PREFIX = "[Inv]";

	/**
	 * Each type is a single bit, so types can be OR'd into a search mask. ANY is all six bits.
	 * ATTRIBUTE (0x3C) is every type except concept and term.
	 */
	public static final int CONCEPT = 0x0001;
	public static final int TERM = 0x0002;
	public static final int PROPERTY = 0x0004;
	public static final int ASSOCIATION = 0x0008;
	public static final int ROLE = 0x0010;
	public static final int QUALIFIER = 0x0020;
	public static final int ANY = 0x003F;
	public static final int ATTRIBUTE = 0x003C;

	/**
	 * The order must match the bit order of the flags: index n is bit 1 << n in getTypeName and
	 * getTypeValue.
	 */
	private static String[] typeNames = new String[]{ "Concept", "Term", "Property",
													  "Association", "Role",
													  "Qualifier" };

	private DTSObject object;
	private String name;
	private boolean inverse;
	
	
	/**
	 * Constructor for non-inverted objects.
	 */
	public QualifiedObject(DTSObject obj) {
		this(obj, false);
	}
	
	
	/**
	 * Constructor that takes the inverse state of the object.
	 */
	public QualifiedObject(DTSObject obj, boolean inv) {
		object = obj;
		inverse = inv;
		// Name format is an optional "[Inv]", then the object name, then "[namespace]", e.g.
		// "[Inv]Foo[Local]".
		name = (inverse ? INVERSE_PREFIX : "") + getNameForObject(object);
	}
	
	
	/**
	 * Constructor that accepts the name of an object and type and looks up
	 * the object matching that name.
	 */
	public QualifiedObject(String objName, int type) {
		name = objName;
		// The inverse state comes from the prefix; getObjectForName strips the prefix again before
		// lookup.
		inverse = name.startsWith(INVERSE_PREFIX);
		object = getObjectForName(name, type);
	}
	
	
	/** Get the DTSObject of this QualifiedObject. */
	public DTSObject getObject() { return object; }


	/** Get the name of this QualifiedObject, which includes the DTSObject namespace. */
	public String getName() { return name; }


	/** Convenience method to ascertain if the underlying object is in local authority of loaded DTS. */
	public boolean isLocal() { return isObjectLocal(object); }


	/** Change the inverse state of this object. */
	public void setInverse(boolean inv) {
		inverse = inv;
		name = (inverse ? INVERSE_PREFIX : "") + getNameForObject(object);
	}


	/** Is this QualifiedObject inverse? */
	public boolean isInverse() { return inverse; }


	/**
	 * For display purposes only, include the namespace name as part of the name.
	 */
	public String toString() {
		return name;
	}


	/**
	 * Two QualifiedObjects are equal if their names are equal.
	 */
	public boolean equals(Object o) {
		// Only the name counts. An inverse and a non-inverse wrapper of the same object are
		// therefore not equal.
		if( (o instanceof QualifiedObject) && 
			((QualifiedObject)o).getName().equals(name) )
			return true;
		else
			return false;
	}


	/**
	 * Generate a hash code so that Maps that use QualifiedObjects as keys
	 * can look up values.
	 */
	public int hashCode() {
		return name.hashCode();
	}


	/**
	 * Orders by namespace, then by name, both ignoring case and the inverse prefix. "[Inv]A[NS]"
	 * and "A[NS]" compare as 0 even though equals is false.
	 */
	public int compareTo(Object o) {
		String objname = ((QualifiedObject)o).getName();
		int c;
		if( (c = getObjectSpace(name).compareToIgnoreCase(getObjectSpace(objname))) == 0 ) {
			c = getObjectName(name).compareToIgnoreCase(getObjectName(objname));
		}
		return c;
	}


	private static String getObjectSpace(String name) {
		// The search starts at index 1 to skip the "[" of a leading "[Inv]". For "[Inv]A[NS]" this
		// gives "NS".
		return name.substring(name.indexOf("[",1) + 1, name.length() - 1);
	}


	/**
	 * For "[Inv]A[NS]" this gives "A".
	 */
	private static String getObjectName(String name) {
		return name.substring
			(name.startsWith(INVERSE_PREFIX) ? INVERSE_PREFIX.length() : 0,
			 name.indexOf("[",1));
	}


	// ----- Static Methods for Handling DTSObjects

	private static final ConceptAttributeSetDescriptor allcasd =
		ConceptAttributeSetDescriptor.ALL_ATTRIBUTES;
	private static final ConceptAttributeSetDescriptor nocasd =
		ConceptAttributeSetDescriptor.NO_ATTRIBUTES;
	private static final TermAttributeSetDescriptor notasd =
		TermAttributeSetDescriptor.NO_ATTRIBUTES;


	/**
	 * Determine if this DTSObject is in a local namespace or not.
	 */
	static boolean isObjectLocal(DTSObject obj) {
		if( obj == null ) return false;

		try {
			DTSQuery queryMgr = DTSAppManager.getQuery();	
			// Any failure, including a namespace that is not found, yields false.
			return queryMgr.getNamespaceQuery().findNamespaceById(obj.getNamespaceId()).isLocal();
		} catch(Exception e) {
			e.printStackTrace();
		}
		return false;
	}


	/**
	 * Get the name of a DTSObject including the namespace in brackets appended
	 * to the name used for common display purposes.
	 */
	public static String getNameForObject(DTSObject obj) {
		try {
			DTSQuery queryMgr = DTSAppManager.getQuery();
			return obj.getName() + 
				"[" + queryMgr.getNamespaceQuery().findNamespaceById(obj.getNamespaceId()).getName() + "]";
		} catch(Exception e) {
			System.out.println("NameForObjectError: "+obj.getName());
			e.printStackTrace();
			// Leaves the namespace empty, as in "Foo[]". getObjectForName returns null for such a
			// name.
			return obj.getName() + "[]";
		}
	}


	/**
	 * Find the DTSObject in the form of the specified name.  If the name is
	 * not unique, return the first object found (concept, then term, property,
	 * role, association, qualifier).  A leading inverse prefix "[Inv]" is ignored.
	 */
	public static DTSObject getObjectForName(String objname, int type) {
		return getObjectForName(objname, type, nocasd, notasd);
	}

	
	public static DTSObject getObjectForName(String objname, ConceptAttributeSetDescriptor casd) {
		return getObjectForName(objname, CONCEPT, casd, notasd);
	}

	
	public static DTSObject getObjectForName(String objname, TermAttributeSetDescriptor tasd) {
		return getObjectForName(objname, TERM, nocasd, tasd);
	}


	public static DTSObject getObjectForName(String objname,
											 ConceptAttributeSetDescriptor casd,
											 TermAttributeSetDescriptor tasd) {
		return getObjectForName(objname, CONCEPT | TERM, casd, tasd);
	}


	public static DTSObject getObjectForName(String oname,
											 int type,
											 ConceptAttributeSetDescriptor casd,
											 TermAttributeSetDescriptor tasd) {
		DTSQuery queryMgr = DTSAppManager.getQuery();
		DTSConcept con;
		Term[] terms;

		String objname = oname;
		if( objname.startsWith(INVERSE_PREFIX) ) {
			objname = objname.substring(INVERSE_PREFIX.length());
		}

		// The namespace is the bracket group that ends the string, with nested pairs inside it
		// skipped. For "A[B[C]]" the name is "A" and the namespace is "B[C]".
		int lb = -1, rb = objname.lastIndexOf("]");
		if( rb < 0 ) {
			return null;
		}
		// If the last "]" is not the final character, lb stays -1 and the name is rejected.
		if( rb == objname.length() - 1 ) {
			// find the "[" matching the trailing "]", skipping nested bracket pairs
			lb = rb;
			do {
				lb = objname.lastIndexOf("[", lb - 1);
				rb = objname.lastIndexOf("]", rb - 1);
			} while( (rb > 0) && (rb > lb) );
		}
		if( lb < 0 ) {
			System.out.println("poorly formed name: "+objname+" rb="+rb+" lb="+lb);
			return null;
		}
		String space = objname.substring(lb + 1, objname.length() - 1);
		if( space.equals("") ) return null;

		String name = objname.substring(0, lb);
		try {
			// A failed namespace lookup ends in the catch and returns null.
			int id = queryMgr.getNamespaceQuery().findNamespaceByName(space).getId();

			// Search order is concept, term, property, role, association, then qualifier, limited
			// to the bits set in type. The first hit wins, and only the first of several matching
			// terms is returned.
			if( ((type & CONCEPT) > 0) && 
				((con = queryMgr.getNavQuery().findConceptByName(name, id, casd)) != null) ) {
				return con;
			}
			if( ((type & TERM) > 0) &&
				((terms = queryMgr.getTermSearchQuery().findTermsByName(name, id, tasd)) != null) &&
				(terms.length != 0) ) {
				return terms[0];
			}

			DTSPropertyType prop;
			if( ((type & PROPERTY) > 0) && 
				((prop = queryMgr.getNavQuery().findPropertyTypeByName(name, id)) != null) ) {
				return prop;
			}

			DTSRoleType role;
			if( ((type & ROLE) > 0) && 
				((role = queryMgr.getNavQuery().findRoleTypeByName(name, id)) != null) ) {
				return role;
			}

			AssociationType assn;
			if( ((type & ASSOCIATION) > 0) && 
				((assn = queryMgr.getAssociationQuery().findAssociationTypeByName(name, id)) != null) ) {
				return assn;
			}

			QualifierType qual;
			if( ((type & QUALIFIER) > 0) && 
				((qual = queryMgr.getAssociationQuery().findQualifierTypeByName(name, id)) != null) ) {
				return qual;
			}

		} catch(Exception e) {
			System.out.println("QualifiedObject.ObjectForNameError: "+objname);
			e.printStackTrace();
		}
		return null;
	}


	/**
	 * Returns the name of the lowest set bit, so 0x0C gives "Property". A negative value or one
	 * with no known bit gives "".
	 */
	static String getTypeName(int type) {
		if( type < 0 ) return "";
		int mask = 0x01;
		int n=0;
		while( n < typeNames.length) {
			if( (type & mask) > 0 ) return typeNames[n];
			n++;
			mask = mask << 1;
		}
		return "";
	}


	/**
	 * Maps a single type name to its bit, so "Role" gives 0x10. An unknown name gives 0.
	 */
	static int getTypeValue(String s) {
		int mask = 0x01;
		int i=0;
		while( i < typeNames.length ){
			if( s.equals(typeNames[i]) ) return mask;
			i++;
			mask = mask << 1;
		}
		return 0;
	}

	
 }
