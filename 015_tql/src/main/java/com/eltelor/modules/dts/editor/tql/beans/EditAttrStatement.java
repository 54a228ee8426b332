package com.eltelor.modules.dts.editor.tql.beans;

import com.eltelor.modules.dts.editor.tql.TQL;

/** Statement bean for edit attribute statements.
 */
public class EditAttrStatement extends CollectionStatement {

  
  public EditAttrStatement(final TQL.StatementType stmType, final Collection col) {
    super(stmType, col);
  }
  
  
  @Override
  public StatementClass getStatementClass() {
    // Every statement type except SET is always contextual.
    if (getType() != TQL.StatementType.SET) {
      return StatementClass.UNRESTRICTED_CONTEXTUAL;
    }
    // a set statement is contextual if any assigned attribute has an object
    for (ArgumentBean arg : getArguments()) {
      // Assumes every argument of a SET statement is an AssignmentArgument; any other kind throws
      // ClassCastException.
      QualifiedObject attr = ((AssignmentArgument)arg).getAttribute();
      if (attr.getObject() != null) {
        return StatementClass.UNRESTRICTED_CONTEXTUAL;
      }
    }
    return StatementClass.UNRESTRICTED;
  }
  
}
