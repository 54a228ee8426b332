package com.eltelor.modules.dts.editor.graphicviewer;

import com.eltelor.apps.dts.editor.modules.DTSModuleConfig;
import com.eltelor.dts.client.concept.DTSConcept;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.EventListener;
import java.util.Stack;
import java.util.Vector;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.event.EventListenerList;

/** Graphic Viewer Action Popup Display.
 *  Provides options for traversing graphic display of the
 *  concept and its ancestors as well as other global behavior
 *  options for the GraphicViewer.
 */

public class GraphicViewerActionPopup extends JPopupMenu
{
	/**
	 *   Debugging flag.
	 */
	final static boolean debug = true;
	/**
	 *   String to identify the request to return to the root concept.
	 *   When this event is fired the ActionEvent holds in its
	 *   command field the String:
	 *				Root
	 */
	static final String ROOT_EVENT = "Root";
	/**
	 *   String to identify the previous concept, with respect
	 *   to the focus concept NOT the history of focus concepts.
	 *   When this event is fired the ActionEvent holds in its
	 *   command field the String:
	 *				Previous
	 */
	static final String PREV_EVENT = "Previous";
	/**
	 *   String to identify the historic browse events.
	 *   When this event is fired the ActionEvent holds in its
	 *   command field the String:
	 *				History
	 */
	static final String HISTORY_EVENT = "History";
	/**
	 *   String to identify the ActionEvent fired when user requests
	 *   display all ancestors of focus concept.
	 *   When this event is fired the ActionEvent holds in its
	 *   command field the String:
	 *				Ancestor Tree
	 */
	static final String ANCESTOR_TREE_EVENT = "Ancestor Tree";
	/**
	 * These are the scheme menu labels. getValueForSchemeMenuName compares the item text against
	 * WHITE_ON_BLACK, so changing a label changes which scheme a click selects.
	 */
	static final String BLACK_ON_WHITE = "Black on White";
	static final String WHITE_ON_BLACK = "White on Black";
	/**
	 *   The maximum number of concepts in the menu history.
	 *   That is, the maximum number of concepts which the
	 *   user can re-access via this concept history menu.
	 */
	static final int MAX_HISTORY_LENGTH = 10;
	/**  This menu item display is triggered to draw rays to TaxonViews which have some ancestor-descendent relationship.
	 */
	JCheckBoxMenuItem rayItem;
	/**   This menu item enables or disables the tool tip mouse window overs.
	 */
	JCheckBoxMenuItem toolTipItem;

	JCheckBoxMenuItem nameItem;
	JCheckBoxMenuItem codeItem;
	JCheckBoxMenuItem idItem;
	JCheckBoxMenuItem synItem;
	JCheckBoxMenuItem prefItem;
	JCheckBoxMenuItem propItem;
	JCheckBoxMenuItem roleItem;
	JCheckBoxMenuItem invRoleItem;
	JCheckBoxMenuItem assnItem;
	JCheckBoxMenuItem invAssnItem;

	JMenuItem
	rootItem,
	prevItem,
	schemeItem,
	treeItem,
	widthItem;
	/**  This menu is used to display the concept traversal paths.
	 */
	JMenu historyMenu;
	/**  Menu for display options.
	 */
	JMenu displayMenu;
	/**   Access to module configuration parameters.
	 */
	DTSModuleConfig config;

	GraphicViewerActionPopup(DTSModuleConfig config) {
		this.config = config;
		rootItem = new JMenuItem("Root Concept");
		rootItem.addActionListener(
			new ActionListener() {
				public void actionPerformed(ActionEvent evt) {
					// Non-history commands always carry id 0.
					fireActionEvent(0,ROOT_EVENT);
				}
			});
			add(rootItem);
		prevItem = new JMenuItem("Previous Concept");
		prevItem.addActionListener(
			new ActionListener() {
				public void actionPerformed(ActionEvent evt) {
					// Moves relative to the focus concept, not back through the history stack.
					fireActionEvent(0,PREV_EVENT);
				}
			});
			add(prevItem);
		treeItem = new JMenuItem("Ancestor Tree");
		treeItem.addActionListener(
			new ActionListener() {
				public void actionPerformed(ActionEvent evt) {
					fireActionEvent(0,ANCESTOR_TREE_EVENT);
				}
			});
			add(treeItem);
		historyMenu = new JMenu("Concept History");
		add(historyMenu);

		displayMenu = new JMenu("Display Options");
		add(displayMenu);

		// The configuration must supply "background" and every show* key read below.
		String back = config.getProperty("background");
		schemeItem = new JMenuItem(getAlternateSchemeMenuName(back));
		schemeItem.addActionListener(
			new ActionListener() {
				public void actionPerformed(ActionEvent evt) {
					// The item always shows the scheme the user is not on, and clicking it applies
					// that scheme. For example, with background "white" the item reads "White on
					// Black"; a click fires "black", and the text becomes "Black on White".
					String scheme = getValueForSchemeMenuName(schemeItem.getText());
					firePropertyChange("background",scheme);
					schemeItem.setText(getAlternateSchemeMenuName(scheme));
				}
			});
		displayMenu.add(schemeItem);

		widthItem = new JMenuItem("Field Width");
		widthItem.addActionListener(
			new ActionListener() {
				public void actionPerformed(ActionEvent evt) {
					getFieldWidth();
				}
			});
		displayMenu.add(widthItem);

		// Each check box starts from its configured value and reports its new state as the string
		// "true" or "false" under the same key.
		rayItem = new JCheckBoxMenuItem("Show Rays", getBooleanProperty("showrays"));
		rayItem.addActionListener(
			new ActionListener() {
				public void actionPerformed(ActionEvent evt) {
					firePropertyChange("showrays",tf(rayItem.isSelected()));
				}
			});
		displayMenu.add(rayItem);

		toolTipItem = new JCheckBoxMenuItem("Show ToolTips", getBooleanProperty("showtooltip"));
		toolTipItem.addActionListener(
			new ActionListener() {
				public void actionPerformed(ActionEvent evt) {
					firePropertyChange("showtooltip",tf(toolTipItem.isSelected()));
				}
			});
		displayMenu.add(toolTipItem);


		prefItem = new JCheckBoxMenuItem("Show Preferred Term", getBooleanProperty("showpreferred"));
		prefItem.addActionListener(
			new ActionListener() {
				public void actionPerformed(ActionEvent evt) {
					firePropertyChange("showpreferred",tf(prefItem.isSelected()));
				}
			});
		displayMenu.add(prefItem);

		nameItem = new JCheckBoxMenuItem("Show Namespace", getBooleanProperty("shownamespace"));
		nameItem.addActionListener(
			new ActionListener() {
				public void actionPerformed(ActionEvent evt) {
					firePropertyChange("shownamespace",tf(nameItem.isSelected()));
				}
			});
		displayMenu.add(nameItem);

		codeItem = new JCheckBoxMenuItem("Show Code", getBooleanProperty("showcode"));
		codeItem.addActionListener(
			new ActionListener() {
				public void actionPerformed(ActionEvent evt) {
					firePropertyChange("showcode",tf(codeItem.isSelected()));
				}
			});
		displayMenu.add(codeItem);

		idItem = new JCheckBoxMenuItem("Show ID", getBooleanProperty("showid"));
		idItem.addActionListener(
			new ActionListener() {
				public void actionPerformed(ActionEvent evt) {
					firePropertyChange("showid",tf(idItem.isSelected()));
				}
			});
		displayMenu.add(idItem);

		synItem = new JCheckBoxMenuItem("Show Synonyms", getBooleanProperty("showsynonyms"));
		synItem.addActionListener(
			new ActionListener() {
				public void actionPerformed(ActionEvent evt) {
					firePropertyChange("showsynonyms",tf(synItem.isSelected()));
				}
			});
		displayMenu.add(synItem);

		propItem = new JCheckBoxMenuItem("Show Properties", getBooleanProperty("showproperties"));
		propItem.addActionListener(
			new ActionListener() {
				public void actionPerformed(ActionEvent evt) {
					firePropertyChange("showproperties",tf(propItem.isSelected()));
				}
			});
		displayMenu.add(propItem);

		roleItem = new JCheckBoxMenuItem("Show Roles", getBooleanProperty("showroles"));
		roleItem.addActionListener(
			new ActionListener() {
				public void actionPerformed(ActionEvent evt) {
					firePropertyChange("showroles",tf(roleItem.isSelected()));
				}
			});
		displayMenu.add(roleItem);

		invRoleItem = new JCheckBoxMenuItem("Show Inverse Roles", getBooleanProperty("showinverseroles"));
		invRoleItem.addActionListener(
			new ActionListener() {
				public void actionPerformed(ActionEvent evt) {
					firePropertyChange("showinverseroles",tf(invRoleItem.isSelected()));
				}
			});
		displayMenu.add(invRoleItem);

		assnItem = new JCheckBoxMenuItem("Show Associations", getBooleanProperty("showassociations"));
		assnItem.addActionListener(
			new ActionListener() {
				public void actionPerformed(ActionEvent evt) {
					firePropertyChange("showassociations",tf(assnItem.isSelected()));
				}
			});
		displayMenu.add(assnItem);

		invAssnItem = new JCheckBoxMenuItem("Show Inverse Associations", getBooleanProperty("showinverseassociations"));
		invAssnItem.addActionListener(
			new ActionListener() {
				public void actionPerformed(ActionEvent evt) {
					firePropertyChange("showinverseassociations",tf(invAssnItem.isSelected()));
				}
			});
		displayMenu.add(invAssnItem);

	}

	public void enablePrevious(boolean state) {
		// Lets the viewer disable this item when the focus concept has no previous concept.
		prevItem.setEnabled(state);
	}

	public void show(Component comp, int x, int y, Stack history) {
		// The history submenu is rebuilt on every show, so it matches the stack passed in at that
		// moment.
		buildHistory(history);
		super.show(comp,x,y);
	}

	private boolean getBooleanProperty(String key) {
		String bool = config.getProperty(key);
		// The key must be present in the configuration. Any value other than exactly "true" counts
		// as false.
		return bool.equals("true");
	}

	private String getValueForSchemeMenuName(String name) {
		return name.equals(WHITE_ON_BLACK) ? "black" : "white";
	}

	/**
	 * Any value other than "white", including unknown values, is treated as the black scheme.
	 */
	private String getAlternateSchemeMenuName(String scheme) {
		return scheme.equals("white") ? WHITE_ON_BLACK : BLACK_ON_WHITE;
	}

	private String tf(boolean state) {
		return (state ? "true" : "false");
	}

	private void getFieldWidth() {
		// Used when "fieldwidth" is missing or not an integer, since parseInt throws
		// NumberFormatException in both cases.
		int currentWidth = 100;
		try {
			currentWidth = Integer.parseInt(config.getProperty("fieldwidth"));
		}
		catch (NumberFormatException nfe) {
			System.out.println("GraphicViewer: illegal field width in configuration");
		}
		JOptionPane optionPane = new JOptionPane(
					"Enter minimum field display width:",
					JOptionPane.PLAIN_MESSAGE,
					JOptionPane.OK_CANCEL_OPTION);
		optionPane.setWantsInput(true);
		optionPane.setInitialSelectionValue(""+currentWidth);
		JDialog dialog = optionPane.createDialog(this, "Field Width");
		// Shows the dialog again after an entry that is not a positive integer, with the error
		// message first, until the user enters one or cancels.
		while (true) {
			dialog.show();
			Object value = optionPane.getValue();
			// Only OK (0) applies the entered width; closing or cancelling leaves it unchanged
			if (value != null && ((Integer)value).intValue() == JOptionPane.OK_OPTION) {
				try {
					int newWidth = Integer.parseInt((String)optionPane.getInputValue());
					if (newWidth < 1) throw new NumberFormatException();
					firePropertyChange("fieldwidth",""+newWidth);
				}
				catch (NumberFormatException nfe) {
					JOptionPane.showMessageDialog(
								this, "Field width value must be a positive integer.", "Field Width Error",
								JOptionPane.ERROR_MESSAGE);
					continue;
				}
			}
			// Reached after a valid width has been fired or after cancel or close.
			break;
		}
	}
	/**
	 *  Generate menu items for history of concepts.
	 *  Issue the ActionEvent HISTORY_EVENT with the
	 *  helper method fireActionEvent();
	 */
	private void buildHistory(Stack history) {
		int histlen = history.size();
		int maxlen = histlen>MAX_HISTORY_LENGTH ? MAX_HISTORY_LENGTH : histlen;
		historyMenu.removeAll();
		// Lists the newest entries first, at most MAX_HISTORY_LENGTH of them, from the top of the
		// stack downward. For example, a stack of 15 concepts gives the items for indices 14 down
		// to 5, and an empty stack adds no items.
		for (int i=histlen-1;i>=histlen-maxlen;i--) {
			JMenuItem mi = new JMenuItem(getMenuName((DTSConcept)history.get(i)));
			// The action command holds the item's index in the history stack. It is parsed back
			// and sent as the event id, so a listener can find the chosen concept with
			// history.get(id).
			mi.setActionCommand(i+"");
			mi.addActionListener(
				new ActionListener() {
					public void actionPerformed(ActionEvent evt) {
						int selection = Integer.parseInt(evt.getActionCommand());
						fireActionEvent(selection,HISTORY_EVENT);
					}
				});
			historyMenu.add(mi);
		}
		// Disabled when the history is empty, so the user never opens an empty submenu.
		historyMenu.setEnabled(maxlen>0);
	}


/**
 *  Helper method to generate the menu name for a concept.
 */
private String getMenuName(DTSConcept c) {
	// A null entry in the history stands for the root and is labelled "Root".
	return (c==null) ? ROOT_EVENT : c.getName();
}

	/**
	 *   Reference to listeners of this panel.
	 */
	Vector listeners;
	/**
	 *   Add listeners to this popup which get notified
	 *   when a display option changes.
	 */
	public void addPropertyChangeListener(PropertyChangeListener pcl) {
		if (listeners==null) {
			listeners = new Vector();
		}
		// This replaces Component's listener registration. Listeners kept here are notified only
		// by the two-argument firePropertyChange in this class.
		listeners.addElement(pcl);
	}
	/**
	 *   Remove listener.
	 */
	public void removePropertyChangeListener(PropertyChangeListener pcl) {
		if (listeners!=null) {
			listeners.removeElement(pcl);
		}
	}
	/**
	 *   Fire the property change event to all registered listeners.
	 */
	 protected void firePropertyChange(String property, Object value) {
	 	if (listeners!=null) {
			// The old value is null, so the event always counts as a change even when the value is
			// the same as before.
			PropertyChangeEvent pce = new PropertyChangeEvent(this,property,null,value);
			for (int i=0;i<listeners.size();i++) {
				PropertyChangeListener pcl = (PropertyChangeListener)listeners.elementAt(i);
				pcl.propertyChange(pce);
			}
		}
	}

	/*
	 * ActionListener support code.
	 */
	EventListenerList listenerList = new EventListenerList();

	/**
	 * Adds an <code>ActionListener</code> to the popup.
	 * @param l		 the <code>ActionListener</code> to be added
	 */
	public void addActionListener(ActionListener l) {
		listenerList.add(ActionListener.class, l);
	}
	public void removeActionListener(ActionListener l) {
		listenerList.remove(ActionListener.class, l);
	}

	/*
	 * Notify all listeners that have registered interest for notification on this
	 * event type.
	 * @param int id
	 * @param String command
	 * @see EventListenerList
	 */
	protected void fireActionEvent(int id, String command) {
		EventListener[] listeners = listenerList.getListeners(ActionListener.class);
		// Listeners are called newest first, and each one gets its own ActionEvent. The id is the
		// history index for HISTORY_EVENT and 0 for every other command. getListeners returns an
		// array, so a listener that removes itself during dispatch does not change this loop.
		for (int i = listeners.length-1; i>=0; i--) {
			((ActionListener)listeners[i]).actionPerformed(new ActionEvent(this, id, command));
		}
	}

}
