package com.eltelor.modules.dts.editor.tql.beans;

/** Export argument bean. */
public class ExportArgument extends ArgumentBean {

  /**
   * Kept at zero or above: negative input is raised to 0.
   */
  private int sortorder;                // >= 0
  private int position;                 // field order in export
  private boolean grouped;              // column is grouped

  
  public ExportArgument() {
    this(null);
  }

  /** Constructor.
   *  @param ex the value Expression
   */
  public ExportArgument(final Expression ex) {
    setValue(ex);
    sortorder = 0;
    // -1 means no export position has been given yet.
    position = -1;
    grouped = false;
  }

  /** Get the position.
   *  @return the position
   */
  public int getPosition() {
    return position;
  }

  /** Set the position.
   *  @param pos the position
   */
  public void setPosition(final int pos) {
    position = pos;
  }

  /** Get the sortorder, for organizing statements.
   *  @return the sortorder
   */
  public int getSortorder() {
    return sortorder;
  }
  
  /** Set the sortorder, for organizing statements.
   *  @param sort the sortorder
   */
  public void setSortorder(final String sort) {
    // A non-numeric string throws NumberFormatException, and the stored order stays unchanged.
    setSortorder(Integer.parseInt(sort));
  }
  
  /** Set the sortorder, for organizing statements.
   *  @param sort the sortorder
   */
  public void setSortorder(final int sort) {
    sortorder = (sort < 0) ? 0 : sort;
  }

  /** Get the grouped indicator.
   *  @return true iff the column is grouped
   */
  public boolean isGrouped() {
    return grouped;
  }
  
  /** Set the group indicator.
   */
  public void setGrouped(final String s) {
    grouped = convertToBoolean(s);
  }
  
  /** Set the group indicator.
   */
  public void setGrouped(final boolean b) {
    grouped = b;
  }

  /** Get the dependent level. If grouped, count modifiers and encoders.
   */
  public int getDepLevel() {
    if (!isGrouped()) {
      return 0;
    }
    TQLField field = value.getExpressionField();
    if (field == null) {
      return 0;
    }
    // Grouped base counts 1, a modifier adds 1, an encoder adds 2; e.g. with both the result is 4.
    int n = 1 +  ((field.getModifier() == null) ? 0 : 1)
              + ((field.getEncode() == null) ? 0 : 2);
    return n;
  }

  public String getLabelString() {
    String str = "";
    TQLField field = value.getExpressionField();
    if (field != null ) {
      str = field.getLabelString();
      if (isGrouped()) {
        str = "(" + str + ")";
      }
    }
    return str;
  }

  /** Debug report. */
  @Override
  public void report() {
    System.out.println(toString());
  }
  
  @Override
  public String toString() {
    return "Export Argument: " + position + ":" + value + ((grouped) ? " (grouped)" : "");
  }
  
  private boolean convertToBoolean(final String s) {
    // Any text starting with Y or y counts as true; everything else, including empty text, is
    // false. Null throws.
    if (s.startsWith("Y") || s.startsWith("y")) {
      return true;
    }
    return false;
  }

}
