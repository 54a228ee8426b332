/*
 * Base node of a parsed statement tree. Each node carries a type, its source text, parameters,
 * modifiers, arguments and child statements, and subclasses refine how it is classified and
 * reported. Classification calls getStatementClass on each child recursively and combines the
 * results by the block rules, throwing a parse exception for illegal mixes. Reporting prints a
 * header, then the arguments, then recurses into children one nest level deeper. The list getters
 * return the live lists, so adding to them changes this node.
 */
package com.eltelor.modules.dts.editor.tql.beans;

import com.eltelor.modules.dts.editor.tql.TQL;
import com.eltelor.modules.dts.editor.tql.parser.TQLParameter;
import com.eltelor.modules.dts.editor.tql.parser.TQLParseException;

import java.util.ArrayList;
import java.util.List;

public class StatementBean {
    /**
     * getStatementBlockClass ranks these as restricted contextual first, then unrestricted
     * contextual, then non-contextual, then unrestricted.
     */
    public enum StatementClass {UNRESTRICTED, NON_CONTEXTUAL,  RESTRICTED_CONTEXTUAL, UNRESTRICTED_CONTEXTUAL};
	
	/** The statement type. */
    private TQL.StatementType type;

	/** The statement original source. */
    private String source; // The original un-parsed statement string.

	/** Indicates whether this is a nested statement (i.e. one that's been nested inside a block). */
    private boolean nested;

	/** If this node is a collection then this is the list of all nested statements. */
    private ArrayList<StatementBean> statements;

	/** The parameter's list for this statement */
    private List<TQLParameter> parameters;

	/** The modifiers list for this statement */
    private List<Modifier> modifiers;

	/** The arguments list for this statement */
    private List<ArgumentBean> arguments;
	
    /**
     * Every list starts empty, so the add methods and the recursive walks work before any setter
     * is called.
     */
    public StatementBean(TQL.StatementType type) {
       this.type = type;
       this.source = "";
       this.nested = false;
       this.statements = new ArrayList<StatementBean>();
       this.parameters = new ArrayList<TQLParameter>();
       this.modifiers = new ArrayList<Modifier>();
       this.arguments = new ArrayList<ArgumentBean>();
    }
	   
    public TQL.StatementType getType() {
       return this.type;
    }

    public void setType(TQL.StatementType type) {
       this.type = type;
    }
	   
    public String getSource() {
       return this.source;
    }

    public void setSource(String str) {
       this.source = str;
    }
	   
    public boolean isNestedStatement() {
       return this.nested;
    }
	   
    public ArrayList<StatementBean> getNestedStatements() {
       return this.statements;
    }

    public void addStatement(StatementBean statement) {
       this.statements.add(statement);
    }
	   
    public List<TQLParameter> getParameters() {
       return this.parameters;
    }
	   
    public void setParameters(List<TQLParameter> parmList) {
       this.parameters = parmList;
    }

    public void addParameter(TQLParameter parm) {
       this.parameters.add(parm);
    }

    public boolean hasParameters() {
       // Return true if this node or any child has a parameter.
       if(this.parameters.size() > 0) return true;
       // Searches the children depth first, so a parameter anywhere in the subtree counts; a node
       // with no parameters and no children gives false.
       for(StatementBean stmt:this.statements) {
          if(stmt.hasParameters()) return true;
       }
       return false;
    }
	   
    public List<Modifier> getModifiers() {
       return this.modifiers;
    }
	   
    public void setModifiers(List<Modifier> mods) {
       this.modifiers = mods;
    }
	   
    public void addModifier(Modifier mod) {
       this.modifiers.add(mod);
    }

    public String getModifier(String name) {
       // Matches names ignoring case and returns the value of the first match in list order, or
       // null when none matches.
       for(Modifier mod:this.modifiers) {
          if(mod.getName().equalsIgnoreCase(name)) return mod.getValue();
       }
       return null;
    }

    public boolean getBooleanModifierValue(String name) {
       String value = this.getModifier(name);
       if(value == null) return false;
       // Only a value equal to true in any case counts: TRUE gives true, while yes, 1 or an absent
       // modifier give false.
       return value.equalsIgnoreCase("true");
    }

    public String getStringModifierValue(String name){
       String value = this.getModifier(name);
       // An absent modifier reads as an empty string, so this never returns null.
       return (value == null)?"":value;
    }
	   
    public List<ArgumentBean> getArguments() {
       return this.arguments;
    }
	   
    public void setArguments(List<ArgumentBean> args) {
       this.arguments = args;
    }

    public void addArgument(ArgumentBean arg) {
       this.arguments.add(arg);
    }

    public void resolveArguments(TQL tql, boolean ignoreCase) throws Exception {
       // Call resolve on all the object arguments.
       for(ArgumentBean arg: this.getArguments()) {
          // Only ObjectArgument instances are resolved; other arguments are left untouched, and
          // the first failure propagates and stops the loop.
          if(arg instanceof ObjectArgument)
             ((ObjectArgument)arg).resolveObject(tql, ignoreCase);
       }
    }
    
    /**
     * Gets the statement class of this statement.
     *
     * @return the StatementClass.
     * @throws com.eltelor.modules.dts.editor.tql.parser.TQLParseException if the nested statements cannot be combined.
     */
    public StatementClass getStatementClass() throws TQLParseException {
    	// By default a statement is as contextual as its block; the FOR, IF and output statements
    	// override this.
    	return getStatementBlockClass();
    }
    
    /**
     * Children classed UNRESTRICTED set no flag. Children NON_CONTEXTUAL and
     * UNRESTRICTED_CONTEXTUAL give UNRESTRICTED_CONTEXTUAL. Two RESTRICTED_CONTEXTUAL children
     * fail at the second. RESTRICTED_CONTEXTUAL together with UNRESTRICTED_CONTEXTUAL fails after
     * the loop. An empty block gives UNRESTRICTED.
     */
    protected StatementClass getStatementBlockClass() throws TQLParseException {
        boolean hasNonContext = false;
        boolean hasRestrictedContext = false;
        boolean hasUnrestrictedContext = false;
       
        // The statement type is the combined class of all the statements in the block.
        for(StatementBean stmt: this.getNestedStatements()) {
            // The recursion happens here, so a parse exception from any descendant aborts the
            // classification of the whole block.
            StatementBean.StatementClass nestedClass = stmt.getStatementClass();
            switch(nestedClass) {
              case NON_CONTEXTUAL: hasNonContext = true; break;
              case RESTRICTED_CONTEXTUAL:
                 if(hasRestrictedContext)
                    throw new TQLParseException("Cannot have more than one restricted contextual statement in a block.", null);
                 hasRestrictedContext = true;
                 break;
              case UNRESTRICTED_CONTEXTUAL: hasUnrestrictedContext = true; break;
           }
        }

        // If any statement has a restricted context then all statements must have it.
        if(hasRestrictedContext) {
           if(hasUnrestrictedContext) {
              throw new TQLParseException("Cannot mix restricted and unrestricted contextual statements in a block.", null);
           }
           else return StatementClass.RESTRICTED_CONTEXTUAL;
        }
        else if(hasUnrestrictedContext)
           return StatementClass.UNRESTRICTED_CONTEXTUAL;
        else if(hasNonContext)
           return StatementClass.NON_CONTEXTUAL;
        else
           return StatementClass.UNRESTRICTED;
     }

     public void report(int nest)
     {
        // The order is header, then arguments, then children. Subclasses that override report,
        // such as ParameterStatement, can leave parts out.
        this.reportHead(nest);
        this.reportArgs(nest);
        this.reportStatements(nest);
     }
	   
     protected void reportHead(int nest)
     {
        // The nest number starts the header line, but the indentation below stays fixed whatever
        // the depth.
        System.out.println(nest+" Statement: Type="+this.type.toString()+((this.nested)?"(nested)":""));
        if(this.parameters.size() > 0) {
           System.out.println(" Parameters:");
           for(int n=0;n<this.parameters.size();n++) {
              System.out.println("  "+this.parameters.get(n).toString());
           }
        }
        if(this.modifiers.size() > 0) {
           System.out.println(" Modifiers:");
           for(int n=0;n<this.modifiers.size();n++) {
              System.out.println("  "+this.modifiers.get(n).toString());
           }
        }
     }

     protected void reportArgs(int nest)
     {
        for(int n=0;n<this.arguments.size();n++) {
           this.arguments.get(n).report();
        }
     }
	   
     protected void reportStatements(int nest)
     {
        for(int n=0;n<this.statements.size();n++) {
           // Children report one level deeper, and this is the only place the nest value changes.
           this.statements.get(n).report(nest+1);
        }
     }
}
