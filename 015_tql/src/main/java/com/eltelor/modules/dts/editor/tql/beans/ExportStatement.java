/*
 * Holds an export statement's type and collection through CollectionStatement; its statement class
 * is fixed.
 */
package com.eltelor.modules.dts.editor.tql.beans;

import com.eltelor.modules.dts.editor.tql.TQL;

/** Export Statement.
 */
public class ExportStatement extends CollectionStatement {

  public ExportStatement(final TQL.StatementType stmType, final Collection col) {
    super(stmType, col);
  }
  
  @Override
  public StatementClass getStatementClass() {
    // Stays the same whatever export arguments the statement holds.
    return StatementClass.RESTRICTED_CONTEXTUAL;
  }

}
