/*
 * Yields a single string: the qualified name that QualifiedObject.getNameForObject returns for the
 * context's concept.
 */
package com.eltelor.modules.dts.editor.tql.extractors;

import com.eltelor.modules.dts.editor.tql.beans.ConceptContext;
import com.eltelor.modules.dts.editor.tql.beans.QualifiedObject;

public class QNameExtractor extends ValueAdapter {
  
  public Object[] extractObjects(ConceptContext cctx) {
    return new String[]{QualifiedObject.getNameForObject(cctx.getConcept())};
  }
}
