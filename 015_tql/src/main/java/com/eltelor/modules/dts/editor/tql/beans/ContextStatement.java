package com.eltelor.modules.dts.editor.tql.beans;

import com.eltelor.modules.dts.editor.tql.TQL;

/** Statement bean for statements with an explicit context,
 *  an optional collection, and an optional operator with a right collection.
 */
public class ContextStatement extends StatementBean {

  private Context context = null;
  private String operator = "";
  private Collection collection = null;
  private Collection rightCollection = null;   // if an operator is given

  
  public ContextStatement(final TQL.StatementType stmType) {
    super(stmType);
  }
  
  
  /** Get the context for the statement.
   *  @return the context clause
   */
  public Context getContext() {
    return context;
  }

  /** Set the context for the statement.
   *  @param ec the context clause
   */
  public void setContext(final Context ec) {
    context = ec;
  }
  
  /** Get the collection for the statement.
   *  @return the Collection
   */
  public Collection getCollection() {
    return collection;
  }
  
  /** Set the collection for the statement.
   *  @param col the Collection
   */
  public void setCollection(final Collection col) {
    collection = col;
  }
  
  /** Get the operator.
   *  @return the operator (empty if none)
   */
  public String getOperator() {
    return operator;
  }
  
  /** Set the operator.
   *  @param str the operator
   */
  public void setOperator(final String str) {
    operator = str;
  }
  
  /** Get the right collection.
   *  @return the right Collection
   */
  public Collection getRightCollection() {
    return rightCollection;
  }
  
  /** Set the right collection.
   *  @param col the right Collection
   */
  public void setRightCollection(final Collection col) {
    rightCollection = col;
  }


  @Override
  public StatementClass getStatementClass() {
    // A context statement names its own context, so it needs none from its surroundings.
    return StatementClass.NON_CONTEXTUAL;
  }

  @Override
  public void report(final int nest) {
    super.report(nest);
    // The context can be null if setContext was never called; then "null" is printed.
    System.out.println(" " + context);
    if (collection != null) {
      StringBuffer sb = new StringBuffer(" " + collection);
      // The right collection is printed only with an operator, since it is set only when there is
      // one.
      if (!operator.equals("")) {
        sb.append("|");
        sb.append(operator);
        sb.append("|");
        sb.append(" " + rightCollection);
      }
      System.out.println(sb);
    }
  }
  
}
