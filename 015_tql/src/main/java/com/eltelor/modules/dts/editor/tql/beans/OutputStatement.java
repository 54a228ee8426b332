/*
 * Classifies an output statement by its arguments. Without a collection it is unrestricted. With a
 * collection it becomes unrestricted contextual once any argument's expression reports itself
 * contextual.
 */
package com.eltelor.modules.dts.editor.tql.beans;

import com.eltelor.modules.dts.editor.tql.TQL;

public class OutputStatement extends CollectionStatement {

	   public OutputStatement(TQL.StatementType type, Collection coll) {
	      super(type, coll);
	   }
	   @Override
	   public StatementClass getStatementClass() {
	       if(getCollection() == null) return StatementClass.UNRESTRICTED;
	       
	       // Check all the arguments and see if there is anything contextual.
	       boolean isContextual = false;
	       // Each argument is read as an ExportArgument, and the loop stops at the first
	       // contextual one.
	       for(ArgumentBean arg: getArguments()) {
	    	   Expression expr = ((ExportArgument)arg).getValue();

	         if(expr.isContextual()) {isContextual = true;break;}
	      }
	
	      if(isContextual) return StatementClass.UNRESTRICTED_CONTEXTUAL;
	      else return StatementClass.UNRESTRICTED;
	   }
}
