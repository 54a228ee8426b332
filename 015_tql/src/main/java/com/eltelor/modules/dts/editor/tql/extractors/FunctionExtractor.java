/*
 * Wraps another extractor so that objects still come from it while values come from the field's
 * function. Concept, term and object extraction pass straight through. Every extractValues
 * overload hands the objects, either given or taken from the wrapped extractor, to
 * field.getFunction() together with the field.
 */
package com.eltelor.modules.dts.editor.tql.extractors;

import com.eltelor.dts.client.concept.DTSConcept;
import com.eltelor.dts.client.term.Term;
import com.eltelor.modules.dts.editor.tql.beans.ConceptContext;
import com.eltelor.modules.dts.editor.tql.beans.TQLField;
import com.eltelor.modules.dts.editor.tql.beans.TermContext;

public class FunctionExtractor implements ValueExtractor {

   private TQLField field;
   private ValueExtractor extractor;


   public FunctionExtractor(TQLField field, ValueExtractor extractor) {
      this.field = field;
      this.extractor = extractor;
   }


   public DTSConcept[] extractConcepts(ConceptContext cctx) {
      return extractor.extractConcepts(cctx);
   }

   public Term[] extractTerms(TermContext tctx) {
      return extractor.extractTerms(tctx);
   }

   public Object[] extractObjects(ConceptContext cctx) {
      return extractor.extractObjects(cctx);
   }

   public Object[] extractObjects(TermContext tctx) {
      return extractor.extractObjects(tctx);
   }

   /**
    * Objects that were already extracted go to the function unchanged, without a call to the
    * wrapped extractor.
    */
   public String[] extractValues(Object[] objs) {
      return field.getFunction().extractValues(objs, field);
   }

   public String[] extractValues(ConceptContext cctx) {
      return field.getFunction().extractValues(extractor.extractObjects(cctx), field);
   }

   public String[] extractValues(TermContext tctx) {
      return field.getFunction().extractValues(extractor.extractObjects(tctx), field);
   }
}
