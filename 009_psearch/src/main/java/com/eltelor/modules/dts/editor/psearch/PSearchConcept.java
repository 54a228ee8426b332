package com.eltelor.modules.dts.editor.psearch;

import com.eltelor.dts.client.common.DTSObject;

import java.util.ArrayList;

/**
 *  One entry of a pSearch result list: the concept or term found, the text
 * shown for it and the names of it that matched the pattern (its own name
 * and any matching synonyms).
 *
 * @see PSearchController
 * @see PResultPanel
 */
public class PSearchConcept
{
    /**
     *  The concept or term found.
     */
    private DTSObject obj ;

    /**
     *  The text shown in the result list.
     */
    private String displayName ;

    /**
     *  The matching names of this object.
     */
    private ArrayList<String> names ;


    /**
     *  Create a result entry. The names list is copied, because the caller
     * reuses its list for the next object.
     *
     * @param obj the concept or term found.
     * @param displayName the text shown in the result list.
     * @param names the matching names of the object.
     */
    PSearchConcept(DTSObject obj, String displayName, ArrayList<String> names)
    {
        // May be a concept or a term; PResultPanel exports and shows a status only for DTSConcept.
        this.obj = obj;
        this.displayName = displayName;
        this.names = new ArrayList<String>(names);
    }

    /**
     *  Get the concept or term of this entry.
     *
     * @return the object found.
     */
    public DTSObject getObject()
    {
        return obj;
    }

    /**
     *  Get the text shown for this entry.
     *
     * @return the display name.
     */
    public String getDisplayName()
    {
        return displayName;
    }

    /**
     *  Get the matching names of this entry.
     *
     * @return the list of names.
     */
    public ArrayList<String> getNames()
    {
        // Returns the stored list itself, so changes made by a caller show in this entry.
        return names;
    }

    @Override
    public String toString()
    {
        // Used wherever the entry is shown without PResultPanel's renderer, which adds synonyms
        // and status.
        return displayName;
    }
}
