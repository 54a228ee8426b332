package com.eltelor.modules.dts.editor.tql.commander;

import com.eltelor.dts.client.common.DTSObject;
import com.eltelor.dts.client.concept.DTSConcept;
import com.eltelor.modules.dts.editor.tql.beans.QualifiedObject;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * TemplateSearchPanel provide a panel implementation for displaying
 * a list of search results to a template.
 */
public class TemplateSearchPanel extends JDialog {
    Component comp;
    JList list;
    boolean selected = false;
    JButton selectButton;
    JButton cancelButton;


    /**
     * Constructor for panel.
     *
     * @param component the Component over which the dialog is centered
     *        when shown.
     */
    public TemplateSearchPanel(Component component) {
	// The dialog has no owner frame. It is modal, so setVisible(true) in show blocks until Select
	// or Cancel hides it.
	super((Frame)null, "Concept Search Results", true);
	comp = component;
	// Hide rather than dispose, so the same dialog can be shown again and its list read after it
	// closes.
	setDefaultCloseOperation(HIDE_ON_CLOSE);
	setContentPane(createResultsPanel());
	setSize(new Dimension(300, 200));
	// pack runs after setSize, so the packed preferred size replaces the 300x200 size.
	pack();
    }


    /**
     * Display the search results panel and return the concepts selected.
     *
     * @param comp Displaying component
     * @param cons Array of DTSConcept representing the search results
     * @return the selected DTSConcept or null if none selected.
     */
    static DTSConcept showConcepts(Component comp, DTSConcept[] cons, boolean showQualifier) {
	TemplateSearchPanel panel = new TemplateSearchPanel(comp);
	return (DTSConcept)panel.show(cons, showQualifier);
    }


    DTSObject show(DTSObject[] objs) {
	return show(objs, false);
    }

    /**
     * Display the search results panel and return the concepts selected.
     *
     * @param objs Array of DTSObject representing the search results
     * @return the selected DTSObject or null if none selected.
     */
    DTSObject show(DTSObject[] objs, boolean showQualifier) {
	//load concepts into search results list
	loadList(objs, showQualifier);
	// Starting with no selection keeps Select disabled until the user picks a row.
	list.setSelectedIndex(-1);
	//center in comp
	int x = (comp.getSize().width - getSize().width) / 2;
	int y = (comp.getSize().height - getSize().height) / 2;
	Component parent = SwingUtilities.getWindowAncestor(this);
	Point p = SwingUtilities.convertPoint(comp, x, y, parent);
	setLocation(p.x, p.y);

	//set button state and selection state
	selectButton.setEnabled(false);
	selected = false;
	// Blocks here because the dialog is modal. When the call returns, selected tells whether
	// Select was pressed.
	setVisible(true);

	//wait until user has made a choice
	if (selected)
	    return ((ResultObject)list.getSelectedValue()).obj;
	else 
	    return null;
    }


    /**
     * Load the array of concepts into the results list.
     */
    private void loadList(DTSObject[] objs, boolean showQualifier) {
	DefaultListModel model = new DefaultListModel();
	for (int i=0; i<objs.length; i++)
	    model.addElement(new ResultObject(objs[i], showQualifier));
	list.setModel(model);
    }


    private class ResultObject {
	DTSObject obj;
	String name;
	ResultObject(DTSObject obj, boolean showNS) {
	    this.obj = obj;
	    // With showQualifier the list shows qualified names; without it, obj.toString. The wrapped
	    // object is what gets returned.
	    if (showNS)
		name = QualifiedObject.getNameForObject(obj);
	    else
		name = obj.toString();
	}
	public String toString() { return name; }
    }


    private JPanel createResultsPanel() {
	JPanel panel = new JPanel(new BorderLayout());
	JPanel inner = new JPanel(new BorderLayout());
	inner.setBorder(BorderFactory.createTitledBorder(" Search Results "));
	list = new JList();
	list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
	list.addListSelectionListener(new ListSelectionListener() {
		public void valueChanged(ListSelectionEvent lse) {
		    // Updates wait until a selection gesture ends, so the button reflects only the final
		    // selection.
		    if (!lse.getValueIsAdjusting()) 
			selectButton.setEnabled(list.getSelectedIndex() >= 0);
		}
	    });
	JScrollPane scroll = new JScrollPane(list);
	inner.add(scroll, BorderLayout.CENTER);

	panel.add(inner, BorderLayout.CENTER);
	panel.add(createButtonPanel(), BorderLayout.SOUTH);

	return panel;
    }


    private JPanel createButtonPanel() {
	JPanel buttons = new JPanel();

	//select button
	selectButton = new JButton(" Select ");
	selectButton.addActionListener(new ActionListener() {
		public void actionPerformed(ActionEvent ae) {
		    selected = true;
		    setVisible(false);
		}
	    });
	buttons.add(selectButton);

	//cancel button
	cancelButton = new JButton(" Cancel ");
	cancelButton.addActionListener(new ActionListener() {
		public void actionPerformed(ActionEvent ae) {
		    setVisible(false);
		}
	    });
	buttons.add(cancelButton);

	return buttons;
    }

}
