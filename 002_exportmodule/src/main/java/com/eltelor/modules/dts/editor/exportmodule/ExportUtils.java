package com.eltelor.modules.dts.editor.exportmodule;

import com.eltelor.beans.dts.plugin.DTSAppManager;
import com.eltelor.dts.client.DTSQuery;
import com.eltelor.dts.client.attribute.DTSRoleType;
import com.eltelor.dts.client.common.DTSObject;
import com.eltelor.dts.client.namespace.Namespace;
import com.eltelor.dts.client.namespace.NamespaceType;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;

 /**
 * Some utility methods.
 */

 public class ExportUtils {

    /**
     * Returns the names of all namespaces, sorted ignoring case. Returns null if the query fails,
     * so callers must check.
     */
    static String[] getNamespaceNames() {
	String[] names = null;
	DTSQuery queryMgr = DTSAppManager.getQuery();
        
	try {
	    Namespace[] spaces = queryMgr.getNamespaceQuery().getNamespaces();
	    names = new String[spaces.length];
	    for (int i=0; i < spaces.length; i++) {
		names[i] = spaces[i].getName();
	    }

	    Arrays.sort(names, 0, names.length, 
		new Comparator<String>() {
		    public int compare(String a, String b) {
			return a.compareToIgnoreCase(b);
		    }
		});

	} catch (Exception e) {
	    e.printStackTrace();
	}
	
	return names;
    }

    /**
     * Get a list of all namespaces.
     */
    public static Namespace[] getNamespaces() {
	try {
	    return DTSAppManager.getQuery().getNamespaceQuery().getNamespaces();
	} catch (Exception e) {
	    e.printStackTrace();
	    // A failure yields an empty array, never null.
	    return new Namespace[0];
	}
    }

    /**
     * Get the namespace id given the namepsace name.
     */
    public static int getNamespaceId(String ns) {
	try {
	    return DTSAppManager.getQuery().getNamespaceQuery().
		findNamespaceByName(ns).getId();
	} catch (Exception e) {
	    e.printStackTrace();
	    // Returns -2 on any exception.
	    return -2;
	}
    }

    /**
     * Determine if the namespace is of type ONTYLOG.
     */
    public static boolean isOntylogNamespace(String ns) {
	try {
	    NamespaceType type = DTSAppManager.getQuery().getNamespaceQuery().
		findNamespaceByName(ns).getNamespaceType();

	    if (type.equals(NamespaceType.ONTYLOG) || 
		       type.equals(NamespaceType.ONTYLOG_EXTENSION)) {
		return true;
	    }

	} catch (Exception e) {
	    e.printStackTrace();
	}
	
	// Returns false on any failure, so a namespace that cannot be looked up counts as non-Ontylog.
	return false;
    }
    
    /**
     * Get the id of the linked ONTYLOG namespace.
     */
    public static int getBaseId(String ns) {
	try {
	    return DTSAppManager.getQuery().getNamespaceQuery().
		findNamespaceByName(ns).getLinkedNamespaceId();
	} catch (Exception e) {
	    e.printStackTrace();
	    // Returns -1 on failure. getBaseName and resolveOntylogNamespace treat any negative id as
	    // having no base.
	    return -1;
	}
    }

    /**
     * Get the name of the linked ONTYLOG namespace.
     */    
    public static String getBaseName(String ns) {
	int bid = getBaseId(ns);
	// Returns an empty string when there is no base. It can still be null if the name lookup by id
	// fails.
	return (bid < 0 ? "" : getNamespaceName(bid));
    }

    /**
     * Get a namespace name from its id.
     */
    public static String getNamespaceName(int id) {
	try {
	    return DTSAppManager.getQuery().getNamespaceQuery().
		findNamespaceById(id).getName();
	} catch (Exception e) {
	    e.printStackTrace();
	    return null;
	}
    }

    /**
     * Get a namespace code from its id.
     */
    public static String getNamespaceCode(int id) {
	try {
	    return DTSAppManager.getQuery().getNamespaceQuery().
		findNamespaceById(id).getCode();
	} catch (Exception e) {
	    e.printStackTrace();
	    return null;
	}
    }

    /**
     * Clip the namespace name if in the format:
     * objectname[namespace]
     */    
    public static String getNamespaceFromName(String oname) {
	// Returns null unless the name ends with ']'. It scans backward, matching nested brackets, so
	// "Foo [bar[x]]" gives "bar[x]". If no matching '[' is found, everything but the final ']' is
	// returned.
	if (!oname.endsWith("]")) {
	    return null;
        }
	
	int i = oname.length(), cnt=0;
	while(--i >= 0) {
	    if (oname.charAt(i) == ']') {
		cnt++;
	    } else if (oname.charAt(i) == '[')
		if (--cnt == 0) {
		    break;
		}
	}
	
	return oname.substring(i+1, oname.length()-1);
    }

    /**
     * Get the possible attribute field for the given type.
     *
     * @param type	the attribute type
     * @return		an array of field names
     */
    static String[] getAttributeTypes(ExportField.FieldType type) {	
	// Types not listed in the switch give an empty array. A query error gives one placeholder
	// entry instead.
	String[] array = new String[0];
	DTSQuery queryMgr = DTSAppManager.getQuery();
        
	try {
	    switch (type) {
	        case SYNONYM:
		    array = saveNames("Synonym",
			queryMgr.getAssociationQuery().getAllSynonymTypes(),
			false, false);
		    break;

	    	case PROPERTY:
		    array = saveNames("Property",
			queryMgr.getSearchQuery().getAllConceptPropertyTypes(),
			false, false);
		    break;

	    	case ASSOCIATION:
		    array = saveNames("Association",
			queryMgr.getAssociationQuery().getAllConceptAssociationTypes(),
			false, false);
		    break;

	    	case INV_ASSOCIATION:
		    array = saveNames("Inverse Association",
			queryMgr.getAssociationQuery().getAllConceptAssociationTypes(),
			true, false);
		    break;

	    	case ROLE:
	    	case DEF_ROLE:
		    DTSRoleType[] allRoleTypes = queryMgr.getOntylogConceptQuery().getAllRoleTypes();
		    // ROLE and DEF_ROLE draw on the same role types and differ only in the label.
		    array = saveNames(type.equals(ExportField.FieldType.DEF_ROLE) ? "Def. Role" : "Role", allRoleTypes, false, false);
		    break;

	    	case INV_ROLE:
		    array = saveNames("Inverse Role",
			queryMgr.getOntylogConceptQuery().getAllRoleTypes(),
			true, false);
		    break;

	    	case PROP_QUALIFIER:
		    array = saveNames("Property Qualifier",
			queryMgr.getAssociationQuery().getAllConceptPropertyQualifierTypes(),
			false, false);
		    break;

	    	case ASSN_QUALIFIER:
		    array = saveNames("Association Qualifier",
			queryMgr.getAssociationQuery().getAllConceptAssociationQualifierTypes(),
			false, false);
		    break;

	    	default:
		    break;
	    }
	} catch (Exception e) {
	    e.printStackTrace();
	    System.out.println("ExportModule.error retrieving attribute list.");
	    
	    array = new String[1];
	    array[0] = "Attribute Type Error";
	}

	return array;
    }

    /* Returns the base the ontylog namespace id. */
    private static int resolveOntylogNamespace(String ns, int nid) {
	// Falls back to nid when ns has no linked base or the lookup fails.
	int bid = getBaseId(ns);
	return (bid < 0 ? nid : bid);
    }

    /**
     * Save the list of names to an sorted array.
     *
     * @param label the type of objects
     * @param objs  the list of DTSObjects
     * @return	    the array
     */
    private static String[] saveNames(String label, DTSObject[] objs, boolean isInv, boolean isDef) {
	// The set removes duplicate names. Sorting ignores case, and because the sort is stable, names
	// differing only in case keep their set iteration order.
	HashSet<String> set = new HashSet<String>();
	for (int i=0; i < objs.length; i++) {
	    set.add( (isInv ? "[Inv]" : "") + objs[i].getName());
	}
	
	// sort the names
	String[] array = new String[set.size()];
	int n = 0;
	Iterator<String> iter = set.iterator();
	while (iter.hasNext())
	    array[n++] = iter.next();
	
	Arrays.sort(array, 0, array.length, 
	    new Comparator<String>() {
		public int compare(String a, String b) {
		    return a.compareToIgnoreCase(b);
		}
	    });

	return array;
    }
    
    /**
     * Clip to the namespace name if in the format:
     * objectname[namespace]
     */
    private static String getObjectSpace(String oname) {
        if (!oname.endsWith("]"))
	    return oname;
        
	// The name must contain a '[' that matches the final ']'. Otherwise the scan runs past index 0
	// and throws. For example, "a[b]" gives "b".
	int depth=1, ptr = oname.length()-1;
	while (depth > 0) {
	    if (oname.charAt(--ptr) == ']')
		depth++;
	    if (oname.charAt(ptr) == '[')
		depth--;
	}

	return oname.substring(ptr+1, oname.length()-1);
    }
    
    /**
     * Clip to the name in the format:
     * objectname[namespace]
     */    
    private static String getObjectName(String oname) {
	// Strips a leading "[Inv]" marker of the kind saveNames adds.
	return oname.substring(oname.startsWith("[Inv]") ? "[Inv]".length() : 0);
    }
}
