/*
 * Holds the state of one template attribute on an editing form: label, help text, validation
 * pattern, value source, current value and id, the start and new objects that ElementComparator
 * compares, and the Swing field plus an optional preferred checkbox. The constructor derives its
 * display settings from the TemplateAttribute. An element built from another copies that element's
 * label, help and pattern and clears its last flag, so in a chain of repeated entries only the
 * newest is last. Listeners receive action events, such as checkbox clicks, and vetoable property
 * changes that they may refuse by throwing.
 */
package com.eltelor.modules.dts.editor.templateeditor;

import com.eltelor.dts.client.association.AssociationType;
import com.eltelor.dts.client.attribute.Validator;
import com.eltelor.dts.client.common.DTSObject;

import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyVetoException;
import java.beans.VetoableChangeListener;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.swing.AbstractAction;
import javax.swing.JCheckBox;
import javax.swing.KeyStroke;

class FormElement {
	/**
	 * Ids carried by the ActionEvents sent through fireActionEvent; the code of this class itself
	 * fires only CHECKBOX_ACTION.
	 */
	public static final int FIELD_ACTION         = 0;
	public static final int CHECKBOX_ACTION      = 1;

    public static final int ERROR_ACTION         = 2;

    public static final int LOAD_ACTION          = 3;
    public static final int RENAME_ACTION        = 4;
    public static final int UPDATE_ACTION        = 5;


    private final Template          template;
    private final TemplateAttribute attribute;

	/**
	 * Both start as null and are set only by callers; a null on exactly one side is what
	 * ElementComparator reports as a change.
	 */
	private Object					startObject;
	private Object					newObject;

	/**
	 * First is true only for a top-level element; last stays true until another element is built
	 * from this one.
	 */
	private final boolean			first;
	private boolean					last;
	private final String			label;
	private final String			help;
	private final Pattern      		pattern;
	private final String			space;
	private final String			subset;
	private final List<String>		datalist;
	private final List<FormElement>	subelements;

	private String					value;
	/**
	 * -1 means no value id; reset and clear both restore it.
	 */
	private int   				valueId;

	private final FormField			field;
	private final FormCheckBox		checkbox;


	// constructor for top-level element
	FormElement(Template tmpl, TemplateAttribute attr) {
		this(tmpl, attr, null);
	}

	// constructor for subelements
	FormElement(FormElement element) {
		this(element.getTemplate(), element.getAttribute(), element);
	}

	private FormElement(Template tmpl, TemplateAttribute attr, FormElement element) {
		template = tmpl;
		attribute = attr;

        // Several later defaults come from the validator, so this flag gates help text, pattern
        // and value list.
        boolean hasValidator = ((attr.getValidator() != null));

		if (element == null) {
			// Label fallback: the attribute's own label, else the inverse name for an inverse
			// association, else the type name; e.g. a type named "Part Of" with no inverse name
			// gives "[Inv]Part Of".
			String text = attr.getLabel();
			if (text.equals("")) {
                if (attr.getType() == AttributeObject.INV_ASSOCIATION_TYPE) {
					text = ((AssociationType)attr.getTypeObject()).getInverseName();
					if (text.equals("")) text = "[Inv]" + attr.getTypeObject().getName();
				}
				else {
					text = attr.getTypeObject().getName();
				}
			}
			label = text;

			text = attribute.getHelp();
			// Help is the attribute's help, else the validator tooltip, else a generated hint; the
			// hint is built only when a validator exists, so without one help can stay empty.
			if (text.equals("") && hasValidator) {
			    text = attribute.getValidator().getToolTipText();
			    if (text == null) text = "";
			}
			if (text.equals("") && hasValidator) {
			    if (attr.getType() == AttributeObject.NAME_TYPE) {
					// For the name field the template's concept subset, when set, takes precedence
					// over its namespace.
					if (!attr.getTemplate().getConceptSubset().equals("")) {
						text = "Drag or enter Concept name from Subset '" + attr.getTemplate().getConceptSubset() + "'.";
                    } else {
                        text = "Drag or enter " + tmpl.getType() + " name from Namespace '" + attr.getTemplate().getConceptNamespace() + "'.";
                    }
                } else if (attr.getParent().equals("") && (attr.getValueSet() == null || attr.getValueSet().isEmpty())) {
                    if (attr.isConceptTermValued() && !attr.isDisplayonly()) {
                        // for Term attributes the concept valued attribs (syns/assns) are term valued
                        String name = (tmpl.getType().equals(Template.TERM_TYPE) || (attr.getType() == AttributeObject.SYNONYM_TYPE)) ? Template.TERM_TYPE : Template.CONCEPT_TYPE;
                        if (!attr.getSubset().equals("")) {
						    text = "Drag or enter Concept name from Subset '" + attr.getSubset() + "'.";
                        } else if (!attr.getNamespace().equals("")) {
						    text = "Drag or enter " + name + " name from Namespace '" + attr.getNamespace() + "'.";
                        } else {
						    text = "Drag or enter " + name + " name.";
						}
                    }
                } else {
                    text = "Select attribute value from list.";
				}
			}
			help = text;

			// a regex validator overrides the attribute's own regex
			String patStr = attribute.getRegex();
            // A REGEX validator replaces the attribute's regex; if reading it throws, the
            // attribute's regex is kept.
            if (hasValidator && attribute.getValidator().getValidatorMethod() == Validator.ValidatorMethod.REGEX) {
                try {
                    patStr = attribute.getValidator().getRegex();
                } catch (Exception ex) {}
			}

			Pattern pat = null;
			// An empty or uncompilable regex leaves the pattern null, so no pattern is applied.
			if (!patStr.equals("")) {
				try {
					pat = Pattern.compile(  patStr);
				} catch (PatternSyntaxException pse) {
					pat = null;
				}
			}
			pattern = pat;

			first = true;
		}
		else {
			// A follow-on element shares the display settings of the element it was built from and
			// takes over the last flag from it.
			label = element.getLabel();
			help = element.getHelp();
			pattern = element.getPattern();
			first =  false;

			element.clearLast();
		}

		last = true;

        startObject = null;
        newObject = null;


		// set data list according to source (namespace or values)
		if (!attr.getNamespace().equals("")) {
			space = attr.getNamespace();
			subset = "";
			datalist = null;
        }
        else if (!attr.getParent().equals("")) {
            space = "";
			subset = "";
            // Values under the parent are fetched using the id of the template's concept
            // namespace, not the attribute's.
            datalist = TemplateKBUtils.getValueListForParent(attr.getParent(),
                    TemplateKBUtils.getNamespaceId(template.getConceptNamespace()));
		}
        else if (!attr.getSubset().equals("")) {
            space = "";
            subset = attr.getSubset();
            datalist = null;
        } else {
			space = "";
			subset = "";

            List<String> list = null;
            if ( (attr.getValueSet() != null) && !attr.getValueSet().isEmpty()) {
                list = attr.getValueSet();
            }
            // if no list then get from validator
            if ((list == null) && hasValidator) {
                if (attribute.getValidator().getValidatorMethod() == Validator.ValidatorMethod.LIST) {
                    try {
					    list = attribute.getValidator().getPermittedValues();
                    } catch (Exception ex) {}
				}
			}
			datalist = list;
		}

        // instantiate subelements
        ArrayList<TemplateAttribute> subList = attribute.getAttributes();
		subelements = new ArrayList<FormElement>();
		for (int i = 0; i < subList.size(); i++) {
			subelements.add(new FormElement(template, subList.get(i)));
		}

		value = attribute.getDefvalue();
		valueId = -1;


		// instantiate field
		field =  new FormField(this);
		field.setValue(attribute.getDefvalue());

		// instantiate checkbox if needed
        if (attr.getType() == AttributeObject.SYNONYM_TYPE) {
			checkbox = new FormCheckBox("PF");
			checkbox.setEnabled(!value.equals(""));
		}
		else { 
			checkbox = null;
		}
	}

	// methods for resetting field and checkbox
    void reset() {
        // Reset restores the default and unchecks the box; clear empties the value, which through
        // setValue also disables and unchecks it.
        setValue(attribute.getDefvalue());
        setValueId(-1);
        if (checkbox != null) {
            checkbox.setSelected(false);
        }
    }

    void clear() {
		setValue("");
		setValueId(-1);
	}

	// methods to get attribute data
    String getName() { return attribute.getName(); }
    Template getTemplate() { return template; }
    String getConceptNamespace() { return template.getConceptNamespace(); }
    String getConceptSubset() { return template.getConceptSubset(); }
    String getUpdateNamespace() { return template.getUpdateNamespace(); }

    TemplateAttribute getAttribute() { return attribute; }

	int getType() { return attribute.getType(); }
    boolean isConceptTermValued() { return attribute.isConceptTermValued(); }
    boolean isAssociationType() { return attribute.isAssociationType(); }
	DTSObject getTypeObject() { return attribute.getTypeObject(); }

	String getLabel() { return label; }
	String getHelp() { return help; }
    TemplateValidator getValidator() { return template.getValidatorClass(); }
	Pattern getPattern() { return pattern; }
	String getNamespace() { return space; }
    String getSubset() { return subset; }
    TemplateRange getRange() { return attribute.getRange(); }

	boolean isFirst() { return first; }
	boolean isLast() { return last; }
	void clearLast() { last = false; }

	/**
	 * Only the first element of a chain can be required, so repeated entries added later are
	 * optional.
	 */
	boolean isRequired() { if (first && attribute.isRequired()) return true; return false; }
	boolean isHidden() { return attribute.isHidden(); }
	boolean isDisplayonly() { return attribute.isDisplayonly(); }
	boolean isMultiple() { return attribute.isMultiple(); }
	boolean isLongvalue() {return attribute.isLongvalue(); }
	String getDefvalue() { return attribute.getDefvalue(); }
	List<String> getDatalist() { return datalist; }
	List<FormElement> getSubelements() { return subelements; }

	// start and new objects of the element
	Object getStartObject() { return startObject; }
	void setStartObject(Object obj) { startObject = obj; }

	Object getNewObject() { return newObject; }
	void setNewObject(Object obj) { newObject = obj; }

	String getValue() { return value; }
    void setValue(String value) {
        this.value = value;
        // The stored value is whatever the field returns, which may differ from the argument; an
        // empty result disables and unchecks the checkbox.
        this.value = field.setValue(value);
        if (checkbox != null) {
            if (this.value.equals("")) {
                checkbox.setEnabled(false);
                checkbox.setSelected(false);
            } else {
				checkbox.setEnabled(true);
			}
		}
	}

	int getValueId() { return valueId; }
    void setValueId(int id) { valueId = id; }

	// methods to access related fields
	FormField getField() { return field; }
    JCheckBox getCheckbox() { return checkbox; }

    // true if checkbox is checked (false if none)
    boolean isPreferred() {
        if (checkbox == null) return false;
		return checkbox.isSelected();
	}

	/**
	 * A click notifies this element's listeners with CHECKBOX_ACTION and an empty message; Enter
	 * moves keyboard focus to the next component.
	 */
	class FormCheckBox extends JCheckBox {
		FormCheckBox(String label) {
			super(label);

			// add listener for action events (checkbox selected)
			addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent ae) {
					fireActionEvent(CHECKBOX_ACTION, "");
				}
			});

			// set next focus when enter is typed
			getInputMap().put(KeyStroke.getKeyStroke("ENTER"), "next");
			getActionMap().put("next", new AbstractAction() {
				public void actionPerformed(ActionEvent ae) {
					KeyboardFocusManager.getCurrentKeyboardFocusManager().focusNextComponent();
				}
			});
		}
	}


	private Vector<ActionListener> actListeners = new Vector<ActionListener>();

    // check if any action listeners have been added
    // note there is no 'actRemoveAll' routine so need to remove invidually
    public boolean hasActionListener() {
        if (actListeners.size() > 0) return true;
        return false;
    }

    // methods to add and remove listeners
    public void addActionListener(ActionListener al) {
        actListeners.add(al);
    }

    public void removeActionListener(ActionListener al) {
        actListeners.remove(al);
    }

    // notify all action listeners
    void fireActionEvent(int id, String mess) {
        // Each listener gets its own ActionEvent whose source is this element, in the order they
        // were added.
        for (Iterator<ActionListener> iter = actListeners.iterator(); iter.hasNext(); ) {
            iter.next().actionPerformed(new ActionEvent(this, id, mess));
        }

    }


	private Vector<VetoableChangeListener> chngListeners = new Vector<VetoableChangeListener>();

    // methods to add and remove listeners
    public void addVetoableChangeListener(VetoableChangeListener al) {
        chngListeners.add(al);
    }

    public void removeVetoableChangeListener(VetoableChangeListener al) {
        chngListeners.remove(al);
    }

    // notify all vetoable change listeners; any of them may veto
    void fireVetoableChangeEvent(String prop, Object oldObj, Object newObj) throws PropertyVetoException {
        // The first listener to throw PropertyVetoException stops the loop, so listeners added
        // after it are not notified, while earlier ones already have been.
        for (Iterator<VetoableChangeListener> iter = chngListeners.iterator(); iter.hasNext(); ) {
			iter.next().vetoableChange(new PropertyChangeEvent(this, prop, oldObj, newObj));
		}
	}


	public String toString() {
		// Builds a debug summary; datalist entries after the first are appended with no separator,
		// e.g. ["a","b"] prints as datalist="ab".
		StringBuffer sb = new StringBuffer("name=\"" + getName() + "\"");
		if (!label.equals("")) sb.append(" label=\"" + label + "\"");

		sb.append(" hidden="); sb.append(isHidden());
		sb.append(" displayonly="); sb.append(isDisplayonly());
		sb.append(" required="); sb.append(isRequired());
		sb.append(" multiple="); sb.append(isMultiple());
		sb.append(" longvalue="); sb.append(isLongvalue());

		sb.append(" first="); sb.append(first);
		sb.append(" last="); sb.append(last);

		if (!getDefvalue().equals("")) sb.append(" defvalue=\"" + getDefvalue() + "\"");

		if (datalist != null && datalist.size() != 0) {
			sb.append(" datalist=\"" + datalist.get(0));
			for (int i = 1; i < datalist.size(); i++) {
				sb.append(datalist.get(i));
			}
			sb.append("\"");
		}

        if (attribute.getRange() != null) {
            sb.append(" range=" + attribute.getRange().getLow() + ":" + attribute.getRange().getHigh());
		}


		sb.append(" value=\"" + value + "\"");

		if (checkbox != null) {
			if (checkbox.isSelected()) sb.append(" (Preferred)");
		}

		return sb.toString();
	}
}
