package com.eltelor.modules.dts.editor.tql;

import com.eltelor.modules.dts.editor.tql.beans.QualifiedObject;
import com.eltelor.modules.dts.editor.tql.beans.Selector;
import com.eltelor.modules.dts.editor.tql.beans.Selector.SelectorType;
import com.eltelor.modules.dts.editor.tql.beans.TQLField;

import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

public class TQLSelectorConverter {
	private List<Selector> selVec;
	private int selIdx;

	private static final boolean debug = false;

	public TQLSelectorConverter(List<Selector> selectors) {
		this.selVec = selectors;
	} //TQLSelectorConverter(List<Selector>)

	/**
	 * Convert the given list of Selectors (selVec) from infix notation
	 * to postfix notation. This simplifies any later processing.
	 *
	 * <pre>
	 * operators are: And, Or
	 *
	 * Selectors are pushed on an expression stack as they are received.
	 * Operators and left parentheses are pushed on an operator stack. When
	 * a selector has been read, a pending operator on the operator stack is
	 * transferred to the expression stack; a right parenthesis pops the
	 * matching left parenthesis from the operator stack.
	 * </pre>
	 *
	 * @return Selectors in postfix notation.
	 * @throws Exception on a malformed selector sequence.
	 */
	public List<Selector> parse() throws Exception {
	    Stack<Selector>   opStack  = new Stack<Selector>();
	    Stack<Selector>   exprStack  = new Stack<Selector>();
	    Selector    sel;
	    SelectorType type;
	    SelectorType oldType;
	    int parens = 0;

	    selIdx = -1;
	    // An untyped marker keeps peek() valid on an empty stack and explains why the final check
	    // compares with 1, not 0.
	    opStack.push(new Selector()); // bottom-of-stack marker
	    sel = getSel();
	    while(sel != null) {
	    	type = sel.getType();
	    	if(type == SelectorType.ELEMENT) {
	    		//(1) Push on stack
	    		exprStack.push(sel);
	    		for(;;) {
	        		//(2) Get operator.
	        		sel = getSel();
	        		if(sel == null)
	        			type = null;
	        		else
	        			type = sel.getType();

		    		if(type == SelectorType.ELEMENT)
		    			break; //selector without operator; rejected below
		    		if(type == SelectorType.LPAREN)
	    	        	throw new Exception("Missing operator ("+selIdx+")");

                    //At this point, type = LOGICAL_OP, RPAREN, or null
	    	    	oldType = opStack.peek().getType();

	    	        if(oldType == SelectorType.LOGICAL_OP) {
	    	        	// All operators have the same priority, so a pending operator is emitted
	    	        	// as soon as its right operand is complete, giving left association: "a
	    	        	// And b Or c" becomes "a b And c Or".
	    	        	exprStack.push(opStack.pop()); //same priority
	    	        }

	    	        if(type != SelectorType.RPAREN)
	    	        	break;
	    	        // The right parenthesis must meet its left parenthesis directly on the
	    	        // operator stack, since any pending operator has just been emitted.
	    	        type = opStack.pop().getType();
	    	        if(type != SelectorType.LPAREN)
	    	        	throw new Exception("Unmatched parenthesis ("+selIdx+")");
	    	        --parens;
	    	    }
	    		// At the end of input the outer loop ends, and the final checks catch unclosed
	    		// parentheses or a trailing operator.
	    		if(sel == null)
	    			continue;
	    		if(type == SelectorType.LOGICAL_OP) {
	    			opStack.push(sel);
	    			sel = getSel();
	    			type = (sel == null) ? null : sel.getType();
	    			continue;
	    		}
	    	}
	    	// Reached for an element right after an element, a right parenthesis with no element
	    	// before it, or an operator at the start.
	    	if(type != SelectorType.LPAREN) { //ELEMENT after ELEMENT, or RPAREN
	    		throw new Exception("Unexpected element ("+selIdx+")");
	    	}
	    	++parens;
	    	opStack.push(sel);
	    	sel = getSel();
	    	type = (sel == null) ? null : sel.getType();
	    }

	    //(5)
	    if(parens != 0) {
        	throw new Exception("Unmatched parenthesis ("+selIdx+")");
	    }

	    if(opStack.size() > 1) {
	    	throw new Exception("Missing selector ("+selIdx+")"); //and, or
	    }

	    return exprStack;

	} //parse()

	private Selector getSel() {
		// Returns null once every selector has been read; selIdx always points at the selector
		// just returned.
		if(selIdx == selVec.size() - 1)
			return null;
		return selVec.get(++selIdx);
	}

	public static void main(String [] args) {
		String s;
		List<Selector> vec;
		Selector sel = null;
		vec = new ArrayList<Selector>();
		for(;;) {
			s = mainString("Op:");
			if(s.equals(""))
				break;
			if(s.compareToIgnoreCase("and") == 0)
				sel = new Selector(SelectorType.LOGICAL_OP, null, "And");
			else if(s.compareToIgnoreCase("or") == 0)
				sel = new Selector(SelectorType.LOGICAL_OP, null, "Or");
			else if(s.equals("("))
				sel = new Selector(SelectorType.LPAREN);
			else if(s.equals(")"))
				sel = new Selector(SelectorType.RPAREN);
			else
				sel = new Selector(SelectorType.ELEMENT, new TQLField(new QualifiedObject(s, QualifiedObject.BASE_ATTRIBUTE)), "");
			vec.add(sel);
		}
		TQLSelectorConverter.printVec(vec);
		TQLSelectorConverter test = new TQLSelectorConverter(vec);
		try {
			vec = test.parse();
		} catch(Exception e) {
			System.out.println(e.getMessage());
			e.printStackTrace();
			return;
		}
		TQLSelectorConverter.printVec(vec);
	}

	static public void printVec(List<Selector> v) {
		for(int n=0; n<v.size(); ++n) {
			Selector es = v.get(n);
			System.out.println(n+"> "+(es.getType()==SelectorType.ELEMENT? es.getElement().getAttribute().getName() : es.getType()));
		}
	}

	static public String mainString(String prompt)
	{
		char buf[] = new char[80];
		try {
			System.out.print(prompt);
			Reader in=new InputStreamReader(System.in);
			in.read(buf,0,80);
		}
		catch (Exception e) {
			System.out.println("Error: "+e);
			return("");
		}
		String str = new String(buf);
		// Input is cut at the first line end (LF or CRLF).
		return str.split("\r?\n")[0].trim();
	}
}
