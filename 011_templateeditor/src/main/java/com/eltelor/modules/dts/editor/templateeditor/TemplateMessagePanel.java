package com.eltelor.modules.dts.editor.templateeditor;

/**
 * Where a TemplatePanel shows its messages (validation errors, load and save results).
 */
public interface TemplateMessagePanel {
    /**
     * TemplatePanel passes the text trimmed, with each newline turned into a space.
     */
    void showMessage(String mess);
    void clearMessage();
}
