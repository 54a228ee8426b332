/*
 * Represents a FOR statement that binds a qualified attribute over a collection and runs a nested
 * block for it. Its class comes from the nested block. A block classed as restricted contextual is
 * rejected with a parse exception; otherwise the FOR is unrestricted contextual. Reporting appends
 * the attribute after the inherited report.
 */
package com.eltelor.modules.dts.editor.tql.beans;

import com.eltelor.modules.dts.editor.tql.TQL;
import com.eltelor.modules.dts.editor.tql.parser.TQLParseException;

public class ForStatement extends CollectionStatement {
	   /** The target attribute for a for statement. */
	   QualifiedObject attribute;
	   
	   public ForStatement(QualifiedObject qobj, Collection coll) {
	      super(TQL.StatementType.FOR, coll);
	      this.attribute = qobj;
	   }
	   
	   public QualifiedObject getAttribute() {
	      return attribute;
	   }
	   
	   public void setAttribute(QualifiedObject qobj) {
	      this.attribute = qobj;
	   }
	   
	   @Override
	   public StatementClass getStatementClass() throws TQLParseException {
	      StatementClass nestedClass = getStatementBlockClass();
	      // An UNRESTRICTED or NON_CONTEXTUAL block still yields UNRESTRICTED_CONTEXTUAL, so a FOR
	      // is contextual even when its body is not.
	      if(nestedClass == StatementClass.RESTRICTED_CONTEXTUAL)
	         throw new TQLParseException("Cannot use a restricted contextual statement inside a FOR.", null);
	      else
	         return StatementClass.UNRESTRICTED_CONTEXTUAL;
	   }

	   @Override
	   public void report(int nest)
	   {
	      super.report(nest);
	      System.out.println(" for "+this.attribute);
	   }

}
