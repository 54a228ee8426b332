/*
 * Wraps one concept, namespace or subset with a content version and a modifier, so it can be
 * shown, compared and sorted as an entry in an export drop list. The constructors look up the full
 * namespace or subset, and its versions, through the DTSAppManager query service, so each of them
 * can throw when a lookup fails. Sorting puts namespaces first, then subsets, then concepts.
 * Within each group, entries are ordered by name and then by version release date. Namespace names
 * for concepts come from a static cache that all entries share.
 */
package com.eltelor.modules.dts.editor.exportmodule;

import com.eltelor.beans.dts.plugin.DTSAppManager;
import com.eltelor.dts.client.DTSException;
import com.eltelor.dts.client.common.ContentType;
import com.eltelor.dts.client.concept.DTSConcept;
import com.eltelor.dts.client.namespace.ContentVersion;
import com.eltelor.dts.client.namespace.Namespace;
import com.eltelor.dts.client.namespace.NamespaceAttributeSetDescriptor;
import com.eltelor.dts.common.subset.Subset;
import com.eltelor.dts.common.subset.SubsetDescriptor;
import com.eltelor.modules.version.VersionSelectPanel;

import java.util.Date;
import java.util.HashMap;

/**
 * Implements raw Comparable, so compareTo receives an Object and checks the type itself.
 */
public class DropListEntry implements Comparable
{
    enum Type
    {
        CONCEPT,
        NAMESPACE,
        SUBSET
    }
    
    /**
     * Only concept entries get a modifier; namespace and subset entries keep null.
     */
    enum Modifier
    {
        ALL,
        ONLY,
        DESCENDANTS,
        CHILDREN
    }
    
    /**
     * Maps a namespace id to its name and is filled lazily by getNamespaceName; all entries share
     * it and nothing is ever removed.
     */
    private static HashMap<Integer, String> spaceMap = new HashMap<Integer, String>();
    
    private Type type;
    /**
     * Holds a DTSConcept, Namespace or Subset to match type; equals, compareTo and toString cast
     * it on that basis.
     */
    private Object object;
    private ContentVersion version;
    private Modifier modifier;
    
    DropListEntry(DTSConcept con) throws Exception
    {
        type = Type.CONCEPT;
        object = con;
        // Picks the namespace version that applies at the concept's snapshot date.
        version = VersionSelectPanel.getNamespaceVersionForDate(con.getNamespaceId(), con.getSnapshotDate());
        if (version == null)
        // no version found for the snapshot date: fall back to a placeholder version
        {
           System.out.println("version is null on " + con.getName());
           System.out.println("nsid=" + con.getNamespaceId() + " date=" + con.getSnapshotDate());
           // The placeholder keeps version non-null, since toString and the comparisons
           // dereference it.
           version = new ContentVersion("unknown", -1, null, con.getNamespaceId(), new Date());
        }
        // Concept entries start as ONLY, which toString renders with no prefix.
        modifier = Modifier.ONLY;
    }
    
    DropListEntry(Namespace space) throws Exception
    {
        type = Type.NAMESPACE;
        // Stores a fresh lookup by id with all attributes, not the instance passed in.
        object = getNamespaceById(space.getId());
        ContentVersion[] vers =
            DTSAppManager.getQuery().getNamespaceQuery().getVersions(space.getId());
        // Takes the first version the query returns; an empty array throws
        // ArrayIndexOutOfBoundsException out of the constructor.
        version = vers[0];
        modifier = null;
    }
    
    DropListEntry(Subset subset) throws Exception
    {
        type = Type.SUBSET;
        object = getSubsetById(subset.getId());
        ContentVersion[] vers =
            DTSAppManager.getQuery().getSubsetQuery().getVersions(subset.getId());
        version = vers[0];
        modifier = null;
    }
    
    /**
     * Builds an entry straight from a version; any content type other than NAMESPACE is treated as
     * a subset.
     */
    DropListEntry(ContentVersion vers) throws Exception
    {
        version = vers;
        modifier = null;
        if (vers.getContentType() == ContentType.NAMESPACE)
        {
            type = Type.NAMESPACE;
            object = getNamespaceById(vers.getContentId());
        }
        else
        {
            type = Type.SUBSET;
            object = getSubsetById(vers.getContentId());
        }
    }
    
    Type getType()
    {
        return type;
    }
    
    Object getObject()
    {
        return object;
    }
    
    ContentVersion getVersion()
    {
        return version;
    }
    
    Modifier getModifier()
    {
        return modifier;
    }
    
    void setModifier(Modifier mod)
    {
        modifier = mod;
    }
    
    @Override
    public boolean equals(Object o)
    {
        if (o == null)
            return false;
        if (!(o instanceof DropListEntry))
            return false;
        // Entries of different types are never equal, which keeps the casts below matched.
        if (type != ((DropListEntry) o).getType())
            return false;
        DropListEntry entry = (DropListEntry) o;
        // Equal means the same wrapped object and the same release date; modifier is not compared,
        // so two concept entries that differ only in modifier are equal.
        switch(type)
        {
            case NAMESPACE:
                if (((Namespace) object).equals((Namespace) entry.getObject()) &&
                    version.getReleaseDate().equals(entry.getVersion().getReleaseDate()))
                    return true;
                return false;
            case SUBSET:
                if (((Subset) object).equals((Subset) entry.getObject()) &&
                    version.getReleaseDate().equals(entry.getVersion().getReleaseDate()))
                    return true;
                return false;
            default: // CONCEPT
                if (((DTSConcept) object).equals((DTSConcept) entry.getObject()) &&       
                    version.getReleaseDate().equals(entry.getVersion().getReleaseDate()))
                    return true;
                return false;
        }
    }
    
    @Override
    public int compareTo(Object o)
    {
        if (o == null)
            throw new NullPointerException();
        if (!(o instanceof DropListEntry))
            throw new ClassCastException();
        DropListEntry entry = (DropListEntry) o;
        int val;
        // Ranks by type first: a namespace against a subset gives -1, and a subset against a
        // namespace gives 1; a concept against a subset gives 1.
        switch(type)
        {
            case NAMESPACE:
                if (entry.getType() != Type.NAMESPACE)
                    return -1;
                val = ((Namespace) object).getName().compareToIgnoreCase(
                       ((Namespace) entry.getObject()).getName());
                if (val == 0)
                   val = compareVersions(version, entry.getVersion());
                return val;
            case SUBSET:
                if (entry.getType() == Type.NAMESPACE)
                    return 1;
                if (entry.getType() == Type.CONCEPT)
                    return -1;
                val = ((Subset) object).getName().compareToIgnoreCase(
                    ((Subset) entry.getObject()).getName());
                if (val == 0)
                    val = compareVersions(version, entry.getVersion());
                return val;
            default: // CONCEPT
                if (entry.getType() != Type.CONCEPT)
                    return 1;
                // Concepts are grouped by namespace name, so every concept of "Alpha" sorts before
                // any of "Beta"; then by concept name, then by release date.
                val = getNamespaceName(((DTSConcept) object).getNamespaceId()).compareToIgnoreCase(
                        getNamespaceName(((DTSConcept) entry.getObject()).getNamespaceId()));
                if (val == 0) 
                {
                    val = ((DTSConcept) object).getName().compareToIgnoreCase(
                           ((DTSConcept) entry.getObject()).getName());
                    if (val == 0)
                        val = compareVersions(version, entry.getVersion());
                }
                return val;
        }
    }
    
    @Override
    public String toString()
    {
        switch (type)
        {
            case CONCEPT:
                // A concept with modifier CHILDREN named Heart in namespace Anatomy at version v1
                // renders as "CHILDREN Heart[Anatomy:v1]", and with ONLY as "Heart[Anatomy:v1]".
                return (modifier==Modifier.ONLY?"":modifier+" ")+
                        ((DTSConcept) object).getName()+
                       "["+
                       getNamespaceName(((DTSConcept) object).getNamespaceId())+
                       ":"+version.getName()+"]";
            case NAMESPACE:
                return "["+((Namespace) object).getName()+":"+version.getName()+"]";
            case SUBSET:
                return "{"+((Subset) object).getName()+":"+version.getName()+"}";
            default:
                return null;
        }
    }
    
    /**
     * Date.compareTo is ascending, so the older release sorts first.
     */
    private int compareVersions(ContentVersion v1, ContentVersion v2)
    {
        return v1.getReleaseDate().compareTo(v2.getReleaseDate());
    }
    
    /**
     * Looks the id up in the shared cache and queries the namespace only on a miss.
     */
    private String getNamespaceName(int id)
    {
        if (!spaceMap.containsKey(id))
        {
            try
            {
                Namespace space = getNamespaceById(id);
                spaceMap.put(id, space.getName());
            }
            catch (Exception e)
            {
                e.printStackTrace();
                // Failures are not cached, so the next call for this id tries the lookup again.
                return "*unknown*";
            }
        }
        return spaceMap.get(id);
    }
    
    private Namespace getNamespaceById(int id) throws DTSException
    {
        return DTSAppManager.getQuery().getNamespaceQuery().findNamespaceById(
                id, NamespaceAttributeSetDescriptor.ALL_ATTRIBUTES);
    }
    
    private Subset getSubsetById(int id) throws DTSException
    {
        return DTSAppManager.getQuery().getSubsetQuery().findSubsetById(
                id, SubsetDescriptor.ALL_ATTRIBUTES);
    }

}
