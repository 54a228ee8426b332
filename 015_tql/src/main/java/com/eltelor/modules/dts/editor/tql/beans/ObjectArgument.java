package com.eltelor.modules.dts.editor.tql.beans;

import com.eltelor.dts.client.common.DTSObject;
import com.eltelor.dts.client.concept.DTSConcept;
import com.eltelor.dts.client.term.Term;
import com.eltelor.modules.dts.editor.tql.TQL;

/**
 * One named concept or term in a create_ or delete_ list: name[:code[:id]].
 * The name, code and id expressions are resolved at run time (variables take their current
 * values) and the name is looked up in the statement's namespace.
 */
public class ObjectArgument extends ArgumentBean {

    private String namespace;           // default namespace name of the statement
    private boolean isConcept;          // concept or term
    private boolean mustExist;          // true for delete lists, false for create lists
    private ExpressionElement nameExpr = null;
    private ExpressionElement codeExpr = null;
    private ExpressionElement idExpr = null;
    private String name = null;
    private String code = null;
    private String id = "-1";           // -1: the server assigns the id
    private DTSObject object = null;

    public ObjectArgument(String namespaceName, boolean isConcept, boolean mustExist) {
        this.namespace = namespaceName;
        this.isConcept = isConcept;
        this.mustExist = mustExist;
    }

    public void setNameExpression(ExpressionElement elem) {
        nameExpr = elem;
        // The name expression also becomes the argument's value; the code and id expressions do
        // not.
        setValue(new Expression(elem));
    }

    public void setCodeExpression(ExpressionElement elem) {
        codeExpr = elem;
    }

    public void setIdExpression(ExpressionElement elem) {
        idExpr = elem;
    }

    public String getName() { return name; }

    public String getCode() { return code; }

    public String getId() { return id; }

    public DTSObject getObject() { return object; }

    /**
     * Evaluates the name, code and id, and looks the object up in the namespace.
     * @param tql the running TQL instance (variable values)
     * @param ignoreExistence true to accept a missing object on delete or an existing one on create
     * @throws Exception for an unknown variable, or when the existence rule fails
     */
    public void resolveObject(TQL tql, boolean ignoreExistence) throws Exception {
        // nameExpr must be set before this is called, because the name is always evaluated. Code
        // and id are optional, and id falls back to "-1" on every call, so a value from an earlier
        // resolve is not kept.
        name = evaluate(tql, nameExpr);
        code = (codeExpr == null) ? null : evaluate(tql, codeExpr);
        id = (idExpr == null) ? "-1" : evaluate(tql, idExpr);
        String ns = (namespace == null) ? "" : namespace;
        // A name that already ends in "]" is taken as qualified. Otherwise the statement's
        // namespace is appended: name "Ohio" with namespace "States" gives "Ohio[States]", and
        // with no namespace it gives "Ohio[]".
        String qname = name.endsWith("]") ? name : name + "[" + ns + "]";
        DTSObject obj = QualifiedObject.getObjectForName(qname,
            isConcept ? QualifiedObject.CONCEPT : QualifiedObject.TERM, ns);
        // A hit of the other kind, such as a term when a concept is wanted, counts as not found.
        object = (isConcept ? obj instanceof DTSConcept : obj instanceof Term) ? obj : null;
        String typ = isConcept ? "Concept" : "Term";
        // ignoreExistence skips both checks. mustExist picks which one applies: delete needs the
        // object, create needs it absent.
        if (!ignoreExistence && mustExist && object == null)
            throw new Exception(typ + " '" + name + "' does not exist.");
        if (!ignoreExistence && !mustExist && object != null)
            throw new Exception(typ + " '" + name + "' already exists.");
    }

    /**
     * A variable yields its current value; any other element yields its value as text, where a
     * null value gives "null".
     */
    private String evaluate(TQL tql, ExpressionElement elem) throws Exception {
        if (elem.isType(ExpressionElement.Type.SYSTEM_VARIABLE)
            || elem.isType(ExpressionElement.Type.USER_VARIABLE))
            return tql.getUserOrSystemVariableValue((String)elem.getValue());
        return String.valueOf(elem.getValue());
    }

    @Override
    public String toString() {
        return " Argument: " + ((nameExpr == null) ? "null" : String.valueOf(nameExpr.getValue()))
            + ((codeExpr == null) ? "" : ":" + codeExpr.getValue())
            + ((idExpr == null) ? "" : ":" + idExpr.getValue());
    }
}
