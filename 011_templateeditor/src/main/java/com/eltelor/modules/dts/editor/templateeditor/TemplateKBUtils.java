package com.eltelor.modules.dts.editor.templateeditor;

import com.eltelor.beans.dts.plugin.DTSAppManager;
import com.eltelor.dts.client.DTSQuery;
import com.eltelor.dts.client.association.AssociationType;
import com.eltelor.dts.client.association.ConceptAssociation;
import com.eltelor.dts.client.association.TermAssociation;
import com.eltelor.dts.client.common.DTSObject;
import com.eltelor.dts.client.concept.ConceptAttributeSetDescriptor;
import com.eltelor.dts.client.concept.ConceptChild;
import com.eltelor.dts.client.concept.DTSConcept;
import com.eltelor.dts.client.concept.NavChildContext;
import com.eltelor.dts.client.concept.OntylogConcept;
import com.eltelor.dts.client.namespace.Namespace;
import com.eltelor.dts.client.namespace.NamespaceType;
import com.eltelor.dts.client.term.Term;
import com.eltelor.dts.client.term.TermAttributeSetDescriptor;
import com.eltelor.dts.common.DataTypeFilter;
import com.eltelor.dts.common.subset.Subset;
import com.eltelor.dts.common.subset.SubsetDescriptor;

import java.text.DateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;

/**
 * TemplateKBUtils contains static methods for accessing the DTS KB Server and retrieving information.  
 */
public class TemplateKBUtils {

	// Default Axis name for finding Parent->Child relationship
	private static final String THESAURUS_AXIS = "Parent Of";

	/**
	 * Determines whether the given concept is a member of the given namspace
	 * 
	 * @param concept - Name or Qualified Name of a Concept
	 * @param namespaceId - Id of a namespace to check for membership
	 * @return "true" if, and only if, the concept is found in the namespace
	 */
	public static boolean isValidConcept(String concept, int namespaceId) {
		// Any name ending in "]" counts as already qualified. With an unknown namespace id,
		// getNamespaceName yields "", so the name becomes "concept[]".
		if (!concept.endsWith("]"))
			// if no qualification on given concept, then just qualify with namespace
			concept = concept + "[" + getNamespaceName(namespaceId) + "]";

		DTSObject obj = QualifiedObject.getObjectForName(concept, QualifiedObject.CONCEPT);

		if( (obj != null) && (obj instanceof DTSConcept) ) {
			return(true);
		}
		return(false);
	}

	/**
	 * Determines whether the given term is a member of the given namspace
	 * 
	 * @param term - Name or Qualified Name of a Term
	 * @param namespaceId - Id of a namespace to check for membership
	 * @return "true" if, and only if, the term is found in the namespace
	 */
	public static boolean isValidTerm(String term, int namespaceId) {
		if (!term.endsWith("]")) {
			// if no qualification on given concept, then just qualify with namespace
			term = term + "[" + getNamespaceName(namespaceId) + "]";
		}

		DTSObject obj = QualifiedObject.getObjectForName(term, QualifiedObject.TERM);

		if( (obj != null) && (obj instanceof Term) ) {
			return(true);
		}
		return(false);
	}

	/**
	 * Return the value list options for the given parent concept/term.
	 *  The valuelist options can be either children concepts or terms.
	 */
	public static Vector<String> getValueListForParent(String parent, int namespaceId) {

		// The parent may be a concept or a term.
		DTSObject obj = QualifiedObject.getObjectForName(parent, QualifiedObject.CONCEPT | QualifiedObject.TERM);

		if ( (obj != null) && 
				((obj instanceof DTSConcept) || (obj instanceof Term)) ) {
			return(getChildren(obj, namespaceId));
		}
		// A null result covers both "no such parent" and failed child retrieval, so callers must
		// null-check it rather than treat it as an empty list.
		return(null);
	}

	/*
	  Returns the sorted, qualified-if-needed names of the children of the given object,
	  or null if they could not be retrieved.
	 */
	private static Vector<String> getChildren(DTSObject obj, int namespaceId) {
		ConceptAttributeSetDescriptor casd = new ConceptAttributeSetDescriptor("Child");
		TermAttributeSetDescriptor tasd = new TermAttributeSetDescriptor("Child");

		Vector<String> result = new Vector<String>();

		DTSQuery queryMgr  = DTSAppManager.getQuery();

		// get a "parent->child" relationship AssociationType
		AssociationType parentType = getParentChildType(obj.getNamespaceId());

		try {
			// A null type means an Ontylog-style namespace, or a failed lookup, and obj is then
			// cast to OntylogConcept. If a Term reaches this branch, the cast throws and the catch
			// below makes the method return null.
			if (parentType == null) {
				// use the old way to find out the parents/children
				NavChildContext cntx = queryMgr.getNavQuery().getNavChildContext((OntylogConcept)obj, ConceptAttributeSetDescriptor.NO_ATTRIBUTES);
				ConceptChild[] children = cntx.getChildren();

				for (int i=0; i<children.length; i++) {
					result.add(makeQualifiedNameIf((DTSObject)(Object)children[i], namespaceId));
				}
			} else {
				if (obj instanceof DTSConcept) {
					casd.addConceptAssociationType(parentType);

					DTSConcept con = (DTSConcept) obj;

					// get a "more" copy of it
					con = queryMgr.getSearchQuery().findConceptByCode(con.getCode(), con.getNamespaceId(), casd);

					ConceptAssociation[] fetchedConceptAssociations = con.getFetchedConceptAssociations();
					for (int i=0; i<fetchedConceptAssociations.length; i++) {
						result.add(makeQualifiedNameIf(fetchedConceptAssociations[i].getToConcept(), namespaceId));
					}
				} else {
					tasd.addTermAssociationType(parentType);

					Term term = (Term)obj;
					// get a "more" copy of it
					term = queryMgr.getTermSearchQuery().findTermByCode(term.getCode(), term.getNamespaceId(), tasd);

					TermAssociation[] fetchedTermAssociations = term.getFetchedTermAssociations();
					for (int i=0; i<fetchedTermAssociations.length; i++) {
						result.add(makeQualifiedNameIf(fetchedTermAssociations[i].getToTerm(), namespaceId));
					}
				}
			}

			//sort the results before sending back to the caller.
			result.sort(new Comparator<String>() {
				public int compare(String n1, String n2) {
					//case insensitive
					return n1.compareToIgnoreCase(n2);
				}
			});

			return(result);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return(null);
	}

	/**
	 * Adds qualification of namespace to the name of a DTSObject if needed.
	 * @param obj the object that may need qualification
	 * @param thisSpaceId the ID of the namespace from which we are deciding
	 * @return the object name, qualified if needed.
	 */
	public static String makeQualifiedNameIf(DTSObject obj, int thisSpaceId) {
		// Children in the caller's namespace keep their bare name. Others get "name[Namespace]",
		// which matches the qualified form accepted by isValidConcept and isValidTerm.
		if (obj.getNamespaceId() == thisSpaceId) return obj.getName();
		return obj.getName() + "[" + getNamespaceName(obj.getNamespaceId()) + "]";
	}

	/**
	 * Return an AssociationType-object representing "parent Of" in the given namespace.
	 */
	private static AssociationType getParentChildType(int namespaceId) {
		try {
			DTSQuery queryMgr  = DTSAppManager.getQuery();

			Namespace space = queryMgr.getNamespaceQuery().findNamespaceById(namespaceId);
			// Ontylog and Ontylog extension namespaces return null on purpose, so getChildren
			// takes the navigation-query path for them. Any other namespace type looks up the
			// named association type.
			if (space.getNamespaceType().equals(NamespaceType.ONTYLOG)
					|| space.getNamespaceType().equals(NamespaceType.ONTYLOG_EXTENSION)) {
				return(null);
			}
			return(queryMgr.getAssociationQuery().findAssociationTypeByName(THESAURUS_AXIS, namespaceId));
		} catch (Exception e) {
			e.printStackTrace(System.err);
		}
		return(null);
	}

	//////////////////////////////////////////////////////////////////////////
	//
	// Namespace stuff
	//
	/**
	 * Return a String[] of all the namespace names available to the currently logged in DTS connection.
	 */
	public static String[] getAllNamespaceNames() {
		return(getNamespaceNames(false));
	}

	/**
	 * Return a String[] of local namespace-names available to the currently logged in DTS connection.
	 */
	public static String[] getLocalNamespaceNames() {
		return(getNamespaceNames(true));
	}

	/**
	 * Return a String[] of all namespace names available to the currently logged in DTS connection.<br>
	 *  If localOnly is true, then it only returns the local namespaces
	 */
	private static String[] getNamespaceNames(boolean localOnly) {
		String[] result = null;
		DTSQuery queryMgr  = DTSAppManager.getQuery();
		try {
			Namespace[] spaces = queryMgr.getNamespaceQuery().getNamespaces();

			// The first pass only counts names, so the array is sized exactly and the second pass
			// fills it with no gaps. Both loops must keep the same filter.
			int count = 0;
			for (int i=0; i<spaces.length; i++) {
				if (localOnly) {
					if (spaces[i].isLocal()) count++;
				} else {
					count++;
				}
			}
			result = new String[count];
			int j=0;
			for (int i=0; i<spaces.length; i++) {
				if (localOnly) {
					if (spaces[i].isLocal())  result[j++] = spaces[i].getName();
				} else {
					result[j++] = spaces[i].getName();
				}
			}
			Arrays.sort(result, 0, result.length,
					new Comparator() {
				public int compare(Object o1, Object o2) {
					//case insensitive
					return ((String)o1).compareToIgnoreCase((String)o2);
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
		// On a query failure this returns null, not an empty array. If the failure happens after
		// allocation, the result may instead be partly filled.
		return(result);
	}

	/**
	 * Return the Namespace id (integer) for a namespace with the given name
	 * @return -2 if the namespace with the given name is not found,<br>
	 *     otherwise the id of the Namespace with the given name.
	 */
	public static int getNamespaceId(String namespace) {
		Namespace space = getNamespaceByName(namespace);

		// -2 is kept apart from -1, which getBaseSpace and getSubsets use to mean "none" or "all".
		return((space == null)? -2 : space.getId());
	}

	/**
	 * Returns the Namespace object that maps to the given namespace-name
	 */
	public static Namespace getNamespaceByName(String namespace) {
		try {
			return(DTSAppManager.getQuery().getNamespaceQuery().findNamespaceByName(namespace));
		} catch (Exception e) { 
		}
		return(null);
	}

	/**
	 * Returns a name space for the spaceID
	 */
	public static String getNamespaceName(int namespaceId) {
		Namespace space = getNamespaceById(namespaceId);

		// An unknown or negative id gives "", so callers that append "[...]" end up with an empty
		// qualifier.
		return((space == null)? "" : space.getName());
	}

	/*
	  Returns the namespace object for the given namespace ID,
	  or null for a negative ID.
	 */
	public static Namespace getNamespaceById(int namespaceId) {
		// A negative id returns null without querying the server, which lets -1 and -2 serve as
		// sentinels safely.
		if (namespaceId < 0) return(null);

		try {
			return(DTSAppManager.getQuery().getNamespaceQuery().findNamespaceById(namespaceId));
		} catch (Exception e) {
		}
		return(null);
	}


	/**
	 * Function to check if the current spaceID in use is an extension
	 */     
	public static boolean isExtensionNamespace(int namespaceId)  {
		Namespace space = getNamespaceById(namespaceId);

		return(space == null? false : space.getNamespaceType().equals(NamespaceType.ONTYLOG_EXTENSION));
	}


	/**
	 * Function to check if the current spaceID in use is an extension
	 */     
	public static boolean isExtensionNamespace(String namespaceName) {
		Namespace space = getNamespaceByName(namespaceName);

		return(space == null? false : space.getNamespaceType().equals(NamespaceType.ONTYLOG_EXTENSION));
	}

	/**
	 * Function to check if the current spaceID in use is an ontylog namespace
	 */     
	public static boolean isOntylogNamespace(int namespaceId) {
		Namespace space = getNamespaceById(namespaceId);

		return(space == null? false : space.getNamespaceType().equals(NamespaceType.ONTYLOG));
	}

	/**
	 * Function to check if the current spaceID in use is an ontylog namespace
	 */     
	public static boolean isOntylogNamespace(String namespaceName) {
		Namespace space = getNamespaceByName(namespaceName);

		return(space == null? false : space.getNamespaceType().equals(NamespaceType.ONTYLOG));
	}


	public static boolean isLocalNamespace(String namespaceName) {
		Namespace space = getNamespaceByName(namespaceName);

		return((space == null)? false : space.isLocal());
	}

	/**
	 * Function to get the base namespace (used for ontylog & extensions) or
	 *     -1 if there is none
	 */     
	public static int getBaseSpace(int namespaceId) {
		// -1 short-circuits here, although getNamespaceById already returns null for any negative
		// id, which gives -1 too.
		if (namespaceId == -1) return(-1);

		Namespace space = getNamespaceById(namespaceId);

		return((space == null)? -1 : space.getLinkedNamespaceId());
	}

	//////////////////////////////////////////////////////////////////////////
	//
	// Subset stuff
	//

	/**
	 * Get a String[] of all subset names
	 */
	public static String[] getSubsetNames()  {
		// -1 selects every subset in every namespace. See getSubsets.
		return getSubsetNames(-1);
	}

	/**
	 * Get a String[] of all subset names in the given namspace.
	 *   An empty array is returned if there are not subset names in the namespace.
	 */
	public static String[] getSubsetNames(int thisSpaceId ) {
		String[] result = null;

		try {
			Subset[] subsets = getSubsets(thisSpaceId);
			result = new String[subsets.length];
			for (int i=0; i<subsets.length; i++) {
				result[i] = subsets[i].getName();
			}

			// sort the subset names
			Arrays.sort(result, 0, result.length, 
					new Comparator() {
				public int compare(Object o1, Object o2) {
					//case insensitive
					return ((String)o1).compareToIgnoreCase((String)o2);
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
			// Failures give an empty array, so callers such as isValidSubsetName can iterate
			// without a null check.
			result = new String[0];
		}

		return(result);
	}

	public static Subset[] getSubsets(int thisSpaceId ) {
		DataTypeFilter filter;
		try {
			// Any negative id takes the unfiltered findAll path. Only a non-negative id becomes a
			// namespace filter.
			if (thisSpaceId < 0) {
				return(DTSAppManager.getQuery().getSubsetQuery().findAll(SubsetDescriptor.DEFAULT_SUBSET_DESCRIPTOR));				
			} else {
				filter = new DataTypeFilter();
				filter.setNamespaceId(thisSpaceId);
				return(DTSAppManager.getQuery().getSubsetQuery().find(filter, SubsetDescriptor.DEFAULT_SUBSET_DESCRIPTOR));
			}
		} catch (Exception e) {
			LogManager.getLogger("tql").error(e);
			e.printStackTrace();
		}
		// Reached only when the query throws, so the result is never null.
		return(new Subset[0]);
	}

	/**
	 * Function to return the subset id for the subset name.
	 */
	public static int getSubsetId(String the_subset )   {
		try {
			Subset subset = DTSAppManager.getQuery().getSubsetQuery().fetch(the_subset);
			// A missing subset is turned into an exception so that it shares the -1 return and
			// stack trace with query failures.
			if (subset == null) {
				throw new Exception("No such subset '" + the_subset + "'");

			}
			return(subset.getId());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return(-1);
	}

	/**
	 * Retrieve the subset name for the given subset ID
	 */
	public static String getSubsetName(int subsetId) {
		try {
			Subset subset = DTSAppManager.getQuery().getSubsetQuery().fetch(subsetId);
			return(subset.getName());
		} catch (Exception e) {
			System.out.println("TemplatePanel." + "error accessing Subset ID " + subsetId);
			e.printStackTrace();
		}

		// This placeholder is returned on any failure, including a null subset from fetch, which
		// makes getName throw.
		return("*unknown*");
	}

	public static boolean isValidSubsetName(String subset) {
		String[] subsets = getSubsetNames();
		for (int i=0; i<subsets.length; i++) {
			// The match is case-sensitive, even though the list is sorted without regard to case.
			if (subsets[i].equals(subset)) {
				return(true);
			}
		}
		return(false);
	}


	/**
	 * Determine if the given concept is (or not) a member of the given subset (in the given namespace).
	 */
	public static boolean isSubsetMember(String concept, String subset, int namespaceId) {

		String conname = concept;
		if (!concept.endsWith("]")) {
			// if no qualification on given concept, then just qualify with namespace
			conname = concept + "[" + getNamespaceName(namespaceId) + "]";
		}

		DTSObject obj = QualifiedObject.getObjectForName(conname, QualifiedObject.CONCEPT);
		if ( (obj != null) && (obj instanceof DTSConcept) ) {
			return(isSubsetMember((DTSConcept)obj, subset));
		}

		// fall back to looking the unqualified name up in the base namespace
		int bid;
		// The fallback to the base namespace applies only to unqualified names. An explicitly
		// qualified name that misses in its own namespace is reported as not a member.
		if ( ((bid = getBaseSpace(namespaceId)) < 0) || concept.endsWith("]") ) return(false);

		conname = concept + "[" + getNamespaceName(bid) + "]";
		if ( ((obj = QualifiedObject.getObjectForName(conname, QualifiedObject.CONCEPT)) != null) && (obj instanceof DTSConcept) ) {
			return(isSubsetMember((DTSConcept)obj, subset));
		}
		return(false);  
	}


	/**
	 * Determine if the given concept is (or not) a member of the given subset (in the given namespace).
	 * @param concept - the concept object
	 * @param subset - the name of the subset to check for membership in.
	 * @return "true" if, and only if, the concept is a member of the given subset.
	 */
	public static boolean isSubsetMember(DTSConcept concept, String subset) {

		DTSQuery queryMgr  = DTSAppManager.getQuery();

		try {
			Subset[] subsets = queryMgr.getSubsetQuery().fetchConceptSubsets(concept.getId() , concept.getNamespaceId());
			for (int i=0; i<subsets.length; i++) {
				// Membership is decided by exact, case-sensitive name equality.
				if (subsets[i].getName().equals(subset)) {
					return(true);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return(false);
	}

	//////////////////////////////////////////////////////////////////////////
	//
	// Misc stuff
	//
	static String updateValue(String sval) {		
		// Each token is replaced only when present, so the date, time and user lookups run only
		// when needed. The order is D, then T, then U.
		if (sval.indexOf("@D")>=0) {
			sval = replace(sval, "@D", getCurrentDate());
		}
		if (sval.indexOf("@T")>=0) {
			sval = replace(sval, "@T", getCurrentTime());
		}
		if (sval.indexOf("@U")>=0) {
			sval = replace(sval, "@U", getUserId());
		}
		return(sval);
	}


	/**
	 * Replace all occurrences of the string <code>code</code> with the string <code>value</code> in the string <code>text</code>
	 * and return the new string.
	 * If the string <code>code</code> cannot be found then return the original string.
	 */
	static String replace(String text, String code, String value) {
		// When the code is absent, the original instance is returned unchanged.
		if (text.indexOf(code)<0) return(text);

		String res = "";
		int i = 0, j;
		// Restarting each search just past the match, not one character after it, means a
		// replacement value that contains the code is never rescanned. An empty code would never
		// advance the index, so callers must not pass one.
		while ( (j = text.indexOf(code, i)) >= 0) {
			res = res + text.substring(i, j) + value;
			i = j + code.length();
		}

		// Appends whatever follows the last match. Example: replace("a@Db@D", "@D", "x") gives
		// "axbx".
		res = res + text.substring(i, text.length());
		return(res);
	}

	/**
	 * Returns the string of the current system date
	 */
	private static String getCurrentDate() {
		// The SHORT style uses the default locale, so the text format depends on the machine
		// running this.
		return(DateFormat.getDateInstance(DateFormat.SHORT).format(new Date()));
	}

	/**
	 * Returns the string of the current system time
	 */
	private static String getCurrentTime() {
		return(DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date()));
	}

	/**
	 * Returns the ontylog user id
	 */
	private static String getUserId() {
		return(DTSAppManager.getUser());
	}
}
