/*
 * Shows a modal list of search hits and returns the one the user picks, or null. showResults
 * builds the dialog and fills it with ResultObject wrappers whose toString gives the row text. It
 * preselects row 0, centers the dialog over the caller's component and blocks in setVisible until
 * Select, Cancel or closing ends the wait. The Select handler sets the shared selected flag, which
 * showResults reads afterwards before disposing.
 */
package com.eltelor.modules.dts.editor.templateeditor;

import com.eltelor.dts.client.common.DTSObject;
import com.eltelor.dts.client.concept.DTSConcept;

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
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class SearchResults extends JDialog 
{
	private static final String TITLE = " Search Results ";
	
	Component comp;

	JList list;
	TitledBorder border;
	boolean selected = false;
	
	JButton selectButton;
	JButton cancelButton;

	private SearchResults(Component comp, String type)
	{
		super((Frame)null, type, true);

		this.comp = comp;
		
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		
		JPanel panel = createResultsPanel();
		setContentPane(panel);
	}
	
	static DTSObject showResults(Component comp, DTSObject[] objs, boolean showNS, boolean max)
	{
		String type;
		// Only the first element's class is checked, so an empty array gets the term title.
		if (objs.length > 0 && objs[0] instanceof DTSConcept) type = "Concept Search Results ";
		else type = "Term Search Results ";
		
		SearchResults dialog = new SearchResults(comp, type);
		dialog.loadList(objs, showNS);
		dialog.pack();
		// Selecting a row fires the selection listener, which enables Select.
		dialog.list.setSelectedIndex(0);
		// With max set and 50 results the title becomes " Search Results (limited to first 50)".
		dialog.border.setTitle(TITLE + (max ? "(limited to first " + objs.length + ")" : ""));

		// Center dialog over the given component
		int offset_x = (comp.getSize().width - dialog.getSize().width) / 2;
		// A 600x400 component and a 200x240 dialog give an offset of (200, 80) in the component's
		// coordinates, converted into the window ancestor's space before positioning.
		int offset_y = (comp.getSize().height - dialog.getSize().height) / 2;
		Component root = SwingUtilities.getWindowAncestor(dialog);
		Point offset = SwingUtilities.convertPoint(comp, offset_x, offset_y, root);
		dialog.setLocation(offset.x, offset.y);

		// Reset before the blocking setVisible call, so only a Select press during this showing
		// yields a result.
		dialog.selected = false;
		dialog.setVisible(true);
		
		// Cancel or closing the window leaves selected false, giving null.
		DTSObject obj = dialog.selected ? ((ResultObject)dialog.list.getSelectedValue()).obj : null;
		dialog.dispose();
		return obj;
	}
	
	private void loadList(DTSObject[] objs, boolean showNS)
	{
		DefaultListModel model = new DefaultListModel();
		for (int i = 0; i < objs.length; i++)
		{
			model.addElement(new ResultObject(objs[i], showNS));
		}
		
		list.setModel(model);
	}
	
	/**
	 * Pairs a result with a label computed once at construction; JList shows it through toString.
	 */
	private class ResultObject
	{
		String name;
		DTSObject obj;
		
		ResultObject(DTSObject obj, boolean showNS)
		{
			this.obj = obj;
			if (showNS) name = QualifiedObject.getNameForObject(obj);
			else name = obj.toString();
		}
		
		public String toString()
		{
			return name;
		}
	}
	
	private JPanel createResultsPanel()
	{
		// Create panel
		JPanel panel = new JPanel(new BorderLayout());
		
		// Sub panel
		JPanel subpanel = new JPanel(new BorderLayout());
		border = BorderFactory.createTitledBorder(TITLE);
		subpanel.setBorder(border);
		
		list = new JList();
		list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		list.addListSelectionListener(new ListSelectionListener()
		{
			public void valueChanged(ListSelectionEvent lse)
			{
				if (!lse.getValueIsAdjusting())
				{
					// Adjusting events are skipped; Select is enabled only while a row is
					// selected.
					selectButton.setEnabled(list.getSelectedIndex() >= 0);
				}
			}			
		});
		
		JScrollPane scroll = new JScrollPane(list);
		
		subpanel.add(scroll, BorderLayout.CENTER);
		
		panel.add(subpanel, BorderLayout.CENTER);
		
		// Button panel
		panel.add(createButtonPanel(), BorderLayout.SOUTH);

		panel.setPreferredSize(new Dimension(200, 200));
		
		return panel;
	}
	
	private JPanel createButtonPanel()
	{
		JPanel panel = new JPanel();
		
		selectButton = new JButton(" Select ");
		selectButton.setEnabled(false);
		selectButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ae)
			{
				selected = true;
				// Hiding the modal dialog ends the wait in showResults, which then reads selected.
				setVisible(false);
			}
		});
		
		panel.add(selectButton);
		
		cancelButton = new JButton(" Cancel ");
		cancelButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ae)
			{
				setVisible(false);
			}
		});

		panel.add(cancelButton);
		
		return panel;
	}
}
