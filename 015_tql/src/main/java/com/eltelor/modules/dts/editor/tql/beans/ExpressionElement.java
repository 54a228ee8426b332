package com.eltelor.modules.dts.editor.tql.beans;

/** Expression bean - element of an expression.
 */
public class ExpressionElement {

  /** Expression type. */
  public enum Type {
    /** Parameter. */
    PARAMETER,
    /** TQLVariable. */
    TQL_VARIABLE,
    /** System Variable. */
    SYSTEM_VARIABLE,
    /** User Variable. */
    USER_VARIABLE,
    /** Literal. */
    LITERAL,
    /** Field. */
    FIELD,
    /** Add operator. */
    ADD_OP,
    /** Subtract operator. */
    SUB_OP,
    /** Concatenate operator. */
    CAT_OP
  }
  
  private Type type;      // expression element type
  /**
   * A String for parameters ("@name@"), variables and literals, a TQLField for FIELD, and null for
   * operator elements.
   */
  private Object value;   // expression element value, one of (String, TQLField)
  

  /** Constructor.
   *  @param t expression type
   */
  public ExpressionElement(final Type t) {
    // Value is null, which fits operator elements since their text comes from the type alone.
    this(t, null);
  }
  
  /** Constructor.
   *  @param t expression type
   *  @param obj expression value
   */
  public ExpressionElement(final Type t, final Object obj) {
    type = t;
    value = obj;
  }
  
  /** Get expression element type.
   *  @return the type
   */
  public Type getType() {
    return type;
  }
  
  /** Check the the expression element type.
   *  @param  t    type
   *  @return true iff the expression is of the given type
   */
  public boolean isType(final Type t) {
    if (type == t) {
      return true;
    }
    return false;
  }
  
  /** Set expression type
   *  @param t expression type
   */
  public void setType(final Type t) {
    type = t;
  }
  
  /** Get expression value.
   *  @return the value
   */
  public Object getValue() {
    return value;
  }
  
  /** Set expression value.
   *  @param obj expression value
   */
  public void setValue(final Object obj) {
    value = obj;
  }
  
  /** Whether the expression is contextual.
   *  @return true iff the expression element is a field
   */
  public boolean isContextual() {
    if (type == Type.FIELD) {
      return true;
    }
    return false;
  }
  
  /** Get the expression element's field.
   *  @return the field, or null if the expression doesn't have a field
   */
  public TQLField getField() {
    if (type == Type.FIELD) {
      return (TQLField)value;
    }
    return null;
  }
  
  /** Get the expression element's field's base attribute.
   *  @return the base attribute, or null for parameters, variables and literals
   */
  public QualifiedObject getBaseAttribute() {
    // Only a field element has a base attribute; every other type yields null.
    if (type == Type.FIELD)
    {
      return ((TQLField)value).getAttribute();
    }
    return null;
  }
  
  /** Check the expression element's field's base attribute.
   *  @param  qobj  the qualified object to check
   *  @return true iff the expression's base attribute is the given object
   */
  public boolean hasBaseAttribute(final QualifiedObject qobj) {
    QualifiedObject attr = getBaseAttribute();
    if (attr == null) {
      // A non-field element never matches, even when qobj is null.
      return false;      // compared to null attribute
    }
    return attr.equals(qobj);
  }
  
  /** Get expression text.
   *  @return the TQL text for the expression element
   */
  public String getText() {
    switch (type) {
      case PARAMETER:
      case TQL_VARIABLE:        // string forms considered equivalent
      case SYSTEM_VARIABLE:
      case USER_VARIABLE:
        // Parameters and variables are written back unchanged, so parsing this text yields the
        // same name.
        return (String)value;
      case LITERAL:
        // Quote marks inside the value are not escaped.
        return "'" + (String)value + "'";
      case FIELD:
        return ((TQLField)value).toString();
      case ADD_OP:
        return "+";
      case SUB_OP:
        return "-";
      case CAT_OP:
        return "&";
      default:
        // fall through
    }
    return "*error*";
  }
  
  /** Debug report.
   *  @return the report string
   */
  @Override
  public String toString() {
    StringBuffer sb = new StringBuffer("ExprElement ");
    sb.append(type.toString());
    sb.append(":");
    sb.append(getText());
    return sb.toString();
  }
  
}
