package com.eltelor.modules.dts.editor.templateeditor;

/**
 * What a concept/term valued field asks the form to resolve: the typed or dropped text, the id of
 * a dropped object (-1 when typed) and the form element it belongs to.
 */
class SearchObject {
    private final String value;
    private final int id;
    private final FormElement element;

    SearchObject(String value, int id, FormElement element) {
        this.value = value;
        this.id = id;
        this.element = element;
    }

    /**
     * This is the id of a dropped object, or -1 when the text was typed.
     */
    String getValue() { return value; }
    int getId() { return id; }
    FormElement getElement() { return element; }

    public String toString() {
        // Value and id are joined by a tab. For example, typed "Ohio" gives "Ohio\t-1".
        return value + "\t" + id;
    }
}
