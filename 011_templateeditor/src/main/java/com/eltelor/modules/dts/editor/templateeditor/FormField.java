package com.eltelor.modules.dts.editor.templateeditor;

import com.eltelor.dts.client.common.DTSObject;
import com.eltelor.dts.client.concept.DTSConcept;
import com.eltelor.dts.client.term.Term;
import com.eltelor.modules.dts.editor.plugin.ConceptDropField;

import java.awt.Color;
import java.awt.KeyboardFocusManager;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyVetoException;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Editing component for a single template form element.
 */
class FormField {
    final FormElement element;
    final JComponent component;


    /**
     * Create a new field for the specified element.
     */
    FormField(FormElement element) {
        this.element = element;
        // A long-value element always gets a text area, even when it also has a datalist;
        // otherwise an empty or missing datalist means free text, and any entries mean a fixed
        // choice.
        if (element.isLongvalue()) {
            component = new AreaField();
        }
        else if (element.getDatalist() == null || element.getDatalist().size() == 0) {
            component = new TextField(element);
        }
        else {
            component = new ComboField(element);
        }
    }

    /**
     * Return the element this field corresponds to.
     */
    FormElement getElement() {
        return element;
    }

    /**
     * Return the gui component.
     */
    JComponent getComponent() {
        return component;
    }

    /**
     * Request focus for the component.
     */
    void requestFocus() {
        component.requestFocus();
    }

    /**
     * Set enabled state.
     */
    void setEnabled(boolean b) {
        component.setEnabled(b);
    }

    /**
     * Return current enabled state.
     */
    boolean isEnabled() {
        return component.isEnabled();
    }

    /**
     * Set the value for this field.
     * Return the actual value set.
     */
    String setValue(String v) {
        if (component instanceof TextField) {
            ((TextField)component).setText(v);
            return v;
        }
        else if (component instanceof AreaField) {
            ((AreaField)component).setText(v);
            return v;
        }
        else {
            ((ComboField)component).setValue(v);
            // The combo can only select items from its datalist, so the returned value may differ
            // from the one requested: a value that is not listed leaves the selection where it
            // was.
            return ((ComboField)component).getValue();
        }
    }

    /**
     * Enable/Disable all subfields.
     */
    private void enableSubfields(boolean enable) {
        // Subfields are driven by this field's value. Disabling also resets each one to its
        // attribute default, and the call recurses so that nested subfields follow their parent.
        List<FormElement> sub = element.getSubelements();
        for (int n = 0; n < sub.size(); n++) {
            FormField subField = sub.get(n).getField();
            subField.setEnabled(enable);
            if (!enable) {
                subField.setValue(sub.get(n).getAttribute().getDefvalue());
            }
            subField.enableSubfields(enable);
        }
    }

    /**
     * Validate the field using subset, pattern, range and validator.
     */
    private String validateField(String val) {
        // An empty value skips every check and is returned as is, so clearing a field is always
        // accepted.
        if (!val.equals("")) {
            // Check for valid Subset member if required
            if (element.isConceptTermValued() && !element.getSubset().equals("")) {
                if (!TemplateKBUtils.isSubsetMember(val, element.getSubset(),
                    element.getAttribute().getTypeObject().getNamespaceId())) {
                    element.fireActionEvent(FormElement.ERROR_ACTION,
                        getValidationErrorMessage(element, "'" + val + "' is not a member of Subset '" +
                        element.getSubset() + "'."));
                    return null;
                }
            }

            // Check pattern constraint if required
            if (element.getPattern() != null) {
                // matches() needs the whole value to fit the pattern, not just a part of it.
                if (!element.getPattern().matcher(val).matches()) {
                    element.fireActionEvent(FormElement.ERROR_ACTION,
                        getValidationErrorMessage(element));
                    return null;
                }
            }

            // Check range constraint if required
            if (element.getRange() != null) {
                // Range bounds are inclusive. For example, with low 1 and high 10, "10" passes,
                // while "11" or "abc" fails with its own message.
                TemplateRange set = element.getRange();
                String s = ("between " + set.getLow() + " and " + set.getHigh());
                try {
                    int i = Integer.parseInt(val);
                    if (i < set.getLowValue() || i > set.getHighValue()) {
                        element.fireActionEvent(FormElement.ERROR_ACTION,
                            getValidationErrorMessage(element, "Value must be " + s + "."));
                        return null;
                    }
                }
                catch (NumberFormatException nfe) {
                    element.fireActionEvent(FormElement.ERROR_ACTION,
                        getValidationErrorMessage(element, "Integer value " + s + " is required."));
                    return null;
                }
            }

            // Validate value using supplied Validator
            if (element.getValidator() != null) {
                // The validator may rewrite the value, and its result replaces it. An empty result
                // is treated as a rejection.
                val = element.getValidator().validateAttribute(val, element.getName());
                if (val.equals("")) {
                    element.fireActionEvent(FormElement.ERROR_ACTION,
                        getValidationErrorMessage(element));
                    return null;
                }
            }
        }
        return val;
    }

    /**
     * Build error message for invalid format from element help property.
     */
    private String getValidationErrorMessage(FormElement element) {
        String help = element.getHelp();
        // The help text is added only when it is non-empty, so the message may end with just the
        // generic sentence.
        String err = "Improper data format. " + (!help.equals("") ? help : "");
        return getValidationErrorMessage(element, err);
    }

    /**
     * Build generic error message.
     */
    private String getValidationErrorMessage(FormElement element, String mess) {
        return "Data validation error on field '" + element.getLabel() + "':\n" + mess;
    }

    /**
     * A text field.
     */
    private class TextField extends ConceptDropField implements ActionListener, FocusListener,
        DropTargetListener {

        /**
         * Set by a drop so that validateText runs again even when the text equals the stored
         * value; droppedId keeps the dropped object's id, or -1 when there is none.
         */
        private boolean dropped = false;
        private int droppedId = -1;

        /**
         * Create a new text field for the specified element.
         */
        TextField(FormElement element) {
            // The three flags passed to the drop field depend on whether the element is
            // concept/term valued and on the template and attribute types. Type 1 elements accept
            // drops even when display-only.
            super((element.isConceptTermValued() && (element.getType() == 1 ||
                !element.isDisplayonly())),
                element.getTemplate().getType().equals(Template.CONCEPT_TYPE),
                element.getTemplate().getType().equals(Template.TERM_TYPE)
                || element.getAttribute().getType() == 8);
            addFocusListener(this);
            addActionListener(this);
            // Every document change fires a type 5 "update" event, including changes made by
            // setText.
            getDocument().addDocumentListener(new DocumentListener() {
                public void changedUpdate(DocumentEvent de) {
                    doUpdate();
                }

                public void insertUpdate(DocumentEvent de) {
                    doUpdate();
                }

                public void removeUpdate(DocumentEvent de) {
                    doUpdate();
                }
            });
        }

        /**
         * Set the text to display in the field.
         */
        public void setText(String s) {
            super.setText(s);
            // Moving the caret to 0 keeps the start of long text visible.
            setCaretPosition(0);
            // disable subfields if no text entered
            enableSubfields(!s.equals(""));
        }

        protected String getDropValue(DTSObject obj) {
            dropped = true;
            if (obj instanceof DTSConcept) {
                DTSConcept con = (DTSConcept) obj;
                // An error from the drop check is shown, and the empty return leaves no text. A
                // null error clears any message shown earlier.
                if (showDropMessage(isValidConceptDrop(con, element))) {
                    return "";
                }
                droppedId = con.getId();
                // Type 1 elements take the bare name; other types add the namespace in brackets,
                // for example "Foo[Bar]".
                return (element.getType() == 1 ? obj.getName() :
                        con.getName() + "[" + TemplateKBUtils.getNamespaceName(con.getNamespaceId()) + "]");
            } else if (obj instanceof Term) {
                Term term = (Term) obj;
                if (showDropMessage(isValidTermDrop(term, element))) {
                    return "";
                }
                droppedId = term.getId();
                return (element.getType() == 1 ? obj.getName() :
                        term.getName() + "[" + TemplateKBUtils.getNamespaceName(term.getNamespaceId()) + "]");
            }
            return obj.getName();
        }

        private boolean showDropMessage(String err) {
            if (err == null) {
                err = "";
            }
            try {
                // Only fields placed inside a TemplatePanel can show a message; failing that, the
                // message is dropped, but the error result is still returned.
                TemplatePanel panel = (TemplatePanel)SwingUtilities.getAncestorOfClass(Class.forName(
                    "com.eltelor.modules.dts.editor.templateeditor.TemplatePanel"), this);
                if (panel != null) {
                    panel.showMessage(err);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return !err.equals("");
        }

        /**
         * ActionListener
         * Validates the text when an action occurs.
         */
        public void actionPerformed(ActionEvent ae) {
            if (validateText()) {
                // Send the cursor to the next field unless the element type is 1.
                if (element.getType() != 1) {
                    // The focus move is deferred so the current event finishes first; type 1
                    // elements keep focus.
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            KeyboardFocusManager.getCurrentKeyboardFocusManager().focusNextComponent();
                        }
                    });
                }
            }
        }

        /*
         * FocusListener
         */
        public void focusGained(FocusEvent fe) {
        }

        public void focusLost(FocusEvent fe) {
            // Temporary focus loss, such as to another window or a popup, does not trigger
            // validation.
            if (fe.isTemporary()) {
                return;
            }
            if (!validateText()) {
                // If error, return focus.
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        requestFocus();
                    }
                });
            }
        }

        private void doUpdate() {
            element.fireActionEvent(FormElement.UPDATE_ACTION, "update");
        }

        /**
         * Checks if the displayed value has changed.  If so, it performs data
         * validations, the result of which is then made the current display value,
         * and the value id is cached.  Finally an ActionEvent is fired to notify
         * listeners of the change.
         *
         * If the value has not changed, the method just exits.
         * If the value has changed but is invalid, the old value is restored
         * and false is returned.
         */
        private boolean validateText() {
            int action = 0;
            String value = getText();
            // The check is skipped only if the text is unchanged and nothing was dropped, because
            // a drop of the same text still needs its id resolved.
            if (element.getValue().equals(value) && !dropped) {
                return true;
            }
            dropped = false;
            if (!value.equals("") && element.isConceptTermValued()) {
                try {
                    // A concept/term value is resolved through a vetoable change. If no veto comes
                    // back, a search is assumed to be still running, so the method returns false
                    // with the field left untouched.
                    element.fireVetoableChangeEvent(AttributeObject.getNameForType(element.getType()),
                        element.getValue(), new SearchObject(value, droppedId, element));
                    // search may be running so exit without resetting field
                    return false;
                } catch (PropertyVetoException e) {
                    // A veto with a message, even an empty one, means a rejection: the old text is
                    // restored, and only a non-empty message is reported. A null message means
                    // success, and the results are carried in the event.
                    if (e.getMessage() != null) {
                        // if warning, fix field
                        setText(element.getValue());
                        if (!e.getMessage().equals("")) {
                            element.fireActionEvent(FormElement.ERROR_ACTION, e.getMessage());
                        }
                        return false;
                    }
                    // otherwise search successful, so send event with results
                    PropertyChangeEvent pce = e.getPropertyChangeEvent();
                    // The resolved event carries the action code as the property name, the value
                    // as the old value, and the id (an Integer) as the new value.
                    action = Integer.parseInt(pce.getPropertyName());
                    value = (String) pce.getOldValue();
                    droppedId = ((Integer) pce.getNewValue()).intValue();
                }
            } else {
                // empty value or not concept/term valued
                droppedId = -1;
            }
            value = validateField(value);
            if (value == null) {
                // if invalid, return to old value
                setText(element.getValue());
                // Restoring the text also restores the stored id, so the two stay paired.
                droppedId = element.getValueId();
                return false;
            } else {
                // The command is the value and the id joined by a tab, for example "Foo[Bar]\t42".
                String command = value + "\t" + droppedId;
                element.setValue(value);
                element.setValueId(droppedId);
                element.fireActionEvent(action, command);
                return true;
            }
        }

        private String isValidConceptDrop(DTSConcept con, FormElement element) {
            // Type 1 elements always check against the concept namespace and the concept subset;
            // other types check only the namespace and subset that are set. Null means the drop is
            // valid.
            if (element.getType() == 1) {
                int id = TemplateKBUtils.getNamespaceId(element.getConceptNamespace());
                // Check for matching Concept Namespace
                if (con.getNamespaceId() != id) {
                    return "Incorrect Concept Namespace.";
                }
                // If Concept Subset defined, check for Subset membership
                if (element.getConceptSubset().equals("")) {
                    return null;
                }
                if (!TemplateKBUtils.isSubsetMember(con, element.getConceptSubset())) {
                    return "Concept is not a Subset member.";
                }
            } else {
                if (!element.getNamespace().equals("")) {
                    int id = TemplateKBUtils.getNamespaceId(element.getNamespace());
                    // Check for matching Namespace
                    if (con.getNamespaceId() != id) {
                        return "Incorrect Concept Namespace.";
                    }
                }
                // If Subset defined, check for Subset membership
                if (!element.getSubset().equals("")) {
                    if (!TemplateKBUtils.isSubsetMember(con, element.getSubset())) {
                        return "Concept is not a Subset member.";
                    }
                }
            }
            return null;
        }

        private String isValidTermDrop(Term term, FormElement element) {
            // Terms are checked for namespace only, never for subset membership.
            if (element.getType() == 1) {
                int id = TemplateKBUtils.getNamespaceId(element.getConceptNamespace());
                // Check for matching Concept Namespace
                if (term.getNamespaceId() != id) {
                    return "Incorrect Term Namespace.";
                }
            } else {
                if (!element.getNamespace().equals("")) {
                    int id = TemplateKBUtils.getNamespaceId(element.getNamespace());
                    // Check for matching Namespace
                    if (term.getNamespaceId() != id) {
                        return "Incorrect Term Namespace.";
                    }
                }
            }
            return null;
        }
    }


    /**
     * A combo box field.
     */
    private class ComboField extends JComboBox implements ActionListener, FocusListener {

        /**
         * Create a new combo for the specified element.
         */
        ComboField(FormElement element) {
            // The combo is not editable, so only datalist entries can be chosen.
            super(element.getDatalist().toArray(new String[0]));
            setEditable(false);
            addFocusListener(this);
            addActionListener(this);
            // ENTER moves focus to the next component instead of acting on the combo.
            getInputMap().put(KeyStroke.getKeyStroke("ENTER"), "next");
            getActionMap().put("next", new AbstractAction() {
                public void actionPerformed(ActionEvent ae) {
                    KeyboardFocusManager.getCurrentKeyboardFocusManager().focusNextComponent();
                }
            });
        }

        /**
         * Return the displayed value.
         */
        public String getValue() {
            // No selection is reported as an empty string rather than null.
            return (getSelectedIndex() < 0 ? "" : (String) getSelectedItem());
        }

        /**
         * Set the displayed value.
         */
        public void setValue(String s) {
            if (s.equals("")) {
                setSelectedIndex(-1);
            } else {
                setSelectedItem(s);
            }
            // disable subfields if no text entered
            enableSubfields(!s.equals(""));
        }

        /*
         * ActionListener
         */
        public void actionPerformed(ActionEvent ae) {
            validateText();
        }

        /*
         * FocusListener
         */
        public void focusGained(FocusEvent fe) {
        }

        public void focusLost(FocusEvent fe) {
            if (fe.isTemporary()) {
                return;
            }
            if (!validateText()) {
                // If error, return focus.
                requestFocus();
            }
        }

        /**
         * Checks if the displayed value has changed.  If so, it performs data
         * validations, the result of which is then made the current display value.
         * Finally an ActionEvent is fired to notify listeners of the change.
         *
         * If the value is null or has not changed, the method just exits.
         * If the value has changed but is invalid, the old value is restored
         * and false is returned.
         */
        private boolean validateText() {
            // getSelectedItem can be null, and equals(null) is false, so a null falls through to
            // the next check.
            if (element.getValue().equals(getSelectedItem())) {
                return true;
            }
            String value = (String) getSelectedItem();
            if (value == null) {
                return true;
            }
            value = validateField(value);
            if (value != null) {
                // The validator may rewrite the value into one that is not a combo item, in which
                // case setSelectedItem may not change the selection.
                if (!getSelectedItem().equals(value)) {
                    setSelectedItem(value);
                }
                element.setValue(value);
                element.fireActionEvent(0, "");
                return true;
            } else {
                // if invalid, return to old value
                setSelectedItem(element.getValue());
                return false;
            }
        }
    }


    /**
     * A multi-line text area field.
     */
    private class AreaField extends JScrollPane implements FocusListener {
        /**
         * Fixed grey used because the area's background is set by hand in setEnabled.
         */
        private final Color DISABLED_BACKGROUND = new Color(235, 235, 235);
        JTextArea area = new JTextArea();

        /**
         * Create a new text area field.
         */
        AreaField() {
            area.setLineWrap(true);
            area.setRows(3);
            setViewportView(area);
            area.addFocusListener(this);
            // The area uses the scroll pane's font so it matches the other fields.
            area.setFont(getFont());
        }

        // set enabled state
        public void setEnabled(boolean b) {
            // setEnabled is overridden to act on the inner area, since the scroll pane itself is
            // not what the user edits.
            area.setBackground(b ? Color.white : DISABLED_BACKGROUND);
            area.setEnabled(b);
        }

        // request focus
        public void requestFocus() {
            area.requestFocus();
        }


        /**
         * Set the text to display in the field.
         */
        public void setText(String s) {
            area.setText(s);
            area.setCaretPosition(0);
        }

        /*
         * FocusListener
         */
        public void focusGained(FocusEvent fe) {
        }

        public void focusLost(FocusEvent fe) {
            if (fe.isTemporary()) {
                return;
            }
            if (!validateText()) {
                // If error, return focus.
                requestFocus();
            }
        }

        /**
         * Checks if the displayed value has changed.  If so, it performs data
         * validations, the result of which is then made the current display value.
         * Finally an ActionEvent is fired to notify listeners of the change.
         *
         * If the value has not changed, the method just exits.
         * If the value has changed but is invalid, the old value is restored
         * and false is returned.
         */
        private boolean validateText() {
            // Unlike the other fields, the area fires no event per keystroke; changes are
            // committed only when focus is lost.
            if (element.getValue().equals(area.getText())) {
                return true;
            }
            String value = validateField(area.getText());
            if (value != null) {
                if (!area.getText().equals(value)) {
                    area.setText(value);
                }
                element.setValue(value);
                element.fireActionEvent(0, "");
                return true;
            } else {
                // if invalid, return to old value
                area.setText(element.getValue());
                return false;
            }
        }
    }
}
