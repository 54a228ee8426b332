package com.eltelor.modules.dts.editor.tql.beans;

import java.util.ArrayList;

/** Expression bean.
 *  
 */
public class Expression {

  /**
   * The order of elements is the written order; getText joins them in that order with nothing
   * between.
   */
  ArrayList<ExpressionElement> list;      // vector of ExpressionElement


  /** Constructor, initializing empty list. */
  public Expression() {
    list = new ArrayList<ExpressionElement>();
  }

  /** Constructor.
   *  @param el the first expression element
   */
  public Expression(ExpressionElement el) {
    list = new ArrayList<ExpressionElement>();
    list.add(el);
  }

  /** Get the elements of the expression
   *  @return ArrayList of elements
   */
  public ArrayList<ExpressionElement> getElements() {
    return list;
  }

  /** Add an element to (the end of) the expression element list.
   *  @param ele the element to add
   */
  public void addElement(ExpressionElement ele) {
    list.add(ele);
  }

  /** Get the expression's first field
   *  @return the first field found, or null if none
   */
  public TQLField getExpressionField() {
    // Only FIELD elements count; the first one in list order wins.
    for (ExpressionElement ee : list) {
      if (ee.isContextual()) {
        return ee.getField();
      }
    }
    return null;
  }

  /** Get the expression's first field attribute
   *  @return the attribute of the first field found, or null if none
   */
  public QualifiedObject getExpressionAttribute() {
    TQLField field = getExpressionField();
    if (field != null) {
      return field.getAttribute();
    }
    return null;
  }

  /** Whether the expression is contextual.
   *  @return true iff the expression contains a field
   */
  public boolean isContextual() {
    // One field anywhere in the expression makes the whole expression contextual.
    for (ExpressionElement ee : list) {
      if (ee.isContextual()) {
        return true;
      }
    }
    return false;
  }

  /** Check whether the expression is empty.
   *  @return true iff the expression is empty
   */
  public boolean isEmpty() {
    if (list.size() == 0) {
      return true;
    }
    return false;
  }
  
  /** Get expression text.
   *  @return the TQL text for the expression
   */
  public String getText() {
    StringBuffer sb = new StringBuffer();
    for (int n=0; n<list.size(); n++) {
      sb.append(list.get(n).getText());
    }
    return sb.toString();
  }

  /** Debug report.
   *  @return the report String
   */
  @Override
  public String toString() {
    StringBuffer sb = new StringBuffer();
    for (int n=0; n<list.size(); n++) {
      if (n > 0) {
        sb.append("\n");
      }
      sb.append("   ");
      sb.append(list.get(n).toString());
    }
    return sb.toString();
  }

}
