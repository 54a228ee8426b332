package com.eltelor.modules.dts.editor.tql;

import com.eltelor.beans.dts.plugin.DTSAppManager;
import com.eltelor.dts.client.DTSException;
import com.eltelor.dts.client.DTSQuery;
import com.eltelor.dts.client.association.AssociationType;
import com.eltelor.dts.client.association.ConceptAssociation;
import com.eltelor.dts.client.association.ItemsConnected;
import com.eltelor.dts.client.association.Synonym;
import com.eltelor.dts.client.association.TermAssociation;
import com.eltelor.dts.client.attribute.DTSProperty;
import com.eltelor.dts.client.attribute.DTSPropertyType;
import com.eltelor.dts.client.attribute.DTSQualifier;
import com.eltelor.dts.client.attribute.DTSRole;
import com.eltelor.dts.client.attribute.DTSRoleType;
import com.eltelor.dts.client.attribute.QualifierType;
import com.eltelor.dts.client.attribute.RoleModifier;
import com.eltelor.dts.client.attribute.ValidatedItem;
import com.eltelor.dts.client.attribute.Validator;
import com.eltelor.dts.client.common.DTSObject;
import com.eltelor.dts.client.common.ItemStatus;
import com.eltelor.dts.client.concept.ConceptAttributeSetDescriptor;
import com.eltelor.dts.client.concept.DTSConcept;
import com.eltelor.dts.client.concept.OntylogConcept;
import com.eltelor.dts.client.concept.SearchQuery;
import com.eltelor.dts.client.concept.ThesaurusConceptQuery;
import com.eltelor.dts.client.namespace.Namespace;
import com.eltelor.dts.client.namespace.NamespaceType;
import com.eltelor.dts.client.term.Term;
import com.eltelor.dts.client.term.TermAttributeSetDescriptor;
import com.eltelor.dts.client.term.TermQuery;
import com.eltelor.modules.dts.editor.tql.beans.ArgumentBean;
import com.eltelor.modules.dts.editor.tql.beans.AssignmentArgument;
import com.eltelor.modules.dts.editor.tql.beans.Collection;
import com.eltelor.modules.dts.editor.tql.beans.CollectionStatement;
import com.eltelor.modules.dts.editor.tql.beans.ConceptContext;
import com.eltelor.modules.dts.editor.tql.beans.Context;
import com.eltelor.modules.dts.editor.tql.beans.ObjectArgument;
import com.eltelor.modules.dts.editor.tql.beans.QualifiedObject;
import com.eltelor.modules.dts.editor.tql.beans.StatementBean;
import com.eltelor.modules.dts.editor.tql.beans.TQLField;
import com.eltelor.modules.dts.editor.tql.beans.TermContext;
import com.eltelor.modules.dts.editor.tql.extractors.ExtractorFactory;
import com.eltelor.modules.dts.editor.tql.extractors.ValueExtractor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * <p>Title: TQLEdit</p>
 * <p>Description: Provides package-level methods for performing edits using
 * TQL. These methods enable actions in this package to avoid significant
 * duplication of code.</p>
 */

public class TQLEdit
{

  /**
   * Creates the concepts or terms in the specified collection.
   *
   * @param exporter the exporter itself.
   * @param bean the statement bean.
   * @param isConcept whether creating concepts, or terms.
   * @return the number of concepts/terms processed.
   **/

  static int createConceptsTerms(TQL exporter,
                                 CollectionStatement bean,
                                 boolean isConcept)
  {
    int nct = 0;
    // Resolves the collection's namespace once; every created item goes into that namespace, and
    // its type decides between Ontylog and thesaurus concepts.
    Namespace space = TQLUtils.getNamespace(
      bean.getCollection().getContext().getName());
    boolean isOntylog =
      space.getNamespaceType() == NamespaceType.ONTYLOG ||
      space.getNamespaceType() == NamespaceType.ONTYLOG_EXTENSION;
    List<ArgumentBean> list = bean.getArguments();
    for (int fn = 0; fn < list.size(); fn++)
    {
      ObjectArgument obj = (ObjectArgument)list.get(fn);
      String name = obj.getName();
      // An argument that already resolved to an object names an existing item, so CREATE skips it
      // and leaves it untouched.
      if (obj.getObject() != null)
      {
        exporter.log(
          "Ignoring existing " + (isConcept?"Concept":"Term") + " '" +
          name + "' on CREATE." , 5);
      }
      else
      {
        String codeValue = obj.getCode();
        // An empty code is treated the same as no code, so the server never receives "" as a code
        // value.
        if (codeValue != null && codeValue.equals(""))
          codeValue = null;
        // A non-numeric id throws NumberFormatException here, outside the try below, so it is not
        // caught within this loop.
        int idValue = Integer.parseInt(obj.getId());
        // Only -1 or a positive id passes this check. For example, 0 and -5 are rejected, while -1
        // and 42 are accepted.
        if (idValue == 0 || idValue < -1)
        {
          exporter.log(
            "Ignoring " + (isConcept?"Concept":"Term") +
            " with invalid Id value '" + idValue + "' on CREATE." ,
            5);
        }
        else
        {
          try
          {
            if (isConcept)
            {
              if (isOntylog)
              {
                OntylogConcept ocon = new OntylogConcept(name,
                                                         idValue,
                                                         codeValue,
                                                         space.getId());
                // The concept returned by addConcept replaces the local copy, so the primitive
                // update below acts on the stored concept and not on the unsaved one.
                ocon = (OntylogConcept)DTSAppManager.getQuery().
                        getOntylogExtConceptQuery().addConcept(ocon);
                DTSAppManager.getQuery().getOntylogExtConceptQuery().
                       updatePrimitive(ocon,true);
              }
              else
              {
                DTSConcept con = new DTSConcept(name, idValue,
                                                codeValue, space.getId());
                DTSAppManager.getQuery().getThesaurusQuery().
                  addConcept(con);
              }
            }
            else
            {
              Term term = new Term(name, idValue, codeValue, space.getId());
              DTSAppManager.getQuery().getTermQuery().addTerm(term);
            }
            // The count grows only after the add call returns. A failed create is logged and not
            // counted.
            nct++;
          }
          catch (Exception e)
          {
            e.printStackTrace();
            exporter.log("Error creating " + 
              (isConcept ? "Concept" : "Term") + " '" + name + "'.",
              4);
          }
        }
      }
    }
    return nct;
  }

  /**
   * Deletes the specified Concepts.
   *
   * @param exporter the exporter itself.
   * @param bean the statement bean.
   * @param delTree whether to delete the concepts' hierarchies.
   * @param delHead whether to delete the concepts themselves.
   * @param perm whether to delete permanently.
   * @return the number of concepts deleted.
   **/

  static int deleteConcepts(TQL exporter, StatementBean bean,
                              boolean delTree, boolean delHead,
                              boolean perm)
  {
    return deleteConcepts(exporter, buildConceptList(exporter,
                           (CollectionStatement)bean),
                            delTree, delHead, perm);
  }

  /**
   * Deletes the specified Concepts.
   *
   * @param exporter the exporter itself.
   * @param cons the array of concepts.
   * @param delTree whether to delete the concepts' hierarchies.
   * @param delHead whether to delete the concepts themselves.
   * @param perm whether to delete permanently.
   * @return the number of concepts deleted.
   **/

  static int deleteConcepts(TQL exporter, DTSConcept[] cons,
                            boolean delTree, boolean delHead,
                            boolean perm)
  {
    int nc = 0, nt = 0;
    int nsid = -1;
    String name = "";
    QualifiedObject axisObj = null;
    ConceptAttributeSetDescriptor casd =
      new ConceptAttributeSetDescriptor("delcon");
    // The limit is one below Integer.MAX_VALUE, which leaves the number of fetched attributes
    // bounded only in practice.
    casd.setAttributesLimit(Integer.MAX_VALUE - 1);
    ThesaurusConceptQuery query =
      DTSAppManager.getQuery().getThesaurusQuery();
    
    // Determine hierarchy to follow.
    
    if (delTree && cons.length > 0)
    {
      // The first concept's namespace decides the hierarchy axis for the whole array. An empty
      // array has no concepts to traverse, so this step is skipped.
      nsid = cons[0].getNamespaceId();
      try { axisObj = exporter.getAxisObject(nsid); }
      catch(Exception e) { return 0; }
      // Without a hierarchy association there is nothing to traverse, so the whole tree delete is
      // abandoned and reports 0.
      if (axisObj == null || !(axisObj.getObject() instanceof AssociationType))
      {
        try
        {
          name = DTSAppManager.getQuery().getNamespaceQuery().
                  findNamespaceById(nsid).getName();
        }
        catch(Exception e) { }
        exporter.log(
          "No hierarchy Association present for tree traversal" +
          " in Namespace '" + name + "'.", 4);
        return 0;
      }
      // The axis descriptor replaces the default one, so the later fetches include the hierarchy
      // links that getThesaurusKids reads.
      casd = getAxisCASD(axisObj);
    }
    
    // Fill descriptor for synonyms, if we're pruning terms.
    
    boolean doPrune = exporter.getPruneTerms();
    // Pruning needs the synonyms fetched on each concept, because pruneTerms reads
    // getFetchedSynonyms and does no fetch of its own.
    if (doPrune)
      casd.setAllSynonymTypes(true);
    if (doPrune || delTree)
    {
      // Reloads every concept with the descriptor so the fetched associations and synonyms are
      // present before the loop uses them.
      cons = fillConceptsWithAttributes(cons, casd);
    }

    for (int cn = 0; cn < cons.length; cn++)
    {
      // An abort returns at once with the partial count. Deletions that already ran stay in
      // effect.
      if (exporter.isAborted()) return nc;
      if (cons[cn] != null)
      {
        
        // Delete descendant concepts, if necessary.
        
        if (delTree)
        {
          try
          {
            name = cons[cn].getName();
            // Reloads the concept, because an earlier iteration may already have deleted it as a
            // descendant of another head. A null or failed lookup is taken to mean it is gone.
            cons[cn] = query.findConceptById(cons[cn].getId(),
              cons[cn].getNamespaceId(), casd);
          }
          catch(Exception e)
          {
            cons[cn] = null;
          }
          if (cons[cn] == null)
          {
            exporter.log("Concept '" + name +
              "' was already deleted.", 4);
            continue;
          }
          // Descendants are deleted before their head, and each successful deletion adds to the
          // concept count.
          DTSConcept[] desc = getThesaurusDescendants(cons[cn],
            axisObj, casd);
          for (int i = 0; i < desc.length; i++)
          {
            try
            {
              deleteConcept(desc[i], perm);
              nc++;
            }
            catch(Exception e)
            {
              exporter.log("Error deleting concept '" +
                desc[i].getName() + "'.", 4);
            }
          }
        }

        // Prune terms, if necessary.
        
        if (doPrune)
          nt += pruneTerms(exporter, cons[cn], perm);

        // Delete requested concepts, if necessary.
        
        if (delHead)
        {
          try
          {
            // When delHead is false, only the descendants and terms are removed and the named
            // concept stays.
            deleteConcept(cons[cn], perm);
            nc++;
          }
          catch(Exception e)
          {
            exporter.log("Error deleting concept '" +
              cons[cn].getName() + "'.", 4);
          }
        }     
      }
    }
    
    // Cleanup, and finish.
    
    if (doPrune)
      exporter.log(nt + " terms " +
        (perm ? "permanently " : "") + "deleted.", 1);
    // The returned count covers concepts only. Pruned terms are reported through the log above.
    return nc;
  }
  
  /**
   * Either deletes, or marks as deleted, in accordance with
   * the perm flag.
   *
   * @param concept the concept.
   * @param perm whether to delete permanently.
   **/

  private static void deleteConcept(DTSConcept concept, boolean perm)
    throws Exception
  {
    // A non-permanent delete only sets the status to DELETED, so the concept can still be found
    // afterwards.
    if (perm)
      DTSAppManager.getQuery().getThesaurusQuery().deleteConcept(concept);
    else
      updateConceptStatus(concept, ItemStatus.DELETED);
  }
  
  /**
   * Persists the new status on the concept.
   *
   * @param concept the concept.
   * @param status the new status.
   **/

  private static void updateConceptStatus(DTSConcept concept,
                                          ItemStatus status)
    throws Exception
  {
    // newConcept is the same object as concept, so updateConcept receives one instance, already
    // holding the new status, as both the old and the new value.
    DTSConcept newConcept = concept;
    newConcept.setStatus(status);
    DTSAppManager.getQuery().getThesaurusQuery().
      updateConcept(concept, newConcept);
  }
  
  /**
   * Returns the concept list corresponding to the statement bean.
   *
   * @param exporter the exporter itself.
   * @param bean the statement bean.
   * @return the concept array.
   **/

  private static DTSConcept[] buildConceptList(TQL exporter,
                                               CollectionStatement bean)
  {
    List<ArgumentBean> args = bean.getArguments();
    ArrayList<DTSConcept> conList = new ArrayList<DTSConcept>();
    for (int i = 0; i < args.size(); i++)
    {
      try
      {
        ObjectArgument arg = (ObjectArgument)args.get(i);
        Object obj = arg.getObject();
        // A null object means the name did not resolve to a concept. It is skipped with a
        // low-priority message instead of being treated as an error.
        if (obj == null)
          exporter.log("Ignoring missing Concept '" + arg.getName() +
            "' on DELETE.", 5);
        else if (obj instanceof DTSConcept)
          conList.add((DTSConcept)obj);
        else
          exporter.log("Unknown concept in argument list '" + arg.getName() +
            "'.", 4);
      }
      catch(Exception e)
      {
        // An argument that is not an ObjectArgument fails the cast and ends up here.
        exporter.log("Error evaluating '" + args.get(i).getValue().getText() +
          "' in argument list.", 4);
      }
    }
    return conList.toArray(new DTSConcept[0]);
  }
  
  /**
   * Returns a Concept Attribute Set Descriptor compatible with
   * the provided Concept Association Type, or Inverse Concept Association
   * Type, as indicated.
   *
   * @param axisObj the axis object.
   * @return the descriptor.
   **/

  private static ConceptAttributeSetDescriptor getAxisCASD(QualifiedObject axisObj)
  {
    ConceptAttributeSetDescriptor casd =
      new ConceptAttributeSetDescriptor("delete_tree");
    casd.setAttributesLimit(Integer.MAX_VALUE - 1);
    // An inverse axis walks the inverse associations, so the descriptor must fetch the matching
    // direction.
    if (axisObj.isInverse())
      casd.addInverseConceptAssociationType((AssociationType)axisObj.getObject());
    else
      casd.addConceptAssociationType((AssociationType)axisObj.getObject());
    return casd;
  }

  /**
   * Returns the concept descendants on an association.
   *
   * @param con the root concept.
   * @param axisObj the axis object.
   * @param casd the Concept Attribute Set Descriptor.
   * @return the array of descendant concepts.
   **/

  private static DTSConcept[] getThesaurusDescendants(
                               DTSConcept con,
                               QualifiedObject axisObj,
                               ConceptAttributeSetDescriptor casd)
  {
    // Methods traverses tree bottom-up, so duplicates appear only once.
    
    HashSet<DTSConcept> set = new HashSet<DTSConcept>();
    // The root itself is not added to the set; only its descendants are collected.
    getThesaurusDesc(con, axisObj.isInverse(), casd, set);
    return set.toArray(new DTSConcept[0]);
  }

  /**
   * Recursively collects a new concept's descendants.
   *
   * @param con the root concept.
   * @param inv whether to traverse forward, or backward.
   * @param casd the Concept Attribute Set Descriptor.
   * @param set the set being filled.
   **/

  private static void getThesaurusDesc(DTSConcept con, boolean inv,
                                        ConceptAttributeSetDescriptor casd,
                                        Set<DTSConcept> set)
  {
    // Each child is already loaded with the axis descriptor, so its own associations are available
    // for the next level down.
    DTSConcept[] kids = getThesaurusKids(con, inv, casd);
    int len = kids.length;
    // A child already in the set is not entered again, so shared descendants are not walked twice.
    // A cycle that has not finished yet can still recurse.
    for (int i = 0; i < len; i++)
      if (!set.contains(kids[i]))
        getThesaurusDesc(kids[i], inv, casd, set);
    // Children are added only after their subtrees, so the set is filled bottom-up.
    for (int i = 0; i < len; i++)
      set.add(kids[i]);
  }

  /**
   * Returns the children of a given concept.
   *
   * @param con the root concept.
   * @param inv whether to traverse forward, or backward.
   * @param casd the Concept Attribute Set Descriptor.
   * @return the array of child concepts.
   **/

  private static DTSConcept[] getThesaurusKids(DTSConcept con, boolean inv,
                                               ConceptAttributeSetDescriptor casd)
  {
    // Both branches read associations that were fetched earlier. A concept loaded without the axis
    // descriptor yields no children.
    ConceptAssociation[] assns;
    if (inv)
      assns = con.getFetchedInverseConceptAssociations();
    else
      assns = con.getFetchedConceptAssociations();
    DTSConcept[] kids = new DTSConcept[assns.length];
    for (int i = 0; i < assns.length; i++)
      kids[i] = (inv ? assns[i].getFromConcept() : assns[i].getToConcept());
    return fillConceptsWithAttributes(kids, casd);
  }

  /**
   * Fetches the attributes on the given concept arrays.
   *
   * @param cons array of concepts.
   * @param casd Concept Attribute Set Descriptor to fill.
   * @return the new cons array.
   **/

  private static DTSConcept[] fillConceptsWithAttributes(
                               DTSConcept[] cons,
                               ConceptAttributeSetDescriptor casd)
  {
    SearchQuery srchQry = DTSAppManager.getQuery().getSearchQuery();
    try
    {
      // Entries are replaced in place, so the caller's array is changed as well as returned.
      for (int i = 0; i < cons.length; i++)
        cons[i] = srchQry.findConceptById(cons[i].getId(),
                    cons[i].getNamespaceId(), casd);
      return cons;
    }
    catch(DTSException e)
    {
      // On a failed lookup the loop stops. Entries up to that point are reloaded and the rest keep
      // their old values.
      e.printStackTrace();
    }
    return cons;
  }
    
  /**
   * Deletes the specified Terms.
   *
   * @param exporter the exporter itself.
   * @param bean the statement bean.
   * @param perm whether to delete permanently.
   * @return the number of terms deleted.
   **/

  static int deleteTerms(TQL exporter, StatementBean bean,
                           boolean perm)
  {
    return deleteTerms(exporter, buildTermList(exporter,
                        (CollectionStatement)bean), perm);
  }

  /**
   * Deletes the array of Terms.
   *
   * @param exporter the exporter itself.
   * @param terms array of terms to delete.
   * @param perm whether to delete permanently.
   * @return the number of terms deleted.
   **/

  static int deleteTerms(TQL exporter, Term[] terms, boolean perm)
  {
    int n = 0;
    for (int tn = 0; tn < terms.length; tn++)
    {
      // Aborting returns the number deleted so far. Terms already deleted are not restored.
      if (exporter.isAborted()) return n;
      if (terms[tn] != null)
      {
        try
        {
          deleteTerm(terms[tn], perm);
          n++;
        }
        catch (Exception e)
        {
          exporter.log("Error deleting term '" + terms[tn].getName()
            + "'.", 4);
        }
      }
    }
    return n;
  }
  
  /**
   * Either deletes, or marks as deleted, in accordance with
   * the perm flag.
   *
   * @param term the term.
   * @param perm whether to delete permanently.
   **/

  private static void deleteTerm(Term term, boolean perm)
    throws Exception
  {
    if (perm)
      DTSAppManager.getQuery().getTermQuery().deleteTerm(term);
    else
      updateTermStatus(term, ItemStatus.DELETED);
  }
  
  /**
   * Persists the new status on the term.
   *
   * @param term the term.
   * @param status the new status.
   **/

  private static void updateTermStatus(Term term, ItemStatus status)
    throws Exception
  {
    // newTerm is the same object as term, so the update gets the modified term as both the old and
    // the new value.
    Term newTerm = term;
    newTerm.setStatus(status);
    DTSAppManager.getQuery().getTermQuery().updateTerm(term, newTerm);
  }
    
  /**
   * Returns the term list corresponding to the statement bean.
   *
   * @param exporter the exporter itself.
   * @param bean the statement bean.
   * @return the term array.
   **/

  private static Term[] buildTermList(TQL exporter,
                                      CollectionStatement bean)
  {
    TermQuery query =
      DTSAppManager.getQuery().getTermQuery();
    ArrayList<Term> termlist = new ArrayList<Term>();
    List<ArgumentBean> args = bean.getArguments();
    for (int i = 0; i < args.size(); i++)
    {
      try
      {
        ObjectArgument arg = (ObjectArgument)args.get(i);
        Object obj = arg.getObject();
        if (obj == null)
          exporter.log("Ignoring missing Term '" + arg.getName() +
            "' on DELETE.", 5);
        else if (obj instanceof Term)
        {
          Term term = (Term)obj;
          try
          {
            // Every term with the same name in that namespace is collected, so one argument can
            // delete several terms.
            Term terms[] = query.findTermsByName(term.getName(),
              term.getNamespaceId(), TermAttributeSetDescriptor.NO_ATTRIBUTES);
            for (Term t : terms)
              termlist.add(t);
          }
          catch(Exception e)
          {
            exporter.log("Error accessing Term(s) with name '" + 
              term.getName() + "'.", 4);
          }
        }
        else
          exporter.log("Unknown Term in argument list '" + arg.getName() +
            "'.", 4);
      }
      catch(Exception e)
      {
        exporter.log("Error evaluating '" + args.get(i).getValue().getText() +
          "' in argument list.", 4);
      }
    }
    return termlist.toArray(new Term[0]);
  }
  
  /**
   * Deletes all terms associated with the concept.
   *
   * @param exporter the exporter itself.
   * @param con the concept.
   * @param perm whether to delete permanently.
   * @return the number of terms deleted.
   **/

  private static int pruneTerms(TQL exporter,
                                DTSConcept con,
                                boolean perm)
  {
    int nt = 0;
    // Fetching all synonym types lets pruneTerm count every concept that links to the term.
    TermAttributeSetDescriptor tasd = new TermAttributeSetDescriptor("prune");
    tasd.setAllSynonymTypes(true);

    // Fetches synonym objects on provided concept (should have been
    // fetched already.)  Fetches the term on those synonyms.
    // Deletes those terms, if and only if they meet our criterion.
    
    Synonym[] syns = con.getFetchedSynonyms();
    // The synonyms must already be fetched on con. Without them the array is empty and nothing is
    // pruned.
    for (int i = 0; i < syns.length; i++)
      nt += pruneTerm(exporter, syns[i], tasd, perm);
    return nt;
  }

  /**
   * Deletes the given term, if it qualifies for deletion.  That
   * is, if the term is referenced in precisely one synonym.
   *
   * @param exporter the exporter itself.
   * @param syn the Synonym associated with the term.
   * @param tasd the Term Attribute Set Descriptor to use.
   * @param perm whether to delete permanently.
   * @return 1 if term was deleted, 0 otherwise.
   **/

  private static int pruneTerm(TQL exporter, Synonym syn,
                               TermAttributeSetDescriptor tasd,
                               boolean perm)
  {
    Term term = syn.getTerm();
    try
    {
      // Fetch term with appropriate attributes.
      
      term = DTSAppManager.getQuery().getTermQuery().
               findTermByCode(term.getCode(),
                 term.getNamespaceId(), tasd);
      Synonym[] tsyns = term.getFetchedSynonyms();
      // A term is deleted only when this synonym is its sole link. A term shared with other
      // concepts is left in place.
      if (tsyns.length != 1)
        return 0;

      // Delete term, and return appropriate flag.
      
      deleteTerm(term, perm);
      return 1;
    }
    catch(Exception e)
    {
      exporter.log("Error pruning term '" + term.getName() +
        "'.", 4);
    }
    return 0;
  }

  /**
   * Deletes the specified attributes from the given concept.
   *
   * @param exporter the exporter itself.
   * @param factory the Extractor Factory to use.
   * @param cctx the concept context being processed.
   * @param bean the set statement bean.
   * @param casd the Concept ASD to use.
   * @param perm whether to delete permanently.
   * @return the number of attributes deleted.
   **/

  static int deleteAttribute(TQL exporter,
                             ExtractorFactory factory,
                             ConceptContext cctx,
                             CollectionStatement bean,
                             ConceptAttributeSetDescriptor casd,
                             boolean perm)
  {
    int an = 0, nt = 0;
    TermAttributeSetDescriptor tasd = null;
    DTSQuery queryMgr = DTSAppManager.getQuery();
    List<ArgumentBean> args = bean.getArguments();
    Context ctx = bean.getCollection().getContext();
    // Caches writability by namespace id so each namespace is checked, and reported, once per
    // call.
    HashMap<Integer,Boolean> writeMap = new HashMap<Integer,Boolean>();

    // If necessary, fill descriptor for synonyms, and other details.
    
    boolean doPrune = exporter.getPruneTerms();
    if (doPrune)
    {
      tasd = new TermAttributeSetDescriptor("prune");
      tasd.setAllSynonymTypes(true);
    }

    // Delete attributes!
    
    try
    {
      // Refreshes the concept with casd so the extractors see the current attributes before any
      // delete.
      cctx.refresh(casd);
      DTSConcept con = cctx.getConcept();
      for (int fn = 0; fn < args.size(); fn++)
      {
        AssignmentArgument arg = (AssignmentArgument)args.get(fn);
        QualifiedObject attr = arg.getAttribute();
        ValueExtractor extractor = factory.getExtractor(new TQLField(attr));
        // The values are extracted once, before any deletion, so later deletions in this argument
        // work from this snapshot.
        Object[] objs = extractor.extractObjects(cctx);
        DTSObject attrType = attr.getObject();
        // An argument without a modifier has no qualifier type. In that case the whole attribute
        // is deleted, not just one qualifier.
        QualifierType qualType = (arg.getModifier() == null ? null :
                      (QualifierType)arg.getModifier().getObject());
        
        // Determine whether user has write-
        // permission to the relevant namespace.
        
        if (isEditableAttribute(attr, cctx.getConcept(),
             exporter, "delete", writeMap))
        {
          // Delete each of the relevant attribute values.
          
          try
          {
            if (attrType == null)
            {
              // A null type object marks a pseudo-attribute. Only Defining_Concept is supported
              // for deletion; any other name is logged.
              if (attr.getName().equals("Defining_Concept"))
              {
                if (con instanceof OntylogConcept)
                {
                  DTSConcept matchCon = 
                    getExpressionConcept(exporter, arg,
                      ctx, cctx);
                  for (int i = 0; i < objs.length; i++)
                  {
                    OntylogConcept defCon = (OntylogConcept)objs[i];
                    // When no concept is given, every defining concept is deleted.
                    if (matchCon == null || defCon.equals(matchCon))
                    {
                      try
                      {
                        queryMgr.getOntylogExtConceptQuery().
                          deleteDefiningConcept((OntylogConcept)con, defCon);
                        an++;
                      }
                      catch(Exception e)
                      {
                        e.printStackTrace();
                        exporter.log("Error deleting Defining Concept '" +
                          defCon + "' on Concept '" + con.getName() +
                          "'.", 4);
                      }
                    }
                  }
                }
                // Non-Ontylog concepts have no defining concepts, so the argument is skipped
                // without a message.
                continue;
              }
              else
              {
                exporter.log("Improper delete attribute '" + attr.getName() +
                  "' encountered.", 4);
                continue;
              }
            }
            
            if (attrType instanceof DTSPropertyType)
            {
              String propValue = exporter.evaluate(arg.getValue(), cctx);
              String qualValue = (qualType == null ? "" :
                    exporter.evaluate(arg.getModifierValue(), cctx));
              for (int i = 0; i < objs.length; i++)
              {
                DTSProperty prop = (DTSProperty)objs[i];
                // An empty value matches every property of this type. For example, a DELETE with
                // value "" removes all values.
                if (prop.getPropertyType().equals(attrType) &&
                   (propValue.equals("") ||
                    prop.getValue().equals(propValue)))
                {
                  // Delete appropriate property value/qualifier, if there.
                  
                  if (qualType != null)
                  {
                    DTSQualifier[] quals = prop.getFetchedQualifiers();
                    boolean modified = false;
                    DTSProperty newProp =
                      new DTSProperty((DTSPropertyType)attrType, prop.getValue());
                    // Rebuilds the property without the matching qualifiers. An empty qualifier
                    // value removes all qualifiers of that type.
                    for (int j = 0; j < quals.length; j++)
                    {
                      if (!quals[j].getQualifierType().equals(qualType))
                        newProp.addQualifier(cloneQual(quals[j]));
                      else if (qualValue.equals("") ||
                               quals[j].getValue().equals(qualValue))
                        modified = true;
                      else
                        newProp.addQualifier(cloneQual(quals[j]));
                    }
                    // The property is rewritten only if at least one qualifier was removed, so a
                    // non-matching qualifier value causes no server call.
                    if (modified)
                    {
                      try
                      {
                        queryMgr.getThesaurusQuery().
                          updateProperty(con, prop, newProp);
                        // Reloads the concept so later arguments see the property as rewritten.
                        con = queryMgr.getThesaurusQuery().
                                findConceptById(con.getId(),
                                  con.getNamespaceId(), casd);
                        cctx.setConcept(con);
                        an++;
                      }
                      catch(Exception e)
                      {
                        e.printStackTrace();
                        exporter.log("Error deleting qualifier '" +
                          attrType.getName() + "." +
                          qualType.getName() + "'='" +
                          qualValue + "' on Concept '" +
                          con.getName() + "'.", 4);
                      }
                    }
                  }
                  else
                  {
                    // Delete property value, if it exists.
                    
                    try
                    {
                      con = queryMgr.getThesaurusQuery().
                              deleteProperty(con, prop);
                      cctx.setConcept(con);
                      an++;
                    }
                    catch(Exception e)
                    {
                      e.printStackTrace();
                      exporter.log("Error deleting Property '" +
                        attrType.getName() + "'='" +
                        prop.getValue() + "' on Concept '" +
                        con.getName() + "'.", 4);
                    }
                  }
                }
              }
            }
            else if (attrType instanceof DTSRoleType)
            {
              if (con instanceof OntylogConcept)
              {
                DTSConcept matchCon =
                  getExpressionConcept(exporter, arg, ctx, cctx);
                DTSRole[] roles;
                // Only defining roles are deleted. For a non-defining role the list stays empty
                // and nothing happens.
                if (attr.isDefining())
                  roles = (DTSRole[])objs;
                else
                  roles = new DTSRole[0];
                for (int i = 0; i < roles.length; i++)
                {
                  if (roles[i].getRoleType().equals(attrType) &&
                      (matchCon == null ||
                       roles[i].getValueConcept().equals(matchCon)))
                  {
                    try
                    {
                      queryMgr.getOntylogExtConceptQuery().
                        deleteDefiningRole((OntylogConcept)con, roles[i]);
                      an++;
                    }
                    catch(Exception e)
                    {
                      e.printStackTrace();
                      exporter.log("Error deleting Defining Role '" +
                        attrType.getName() + "'='" +
                        roles[i].getValue() + "' on Concept '" +
                        con.getName() + "'.", 4);
                    }
                  }
                }
              }
            }
            else if (isSynonymType(attrType))
            {
              // Delete appropriate synonym link.
              
              Term matchTerm =
                getExpressionTerm(exporter, arg, ctx, cctx);
              for (int i = 0; i < objs.length; i++)
              {
                Synonym syn = (Synonym)objs[i];
                if (syn.getAssociationType().equals(attrType) &&
                  (matchTerm == null || syn.getTerm().equals(matchTerm)))
                {
                  try
                  {
                    int del = 0;
                    // With pruning on, a term whose only link is this synonym is deleted along
                    // with it. Otherwise only the synonym is removed.
                    if (doPrune)
                      del = pruneTerm(exporter, syn, tasd, perm);
                    // pruneTerm returns 0 when the term was kept, and then the synonym link is
                    // removed on its own.
                    if (del == 0)
                      queryMgr.getThesaurusQuery().deleteSynonym(syn);
                    nt += del;
                    an++;
                  }
                  catch(Exception e)
                  {
                    e.printStackTrace();
                    exporter.log("Error deleting Synonym '" +
                      attrType.getName() + "'='" +
                      syn.getTerm().getName() + "' on Concept '" +
                      con.getName() + "'.", 4);
                  }
                }
              }
            }
            else if (attrType instanceof AssociationType)
            {
              // Check namespace, delete appropriate association.
              
              DTSConcept matchCon =
                getExpressionConcept(exporter, arg, ctx, cctx);
              // Unlike the property branch, the modifier value is evaluated even when no qualifier
              // type is present.
              String qualValue = exporter.evaluate(arg.getModifierValue(), cctx);
              for (int i = 0; i < objs.length; i++)
              {
                ConceptAssociation assn = (ConceptAssociation)objs[i];
                if (assn.getAssociationType().equals(attrType) &&
                  (matchCon == null ||
                   (attr.isInverse() ? assn.getFromConcept().equals(matchCon) :
                    assn.getToConcept().equals(matchCon))))
                {
                  // Delete appropriate qualifier, if there.
                  
                  if (qualType != null)
                  {
                    DTSQualifier[] quals = assn.getFetchedQualifiers();
                    boolean modified = false;
                    ConceptAssociation newAssn =
                      new ConceptAssociation(assn.getFromConcept(),
                        (AssociationType)attrType, assn.getToConcept());
                    for (int j = 0; j < quals.length; j++)
                    {
                      if (!quals[j].getQualifierType().equals(qualType))
                        newAssn.addQualifier(cloneQual(quals[j]));
                      else if (qualValue.equals("") ||
                               quals[j].getValue().equals(qualValue))
                        modified = true;
                      else
                        newAssn.addQualifier(cloneQual(quals[j]));
                    }
                    if (modified)
                    {
                      try
                      {
                        queryMgr.getAssociationQuery().
                          updateConceptAssociation(assn, newAssn);
                        con = queryMgr.getThesaurusQuery().
                                findConceptById(con.getId(),
                                  con.getNamespaceId(), casd);
                        cctx.setConcept(con);
                        an++;
                      }
                      catch(Exception e)
                      {
                        e.printStackTrace();
                        exporter.log("Error deleting qualifier '" +
                          attrType.getName() + "." +
                          qualType.getName() + "'='" +
                          qualValue + "' from Concept '" +
                          assn.getFromConcept().getName() + "' to Concept '" +
                          assn.getToConcept().getName() + "'.", 4);
                      }
                    }
                  }
                  else
                  {
                    // Delete link, if necessary.
                    
                    try
                    {
                      queryMgr.getAssociationQuery().
                        deleteConceptAssociation(assn);
                      con = queryMgr.getThesaurusQuery().
                        findConceptById(con.getId(), con.getNamespaceId(), casd);
                      cctx.setConcept(con);
                        an++;
                    }
                    catch(Exception e)
                    {
                      e.printStackTrace();
                      exporter.log("Error deleting Concept Association '" +
                        attrType.getName() + "' from Concept '" +
                        assn.getFromConcept().getName() + "' to Concept '" +
                        assn.getToConcept().getName() + "'.", 4);
                    }
                  }
                }
              }
            }
          }
          catch(Exception e)
          {
            e.printStackTrace();
            exporter.log("Error processing argument expression: " +
              e.getMessage(), 4);
          }
        }
      }
    }
    catch(Exception e)
    {
      e.printStackTrace();
      exporter.log("Error fetching attributes for Concept '" +
        cctx.getConcept().getName() + "'.", 4);
    }
    // The count returned is of attributes deleted. Pruned terms appear only in this log entry.
    if (doPrune)
      exporter.log(nt + " terms deleted.", 1);
    return an;
  }

  /**
   * Deletes the specified attributes from the given term.
   *
   * @param exporter the exporter itself.
   * @param factory the Extractor Factory to use.
   * @param tctx the term context being processed.
   * @param bean the set statement bean.
   * @param tasd the Term ASD to use.
   * @return the number of attributes deleted.
   **/

  static int deleteAttributes(TQL exporter,
                             ExtractorFactory factory,
                             TermContext tctx,
                             CollectionStatement bean,
                             TermAttributeSetDescriptor tasd)
  {
    int an = 0;
    DTSQuery queryMgr = DTSAppManager.getQuery();
    List<ArgumentBean> args = bean.getArguments();
    Context ctx = bean.getCollection().getContext();
    HashMap<Integer,Boolean> writeMap = new HashMap<Integer,Boolean>();

    try
    {
      // Reloads the term with tasd so the extracted values reflect its current attributes.
      tctx.refresh(tasd);
      Term term = tctx.getTerm();
      for (int fn = 0; fn < args.size(); fn++)
      {
        AssignmentArgument arg = (AssignmentArgument)args.get(fn);
        QualifiedObject attr = arg.getAttribute();
        ValueExtractor extractor = factory.getExtractor(new TQLField(attr));
        Object[] objs = extractor.extractObjects(tctx);
        DTSObject attrType = attr.getObject();
        QualifierType qualType = (arg.getModifier() == null ? null :
                      (QualifierType)arg.getModifier().getObject());
        
        // Determine whether user has write-
        // permission to the relevant namespace.
        
        if (isEditableAttribute(attr, term,
             exporter, "delete", writeMap))
        {
          // Delete each of the relevant attribute values.
          
          try
          {
            if (attrType instanceof DTSPropertyType)
            {
              String propValue = exporter.evaluate(arg.getValue(), tctx);
              String qualValue = (qualType == null ? "" :
                    exporter.evaluate(arg.getModifierValue(), tctx));
              for (int i = 0; i < objs.length; i++)
              {
                DTSProperty prop = (DTSProperty)objs[i];
                if (prop.getPropertyType().equals(attrType) &&
                   (propValue.equals("") ||
                    prop.getValue().equals(propValue)))
                {
                  // Delete appropriate property value/qualifier, if there.
                  
                  if (qualType != null)
                  {
                    DTSQualifier[] quals = prop.getFetchedQualifiers();
                    boolean modified = false;
                    DTSProperty newProp =
                      new DTSProperty((DTSPropertyType)attrType, prop.getValue());
                    for (int j = 0; j < quals.length; j++)
                    {
                      if (!quals[j].getQualifierType().equals(qualType))
                        newProp.addQualifier(cloneQual(quals[j]));
                      else if (qualValue.equals("") ||
                               quals[j].getValue().equals(qualValue))
                        modified = true;
                      else
                        newProp.addQualifier(cloneQual(quals[j]));
                    }
                    if (modified)
                    {
                      try
                      {
                        queryMgr.getTermQuery().
                          updateProperty(term, prop, newProp);
                        term = queryMgr.getTermQuery().
                                findTermById(term.getId(),
                                  term.getNamespaceId(), tasd);
                        tctx.setTerm(term);
                        an++;
                      }
                      catch(Exception e)
                      {
                        e.printStackTrace();
                        exporter.log("Error deleting qualifier '" +
                          attrType.getName() + "." +
                          qualType.getName() + "'='" +
                          qualValue + "' on Term '" +
                          term.getName() + "'.", 4);
                      }
                    }
                  }
                  else
                  {
                    // Delete property value, if it exists.
                    
                    try
                    {
                      // The term is reassigned here but not stored back into tctx, unlike the
                      // other paths in this method.
                      term = queryMgr.getTermQuery().
                              deleteProperty(term, prop);
                      an++;
                    }
                    catch(Exception e)
                    {
                      e.printStackTrace();
                      exporter.log("Error deleting Property '" +
                        attrType.getName() + "'='" +
                        prop.getValue() + "' on Term '" +
                        term.getName() + "'.", 4);
                    }
                  }
                }
              }
            }
            else if (isSynonymType(attrType))
            {
              // Delete appropriate synonym link.
              
              DTSConcept matchCon =
                getExpressionConcept(exporter, arg, ctx, tctx);
              for (int i = 0; i < objs.length; i++)
              {
                Synonym syn = (Synonym)objs[i];
                // On a term, a synonym is matched by its concept, which is the reverse of the
                // concept-side deletion.
                if (syn.getAssociationType().equals(attrType) &&
                  (matchCon == null || syn.getConcept().equals(matchCon)))
                {
                  try
                  {
                    queryMgr.getThesaurusQuery().deleteSynonym(syn);
                    an++;
                  }
                  catch(Exception e)
                  {
                    e.printStackTrace();
                    exporter.log("Error deleting Inverse Synonym '" +
                      attrType.getName() + "'='" +
                      syn.getConcept().getName() + "' on Term '" +
                      term.getName() + "'.", 4);
                  }
                }
              }
            }
            else if (attrType instanceof AssociationType)
            {
              // Check namespace, delete appropriate association.
              
              Term matchTerm =
                getExpressionTerm(exporter, arg, ctx, tctx);
              String qualValue = exporter.evaluate(arg.getModifierValue(), tctx);
              for (int i = 0; i < objs.length; i++)
              {
                TermAssociation assn = (TermAssociation)objs[i];
                if (assn.getAssociationType().equals(attrType) &&
                  (matchTerm == null ||
                   (attr.isInverse() ? assn.getFromTerm().equals(matchTerm) :
                    assn.getToTerm().equals(matchTerm))))
                {
                  // Delete appropriate qualifier, if there.
                  
                  if (qualType != null)
                  {
                    DTSQualifier[] quals = assn.getFetchedQualifiers();
                    boolean modified = false;
                    TermAssociation newAssn =
                      new TermAssociation(assn.getFromTerm(),
                        (AssociationType)attrType, assn.getToTerm());
                    for (int j = 0; j < quals.length; j++)
                    {
                      if (!quals[j].getQualifierType().equals(qualType))
                        newAssn.addQualifier(cloneQual(quals[j]));
                      else if (qualValue.equals("") ||
                               quals[j].getValue().equals(qualValue))
                        modified = true;
                      else
                        newAssn.addQualifier(cloneQual(quals[j]));
                    }
                    if (modified)
                    {
                      try
                      {
                        queryMgr.getAssociationQuery().
                          updateTermAssociation(assn, newAssn);
                        term = queryMgr.getTermQuery().
                                findTermById(term.getId(),
                                  term.getNamespaceId(), tasd);
                        tctx.setTerm(term);
                        an++;
                      }
                      catch(Exception e)
                      {
                        e.printStackTrace();
                        exporter.log("Error deleting qualifier '" +
                          attrType.getName() + "." +
                          qualType.getName() + "'='" +
                          qualValue + "' from Term '" +
                          assn.getFromTerm().getName() + "' to Term '" +
                          assn.getToTerm().getName() + "'.", 4);
                      }
                    }
                  }
                  else
                  {
                    // Delete link, if necessary.
                    
                    try
                    {
                      queryMgr.getAssociationQuery().
                        deleteTermAssociation(assn);
                      term = queryMgr.getTermQuery().
                        findTermById(term.getId(),
                          term.getNamespaceId(), tasd);
                      tctx.setTerm(term);
                      an++;
                    }
                    catch(Exception e)
                    {
                      e.printStackTrace();
                      exporter.log("Error deleting Association '" +
                        attrType.getName() + "' from Term '" +
                        assn.getFromTerm().getName() + "' to Term '" +
                        assn.getToTerm().getName() + "'.", 4);
                    }
                  }
                }
              }
            }
          }
          catch(Exception e)
          {
            e.printStackTrace();
            exporter.log("Error processing argument expression: " +
              e.getMessage(), 4);
          }
        }
      }
    }
    catch(Exception e)
    {
      e.printStackTrace();
      exporter.log("Error fetching attributes for Term '" +
        tctx.getTerm().getName() + "'.", 4);
    }
    return an;
  }

  /**
   * Clones the provided qualifier.
   *
   * @param qual the qualifier.
   * @return the clone.
   **/

  private static DTSQualifier cloneQual(DTSQualifier qual)
  { return new DTSQualifier(qual.getQualifierType(), qual.getValue()); }
    
  /**
   * Returns a concept in a set statement.
   *
   * @param exporter the exporter itself.
   * @param arg the argument which should contain a concept name.
   * @param ctx the Context of the collection containing the argument.
   * @param cctx the Concept Context of the concept being edited.
   * @return the concept, or null.
   **/

  private static DTSConcept getExpressionConcept(
                                 TQL exporter ,ArgumentBean arg,
                                 Context ctx, ConceptContext cctx)
    throws Exception
  {
    // Fetch the concept name, ensure it's fully-qualified.

    if (arg.getValue() == null)
      return null;
    String conName = exporter.evaluate(arg.getValue(), cctx);
    // A name with no trailing "]" is qualified with the collection's namespace. For example,
    // "Heart" in context X becomes "Heart[X]".
    if (!conName.endsWith("]"))
      conName += "[" + ctx.getName() + "]";

    // Fetch concept, and return.
    
    DTSConcept con =
      (DTSConcept)QualifiedObject.getObjectForName(conName,
        ConceptAttributeSetDescriptor.NO_ATTRIBUTES, ctx.getName());
    // A missing value gives null, which means match all. A value that names nothing throws and
    // aborts this argument.
    if (con == null)
      throw new Exception("Invalid Concept '" + conName + "'.");
    return con;
  }

  /**
   * Returns a concept in a set statement.
   *
   * @param exporter the exporter itself.
   * @param arg the argument which should contain a concept name.
   * @param ctx the Context of the collection containing the argument.
   * @param tctx the Term Context of the term being edited.
   * @return the concept, or null.
   **/

  private static DTSConcept getExpressionConcept(
                                 TQL exporter ,ArgumentBean arg,
                                 Context ctx, TermContext tctx)
    throws Exception
  {
    // Fetch the concept name, ensure it's fully-qualified.

    if (arg.getValue() == null)
      return null;
    String conName = exporter.evaluate(arg.getValue(), tctx);
    if (!conName.endsWith("]"))
      conName += "[" + ctx.getName() + "]";

    // Fetch concept, and return.
    
    DTSConcept con =
      (DTSConcept)QualifiedObject.getObjectForName(conName,
        ConceptAttributeSetDescriptor.NO_ATTRIBUTES, ctx.getName());
    if (con == null)
      throw new Exception("Invalid Concept '" + conName + "'.");
    return con;
  }

  /**
   * Returns a term in a set statement.
   *
   * @param exporter the exporter itself.
   * @param arg the argument which should contain a term name.
   * @param ctx the Context of the collection containing the argument.
   * @param tctx the Term Context of the term being edited.
   * @return the term, or null.
   **/

  private static Term getExpressionTerm(
                        TQL exporter ,ArgumentBean arg,
                        Context ctx, TermContext tctx)
    throws Exception
  {
    // Fetch the term name, ensure it's fully-qualified.

    if (arg.getValue() == null)
      return null;
    String termName = exporter.evaluate(arg.getValue(), tctx);
    if (!termName.endsWith("]"))
      termName += "[" + ctx.getName() + "]";

    // Fetch term, and return.
    
    Term term =
      (Term)QualifiedObject.getObjectForName(termName,
        TermAttributeSetDescriptor.NO_ATTRIBUTES, ctx.getName());
    if (term == null)
      throw new Exception("Invalid Term '" + termName + "'.");
    return term;
  }

  /**
   * Returns a term in a set statement.
   *
   * @param exporter the exporter itself.
   * @param arg the argument which should contain a term name.
   * @param ctx the Context of the collection containing the argument.
   * @param cctx the Concept Context of the concept being edited.
   * @return the term, or null.
   **/

  private static Term getExpressionTerm(
                        TQL exporter ,ArgumentBean arg,
                        Context ctx, ConceptContext cctx)
    throws Exception
  {
    // Fetch the term name, ensure it's fully-qualified.

    if (arg.getValue() == null)
      return null;
    String termName = exporter.evaluate(arg.getValue(), cctx);
    if (!termName.endsWith("]"))
      termName += "[" + ctx.getName() + "]";

    // Fetch term, and return.
    
    Term term =
      (Term)QualifiedObject.getObjectForName(termName,
        TermAttributeSetDescriptor.NO_ATTRIBUTES, ctx.getName());
    if (term == null)
      throw new Exception("Invalid Term '" + termName + "'.");
    return term;
  }

  /**
   * Sets or updates qualified attributes on the concept.
   *
   * @param exporter the exporter itself.
   * @param factory the Extractor Factory to use.
   * @param cctx the concept context being processed.
   * @param arguments the arguments of the set statement bean.
   * @param coll the collection being processed.
   * @param casd the Concept ASD to use.
   * @param set whether to set, or update.
   * @return the number of attributes set/updated.
   **/

  static int setUpdateAttributes(TQL exporter,
                                 ExtractorFactory factory,
                                 ConceptContext cctx,
                                 List<ArgumentBean> arguments,
                                 Collection coll,
                                 ConceptAttributeSetDescriptor casd,
                                 boolean set)
  {
    // Values to extract, and modify.
    
    int an = 0;
    DTSQuery queryMgr = DTSAppManager.getQuery();

    // Fill maps, for caching:
    // namespace flags, and validator objects, respectively.
    
    HashMap<Integer,Boolean> writeMap = new HashMap<Integer,Boolean>();
    HashMap<ValidatedItem,Validator> validatorMap =
      new HashMap<ValidatedItem,Validator>();
    Context ctx = coll.getContext();

    // Set or update, extract concept, then process the arguments.
    
    try
    {
      // Refreshes the concept with casd so the set and update comparisons see its current
      // attributes.
      cctx.refresh(casd);
      DTSConcept con = cctx.getConcept();
      for (int fn = 0; fn < arguments.size(); fn++)
      {
        // match records whether an existing attribute was changed. If none was, the code falls
        // back to adding a new one.
        boolean match = false;
        AssignmentArgument argument = (AssignmentArgument)arguments.get(fn);
        QualifiedObject attr = argument.getAttribute();
        ValueExtractor extractor = factory.getExtractor(new TQLField(attr));
        DTSObject attrType = attr.getObject();
        QualifierType qualType = (argument.getModifier() == null ? null :
                      (QualifierType)argument.getModifier().getObject());
        
        // Determine whether user has write-
        // permission to the relevant namespace.
        
        if (isEditableAttribute(attr, con,
             exporter, (set ? "set" : "update"), writeMap))
        {
          try
          {
            // Update attribute value.
            
            if (attrType == null)
            {
              String name = attr.getName();
              if (name.equals("Defining_Concept"))
              {
                if (con instanceof OntylogConcept)
                {
                  DTSConcept conx =
                    getExpressionConcept(exporter, argument, ctx, cctx);
                  try
                  {
                    queryMgr.getOntylogExtConceptQuery().
                      addDefiningConcept((OntylogConcept)con,
                        (OntylogConcept)conx);
                    an++;
                  }
                  catch(Exception e)
                  {
                    e.printStackTrace();
                    exporter.log("Error adding Defining Concept '" +
                      conx.getName() + "' to Concept '" +
                      con.getName() + "'.", 4);
                    reportDupAttr(e, exporter);
                  }
                }
              }
              else if (name.equals("Concept_Name"))
              {
                name = exporter.evaluate(argument.getValue(), cctx);
                // Renames the concept in place and passes the same object as the old and the new
                // value.
                con.setName(name);
                DTSAppManager.getQuery().getThesaurusQuery().
                  updateConcept(con, con);
                an++;
              }
              else if (name.equals("Concept_Status"))
              {
                ItemStatus status =
                  getItemStatus(exporter.evaluate(
                    argument.getValue(), cctx));
                updateConceptStatus(con, status);
                an++;
              }
              else
              {
                // Unrecognised pseudo-attributes are skipped without any message.
                continue;
              }
            }
            else if (attrType instanceof DTSRoleType)
            {
              // Role links need no validation.
              
              if (con instanceof OntylogConcept)
              {
                DTSConcept conx =
                  getExpressionConcept(exporter, argument, ctx, cctx);
                // New roles are always created with the SOME modifier and group 0.
                DTSRole role = new DTSRole((DTSRoleType)attrType,
                                   (OntylogConcept)conx,
                                   RoleModifier.SOME, 0);
                try
                {
                  queryMgr.getOntylogExtConceptQuery().
                    addDefiningRole((OntylogConcept)con, role);
                  an++;
                }
                catch(Exception e)
                {
                  e.printStackTrace();
                  exporter.log("Error adding Defining Role '" +
                    attrType.getName() + "'='" +
                    conx.getName() + "' to Concept '" +
                    con.getName() + "'.", 4);
                  reportDupAttr(e, exporter);
                }
              }
            }
            else if (attrType instanceof DTSPropertyType)
            {
              // Get property value from the expression.
              
              String propValue = exporter.evaluate(argument.getValue(), cctx);
              // Validation throws on a bad value, which skips this argument before anything is
              // written.
              validateItem((DTSPropertyType)attrType, propValue, validatorMap);

              // Get qualifier value from the expression.
              
              String qualValue = (qualType == null ? "" :
                    exporter.evaluate(argument.getModifierValue(), cctx));
              validateItem(qualType, qualValue, validatorMap);

              // Iterate over property values: update if necessary.
              
              if (!set || qualType != null)
              {
                Object[] objs = extractor.extractObjects(cctx);
                for (int i = 0; i < objs.length; i++)
                {
                  DTSProperty prop = (DTSProperty)objs[i];
                  if (prop.getPropertyType().equals(attrType))
                  {
                    // Without a qualifier, an update rewrites every property of this type to the
                    // new value and keeps each property's qualifiers.
                    if (qualType == null)
                    {
                      try
                      {
                        DTSProperty newProp =
                          new DTSProperty((DTSPropertyType)attrType, propValue);
                        copyQualifiers(newProp, prop);
                        queryMgr.getThesaurusQuery().
                          updateProperty(con, prop, newProp);
                        con = queryMgr.getThesaurusQuery().
                                findConceptById(con.getId(),
                                  con.getNamespaceId(), casd);
                        cctx.setConcept(con);
                        match = true;
                        an++;
                      }
                      catch (Exception e)
                      {
                        e.printStackTrace();
                        exporter.log("Error updating Property '" +
                          attrType.getName() + "'='" +
                          prop.getValue() + "' on Concept '" +
                          con.getName() + "'.", 4);
                        reportDupAttr(e, exporter);
                      }
                    }
                    else if (propValue.equals("") ||
                             prop.getValue().equals(propValue))
                    {
                      DTSProperty newProp =
                        new DTSProperty((DTSPropertyType)attrType, prop.getValue());
                      DTSQualifier[] quals = prop.getFetchedQualifiers();
                      boolean found = false;
                      match = true;
                      for (int j = 0; j < quals.length; j++)
                      {
                        // In set mode, existing qualifiers of this type are kept and one more is
                        // appended. In update mode they are replaced.
                        if (!set && quals[j].getQualifierType().equals(qualType))
                        {
                          found = true;
                          newProp.addQualifier(
                            new DTSQualifier(qualType, qualValue));
                        }
                        else
                        {
                          newProp.addQualifier(cloneQual(quals[j]));
                        }
                      }
                      // If no qualifier of this type existed, it is appended, so the property
                      // always ends up holding the given qualifier.
                      if (!found)
                        newProp.addQualifier(new DTSQualifier(qualType, qualValue));
                      try
                      {
                        queryMgr.getThesaurusQuery().
                          updateProperty(con, prop, newProp);
                        con = queryMgr.getThesaurusQuery().
                                findConceptById(con.getId(),
                                  con.getNamespaceId(), casd);
                        cctx.setConcept(con);
                        an++;
                      }
                      catch(Exception e)
                      {
                        e.printStackTrace();
                        exporter.log("Error updating qualifier '" +
                          attrType.getName() + "." +
                          qualType.getName() + "'='" +
                          qualValue + "' on Concept '" +
                          con.getName() + "'.", 4);
                        reportDupAttr(e, exporter);
                      }
                    }
                  }
                }
              }

              // If match not successful, add new property, with qualifier.
              
              if (!match && !propValue.equals(""))
              {
                try
                {
                  DTSProperty newProp =
                    new DTSProperty((DTSPropertyType)attrType, propValue);
                  if (qualType != null)
                    newProp.addQualifier(new DTSQualifier(qualType, qualValue));
                  queryMgr.getThesaurusQuery().addProperty(con, newProp);
                  con = queryMgr.getThesaurusQuery().
                          findConceptById(con.getId(),
                            con.getNamespaceId(), casd);
                  cctx.setConcept(con);
                  an++;
                }
                catch(Exception e)
                {
                  e.printStackTrace();
                  exporter.log("Error adding Property '" +
                    attrType.getName() + "'='" +
                    propValue + "' to Concept '" +
                    con.getName() + "'.", 4);
                  reportDupAttr(e, exporter);
                }
              }
                
            }
            else if (isSynonymType(attrType))
            {
              Term term =
                getExpressionTerm(exporter, argument, ctx, cctx);
              if (!term.equals(null))
              {
                Synonym newSyn = new Synonym(con,
                                             (AssociationType)attrType,
                                             term,
                                             argument.isPreferred());
                // An update replaces every synonym of this type with the new one. A set always
                // adds.
                if (!set)
                {
                  Object[] objs = extractor.extractObjects(cctx);
                  for (int i = 0; i < objs.length; i++)
                  {
                    Synonym syn = (Synonym)objs[i];
                    if (syn.getAssociationType().equals(attrType))
                    {
                      try
                      {
                        queryMgr.getThesaurusQuery().
                          updateSynonym(syn, newSyn);
                        match = true;
                        an++;
                      }
                      catch(Exception e)
                      {
                        e.printStackTrace();
                        exporter.log("Error updating Synonym '" +
                          attr.getName() + "'='" +
                          term.getName() + "' on Concept '" +
                          con.getName() + "'.", 4);
                        reportDupAttr(e, exporter);
                      }
                    }
                  }
                }
                // An update that found no synonym of this type falls back to adding one.
                if (set || !match)
                {
                  try
                  {
                    queryMgr.getThesaurusQuery().addSynonym(newSyn);
                    an++;
                  }
                  catch(Exception e)
                  {
                    e.printStackTrace();
                    exporter.log("Error adding Synonym '" +
                      attr.getName() + "'='" +
                      term.getName() + "' to Concept '" +
                      con.getName() + "'.", 4);
                    reportDupAttr(e, exporter);
                  }
                }
              }
            }
            else if (attrType instanceof AssociationType)
            {
              // Get concept from the expression.
              
              DTSConcept conx =
                getExpressionConcept(exporter, argument, ctx, cctx);

              // Get qualifier value from the expression.
              
              String qualValue = (qualType == null ? "" :
                    exporter.evaluate(argument.getModifierValue(), cctx));
              validateItem(qualType, qualValue, validatorMap);        
              boolean inverse = attr.isInverse();
              ConceptAssociation newAssn;
              if (inverse)
                newAssn = new ConceptAssociation(conx,
                           (AssociationType)attrType, con);        
              else
                newAssn = new ConceptAssociation(con,
                           (AssociationType)attrType, conx);        
              // A plain set with no qualifier skips existing associations and only adds the new
              // link below.
              if (!set || qualType != null)
              {
                Object[] objs = extractor.extractObjects(cctx);
                for (int i = 0; i < objs.length; i++)
                {
                  ConceptAssociation assn = (ConceptAssociation)objs[i];
                  if (assn.getAssociationType().equals(attrType))
                  {
                    if (qualType == null)
                    {
                      try
                      {
                        // Without a qualifier, every association of this type is redirected to the
                        // new target, and its qualifiers carry over.
                        copyQualifiers(newAssn, assn);
                        queryMgr.getAssociationQuery().
                          updateConceptAssociation(assn, newAssn);
                        con = queryMgr.getThesaurusQuery().
                                findConceptById(con.getId(),
                                  con.getNamespaceId(), casd);
                        cctx.setConcept(con);
                        match = true;
                        an++;
                      }
                      catch (Exception e)
                      {
                        e.printStackTrace();
                        exporter.log("Error updating Concept Association '" +
                          attr.getName() + "'='" +
                          conx.getName() + "' on Concept '" +
                          con.getName() + "'.", 4);
                        reportDupAttr(e, exporter);
                      }
                    }
                    else if (conx == null ||
                             (attr.isInverse() ? assn.getFromConcept().equals(conx) :
                              assn.getToConcept().equals(conx)))
                    {
                      // The existing endpoints are kept, so a qualifier update never changes the
                      // target.
                      newAssn = new ConceptAssociation(assn.getFromConcept(),
                                  (AssociationType)attrType, assn.getToConcept());
                      DTSQualifier[] quals = assn.getFetchedQualifiers();
                      boolean found = false;
                      match = true;
                      for (int j = 0; j < quals.length; j++)
                      {
                        if (!set && quals[j].getQualifierType().equals(qualType))
                        {
                          found = true;
                          newAssn.addQualifier(
                            new DTSQualifier(qualType, qualValue));
                        }
                        else
                        {
                          newAssn.addQualifier(cloneQual(quals[j]));
                        }
                      }
                      if (!found)
                        newAssn.addQualifier(new DTSQualifier(qualType, qualValue));
                      try
                      {
                        queryMgr.getAssociationQuery().
                          updateConceptAssociation(assn, newAssn);
                        con = queryMgr.getThesaurusQuery().
                                findConceptById(con.getId(),
                                  con.getNamespaceId(), casd);
                        cctx.setConcept(con);
                        an++;
                      }
                      catch(Exception e)
                      {
                        e.printStackTrace();
                        exporter.log("Error updating qualifier '" +
                          attrType.getName() + "." +
                          qualType.getName() + "'='" +
                          qualValue + "' on Concept '" +
                          con.getName() + "'.", 4);
                        reportDupAttr(e, exporter);
                      }
                    }
                  }
                }
              }
              // newAssn is the last association built. After a qualifier match it would be reused,
              // but match is then true, so no add happens.
              if (!match && conx != null)
              {
                try
                {
                  if (qualType != null)
                    newAssn.addQualifier(
                      new DTSQualifier(qualType, qualValue));
                  queryMgr.getAssociationQuery().addConceptAssociation(newAssn);
                  con = queryMgr.getThesaurusQuery().
                          findConceptById(con.getId(),
                            con.getNamespaceId(), casd);
                  cctx.setConcept(con);
                  an++;
                }
                catch(Exception e)
                {
                  e.printStackTrace();
                  exporter.log("Error adding Concept Association '" +
                    attr.getName() + "'='" +
                    conx.getName() + "' to Concept '" +
                    con.getName() + "'.", 4);
                  reportDupAttr(e, exporter);
                }
              }
            }
          }
          catch(Exception e)
          {
            e.printStackTrace();
            exporter.log("Error processing argument expression: " +
              e.getMessage(), 4);
          }
        }
      }
    }
    catch(Exception e)
    {
      e.printStackTrace();
      exporter.log("Error fetching attributes for Concept '" +
        cctx.getConcept().getName() + "'.", 4);
    }
    return an;
  }

  /**
   * Sets or updates qualified attributes on the term.
   *
   * @param exporter the exporter itself.
   * @param factory the Extractor Factory to use.
   * @param tctx the term context being processed.
   * @param arguments the arguments of the set statement bean.
   * @param coll the collection being processed.
   * @param tasd the Term ASD to use.
   * @param set whether to set, or update.
   * @return the number of attributes set.
   **/

  static int setUpdateAttributes(TQL exporter,
                                 ExtractorFactory factory,
                                 TermContext tctx,
                                 List<ArgumentBean> arguments,
                                 Collection coll,
                                 TermAttributeSetDescriptor tasd,
                                 boolean set)
  {
    // Values to extract, and modify.
    
    int an = 0;
    DTSQuery queryMgr = DTSAppManager.getQuery();

    // Fill maps, for caching:
    // namespace flags, and validator objects, respectively.
    
    HashMap<Integer,Boolean> writeMap = new HashMap<Integer,Boolean>();
    HashMap<ValidatedItem,Validator> validatorMap =
      new HashMap<ValidatedItem,Validator>();
    Context ctx = coll.getContext();

    // Set or update, extract term, then process the arguments.
    
    try
    {
      // Reloads the term with tasd so the comparisons use its current attributes.
      tctx.refresh(tasd);
      Term term = tctx.getTerm();
      for (int fn = 0; fn < arguments.size(); fn++)
      {
        boolean match = false;
        AssignmentArgument argument = (AssignmentArgument)arguments.get(fn);
        QualifiedObject attr = argument.getAttribute();
        ValueExtractor extractor = factory.getExtractor(new TQLField(attr));
        DTSObject attrType = attr.getObject();
        QualifierType qualType = (argument.getModifier() == null ? null :
                      (QualifierType)argument.getModifier().getObject());
        
        // Determine whether user has write-
        // permission to the relevant namespace.

        if (isEditableAttribute(attr, term,
             exporter, (set ? "set" : "update"), writeMap))
        {
          try
          {
            // Update attribute value.
            
            if (attrType == null)
            {
              String name = attr.getName();
              if (name.equals("Term_Name"))
              {
                name = exporter.evaluate(argument.getValue(), tctx);
                term.setName(name);
                DTSAppManager.getQuery().getTermQuery().
                  updateTerm(term, term);
                an++;
              }
              else if (name.equals("Term_Status"))
              {
                ItemStatus status =
                  getItemStatus(exporter.evaluate(
                    argument.getValue(), tctx));
                updateTermStatus(term, status);
                an++;
              }
            }
            // There is no else here, so a name-only pseudo-attribute falls through the type checks
            // without effect.
            if (attrType instanceof DTSPropertyType)
            {
              // Get property value from the expression.
              
              String propValue = exporter.evaluate(argument.getValue(), tctx);
              validateItem((DTSPropertyType)attrType, propValue, validatorMap);
              
              // Get qualifier value from the expression.
              
              String qualValue = (qualType == null ? "" :
                    exporter.evaluate(argument.getModifierValue(), tctx));
              validateItem(qualType, qualValue, validatorMap);        
              if (!set || qualType != null)
              {
                Object[] objs = extractor.extractObjects(tctx);
                for (int i = 0; i < objs.length; i++)
                {
                  DTSProperty prop = (DTSProperty)objs[i];
                  if (prop.getPropertyType().equals(attrType))
                  {
                    if (qualType == null)
                    {
                      try
                      {
                        DTSProperty newProp =
                          new DTSProperty((DTSPropertyType)attrType, propValue);
                        copyQualifiers(newProp, prop);
                        queryMgr.getTermQuery().
                          updateProperty(term, prop, newProp);
                        term = queryMgr.getTermQuery().
                                findTermById(term.getId(),
                                  term.getNamespaceId(), tasd);
                        tctx.setTerm(term);
                        match = true;
                        an++;
                      }
                      catch (Exception e)
                      {
                        e.printStackTrace();
                        exporter.log("Error updating Property '" +
                          attrType.getName() + "'='" +
                          prop.getValue() + "' on Term '" +
                          term.getName() + "'.", 4);
                        reportDupAttr(e, exporter);
                      }
                    }
                    else if (propValue.equals("") ||
                             prop.getValue().equals(propValue))
                    {
                      DTSProperty newProp =
                        new DTSProperty((DTSPropertyType)attrType, prop.getValue());
                      DTSQualifier[] quals = prop.getFetchedQualifiers();
                      boolean found = false;
                      match = true;
                      for (int j = 0; j < quals.length; j++)
                      {
                        if (!set && quals[j].getQualifierType().equals(qualType))
                        {
                          found = true;
                          newProp.addQualifier(
                            new DTSQualifier(qualType, qualValue));
                        }
                        else
                        {
                          newProp.addQualifier(cloneQual(quals[j]));
                        }
                      }
                      if (!found)
                        newProp.addQualifier(new DTSQualifier(qualType, qualValue));
                      try
                      {
                        queryMgr.getTermQuery().
                          updateProperty(term, prop, newProp);
                        term = queryMgr.getTermQuery().
                                findTermById(term.getId(),
                                  term.getNamespaceId(), tasd);
                        tctx.setTerm(term);
                        an++;
                      }
                      catch(Exception e)
                      {
                        e.printStackTrace();
                        exporter.log("Error updating qualifier '" +
                          attrType.getName() + "." +
                          qualType.getName() + "'='" +
                          qualValue + "' on Term '" +
                          term.getName() + "'.", 4);
                        reportDupAttr(e, exporter);
                      }
                    }
                  }
                }
              }
              if (!match && !propValue.equals(""))
              {
                try
                {
                  DTSProperty newProp =
                    new DTSProperty((DTSPropertyType)attrType, propValue);
                  if (qualType != null)
                    newProp.addQualifier(new DTSQualifier(qualType, qualValue));
                  queryMgr.getTermQuery().addProperty(term, newProp);
                  term = queryMgr.getTermQuery().
                          findTermById(term.getId(),
                            term.getNamespaceId(), tasd);
                  tctx.setTerm(term);
                  an++;
                }
                catch(Exception e)
                {
                  e.printStackTrace();
                  exporter.log("Error adding property '" +
                    attrType.getName() + "'='" +
                    propValue + "' to Term '" +
                    term.getName() + "'.", 4);
                  reportDupAttr(e, exporter);
                }
              }
            }
            else if (isSynonymType(attrType))
            {
              DTSConcept con =
                getExpressionConcept(exporter, argument, ctx, tctx);
              // term is non-null at this point, so this test passes whenever it is reached.
              if (!term.equals(null))
              {
                Synonym newSyn = new Synonym(con,
                                             (AssociationType)attrType,
                                             term,
                                             argument.isPreferred());
                if (!set)
                {
                  Object[] objs = extractor.extractObjects(tctx);
                  for (int i = 0; i < objs.length; i++)
                  {
                    Synonym syn = (Synonym)objs[i];
                    if (syn.getAssociationType().equals(attrType))
                    {
                      try
                      {
                        queryMgr.getThesaurusQuery().
                          updateSynonym(syn, newSyn);
                        match = true;
                        an++;
                      }
                      catch(Exception e)
                      {
                        e.printStackTrace();
                        exporter.log("Error updating Inverse Synonym '" +
                          attr.getName() + "'='" +
                          con.getName() + "' on Term '" +
                          term.getName() + "'.", 4);
                        reportDupAttr(e, exporter);
                      }
                    }
                  }
                }
                if (set || !match)
                {
                  try
                  {
                    queryMgr.getThesaurusQuery().addSynonym(newSyn);
                    an++;
                  }
                  catch(Exception e)
                  {
                    e.printStackTrace();
                    exporter.log("Error adding Synonym '" +
                      attr.getName() + "'='" +
                      term.getName() + "' to Term '" +
                      term.getName() + "'.", 4);
                    reportDupAttr(e, exporter);
                  }
                }
              }
            }
            else if (attrType instanceof AssociationType)
            {
              // Get term from the expression.
              
              Term termx = getExpressionTerm(exporter, argument, ctx, tctx);

              // Get qualifier value from the expression.
              
              String qualValue = (qualType == null ? "" :
                    exporter.evaluate(argument.getModifierValue(), tctx));
              validateItem(qualType, qualValue, validatorMap);        
              boolean inverse = attr.isInverse();
              TermAssociation newAssn;
              if (inverse)
                newAssn = new TermAssociation(termx,
                           (AssociationType)attrType, term);        
              else
                newAssn = new TermAssociation(term,
                           (AssociationType)attrType, termx);        
              if (!set || qualType != null)
              {
                Object[] objs = extractor.extractObjects(tctx);
                for (int i = 0; i < objs.length; i++)
                {
                  TermAssociation assn = (TermAssociation)objs[i];
                  if (assn.getAssociationType().equals(attrType))
                  {
                    if (qualType == null)
                    {
                      try
                      {
                        copyQualifiers(newAssn, assn);
                        queryMgr.getAssociationQuery().
                          updateTermAssociation(assn, newAssn);
                        term = queryMgr.getTermQuery().
                                findTermById(term.getId(),
                                  term.getNamespaceId(), tasd);
                        tctx.setTerm(term);
                        match = true;
                        an++;
                      }
                      catch (Exception e)
                      {
                        e.printStackTrace();
                        exporter.log("Error updating Term Association '" +
                          attr.getName() + "'='" +
                          termx.getName() + "' on Term '" +
                          term.getName() + "'.", 4);
                        reportDupAttr(e, exporter);
                      }
                    }
                    else if (termx == null ||
                             (attr.isInverse() ? assn.getFromTerm().equals(termx) :
                              assn.getToTerm().equals(termx)))
                    {
                      newAssn = new TermAssociation(assn.getFromTerm(),
                                  (AssociationType)attrType, assn.getToTerm());
                      DTSQualifier[] quals = assn.getFetchedQualifiers();
                      boolean found = false;
                      match = true;
                      for (int j = 0; j < quals.length; j++)
                      {
                        if (!set && quals[j].getQualifierType().equals(qualType))
                        {
                          found = true;
                          newAssn.addQualifier(
                            new DTSQualifier(qualType, qualValue));
                        }
                        else
                        {
                          newAssn.addQualifier(cloneQual(quals[j]));
                        }
                      }
                      if (!found)
                        newAssn.addQualifier(new DTSQualifier(qualType, qualValue));
                      try
                      {
                        queryMgr.getAssociationQuery().
                          updateTermAssociation(assn, newAssn);
                        term = queryMgr.getTermQuery().
                                findTermById(term.getId(),
                                  term.getNamespaceId(), tasd);
                        tctx.setTerm(term);
                        an++;
                      }
                      catch(Exception e)
                      {
                        e.printStackTrace();
                        exporter.log("Error updating qualifier '" +
                          attrType.getName() + "." +
                          qualType.getName() + "'='" +
                          qualValue + "' on Term '" +
                          term.getName() + "'.", 4);
                        reportDupAttr(e, exporter);
                      }
                    }
                  }
                }
              }
              if (!match && termx != null)
              {
                try
                {
                  if (qualType != null)
                    newAssn.addQualifier(
                      new DTSQualifier(qualType, qualValue));
                  queryMgr.getAssociationQuery().addTermAssociation(newAssn);
                  term = queryMgr.getTermQuery().
                          findTermById(term.getId(),
                            term.getNamespaceId(), tasd);
                  tctx.setTerm(term);
                  an++;
                }
                catch(Exception e)
                {
                  e.printStackTrace();
                  exporter.log("Error adding Term Association '" +
                    attr.getName() + "'='" +
                    termx.getName() + "' to Term '" +
                    term.getName() + "'.", 4);
                  reportDupAttr(e, exporter);
                }
              }
            }
          }
          catch(Exception e)
          {
            e.printStackTrace();
            exporter.log("Error processing argument expression: " +
              e.getMessage(), 4);
          }
        }
      }
    }
    catch(Exception e)
    {
      e.printStackTrace();
      exporter.log("Error fetching attributes for Term '" +
        tctx.getTerm().getName() + "'.", 4);
    }
    return an;
  }

  /**
   * If an exception is related to duplicate entry,
   * logs message, otherwise does nothing.
   *
   * @param e the exception itself.
   * @param exporter the exporter to log details.
   **/

  private static void reportDupAttr(Exception e, TQL exporter)
  {
    // Recognises a duplicate only by message text. A null message throws NullPointerException from
    // this call.
    if (e.getMessage().contains("ConstraintViolation") ||
        e.getMessage().contains("Duplicate entry"))
      exporter.log("Attribute already exists.", 4);
  }
    
  /**
   * Returns the item status corresponding to the given string.
   *
   * @param val the string.
   * @return the status.
   **/

  private static ItemStatus getItemStatus(String val)
    throws Exception
  {
    for(ItemStatus status : ItemStatus.values())
    {
      // The match ignores case. For example, "deleted" gives the DELETED status.
      if (val.equalsIgnoreCase(status.toString()))
        return status;
    }
    throw new Exception("Invalid status value '" + val + ".");
  }

  /**
   * Copies the Qualifiers from the second object to the first.
   *
   * @param newObj the QualifiedObject to receive the clones.
   * @param oldObj the QualifiedObject whose qualifiers to clone.
   **/

  private static void copyQualifiers(
                        com.eltelor.dts.client.attribute.QualifiedObject newObj,
                        com.eltelor.dts.client.attribute.QualifiedObject oldObj)
  {
    for (DTSQualifier qual : oldObj.getFetchedQualifiers())
    {
      newObj.addQualifier(cloneQual(qual));
    }
  }

  /**
   * Whether the passed attribute object is a synonym type.
   *
   * @param obj the object.
   * @return true if so, false otherwise.
   **/

  private static boolean isSynonymType(DTSObject obj)
  {
    if ((obj instanceof AssociationType) &&
        ((AssociationType)obj).getItemsConnected().
          equals(ItemsConnected.CONCEPT_WITH_SYNONYMOUS_TERM))
      return true;
    return false;
  }

  /**
   * Indicates whether the user has write-access to the attribute.
   * Reports an error if not.  Fills a map containing flags
   * indicating which namespaces are editable.
   *
   * @param attr the attribute itself.
   * @param obj the Concept or Term being modified.
   * @param exporter the exporter itself.
   * @param action the action being performed (delete, set, update.)
   * @param writeMap the map with flags indicating writability.
   * @return true if the attribute is editable, false otherwise.
   **/

  private static boolean isEditableAttribute(QualifiedObject attr,
                                             DTSObject obj,
                                             TQL exporter,
                                             String action,
                                             HashMap<Integer,Boolean> writeMap)
  {
    DTSObject attrObj = attr.getObject();
    int nsid;
    
    // Fetch namespace Id appropriately.
    // obj is used for attributes without a type object, e.g. Defining_Concept.

    nsid = (attrObj == null ? obj.getNamespaceId() :
                              attrObj.getNamespaceId());

    // Fill map for this namespace, if necessary.
    
    if (!writeMap.containsKey(nsid))
      writeMap.put(nsid, TQLUtils.isWritableNamespace(nsid));

    // If non-editable, report an error to the exporter.
    
    if (writeMap.get(nsid).booleanValue())
      return true;
    String attrName = (attrObj == null ? attr.getName() : attrObj.getName());
    exporter.log("No permission to " + action + " attribute '" +
            attrName + "[" + TQLUtils.getNamespace(nsid).getName() +
            "]'.", 4);
    return false;
  }

  /**
   * Validates the given value for the given validated item,
   * using the information stored in the namespace.
   *
   * @param item the validated item.
   * @param value the value.
   * @param validatorMap a map to cache the validator calculations.
   * @throws Exception if the value is invalid.
   **/

  private static void validateItem(ValidatedItem item, String value,
                                   HashMap<ValidatedItem, Validator> validatorMap)
    throws Exception
  {
    // Nothing to validate for null items.
    
    if (item == null) return;

    // Use the cached validator for this item, if there is one.
    
    Validator validator;
    // The map caches a null validator too, so items without one are not queried again.
    if (!validatorMap.containsKey(item))
    {
      validator = DTSAppManager.getQuery().getNamespaceQuery().
                   getValidatorForItem(item);
      validatorMap.put(item, validator);
    }
    else
    {
      validator = validatorMap.get(item);
    }
    
    // No check to perform, if validator is null.
    
    if (validator == null) return;
    
    // Otherwise, perform validation according to method.
    
    String err = null;
    if (validator.getValidatorMethod() ==
        Validator.ValidatorMethod.REGEX)
    {
      String regex = "";
      try
      {
        regex = validator.getRegex();
        // If fetching the regex throws, err stays null and the value is accepted.
        err = validateRegEx(regex, value);
      }
      catch(Exception e)
      {
        e.printStackTrace();
      }
    }
    else
    {
      try
      {
        List<String> valueList = validator.getPermittedValues();
        // The value must exactly equal one of the permitted values, with case counted.
        if (!valueList.contains(value))
          err = "Value '" + value + "' is not permitted.";
      }
      catch(Exception e)
      {
        e.printStackTrace();
      }
    }
    if (err == null) return;
    // A configured error message takes the place of the generated one, but the attribute name is
    // still added.
    if (validator.getErrorMessage() != null && 
        !validator.getErrorMessage().equals(""))
      err = validator.getErrorMessage();
    String typeName = (item instanceof DTSPropertyType ?
      ((DTSPropertyType)item).getName() :
      ((QualifierType)item).getName());
    throw new Exception("Error setting value for attribute '" +
       typeName + "':" + err);
  }   

  /**
   * Validates the value against the provided RegEx pattern.
   *
   * @param pattern the RegEx pattern.
   * @param value the value.
   * @return null if valid, a descriptive error message otherwise.
   **/

  public static String validateRegEx(String pattern, String value)
  {
    // A blank or null pattern is reported as invalid, not treated as matching everything.
    if (pattern == null || pattern.trim().equals(""))
      return "Invalid RegEx pattern '" + pattern + "'.";
    try
    {
      Pattern.compile(pattern);
    }
    catch (PatternSyntaxException e)
    {
      return "Invalid RegEx pattern '" + pattern + "'.";
    }
    try
    {
      // Pattern.matches needs the whole value to match. For example, "a+" rejects "aab".
      if (Pattern.matches(pattern, value))
        return null;
      return "Value '" + value +
        "' does not match RegEx pattern '" +
        pattern + "'.";
    }
    catch (PatternSyntaxException e)
    {
      return "Invalid RegEx pattern '" + pattern + "'.";
    }
  }
}
