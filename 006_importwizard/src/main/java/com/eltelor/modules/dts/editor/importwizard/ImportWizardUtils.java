package com.eltelor.modules.dts.editor.importwizard;

import com.eltelor.beans.dts.plugin.DTSAppManager;
import com.eltelor.dts.client.DTSQuery;
import com.eltelor.dts.client.attribute.RoleModifier;
import com.eltelor.dts.client.common.DTSObject;
import com.eltelor.dts.client.namespace.Authority;
import com.eltelor.dts.client.namespace.AuthorityAttributeSetDescriptor;
import com.eltelor.dts.client.namespace.ContentVersion;
import com.eltelor.dts.client.namespace.Namespace;
import com.eltelor.dts.client.namespace.NamespaceType;
import com.eltelor.dts.common.subset.Subset;
import com.eltelor.dts.common.subset.SubsetDescriptor;
import com.eltelor.dtsserver.types.TAdminPermission;
import com.eltelor.dtsserver.types.TSubsetExpression;
import com.eltelor.modules.dts.editor.importwizard.beans.ImportField;
import com.eltelor.modules.dts.editor.importwizard.beans.Terminology;
import com.eltelor.modules.dts.editor.importwizard.dtsimport.DTSImportException;

import java.io.File;
import java.net.URL;
import java.util.Arrays;
import java.util.Comparator;

import javax.swing.ImageIcon;

import org.apache.logging.log4j.LogManager;

/**
 * Utility helper methods for the Import Wizard. These are standalone methods
 * that have no 'context' so they are better organized in this class vs.
 * individual beans.
 */
public class ImportWizardUtils {
	/**
	 * The two kinds of XML import file. getXMLFileType maps a Terminology bean's type text onto
	 * one of these.
	 */
	enum XMLFileType { NAMESPACE, SUBSET }
	
	private static final String XML_NAMESPACE_STRING = "namespace";
	private static final String XML_CONCEPTS_STRING  = "concepts";
	private static final String XML_SUBSET_STRING    = "subset";
	
	private static final String[] MODIFIERS = {RoleModifier.SOME.toString(), RoleModifier.ALL.toString()};

	/**
	 * Gets an image icon from a resource relative to the given object's class.
	 * 
	 * @param obj
	 * @param imagename name of image to get as an icon (must not be null)
	 * @return the ImageIcon (or null if an error occured)
	 */
	public static ImageIcon getImportWizardIcon(Object obj, String imagename) {
		try {
			URL imageURL = obj.getClass().getResource(imagename);
			if (imageURL == null)
				return null;
			return new ImageIcon(imageURL);
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Gets the supported file encodings.
	 */
	static String[] getFileEncodings() {
		String[] encodings = {"8859_1", "UTF8"};
		return encodings;
	}
	
	/**
	 * Method used to determine if file exists on the file system.
	 * 
	 * @param filen - the file name
	 */
	public static boolean fileExists(String filen) {
		File file = new File(filen);
		return file.exists();
	}
	
	/**
	 * Get the file extension of a file.
	 * 
	 * @param filen - the file name
	 */
	public static String getFileExtension(String filen) {
		// Only the last path component is searched for a dot, so a dot in a directory name is
		// ignored. With "/" as the separator, "a.b/data.TXT" gives "txt" and "a.b/data" gives "".
		int i = filen.lastIndexOf(File.separator);
		String name = filen.substring(i + 1);
		
	    i = name.lastIndexOf('.');
	    // i > 0 rejects names that start with the dot, such as ".log". i < length-1 rejects names
	    // that end with it, such as "data.". Both give "".
	    if (i > 0 &&  i < name.length() - 1) 
	      return name.substring(i + 1).toLowerCase();
	    return "";
    }
	
	/**
	 * Returns a list of only WRITABLE DTS namespace names.
	 */
	public static String[] getWritableNamespaceNames() {
		return getNamespaceNames(true);
	}
	
	/**
	 * Returns a list of only OntyLog Namespaces.
	 * @return a String array containing OntyLog Namespace names.
	 */
	public static String[] getOntylogNamespaceNames() {
		return getNamespaceNames(NamespaceType.ONTYLOG);
	}
	
	/**
	 * Returns a list of all DTS namespace names.
	 */
	public static String[] getNamespaceNames() {
		return getNamespaceNames(false);
	}
	
	/**
	 * Returns a list of DTS namespace names, depending on the writable flag.
	 * 
	 * @param writableOnly -
	 */
	private static String[] getNamespaceNames(boolean writableOnly) {
		// Stays null if the namespace query throws, so callers get null rather than an empty array
		// on failure.
		String[] names = null;
		DTSQuery queryMgr = DTSAppManager.getQuery();
		try {
			Namespace[] spaces = queryMgr.getNamespaceQuery().getNamespaces();
			
			// The first pass counts matches so the second pass can fill an exactly sized array.
			int n = 0;
			for (int i=0; i<spaces.length; i++) {
				if (!writableOnly || spaces[i].isWritable()) n++;
			}
			
			names = new String[n];
			n = 0;
			for (int i=0; i<spaces.length; i++) {
				if (!writableOnly || spaces[i].isWritable()) names[n++] = spaces[i].getName();
			}
			
			// alphabetize the names
			Arrays.sort(names, 0, names.length, new Comparator<String>() {
				// Case-insensitive order. Arrays.sort on objects is stable, so names differing
				// only in case keep their server order.
				@Override
				public int compare(String str1, String str2) {
					return str1.compareToIgnoreCase(str2);
				}
			});
			
		} catch (Exception e) {
			LogManager.getLogger("importwizard").error(e);
			e.printStackTrace();
		}
		return names;
	}
	
	/**
	 * Returns a sorted list of the names of all Namespaces of the given type.
	 * 
	 * @param type - the namespace type
	 */
	private static String[] getNamespaceNames(NamespaceType type) {
		// Null on failure, as in the writable-flag overload.
		String[] names = null;
		DTSQuery queryMgr = DTSAppManager.getQuery();
		try {
			Namespace[] spaces = queryMgr.getNamespaceQuery().getNamespaces();
			
			int n = 0;
			for (int i=0; i<spaces.length; i++) {
				// Compares against the exact type only, so an ONTYLOG request does not include
				// ONTYLOG_EXTENSION namespaces, unlike isOntylog.
				if (spaces[i].getNamespaceType() == type) n++;
			}
			
			names = new String[n];
			n = 0;
			for (int i=0; i<spaces.length; i++) {
				if (spaces[i].getNamespaceType() == type) names[n++] = spaces[i].getName();
			}
			
			Arrays.sort(names, 0, names.length, new Comparator<String>() {
				@Override
				public int compare(String str1, String str2) {
					return str1.compareToIgnoreCase(str2);
				}
			});
			
		} catch (Exception ex) {
			LogManager.getLogger("importwizard").error(ex);
			ex.printStackTrace();
		}
		return names;
	}
	
	/**
	 * Get all DTS namespaces (based on user permission in the DTS Editor).
	 */
	public static Namespace[] getNamespaces() {
		// On failure this returns an empty array, never null.
		Namespace[] spaces = null;
		try {
			spaces = DTSAppManager.getQuery().getNamespaceQuery().getNamespaces();
		} catch (Exception e) {
			LogManager.getLogger("importwizard").error(e);
			e.printStackTrace();
			spaces = new Namespace[0];
		}
		return spaces;
	}
	
	/**
	 * Get a Namespace, given the name of the Namespace.
	 * 
	 * @param name - the name of the Namespace
	 */
	public static Namespace getNamespace(String name) {
		// Returns null when the lookup throws. The error is printed but not logged.
		Namespace namespace = null;
		try {
			DTSQuery queryMgr = DTSAppManager.getQuery();
			namespace = queryMgr.getNamespaceQuery().findNamespaceByName(name);
		} catch (Exception e) {
			e.printStackTrace();
			namespace = null;
		}
		return namespace;
	}
	
	/**
	 * Retrieves the namespace id for the given <code>namespace</code>.
	 * 
	 * @param namespace -
	 */
	public static int getNamespaceId(String namespace) {
		// Stays -2 if the lookup or getId throws. getBaseId uses -1 for the same case.
		int nsid = -2;
		try {
			Namespace space = DTSAppManager.getQuery().getNamespaceQuery().findNamespaceByName(namespace);
			nsid = space.getId();
		} catch (Exception ex) {
			LogManager.getLogger("importwizard").error(ex);
			ex.printStackTrace();
		}
		return nsid;
	}
	
	/**
	 * Is this an OntyLog namespace?
	 * 
	 * @param namespace -
	 * @return boolean
	 */
	public static boolean isOntylog(String namespace) {
		// False both for non-OntyLog namespaces and when the lookup throws.
		boolean ontylog = false;
		try {
			NamespaceType type = DTSAppManager.getQuery().getNamespaceQuery().findNamespaceByName(namespace).getNamespaceType();
			// Base OntyLog and OntyLog extension namespaces both count.
			ontylog = (type == NamespaceType.ONTYLOG || type == NamespaceType.ONTYLOG_EXTENSION);
		} catch (Exception ex) {
			LogManager.getLogger("importwizard").error(ex);
			ex.printStackTrace();
		}
		return ontylog;
	}
	
	/**
	 * Retrieves the base namespace id for the namespace specified by <code>namespace</code>.
	 * 
	 * @param namespace -
	 */
	public static int getBaseId(String namespace) {
		// Stays -1 on failure. getBaseName treats any negative id as "no base".
		int nsid = -1;
		try {
			Namespace newspace = DTSAppManager.getQuery().getNamespaceQuery().findNamespaceByName(namespace);
			nsid = newspace.getLinkedNamespaceId();
		} catch (Exception ex) {
			LogManager.getLogger("importwizard").error(ex);
			ex.printStackTrace();
		}
		return nsid;
	}
	
	/**
	 * Retrieves the base namespace name for the namespace
	 * specified in <code>namespace</code>.
	 * 
	 * @param namespace -
	 */
	public static String getBaseName(String namespace) {
		int bid = getBaseId(namespace);
		// An empty string means no base namespace. getNamespaceName itself returns null if the id
		// lookup throws.
		return bid < 0 ? "" : getNamespaceName(bid);
	}
	
	/**
	 * Method to retrieve the name of the namespace used by the DTS Editor.
	 * 
	 * @param id - the namespace id
	 * @return the namespace name
	 */
	public static String getNamespaceName(int id) {
		// Stays null if the lookup throws.
		String name = null;
		try {
			DTSQuery queryMgr = DTSAppManager.getQuery();
			name = queryMgr.getNamespaceQuery().findNamespaceById(id).getName();
		} catch (Exception ex) {
			LogManager.getLogger("importwizard").error(ex);
			ex.printStackTrace();
		}
		return name;
	}
	
	/**
	 * Given <code>id</code>, method to retrieve the unique namespace code.
	 * 
	 * @param id - the id for the namespace
	 * @return code
	 */
	public static String getNamespaceCode(int id) {
		String code = null;
		try {
			DTSQuery queryMgr = DTSAppManager.getQuery();
			code = queryMgr.getNamespaceQuery().findNamespaceById(id).getCode();
		} catch (Exception ex) {
			LogManager.getLogger("importwizard").error(ex);
			ex.printStackTrace();
		}
		return code;
	}
	
	/**
	 * Retrieves and returns all versions for namespace id <code>id</code>.
	 * 
	 * @param id - id for the namespace
	 * @return array of versions
	 */
	public static ContentVersion[] getNamespaceVersions(int id) {
		// Null on failure, not an empty array.
		ContentVersion[] versions = null;
		try {
			versions = DTSAppManager.getQuery().getNamespaceQuery().getVersions(id);
		} catch (Exception ex) {
			LogManager.getLogger("importwizard").error(ex);
			ex.printStackTrace();
		}
		return versions;
	}
	
	/**
	 * Does the current user have Namespace administration privileges?
	 * @return boolean
	 */
	public static boolean hasNamespaceAdminPermission() {
		return DTSAppManager.getQuery().getDTSCommonQuery().getAdminPermission(TAdminPermission.NAMESPACE_ADMIN);
	}
	
	/**
	 * Returns the names of all <b>WRITABLE</b> subsets.
	 */
	public static String[] getWritableSubsetNames() {
		return getSubsetNames(true);
	}
	
	/**
	 * Returns the names of all existing subsets.
	 */
	public static String[] getSubsetNames() {
		return getSubsetNames(false);
	}
	
	/**
	 * Returns a list of DTS subset names, depending on the writable flag.
	 * 
	 * @param writableOnly -
	 */
	private static String[] getSubsetNames(boolean writableOnly) {
		// Same two-pass count-then-fill as the namespace lists. Stays null if the subset query
		// throws.
		String[] names = null;
		DTSQuery queryMgr = DTSAppManager.getQuery();
		try {
			Subset[] subsets = queryMgr.getSubsetQuery().findAll(SubsetDescriptor.DEFAULT_SUBSET_DESCRIPTOR);
			
			int n = 0;
			for (int i=0; i<subsets.length; i++) {
				if (!writableOnly || subsets[i].isWritable()) n++;
			}
			
			names = new String[n];
			n = 0;
			for (int i=0; i<subsets.length; i++) {
				if (!writableOnly || subsets[i].isWritable()) names[n++] = subsets[i].getName();
			}
				
			Arrays.sort(names, 0, names.length, new Comparator<String>() {
				@Override
				public int compare(String str1, String str2) {
					return str1.compareToIgnoreCase(str2);
				}
			});
			
		} catch (Exception e) {
			LogManager.getLogger("importwizard").error(e);
			e.printStackTrace();
		}
		return names;
	}
	
	/**
	 * Get a Subset, given the name of the subset.
	 * 
	 * @param name - the name of the Subset
	 */
	public static Subset getSubset(String name) {
		// Returns null when the fetch throws. The error is printed but not logged.
		Subset subset = null;
		try {
			DTSQuery queryMgr = DTSAppManager.getQuery();
			subset = queryMgr.getSubsetQuery().fetch(name);
		} catch (Exception e) {
			e.printStackTrace();
			subset = null;
		}
		return subset;
	}
	
	/**
	 * Returns all available subsets.
	 */
	public static Subset[] getSubsets() {
		// On failure this returns an empty array, never null.
		Subset[] subsets = null;
		try {
			DTSQuery queryMgr = DTSAppManager.getQuery();
			subsets = queryMgr.getSubsetQuery().findAll(SubsetDescriptor.DEFAULT_SUBSET_DESCRIPTOR);
		} catch (Exception ex) {
			LogManager.getLogger("importwizard").error(ex);
			ex.printStackTrace();
			subsets = new Subset[0];
		}
		return subsets;
	}
	
	/**
	 * Sets a <code>TSubsetExpression</code> to the subset. Throws an error if a problem occurred.
	 * 
	 * @param subset -
	 * @param expression -
	 */
	public static void setSubsetExpression(Subset subset, TSubsetExpression expression) throws DTSImportException {
		// The caught exception is printed but not chained. The thrown DTSImportException carries
		// only a message naming the subset.
		try {
			DTSAppManager.getQuery().getSubsetQuery().saveSubsetExpression(subset.getId(), expression);
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new DTSImportException("Error saving expression on Subset '" + subset.getName() + "'.");
		}
	}
	
	/**
	 * Sets the given String <code>expression</code> to the subset. Throws an error if a problem occurred.
	 * 
	 * @param subset -
	 * @param expression -
	 */
	public static void setSubsetExpression(Subset subset, String expression) throws DTSImportException {
		// The expression text is parsed into the subset first. A parse failure throws before
		// anything is saved to the server.
		try {
			subset.setExpression(expression);
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new DTSImportException("Error setting expression on Subset '" + subset.getName() + "'. Invalid expression.");
		}
		// Saves the expression object produced by setExpression above. A save failure throws its
		// own DTSImportException with the "saving" message.
		setSubsetExpression(subset, subset.getExpressionObject());
	}
	
	/**
	 * Builds the subset and throws an error if it fails.
	 * 
	 * @param subset -
	 */
	public static void buildSubset(Subset subset) throws DTSImportException {
		try {
			// A false result is turned into an exception, so a refused build and a thrown error
			// both surface as the same DTSImportException.
			if (!DTSAppManager.getQuery().getSubsetQuery().build(subset.getId()))
				throw new Exception();
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new DTSImportException("Error building Subset '" + subset.getName() + "'.");
		}
	}
	
	/**
	 * Does the current user have Subset administration privileges?
	 * @return boolean
	 */
	public static boolean hasSubsetAdminPermission() {
		return DTSAppManager.getQuery().getDTSCommonQuery().getAdminPermission(TAdminPermission.SUBSET_ADMIN);
	}
	
	/**
	 * Returns a sorted list of DTS authority names.
	 */
	public static String[] getAuthorityNames() {
		// The returned "names" are authority descriptions. Stays null if the query throws.
		String[] names = null;
		try {
			DTSQuery queryMgr = DTSAppManager.getQuery();
			
			// get the authorities
			Authority[] auths = queryMgr.getNamespaceQuery().getAuthorities();
			names = new String[auths.length];
			for (int i=0; i<auths.length; i++) 
				names[i] = auths[i].getDescription();
				
			// sort the names
			Arrays.sort(names, 0, names.length, new Comparator<String>() {
				@Override
				public int compare(String str1, String str2) {
					return str1.compareToIgnoreCase(str2);
				}
			});
			
		} catch (Exception e) {
			LogManager.getLogger("importwizard").error(e);
			e.printStackTrace();
		}
		return names;
	}
	
	/**
	 * Get an authority object from DTS.
	 * 
	 * @param name - the authority name
	 */
	public static Authority getAuthority(String name) {
		Authority auth = null;
		try {
			DTSQuery queryMgr = DTSAppManager.getQuery();
			// Requests every authority attribute set in the fetched object.
			AuthorityAttributeSetDescriptor attDesc = AuthorityAttributeSetDescriptor.ALL_ATTRIBUTES;
			auth = queryMgr.getNamespaceQuery().findAuthorityByName(name, attDesc);
		} catch (Exception e) {
			LogManager.getLogger("importwizard").error(e);
			e.printStackTrace();
			auth = null;
		}
		return auth;
	}
	
	
	/**
	 * Returns the XML file type based on the beans type 
	 * @param bean
	 * @return XMLFileType-
	 */
	static XMLFileType getXMLFileType(Terminology bean) {
		// Matching ignores case. "namespace" and "concepts" both yield NAMESPACE, "subset" yields
		// SUBSET, and any other text yields null.
		XMLFileType xtype = null;
	
		String type = bean.getType();
		
		if (type.toLowerCase().equals(XML_NAMESPACE_STRING))
			xtype = XMLFileType.NAMESPACE;
		else if (type.toLowerCase().equals(XML_CONCEPTS_STRING))
			xtype = XMLFileType.NAMESPACE;
		else if (type.toLowerCase().equals(XML_SUBSET_STRING))
			xtype = XMLFileType.SUBSET;
		
		return xtype;
	}
	
	/**
	 * Utility method to get attribute types (Synonym, Property, Association, etc.)
	 * for a namespace.
	 * 
	 * @param spaceName - the namespace name. Can be empty
	 * @param type      - the type (please use the Dialog types as defined in the constants)
	 * @param isCon     - a boolean flag to determine if for concept
	 */
	public static String[] getAttributeTypes(String spaceName, ImportField.Type type, boolean isCon) {
		DTSQuery queryMgr = DTSAppManager.getQuery();
		// An empty name means no namespace, and nsid becomes -1. For PROPERTY that selects the
		// all-namespace queries; other types pass -1 to the server as is.
		Namespace space   = (spaceName.equals("")) ? null : getNamespace(spaceName);
		int nsid          = (space == null) ? -1 : space.getId();
		String label      = type.toString();
		String[] array = new String[0];
		
		try {
			DTSObject[] objs;
			
			switch (type) {
				case SYNONYM:
					objs = queryMgr.getAssociationQuery().getSynonymTypes(nsid);
					array = saveNames(label, objs, nsid, false, false);
					break;
				case PROPERTY:
					if (isCon) {
						// A negative nsid means no namespace was chosen, so property types are
						// fetched across all namespaces.
						if (nsid < 0)
							objs = queryMgr.getSearchQuery().getAllConceptPropertyTypes();
						else
							objs = queryMgr.getNavQuery().getConceptPropertyTypes(nsid);
					} else {
						if (nsid < 0)
							objs = queryMgr.getTermQuery().getAllTermPropertyTypes();
						else
							objs = queryMgr.getTermQuery().getTermPropertyTypes(nsid);
					}
					array = saveNames(label, objs, nsid, false, false);
					break;
				case ASSOCIATION:
					if (isCon)
						objs = queryMgr.getAssociationQuery().getConceptAssociationTypes(nsid);
					else
						objs = queryMgr.getAssociationQuery().getTermAssociationTypes(nsid);
					// True here, so each association type also gets an "[Inv]" entry.
					array = saveNames(label, objs, nsid, true, false);
					break;
				case DEF_ROLE:
					// get the main role types
					DTSObject[] mainObjs = queryMgr.getOntylogConceptQuery().getRoleTypes(nsid);
					// Role types of the linked namespace are appended after the main ones.
					// saveNames then tags entries from other namespaces with their namespace name
					// and sorts them.
					DTSObject[] linkedObjs = new DTSObject[0];
					// get the linked role types (e.g. extension namespaces)
					if (space.getLinkedNamespaceId() > 0)
						linkedObjs = queryMgr.getOntylogConceptQuery().getRoleTypes(space.getLinkedNamespaceId());
					// re-create the array
					int mainLen = mainObjs.length;
					int linkedLen = linkedObjs.length;
					objs = new DTSObject[mainLen + linkedLen];
					System.arraycopy(mainObjs, 0, objs, 0, mainLen);
					System.arraycopy(linkedObjs, 0, objs, mainLen, linkedLen);
					array = saveNames(label, objs, nsid, false, false);
					break;
				default:
					break;
			}
			
		} catch (Exception ex) {
			// On any failure the list becomes a single entry, type.toString() + " Type Error",
			// with no header entry.
			LogManager.getLogger("importwizard").error(ex);
			ex.printStackTrace();
			System.out.println("ImportWizard.error retrieving " + label + " list.");
			array = new String[1];
			array[0] = label + " Type Error";
		}
		
		return array;
	}
	
	/**
	 * Utility method to return an array of qualifiers for a namespace.
	 * 
	 * @param spaceName - the namespace name
	 * @param type      - the type (please use the Dialog types as defined in the constants)
	 * @param isCon     - a boolean flag to determine if for concept
	 */
	public static String[] getQualifierTypes(String spaceName, ImportField.Type type, boolean isCon) {
		DTSQuery queryMgr = DTSAppManager.getQuery();
		String[] array = new String[0];
		int nsid = getNamespace(spaceName).getId();
		
		try {				
			DTSObject[] objects;
			
			switch (type) {
				case PROPERTY:
					if (isCon)
						objects = queryMgr.getAssociationQuery().getConceptPropertyQualifierTypes(nsid);
					else
						objects = queryMgr.getAssociationQuery().getTermPropertyQualifierTypes(nsid);
					
					array = saveNames("Qualifier", objects, nsid, false, false);
					break;
				case ASSOCIATION:
					if (isCon)
						objects = queryMgr.getAssociationQuery().getConceptAssociationQualifierTypes(nsid);
					else
						objects = queryMgr.getAssociationQuery().getTermAssociationQualifierTypes(nsid);
					
					array = saveNames("Qualifier", objects, nsid, true, false);
					break;
				default:
					break;
			}
			
		} catch (Exception ex) {
			LogManager.getLogger("importwizard").error(ex);
			ex.printStackTrace();
			System.out.println("ImportWizard.error retrieving qualifiers.");
			array = new String[1];
			array[0] = "Qualifier Type Error";
		}
		
		return array;
	}
	
	/**
	 * Returns the shared static array itself, so changing an element changes it for every later
	 * caller.
	 */
	public static String[] getRoleModifiers(String space) {
		return ImportWizardUtils.MODIFIERS;
	}
	
	private static String[] saveNames(String label, DTSObject[] objs, int nsid, boolean isAssn, boolean isDef) {
		// add to the size if an association since we're storing inverses too
		int size = 1 + (isAssn ? objs.length*2 : objs.length);
		// Slot 0 holds a header and the rest hold names, doubled for associations to store
		// inverses. For example, 3 association types give 1 + 3*2 = 7 entries.
		String[] array = new String[size];
		
		// The header tells the user whether any types exist.
		if (objs.length == 0)
			array[0] = "No " + label + " Types";
		else
			array[0] = "Select " + label + " Type";
		
		int ptr = 1;
		// Each name is suffixed with "[namespace name]" when its object belongs to a namespace
		// other than nsid. Inverses get the same suffix after an "[Inv]" prefix.
		for (int i=0; i<objs.length; i++) {
			// if we're a different namespace, tack on the namespace name
			String ns = objs[i].getNamespaceId() == nsid ? "" : "[" + getNamespaceName(objs[i].getNamespaceId()) + "]";
			array[ptr++] = ((isDef) ? ImportField.DEFINING_PREFIX : "") + objs[i].getName() + ns;
			if (isAssn)
				// add the inverse if an association
				array[ptr++] = QualifiedObject.INVERSE_PREFIX + objs[i].getName() + ns;
		}
		
		// alphabetize the names
		Arrays.sort(array, 1, array.length, new Comparator<String>() {
			// Sorting starts at index 1 so the header keeps slot 0. Entries order by bracketed
			// namespace text first, then by name with any "[Inv]" prefix removed, ignoring case.
			@Override
			public int compare(String str1, String str2) {
				int result;
				
				// sort by namespace first then by name
				if ((result = getObjectSpace(str1).compareToIgnoreCase(getObjectSpace(str2))) == 0)
					result = getObjectName(str1).compareToIgnoreCase(getObjectName(str2));		
				
				return result;
			}
		});
		
		return array;
	}
	
	/**
	 * Returns the text between the first "[" and the final character, so it relies on the entry
	 * ending in "]". "Part Of[Base]" gives "Base". Entries without "[" give "", which sorts them
	 * before suffixed ones.
	 */
	private static String getObjectSpace(String name) {
		if (name.indexOf("[") < 0) return "";
		return name.substring(name.indexOf("[")+1, name.length()-1);
	}
	
	/**
	 * Strips only a leading "[Inv]". "[Inv]Part Of[Base]" gives "Part Of[Base]".
	 */
	private static String getObjectName(String name) {
		return name.substring(name.startsWith(QualifiedObject.INVERSE_PREFIX) ? QualifiedObject.INVERSE_PREFIX.length() : 0);
	}
	
	
}
