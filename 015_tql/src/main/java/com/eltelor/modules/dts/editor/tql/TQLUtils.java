package com.eltelor.modules.dts.editor.tql;

import com.eltelor.beans.dts.plugin.DTSAppManager;
import com.eltelor.beans.dts.querymanager.Sorter;
import com.eltelor.dts.client.association.AssociationType;
import com.eltelor.dts.client.association.ItemsConnected;
import com.eltelor.dts.client.attribute.DTSPropertyType;
import com.eltelor.dts.client.attribute.DTSRoleType;
import com.eltelor.dts.client.common.DTSObject;
import com.eltelor.dts.client.concept.ConceptAttributeSetDescriptor;
import com.eltelor.dts.client.concept.DTSConcept;
import com.eltelor.dts.client.namespace.Authority;
import com.eltelor.dts.client.namespace.AuthorityAttributeSetDescriptor;
import com.eltelor.dts.client.namespace.ContentVersion;
import com.eltelor.dts.client.namespace.Namespace;
import com.eltelor.dts.client.namespace.NamespaceAttributeSetDescriptor;
import com.eltelor.dts.client.namespace.NamespaceQuery;
import com.eltelor.dts.client.namespace.NamespaceType;
import com.eltelor.dts.client.namespace.VersionAttributeSetDescriptor;
import com.eltelor.dts.client.subset.SubsetQuery;
import com.eltelor.dts.client.term.Term;
import com.eltelor.dts.client.term.TermAttributeSetDescriptor;
import com.eltelor.dts.common.subset.Subset;
import com.eltelor.dts.common.subset.SubsetDescriptor;
import com.eltelor.dts.common.subset.SubsetUpdate;
import com.eltelor.dtsserver.types.SEConcept;
import com.eltelor.dtsserver.types.SENamespaceFilter;
import com.eltelor.dtsserver.types.TAuthorityPermission;
import com.eltelor.dtsserver.types.TNamespacePermission;
import com.eltelor.dtsserver.types.TSubsetExpression;
import com.eltelor.dtsserver.types.TSubsetPermission;
import com.eltelor.modules.dts.editor.tql.beans.Context;
import com.eltelor.modules.dts.editor.tql.beans.QualifiedObject;
import com.eltelor.modules.dts.editor.tql.parser.TQLKeyword;
import com.eltelor.modules.dts.editor.tql.parser.TQLTokenizer;
import com.eltelor.modules.version.VersionSelectPanel;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;

/**
 * General utility methods for accessing terminology server objects via
 * their names.
 *
 */
public class TQLUtils {
    /**
     * Orders names ignoring case for display lists. Null elements would throw.
     */
    private static Comparator<String> stringComparator = new Comparator<String>() {
        @Override
        public int compare(String o1, String o2) {
            return o1.compareToIgnoreCase(o2);
        }
    };

    /**
     * 

     * @param all if true then first name is "All", false then rest
     * @return the list of Namespace names
     */
    public static String[] getNamespaceNames(boolean all) {
        String[] spaceNames = null;
        // ofs reserves slot 0 for "All", and the sort starts at ofs, so "All" stays first and only
        // real names are ordered. With three namespaces and all set to true, the array has four
        // entries.
        int ofs = all ? 1 : 0;
        try {
            Namespace[] spaces = NamespaceUtility.getInstance().getNamespaces();
            spaceNames = new String[spaces.length + ofs];
            if (all) spaceNames[0] = "All";
            for (int i = 0; i < spaces.length; i++)
                spaceNames[i+ofs] = spaces[i].getName();
            Arrays.sort(spaceNames, ofs, spaceNames.length, stringComparator);
        }
        catch (Exception e) {
            LogManager.getLogger("tql").error(e);
            e.printStackTrace();
        }
        // Null if the namespace list cannot be fetched.
        return spaceNames;
    }

    /**
     * 

     * @return the list of Namespaces.
     */
    public static Namespace[] getNamespaces() {
        try {
            return NamespaceUtility.getInstance().getNamespaces();
        }
        catch (Exception e) {
            LogManager.getLogger("tql").error(e);
            e.printStackTrace();
        }
        return new Namespace[0];
    }

    /**
     * 

     * @param name namespace name
     * @return the Namespace with the given name (without attributes)
     */
    public static Namespace getNamespace(String name) {
        return getNamespace(name, NamespaceAttributeSetDescriptor.NO_ATTRIBUTES);
    }

    /**
     * 
     * 
     * @param name namespace name
     * @param nasd attribute specification
     * @return the Namespace with the given name - null if no such namespace.
     */
    public static Namespace getNamespace(String name, NamespaceAttributeSetDescriptor nasd) {
        try {
            return DTSAppManager.getQuery().getNamespaceQuery().findNamespaceByName(name, nasd);

        } catch (Exception e) {
            LogManager.getLogger("tql").error(e);
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 

     * @param nsid namespace id
     * @return the Namespace with the given id
     */
    public static Namespace getNamespace(int nsid) {
        try {
            return NamespaceUtility.getInstance().getNamespace(nsid);

        } catch (Exception e) {
            LogManager.getLogger("tql").error(e);
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 

     * @param namespace namespace name
     * @return the Namespace id, -1 indicates the "All" option, -2 indicates an error.
     */
    public static int getNamespaceId(String namespace) {
        // "All" returns -1, matching the first entry of getNamespaceNames(true). The argument must
        // not be null, because this check runs outside the try. Any exception in the lookup,
        // including a null result being dereferenced, yields -2.
        if (namespace.equals("All"))
            return -1;
        try {
            return NamespaceUtility.getInstance().getNamespace(namespace).getId();

        } catch (Exception e) {
            LogManager.getLogger("tql").error(e);
            e.printStackTrace();
        }
        return -2;
    }

    /**
     * 

     * @param name namespace name
     * @return true if namespace exists
     */
    public static boolean namespaceExists(String name) {
        try {
            Namespace ns = NamespaceUtility.getInstance().getNamespace(name);
            if (ns != null)
                return true;
        } catch (Exception e) {
            // pass
        }
        return false;
    }

    /**
     * 

     * @param namespace namespace name
     * @return the Namespace version names sorted most recent first.  The working version will be first in the array.
     */
    public static String[] getNamespaceVersionNames(String namespace) {
        String[] verNames = null;
        ContentVersion[] versions = getNamespaceVersions(namespace);
        Sorter.sort(versions);
        verNames = new String[versions.length];
        for (int i = 0; i < versions.length; i++)
            verNames[i] = versions[i].getName();
        return verNames;
    }

    /**
     * 

     * @param namespace namespace name
     * @return the list of versions sorted most recent first.  The working version will be first in the array.
     */
    public static ContentVersion[] getNamespaceVersions(String namespace) {
        ContentVersion[] versions = new ContentVersion[0];
        // "All" is not a real namespace, so it has no versions and an empty array is returned.
        if (namespace.equals("All"))
            return versions;
        try {
            // When getNamespace yields null, getId throws and the catch returns the empty array.
            Namespace ns = getNamespace(namespace);
            versions = DTSAppManager.getQuery().getNamespaceQuery().getVersions(ns.getId());
            Sorter.sort(versions);

        } catch (Exception e) {
            LogManager.getLogger("tql").error(e);
            e.printStackTrace();
        }
        return versions;
    }

    /**
     * 

     * @param nsname namespace name
     * @param verName version name
     * @return true if the given version name exists for the given namespace
     */
    public static boolean namespaceVersionExists(String nsname, String verName) {
        // Null arguments give false. Version names are compared case-sensitively.
        if (nsname != null && verName != null) {
            ContentVersion[] versions = getNamespaceVersions(nsname);
            for (ContentVersion version : versions) {
                if (verName.equals(version.getName()))
                    return true;
            }
        }
        return false;
    }


    /**
     * 

     * @param nsid namespace id
     * @param vname version name
     * @return the indicated version
     */
    public static ContentVersion getNamespaceVersion(int nsid, String vname) {
        ContentVersion[] versions = new ContentVersion[0];
        try {
            versions = DTSAppManager.getQuery().getNamespaceQuery().getVersions(nsid);
            Sorter.sort(versions);
            // An empty name selects the first sorted version, which is the working version. With
            // no versions, the index exception is caught and null is returned.
            if (vname.equals(""))
                return versions[0];
            for (ContentVersion version : versions) {
                if (vname.equals(version.getName()))
                    return version;
            }

        } catch (Exception e) {
            LogManager.getLogger("tql").error(e);
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 

     * @param ns namespace
     * @param vname version name
     * @return the version with the given name - null if no such version.
     */
    public static ContentVersion getNamespaceVersion(Namespace ns, String vname) {
        ContentVersion[] versions;
        versions = ns.getContentVersions();
        Sorter.sort(versions);
        // Same empty-name rule, but nothing is caught here, so ns must have at least one version
        // when vname is empty.
        if (vname.equals(""))
            return versions[0];
        for (ContentVersion version : versions) {
            if (vname.equals(version.getName()))
                return version;
        }
        return null;
    }

    /**
     * 

     * @param ns namespace
     * @param cv version
     * @return the snapshot date for searches 
     */
    public static Date getSearchSnapshotDate(Namespace ns, ContentVersion cv) {
        ContentVersion[] versions = ns.getContentVersions();
        Sorter.sort(versions);
        // The first sorted version searches without a snapshot, signalled by null. Any other
        // version searches as of its release date. ns must have at least one version.
        if (cv.equals(versions[0]))
            return null;
        else
            return cv.getReleaseDate();
    }

    /**
     * 

     * @param ns namespace
     * @return true if the namespace is published 
     *   (has release versions or other iterations)
     */
    public static boolean isNamespacePublished(Namespace ns) {
        ContentVersion[] versions = getNamespaceVersions(ns.getName());
        // Published means more than one version, or a single version that is not the working
        // version. versions[0] is read unguarded, so at least one version must be returned.
        if (versions.length > 1 || ! versions[0].isWorkingVersion())
            return true;
        else
            return false;
    }

    /**
     * 

     * @param namespaceid namespace id
     * @return the id of the base namespace for an extension or metathesaurus namespace,
     *   -1 if there is no base space
     */
    public static int getBaseSpaceId(int namespaceid) {
        try {
            return NamespaceUtility.getInstance().getNamespace(namespaceid).getLinkedNamespaceId();

        } catch (Exception e) {
            LogManager.getLogger("tql").error(e);
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * 

     * @param namespace namespace name
     * @return true if the namespace is an ontylog type
     */
    public static boolean isOntylogNamespace(String namespace) {
        try {
            NamespaceType type = NamespaceUtility.getInstance().getNamespace(namespace).getNamespaceType();
            if (type.equals(NamespaceType.ONTYLOG) || type.equals(NamespaceType.ONTYLOG_EXTENSION))
                return true;

        } catch (Exception e) {
            LogManager.getLogger("tql").error(e);
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 

     * @param nsid namespace id
     * @return true if the namespace is writable.
     */
    public static boolean isWritableNamespace(int nsid) {
        try {
            // Any exception, including one from an unknown id, yields false.
            Namespace ns = NamespaceUtility.getInstance().getNamespace(nsid);
            return isWritableNamespace(ns);

        } catch (Exception e) {
            LogManager.getLogger("tql").error(e);
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 

     * @param nsname namespace name
     * @return true if the namespace is writable.
     */
    public static boolean isWritableNamespace(String nsname) {
        try {
            // Any exception, including one from an unknown name, yields false.
            Namespace ns = NamespaceUtility.getInstance().getNamespace(nsname);
            return isWritableNamespace(ns);

        } catch (Exception e) {
            LogManager.getLogger("tql").error(e);
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 

     * @param ns namespace
     * @return true if the namespace is writable.
     */
    public static boolean isWritableNamespace(Namespace ns) {
        if (! ns.isWritable())
            return false;
        // Requires the namespace's writable flag and at least one of the WRITE or MANAGE
        // permissions.
        if (! DTSAppManager.getQuery().getNamespaceQuery().hasNamespacePermission(ns.getId(), TNamespacePermission.NAMESPACE_WRITE) &&
            ! DTSAppManager.getQuery().getNamespaceQuery().hasNamespacePermission(ns.getId(), TNamespacePermission.NAMESPACE_MANAGE)) {
            return false;
        }
        return true;
    }

    /**
     * Create a namespace.
     * @param context context
     * @return true if namespace creation completes successfully
     */
    public static boolean createNamespace(Context context) {
        // Parameters are read by position. Position 0 is the authority description, position 1 is
        // an optional namespace type, and position 2 is the linked namespace name, read only for
        // ONTYLOG_EXTENSION. Any failure is logged and reported as false.
        String name = context.getName();
        List<Context.ContextParameter> parameters = context.getParameters();
        NamespaceType nstype = null;
        try {
            if (parameters.size() == 0)
                throw new Exception("No parameters found for create Namespace.");
            String authstr = parameters.get(0).getValue();
            Authority auth = TQLUtils.getAuthority(authstr);
            if (auth == null)
                throw new Exception("Unknown Authority '" + authstr + "'.");
            if (parameters.size() == 1)
                nstype = NamespaceType.THESAURUS;
            else {
                String typestr = parameters.get(1).getValue();
                if (typestr.length() == 0)
                    typestr = NamespaceType.THESAURUS.toString();
                // Matches the enum constant names ignoring case. An empty type string falls back
                // to THESAURUS.
                for (NamespaceType type : NamespaceType.values()) {
                    if (type.name().equalsIgnoreCase(typestr)) {
                        nstype = type;
                        break;
                    }
                }
                if (nstype == null)
                    throw new Exception("Unknown NamespaceType '" + typestr + "'.");
                // A CONNECTION type is created as THESAURUS.
                if (nstype == NamespaceType.CONNECTION)
                    nstype = NamespaceType.THESAURUS;
            }
            Namespace ns;
            if (nstype == NamespaceType.ONTYLOG_EXTENSION) {
                if (parameters.size() < 3)
                    throw new Exception("Missing Linked Namespace for Ontylog Extension Namespace.");
                // authstr is reused here to hold the linked namespace name.
                authstr = parameters.get(2).getValue();
                Namespace linkedNS = TQLUtils.getNamespace(authstr);
                if (linkedNS == null)
                    throw new Exception("Unknown Linked Namespace '" + authstr + "'.");
                ns = new Namespace(name, -1, null, auth, nstype, linkedNS.getId(), true, true);
            }
            else {
                ns = new Namespace(name, -1, null, auth, nstype, true, true);
            }
            return DTSAppManager.getQuery().getNamespaceQuery().addNamespace(ns);

        }
        catch (Exception e) {
            LogManager.getLogger("tql").error(e);
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Delete a namespace.
     * @param namespace namespace name
     * @return true if namespace deletion completes successfully
     */
    public static boolean deleteNamespace(String namespace) {
        try {
            NamespaceQuery nsQry = DTSAppManager.getQuery().getNamespaceQuery();
            return nsQry.deleteNamespaceByName(namespace);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Rename a namespace.
     * @param oldname old namespace name
     * @param newname new namespace name
     * @return true if namespace rename completes successfully
     */
    public static boolean renameNamespace(String oldname, String newname) {
        try {
            Namespace ns = getNamespace(oldname);
            if (ns == null)
                return false;
            // The fetched object is renamed in place and passed as both arguments to
            // updateNamespace.
            ns.setName(newname);
            return (DTSAppManager.getQuery().getNamespaceQuery().updateNamespace(ns, ns));

        } catch (Exception e) {
            LogManager.getLogger("tql").error(e);
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 

     * @return the sorted list of Authority descriptions.
     */
    public static String[] getAuthorityDescriptions() {
        String[] descs = null;
        Authority[] auths = getAuthorities();
        descs = new String[auths.length];
        for (int i = 0; i < auths.length; i++)
            descs[i] = auths[i].getDescription();
        // Descriptions are ordered ignoring case.
        Arrays.sort(descs, stringComparator);
        return descs;
    }

    /**
     * 

     * @return the list of Authorities.
     */
    public static Authority[] getAuthorities() {
        try {
            return DTSAppManager.getQuery().getNamespaceQuery().getAuthorities();
        }
        catch (Exception e) {
            LogManager.getLogger("tql").error(e);
            e.printStackTrace();
        }
        return new Authority[0];
    }

    /**
     * 

     * @param desc authority description
     * @return the Authority with the given description (all attributes)
     */
    public static Authority getAuthority(String desc) {
        try {
            return DTSAppManager.getQuery().getNamespaceQuery().findAuthorityByName(desc, AuthorityAttributeSetDescriptor.ALL_ATTRIBUTES);

        } catch (Exception e) {
            LogManager.getLogger("tql").error(e);
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 

     * @param autid authority id
     * @return the Authority with the given id (all attributes)
     */
    public static Authority getAuthority(int autid) {
        try {
            return DTSAppManager.getQuery().getNamespaceQuery().findAuthorityById(autid, AuthorityAttributeSetDescriptor.ALL_ATTRIBUTES);

        } catch (Exception e) {
            LogManager.getLogger("tql").error(e);
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 

     * @param desc authority description
     * @return the Authority id, -2 indicates an error.
     */
    public static int getAuthorityId(String desc) {
        Authority auth = TQLUtils.getAuthority(desc);
        // -2 is the same error value that getNamespaceId and getSubsetId return.
        if (auth == null)
            return -2;
        else
            return auth.getId();
    }

    /**
     * 

     * @param desc description
     * @return true if Authority exists
     */
    public static boolean authorityExists(String desc) {
        try {
            Authority auth = DTSAppManager.getQuery().getNamespaceQuery().findAuthorityByName(desc, AuthorityAttributeSetDescriptor.NO_ATTRIBUTES);
            if (auth != null)
                return true;

        } catch (Exception e) {
            LogManager.getLogger("tql").error(e);
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 

     * @param auth authority
     * @return true if the Authority exists and can be modified
     */
    public static boolean isWritableAuthority (String auth) {
        try {
            // A null from getAuthority makes the overload throw, which is caught and reported as
            // false.
            return isWritableAuthority(TQLUtils.getAuthority(auth));

        } catch (Exception e) {
            LogManager.getLogger("tql").error(e);
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 

     * @param auth authority
     * @return true if the Authority exists and can be modified
     */
    public static boolean isWritableAuthority (Authority auth) {
        // Only MANAGE permission counts here, whereas namespaces and subsets also accept WRITE.
        if (! DTSAppManager.getQuery().getNamespaceQuery().hasAuthorityPermission(auth.getId(), TAuthorityPermission.AUTHORITY_MANAGE))
            return false;
        return true;
    }

    /**
     * Create a Authority.
     * @param context context
     * @return true if Authority creation completes successfully
     */
    public static boolean createAuthority(Context context) {
        String desc = context.getName();
        try {
            Authority auth = new Authority(desc, -1);
            return DTSAppManager.getQuery().getNamespaceQuery().addAuthority(auth);

        }
        catch (Exception e) {
            LogManager.getLogger("tql").error(e);
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Delete a Authority.
     * @param desc authority description
     * @return true if Authority deletion completes successfully
     */
    public static boolean deleteAuthority(String desc) {
        try {
            return DTSAppManager.getQuery().getNamespaceQuery().deleteAuthorityByDescription(desc);

        } catch (Exception e) {
            LogManager.getLogger("tql").error(e);
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Rename a Authority.
     * @param oldname old authority description
     * @param newname new authority description
     * @return true if Authority rename completes successfully
     */
    public static boolean renameAuthority(String oldname, String newname) {
        try {
            Authority auth = getAuthority(oldname);
            if (auth == null)
                return false;
            // The fetched authority is renamed in place and passed as both arguments to
            // updateAuthority.
            auth.setDescription(newname);
            return (DTSAppManager.getQuery().getNamespaceQuery().updateAuthority(auth, auth));

        } catch (Exception e) {
            LogManager.getLogger("tql").error(e);
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 

     * @return the sorted list of Subset names.
     */
    public static String[] getSubsetNames() {
        String[] names = null;
        Subset[] subsets = getSubsets();
        names = new String[subsets.length];
        for (int i = 0; i < subsets.length; i++)
            names[i] = subsets[i].getName();
        // Names are ordered ignoring case.
        Arrays.sort(names, stringComparator);
        return names;
    }

    /**
     * 

     * @return the list of Subsets.
     */
    public static Subset[] getSubsets() {
        try {
            return DTSAppManager.getQuery().getSubsetQuery().findAll(SubsetDescriptor.DEFAULT_SUBSET_DESCRIPTOR);

        } catch (Exception e) {
            LogManager.getLogger("tql").error(e);
            e.printStackTrace();
        }
        return new Subset[0];
    }

    /**
     * 

     * @param ssid subset id
     * @return the Subset with the given id
     */
    public static Subset getSubset(int ssid) {
        try {
            return DTSAppManager.getQuery().getSubsetQuery().findSubsetById(ssid, SubsetDescriptor.NO_ATTRIBUTES);

        } catch (Exception e) {
            LogManager.getLogger("tql").error(e);
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 

     * @param ssname subset name
     * @return the Subset with the given name as of the current date
     */
    public static Subset getSubset(String ssname) {
        // The snapshot is the moment of the call.
        return getSubset(ssname, new Date());
    }

    /**
     * 

     * @param ssname subset name
     * @param date snapshot date
     * @return the Subset with the given name.
     */
    public static Subset getSubset(String ssname, Date date) {
        try {
            // Fetches all property types and the stored expression as of the given date, with an
            // effectively unlimited attribute count.
            SubsetDescriptor sd = new SubsetDescriptor();
            sd.setAllPropertyTypes(true);
            sd.setSnapshotDate(date);
            sd.setFetchExpression(true);
            sd.setAttributesLimit(Integer.MAX_VALUE - 1);
            return DTSAppManager.getQuery().getSubsetQuery().findSubsetByName(ssname, sd);

        } catch (Exception e) {
            LogManager.getLogger("tql").error(e);
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 

     * @param name subset name
     * @return the Subset id.
     */
    public static int getSubsetId(String name) {
        Subset sset = TQLUtils.getSubset(name);
        if (sset == null)
            return -2;
        else
            return sset.getId();
    }

    /**
     * 

     * @param ss subset
     * @return the list of associated namespaces
     */
    public static int[] getSubsetNamespaceIds(Subset ss) {
        try {
            return DTSAppManager.getQuery().getSubsetQuery().fetchNamespaces(ss.getId());

        } catch (Exception e) {
            LogManager.getLogger("tql").error(e);
            e.printStackTrace();
        }
        return new int[0];
    }

    /**
     * 

     * @param name subset name
     * @return true if subset exists
     */
    public static boolean subsetExists(String name) {
        try {
            Subset ss = DTSAppManager.getQuery().getSubsetQuery().fetch(name);
            if (ss != null)
                return true;

        } catch (Exception e) {
            LogManager.getLogger("tql").error(e);
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 

     * @param ssname subset name
     * @return the version names for this subset 
     */
    public static String[] getSubsetVersionNames(String ssname) {
        String[] verNames = null;
        ContentVersion[] versions = getSubsetVersions(ssname);
        Sorter.sort(versions);
        verNames = new String[versions.length];
        for (int i = 0; i < versions.length; i++)
            verNames[i] = versions[i].getName();
        return verNames;
    }

    /**
     * 

     * @param ssname subset name
     * @return the list of versions sorted most recent first.  The working version will be first in the array.
     */
    public static ContentVersion[] getSubsetVersions(String ssname) {
        ContentVersion[] versions = new ContentVersion[0];
        try {
            // When getSubset yields null, getId throws and the catch returns an empty array.
            Subset ss = getSubset(ssname);
            versions = DTSAppManager.getQuery().getSubsetQuery().getVersions(ss.getId());
            Sorter.sort(versions);

        } catch (Exception e) {
            LogManager.getLogger("tql").error(e);
            e.printStackTrace();
        }
        return versions;
    }

    /**
     * 

     * @param ssname subset name
     * @param verName version name
     * @return true if the given version name exists for the given subset
     */
    public static boolean subsetVersionExists(String ssname, String verName) {
        if (ssname != null && verName != null) {
            ContentVersion[] versions = getSubsetVersions(ssname);
            for (ContentVersion version : versions) {
                if (verName.equals(version.getName()))
                    return true;
            }
        }
        return false;
    }

    /**
     * 

     * @param ssid subset id
     * @param vname version name
     * @return the indicated version
     */
    public static ContentVersion getSubsetVersion(int ssid, String vname) {
        ContentVersion[] versions = new ContentVersion[0];
        try {
            versions = DTSAppManager.getQuery().getSubsetQuery().getVersions(ssid);
            Sorter.sort(versions);
            ContentVersion ver = null;
            // An empty name selects the first sorted version. A name with no match leaves ver
            // null, so null is returned without a refetch.
            if (! vname.equals("")) {
                for (ContentVersion version : versions) {
                    if (vname.equals(version.getName())) {
                        ver = version;
                        break;
                    }
                }
            }
            else
                ver = versions[0];
            if (ver != null) {
                // reget the version to ensure all attributes are fetched.
                ver = DTSAppManager.getQuery().getSubsetQuery().findVersionByName(
                        ver.getName(), ver.getNamespaceId(), VersionAttributeSetDescriptor.ALL_ATTRIBUTES);
            }
            return ver;

        } catch (Exception e) {
            LogManager.getLogger("tql").error(e);
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 

     * @param name subset name
     * @return true if subset exists and has write permission
     */
    public static boolean isWritableSubset(String name) {
        try {
            // A null subset makes the overload throw, which is caught and reported as false.
            Subset ss = TQLUtils.getSubset(name);
            return isWritableSubset(ss);

        } catch (Exception e) {
            LogManager.getLogger("tql").error(e);
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 

     * @param ss subset
     * @return true if subset has write permission
     */
    public static boolean isWritableSubset(Subset ss) {
        if (! ss.isWritable())
            return false;
        // Requires the subset's writable flag and at least one of the WRITE or MANAGE permissions.
        if (! DTSAppManager.getQuery().getSubsetQuery().hasSubsetPermission(ss.getId(), TSubsetPermission.SUBSET_WRITE) &&
            ! DTSAppManager.getQuery().getSubsetQuery().hasSubsetPermission(ss.getId(), TSubsetPermission.SUBSET_MANAGE)) {
            return false;
        }
        return true;
    }

    /**
     * Create a subset.
     * @param context context
     * @return the number of concepts in the created Subset, -1 if there is an error
     */
    public static int createSubset(Context context, TSubsetExpression expr) {
        String name = context.getName();
        List<Context.ContextParameter> parameters = context.getParameters();
        try {
            // Parameter 0 names the authority. Any failure is logged and reported as -1.
            if (parameters.size() == 0)
                throw new Exception("No parameters found for create Subset.");
            String authstr = parameters.get(0).getValue();
            Authority auth = TQLUtils.getAuthority(authstr);
            if (auth == null)
                throw new Exception("Unknown Authority '" + authstr + "'.");
            SubsetQuery ssq = DTSAppManager.getQuery().getSubsetQuery();
            // if it already exists delete it first
            Subset ss = ssq.fetch(name);
            // Replacing by name discards any earlier subset, and its expression, stored under this
            // name.
            if (ss != null)
                ssq.delete(ss.getId());
            ss = new Subset();
            ss.setName(name);
            ss.setDescription("created by tql");
            ss.setAuthority(auth);
            // The subset returned by add carries the id that the following calls need. The
            // expression must be saved before build, and the concept count is read only after
            // build.
            ss = ssq.add(ss);
            ssq.saveSubsetExpression(ss.getId(), expr);
            ssq.build(ss.getId());
            return ssq.fetchConceptCount(ss);

        }
        catch (Exception e) {
            LogManager.getLogger("tql").error(e);
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Rename a subset.
     * @param oldname old subset name
     * @param newname new subset name
     * @return true if subset rename completes successfully
     */
    public static boolean renameSubset(String oldname, String newname) {
        try {
            Subset ss = getSubset(oldname);
            if (ss == null)
                return false;
            SubsetUpdate su = new SubsetUpdate(ss.getId());
            su.setName(newname);
            return (DTSAppManager.getQuery().getSubsetQuery().update(su));

        } catch (Exception e) {
            LogManager.getLogger("tql").error(e);
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Build a subset expression from an array of dts concepts
     *
     * @param objs concepts
     * @return the subset expression
     */
    public static TSubsetExpression buildSubsetExpression(DTSObject[] objs)
            throws Exception {
        // Builds one filter per namespace. Every element must be a DTSConcept, and all concepts of
        // one namespace must resolve to the same version date, or an exception is thrown. An empty
        // array yields an expression with no filters, and a concept given twice is listed twice.
        HashMap<SENamespaceFilter, ArrayList<DTSConcept>> filterMap = new HashMap<SENamespaceFilter, ArrayList<DTSConcept>>();
        for (DTSObject obj : objs) {
            DTSConcept con = (DTSConcept)obj;
            SENamespaceFilter filter = getFilterForConcept(filterMap, con);
            if (filter == null) {
                filter = createNamespaceFilter(con);
                filterMap.put(filter, new ArrayList<DTSConcept>());
            }
            ArrayList<DTSConcept> list = filterMap.get(filter);
            list.add(con);
        }
        TSubsetExpression expr = new TSubsetExpression();
        // The order of filters in the expression follows HashMap iteration and is unspecified.
        for (SENamespaceFilter nsfilter : filterMap.keySet()) {
            ArrayList<DTSConcept> list = filterMap.get(nsfilter);
            for (DTSConcept con : list) {
                SEConcept secon = new SEConcept();
                secon.setNamespaceId(nsfilter.getNamespaceId());
                secon.setNamespaceName(nsfilter.getNamespaceName());
                secon.setName(con.getName());
                secon.setId(con.getId());
                nsfilter.getConcepts().add(secon);
            }
            expr.getNamespaceFilters().add(nsfilter);
        }
        return expr;
    }

    private static SENamespaceFilter createNamespaceFilter(DTSConcept con) {
        Namespace ns = TQLUtils.getNamespace(con.getNamespaceId());
        SENamespaceFilter nsfilter = new SENamespaceFilter();
        nsfilter.setNamespaceId(ns.getId());
        nsfilter.setNamespaceName(ns.getName());
        Calendar cal = Calendar.getInstance();
        // The filter snapshot is the release date of the version the concept belongs to, not the
        // concept's own snapshot date.
        cal.setTime(TQLUtils.getVersionDate(con));
        nsfilter.setSnapshotDate(cal);
        return nsfilter;
    }

    private static SENamespaceFilter getFilterForConcept(HashMap<SENamespaceFilter, ArrayList<DTSConcept>> filterMap, DTSConcept con)
            throws Exception {
        Calendar cal = Calendar.getInstance();
        Date date = getVersionDate(con);
        cal.setTime(date);
        // Filters are matched by namespace id alone, so this scans the map keys instead of doing a
        // hash lookup. One filter carries one snapshot date, so a second version date within the
        // same namespace is rejected.
        for (SENamespaceFilter nsfilter : filterMap.keySet()) {
            if (nsfilter.getNamespaceId() == con.getNamespaceId()) {
                // Calendar.equals compares the calendar settings, such as time zone and leniency,
                // as well as the time. Both sides are built by Calendar.getInstance(), here and in
                // createNamespaceFilter, so equal release dates compare equal.
                if (nsfilter.getSnapshotDate().equals(cal))
                    return nsfilter;
                else
                    throw new Exception("Attempt to build Subset Namespace Filter from multiple version dates.");
            }
        }
        return null;
    }

    /**
     * Find the correct version release date for a dts concept.
     * @param con concept
     * @return version release date
     */
    public static Date getVersionDate(DTSConcept con) {
        // Maps the concept's snapshot date onto the release date of its containing version.
        // Concepts read at different moments within one version therefore get the same date.
        ContentVersion ver = VersionSelectPanel.getNamespaceVersionForDate(con.getNamespaceId(), con.getSnapshotDate());
        return ver.getReleaseDate();
    }

    /**
     * Find the correct version release date for a dts term.
     * @param term term
     * @return version release date
     */
    public static Date getVersionDate(Term term) {
        ContentVersion ver = VersionSelectPanel.getNamespaceVersionForDate(term.getNamespaceId(), term.getSnapshotDate());
        return ver.getReleaseDate();
    }

    private static void dumpVersions(String lbl, ContentVersion[] cvs) {
        System.out.println("Version dump for " + lbl + ":");
        for (ContentVersion cv : cvs) {
            System.out.println("  " + cv.getName() + ":" + cv.getReleaseDate() + " props=" + cv.getFetchedProperties().length);
        }
    }

    /**
     * Delete a subset.
     * @param name subset name
     * @return true if subset delete completes successfully
     */
    public static boolean deleteSubset(String name) {
        SubsetQuery ssq = DTSAppManager.getQuery().getSubsetQuery();
        try {
            ssq.delete(TQLUtils.getSubsetId(name));
            return true;

        }
        catch (Exception e) {
            LogManager.getLogger("tql").error(e);
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Get all the concepts in the given subset.
     * @param subset
     * @param version
     * @return all of the concepts attached to the subset passed in
     */
    public static DTSConcept[] getSubsetConcepts(Subset subset, ContentVersion version){
        try {
            // Returns concepts as of the version's release date. Errors are printed but not
            // logged, and give an empty array.
            return DTSAppManager.getQuery().getSubsetQuery().fetchConcepts(subset.getId(),
                version.getReleaseDate(), ConceptAttributeSetDescriptor.NO_ATTRIBUTES);
        } catch (Exception e) {
            e.printStackTrace();
            return new DTSConcept[0];
        }
    }

    /**
     * Get all the concepts in the given subset.
     * @param subset
     * @return all of the concepts attached to the subset passed in
     */
    public static Set<DTSConcept> getSubsetConceptsAsSet(Subset subset){
        try {
            DTSConcept[] cons = DTSAppManager.getQuery().getSubsetQuery().fetchConcepts(subset.getId(),
                ConceptAttributeSetDescriptor.NO_ATTRIBUTES);
            // Duplicates collapse under DTSConcept equals and hashCode. Unlike getSubsetConcepts,
            // no version date is passed. Errors give an empty set.
            Set<DTSConcept> set = new HashSet<DTSConcept>();
            Collections.addAll(set, cons);
            return set;
        } catch (Exception e) {
            e.printStackTrace();
            return new HashSet<DTSConcept>();
        }
    }

    /**
     * Check if this is a member of the passed subset.
     * @param con
     * @param subset
     * @return true if the concept is a member of the subset
     */
    public static boolean isSubsetMember(DTSConcept con, String subset){
        try {
            Subset[] subsets = DTSAppManager.getQuery().getSubsetQuery().fetchConceptSubsets(con.getId(), con.getNamespaceId());
            for(int i = 0; i < subsets.length; i++){
                // Names are compared case-sensitively, unlike the case-insensitive ordering of
                // name lists.
                if(subsets[i].getName().equals(subset))
                    return true;
            }
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Writes to standard output. A null descriptor prints a marker instead of throwing. Each type
     * list is printed only when the descriptor does not select all types of that kind.
     */
    public static void printCASD(ConceptAttributeSetDescriptor casd) {
        if (casd == null) {
            System.out.println("null CASD");
            return;
        }
        System.out.println("CASD " + casd.getName() + ":");
        System.out.println("  Limit=" + casd.getAttributesLimit());
        System.out.println("  Snapshot Date=" + casd.getSnapshotDate());
        if (casd.isDefinedViewAttributes())
            System.out.println("  Defined View=" + casd.isDefinedViewAttributes());
        if (casd.isSuperconcepts())
            System.out.println("  Superconcept=" + casd.isSuperconcepts());
        if (casd.isSubconcepts())
            System.out.println("  Subconcept=" + casd.isSubconcepts());

        if (! casd.getAllPropertyTypes()) {
            for (DTSPropertyType ptype : casd.getPropertyTypes())
                System.out.println("  PropertyType '" + ptype + "'");
        }
        else
            System.out.println("  Property Types=ALL");
        if (! casd.getAllSynonymTypes()) {
            for (AssociationType stype : casd.getSynonymTypes())
                System.out.println("  SynonymType '" + stype + "'");
        }
        else
            System.out.println("  Synonym Types=ALL");
        if (! casd.getAllRoleTypes()) {
            for (DTSRoleType rtype : casd.getRoleTypes())
                System.out.println("  RoleType '" + rtype + "'");
        }
        else
            System.out.println("  Role Types=ALL");
        if (! casd.getAllInverseRoleTypes()) {
            for (DTSRoleType rtype : casd.getInverseRoleTypes())
                System.out.println("  Inverse Role Type '" + rtype + "'");
        }
        else
            System.out.println("  Inverse Role Types=ALL");
        if (! casd.getAllConceptAssociationTypes()) {
            for (AssociationType atype : casd.getConceptAssociationTypes())
                System.out.println("  Concept AssociationType '" + atype + "'");
        }
        else
            System.out.println("  Concept Association Types=ALL");
        if (! casd.getAllInverseConceptAssociationTypes()) {
            for (AssociationType atype : casd.getInverseConceptAssociationTypes())
                System.out.println("  Inverse Concept Association Type '" + atype + "'");
        }
        else
            System.out.println("  Inverse Concept Association Types=ALL");
    }

    /**
     * Writes to standard output. A null descriptor prints a marker, and each type list is printed
     * only when not all types of that kind are selected.
     */
    public static void printTASD(TermAttributeSetDescriptor tasd) {
        if (tasd == null) {
            System.out.println("null TASD");
            return;
        }
        System.out.println("TASD " + tasd.getName() + ":");
        System.out.println("  Limit=" + tasd.getAttributesLimit());
        System.out.println("  Snapshot Date=" + tasd.getSnapshotDate());

        if (! tasd.getAllPropertyTypes()) {
            for (DTSPropertyType ptype : tasd.getPropertyTypes())
                System.out.println("  PropertyType '" + ptype + "'");
        }
        else
            System.out.println("  Property Types=ALL");
        if (! tasd.getAllSynonymTypes()) {
            for (AssociationType stype : tasd.getSynonymTypes())
                System.out.println("  SynonymType '" + stype + "'");
        }
        else
            System.out.println("  Synonym Types=ALL");
        if (! tasd.getAllTermAssociationTypes()) {
            for (AssociationType atype : tasd.getTermAssociationTypes())
                System.out.println("  Term AssociationType '" + atype + "'");
        }
        else
            System.out.println("  Term Association Types=ALL");
        if (! tasd.getAllInverseTermAssociationTypes()) {
            for (AssociationType atype : tasd.getInverseTermAssociationTypes())
                System.out.println("  Inverse Term Association Type '" + atype + "'");
        }
        else
            System.out.println("  Inverse Term Association Types=ALL");
    }

    /**
     * Return true if the given qualified object is possibly a variable:
     * it has no resolved object and its name is a user variable or
     * a TQL variable name.
     * 
     * @param qobj qualified object
     * @return true if the name is possibly a variable
     */
    public static boolean isVariable(QualifiedObject qobj) {
        // A resolved object means the name is never treated as a variable, even if it looks like
        // one.
        if (qobj.getObject() != null)
            return false;
        String name = qobj.getName();
        if (TQLTokenizer.isUserVariable(name))
            return true;
        if (TQLKeyword.getTQLVariableName(name) != null)
            return true;
        return false;
    }

    /**
     * Return true if the named attribute value is a DTSConcept.
     *  E.g. Concept, etc.
     * 
     * @param qobj qualified object
     * @return true if the attribute represents a concept value.
     */

    public static boolean isConceptValuedAttribute(QualifiedObject qobj) {
        DTSObject obj = qobj.getObject();
        // Names are matched case-sensitively, and names ending in "Association" also satisfy
        // isTermValuedAttribute, so both can be true. A synonym association type counts as
        // concept-valued only when inverse, while isTermValuedAttribute takes the non-inverse
        // case.
        if (qobj.getName().equals("Concept") ||
                qobj.getName().equals("Parent") ||
                qobj.getName().equals("Child") ||
                qobj.getName().equals("Descendant") ||
                qobj.getName().equals("Ancestor") ||
                qobj.getName().equals("Ancestor_Plus") ||
                qobj.getName().equals("Defining_Concept") ||
                qobj.getName().endsWith("Role") ||
                qobj.getName().endsWith("Association") ||
                (qobj.getName().endsWith("Synonym") && qobj.isInverse()) ||
                obj instanceof DTSRoleType ||
                (obj instanceof AssociationType && ((AssociationType)obj).getItemsConnected().equals(ItemsConnected.CONCEPT_WITH_SYNONYMOUS_TERM) && qobj.isInverse()) ||
                (obj instanceof  AssociationType && ((AssociationType)obj).getItemsConnected().equals(ItemsConnected.CONCEPTS)) )
            return true;
        return false;
    }

    /**
     * Return true if the named attribute value is a DTSTerm.
     *  E.g. Term, etc.
     * 
     * @param qobj qualified object
     * @return true if the attribute represents a term value.
     */

    public static boolean isTermValuedAttribute(QualifiedObject qobj) {
        DTSObject obj = qobj.getObject();
        if (qobj.getName().equals("Term") ||
                qobj.getName().endsWith("Association") ||
                qobj.getName().equals("Synonym") ||
                (obj instanceof AssociationType && ((AssociationType)obj).getItemsConnected().equals(ItemsConnected.CONCEPT_WITH_SYNONYMOUS_TERM) && ! qobj.isInverse())
                || (obj instanceof AssociationType && ((AssociationType)obj).getItemsConnected().equals(ItemsConnected.TERMS)))
            return true;
        return false;
    }

    /**
     * Parse a float value from the beginnning of the given string.
     * If the string does not begin with a float value this method
     * returns Float.NaN.
     * 
     * @param text text to be parsed
     * @return parsed value
     */
    public static float parseFloat(String text) {
        // Scans an optional leading minus, then digits with at most one dot, and parses only that
        // prefix. "12.5kg" gives 12.5, "-3.2.1" gives -3.2, ".5" gives 0.5, and "1e5" gives 1.0
        // because exponents are not scanned. A prefix with no digits, as from "-", "." or "+5",
        // fails to parse and yields NaN.
        int ofs = 0;
        boolean sawdot = false;
        if (text.length() == 0)
            return Float.NaN;
        if (text.charAt(0) == '-')
            ofs++;
        for ( ; ofs < text.length(); ofs++) {
            char ch = text.charAt(ofs);
            if (! Character.isDigit(ch)) {
                if (ch == '.' && ! sawdot)
                    sawdot = true;
                else
                    break;
            }
        }
        try {
            return Float.parseFloat(text.substring(0, ofs));

        } catch (Exception e) {
            return Float.NaN;
        }
    }

    /**
     * Format the given date using the given Java Simple Date Format String.
     * 
     * @param date date to be formatted
     * @param format Java Simple Date Format String
     * @return the formatted date String
     */
    public static String getDateString(Date date, String format) {
        // A new formatter per call, since SimpleDateFormat is not thread-safe. An invalid pattern
        // throws IllegalArgumentException.
        SimpleDateFormat formatter = new SimpleDateFormat(format);
        return formatter.format(date);
    }

    /**
     * Patterns are tried in this order, and the first one that consumes the whole string wins.
     */
    private final static String[] DATE_PATTERNS = {
            "MM.d.yy", "MM/d/yy", "MM-d-yy", "d MMM yy", "d.MMM.yy", "d-MMM-yy", "MMM d, yy"};

    /**
     * Validate that the given string is a valid date with one of the following formats:
     *   MM.d.yy | MM/d/yy | MM-d-yy |
     *   d MMM yy | d.MMM.yy | d-MMM-yy |
     *   MMM d, yy
     * 
     * @param dateStr
     * @return true for valid date
     */
    public static boolean isValidDate(String dateStr) {
        if (getDate(dateStr) != null)
            return true;
        return false;
    }

    /**
     * Convert the date string to a date based on the following formats:
     *   MM.d.yy | MM/d/yy | MM-d-yy |
     *   d MMM yy | d.MMM.yy | d-MMM-yy |
     *   MMM d, yy
     * 
     * @param dateStr
     * @return the converted date
     */
    public static Date getDate(String dateStr) {
        // A new formatter is made on each call because SimpleDateFormat holds parse state and is
        // not thread-safe. Non-lenient parsing rejects out-of-range fields such as month 13 or Feb
        // 30.
        SimpleDateFormat formatter = new SimpleDateFormat();
        formatter.setLenient(false);
        java.text.ParsePosition pos = new java.text.ParsePosition(0);
        for (String pattern : DATE_PATTERNS) {
            formatter.applyPattern(pattern);
            // A partial match under one pattern advances the position, so it is reset before each
            // attempt.
            pos.setIndex(0);
            Date date = formatter.parse(dateStr,pos);
            // The whole string must be consumed, so "3/7/24 extra" fails every pattern. Parsing
            // ignores letter counts, so "3/7/24" matches MM/d/yy as March 7. Two-digit years are
            // placed in the century window around the present, while a four-digit year such as
            // "3/7/2024" is taken literally. MMM month names follow the default locale.
            if (date != null && pos.getIndex() == dateStr.length())
                return date;
        }
        return null;
    }

    public static DTSObject[] setAND(DTSObject[] first, DTSObject[] second) {
        // The empty array only supplies the element type to toArray: Term[] or DTSConcept[], so
        // callers can cast the result to the collection's type.
        DTSObject[] cons = (first instanceof Term[]) ? new Term[0] : new DTSConcept[0];
        Set<DTSObject> set1 = getSet(second);
        Set<DTSObject> set2 = getSet(first);
        set1.retainAll(set2);
        return set1.toArray(cons);
    }
    
    public static DTSObject[] setOR(DTSObject[] first, DTSObject[] second) {
        DTSObject[] cons = (first instanceof Term[]) ? new Term[0] : new DTSConcept[0];
        Set<DTSObject> set1 = getSet(second);
        Set<DTSObject> set2 = getSet(first);
        set1.addAll(set2);
        return set1.toArray(cons);
    }
    
    public static DTSObject[] setANDNOT(DTSObject[] first, DTSObject[] second) {
        DTSObject[] cons = (first instanceof Term[]) ? new Term[0] : new DTSConcept[0];
        Set<DTSObject> set1 = getSet(second);
        Set<DTSObject> set2 = getSet(first);
        set1.removeAll(set2);
        return set1.toArray(cons);
    }
    
    /**
     * Duplicates collapse under DTSObject equals and hashCode, so the set operations return arrays
     * with no repeated elements and no defined order.
     */
    private static HashSet<DTSObject> getSet(DTSObject[] array) {
        List<DTSObject> list = Arrays.asList(array);
        HashSet<DTSObject> set = new HashSet<DTSObject>(list);
        return set;
    }
}
