/*
 * Builds ValueExtractor instances for TQL fields, attribute names and display objects, choosing
 * the class by the attribute's DTS type, its modifier and a doBase flag. Named extractors come
 * from initializeExtractor through a per-factory HashMap, so each recognised name yields one
 * shared instance for the life of the factory. Type-based extractors from getAttrExtractor are
 * created anew on each call. The axis and dateFormat given to the constructor are passed into the
 * hierarchy and version extractors when those are first built. extractModifiedObjects separately
 * pulls the qualifier, group, type or value part out of an attribute object that has already been
 * extracted.
 */
package com.eltelor.modules.dts.editor.tql.extractors;

import com.eltelor.dts.client.association.Association;
import com.eltelor.dts.client.association.AssociationType;
import com.eltelor.dts.client.association.ItemsConnected;
import com.eltelor.dts.client.association.QualifiedAssociation;
import com.eltelor.dts.client.association.Synonym;
import com.eltelor.dts.client.attribute.DTSProperty;
import com.eltelor.dts.client.attribute.DTSPropertyType;
import com.eltelor.dts.client.attribute.DTSQualifier;
import com.eltelor.dts.client.attribute.DTSRole;
import com.eltelor.dts.client.attribute.DTSRoleType;
import com.eltelor.dts.client.attribute.QualifierType;
import com.eltelor.dts.client.common.DTSObject;
import com.eltelor.dts.client.concept.ConceptAttributeSetDescriptor;
import com.eltelor.modules.dts.editor.tql.beans.Context;
import com.eltelor.modules.dts.editor.tql.beans.QualifiedObject;
import com.eltelor.modules.dts.editor.tql.beans.TQLField;

import java.util.HashMap;

public class ExtractorFactory {

   private String axis;
   private String dateFormat;
   /**
    * Maps a field name to the extractor built for it. It is filled lazily by getExtractor(String),
    * and a name with no matching extractor is never stored.
    */
   private HashMap extractorMap;

   /**
    * Stores axis and dateFormat for later extractor construction. The map starts empty, so no
    * named extractor exists until it is first requested.
    */
   public ExtractorFactory(Context ctx,
                           String axis,
                           String dateFormat)
                           throws Exception {
      try {
         this.axis = axis;
         this.dateFormat = dateFormat;
      }
      catch (Exception e) {
         e.printStackTrace();
         throw new Exception("Error building Extractor Factory.");
      }

      extractorMap = new HashMap();
   }


   public ValueExtractor getDisplayExtractor(QualifiedObject dispObj) {

      DTSObject obj = dispObj.getObject();

      // With no DTS object, the display name is resolved through the cached name lookup. A
      // property type gets a fresh PropertyExtractor, and any other object type yields null.
      if (obj == null) {
         return getExtractor(dispObj.getName());
      }

      if (obj instanceof DTSPropertyType) {
         return new PropertyExtractor((DTSPropertyType)obj);
      }
      return null;
   }

   /**
    * Returns the part of one extracted attribute object that the field's modifier selects, as an
    * array: the matching qualifiers, the role group number, the type name or the value name. A
    * modifier or object type that no branch handles falls through to an empty array.
    */
   public Object[] extractModifiedObjects(Object obj, TQLField field) {
      QualifiedObject mod = field.getModifier();

      // A modifier carrying a DTS object is a qualifier type, and obj must then be the client
      // QualifiedObject, not the bean class of the same name.
      if (mod.getObject() != null) { //Qualifer case...
         DTSObject qtype = mod.getObject();
         DTSQualifier[] quals = ((com.eltelor.dts.client.attribute.QualifiedObject)obj).getFetchedQualifiers();

         // Two passes run over the fetched qualifiers. The first counts matches to size the array
         // exactly, and the second fills it in the same order; for example, three qualifiers of
         // which two match give a two-element array.
         int cnt = 0;
         for (int i = 0; i < quals.length; i++)
            if (quals[i].getQualifierType().equals(qtype))
               cnt++;

         DTSQualifier[] result = new DTSQualifier[cnt];
         cnt = 0;
         for (int i = 0; i < quals.length; i++)
            if (quals[i].getQualifierType().equals(qtype))
               result[cnt++] = quals[i];

         return result;
      }
      else if (mod.getName().equals("Group")) {
         // The group number becomes a one-element string array, so group 2 gives {"2"}; obj is
         // cast to a role here.
         return new String[] { ((DTSRole)obj).getGroupNum() + "" };
      }
      else if (mod.getName().equals("Type")) {
         if (obj instanceof Association) {
            return new String[] {
               ((Association)obj).getAssociationType().getName() };
         }
         else if (obj instanceof DTSProperty) {
            return new String[] {
               ((DTSProperty)obj).getPropertyType().getName() };
         }
         else if (obj instanceof  DTSRole) {
            return new String[] {
               ((DTSRole)obj).getRoleType().getName() };
         }
      }
      else if (mod.getName().equals("Value")) {
         if (obj instanceof QualifiedAssociation) {
            // The inverse flag on the field's attribute picks which end's name is returned: the
            // from item when inverse, the to item otherwise. Synonyms below follow the same rule,
            // giving the concept when inverse and the term otherwise.
            if (field.getAttribute().isInverse())
               return new String[] {
                  ((QualifiedAssociation)obj).getFromItem().getName() };
            else
               return new String[] {
                  ((QualifiedAssociation)obj).getToItem().getName() };
         }
         else if (obj instanceof Synonym) {
            if (field.getAttribute().isInverse())
               return new String[] {
                  ((Synonym)obj).getConcept().getName() };
            else
               return new String[] {
                  ((Synonym)obj).getTerm().getName() };
         }
         else if (obj instanceof DTSProperty) {
            return new String[] {
               ((DTSProperty)obj).getValue() };
         }
         else if (obj instanceof DTSRole) {
            return new String[] {
               ((DTSRole)obj).getValueConcept().getName() };
         }
      }

      // Reached when no branch returned, including a Type or Value modifier whose object is none
      // of the handled classes.
      return new Object [0];
   }


   /**
    * Same as getExtractor(field, false), so functions and modifiers are honoured.
    */
   public ValueExtractor getExtractor(TQLField field) throws Exception {
      return getExtractor(field, false);
   }

   public ValueExtractor getExtractor(TQLField field, boolean doBase) {

      // Unless doBase is set, a function field wraps the attribute extractor. That extractor is
      // built with the same doBase, so it may itself be modifier-specific.
      if (!doBase && field.isFunction())
         return new FunctionExtractor(field, getAttrExtractor(field, doBase));

      return getAttrExtractor(field, doBase);
   }

   /**
    * Picks an extractor from the type of the attribute's DTS object. Returns null when that object
    * is none of role type, association type or property type.
    */
   private ValueExtractor getAttrExtractor(TQLField field, boolean doBase) {

      QualifiedObject attr = field.getAttribute();
      String name = attr.getName();
      QualifiedObject mod = field.getModifier();

      // Attributes with no DTS object are built-in names, such as Concept or Parent, and go to the
      // cached lookup.
      if (attr.getObject() == null) {
         return getExtractor(name);
      }

      if (attr.getObject() instanceof DTSRoleType) {
         // A modifier switches to the group-aware role extractor unless doBase asks for the plain
         // one. The modifier's own object is not passed.
         if (!doBase && mod != null)
            return new RoleGroupExtractor((DTSRoleType)attr.getObject(),
                                          attr.isInverse(), attr.isDefining());
         return new RoleExtractor((DTSRoleType)attr.getObject(),
                                  attr.isInverse(), attr.isDefining());
      }
      else if (attr.getObject() instanceof AssociationType) {
         // Synonym association types are tested before the modifier, so they ignore both the
         // modifier and doBase.
         if (((AssociationType)attr.getObject()).getItemsConnected().equals(
               ItemsConnected.CONCEPT_WITH_SYNONYMOUS_TERM)) {
            return new SynonymExtractor((AssociationType)attr.getObject(),
                                        attr.isInverse());
         }
         // With a modifier, its object is cast to QualifierType and handed to the qualifier-aware
         // extractor.
         if (!doBase && mod != null)
            return new AssociationQualifierExtractor(
               (AssociationType)attr.getObject(),
               (QualifierType)mod.getObject(), attr.isInverse());

         return new AssociationExtractor((AssociationType)attr.getObject(), attr.isInverse());
      }
      else if (attr.getObject() instanceof DTSPropertyType) {
         if (!doBase && mod != null)
            return new PropertyQualifierExtractor((DTSPropertyType)attr.getObject(),
                                       (QualifierType)mod.getObject());

         return new PropertyExtractor((DTSPropertyType)attr.getObject());
      }

      return null;
   }

   private ValueExtractor getExtractor(String name) {

      // The extractor is built on a miss. An unrecognised name leaves the map untouched, so get
      // returns null and the build is tried again on the next call.
      if (!extractorMap.containsKey(name)) {
         initializeExtractor(name);
      }
      return (ValueExtractor)extractorMap.get(name);
   }

   /**
    * Fixed names map to their extractors. The Concept_ and Term_ entries for name, code, id,
    * status and namespace share classes but get separate instances under separate keys.
    */
   private void initializeExtractor(String name) {
      ValueExtractor extractor = null;
      if (name.equals("Concept")) {
         extractor = new ConceptExtractor();
      }
      else if (name.equals("Concept_Name")) {
         extractor = new NameExtractor();
      }
      else if (name.equals("Concept_Code")) {
         extractor = new CodeExtractor();
      }
      else if (name.equals("Concept_Id")) {
         extractor = new IdExtractor();
      }
      else if (name.equals("Qualified_Name")) {
         extractor = new QNameExtractor();
      }
      else if (name.equals("Primitive")) {
         extractor = new PrimitiveExtractor();
      }
      else if (name.equals("Kind")) {
         extractor = new KindExtractor();
      }
      else if (name.equals("Concept_Status")) {
         extractor = new StatusExtractor();
      }
      else if (name.equals("Concept_Namespace")) {
         extractor = new NamespaceExtractor();
      }
      else if (name.equals("Preferred_Name")) {
         extractor = new PrefExtractor();
      }
      else if (name.equals("Resolved_Name")) {
         extractor = new ResolvedExtractor();
      }
      else if (name.equals("Term")) {
         extractor = new TermExtractor();
      }
      else if (name.equals("Term_Name")) {
         extractor = new NameExtractor();
      }
      else if (name.equals("Term_Code")) {
         extractor = new CodeExtractor();
      }
      else if (name.equals("Term_Id")) {
         extractor = new IdExtractor();
      }
      else if (name.equals("Term_Status")) {
         extractor = new StatusExtractor();
      }
      else if (name.equals("Term_Namespace")) {
         extractor = new NamespaceExtractor();
      }
      else if (name.equals("Defining_Concept")) {
         extractor = new DefConExtractor();
      }
      else if (name.equals("Subset")) {
         extractor = new SubsetExtractor();
      }
      else if (name.equals("Version_Name")) {
         // Both version entries use one class, differ only by VersionItem, and share the factory's
         // dateFormat.
         extractor = new VersionExtractor(VersionExtractor.VersionItem.NAME, dateFormat);
      }
      else if (name.equals("Version_Date")) {
         extractor = new VersionExtractor(VersionExtractor.VersionItem.DATE, dateFormat);
      }
      else if (name.equals("Parent")) {
         // Hierarchy extractors take the factory's axis, and the boolean flag marks the Plus
         // variants.
         extractor = new ParentExtractor(axis, false);
      }
      else if (name.equals("Parent_Plus")) {
         extractor = new ParentExtractor(axis, true);
      }
      else if (name.equals("Ancestor")) {
         extractor = new AncestorExtractor(axis, ConceptAttributeSetDescriptor.NO_ATTRIBUTES, false);
      }
      else if (name.equals("Ancestor_Plus")) {
         extractor = new AncestorExtractor(axis, ConceptAttributeSetDescriptor.NO_ATTRIBUTES, true);
      }
      else if (name.equals("Child")) {
         extractor = new ChildExtractor(axis);
      }
      else if (name.equals("Descendant")) {
         extractor = new DescendantExtractor(axis, ConceptAttributeSetDescriptor.NO_ATTRIBUTES, false);
      }
      else if (name.equals("Property")) {
         extractor = new PropertyExtractor();
      }
      else {
         // Any other name is read as an attribute label, where a leading "[Inv]" or "[Def]" sets
         // the matching flag. At most one flag can be true, because the two prefixes differ. The
         // suffix then picks the class: "[Inv]Has Role" gives RoleExtractor(true, false), and a
         // name matching no suffix gets no extractor.
         boolean isInverse =
            name.startsWith("[Inv]");
         boolean isDefining = name.startsWith("[Def]");

         // Only roles use isDefining; synonym and association extractors receive isInverse alone.
         if (name.endsWith("Synonym")) {
            extractor = new SynonymExtractor(isInverse);
         }
         else if (name.endsWith("Role")) {
            extractor = new RoleExtractor(isInverse, isDefining);
         }
         else if (name.endsWith("Association")) {
            extractor = new AssociationExtractor(isInverse);
         }
      }

      if (extractor != null)
         extractorMap.put(name, extractor);

   }

   /**
    * Shortcuts for fixed names that go through the same cache, so repeated calls return the same
    * instance.
    */
   public ValueExtractor getConceptExtractor() {
      return getExtractor("Concept");
   }

   public ValueExtractor getConceptNameExtractor() {
      return getExtractor("Concept_Name");
   }

   public ValueExtractor getParentExtractor() {
      return getExtractor("Parent");
   }

   public ValueExtractor getParentPlusExtractor() {
      return getExtractor("Parent_Plus");
   }

   public ValueExtractor getAncestorExtractor() {
      return getExtractor("Ancestor");
   }

   public ValueExtractor getAncestorPlusExtractor() {
      return getExtractor("Ancestor_Plus");
   }

   public ValueExtractor getChildExtractor() {
      return getExtractor("Child");
   }

   public ValueExtractor getDescendantExtractor() {
      return getExtractor("Descendant");
   }

}
