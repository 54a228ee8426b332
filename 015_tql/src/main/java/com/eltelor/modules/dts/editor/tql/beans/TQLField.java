/*
 * Describes one field reference in a query: a qualified attribute with an optional encoding,
 * modifier, display target and wrapping function, plus a parameter name. The is-checks test
 * whether a part is non-null. The concept-valued and term-valued checks hold only for a bare
 * attribute, and then defer to TQLUtils. There are two printed forms, a label and toString, which
 * differ only in the encode separator and in how a null attribute is handled.
 */
package com.eltelor.modules.dts.editor.tql.beans;

import com.eltelor.modules.dts.editor.tql.TQLFunction;
import com.eltelor.modules.dts.editor.tql.TQLUtils;

public class TQLField {
	QualifiedObject attribute;
    QualifiedObject encode;
    int encodeId; // The resolved namespace-id for the encode attribute.
    QualifiedObject modifier;
    QualifiedObject display;
    TQLFunction function;
    String param;
    
    /**
     * Only the attribute is supplied; every other part starts absent.
     */
    public TQLField(QualifiedObject obj) {
    	this.attribute = obj;
    	this.encode = null;
    	// Stays -1 until setEncodeNamespaceId stores a resolved id.
    	this.encodeId = -1;
    	this.modifier = null;
        this.display = null;
        this.function = null;
        this.param = "";
    }
    
    public QualifiedObject getAttribute() {
    	return attribute;
    }

	public void setAttribute(QualifiedObject attribute) {
		this.attribute = attribute;
	}

	public QualifiedObject getEncode() {
		return encode;
	}

	public void setEncode(QualifiedObject encode) {
		this.encode = encode;
	}

	public int getEncodeNamespaceId() {
		return encodeId;
	}

	public void setEncodeNamespaceId(int encodeId) {
		this.encodeId = encodeId;
	}

	public boolean isEncoded() {
		if(this.encode != null) return true;
		return false;		
	}

	public QualifiedObject getModifier() {
		return modifier;
	}

	public void setModifier(QualifiedObject modifier) {
		this.modifier = modifier;
	}

	public boolean isModified() {
		if(this.modifier != null) return true;
		return false;		
	}

	public QualifiedObject getDisplay() {
		return display;
	}

	public void setDisplay(QualifiedObject display) {
		this.display = display;
	}

	public boolean isDisplay() {
		if(this.display != null) return true;
		return false;		
	}

	public TQLFunction getFunction() {
		return this.function;
	}
	
	public void setFunction(TQLFunction function) {
		this.function = function;
	}
	
	public boolean isFunction() {
		if(this.function != null) return true;
		return false;		
	}

	public String getParameter() {
		return this.param;
	}
	
	public void setParameter(String name) {
		this.param = name;
	}
	
	public boolean isConceptValued() {
		// Any encode, modifier, display or function part gives false without consulting TQLUtils;
		// only a bare attribute is checked.
		if((this.modifier == null) && (this.display == null) && (this.encode == null) && (this.function == null)) {
			return TQLUtils.isConceptValuedAttribute(this.attribute);
		}
		else
			return false;
	}
	
    public boolean isTermValued() {
		if((this.modifier == null) && (this.display == null) && (this.encode == null) && (this.function == null)) {
			return TQLUtils.isTermValuedAttribute(this.attribute);
		}
		else
			return false;
	}
	   
    /**
     * With function max, an attribute printing as Name, encode Code and display Label, the result
     * is MAX(Name:Code->Label); without the function it is Name:Code->Label.
     */
    public String getLabelString() {
	   	   StringBuffer sb = new StringBuffer();
		   
		   // Handle the value element.
	   	   if(this.isFunction()) sb.append(this.function.getName().toUpperCase()+"(");

	   	   sb.append(this.attribute.toString());
	   	   	   
	   	   // Handle the encode element.
	   	   if(this.encode != null) {
	   		   sb.append(":");
	   		   sb.append(this.encode.toString());
	   	   }
	   	   
	   	   // Handle the modifier element.
	   	   if(this.modifier != null) {
	       	   sb.append(".");
	       	   sb.append(this.modifier.toString());
	   	   }
			   
	   	   // Handle the display element.
	   	   if(this.display != null) {
	   		   sb.append("->");
	   		   sb.append(this.display.toString());
	   	   }

	   	   if(this.isFunction()) sb.append(")");

	   	   return sb.toString();
    }
	
	/**
	 * Compares attribute, encode, modifier and display, treating two nulls as equal. Function,
	 * parameter and encode namespace id are ignored, so fields that differ only in those are
	 * equal.
	 */
	@Override
		public boolean equals(Object obj) {
		   if(!(obj instanceof TQLField)) return false;
		   TQLField el = (TQLField)obj;
		   
		   if(this.attribute == null) {
			   if(el.getAttribute() != null) return false;
		   }
		   else if(!this.attribute.equals(el.getAttribute()))
		         return false;
		   
		   if(this.encode == null) {
			   if(el.getEncode() != null) return false;
		   }
		   else if(!this.encode.equals(el.getEncode()))
		         return false;
		   
		   if(this.modifier == null) {
			   if(el.getModifier() != null) return false;
		   }
		   else if(!this.modifier.equals(el.getModifier()))
		         return false;
		   
		   if(this.display == null) {
			   if(el.getDisplay() != null) return false;
		   }
		   else if(!this.display.equals(el.getDisplay()))
		         return false;

		   return true;
		}
		
	    @Override
	    public String toString() {
	   	   // Same layout as getLabelString except that the encode part is joined with a bar, so
	   	   // the example there prints MAX(Name|Code->Label); a null attribute prints as nothing.
	   	   return ((this.isFunction())?this.function.getName().toUpperCase()+"(":"")+                      // function name
	   			  ((this.attribute == null)?"":this.attribute.toString())+                                 // qualified object
	   			  ((this.encode == null)?"":"|"+this.encode.toString())+                                 // encoded format
	   			  ((this.modifier == null)?"":"."+this.modifier.toString())+                             // modifier
	   			  ((this.display == null)?"":"->"+this.display.toString())+                              // display name
	   			  ((this.isFunction())?")":"");                  // closing parenthesis
	    }
	
}
