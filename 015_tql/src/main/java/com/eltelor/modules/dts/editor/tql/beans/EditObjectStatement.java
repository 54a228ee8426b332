/*
 * Holds an edit object statement's type and collection through CollectionStatement, and always
 * gives it one fixed statement class.
 */
package com.eltelor.modules.dts.editor.tql.beans;

import com.eltelor.modules.dts.editor.tql.TQL;

/** Statement bean for edit object statements.
 */
public class EditObjectStatement extends CollectionStatement {
  
  public EditObjectStatement(final TQL.StatementType stmType, final Collection col) {
    super(stmType, col);
  }
  
  @Override
  public StatementClass getStatementClass() {
    // Unlike EditAttrStatement, this class checks neither the statement type nor the arguments.
    return StatementClass.RESTRICTED_CONTEXTUAL;
  }

}
