package com.eltelor.modules.dts.editor.templateeditor;

import com.eltelor.beans.dts.plugin.DTSAppManager;
import com.eltelor.dts.client.common.DTSObject;
import com.eltelor.dts.client.concept.ConceptAttributeSetDescriptor;
import com.eltelor.dts.client.concept.DTSConcept;
import com.eltelor.dts.client.concept.DTSSearchOptions;
import com.eltelor.dts.client.term.Term;
import com.eltelor.dts.client.term.TermAttributeSetDescriptor;
import com.eltelor.dts.client.term.TermSearchOptions;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyVetoException;
import java.beans.VetoableChangeListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

/**
 * The entry form of the Template Editor: one row per template attribute (FormElement and its
 * FormField), repeated rows for multiple attributes, and Save, Delete and New buttons that write
 * the concept or term through TemplateConcept or TemplateTerm.
 *
 * Concept and term valued fields ask the form to resolve their text through a vetoable change
 * carrying a SearchObject; the form answers with a PropertyVetoException: a message rejects the
 * value, a null message accepts it with the event (action code, resolved text, id).
 */
public class TemplatePanel extends JPanel implements ActionListener, VetoableChangeListener {
	private static final String TITLE = "Template Editor";
	private static final int MAX_RESULTS = 100;
	private static final String ROLE_GROUP_VALUE = "Role Group";

	private final TemplateMessagePanel owner;
	private Template template;
	private ArrayList<FormElement> elements = new ArrayList<FormElement>();
	/**
	 * Set by user edits. Cleared by load, save, delete and New, or when the user agrees to drop
	 * the edits.
	 */
	private boolean unsaved = false;
	// set while the form itself fills the fields, so their change events are not user edits
	private boolean loading = false;

	private final JPanel formPanel;
	private JButton saveButton;
	private JButton deleteButton;
	private JButton newButton;

	public TemplatePanel(TemplateMessagePanel owner, String borderTitle) {
		super(new BorderLayout());
		this.owner = owner;
		if (borderTitle != null && !borderTitle.equals(""))
			setBorder(BorderFactory.createTitledBorder(borderTitle));

		formPanel = new JPanel(new GridBagLayout());
		JPanel top = new JPanel(new BorderLayout());
		top.add(formPanel, BorderLayout.NORTH);
		add(new JScrollPane(top), BorderLayout.CENTER);
		add(createButtonPanel(), BorderLayout.SOUTH);
		updateButtons();
	}

	/**
	 * The template shown, or null if none is loaded.
	 */
	public Template getTemplate() {
		return template;
	}

	/**
	 * Build the form for the named template of the template store.
	 */
	public void loadEditPanel(String templateName) {
		// If the user keeps the unsaved edits, the current form and template stay as they are.
		if (!isOkayToOverwrite())
			return;
		Template tmpl = TemplateFileIO.getInstance().getTemplate(templateName);
		if (tmpl == null) {
			clearEditPanel();
			showMessage("Unable to load Template '" + templateName + "'.");
			return;
		}
		loadEditPanel(tmpl);
	}

	/**
	 * Build the form for the given template (also used by published template modules).
	 */
	public void loadEditPanel(Template tmpl) {
		template = tmpl;
		// The attributes must point at tmpl before rows are built from them.
		setOwner(tmpl.getAttributes(), tmpl);
		newElements();
		layoutForm();
		unsaved = false;
		showMessage("");
		updateButtons();
	}

	/**
	 * Remove the form; unsaved data is dropped.
	 */
	public void clearEditPanel() {
		template = null;
		elements = new ArrayList<FormElement>();
		formPanel.removeAll();
		formPanel.revalidate();
		formPanel.repaint();
		unsaved = false;
		updateButtons();
	}

	public boolean hasUnsavedData() {
		return unsaved;
	}

	/**
	 * True if there is no unsaved data or the user agrees to drop it.
	 */
	public boolean isOkayToOverwrite() {
		if (!unsaved)
			return true;
		if (!confirm("Unsaved Concept/Term data.\nOkay to proceed without saving?"))
			return false;
		// Cleared so that later steps of the same operation do not ask again.
		unsaved = false;
		return true;
	}

	/**
	 * Show a message ("" or null clears it).
	 */
	public void showMessage(String mess) {
		if (owner == null)
			return;
		// An empty message clears the panel instead of showing blank text.
		if (mess == null || mess.equals(""))
			owner.clearMessage();
		else
			owner.showMessage(mess.trim().replace('\n', ' '));
	}

	/**
	 * Ask a yes/no question.
	 */
	protected boolean confirm(String question) {
		return JOptionPane.showConfirmDialog(this, question, TITLE, JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION;
	}

	/**
	 * Let the user pick one of several search results; null if cancelled.
	 */
	protected DTSObject chooseResult(DTSObject[] objs, boolean showNS, boolean max) {
		return SearchResults.showResults(this, objs, showNS, max);
	}

	//----------------------------------------------------------------------
	// buttons

	private JPanel createButtonPanel() {
		JPanel buttons = new JPanel();
		saveButton = new JButton("Save");
		saveButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				save();
			}
		});
		buttons.add(saveButton);
		deleteButton = new JButton("Delete");
		deleteButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				delete();
			}
		});
		buttons.add(deleteButton);
		newButton = new JButton("New");
		newButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				if (template != null && isOkayToOverwrite()) {
					newElements();
					layoutForm();
					unsaved = false;
					showMessage("");
					updateButtons();
				}
			}
		});
		buttons.add(newButton);
		return buttons;
	}

	private void updateButtons() {
		// With no rows there is nothing to save or reset, so Save and New stay off.
		boolean loaded = template != null && elements.size() > 0;
		saveButton.setEnabled(loaded);
		newButton.setEnabled(loaded);
		// Delete needs an object on the first row, the one that was loaded or last saved.
		deleteButton.setEnabled(loaded && elements.get(0).getStartObject() != null);
	}

	private String getTypeName() {
		return template.isTermType() ? Template.TERM_TYPE : Template.CONCEPT_TYPE;
	}

	/**
	 * Save the form: required rows are checked, then the concept or term is added or updated on
	 * the server and the form reloaded from it. Returns true if saved.
	 */
	boolean save() {
		if (template == null || elements.size() == 0)
			return false;
		String err = checkRequired(elements);
		if (err != null) {
			showMessage(err);
			return false;
		}
		// The first row carries the loaded object; it is null while a new concept or term is being
		// entered.
		FormElement head = elements.get(0);
		if (head.getStartObject() == null && template.isEditonly()) {
			showMessage("Edit Only Template: load an existing " + getTypeName() + " to save changes.");
			return false;
		}
		// True when the server change needs a reclassify before it shows in the taxonomy.
		boolean review;
		try {
			if (template.isTermType())
				review = TemplateTerm.saveTerm(elements);
			else
				review = TemplateConcept.saveConcept(elements);
		} catch (Exception e) {
			showMessage(e.getMessage());
			return false;
		}
		// The name is read before the reload below rebuilds the rows.
		String name = head.getValue();
		Object saved = head.getStartObject();
		// The form is refilled from the stored object. The message this shows is replaced by the
		// saved message below.
		if (saved != null)
			loadObject(saved);
		unsaved = false;
		updateButtons();
		showMessage(getTypeName() + " '" + name + "' saved." +
				(review ? " Rebuild the taxonomy (classify) to show the change." : ""));
		return true;
	}

	/**
	 * Delete the loaded concept or term after confirmation. Returns true if deleted.
	 */
	boolean delete() {
		if (template == null || elements.size() == 0 || elements.get(0).getStartObject() == null) {
			showMessage("No " + getTypeName() + " loaded.");
			return false;
		}
		String name = elements.get(0).getValue();
		if (!confirm("Are you sure you want to delete " + getTypeName() + " '" + name + "'?"))
			return false;
		String err = template.isTermType() ? TemplateTerm.deleteTerm(elements) : TemplateConcept.deleteConcept(elements);
		// The delete code returns "" on success and a message on failure.
		if (!err.equals("")) {
			showMessage(err);
			return false;
		}
		newElements();
		layoutForm();
		unsaved = false;
		updateButtons();
		showMessage(getTypeName() + " '" + name + "' deleted.");
		return true;
	}

	/**
	 * First required row left empty, as a message; null if none. Sub rows count only when their
	 * parent row has a value.
	 */
	private String checkRequired(List<FormElement> list) {
		for (FormElement element : list) {
			// A hidden row is skipped together with all its sub rows.
			if (element.isHidden())
				continue;
			if (element.isRequired() && element.getValue().equals(""))
				return "Required field '" + element.getLabel() + "' is empty.";
			if (!element.getValue().equals("")) {
				String err = checkRequired(element.getSubelements());
				if (err != null)
					return err;
			}
		}
		return null;
	}

	//----------------------------------------------------------------------
	// form building

	// attributes of a stored template may not know their template yet
	private void setOwner(List<TemplateAttribute> attrs, Template tmpl) {
		for (TemplateAttribute attr : attrs) {
			attr.setTemplate(tmpl);
			setOwner(attr.getAttributes(), tmpl);
		}
	}

	// a fresh, empty row list for the template
	private void newElements() {
		// The previous value is restored, so a call from loadObject, which already set the flag,
		// does not clear it early.
		boolean wasLoading = loading;
		loading = true;
		try {
			elements = new ArrayList<FormElement>();
			for (TemplateAttribute attr : template.getAttributes())
				elements.add(new FormElement(template, attr));
			prepareElements(elements);
		} finally {
			loading = wasLoading;
		}
	}

	// listeners, role group rows and a spare row for each multiple attribute in use
	private void prepareElements(List<FormElement> list) {
		// Uses an index with the size read on every pass because spare rows are inserted. An
		// inserted row is visited on the next pass and gets its listeners there.
		for (int i = 0; i < list.size(); i++) {
			FormElement element = list.get(i);
			// The guard keeps the panel from being registered twice when a list is prepared again
			// after a spare row is added.
			if (!element.hasActionListener()) {
				element.addActionListener(this);
				element.addVetoableChangeListener(this);
			}
			// a role group row holds no value of its own; it carries its role rows
			if (element.getType() == AttributeObject.ROLE_GROUP_TYPE && element.getValue().equals(""))
				element.setValue(ROLE_GROUP_VALUE);
			prepareElements(element.getSubelements());
			if (needsSpareRow(element)) {
				FormElement row = new FormElement(element);
				list.add(i + 1, row);
			}
		}
	}

	/**
	 * A spare row follows only the last filled row of a visible, editable multiple attribute. Role
	 * group rows never get one.
	 */
	private boolean needsSpareRow(FormElement element) {
		return element.isMultiple() && element.isLast() && !element.isHidden() && !element.isDisplayonly()
				&& element.getType() != AttributeObject.ROLE_GROUP_TYPE && !element.getValue().equals("");
	}

	// the row list holding element: the top list or the sub rows of some row
	private List<FormElement> findList(List<FormElement> list, FormElement element) {
		// Depth first: the top list is checked before the sub row lists.
		if (list.contains(element))
			return list;
		for (FormElement row : list) {
			List<FormElement> found = findList(row.getSubelements(), element);
			if (found != null)
				return found;
		}
		return null;
	}

	private void layoutForm() {
		formPanel.removeAll();
		int row = 0;
		for (FormElement element : elements)
			row = addRow(element, 0, row);
		formPanel.revalidate();
		formPanel.repaint();
	}

	/**
	 * Returns the next free grid row. A hidden row and its sub rows take none. Each level indents
	 * 15 pixels, so a level 2 row starts at 35.
	 */
	private int addRow(FormElement element, int level, int row) {
		if (element.isHidden())
			return row;
		GridBagConstraints gc = new GridBagConstraints();
		gc.gridy = row;
		gc.gridx = 0;
		gc.anchor = GridBagConstraints.EAST;
		gc.fill = GridBagConstraints.HORIZONTAL;
		gc.insets = new Insets(2, 5 + 15 * level, 2, 5);
		// Only the first of repeated rows shows the label. Later rows show just " *" if required,
		// with no colon.
		String text = element.isFirst() ? element.getLabel() : "";
		JLabel label = new JLabel(text + (element.isRequired() ? " *" : "") + (text.equals("") ? "" : ":"), SwingConstants.RIGHT);
		JComponent comp = element.getField().getComponent();
		if (!element.getHelp().equals("")) {
			label.setToolTipText(element.getHelp());
			comp.setToolTipText(element.getHelp());
		}
		formPanel.add(label, gc);
		gc.gridx++;
		gc.weightx = 1;
		gc.insets = new Insets(2, 0, 2, 5);
		formPanel.add(comp, gc);
		if (element.getCheckbox() != null) {
			gc.gridx++;
			gc.weightx = 0;
			formPanel.add(element.getCheckbox(), gc);
		}
		setEditable(element);
		row++;
		for (FormElement sub : element.getSubelements())
			row = addRow(sub, level + 1, row);
		return row;
	}

	/**
	 * Display-only, kind and role group rows cannot be typed in. The name row stays open: it is
	 * how an existing concept or term is looked up.
	 */
	private void setEditable(FormElement element) {
		int type = element.getType();
		boolean readOnly = (element.isDisplayonly() && type != AttributeObject.NAME_TYPE)
				|| type == AttributeObject.KIND_TYPE || type == AttributeObject.ROLE_GROUP_TYPE;
		JComponent comp = element.getField().getComponent();
		// Text fields are only made non-editable. Other components are only ever disabled here,
		// never enabled again.
		if (comp instanceof JTextField)
			((JTextField) comp).setEditable(!readOnly);
		else if (readOnly)
			comp.setEnabled(false);
	}

	//----------------------------------------------------------------------
	// loading a concept or term into the form

	/**
	 * Fill a fresh form from a concept or term fetched from the server.
	 */
	private void loadObject(Object obj) {
		String errs;
		// Filling the rows fires change events; the flag keeps them from marking the form unsaved.
		loading = true;
		try {
			newElements();
			if (obj instanceof Term)
				errs = TemplateTerm.loadTerm((Term) obj, elements);
			else
				errs = TemplateConcept.loadConcept((DTSConcept) obj, elements);
			prepareElements(elements);
		} finally {
			// Always left false, whatever it was before.
			loading = false;
		}
		layoutForm();
		unsaved = false;
		updateButtons();
		// A non-empty errs lists values read from the object that the rows could not take.
		showMessage(errs.equals("") ? "" : "Values not shown: " + errs.trim());
	}

	private void loadObject(FormElement element) {
		int nsId = TemplateKBUtils.getNamespaceId(template.getConceptNamespace());
		Object obj;
		if (template.isTermType()) {
			obj = TemplateTerm.getTerm(element.getValue(), element.getValueId(), nsId);
		} else {
			try {
				obj = DTSAppManager.getQuery().getThesaurusQuery().findConceptById(element.getValueId(), nsId,
						TemplateConcept.ALL_ATTRIBUTES);
			} catch (Exception e) {
				// A failed lookup is reported below as "Unable to load".
				e.printStackTrace();
				obj = null;
			}
		}
		if (obj == null) {
			showMessage("Unable to load " + getTypeName() + " '" + element.getValue() + "'.");
			return;
		}
		loadObject(obj);
		showMessage(getTypeName() + " '" + element.getValue() + "' loaded.");
	}

	//----------------------------------------------------------------------
	// ActionListener: events of the form rows

	public void actionPerformed(ActionEvent ae) {
		// Every event here comes from a FormElement row.
		FormElement element = (FormElement) ae.getSource();
		switch (ae.getID()) {
			case FormElement.ERROR_ACTION:
				showMessage(ae.getActionCommand());
				break;
			case FormElement.UPDATE_ACTION:
				// typing in the name row is a lookup until it is accepted
				if (!loading && element.getType() != AttributeObject.NAME_TYPE)
					unsaved = true;
				break;
			case FormElement.LOAD_ACTION:
				loadObject(element);
				break;
			case FormElement.CHECKBOX_ACTION:
				unsaved = true;
				// one preferred synonym
				if (element.isPreferred()) {
					for (FormElement row : elements) {
						if (row != element && row.getCheckbox() != null && row.isPreferred())
							row.getCheckbox().setSelected(false);
					}
				}
				break;
			case FormElement.FIELD_ACTION:
			case FormElement.RENAME_ACTION:
			// Unknown action codes are handled like a field change.
			default:
				if (!loading) {
					unsaved = true;
					showMessage("");
					if (needsSpareRow(element)) {
						List<FormElement> list = findList(elements, element);
						if (list != null) {
							// The spare row goes right after element, in whichever list holds it,
							// top or sub rows.
							list.add(list.indexOf(element) + 1, new FormElement(element));
							// Run again so the new row gets its listeners.
							prepareElements(list);
							layoutForm();
						}
					}
				}
				break;
		}
		updateButtons();
	}

	//----------------------------------------------------------------------
	// VetoableChangeListener: resolve concept and term names

	public void vetoableChange(PropertyChangeEvent pce) throws PropertyVetoException {
		// The new value must be a SearchObject. The answer is always a thrown
		// PropertyVetoException from accept or reject, never a normal return.
		SearchObject search = (SearchObject) pce.getNewValue();
		FormElement element = search.getElement();
		String value = search.getValue().trim();
		if (template == null)
			throw new PropertyVetoException("No Template loaded.", pce);
		if (element.getType() == AttributeObject.NAME_TYPE)
			resolveName(pce, element, value, search.getId());
		else
			resolveValue(pce, element, value, search.getId());
	}

	private void accept(String text, int id, int action) throws PropertyVetoException {
		// A null message means accepted. The action code travels as the property name, the text as
		// the old value and the id as the new value.
		throw new PropertyVetoException(null, new PropertyChangeEvent(this, String.valueOf(action), text, Integer.valueOf(id)));
	}

	private void reject(PropertyChangeEvent pce, String mess) throws PropertyVetoException {
		throw new PropertyVetoException(mess, pce);
	}

	/**
	 * The name row: an existing concept or term is loaded into the form; an unknown name starts a
	 * new one, or renames the loaded one (not for edit-only templates).
	 */
	private void resolveName(PropertyChangeEvent pce, FormElement element, String value, int id) throws PropertyVetoException {
		String type = getTypeName();
		int nsId = TemplateKBUtils.getNamespaceId(template.getConceptNamespace());
		DTSObject loaded = (DTSObject) element.getStartObject();
		DTSObject obj;
		// An id of 0 or more means the field already holds a chosen object; a negative id means
		// free text to search for.
		if (id >= 0) {
			obj = template.isTermType() ? (DTSObject) TemplateTerm.getTerm(value, id, nsId) : TemplateConcept.getConcept(value, nsId);
		} else {
			DTSObject[] objs = search(pce, value, nsId, template.isTermType());
			if (objs.length == 0) {
				// A wildcard pattern with no match cannot become a new name.
				if (value.indexOf('*') >= 0)
					reject(pce, "No " + type + " matching '" + value + "' found.");
				if (template.isEditonly() || element.isDisplayonly())
					reject(pce, type + " '" + value + "' not found. This Template only edits existing " + type + "s.");
				// accept throws, so the new-object accept below is reached only when nothing is
				// loaded.
				if (loaded != null)
					accept(value, loaded.getId(), FormElement.RENAME_ACTION);
				accept(value, -1, FormElement.FIELD_ACTION);
			}
			obj = pick(pce, objs, false);
		}
		if (obj == null)
			reject(pce, type + " '" + value + "' not found.");
		// The object already loaded is only renamed back to its stored name; no reload.
		if (loaded != null && loaded.getId() == obj.getId())
			accept(obj.getName(), obj.getId(), FormElement.FIELD_ACTION);
		String subset = template.getConceptSubset();
		if (!template.isTermType() && !subset.equals("") && !TemplateKBUtils.isSubsetMember((DTSConcept) obj, subset))
			reject(pce, "Concept '" + obj.getName() + "' is not a member of Subset '" + subset + "'.");
		// An empty message rejects without showing anything, because the user chose to keep the
		// edits.
		if (!isOkayToOverwrite())
			reject(pce, "");
		accept(obj.getName(), obj.getId(), FormElement.LOAD_ACTION);
	}

	/**
	 * Other concept or term valued rows: the value must name an existing concept or term, except
	 * synonyms, whose new terms are created on save.
	 */
	private void resolveValue(PropertyChangeEvent pce, FormElement element, String value, int id) throws PropertyVetoException {
		boolean term = template.isTermType() || element.getType() == AttributeObject.SYNONYM_TYPE;
		String type = term ? Template.TERM_TYPE : Template.CONCEPT_TYPE;
		// A value with a known id is accepted as it is.
		if (id >= 0)
			accept(value, id, FormElement.FIELD_ACTION);
		String space = element.getNamespace().equals("") ? template.getConceptNamespace() : element.getNamespace();
		String name = value;
		// "Name[Space]" overrides the namespace: "Alabama[States of the Union]" gives name
		// "Alabama" and space "States of the Union". lb > 0 keeps a bare "[x]" as a plain name.
		int lb = value.lastIndexOf('[');
		if (value.endsWith("]") && lb > 0) {
			space = value.substring(lb + 1, value.length() - 1);
			name = value.substring(0, lb);
		}
		int nsId = TemplateKBUtils.getNamespaceId(space);
		if (nsId < 0)
			reject(pce, "Unknown Namespace '" + space + "'.");
		// A row tied to a namespace refuses any other namespace, even one that exists.
		if (!element.getNamespace().equals("") && !space.equals(element.getNamespace()))
			reject(pce, type + " must be from Namespace '" + element.getNamespace() + "'.");
		DTSObject[] objs = search(pce, name, nsId, term);
		// An unknown synonym is accepted as new text with id -1.
		if (objs.length == 0 && element.getType() == AttributeObject.SYNONYM_TYPE && name.indexOf('*') < 0)
			accept(value, -1, FormElement.FIELD_ACTION);
		// With no exact match, the name is tried as a prefix: "Ala" becomes "Ala*".
		if (objs.length == 0 && name.indexOf('*') < 0)
			objs = search(pce, name + "*", nsId, term);
		if (objs.length == 0)
			reject(pce, "Unknown " + type + " '" + value + "'.");
		DTSObject obj = pick(pce, objs, false);
		accept(makeQualifiedName(obj), obj.getId(), FormElement.FIELD_ACTION);
	}

	// the name as the save code reads it back: qualified when outside the concept namespace
	private String makeQualifiedName(DTSObject obj) {
		// Example: a concept in the template's namespace gives "Alabama"; one from another gives
		// "Alabama[Other]".
		if (obj.getNamespaceId() == TemplateKBUtils.getNamespaceId(template.getConceptNamespace()))
			return obj.getName();
		return obj.getName() + "[" + TemplateKBUtils.getNamespaceName(obj.getNamespaceId()) + "]";
	}

	private DTSObject pick(PropertyChangeEvent pce, DTSObject[] objs, boolean showNS) throws PropertyVetoException {
		// A single result is taken without asking.
		if (objs.length == 1)
			return objs[0];
		// The search stops at MAX_RESULTS (100), so a list that long may be cut off, and the
		// chooser is told so.
		DTSObject obj = chooseResult(objs, showNS, objs.length >= MAX_RESULTS);
		if (obj == null)
			reject(pce, "");
		return obj;
	}

	/**
	 * Concepts or terms of a namespace by exact name, or by a pattern with '*' wildcards.
	 */
	private DTSObject[] search(PropertyChangeEvent pce, String name, int nsId, boolean term) throws PropertyVetoException {
		try {
			if (term) {
				Term[] terms;
				if (name.indexOf('*') >= 0)
					terms = DTSAppManager.getQuery().getTermSearchQuery().findTermsWithNameMatching(name,
							new TermSearchOptions(MAX_RESULTS, nsId, TermAttributeSetDescriptor.NO_ATTRIBUTES));
				else
					terms = DTSAppManager.getQuery().getTermSearchQuery().findTermsByName(name, nsId,
							TermAttributeSetDescriptor.NO_ATTRIBUTES);
				// A null result counts as no match.
				return terms == null ? new DTSObject[0] : terms;
			}
			if (name.indexOf('*') >= 0) {
				DTSConcept[] cons = DTSAppManager.getQuery().getSearchQuery().findConceptsWithNameMatching(name,
						new DTSSearchOptions(MAX_RESULTS, nsId, ConceptAttributeSetDescriptor.NO_ATTRIBUTES));
				return cons == null ? new DTSObject[0] : cons;
			}
			DTSConcept con = DTSAppManager.getQuery().getThesaurusQuery().findConceptByName(name, nsId,
					ConceptAttributeSetDescriptor.NO_ATTRIBUTES);
			return con == null ? new DTSObject[0] : new DTSObject[] { con };
		} catch (Exception e) {
			e.printStackTrace();
			reject(pce, "Error searching for '" + name + "': " + e.getMessage());
			// Never reached, since reject always throws.
			return null;
		}
	}
}
