package com.eltelor.modules.dts.editor.tql.beans;

import com.eltelor.dts.client.association.AssociationType;
import com.eltelor.dts.client.association.Synonym;
import com.eltelor.dts.client.attribute.DTSProperty;
import com.eltelor.dts.client.attribute.DTSPropertyType;
import com.eltelor.dts.client.common.DTSObject;
import com.eltelor.dts.client.concept.DTSConcept;
import com.eltelor.dts.client.term.Term;

/**
 * Base for concept and term contexts; type fixes which cast getProperties and getSynonyms use on
 * object.
 */
public abstract class ObjectContext {
   protected enum Type {CONCEPT, TERM};
   private Type type;
   protected DTSObject object;       // The object being exported or filtered on.
   protected QualifiedObject attributeObj;   // The qualified attribute name for the property we are currently iterating through if we are iterating (null if not iterating).
   protected Object value;       // The value of the object we are currently processing (either a DTSProperty, Synonym, or wrapped value).

   /**
    * Instantiates a new Object Context.
    * @param type the type of the Object Context.
    * @param obj the object of the context.
    */
   public ObjectContext(Type type, DTSObject obj) {
      this.type = type;
      this.object = obj;
      // A new context is not iterating until setIteratingAttribute gives it a non-null attribute.
      this.attributeObj = null;
      this.value = null;
   }

   /**
    * Indicates whether this is concept Context.
    * @return true if this is a concept context.
    */
   public boolean isConceptContext() {
      if(Type.CONCEPT == this.type) return true;
      else return false;
   }

   /**
    * Indicates whether this is a Term Context.
    * @return true if this is a Term context.
    */
   public boolean isTermContext() {
      if(Type.TERM == this.type) return true;
      else return false;
   }

   /**
    * Indicates if the Context is iterating.
    * @return true if iterating.
    */
   public boolean isIterating() {
      // Iteration is keyed only on attributeObj; value may still be null while iterating.
      if(this.attributeObj != null) return true;
      return false;
   }

   /**
    * Gets the object of the Context.
    * @return the object.
    */
   public DTSObject getObject() {return this.object;}
   
   /**
    * Sets the object of the Context.
    * @param obj the object to set
    */
   protected void setObject(DTSObject obj) {this.object = obj;}
   
   /**
    * Gets the iterating value.
    * @return the iterating value.
    */
   public Object getIteratingValue() {return this.value;}

   /**
    * Sets the iterating value.
    * @param obj the iterating value.
    */
   public void setIteratingValue(Object obj) {this.value = obj;}

   /**
    * Gets the iterating attribute.
    * @return the iterating attribute.
    */
   public QualifiedObject getIteratingAttribute() {return this.attributeObj;}

   /**
    * Sets the iterating attribute.
    * @param qobj the iterating attribute.
    */
   public void setIteratingAttribute(QualifiedObject qobj) {this.attributeObj = qobj;}

   /**
    * Gets the namespace id of the context's object.
    * @return namepspace id.
    */
   public int getNamespaceId() {
      // Throws NullPointerException if the context was built with a null object.
      return this.object.getNamespaceId();
   }

   /**
    * Gets all properties attached to the object of the context
    * for the provided property type. Use a null value for ptype
    * to get all properties corresponding to the context
    * @param ptype the property type to filter on.
    * @return the array of properties
    */
   public DTSProperty[] getProperties(DTSPropertyType ptype) {
      // Two passes: first counts matches to size the array exactly, then fills it. Both passes
      // must use the same test or the fill overruns or leaves nulls.
      int cnt = 0;
      DTSProperty props[];
      // The cast depends on type matching the real object class; a mismatch raises
      // ClassCastException.
      if(this.isConceptContext())
         props = ((DTSConcept)this.object).getFetchedProperties();
      else
         props = ((Term)this.object).getFetchedProperties();

      for(int i=0;i<props.length;i++) {
         // A null ptype matches every property, so the result is a copy of the whole fetched
         // array.
         if(ptype == null || props[i].getPropertyType().equals(ptype))
         cnt++;
      }
      DTSProperty ret[] = new DTSProperty[cnt];
      cnt = 0;
      for(int i=0;i<props.length;i++) {
         if(ptype == null || props[i].getPropertyType().equals(ptype))
            ret[cnt++] = props[i];
      }
      return ret;
   }

   /**
    * Gets all the synonyms in the context.  If the association type
    * is not null it will only return values of this type.
    * @param stype the optional AssociationType to filter on.
    * @return the array of synonyms.
    */
   public Synonym[] getSynonyms(AssociationType stype) {
      int cnt = 0;
      Synonym syns[];
      if(this.isConceptContext())
         syns = ((DTSConcept)this.object).getFetchedSynonyms();
      else
         syns = ((Term)this.object).getFetchedSynonyms();

      // Find the synonyms which match the association type.
      for(int i=0;i<syns.length;i++) {
         // Null stype matches all synonyms; an empty result array, never null, means no match.
         if(stype == null || syns[i].getAssociationType().equals(stype))
         cnt++;
      }
      Synonym ret[] = new Synonym[cnt];
      cnt = 0;
      for(int i=0;i<syns.length;i++) {
         if(stype == null || syns[i].getAssociationType().equals(stype))
            ret[cnt++] = syns[i];
      }
      return ret;
   }

   /**
    * Determines if we are iterating through a particular attribute.
    *
    * If the type is null, the iterated qualified object must have no object
    * and its name must match the given name.
    *
    * Otherwise the object of the iterated qualified object must equal the type.
    *
    * @param type the attribute type, or null for a direct object attribute.
    * @param nameOrig the name of the direct object attribute.
    * @return true if we are iterating through the specified attribute.
    */
   public  boolean isIteratingAttribute(DTSObject type,String nameOrig) {
      // Not iterating means no attribute can match.
      if(this.attributeObj == null) return false;
      if(type == null) {
         // For direct object attributes we just check the attribute name.
         if(this.attributeObj.getObject() == null && this.attributeObj.getName().equals(nameOrig)) return true;
      }
      else {
         // A typed attribute matches on its object alone; nameOrig is ignored here.
         if(this.attributeObj.getObject() != null && this.attributeObj.getObject().equals(type)) return true;
      }
      return false;
   }

}
