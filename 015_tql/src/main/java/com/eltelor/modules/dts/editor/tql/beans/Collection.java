/*
 * Describes one TQL collection: the context that supplies candidate objects, whether they are
 * concepts or terms, the status filter, and an ordered list of selectors. getObjects turns the
 * description into results by first loading a base set from a subset, a ConSet file or a TermSet
 * file, according to the context, and then passing that set, this collection and the selectors to
 * a SelectorEvaluator. A namespace context loads nothing here and hands the evaluator a null base
 * set. Progress goes to the exporter's log at level 1, and failures are thrown as Exceptions whose
 * messages name the context.
 */
package com.eltelor.modules.dts.editor.tql.beans;

import com.eltelor.beans.dts.plugin.DTSAppManager;
import com.eltelor.dts.client.DTSQuery;
import com.eltelor.dts.client.common.DTSObject;
import com.eltelor.dts.client.common.ItemStatus;
import com.eltelor.dts.client.concept.ConceptAttributeSetDescriptor;
import com.eltelor.dts.client.term.TermAttributeSetDescriptor;
import com.eltelor.modules.dts.editor.tql.SelectorEvaluator;
import com.eltelor.modules.dts.editor.tql.TQL;
import com.eltelor.modules.dts.editor.tql.TQLConset;
import com.eltelor.modules.dts.editor.tql.TQLTermset;
import com.eltelor.modules.dts.editor.tql.TQLUtils;
import com.eltelor.modules.dts.editor.tql.extractors.ExtractorFactory;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** 
 *  This class encapsulates a TQL Collection representation.
 */

public class Collection {

    /**
     * ALL carries its own display name "All", while each remaining constant reuses the text of the
     * matching ItemStatus, so toString output lines up with the client status names.
     */
    public static enum Status {ALL("All"), ACTIVE(ItemStatus.ACTIVE.toString()),
        INACTIVE(ItemStatus.INACTIVE.toString()), DELETED(ItemStatus.DELETED.toString());
        private String name;
        Status(String nam) { name = nam; }
        public String toString() {return name; }
    }
    
    public static enum Type {CONCEPT, TERM};

    /**
     * New collections default to a context with a null name, concept type, active status and an
     * empty, mutable selector list.
     */
    private Context        context   = new Context(null);
    private Type           type      = Type.CONCEPT;
    private Status         status    = Status.ACTIVE;
    private List<Selector> selectors = new ArrayList<Selector>();
    
    public Collection() {}

    public Context getContext() { return context; }
    
    public void setContext(Context ctx) { context = ctx; }
  
    public Type getType() { return type; }
    
    public void setType(Type typ) { type = typ; }
    
    public Status getStatus() { return status; }
    
    /**
     * ALL has no ItemStatus counterpart, so it reaches the default branch and yields null; callers
     * must treat null as "no status filter".
     */
    public ItemStatus getItemStatus() {
        switch (status) {
        case ACTIVE:
            return ItemStatus.ACTIVE;
        case INACTIVE:
            return ItemStatus.INACTIVE; 
        case DELETED:
            return ItemStatus.DELETED; 
        default:
            return null;
        }
    }

    public void setStatus(Status stat) { status = stat; }

    public boolean isConceptCollection() { 
       if (type == Type.CONCEPT) 
           return true; 
       return false;
    }
    
    public boolean isTermCollection() { 
        if (type == Type.TERM) 
            return true; 
        return false;
    }

    public List<Selector> getSelectors() { return selectors; }
    
    public void setSelectors(List<Selector> slcs) { selectors = slcs; }
    
    public void addSelector(Selector slc) { selectors.add(slc); }
    
    /**
     * A namespace context is valid only when it narrows the collection somehow: at least one
     * selector, a deferred context, or a name other than "All". For example, context "All" with no
     * selectors and not deferred gives false.
     */
    public boolean isValid() {
        if (context.isNamespaceContext()) {
            if ((selectors.size() > 0) || context.isDeferred() || !context.getName().equals("All"))
                return true;
            return false;
        }
        
        // Every context other than a namespace must be a ConSet, TermSet or subset to be valid.
        if (!context.isConSetContext() && !context.isTermSetContext() &&  !context.isSubsetContext())
            return false;
        return true;
    }
    
    public String report() {
        return toString();
    }
    
    /**
     * Yields the header "Collection <context>(<type>:<status>)" followed by one indented line per
     * selector, in list order.
     */
    public String toString() {
        StringBuffer sb = new StringBuffer("Collection ");
        sb.append(context);
        sb.append("(");
        sb.append(type);
        sb.append(":");
        sb.append(status);
        sb.append(")");
        for (int n = 0; n < selectors.size(); n++) {
            sb.append("\n  ");
            sb.append(selectors.get(n).toString());
        }
        return sb.toString();
    }
    
    /**
     * A namespace context skips the whole loading block, so objs stays null when it reaches the
     * evaluator.
     */
    public DTSObject[] getObjects(TQL exporter, ExtractorFactory factory) throws Exception {
        DTSObject[]    objs     = null;
        DTSQuery       queryMgr  = DTSAppManager.getQuery();
        String         typeName  = (type == Type.CONCEPT) ? "Concept" : "Term";
        Context        ctx       = getContext();
        
        if (!ctx.isNamespaceContext()) {
            if (ctx.isSubsetContext()) {      
                try {
                    // A negative subset id means the name was not found. Because this throw sits
                    // inside the try, the catch below rewraps it, giving for example "Error
                    // fetching concepts from Subset 'X':No such Subset 'X'.".
                    int sid = TQLUtils.getSubsetId(ctx.getName());
                    if (sid < 0)
                        throw new Exception(
                                new StringBuilder("No such Subset '").append(ctx.getName())
                                                                     .append("'.").toString());
                    
                    Date date = ctx.getEffectiveDate();    
                    exporter.log(new StringBuilder("Fetching Subset Concepts from '").append(ctx.getName())
                                                                                     .append("' ...").toString(),
                                 1);
                    // Subset members are always fetched as concepts without attributes, as of the
                    // context's effective date, whatever this collection's type is.
                    objs = queryMgr.getSubsetQuery().fetchConcepts(sid, date, ConceptAttributeSetDescriptor.NO_ATTRIBUTES);
                    exporter.log(new StringBuilder(String.valueOf(objs.length)).append(" concepts fetched from {")
                                                                               .append(ctx.getName())
                                                                               .append("}.").toString(),
                                 1);
                } catch (Exception e) {
                    throw new Exception(
                         new StringBuilder("Error fetching concepts from Subset '").append(ctx.getName())
                                                                                   .append("':")
                                                                                   .append(e.getMessage()).toString(),
                                 e);
                }
            } else {
                if (ctx.isConSetContext()) {
                    // The existence check sits outside the try, so a missing ConSet is reported
                    // with its plain "No such ConSet" message and is not rewrapped.
                    if (!TQLConset.getInstance().consetExists(ctx.getName()))
                        throw new Exception(
                                new StringBuilder("No such ConSet '").append(ctx.getName())
                                                                     .append("'.").toString());
                    
                    exporter.log(new StringBuilder("Reading ConSet file '").append(ctx.getName())
                                                                           .append("' ...").toString(),
                                 1);
                    try {
                        objs = TQLConset.getInstance().readConset(ctx.getName(), 
                                                                  ConceptAttributeSetDescriptor.NO_ATTRIBUTES);
                        // The count message uses the collection's type name and adds an "s" except
                        // for one object: 1 gives "1 Concept read.", 3 gives "3 Concepts read.".
                        exporter.log(new StringBuilder(String.valueOf(objs.length)).append(" ").append(typeName)
                                                                                   .append((objs.length == 1) ? "" : "s")
                                                                                   .append(" read.").toString(),
                                     1);
                    } catch (Exception e) {
                        throw new Exception(
                                new StringBuilder("Error reading ConSet file '").append(ctx.getName())
                                                                                .append("':")
                                                                                .append(e.getMessage()).toString(),
                                                                                        e);
                    }
                } else {
                    // Any non-namespace context that is neither a subset nor a ConSet is read as a
                    // TermSet.
                    if (!TQLTermset.getInstance().termsetExists(ctx.getName()))
                        throw new Exception(
                                new StringBuilder("No such TermSet '").append(ctx.getName()).append("'.").toString());
                    exporter.log(new StringBuilder("Reading TermSet file '").append(ctx.getName())
                                                                            .append("' ...").toString(),
                                                                                    1);
                    try {
                        // TermSet objects are read without term attributes; a read failure is
                        // rewrapped with the file name and keeps the original exception as its
                        // cause.
                        objs = TQLTermset.getInstance().readTermset(ctx.getName(), 
                                                                    TermAttributeSetDescriptor.NO_ATTRIBUTES);
                        exporter.log(new StringBuilder(String.valueOf(objs.length)).append(" ").append(typeName)
                                                                                   .append((objs.length == 1) ? "" : "s")
                                                                                   .append(" read.").toString(),
                                                                                           1);
                    } catch (Exception e) {
                        throw new Exception(
                                new StringBuilder("Error reading TermSet file '").append(ctx.getName())
                                                                                 .append("':")
                                                                                 .append(e.getMessage()).toString(),
                                                                                         e);
                    }
                }
            }
        }
        // The collection description and its context id are written to standard output on every
        // call, in addition to the exporter log.
        System.out.println(new StringBuilder(String.valueOf(toString())).append(" id=")
                                                                            .append(context.getId()).toString());
        
        // The evaluator gets this collection along with its selector list and the extractor
        // factory, so selector evaluation can consult the collection's type and status.
        SelectorEvaluator evaluator = new SelectorEvaluator(exporter, getSelectors(),
                                                                      factory, this);
        return evaluator.evaluate(objs);
    }
}
