package com.eltelor.modules.dts.editor.templateeditor;

public class TemplateValueElement {
    String value = "";

    public String getValue() {
        return value;
    }

    /**
     * Stored values have &quot; turned into a double quote.
     */
    public void setValue(String s) {
        value = unescape(s);
    }

    // unescape (&quot; to ") in s
    private String unescape(String s) {
        return TemplateKBUtils.replace(s, "&quot;", "\"");
    }
}
