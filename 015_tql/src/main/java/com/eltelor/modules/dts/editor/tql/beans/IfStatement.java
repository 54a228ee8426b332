/*
 * Represents an IF statement over a collection, carrying a selector list of parentheses, logical
 * operators and elements next to its nested block. It classifies itself the way FOR does: a
 * restricted contextual block raises a parse exception, and anything else is unrestricted
 * contextual. Reporting adds each selector on its own line after the inherited header.
 */
package com.eltelor.modules.dts.editor.tql.beans;

import com.eltelor.modules.dts.editor.tql.TQL;
import com.eltelor.modules.dts.editor.tql.parser.TQLParseException;

import java.util.List;

public class IfStatement extends CollectionStatement {
	private List<Selector> selectors;
	   
	public IfStatement(TQL.StatementType type, Collection coll) {
	      super(type, coll);
	}
	   
    public List<Selector> getSelectors() {
       return this.selectors;
    }
	   
    public void setSelectors(List<Selector> slcs) {
	   	   this.selectors = slcs;
    }
	   
    public void addSelector(Selector slc) {
	   	   selectors.add(slc);
    }

    @Override
    public StatementClass getStatementClass() throws TQLParseException {
    	StatementClass nestedClass = getStatementBlockClass();
        if(nestedClass == StatementClass.RESTRICTED_CONTEXTUAL)
           throw new TQLParseException("Cannot use a restricted contextual statement inside a IF.", null);
        else
           return StatementClass.UNRESTRICTED_CONTEXTUAL;
    } 
	   
    @Override
    public void reportHead(int nest)
    {
       super.reportHead(nest);
       // Selectors print in list order, each indented by two spaces.
       for(int n=0;n<this.selectors.size();n++) {
          System.out.println("  "+this.selectors.get(n).toString());
       }
    }

}
