/*
 * A parameter statement that records a parameter name and always classifies as non-contextual. Its
 * report prints the header, the quoted parameter name and the arguments. Unlike the base report,
 * it does not descend into nested statements.
 */
package com.eltelor.modules.dts.editor.tql.beans;

import com.eltelor.modules.dts.editor.tql.TQL;

public class ParameterStatement extends StatementBean {
	  private String parameter;

      public ParameterStatement(TQL.StatementType type) {
       	  super(type);
       	  this.parameter = "";
      }
      
      public String getParameterName() {
      	  return this.parameter;
      }
	   
      public void setParameter(String name) {
	   	  this.parameter = name;
      }
	   
      @Override
	   public StatementClass getStatementClass() {
	      return StatementClass.NON_CONTEXTUAL;
	   }
	   
      @Override
	   public void report(int nest)
	   {
	      super.reportHead(nest);
	      System.out.println(" Parameter: '"+this.parameter+"'");
	      super.reportArgs(nest);
	   }
}
