/*
 * Provides a Swing editor for one template: base fields at the top, an AttributeListPanel in the
 * centre and action buttons at the bottom. Choosing a type, a concept namespace and an update
 * namespace makes fetchAttributeLists query DTS for the attribute and qualifier types. The results
 * fill the arrays that getAttributeList hands to the attribute panel, and the list is rebuilt with
 * Name (and optionally Code and Id) rows. The shared flags modified and saved drive updateButtons.
 * The lastType, lastConceptSpace and lastUpdateSpace fields let the combo listeners skip repeated
 * selections and revert rejected ones. Loading, saving and deleting go through TemplateFileIO, and
 * the results are reported to registered listeners as "Template" property changes that carry the
 * template name.
 */
package com.eltelor.modules.dts.editor.templatemodule;

import com.eltelor.beans.dts.plugin.DTSAppManager;
import com.eltelor.dts.client.DTSQuery;
import com.eltelor.dts.client.association.AssociationType;
import com.eltelor.dts.client.attribute.DTSPropertyType;
import com.eltelor.dts.client.attribute.Kind;
import com.eltelor.dts.client.attribute.QualifierType;
import com.eltelor.dts.client.common.DTSObject;
import com.eltelor.dts.client.namespace.Namespace;
import com.eltelor.dts.client.namespace.NamespaceType;
import com.eltelor.modules.dts.editor.templateeditor.AttributeObject;
import com.eltelor.modules.dts.editor.templateeditor.QualifiedObject;
import com.eltelor.modules.dts.editor.templateeditor.Template;
import com.eltelor.modules.dts.editor.templateeditor.TemplateAttribute;
import com.eltelor.modules.dts.editor.templateeditor.TemplateFileIO;
import com.eltelor.modules.dts.editor.templateeditor.TemplateKBUtils;
import com.eltelor.modules.dts.editor.templateeditor.TemplatePublishPanel;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Main definition UI panel for builder function.
 * 
 *
 */
public class TemplateBuilder extends JPanel implements ActionListener {
    
	// Module title
    static final String TITLE = "Template Builder";
    
    /**
     * Property name on every event this panel fires; the new value is the current template name,
     * "" after a failed load or a delete, and null after the Delete button.
     */
    public static final String TEMPLATE_PROPERTY = "Template";
    
    // No NS Subset selected
    private static final String NONE = "- None -";
    
    // Attribute editing status
    boolean modified;
    
    // Entry saved to file system
    boolean saved;
    
    // Last accepted namespace and type selections
    String lastConceptSpace;
    /**
     * Each of these three is "" after clearTemplate or after its combo is cleared; "" means
     * nothing accepted yet, so the next selection is taken without a confirmation prompt.
     */
    String lastUpdateSpace;
    String lastType;
    
    // Current Entry object and information
    Template template;
    /**
     * Name of the template in the editor, or "" when none is loaded; deleteTemplate and the
     * property events use it.
     */
    String templateName;
    /**
     * Created in the constructor with this panel as its action listener, so attribute edits also
     * set modified.
     */
    AttributeListPanel listPanel;
    
    // Editable base attributes
    private JComboBox<String> conceptspaces;
    /**
     * For concept templates the first entry is NONE; unloadTemplate stores NONE or no selection as
     * "".
     */
    private JComboBox<String> conceptsubsets;
    private JComboBox<String> updatespaces;
    private JComboBox<String> types;
    private JCheckBox editonly;
    /**
     * When checked, rows 1 and 2 of the attribute list hold the Code and Id attributes; row 0
     * holds Name, as inserted by initializeAttributeList.
     */
    private JCheckBox codeId;
    /**
     * MyTextField sets modified only when its text really differs from the last value it recorded.
     */
    private MyTextField desc;
    private MyTextField validator;
    
    // Comparator used for sorting query results
    private class ObjComparator implements Comparator<DTSObject> {
	    /**
	     * Orders by name, ignoring case, so "alpha" sorts before "Beta"; each query result is
	     * sorted this way before it is turned into AttributeObjects.
	     */
	    public int compare(DTSObject obj1, DTSObject obj2) {
	    	return obj1.getName().compareToIgnoreCase( obj2.getName());
	    }
	}
    
    /**
     * Constructor.
     * @param title panel title
     */
	TemplateBuilder(String title) {
		// A title of "" leaves the panel without a titled border.
		super(new BorderLayout());
		
		if (!title.equals(""))
    		setBorder(BorderFactory.createTitledBorder(title));
		
		// Base editing area
		add(createConceptArea(), BorderLayout.NORTH);
		
		// Attribute display area
		listPanel = new AttributeListPanel(this, 10);
		// Routes attribute-panel actions to actionPerformed, which marks the template modified.
		listPanel.addActionListener(this);
		add(listPanel, BorderLayout.CENTER);
		
		// Save and edit buttons
		add(createButtonPanel(), BorderLayout.SOUTH);
		
		// Runs last because it touches the fields, the attribute panel and the buttons that the
		// calls above create.
		clearTemplate();
	}
	
	/**
	 * Get the name of the current Template.
	 * @return name
	 */
	String getTemplateName() {
		return templateName;
	}
	
	/**
	 * Enable or disable the Template Builder.
	 * @param enable
	 */
	void enableModule(boolean enable) {
		// Enabling fills the concept combo with every namespace name and the update combo with
		// local names only; disabling empties both. In either case the editor is then reset.
		if (enable) {
			conceptspaces.setModel(new DefaultComboBoxModel<String>( TemplateKBUtils.getAllNamespaceNames()));
			updatespaces.setModel(new DefaultComboBoxModel<String>( TemplateKBUtils.getLocalNamespaceNames()));
		} else {
			conceptspaces.setModel(new DefaultComboBoxModel<String>());
			updatespaces.setModel(new DefaultComboBoxModel<String>());
		}
		clearTemplate();
	}
	
	/**
	 * Check if editing has unsaved data.
	 * @return boolean
	 */
	boolean hasUnsavedData() {
		// True when the base fields were changed or the attribute panel reports pending changes of
		// its own.
		if ( modified || (listPanel != null && listPanel.hasUnsavedData()))
			return true;
		
		return false;
	}
	
	/**
	 * Prompt for overrideing unsaved data.
	 * @return if okay to proceed
	 */
	boolean isOkayToOverwrite() {
		// Refuses while an attribute detail panel cannot close, then asks for confirmation only if
		// the base fields are modified. A "yes" clears modified, so a following check does not ask
		// again.
		if (listPanel != null && !listPanel.isOkayToClose()) {
			JOptionPane.showMessageDialog( this, "Unable to close with pending Attribute Detail panel.\nClose panel and retry.", TITLE, JOptionPane.ERROR_MESSAGE);
			return false;
		}
		
		if (modified) {
			if (JOptionPane.showConfirmDialog( this, "Modified data in Template definition. \nOkay to proceed without saving?", "Template Editor", JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION)
				return false;
			modified = false;
		}
		
		return true;
	}
	
	/**
	 * Get the current Entry Type.
	 * @return Entry Type
	 */
	String getTemplateType() {
		// Null when no type is selected, for example right after clearFields sets the index to -1.
		return (String) types.getSelectedItem();
	}
	
	/**
	 * Get the current Concept Namespace id.
	 * @return namespace id
	 */
	int getTemplateConceptNamespaceId() {
		// Looks up the id from the selected namespace name through TemplateKBUtils.
		return TemplateKBUtils.getNamespaceId((String)conceptspaces.getSelectedItem());
		
	}
	
	/**
	 * Get the current Update Namespace id.
	 * @return namespace id
	 */
	int getTemplateUpdateNamespaceId() {
		return TemplateKBUtils.getNamespaceId((String)updatespaces.getSelectedItem());
		
	}
	
    /**
     * Fired on field updates
     */
    public void actionPerformed(ActionEvent e) {
    	// Shared sink for field actions and attribute-panel actions; the combo listeners also call
    	// it directly after rebuilding the list, and the validator focus listener calls it with a
    	// null event.
    	modified = true;
		updateButtons();
    }
    
    /**
     * Load the specified Template into the editor.
     * @param name Template name
     * @return success
     */
	boolean loadTemplate(String name) {
		// A null or empty name counts as nothing to load and returns true without touching the
		// editor.
		if (name == null || name.equals(""))
			return true;
		
		if (!isOkayToOverwrite())
			return false;
		
		// A name that TemplateFileIO does not know starts a fresh Template under that name.
		Template tmplt = TemplateFileIO.getInstance().getTemplate(name);
		if (tmplt == null) {
			System.out.println("TemplateBuilder.initializing new Template: '" + name + "'");
			tmplt = new Template( name);
		}
			
		return loadTemplate(tmplt);
	}
	
    /**
     * Load the specified Template into the editor.
     * @param tmpl Template
     * @return success
     */
	private boolean loadTemplate( Template tmpl) {
		// Every call clears the editor first, so a failed load leaves an empty, disabled editor.
		System.out.println("TemplateBuilder.loading Template: '" + tmpl.getName() + "'");
		
		try {
			// Resets lastType and the last namespaces to "", so the selections below pass the
			// combo listeners without confirmation prompts.
			clearTemplate();
			listPanel.setTitle("Attributes");
			
			templateName = tmpl.getName();
			// An empty type marks a new entry. Its base fields are opened for input, but
			// clearFields then disables the validator and the attribute list again until a type
			// and both namespaces are chosen.
			if (tmpl.getType().equals("")) {
				// New Entry, need to setup attribute list
				enableFields();
				listPanel.load( new ArrayList<TemplateAttribute>(), tmpl);
				clearFields();
				saved = false;
			} else {
				desc.setText( tmpl.getDescription());
				// The order matters: the type listener sets lastType first, so the concept
				// listener's setConceptSubsets fills the subset list. The update namespace goes
				// last, and its listener is the one that finds all three combos chosen and builds
				// the attribute list.
				types.setSelectedItem(tmpl.getType());
				conceptspaces.setSelectedItem( tmpl.getConceptNamespace());
				updatespaces.setSelectedItem( tmpl.getUpdateNamespace());
				// Read after the concept namespace selection has filled the subset list, so a
				// stored subset name can be found in it.
				String subset = tmpl.getConceptSubset();
				if (subset.length() > 0)
					conceptsubsets.setSelectedItem(subset);
				else
					conceptsubsets.setSelectedIndex(tmpl.getType().equals(Template.CONCEPT_TYPE) ? 0 : -1);
				// Restores the stored Edit Only value, replacing the default that enableFields set
				// from the namespaces during the selections above.
				editonly.setSelected(tmpl.isEditonly());
				codeId.setSelected(tmpl.isCodeid());
				validator.setText(tmpl.getValidator());
				List < TemplateAttribute > list = tmpl.getAttributes();
				// Replaces the Name/Code/Id rows that initializeAttributeList built during the
				// selections with the stored attribute list.
				listPanel.load(list, tmpl);
				// A template with a type is treated as already stored, which enables Delete, Copy
				// and Publish.
				saved = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Clears whatever was half-loaded; the event with "" as new value tells listeners that
			// no template is open.
			clearTemplate();
    		JOptionPane.showMessageDialog( this, e.getMessage(), "Template Error", JOptionPane.ERROR_MESSAGE);
    		System.out.println( "TemplateBuilder.error loading template: '" + tmpl.getName() + "'");
    		firePropertyChange( TEMPLATE_PROPERTY, "", "");
    		return false;
		}
		
		// Kept as the snapshot that Reset reloads and Publish uses.
		template = tmpl;
		// Drops the modified flag that the combo and subset listeners set while the fields were
		// being filled.
		modified = false;
		updateButtons();
		firePropertyChange( TEMPLATE_PROPERTY, "", templateName);
		
		return true;
	}
	
    /**
     * Get the Template definition from the editing panels.
     * @return Template
     */
	private Template unloadTemplate() {
		// Builds a new Template from the current widget values; nothing is validated here.
		Template temp = new Template();
		
		temp.setName(templateName);
		temp.setConceptNamespace( (String) conceptspaces.getSelectedItem());
		String subset = (String) conceptsubsets.getSelectedItem();
		// Both no selection and the NONE entry are stored as an empty subset.
		if (subset == null || subset.equals(NONE))
			subset = "";
		temp.setConceptSubset( subset);
		temp.setUpdateNamespace( (String) updatespaces.getSelectedItem());
		temp.setDescription( desc.getText());
		temp.setType((String) types.getSelectedItem());
		temp.setEditonly(editonly.isSelected());
		temp.setCodeid(codeId.isSelected());
		temp.setValidator(validator.getText());
		temp.setAttributes( listPanel.unload());
		
		return temp;	
    }
    
    /**
     * Get the Template definition from the editing panels.
     * Validate entry and notify if errors.
     * @return Template definition
     */
    private Template getValidTemplate() {
		// validate() returns null when the template is acceptable and an error message otherwise.
		// On error the message is shown and null is returned, so callers stop.
		Template tmplt = unloadTemplate();
		String err;
		if ((err = tmplt.validate()) != null) {
    		JOptionPane.showMessageDialog( this, err, "Template Error", JOptionPane.ERROR_MESSAGE);
			return null;
		}
		
		return tmplt;
    }
	
	// Permitted Entry Types
	private String[] typeList = { Template.CONCEPT_TYPE, Template.TERM_TYPE };
    
	// Attribute object arrays for each Attribute category
    AttributeObject[] mainAttributeArray;
    /**
     * The concept arrays hold qualifier types of the concept namespace and the update arrays those
     * of the update namespace. fetchAttributeLists refills all of them each time the attribute
     * list is rebuilt.
     */
    AttributeObject[] conceptPropQualArray;
    AttributeObject[] updatePropQualArray;
    AttributeObject[] conceptAssnQualArray;
    AttributeObject[] updateAssnQualArray;
    /**
     * Defining role types of the update namespace, plus those of its linked namespace for Ontylog
     * extensions; empty for every other setup.
     */
    AttributeObject[] updateRoleArray;
 
    // Action buttons
	JButton saveButton;
    JButton clearButton;
    JButton resetButton;
    JButton deleteButton;
    JButton copyButton;
    JButton publishButton;
    
    /**
     * Create the UI panel used for editing the Template base data.
     * @return panel
     */
	private JPanel createConceptArea() {
		// Grid rows: 0 description, 1 type with Code/Id, 2 concept namespace, 3 subset, 4 update
		// namespace with Edit Only, 6 validator.
		GridBagLayout gb = new GridBagLayout();
		GridBagConstraints gc = new GridBagConstraints();
		JPanel panel = new JPanel( gb);
		panel.setBorder(BorderFactory.createTitledBorder(" Base Information "));
		
		// Description
		gc.anchor = GridBagConstraints.EAST;
		gc.fill = GridBagConstraints.HORIZONTAL;
		gc.gridheight = 1;
		gc.gridwidth = 1;
		gc.gridy = 0;
		gc.gridx = 0;
		gc.weighty = 0;
		gc.weightx = 0;
		// These insets apply to every cell: 10 pixels left and right, 5 pixels below.
		gc.insets = new Insets(0,10,5,10);
		panel.add( new JLabel( "Description:", JLabel.RIGHT), gc);
		gc.gridx++;
		desc = new MyTextField();
		desc.addActionListener(this);
		// The description spans columns 1 and 2, under the type combo and the Code/Id box.
		gc.gridwidth = 2;
		panel.add( desc, gc);
		
		// Entry Type
		gc.gridy++;
		gc.gridx = 0;
		gc.gridwidth = 1;
		panel.add(new JLabel( "Template Type:", JLabel.RIGHT), gc);
		gc.gridx++;
		types = new JComboBox<String>( typeList);
		types.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// A null selection comes from clearFields or from emptying the model; the list is
				// disabled and the last type forgotten, so the next choice is taken without a
				// prompt.
				String type = (String) types.getSelectedItem();
				if (type == null) {
					listPanel.setEnabled(false);
					lastType = "";
					return;
				}
				// Closes the drop-down before any confirmation dialog can appear.
				types.hidePopup();
				// setSelectedItem fires this listener even for the same value; the check stops
				// reselections and the reverts made below.
				if (type.equals(lastType))
					return;
				
				// Asks only when a type was already accepted. Declining selects the old type
				// again, and that re-entry stops at the equality check because lastType still
				// holds it.
				if (!lastType.equals("")
						&&  JOptionPane.showConfirmDialog( TemplateBuilder.this, "Changing Template Type will delete all existing attributes.\nAre you sure you want to proceed?", TITLE, JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
					types.setSelectedItem(lastType);
					return;
				}
				lastType = type;
				// The subset list depends on the type, so it is refreshed before the attribute
				// list.
				setConceptSubsets();
				// The list is rebuilt only after type, concept namespace and update namespace all
				// have a selection.
				if (!isReadyToEnable())
					return;
				
				if (initializeAttributeList()) {
					// Marks the template modified and refreshes the buttons; enableFields then
					// sets the Edit Only defaults from the accepted namespaces.
					TemplateBuilder.this.actionPerformed(e);
					enableFields();
				} else {
					types.setSelectedItem(lastType);
					return;
				}
			}
		});
		panel.add( types, gc);
		
		// Request/Show Code and Id
		gc.gridx++;
		gc.weightx = 0;
		codeId = new JCheckBox(" Request/Show Code and Id");
		codeId.addActionListener( new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Does nothing until all three combos have a selection; Code and Id rows are added
				// or removed only while the attribute list is enabled, and the change always marks
				// the template modified.
				if (!isReadyToEnable())
					return;
				if (listPanel.isEnabled())
					addOrDeleteCodeAndId( codeId.isSelected(), lastConceptSpace);
				modified = true;
				updateButtons();
			}
		});
		panel.add( codeId, gc);
		
		// Concept/Term Namespace
		gc.gridx = 0;
		gc.gridy++;
		gc.weightx = 0;
		panel.add(new JLabel( "Concept/Term Namespace:", JLabel.RIGHT), gc);
		gc.gridx++;
		gc.weightx = 1;
		conceptspaces = new JComboBox<String>();
		// The 15-character prototype fixes the preferred width, so long namespace names do not
		// widen the column.
		conceptspaces.setPrototypeDisplayValue("XXXXXXXXXXXXXXX");
		conceptspaces.addActionListener( new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Same null handling and reselection check as the type listener.
				String space = (String) conceptspaces.getSelectedItem();
				if (space == null) {
					listPanel.setEnabled(false);
					lastConceptSpace = "";
					return;
				}
				conceptspaces.hidePopup();
				if (space.equals(lastConceptSpace))
					return;
				
				// An extension or Ontylog update namespace needs the same concept namespace. On
				// rejection the combo goes back to lastConceptSpace, and that re-entry stops at
				// the equality check.
				if (TemplateKBUtils.isExtensionNamespace((String) updatespaces.getSelectedItem()) && !space.equals((String) updatespaces.getSelectedItem())) {
				    JOptionPane.showMessageDialog( TemplateBuilder.this, "Improper Concept Namespace for Extension Update Namespace. Namespaces must be the same.", TITLE, JOptionPane.ERROR_MESSAGE);
					conceptspaces.setSelectedItem(lastConceptSpace);
					return;
				}
				if (TemplateKBUtils.isOntylogNamespace((String) updatespaces.getSelectedItem()) && !space.equals((String) updatespaces.getSelectedItem())) {
					JOptionPane.showMessageDialog( TemplateBuilder.this, "Improper Concept Namespace for Ontylog Update Namespace. Namespaces must be the same.", TITLE, JOptionPane.ERROR_MESSAGE);
					conceptspaces.setSelectedItem(lastConceptSpace);
					return;
				}
				if (!lastConceptSpace.equals("")
						&&  JOptionPane.showConfirmDialog( TemplateBuilder.this, "Changing Concept/Term Namespace will delete all existing attributes.\nAre you sure you want to proceed?", TITLE, JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
					conceptspaces.setSelectedItem(lastConceptSpace);
					return;
				}
				lastConceptSpace = space;
				// The subset choices come from the concept namespace, so they are refreshed here
				// but not in the update namespace listener.
				setConceptSubsets();
				if (!isReadyToEnable())
					return;
				
				if (initializeAttributeList()) {
					TemplateBuilder.this.actionPerformed(e);
					enableFields();
				} else {
					conceptspaces.setSelectedItem(lastConceptSpace);
					return;
				}
			}
		});
		panel.add( conceptspaces, gc);
		
		// Concept Namespace Subset
		gc.gridx = 0;
		gc.gridy++;
		gc.weightx = 0;
		panel.add(new JLabel( "Concept Subset:", JLabel.RIGHT), gc);
		gc.gridx++;
		gc.weightx = 1;
		conceptsubsets = new JComboBox<String>();
		conceptsubsets.setPrototypeDisplayValue("XXXXXXXXXXXXXXX");
		conceptsubsets.addActionListener( new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Any selection change marks the template modified, including programmatic ones
				// from setConceptSubsets and clearFields; loadTemplate clears the flag afterwards.
				modified = true;
				updateButtons();
			}
		});
		panel.add( conceptsubsets, gc);
			
		// Update Namespace
		gc.gridx = 0;
		gc.gridy++;
		gc.weightx = 0;
		panel.add(new JLabel( "Update Namespace:", JLabel.RIGHT), gc);
		gc.gridx++;
		gc.weightx = 1;
		updatespaces = new JComboBox<String>();
		updatespaces.setPrototypeDisplayValue("XXXXXXXXXXXXXXX");
		updatespaces.addActionListener( new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				String update = (String) updatespaces.getSelectedItem();
				if (update == null) {
					listPanel.setEnabled(false);
					lastUpdateSpace = "";
					return;
				}
				updatespaces.hidePopup();
				if (update.equals(lastUpdateSpace))
					return;
				
				// Three checks in order: an extension must equal the concept namespace, the
				// namespace must be local, and an Ontylog namespace must equal the concept
				// namespace. Each rejection reverts to lastUpdateSpace.
				if (TemplateKBUtils.isExtensionNamespace(update) && !update.equals((String) conceptspaces.getSelectedItem())) {
					JOptionPane.showMessageDialog( TemplateBuilder.this, "If Update Namespace is an Extension, it must be the same as Concept Namespace.", TITLE, JOptionPane.ERROR_MESSAGE);
					updatespaces.setSelectedItem(lastUpdateSpace);
					return;
				}
				
				if (!TemplateKBUtils.isLocalNamespace(update)) {
					JOptionPane.showMessageDialog( TemplateBuilder.this, "Update Namespace must be Local.", TITLE, JOptionPane.ERROR_MESSAGE);
					updatespaces.setSelectedItem(lastUpdateSpace);
					return;
				}
				
				if (TemplateKBUtils.isOntylogNamespace(update) && !update.equals((String) conceptspaces.getSelectedItem())) {
					JOptionPane.showMessageDialog( TemplateBuilder.this, "If Update Namespace is Ontylog, it must be the same as Concept Namespace.", TITLE, JOptionPane.ERROR_MESSAGE);
					updatespaces.setSelectedItem(lastUpdateSpace);
					return;
				}
				if (!lastUpdateSpace.equals("")
						&&  JOptionPane.showConfirmDialog( TemplateBuilder.this, "Changing Update Namespace will delete all existing attributes.\nAre you sure you want to proceed?", TITLE, JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
					updatespaces.setSelectedItem(lastUpdateSpace);
					return;
				}
				// Set before the readiness check, so willBeEditOnly and enableFields see the new
				// update namespace.
				lastUpdateSpace = update;
				
				if (!isReadyToEnable())
					return;
				
				if (initializeAttributeList()) {
					TemplateBuilder.this.actionPerformed(e);
					enableFields();
				} else {
					updatespaces.setSelectedItem( lastUpdateSpace);
					return;
				}
			}
		});
		panel.add( updatespaces, gc);
		
		// Edit Only
		gc.gridx++;
		gc.weightx = 0;
		editonly = new JCheckBox(" Edit Only");
		editonly.addActionListener( new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (!isReadyToEnable())
					return;
				
				modified = true;
				// For concept templates, the subset can be chosen, starting at NONE, only while
				// Edit Only is checked; unchecking clears and locks it.
				if ((String) conceptspaces.getSelectedItem() != null) {
					if (lastType.equals(Template.CONCEPT_TYPE)) {
						if (editonly.isSelected()) {
							conceptsubsets.setSelectedIndex(0);
							conceptsubsets.setEnabled(true);
						} else {
							conceptsubsets.setEnabled(false);
							conceptsubsets.setSelectedIndex(-1);
						}
					}
					
					// Set the Name, Code and Id attributes to match 'Edit Only'
					TemplateAttribute attr = listPanel.getAttribute(0);	// Name
					attr.setDisplayonly(editonly.isSelected());
					if (codeId.isSelected()) {
						// Code (row 1) and Id (row 2) follow the same rule, and they are required
						// only while they are editable.
						attr = listPanel.getAttribute(1);	// Code
						attr.setDisplayonly(editonly.isSelected());
						attr.setRequired(!editonly.isSelected());
						attr = listPanel.getAttribute(2);	// Id
						attr.setDisplayonly(editonly.isSelected());
						attr.setRequired(!editonly.isSelected());
					}
					// Redraws the list so the changed flags show.
					listPanel.refreshAttributes();
				}
				updateButtons();
			}
		});
		panel.add( editonly, gc);
		
		// Validator Class
		gc.gridy++;
		gc.gridx = 0;
		gc.weightx = 0;
		gc.gridy++;
		gc.gridx = 0;
		panel.add(new JLabel( " Validator Class:", JLabel.RIGHT), gc);
		gc.gridx++;
		gc.gridwidth = 2;
		validator = new MyTextField();
		validator.addActionListener(this);
		// A permanent focus loss sends a null event to the builder's actionPerformed, which marks
		// the template modified even if the text did not change. Temporary losses, such as
		// switching windows, are ignored.
		validator.addFocusListener( new FocusListener() {
		    public void focusGained(FocusEvent e) {
		    }
		    public void focusLost(FocusEvent e) {
		        if ( e.isTemporary())
		            return;
		        actionPerformed(null);
		    }
		});
		panel.add( validator, gc);
		
		return panel;
	}
	
	/**
	 * Check if main inputs are complete.
	 * @return boolean
	 */
	private boolean isReadyToEnable() {
		// Only type and both namespaces are needed; description, subset and validator may stay
		// empty.
		if (types.getSelectedIndex() < 0 || conceptspaces.getSelectedIndex() < 0 || updatespaces.getSelectedIndex() < 0)
			return false;
		
		return true;
	}
	
	/**
	 * Load attributes based on current primary settings.
	 * @return success
	 */
	private boolean initializeAttributeList() {
		try {
			// Cleared first, so a failed rebuild leaves an empty list rather than rows from the
			// old namespaces.
			listPanel.clear();
			String cspace = (String) conceptspaces.getSelectedItem();
			// Throws on any query failure. Array fields assigned before the failure keep their new
			// values.
			fetchAttributeLists();
			// A null argument makes getAttributeList return the main list of attribute types the
			// user can choose from.
			listPanel.loadAttributeTypes( getAttributeList(null));
			
			// Rows 0–2 are fixed: Name always, and Code and Id only when Code/Id is checked; the
			// Edit Only listener and addOrDeleteCodeAndId rely on these positions.
			insertNameAttribute( 0, cspace);
			if (codeId.isSelected()) {
				insertCodeAttribute( 1, cspace);
				insertIdAttribute( 2, cspace);
			}
		} catch (Exception ce) {
			ce.printStackTrace();
	    	JOptionPane.showMessageDialog( this, "Error loading Attribute data.", "Template Error", JOptionPane.ERROR_MESSAGE);
	    	return false;
		}
		
		return true;
	}
	
	/**
	 * Add of delete the 'Code' and 'Id' attributes.
	 * @param option add or delete
	 * @param space Concept Namespace name
	 */
	private void addOrDeleteCodeAndId( boolean option, String space) {
		// Inserted rows follow willBeEditOnly. A user-checked Edit Only then makes them
		// display-only and not required, matching the Name row.
		if (option) {
			insertCodeAttribute( 1, space);
			insertIdAttribute( 2, space);
			// A user-selected 'Edit Only' makes code and id display only, as for the name.
			if (editonly.isSelected()) {
				for (int row = 1; row <= 2; row++) {
					TemplateAttribute attr = listPanel.getAttribute(row);
					attr.setDisplayonly(true);
					attr.setRequired(false);
				}
				listPanel.refreshAttributes();
			}
		} else {
			// Deletes Id before Code. With rows [Name, Code, Id], deleting row 1 first would shift
			// Id into row 1, and deleting row 2 would then hit the wrong row.
			listPanel.deleteAttribute(2);
			listPanel.deleteAttribute(1);
		}
	}
	
	/**
	 * Add the 'Concept Name' or 'Term Name' attribute.
	 * @param row insert location
	 * @param space Concept Namespace
	 */
	private void insertNameAttribute( int row, String space) {
		String type = (String) types.getSelectedItem();
		// A concept template gets "Concept Name"; any other type gets "Term Name".
		String name = type.equals(Template.CONCEPT_TYPE) ? 
				"Concept Name" : "Term Name";
		DTSObject obj = getDummyObject( name, TemplateKBUtils.getNamespaceId(space));
		TemplateAttribute attr = new TemplateAttribute(name, AttributeObject.NAME_TYPE, obj, template);
		// Name is always required, and it is display-only when the namespaces differ.
		attr.setRequired( true);
		attr.setDisplayonly( willBeEditOnly());
		listPanel.insertAttribute( attr, row);
	}
	
	/**
	 * Add the 'Concept Code' or 'Term Code' attribute.
	 * @param row insert location
	 * @param space Concept Namespace
	 */
	private void insertCodeAttribute( int row, String space) {
		String type = (String) types.getSelectedItem();
		String name = type.equals(Template.CONCEPT_TYPE) ? 
				"Concept Code" : "Term Code";
		DTSObject obj = getDummyObject( name, TemplateKBUtils.getNamespaceId(space));
		TemplateAttribute attr = new TemplateAttribute(name, AttributeObject.CODE_TYPE, obj, template);
		// Code is either display-only (differing namespaces) or required (same namespace), never
		// both.
		if (willBeEditOnly())
			attr.setDisplayonly( true);
		else
			attr.setRequired( true);
		listPanel.insertAttribute( attr, row);
	}
	
	/**
	 * Add the 'Concept Id' or 'Term Id' attribute.
	 * @param row insert location
	 * @param space Concept Namespace
	 */
	private void insertIdAttribute( int row, String space) {
		String type = (String) types.getSelectedItem();
		String name = type.equals(Template.CONCEPT_TYPE) ? 
				"Concept Id" : "Term Id";
		DTSObject obj = getDummyObject( name, TemplateKBUtils.getNamespaceId(space));
		TemplateAttribute attr = new TemplateAttribute(name, AttributeObject.ID_TYPE, obj, template);
		// Same rule as the Code row: display-only when the namespaces differ, required otherwise.
		if (willBeEditOnly())
			attr.setDisplayonly( true);
		else
			attr.setRequired( true);
		listPanel.insertAttribute( attr, row);
	}
	
	/**
	 * Check if the Entry will be 'edit only' based on namespace settings.
	 * @return edit only
	 */
	private boolean willBeEditOnly() {
		// Uses the last accepted namespaces, not the combos. For example, concept "A" with update
		// "B" gives true, and "A" with "A" gives false.
		return !lastConceptSpace.equals(lastUpdateSpace);
	}
	
	/**
	 * Get the Attribute object array for the given Attribute. 
	 * 
	 * @param attr
	 * @return array
	 */
	AttributeObject[] getAttributeList( TemplateAttribute attr) {
		// With no attribute, returns the main list of attribute types.
		if (attr == null)
			return mainAttributeArray;
		
		int type = attr.getType();
		// Properties and associations get the qualifier list of the namespace their type object
		// belongs to, as decided by isConceptAttribute.
		if (type == AttributeObject.PROPERTY_TYPE) {
			// property
			if (isConceptAttribute(attr))
				return conceptPropQualArray;
			else
				return updatePropQualArray;
		} else if (type == AttributeObject.ASSOCIATION_TYPE || type == AttributeObject.INV_ASSOCIATION_TYPE) {
			// association or inverse association
			if (isConceptAttribute(attr))
				return conceptAssnQualArray;
			else
				return updateAssnQualArray;
		} else if (type == AttributeObject.DEFINING_ROLE_TYPE || type == AttributeObject.ROLE_TYPE) {
			// role values get the single role qualifier
			AttributeObject[] list = new AttributeObject[1];
			list[0] = getDummyRoleQualifierObject( getTemplateUpdateNamespaceId());
			return list;			
		} else if (type == AttributeObject.ROLE_GROUP_TYPE) {
			// Role groups get the role types collected by fetchAttributeLists; any other type gets
			// an empty array.
			return updateRoleArray;
		}
		
		return new AttributeObject[0];
	}
	
	/**
	 * Check if the given Attribute is associated with the result or update Namespace. 
	 * 
	 * @param attr
	 * @return if result
	 */
	private boolean isConceptAttribute( TemplateAttribute attr) {
		// True when the type object comes from a namespace other than the update namespace. For
		// example, with update namespace id 20, an object in namespace 10 counts as a concept
		// attribute.
		if (attr.getTypeObject().getNamespaceId() != getTemplateUpdateNamespaceId())
		return true;
		else
		return false;
	}
	
	/**
	 * Create a dummy Attribute object for field only role qualifiers.
	 * 
	 * @param id namespace id
	 * @return object
	 */
	private AttributeObject getDummyRoleQualifierObject( int id) {
		// A Kind built locally, named after the role modifier type and set in the given namespace;
		// it is not fetched from the server.
		return new AttributeObject(
				AttributeObject.getNameForType(AttributeObject.ROLE_MODIFIER_TYPE),
				new Kind(AttributeObject.getNameForType(AttributeObject.ROLE_MODIFIER_TYPE),0,"", id, false),
				AttributeObject.ROLE_MODIFIER_TYPE);
	}
	
	/**
	 * Load source data for each Attribute category. 
	 */
	private void fetchAttributeLists() throws Exception {
		DTSQuery queryMgr = DTSAppManager.getQuery();
		String type = (String) types.getSelectedItem();
		String cspace = (String) conceptspaces.getSelectedItem();
		String uspace = (String) updatespaces.getSelectedItem();
		int idx = 0;
        DTSObject[] synonymTypes;
		DTSPropertyType[] conceptPropertyTypes;
        AssociationType[] conceptAssociationTypes;
		DTSObject[] synonymTypes1;
		DTSObject[] conceptPropertyTypes1;
		DTSObject[] conceptAssociationTypes1;
		DTSObject[] linkedRoleTypes = new DTSObject[0];
		DTSObject[] roleTypes = new DTSObject[0];
		// The update namespace is looked up as an object because its namespace type and linked
		// namespace id are needed below.
		int cid = TemplateKBUtils.getNamespaceId( cspace);
		Namespace space = TemplateKBUtils.getNamespaceByName( uspace);
		int uid = space.getId();
		NamespaceType nstype = space.getNamespaceType();
		boolean isConcept = type.equals(Template.CONCEPT_TYPE);
		// Ontylog handling applies only to concept templates whose update namespace is Ontylog or
		// an Ontylog extension.
		boolean isOntylog = isConcept && ( nstype.equals(NamespaceType.ONTYLOG) || nstype.equals(NamespaceType.ONTYLOG_EXTENSION));
		
		if ( isConcept ) {
			synonymTypes = queryMgr.getAssociationQuery().getSynonymTypes(cid);
			conceptPropertyTypes = queryMgr.getSearchQuery().getConceptPropertyTypes(cid);
	        conceptAssociationTypes = queryMgr.getAssociationQuery().getConceptAssociationTypes(cid);
	        // When both namespaces are the same, the second set stays empty, so each type appears
	        // only once.
	        if (cid != uid) {
	        	synonymTypes1 = queryMgr.getAssociationQuery().getSynonymTypes(uid);
	    		conceptPropertyTypes1 = queryMgr.getSearchQuery().getConceptPropertyTypes(uid);
	            conceptAssociationTypes1 = queryMgr.getAssociationQuery().getConceptAssociationTypes(uid);
	        } else {
	            synonymTypes1 = new DTSObject[0];
	            conceptPropertyTypes1 = new DTSObject[0];
	            conceptAssociationTypes1 = new DTSObject[0];
	        }
	        if ( isOntylog ) {
				roleTypes = queryMgr.getOntylogConceptQuery().getRoleTypes( uid);
				if (nstype.equals(NamespaceType.ONTYLOG_EXTENSION))
					linkedRoleTypes = queryMgr.getOntylogConceptQuery().getRoleTypes( space.getLinkedNamespaceId());
	        }
		} else {
			// Term templates get no synonym types and no role types.
			synonymTypes = new DTSObject[0];
			conceptPropertyTypes = queryMgr.getTermSearchQuery().getTermPropertyTypes(cid);
	        conceptAssociationTypes = queryMgr.getAssociationQuery().getTermAssociationTypes(cid);
	        if (cid != uid) {
	            synonymTypes1 = new DTSObject[0];
	        	conceptPropertyTypes1 = queryMgr.getTermSearchQuery().getTermPropertyTypes(uid);
	            conceptAssociationTypes1 = queryMgr.getAssociationQuery().getTermAssociationTypes(uid);
	        } else {
	            synonymTypes1 = new DTSObject[0];
	            conceptPropertyTypes1 = new DTSObject[0];
	            conceptAssociationTypes1 = new DTSObject[0];
	        }
		}
		
		// Size: 4 fixed Ontylog entries, plus every count, with associations counted twice for the
		// forward and inverse entries. For example, an Ontylog setup with one namespace, 2
		// synonyms, 3 properties, 1 association and 2 roles gives 4+2+3+2+2 = 13.
		AttributeObject[] attrs = new AttributeObject[( isOntylog ? 4 : 0)
                + synonymTypes.length
                + conceptPropertyTypes.length
                + (conceptAssociationTypes.length * 2)
                + roleTypes.length
				+ linkedRoleTypes.length
                + synonymTypes1.length
                + conceptPropertyTypes1.length
                + (conceptAssociationTypes1.length * 2)];
		// The first three fixed Ontylog entries: type codes with dummy objects in the concept
		// namespace. The fourth comes just before the role types.
		if ( isOntylog ) {
			attrs[idx++] = new AttributeObject(
					AttributeObject.getNameForType(8192),
					getDummyObject( AttributeObject.getNameForType(8192), cid),
					8192); 
			attrs[idx++] = new AttributeObject(
					AttributeObject.getNameForType(4096),
					getDummyObject( AttributeObject.getNameForType(4096), cid),
					4096); 
			attrs[idx++] = new AttributeObject(
					AttributeObject.getNameForType(2048),
					getDummyObject( AttributeObject.getNameForType(2048), cid),
					2048); 
		}
		// Each group is sorted by name before it is added. The main order is: fixed entries,
		// synonyms, properties, associations each followed by its inverse, then the last fixed
		// entry and the role types; concept namespace types come before update namespace types in
		// each group.
		ObjComparator comp = new ObjComparator();
		Arrays.sort( synonymTypes, comp);
		for (int i = 0; i < synonymTypes.length; i++) {
			attrs[idx++] = new AttributeObject(
					QualifiedObject.getNameForObject(synonymTypes[i]),
					synonymTypes[i],
					8); 
			
		}
		Arrays.sort( synonymTypes1, comp);
		for (int i = 0; i < synonymTypes1.length; i++) {
			attrs[idx++] = new AttributeObject(
					QualifiedObject.getNameForObject(synonymTypes1[i]),
					synonymTypes1[i],
					8); 
			
		}
		Arrays.sort( conceptPropertyTypes, comp);
		for (int i = 0; i < conceptPropertyTypes.length; i++) {
			attrs[idx++] = new AttributeObject(
					QualifiedObject.getNameForObject((DTSObject) conceptPropertyTypes[i]),
					(DTSObject) conceptPropertyTypes[i],
					16); 
		}
		Arrays.sort( conceptPropertyTypes1, comp);
		for (int i = 0; i < conceptPropertyTypes1.length; i++) {
			attrs[idx++] = new AttributeObject(
					QualifiedObject.getNameForObject(conceptPropertyTypes1[i]),
					conceptPropertyTypes1[i],
					16); 
		}
		Arrays.sort( conceptAssociationTypes, comp);
		for (int i = 0; i < conceptAssociationTypes.length; i++) {
			attrs[idx++] = new AttributeObject(
					QualifiedObject.getNameForObject((DTSObject) conceptAssociationTypes[i]),
					(DTSObject) conceptAssociationTypes[i],
					32); 
			// The inverse entry reuses the same association object, with INVERSE_PREFIX on its
			// display name and its own type code.
			attrs[idx++] = new AttributeObject(
					QualifiedObject.INVERSE_PREFIX + QualifiedObject.getNameForObject((DTSObject) conceptAssociationTypes[i]),
					(DTSObject) conceptAssociationTypes[i],
					64); 
		}
		Arrays.sort( conceptAssociationTypes1, comp);
		for (int i = 0; i < conceptAssociationTypes1.length; i++) {
			attrs[idx++] = new AttributeObject(
					QualifiedObject.getNameForObject(conceptAssociationTypes1[i]),
					conceptAssociationTypes1[i],
					32); 
			attrs[idx++] = new AttributeObject(
					QualifiedObject.INVERSE_PREFIX + QualifiedObject.getNameForObject(conceptAssociationTypes1[i]),
					conceptAssociationTypes1[i],
					64); 
		}
		if ( isOntylog ) {
			attrs[idx++] = new AttributeObject(
					AttributeObject.getNameForType(32768),
					getDummyObject( AttributeObject.getNameForType(32768), cid),
					32768); 
			// The role entries are shared objects: the same AttributeObjects go into the main list
			// and into updateRoleArray.
			AttributeObject[] rattrs = new AttributeObject[roleTypes.length + linkedRoleTypes.length];
			Arrays.sort( roleTypes, comp);
			for (int i = 0; i < roleTypes.length; i++) {
				attrs[idx++] = new AttributeObject(
						QualifiedObject.DEFINING_PREFIX + QualifiedObject.getNameForObject(roleTypes[i]),
						roleTypes[i],
						1024); 
				rattrs[i] = attrs[idx-1];
			}
			Arrays.sort( linkedRoleTypes, comp);
			for (int i = 0; i < linkedRoleTypes.length; i++) {
				attrs[idx++] = new AttributeObject(
						QualifiedObject.DEFINING_PREFIX + QualifiedObject.getNameForObject(linkedRoleTypes[i]),
						linkedRoleTypes[i],
						1024);
				// Linked role types fill rattrs after the update namespace's own role types.
				rattrs[roleTypes.length + i] = attrs[idx-1];
			}
			updateRoleArray = rattrs;
		} else {
			updateRoleArray = new AttributeObject[0];
		}
		mainAttributeArray = attrs;
		
		// Qualifier lists are fetched for both namespaces even when they are the same, so the
		// concept and update arrays then hold the same types.
		QualifierType[] conceptPropertyQualifierTypes;
		if (isConcept)
			conceptPropertyQualifierTypes = queryMgr.getSearchQuery().getConceptPropertyQualifierTypes(cid);
		else
			conceptPropertyQualifierTypes = queryMgr.getTermSearchQuery().getTermPropertyQualifierTypes(cid);
		AttributeObject[] quals = new AttributeObject[conceptPropertyQualifierTypes.length] ;
		Arrays.sort( conceptPropertyQualifierTypes, comp);
		for (int i = 0; i < conceptPropertyQualifierTypes.length; i++) {
			quals[i] = new AttributeObject(
					QualifiedObject.getNameForObject((DTSObject) conceptPropertyQualifierTypes[i]),
					(DTSObject) conceptPropertyQualifierTypes[i],
					128); 
		}
		conceptPropQualArray = quals;

		QualifierType[] conceptPropertyQualifierTypes1;
		if (isConcept)
			conceptPropertyQualifierTypes1 = queryMgr.getSearchQuery().getConceptPropertyQualifierTypes(uid);
		else
			conceptPropertyQualifierTypes1 = queryMgr.getTermSearchQuery().getTermPropertyQualifierTypes(uid);
		quals = new AttributeObject[conceptPropertyQualifierTypes1.length] ;
		Arrays.sort( conceptPropertyQualifierTypes1, comp);
		for (int i = 0; i < conceptPropertyQualifierTypes1.length; i++) {
			quals[i] = new AttributeObject(
					QualifiedObject.getNameForObject((DTSObject) conceptPropertyQualifierTypes1[i]),
					(DTSObject) conceptPropertyQualifierTypes1[i],
					128); 
		}
		updatePropQualArray = quals;
		
		QualifierType[] conceptAssociationQualifierTypes;
		if (isConcept)
			conceptAssociationQualifierTypes = queryMgr.getAssociationQuery().getConceptAssociationQualifierTypes(cid);
		else
			conceptAssociationQualifierTypes = queryMgr.getAssociationQuery().getTermAssociationQualifierTypes(cid);
		quals = new AttributeObject[conceptAssociationQualifierTypes.length] ;
		Arrays.sort( conceptAssociationQualifierTypes, comp);
		for (int i = 0; i < conceptAssociationQualifierTypes.length; i++) {
			quals[i] = new AttributeObject(
					QualifiedObject.getNameForObject((DTSObject) conceptAssociationQualifierTypes[i]),
					(DTSObject) conceptAssociationQualifierTypes[i],
					256); 
		}
		conceptAssnQualArray = quals;
		
		QualifierType[] conceptAssociationQualifierTypes1;
		if (isConcept)
			conceptAssociationQualifierTypes1 = queryMgr.getAssociationQuery().getConceptAssociationQualifierTypes(uid);
		else
			conceptAssociationQualifierTypes1 = queryMgr.getAssociationQuery().getTermAssociationQualifierTypes(uid);
		quals = new AttributeObject[conceptAssociationQualifierTypes1.length] ;
		Arrays.sort( conceptAssociationQualifierTypes1, comp);
		for (int i = 0; i < conceptAssociationQualifierTypes1.length; i++) {
			quals[i] = new AttributeObject(
					QualifiedObject.getNameForObject((DTSObject) conceptAssociationQualifierTypes1[i]),
					(DTSObject) conceptAssociationQualifierTypes1[i],
					256); 
		}
		updateAssnQualArray = quals;
	}
    
	/**
	 * Dummy Kind object needed for core Attribute types.
	 */
	private DTSObject getDummyObject( String name, int id) {
		// A placeholder object carrying only a name and a namespace id, so core attributes such as
		// Name or Code can be built without a server object.
		return new Kind(name,0,"", id, false);
	}
	
    /**
     * Set available subset names on Concept Namespace selection. 
     */
	private void setConceptSubsets() {
		String space = (String) conceptspaces.getSelectedItem();
		// Depends on lastType, so the type listener must have accepted a type first.
		if (lastType.equals(Template.CONCEPT_TYPE) && space != null) {
			int id = TemplateKBUtils.getNamespaceId(space);
			String[] names = TemplateKBUtils.getSubsetNames(id);
			// Prepends NONE to the subset names; for example ["S1","S2"] becomes [NONE,"S1","S2"],
			// with NONE selected.
			String[] results = new String[names.length + 1];
			results[0] = NONE;
			for (int i=0; i<names.length; i++)
				results[i+1] = names[i];
			conceptsubsets.removeAllItems();
			conceptsubsets.setModel( new DefaultComboBoxModel<String>( results));
			conceptsubsets.setSelectedIndex(0);
			// The subset can be chosen only while Edit Only is checked.
			conceptsubsets.setEnabled(editonly.isSelected());
		} else {
			conceptsubsets.removeAllItems();
			conceptsubsets.setEnabled(false);
		}
	}
    
    /**
     * Create the button panel.
     */
    private JPanel createButtonPanel() {
        // Every button starts disabled; updateButtons enables them later.
        JPanel buttons = new JPanel();
        
        saveButton = new JButton("Save");
        saveButton.setEnabled(false);
        saveButton.addActionListener( new ActionListener(){
            public void actionPerformed(ActionEvent e){
                // Validates and writes the template; on success the saved copy becomes the
                // snapshot for Reset and Publish.
                Template tmplt = saveTemplate();
                if (tmplt != null) {
	        		clearEditing();
            		templateName = tmplt.getName();
            		template = tmplt;
	        		modified = false;
	        		saved = true;
	        		updateButtons();
                }
            }
        });
        
        clearButton = new JButton("Clear");
        clearButton.setEnabled(false);
        clearButton.addActionListener( new ActionListener(){
            public void actionPerformed(ActionEvent e){
            	clearEditing();
	    		clearFields();
	    		// A stored template counts as modified after clearing, because its fields no
	    		// longer match the file, so Reset becomes available. An unsaved one does not.
	    		modified = saved;
	    		updateButtons();
            }
        });
        
        resetButton = new JButton("Reset");
        resetButton.setEnabled(false);
        resetButton.addActionListener( new ActionListener(){
            public void actionPerformed(ActionEvent e){
        		clearEditing();
        		// Reloads the snapshot from the last load or save, dropping all edits.
        		loadTemplate( template);
            }
        });
        
        deleteButton = new JButton("Delete");
        deleteButton.setEnabled(false);
        deleteButton.addActionListener( new ActionListener(){
            public void actionPerformed(ActionEvent e){
                clearEditing();
                // Only a stored template is confirmed and removed from file; an unsaved one is
                // simply cleared.
                if (saved) {
                	if (JOptionPane.showConfirmDialog( TemplateBuilder.this, "Are you sure you want to delete Template '" + templateName + "'?", TITLE, JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION)
                		return;
                	
                	deleteTemplate();
                }
            	clearTemplate();
        		// A null new value tells listeners that no template is open.
        		firePropertyChange( TEMPLATE_PROPERTY, null, null);
            }
        });
    
        copyButton = new JButton("Copy");
        copyButton.setEnabled(false);
        copyButton.addActionListener( new ActionListener(){
            public void actionPerformed(ActionEvent e){
        		clearEditing();
				Template tmplt = getValidTemplate();				
				if (tmplt == null)
		    		return;
				
				// Offers to save first when the current template has edits or was never stored.
				if (modified || !saved){
					if ( JOptionPane.showConfirmDialog( TemplateBuilder.this, "Unsaved template data. Do you want to save before copying?", TITLE,
							JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
						saveTemplate( tmplt);
						// Builds a fresh Template, so the renaming below acts on a new object
						// rather than the one just passed to setTemplate.
						tmplt = getValidTemplate();
					}
				}
				
    			String newName = JOptionPane.showInputDialog( TemplateBuilder.this,
    					"Copy to Template: ", TITLE, JOptionPane.QUESTION_MESSAGE);
    			// Cancelling the dialog (null) or entering nothing ends the copy.
    			if (newName == null || newName.equals(""))
    				return;

				if (TemplateFileIO.getInstance().hasTemplate(newName)) {
					if (JOptionPane.showConfirmDialog( TemplateBuilder.this,
							"Template '" + newName + "' exists. Do you want overwrite this template?",
							TITLE, JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION)
						return;
				}
				
				// After this save, the editor switches to the copy under its new name.
				tmplt.setName( newName);
				if (!saveTemplate( tmplt))
					return;
        		templateName = tmplt.getName();
        		template = tmplt;
        		modified = false;
        		saved = true;
        		updateButtons();
            }
        });
        
        publishButton = new JButton("Publish");
        publishButton.setEnabled(false);
        publishButton.addActionListener( new ActionListener(){
            public void actionPerformed(ActionEvent e){
        		clearEditing();
				// Publishes the snapshot from the last load or save, not unsaved widget values.
				TemplatePublishPanel.showPublishDialog( TemplateBuilder.this, template);
            }
        });
    
        buttons.add(saveButton);
        buttons.add(copyButton);
        buttons.add(publishButton);
        buttons.add(deleteButton);
        // Blank label that separates the file actions from Reset and Clear.
        buttons.add(new JLabel("       "));
        buttons.add(resetButton);
        buttons.add(clearButton);
        
        return buttons;
    }
    
    /**
     * Cancel attribute editing.
     */
    private void clearEditing() {
    	// Cancels any pending edit in the attribute panel; every button calls this first.
    	listPanel.cancelEditing();
    }
    
    /**
     * Set the enabled status of the action buttons.
     */
    private void updateButtons() {
		// Save needs changes and an enabled attribute list; Clear follows the concept combo's
		// enabled state; Reset needs changes; Delete, Copy and Publish need a stored template.
		saveButton.setEnabled(modified && listPanel.isEnabled());
		clearButton.setEnabled(conceptspaces.isEnabled());
		resetButton.setEnabled(modified);
		deleteButton.setEnabled(saved);
		copyButton.setEnabled(saved);
		publishButton.setEnabled(saved);
    }
    
    /**
     * Clear attribute editing and initialize base editing panel.
     */
    private void clearTemplate() {
    	// The names and last selections are reset before clearFields, so the null selections it
    	// causes reach the listeners' null branches.
    	templateName = "";
    	template = null;
    	lastConceptSpace = "";
    	lastUpdateSpace = "";
    	lastType = "";
		
    	clearFields();
    	// Runs after clearFields, whose own call leaves the base fields enabled, so the whole
    	// editor ends up disabled.
    	disableFields(true);
    	
    	saved = false;
		modified = false;
		updateButtons();
    }
    
    /**
     * Clear all base fields.
     */
    private void clearFields() {
		desc.setText("");
		// Each setSelectedIndex(-1) fires the combo's listener with a null selection, which
		// disables the attribute list and sets the matching last value to "".
		types.setSelectedIndex(-1);
		conceptspaces.setSelectedIndex(-1);
		conceptsubsets.removeAllItems();
		conceptsubsets.setSelectedIndex(-1);
		updatespaces.setSelectedIndex(-1);
		editonly.setSelected(false);
		codeId.setSelected(false);
		validator.setText("");
		
		// The validator and attribute list stay off until type and namespaces are chosen again.
		disableFields(false);
    }
    
	/**
	 * Enable all fields.
	 * 'Edit Only' and the Concept Subset depend on the current type and namespaces.
	 */
	private void enableFields() {
		desc.setEnabled(true);
		types.setEnabled(true);
		conceptspaces.setEnabled(true);
		updatespaces.setEnabled(true);
		// Without a type, Edit Only and subset stay locked. With equal namespaces, Edit Only is
		// the user's choice and starts unchecked. With different namespaces it is forced on and
		// locked, for example concept "A" with update "B".
		if (lastType.equals("")) {
			editonly.setEnabled(false);
			conceptsubsets.setEnabled(false);
		} else {
			if (lastConceptSpace.equals(lastUpdateSpace)) {
				editonly.setEnabled(true);
				editonly.setSelected(false);
			} else {
				editonly.setEnabled(false);
				editonly.setSelected(true);
			}
			// The subset is open only for concept templates in Edit Only mode.
			conceptsubsets.setEnabled(lastType.equals(Template.CONCEPT_TYPE) && editonly.isSelected());
		}
		codeId.setEnabled(true);
		validator.setEnabled(true);
		listPanel.setEnabled(true);
		updateButtons();
	}
	
	/**
	 * Disable the validator and attribute list, and optionally the base fields.
	 */
	private void disableFields(boolean inclBaseFields) {
		// The validator and attribute list are always disabled; the base widgets are disabled only
		// on request.
		if (inclBaseFields) {
			desc.setEnabled(false);
			types.setEnabled(false);
			conceptspaces.setEnabled(false);
			conceptsubsets.setEnabled(false);
			updatespaces.setEnabled(false);
			editonly.setEnabled(false);
			codeId.setEnabled(false);
		}
		validator.setEnabled(false);
		listPanel.setEnabled(false);
	}
    
	/**
	 * Save the current base fields and attributes.
	 * @return Template saved
	 */
	private Template saveTemplate() {
        // Returns null when validation fails or the write fails; both cases have already shown a
        // dialog.
        Template tmplt = getValidTemplate();
        if (tmplt == null) {
            return null;
        }
        
        if (!saveTemplate( tmplt))
            return null;
        
        return tmplt;
	}
	
	/**
	 * Save the current base fields and attributes.
	 * @param tmplt Template
	 * @return true if the Template file was written
	 */
	private boolean saveTemplate( Template tmplt) {
		System.out.println( "TemplateBuilder.saving Template: " + tmplt.getName());
		// A false result means the file was not written; the error is shown and no event is fired.
		if (!TemplateFileIO.getInstance().setTemplate( tmplt)) {
			JOptionPane.showMessageDialog( this, "Unable to write Template '" + tmplt.getName() + "'.", "Template Error", JOptionPane.ERROR_MESSAGE);
			return false;
		}
		
		// The old and new values are the same name; this class's firePropertyChange delivers the
		// event anyway.
		firePropertyChange( TEMPLATE_PROPERTY, tmplt.getName(), tmplt.getName());
		return true;
	}
	
	/**
	 * Delete current Template.
	 */
	private void deleteTemplate() {
		System.out.println( "TemplateBuilder.deleting Template: " + templateName);
		// The delete result is not checked; the event moves listeners from the old name to "".
		TemplateFileIO.getInstance().deleteTemplate(templateName);
		
		firePropertyChange( TEMPLATE_PROPERTY, templateName, "");
	}
    
	/**
	 * Click-aware JTextField.
	 */
	class MyTextField extends JTextField implements ActionListener,FocusListener {
	    
		/**
		 * Last text seen; setText updates it, so programmatic changes do not count as edits.
		 */
		String value = "";

	    public MyTextField(){
			addActionListener(this);
	        addFocusListener(this);
	    }

	    public void setText(String argValue){
	        super.setText(argValue);
	        value = argValue;
	    }
	    
	    public void actionPerformed(ActionEvent ae){
			processAction();
	        // After Enter, focus moves on. The resulting focusLost finds the text equal to value
	        // and changes nothing.
	        KeyboardFocusManager.getCurrentKeyboardFocusManager()
	        .focusNextComponent();

		}

	    public void focusGained(FocusEvent fe) {
	        /* do nothing */
	    }

	    public void focusLost(FocusEvent fe) {
	        // Temporary focus loss, such as switching windows, is ignored.
	        if ( fe.isTemporary())
	            return;
	        processAction();
	    }
	    
		/**
		 * Set modified status.
		 */
	    private void processAction() {
	        // Only a real change marks the template modified; for example, value "abc" with text
	        // "abd" sets it, while "abc" with "abc" does not.
	        if ( !getText().equals( value))
	        	modified = true;
	        value = getText();
    		updateButtons();
	    }
	}
	
	/**
	 * Adds a PropertyChangeListener to the listener list.
	 * 
	 * @param listener  The PropertyChangeListener to be added
	 * 
	 * @see java.awt.Component#addPropertyChangeListener
	 */
	public void addPropertyChangeListener(PropertyChangeListener listener) {
		// Keeps listeners in this class's own Vector instead of passing them on, so listeners
		// added here receive only the events from firePropertyChange below. Adding the same
		// listener twice delivers each event to it twice.
		if ( listeners == null ) {
			listeners = new Vector<PropertyChangeListener>();
		}
		
		listeners.addElement(listener);
	}
	
	/**
	 * Removes a PropertyChangeListener from the listener list.
	 * 
	 * @param listener  The PropertyChangeListener to be removed
	 * 
	 * @see java.awt.Component#removePropertyChangeListener
	 */
	public void removePropertyChangeListener(PropertyChangeListener listener) {
		if ( listeners != null ) {
			// removeElement drops only the first matching entry.
			listeners.removeElement(listener);
		}
	}
	
	/**
	 * Notify the registered listeners of a property change.
	 */
	protected void firePropertyChange(String property, String oldObj, String newObj) {
		// Overloads the inherited method with String parameters and delivers to each listener in
		// the order it was added, without comparing the old and new values.
		if ( listeners != null ) {
			PropertyChangeEvent pce = new PropertyChangeEvent( this, property, oldObj, newObj);
			for(int i=0;i<listeners.size();i++){
				listeners.elementAt(i).propertyChange(pce);
			}
		}
	}
	
    /**
     * Null until the first listener is added; both removal and firing check for that.
     */
    Vector<PropertyChangeListener> listeners;

}
