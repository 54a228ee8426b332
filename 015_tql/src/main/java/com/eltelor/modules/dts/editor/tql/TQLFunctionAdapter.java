/*
 * Base class that gives every TQLFunction method a neutral default, so a concrete function
 * overrides only what it needs. The defaults are an empty name, no aggregation, no forced full
 * search and an empty validation result. Value extraction turns each retrieved object into one
 * string through extractValue, which subclasses can override per object while keeping the array
 * handling of extractValues.
 */
package com.eltelor.modules.dts.editor.tql;

import com.eltelor.dts.client.association.ConceptAssociation;
import com.eltelor.dts.client.association.Synonym;
import com.eltelor.dts.client.association.TermAssociation;
import com.eltelor.dts.client.attribute.DTSProperty;
import com.eltelor.dts.client.attribute.DTSQualifier;
import com.eltelor.dts.client.attribute.DTSRole;
import com.eltelor.dts.client.common.ItemStatus;
import com.eltelor.dts.client.concept.DTSConcept;
import com.eltelor.dts.client.namespace.Authority;
import com.eltelor.dts.client.namespace.ContentVersion;
import com.eltelor.dts.client.namespace.Namespace;
import com.eltelor.dts.client.term.Term;
import com.eltelor.dts.common.subset.Subset;
import com.eltelor.modules.dts.editor.tql.beans.TQLField;

/**
 *  Convenience adapter for the <code>{@link TQLFunction}</code> interface.
 *  Provides default implementations of all methods.
 */
public abstract class TQLFunctionAdapter implements TQLFunction
{

    @Override
    public String getName()
    {
        return "";
    }

    @Override
    public boolean isAggregator()
    {
        return false;
    }

    @Override
    public boolean forceFullSearch(String op, String value)
    {
        return false;
    }

    /**
     * The empty result means the argument passed, so functions that need no checks can inherit
     * this.
     */
    @Override
    public String validateArgument(TQLField field)
    {
        return "";
    }

    /**
     * Default implementation iterates over all the objects,
     * invoking extractValue(objects[i]) for each
     * and returning the results as an String array.
     */
    @Override
    public String[] extractValues(Object[] objs, TQLField field)
    {
        // The result has the same length and order as the input, one string per object.
        String[] values = new String[objs.length];
        for(int i=0; i<values.length; i++)
            values[i] = extractValue(objs[i], field);
        return values;
    }

    /**
     * Default implementation extracts string data from any of the
     * DTS API objects supported.
     */
    protected String extractValue(Object obj, TQLField field)
    {
        // Type checks run in order, the first match wins, and any other type falls back to
        // toString. field is read only in the two association branches.
        if(obj instanceof String)
            return (String)obj;
        if(obj instanceof DTSConcept)
            return ((DTSConcept)obj).getName();
        if(obj instanceof Term)
            return ((Term)obj).getName();
        if(obj instanceof Synonym)
            return ((Synonym)obj).getTerm().getName();
        if(obj instanceof DTSProperty)
            return ((DTSProperty)obj).getValue();
        // Synonyms and roles report the name of the term or concept they point to, not of the
        // synonym or role itself.
        if(obj instanceof DTSRole)
            return ((DTSRole)obj).getValueConcept().getName();
        if(obj instanceof ConceptAssociation)
        {
            // The attribute's inverse flag picks the side: an inverse attribute returns the
            // from-side name, otherwise the to-side name; term associations follow the same rule.
            if(field.getAttribute().isInverse())
                return ((ConceptAssociation)obj).getFromConcept().getName();
            return ((ConceptAssociation)obj).getToConcept().getName();
        }
        if(obj instanceof TermAssociation)
        {
            if(field.getAttribute().isInverse())
                return ((TermAssociation)obj).getFromTerm().getName();
            return ((TermAssociation)obj).getToTerm().getName();
        }
        if(obj instanceof DTSQualifier)
            return ((DTSQualifier)obj).getValue();
        if(obj instanceof Namespace)
            return ((Namespace)obj).getName();
        if(obj instanceof Authority)
            return ((Authority)obj).getDescription();
        if(obj instanceof Subset)
            return ((Subset)obj).getName();
        if(obj instanceof ItemStatus)
            return ((ItemStatus)obj).toString();
        if(obj instanceof ContentVersion)
            return ((ContentVersion)obj).getName();
        return obj.toString();
    }
}
