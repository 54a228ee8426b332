/*
 * Static helpers that query DTS through DTSAppManager's query manager for the namespace and
 * attribute-type data the wizard panels use. Lookups go by namespace name or id and catch their
 * own exceptions, printing the stack trace and returning a fallback (-2 or -1 ids, null or empty
 * names, false), so callers test those values instead of catching. getAttributeTypes turns a
 * ModType and a namespace name into sorted display strings of the form Name[Namespace].
 * getNamespaceFromName, getObjectSpace and getObjectName take those strings apart again.
 */
package com.eltelor.modules.dts.editor.excelwizard;

import com.eltelor.beans.dts.plugin.DTSAppManager;
import com.eltelor.dts.client.DTSQuery;
import com.eltelor.dts.client.common.DTSObject;
import com.eltelor.dts.client.namespace.Namespace;
import com.eltelor.dts.client.namespace.NamespaceType;

import java.net.URL;
import java.util.Arrays;
import java.util.Comparator;

import javax.swing.ImageIcon;

import org.apache.log4j.Category;

public class ExcelWizardDTSUtils {

	public static ImageIcon getIcon(Object obj, String imagename) {
		try {
			// The resource path is resolved relative to the package of obj's runtime class, so a
			// bare file name must sit beside that class; a missing resource gives null.
			URL imageURL = obj.getClass().getResource(imagename);
			if (imageURL == null)
				return null;
			else
				return new ImageIcon(imageURL);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
/**
 * Return an array of namespace names from DTS.  Sorted alphabetically.
 */
	static String[] getNamespaceNames() {
		String[] names = null;
		DTSQuery queryMgr  = DTSAppManager.getQuery();
		try {
			Namespace[] spaces = queryMgr.getNamespaceQuery().getNamespaces();
			names = new String[spaces.length];
			for (int i=0; i<spaces.length; i++) {
				names[i] = spaces[i].getName();
			}
			Arrays.sort(names,0,names.length,new Comparator<String>() {
				public int compare(String a, String b) {
					return a.compareToIgnoreCase(b);
				}			
			});
			return names;
		} catch(Exception e) {
			e.printStackTrace();
		}
		return names;
	}
	/**
	 * Return array of namespaces from DTS
	 */
	public static Namespace[] getNamespaces() {
		try {
			return DTSAppManager.getQuery().getNamespaceQuery().getNamespaces();
		} catch(Exception e) {
			e.printStackTrace();
		}
		return new Namespace[0];
	}
/**
 * Get namespaceId given namespace name.
 */
	public static int getNamespaceId(String namespace) {
		try {
			return DTSAppManager.getQuery().getNamespaceQuery().findNamespaceByName(namespace).getId();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// -2 marks a failed lookup such as an unknown name; getAttributeTypes treats any negative
		// id as a request for all namespaces.
		return -2;
	}
	/**
	 * True only for the ONTYLOG and ONTYLOG_EXTENSION namespace types; an unknown name or a failed
	 * query gives false.
	 */
	public static boolean isOntylogNamespace(String namespace) {
		try {
			NamespaceType type = DTSAppManager.getQuery().getNamespaceQuery().findNamespaceByName(namespace).getNamespaceType();
			if (type.equals(NamespaceType.ONTYLOG) ||
				type.equals(NamespaceType.ONTYLOG_EXTENSION)) return true;
			return false;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	/**
	 * Returns the linked namespace id, or -1 when the lookup fails. A negative result makes
	 * getBaseName return an empty string and makes resolveOntylogNamespace keep the original id.
	 */
	public static int getBaseId(String namespace) {
		try {
			return DTSAppManager.getQuery().getNamespaceQuery().findNamespaceByName(namespace).getLinkedNamespaceId();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return -1;
	}
	public static String getBaseName(String namespace) {
		int bid = getBaseId(namespace);
		return bid < 0 ? "" : getNamespaceName(bid);
	}
/**
 * Get namespace name given id.
 */
	public static String getNamespaceName(int id) {
		try {
			return DTSAppManager.getQuery().getNamespaceQuery().findNamespaceById(id).getName();
		} catch (Exception e) {
			Category.getInstance("importwizard").error(e);
			e.printStackTrace();
		}
		return null;
	}
	public static String getNamespaceCode(int id) {
		try {
			return DTSAppManager.getQuery().getNamespaceQuery().findNamespaceById(id).getCode();
		} catch (Exception e) {
			Category.getInstance("importwizard").error(e);
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Takes the text inside the last bracket pair, matching nested brackets by counting from the
	 * end. For foo[g[sd]sd] the count goes 1, 2, back to 1 at the inner [, and to 0 at the [ at
	 * index 3, giving g[sd]sd. Names not ending in ] give null. If the brackets never balance, the
	 * loop runs out at -1 and all but the final ] is returned.
	 */
	public static String getNamespaceFromName(String name) {
		if (!name.endsWith("]")) return null;
		int i = name.length();
		int cnt = 0;
		while (--i >= 0) {
			if (name.charAt(i) == ']') cnt++;
			else if (name.charAt(i) == '[') {
				if (--cnt == 0) break;
			}
		}
		return name.substring(i+1,name.length()-1);
	}
/**
 * Return array of attribute type names for ModType type, for namespace space.
 * If an error occurs while fetching types, return a single-element array with a string identifying the error.
 */
	static String[] getAttributeTypes(ExportField.ModType type,String space) {
		String[] array = new String[0];
		DTSObject[] objs;
		DTSQuery queryMgr  = DTSAppManager.getQuery();
		// An empty namespace name, or one whose id lookup fails and returns -2, selects the getAll
		// queries that span every namespace.
		int id = space.equals("") ? -1 : getNamespaceId(space);
		try {
			switch(type) {
				case SYNONYM:
					if (id < 0) {
						objs = queryMgr.getAssociationQuery().getAllSynonymTypes();
					}
					else objs = queryMgr.getAssociationQuery().getSynonymTypes(id);
					array = saveNames("Synonym",objs,space,false,false);
					break;
				case PROPERTY:
					if (id < 0) {
						objs = queryMgr.getSearchQuery().getAllConceptPropertyTypes();
					}
					else objs = queryMgr.getNavQuery().getConceptPropertyTypes(id);
					array = saveNames("Property",objs,space,false,false);
					break;
				case ASSOCIATION:
					if (id < 0) {
						objs = queryMgr.getAssociationQuery().getAllConceptAssociationTypes();
					}
					else objs = queryMgr.getAssociationQuery().getConceptAssociationTypes(id);
					array = saveNames("Association",objs,space,false,false);
					break;
				case INV_ASSOCIATION:
					if (id < 0) {
						objs = queryMgr.getAssociationQuery().getAllConceptAssociationTypes();
					}
					else objs = queryMgr.getAssociationQuery().getConceptAssociationTypes(id);
					// Inverse entries get the [Inv] prefix, which getObjectName strips again while
					// sorting.
					array = saveNames("Inverse Association",objs,space,true,false);
					break;
				case ROLE: case DEF_ROLE: // roles and defining roles share the same role types
					if (id < 0) {
						objs = queryMgr.getOntylogConceptQuery().getAllRoleTypes();
					}
					else {
						// Role types are fetched for the linked namespace id when getBaseId gives
						// a non-negative one, otherwise for the namespace itself.
						id = resolveOntylogNamespace(space,id);
						objs = queryMgr.getOntylogConceptQuery().getRoleTypes(id);
					}
					array = saveNames(type.equals(ExportField.ModType.DEF_ROLE) ? "Def. Role" : "Role",objs,space,false,false);
					break;
				case INV_ROLE:
					if (id < 0) {
						objs = queryMgr.getOntylogConceptQuery().getAllRoleTypes();
					}
					else {
						id = resolveOntylogNamespace(space,id);
						objs = queryMgr.getOntylogConceptQuery().getRoleTypes(id);
					}
					array = saveNames("Inverse Role",objs,space,true,false);
					break;
				case PROP_QUALIFIER:
					if (id < 0) {
						objs = queryMgr.getAssociationQuery().getAllConceptPropertyQualifierTypes();
					}
					else objs = queryMgr.getAssociationQuery().getConceptPropertyQualifierTypes(id);
					array = saveNames("Property Qualifier",objs,space,false,false);
					break;
				case ASSN_QUALIFIER:
					if (id < 0) {
						objs = queryMgr.getAssociationQuery().getAllConceptAssociationQualifierTypes();
					}
					else objs = queryMgr.getAssociationQuery().getConceptAssociationQualifierTypes(id);
					array = saveNames("Association Qualifier",objs,space,false,false);
					break;
			}
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("ExcelWizard.error retrieving attribute list.");
			array = new String[1];
			array[0] = "Attribute Type Error";
		}
		return array;
	}
	private static int resolveOntylogNamespace(String space,int id) {
		int bid = getBaseId(space);
		return bid < 0 ? id : bid;
	}
/**
 * Build attribute array as 'Name[Namespace]' and sort it.
 */
	private static String[] saveNames(final String label,DTSObject[] objs,String space,boolean isInv,boolean isDef) {
		// Each type's own namespace is looked up, so with an empty space the list mixes
		// namespaces; a failed name lookup yields the suffix [null].
		String[] array = new String[objs.length];
		for (int i=0; i<objs.length; i++) {
			String ns = "["+getNamespaceName(objs[i].getNamespaceId())+"]";
			array[i] = (isDef ? ExportField.DEFINING_PREFIX : "")+(isInv ? "[Inv]" : "")+objs[i].getName()+ns;
		}

		// Entries are sorted first by the bracketed namespace, then by name without any [Inv]
		// prefix, both ignoring case. For example, Zeta[A], [Inv]beta[A] and alpha[B] sort as
		// [Inv]beta[A], Zeta[A], alpha[B].
		Arrays.sort(array,0,array.length,new Comparator<String>() {
			public int compare(String a, String b) {
				int c;
				if ((c=getObjectSpace(a).compareToIgnoreCase(getObjectSpace(b))) == 0) {
					c = getObjectName(a).compareToIgnoreCase(getObjectName(b));
				}
				return c;
			}			
		});
		return array;
	}
/**
 * Extract namespace from attribute type names.
 */
	private static String getObjectSpace(String name) {
		// Walks left from the final ] with a depth counter, so nested brackets stay inside the
		// result: Role[Base] gives Base, and a[b[c]] gives b[c]. A name without a trailing ] is
		// returned whole.
		if (!name.endsWith("]")) return name;
		int depth = 1;
		int ptr = name.length()-1;
		while (depth > 0) {
			ptr--;
			if (name.charAt(ptr) == ']') depth++;
			if (name.charAt(ptr) == '[') depth--;
		}
		return name.substring(ptr+1,name.length()-1);
	}
/**
 * Get the attribute name.  Some attributes are prefixed with '[Inv]'.
 */
	private static String getObjectName(String name) {
		return name.substring(name.startsWith("[Inv]") ? "[Inv]".length() : 0);
	}
	/**
	 * Prints abc, gh[] and g[sd]sd, one extraction per line.
	 */
	public static void main(String[] args) {
		System.out.println(getNamespaceFromName("foo[abc]"));
		System.out.println(getNamespaceFromName("foo[gh[]]"));
		System.out.println(getNamespaceFromName("foo[g[sd]sd]"));
	}
}
