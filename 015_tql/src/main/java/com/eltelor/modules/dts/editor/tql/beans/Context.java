package com.eltelor.modules.dts.editor.tql.beans;

import com.eltelor.dts.client.namespace.ContentVersion;
import com.eltelor.dts.client.namespace.Namespace;
import com.eltelor.dts.client.namespace.NamespaceType;
import com.eltelor.modules.dts.editor.tql.TQL;
import com.eltelor.modules.dts.editor.tql.TQLConset;
import com.eltelor.modules.dts.editor.tql.TQLTermset;
import com.eltelor.modules.dts.editor.tql.TQLUtils;
import com.eltelor.modules.dts.editor.tql.parser.TQLParseException;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Each statement has a context: a namespace, subset, authority, ConSet, or TermSet.
 * Some contexts have a version specification.
 * The context is parsed into this bean.
 * Literal context names, versions, dates and parameters are validated when set;
 * variable ones are validated when the context is resolved.
 */
public class Context {
  
  /** Context type. */
  public enum Type {
    /** Namspace. */
    NAMESPACE,
    /** Subset. */
    SUBSET,
    /** Authority. */
    AUTHORITY,
    /** ConSet. */
    CONSET,
    /** TermSet. */
    TERMSET
  }
  
  /** Representation of a context parameter. */
  public class ContextParameter {
    /**
     * Holds the value expression; for a variable it stays unresolved until resolveContext looks it
     * up.
     */
    ExpressionElement expr;
    ParamType type;
    /**
     * Null until a fixed value is set at parse time or a variable value is set at resolution; set
     * even when validation then throws.
     */
    String value;
    
    /** Constructor.
     *  @param eex the parameter value expression
     *  @param ptyp the parameter type
     */
    ContextParameter(ExpressionElement eex, ParamType ptyp) {
      expr = eex;
      type = ptyp;
      value = null;
    }
    
    /** Get the parameter expression.
     *  @return the expression
     */
    public ExpressionElement getExpression() {
      return expr;
    }
    
    /** Get the parameter type.
     *  @return the type
     */
    public ParamType getType() {
      return type;
    }

    /** Get the parameter value.
     *  @return the value
     */
    public String getValue() {
      return value;
    }
    
    /** Set the parameter value.
     *  @param val the value
     */
    private void setValue(String val) {
      value = val;
    }
  }
  
  /** ContextParameter type. */
  public enum ParamType {
    /** Authority context parameter. */
    AUTHORITY,
    /** NsType namespace parameter. */
    NSTYPE,
    /** Linked namespace parameter. */
    LINKNS
  }
  
  private Type type;
  private ExpressionElement nameExpr;
  /**
   * Stays "All" for a variable name until resolveContext, so "All" does not mean an All context
   * until the name is resolved.
   */
  private String name;          // resolved or validated name
  private ExpressionElement versionExpr;
  /**
   * Version and date exclude each other: setting one clears the other, so at most one is
   * non-empty.
   */
  private String version;       // resolved or validated version
  private ExpressionElement dateExpr;
  private Date date;            // resolved or validated date
  private int id;
  private List<ContextParameter> parameters;
  

// Methods
  
  /** Constructor.
   *  @param typ the context type
   */
  public Context(Type typ) {
    type = typ;
    name = "";
    nameExpr = null;
    version = "";
    versionExpr = null;
    date = null;
    dateExpr = null;
    // -2 means no id; only Namespace, Subset and Authority contexts get one, and only once a name
    // has been found to exist.
    id = -2;
    parameters = new ArrayList<ContextParameter>();
  }

  /** Get the context type.
   *  @return the type
   */
  public Type getType() {
    return type;
  }
  
  /** Set the context type.
   *  @param typ the type
   */
  public void setType(Type typ) {
    type = typ;
  }
  
  /** Get the context name.
   *  @return the name (empty for default context, "All" for "All" context)
   */
  public String getName() {
    return name;
  }

  /** Set the validated context name.
   *  @param nm the name (empty for default context, "All" for "All" context)
   */
  private void setName(String nm) {
    name = nm;
  }

  /** Set the unresolved or literal context name expression.
   *  A variable name is left as "All" until resolved.
   *  A literal name (or a field name other than "All") is validated.
   *  @param eex the name expression
   *  @param validateOnly true if the context must exist, false if it must not exist
   *  @throws TQLParseException if name is invalid
   */
  public void setNameExpression(ExpressionElement eex, boolean validateOnly)
  throws TQLParseException
  {
    nameExpr = eex;
    String exprVal = (String)eex.getValue();
    // A variable name cannot be checked at parse time, so "All" holds its place until
    // resolveContext replaces it.
    if (!isFixedValue(eex)) {
      name = "All";
    }
    else if (eex.isType(ExpressionElement.Type.LITERAL)) {
      validateContextName(exprVal, validateOnly);
    }
    else if (eex.isType(ExpressionElement.Type.FIELD)) {
      // A field "All" is taken as the All context with no lookup, so it passes whether
      // validateOnly is true or false.
      if (eex.getValue().equals("All")) {
        name = "All";
      }
      else {
        validateContextName(exprVal, validateOnly);
      }
    }
  }

  /** Get the context version name.
   *  @return the version name (empty for no version specifier)
   */
  public String getVersionName() {
    return version;
  }

  /** Set the context version name.
   *  @param ver the version name, or empty to clear version
   */
  private void setVersionName(String ver) {
    // Clears the date so that a version and a date are never both in effect.
    version = ver;
    date = null;
  }

  /** Set the unresolved or literal version name expression.
   *  If a literal version is given, validate that
   *  the version exists for the current context.
   *  @param eex the version expression
   *  @throws TQLParseException if version is invalid
   */
  public void setVersionExpression(ExpressionElement eex) throws TQLParseException {
    versionExpr = eex;
    String exprVal = (String)eex.getValue();
    if (isFixedValue(eex) && (nameExpr == null || isFixedValue(nameExpr))) {
      // This checks against the current name, so the name expression must be set first; with a
      // still-unresolved variable name the check waits for resolveContext.
      validateContextVersion(exprVal);
    }
  }

  /** Get the context version date.
   *  @return the date (null for no version date, or a value as-of)
   */
  public Date getDate() {
    return date;
  }

  /** Set the context version date.
   *  @param datx the date, or null to clear version date
   */
  private void setDate(Date datx) {
    date = datx;
    // Clears the version so that a date and a version are never both in effect.
    version = "";
  }

  /** Set the unresolved or literal version date expression.
   *  If a literal version date is given, validate that
   *  the date is recognized.
   *  @param eex the date expression
   *  @throws TQLParseException if date is invalid
   */
  public void setDateExpression(ExpressionElement eex) throws TQLParseException {
    dateExpr = eex;
    String exprVal = (String)eex.getValue();
    if (isFixedValue(eex)) {
      validateContextDate(exprVal);
    }
  }

  /** Get the context parameters.
   *  @return the parameters
   */
  public List<ContextParameter> getParameters() {
    return parameters;
  }

  /** Add a context parameter.
   *  For literal parameter values, the value is validated.
   *  @param eex the context parameter expression
   *  @param ptype the parameter type
   *  @throws TQLParseException if the parameter is invalid
   */
  public void addParameter(ExpressionElement eex, ParamType ptype) throws TQLParseException {
    ContextParameter param = new Context.ContextParameter(eex, ptype);
    if (isFixedValue(eex)) {
      // A variable parameter is stored with a null value and is checked later in resolveContext.
      validateParameter((String)param.expr.getValue(), param);
    }
    parameters.add(param);
  }
  
  /** Get the Namespace, Subset, or Authority id.
   *  @return the id (-2 if undefined)
   */
  public int getId() {
    return id;
  }

  /** Set the Namespace, Subset, or Authority id.
   *  @param idx the id (-2 if undefined)
   */
  public void setId(int idx) {
    id = idx;
  }

  /** Identify Namespace context.
   *  @return true iff the context is a Namespace context
   */
  public boolean isNamespaceContext() {
    if (type == Type.NAMESPACE) {
      return true;
    }
    return false;
  }
  
  /** Identify Subset context.
   *  @return true iff the context is a Subset context
   */
  public boolean isSubsetContext() {
    if (type == Type.SUBSET) {
      return true;
    }
    return false;
  }
  
  /** Identify Authority context.
   *  @return true iff the context is an Authority context
   */
  public boolean isAuthorityContext() {
    if (type == Type.AUTHORITY) {
      return true;
    }
    return false;
  }
  
  /** Identify ConSet context.
   *  @return true iff the context is a ConSet context
   */
  public boolean isConSetContext() {
    if (type == Type.CONSET) {
      return true;
    }
    return false;
  }
  
  /** Identify TermSet context.
   *  @return true iff the context is a TermSet context
   */
  public boolean isTermSetContext() {
    if (type == Type.TERMSET) {
      return true;
    }
    return false;
  }
  
  /** Identify a deferred context (using variable expression).
   */
  public boolean isDeferred() {
    // Only the name decides this; a variable version, date or parameter on a fixed name does not
    // make the context deferred.
    return !isFixedValue(nameExpr);
  }
  
  /** Check whether an expression element is a fixed value
   *  (as distinguished from a system or user variable).
   *  @param xel the expression element
   *  @return true iff the element is not a system or user variable
   */
  private boolean isFixedValue(final ExpressionElement xel) {
    return  !xel.isType(ExpressionElement.Type.SYSTEM_VARIABLE)
         && !xel.isType(ExpressionElement.Type.USER_VARIABLE);
  }
  
  /** Resolve a deferred context's name and version.
   *  Context name, version, and date variables (if any) are resolved and validated.
   *  Context parameter variables (if any) are resolved and validated.
   *  @param tql the TQL instance
   *  @param validateOnly true if the context must exist, false if it must not exist
   *  @throws Exception for invalid name or version
   */
  public void resolveContext(TQL tql, boolean validateOnly) throws Exception {
    if (!isFixedValue(nameExpr)) {
      // Sets the real name before any version or date check, since those checks look up getName().
      name = tql.getUserOrSystemVariableValue((String)nameExpr.getValue());
      validateContextName(name, validateOnly);
      // validate version and date only when context is variable
      if (versionExpr != null && isFixedValue(versionExpr)) {
        if (((String)versionExpr.getValue()).length() != 0) {
          validateContextVersion((String)versionExpr.getValue());
        }
      }
      if (dateExpr != null && isFixedValue(dateExpr)) {
        if (date != null) {
          validateContextDate((String)dateExpr.getValue());
        }
      }
    }
    // validate version and date independently
    if (versionExpr != null && !isFixedValue(versionExpr)) {
      String val = tql.getUserOrSystemVariableValue((String)versionExpr.getValue());
      validateContextVersion(val);
    }
    if (dateExpr != null && !isFixedValue(dateExpr)) {
      String val = tql.getUserOrSystemVariableValue((String)dateExpr.getValue());
      validateContextDate(val);
    }
    for (ContextParameter param : parameters) {
      if (!isFixedValue(param.expr)) {
        String val = tql.getUserOrSystemVariableValue((String)param.expr.getValue());
        validateParameter(val, param);
      }
    }
  }
  
  /** Validate context name for current TQLStatement context type.
   *  @param nam the context name
   *  @param validateOnly true if the context must exist, false if it must not exist
   *  @throws TQLParseException if the context does not exist, or already exists
   */
  public void validateContextName(String nam, boolean validateOnly) throws TQLParseException {
    String typ = "";
    boolean exists = false;
    
    if (isNamespaceContext()) {
      typ = "Namespace";
      // "All" is always taken to exist for namespaces and gets no id, so id stays -2.
      if (nam.equals("All")) {
        exists = true;
      }
      else {
        exists = TQLUtils.namespaceExists(nam);
        if (exists) {
          setId(TQLUtils.getNamespaceId(nam));
        }
      }
    }
    else if (isSubsetContext()) {
      typ = "Subset";
      exists = TQLUtils.subsetExists(nam);
      if (exists) {
        setId(TQLUtils.getSubsetId(nam));
      }
    }
    else if (isAuthorityContext()) {
      typ = "Authority";
      exists = TQLUtils.authorityExists(nam);
      if (exists) {
        setId(TQLUtils.getAuthorityId(nam));
      }
    }
    else if (isConSetContext()) {
      typ = "ConSet";
      exists = TQLConset.getInstance().consetExists(nam);
    }
    else if (isTermSetContext()) {
      typ = "TermSet";
      exists = TQLTermset.getInstance().termsetExists(nam);
    }

    // validateOnly=true requires an existing context; false (creating one) requires that none
    // exists yet.
    if (validateOnly && !exists) {
      throw new TQLParseException(typ + " '" + nam + "' does not exist.", null);
    }
    if (!validateOnly && exists) {
      throw new TQLParseException(typ + " '" + nam + "' already exists.", null);
    }
    // The name is stored only when validation passes, so a rejected name leaves the old name in
    // place.
    setName(nam);
  }
  
  /** Validate context version name.
   *  @param vername the version name
   *  @throws TQLParseException if context or version does not exist
   */
  public void validateContextVersion(String vername) throws TQLParseException {
    String typ = "";
    boolean exists = false;
    
    if (isNamespaceContext()) {
      typ = "Namespace";
      exists = TQLUtils.namespaceVersionExists(getName(), vername);
    }
    else if (isSubsetContext()) {
      typ = "Subset";
      exists = TQLUtils.subsetVersionExists(getName(), vername);
    }
    
    // Authority, ConSet and TermSet have no version check here, so for them exists stays false and
    // every version is rejected.
    if (!exists) {
      throw new TQLParseException("Version '" + vername + "' in " + typ + " '"
                                  + getName() + "' does not exist.", null);
    }
    setVersionName(vername);
  }
  
  /** Validate context date.
   *  @param dateStr the date as a String
   *  @throws TQLParseException if the date is not recognized
   */
  public void validateContextDate(String dateStr) throws TQLParseException {
    String typ = "";
    
    if (isNamespaceContext()) {
      typ = "Namespace";
    }
    else if (isSubsetContext()) {
      typ = "Subset";
    }
    
    Date datx = TQLUtils.getDate(dateStr);
    if (datx == null) {
      throw new TQLParseException("Unrecognized " + typ + " date '" + dateStr + "'.", null);
    }
    setDate(datx);
  }
  
  
  /** Validate context parameter.
   *  @param val the parameter value
   *  @param param the ContextParameter to set
   *  @throws TQLParseException if parameter is invalid
   */
  public void validateParameter(String val, ContextParameter param) throws TQLParseException {
    // The value is stored before it is checked, so after an exception the parameter still holds
    // the rejected value.
    param.setValue(val);
    switch (param.getType()) {
      case AUTHORITY:
        if (!TQLUtils.authorityExists(val)) {
          throw new TQLParseException("Authority '" + val + "' does not exist.", null);
        }
        break;
        
      case NSTYPE:
        if (val.length() == 0) {
          break;                      // default: any type
        }
        boolean found = false;
        for (NamespaceType nstype : NamespaceType.values()) {
          // Case does not matter: "ontylog" matches NamespaceType.ONTYLOG.
          if (nstype.name().equalsIgnoreCase(val)) {
            found = true;
            break;
          }
        }
        if (!found) {
          throw new TQLParseException("Unknown NamespaceType '" + val + "'.", null);
        }
        break;
        
      case LINKNS:
        if (val.length() == 0) {
          break;                      // default: any linked namespace
        }
        Namespace ns = TQLUtils.getNamespace(val);
        if (ns == null) {
          throw new TQLParseException("Unknown Linked Namespace '" + val + "'.", null);
        }
        if (ns.getNamespaceType() != NamespaceType.ONTYLOG) {
          throw new TQLParseException("Linked Namespace must be Ontylog Namespace.", null);
        }
        if (!TQLUtils.isNamespacePublished(ns)) {
          throw new TQLParseException("Linked Namespace must be published.", null);
        }
        break;
        
      default:
        break;
    }

  }
  
  /** Get the effective date for the context's version.
   *  If a version date is set, that date is returned.
   *  Otherwise the date is computed from the version list: one millisecond
   *  before the release date of the preceding list entry, or the version's own
   *  release date when the preceding entry is the working version.
   *  This computed date should be used with caution since the actual date
   *  isn't known with certainty.
   *  @return the date, or null if none
   */
  public Date getEffectiveDate() {
    
    if (isNamespaceContext()) {
      if (getDate() != null) {
        return getDate();
      }
      String vName = getVersionName();
      ContentVersion[] versions = TQLUtils.getNamespaceVersions(getName());
      return getEffectiveDate(vName, versions);
    }
    
    else if (isSubsetContext()) {
      if (getDate() != null) {
        return getDate();
      }
      String vName = getVersionName();
      ContentVersion[] versions = TQLUtils.getSubsetVersions(getName());
      return getEffectiveDate(vName, versions);
    }
    
    return null;
  }
  /**
   * Finds vName in the version list; null if it is not found or is the first entry. For example,
   * if the entry before it was released at time T, the result is T-1 ms; if that entry is the
   * working version, the result is the version's own release date.
   */
  private Date getEffectiveDate(String vName, ContentVersion[] versions) {

    for (int idx=0; idx < versions.length; idx++) {
      // An empty version name matches only an entry whose name is empty; otherwise the result is
      // null.
      if (versions[idx].getName().equals(vName)) {
        if (idx == 0) {
          return null;
        }
        else if (versions[idx-1].isWorkingVersion()) {
          return versions[idx].getReleaseDate();
        }
        else {
          return new Date(versions[idx-1].getReleaseDate().getTime() - 1);
        }
      }
    }
    return null;
  }

  /** Get context name string.
   *  The name with its [] or {} brackets or (C)/(T) marker, :version and #date.
   *  @return the name string
   */
  public String getNameString() {
    StringBuffer sb = new StringBuffer();
    if (isNamespaceContext()) {
      sb.append("[");
      sb.append(getName());
    }
    else if (isSubsetContext()) {
      sb.append("{");
      sb.append(getName());
    }
    else if (isConSetContext()) {
      sb.append(getName());
      sb.append("(C)");
    }
    else if (isTermSetContext()) {
      sb.append(getName());
      sb.append("(T)");
    }
    // Version and date exclude each other, so at most one of ":version" and "#date" is added.
    if (!version.equals("")) {
      sb.append(":" + version);
    }
    if (date != null) {
      // The date text depends on the default locale, so this string is for display and should not
      // be parsed back.
      sb.append("#" + DateFormat.getDateInstance(DateFormat.SHORT).format(date));
    }
    if (isNamespaceContext()) {
      sb.append("]");
    }
    else if (isSubsetContext()) {
      sb.append("}");
    }
    return sb.toString();
  }

  /** Debug report. */
  public String report() {
    return toString();
  }

  @Override
  public String toString() {
    return "Context: " + getNameString();
  }

}
