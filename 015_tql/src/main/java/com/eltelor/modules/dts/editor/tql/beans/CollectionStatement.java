/*
 * Wraps a Collection in a statement of the given TQL statement type. The collection may start as
 * null and be set later, and it is printed after the statement head only when present.
 */
package com.eltelor.modules.dts.editor.tql.beans;

import com.eltelor.modules.dts.editor.tql.TQL;
import com.eltelor.modules.dts.editor.tql.parser.TQLParseException;

public class CollectionStatement extends StatementBean {

    private Collection  collection;
    
    public CollectionStatement(TQL.StatementType type) {
        this(type, null);
    }
    
    public CollectionStatement(TQL.StatementType type, Collection coll) {
        super(type);
        collection = coll;
    }
    
    public Collection getCollection() { return collection; }
    
    public void setCollection(Collection coll) { collection = coll; }
    
    public StatementClass getStatementClass() throws TQLParseException {
        // The block-class result is discarded; the call is made for its own effect, and this
        // statement always classes itself as non-contextual.
        getStatementBlockClass();
        return StatementClass.NON_CONTEXTUAL; 
    }

    public void reportHead(int nest) {
        super.reportHead(nest);
        if (collection != null)
            System.out.println(new StringBuilder(" ").append(collection.report()).toString());
    }
}
