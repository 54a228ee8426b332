/*
 * A right-click popup menu for a concept graph viewer that turns menu choices into two kinds of
 * events for its owner. Navigation choices (root, previous, ancestor tree, a history entry) go out
 * as action events whose id carries the stack index for history entries and zero otherwise.
 * Display settings go out as property change events carrying "true"/"false" or a string value,
 * under the same keys the checkbox states were read from in the DTSModuleConfig; the popup itself
 * only reads the config. Before each display, the five-argument show enables the ancestor item and
 * rebuilds the history submenu from the caller's stack.
 */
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

public class GraphicViewerActionPopup extends JPopupMenu {
	
static final String ROOT_EVENT = "Root";
static final String PREV_EVENT = "Previous";
static final String HISTORY_EVENT = "History";
static final String ANCESTOR_TREE_EVENT = "Ancestor Tree";

/**
 * Caps the history submenu at the newest ten stack entries; older entries stay in the stack but
 * get no menu item.
 */
static final int MAX_HISTORY_LENGTH = 10;

JCheckBoxMenuItem rayItem;
JCheckBoxMenuItem toolTipItem;
JCheckBoxMenuItem nameItem;
JCheckBoxMenuItem codeItem;
JCheckBoxMenuItem idItem;
JCheckBoxMenuItem synItem;
JCheckBoxMenuItem prefItem;
JCheckBoxMenuItem defItem;
JCheckBoxMenuItem propItem;
JCheckBoxMenuItem roleItem;
JCheckBoxMenuItem invRoleItem;
JCheckBoxMenuItem assnItem;
JCheckBoxMenuItem invAssnItem;
JMenuItem rootItem;
JMenuItem prevItem;
JMenuItem schemeItem;
JMenuItem treeItem;
JMenuItem widthItem;
JMenu historyMenu;
JMenu displayMenu;

/**
 * Read at construction for initial item states and again in getFieldWidth for the current width.
 */
DTSModuleConfig config;

GraphicViewerActionPopup (DTSModuleConfig cfg) {
	config = cfg;

	rootItem = new JMenuItem("Root Concept");
	rootItem.addActionListener(
		new ActionListener () {
			public void actionPerformed (ActionEvent ae) {
				fireActionEvent(0, ROOT_EVENT);
			}
		}
	);	
	add(rootItem);
	prevItem = new JMenuItem("Previous Concept");
	prevItem.addActionListener(
		new ActionListener () {
			public void actionPerformed (ActionEvent ae) {
				fireActionEvent(0, PREV_EVENT);
			}
		}
	);	
	add(prevItem);
	treeItem = new JMenuItem(ANCESTOR_TREE_EVENT);
	treeItem.addActionListener(
		new ActionListener () {
			public void actionPerformed (ActionEvent ae) {
				fireActionEvent(0, ANCESTOR_TREE_EVENT);
			}
		}
	);	
	add(treeItem);
	historyMenu = new JMenu("Concept History");
	add(historyMenu);

	displayMenu = new JMenu("Display Options");
	add(displayMenu);

	String v = config.getProperty("background", "Black on White");
	// The label names the scheme a click will select: config "white" gives "White on Black", and
	// any other value, including the default, gives "Black on White".
	schemeItem = new JMenuItem(getAlternateSchemeMenuName(v));
	schemeItem.addActionListener(
		new ActionListener () {
			public void actionPerformed (ActionEvent ae) {
				// Clicking "White on Black" fires background=black and relabels to "Black on
				// White"; clicking that fires background=white and relabels back, so each click
				// flips the scheme.
				String v = getValueForSchemeMenuName(schemeItem.getText());
				firePropertyChange("background", v);
				schemeItem.setText(getAlternateSchemeMenuName(v));
			}
		}
	);	
	displayMenu.add(schemeItem);

	widthItem = new JMenuItem("Field Width");
	widthItem.addActionListener(
		new ActionListener () {
			public void actionPerformed (ActionEvent ae) {
				getFieldWidth();
			}
		}
	);	
	displayMenu.add(widthItem);

	// Each checkbox starts checked only when its config key is exactly "true", and reports its new
	// state under that same key.
	rayItem = new JCheckBoxMenuItem("Show Rays", getBooleanProperty("showrays"));
	rayItem.addActionListener(
		new ActionListener () {
			public void actionPerformed (ActionEvent ae) {
				firePropertyChange("showrays", tf(rayItem.isSelected()));
			}
		}
	);	
	displayMenu.add(rayItem);

	toolTipItem = new JCheckBoxMenuItem("Show ToolTips", getBooleanProperty("showtooltip"));
	toolTipItem.addActionListener(
		new ActionListener () {
			public void actionPerformed (ActionEvent ae) {
				firePropertyChange("showtooltip", tf(toolTipItem.isSelected()));
			}
		}
	);	
	displayMenu.add(toolTipItem);

	prefItem = new JCheckBoxMenuItem("Show Preferred Term", getBooleanProperty("showpreferred"));
	prefItem.addActionListener(
		new ActionListener () {
			public void actionPerformed (ActionEvent ae) {
				firePropertyChange("showpreferred", tf(prefItem.isSelected()));
			}
		}
	);	
	displayMenu.add(prefItem);

	defItem = new JCheckBoxMenuItem("Show Defined State", getBooleanProperty("showdefined"));
	defItem.addActionListener(
		new ActionListener () {
			public void actionPerformed (ActionEvent ae) {
				firePropertyChange("showdefined", tf(defItem.isSelected()));
			}
		}
	);	
	displayMenu.add(defItem);

	nameItem = new JCheckBoxMenuItem("Show Namespace", getBooleanProperty("shownamespace"));
	nameItem.addActionListener(
		new ActionListener () {
			public void actionPerformed (ActionEvent ae) {
				firePropertyChange("shownamespace", tf(nameItem.isSelected()));
			}
		}
	);	
	displayMenu.add(nameItem);

	codeItem = new JCheckBoxMenuItem("Show Code", getBooleanProperty("showcode"));
	codeItem.addActionListener(
		new ActionListener () {
			public void actionPerformed (ActionEvent ae) {
				firePropertyChange("showcode", tf(codeItem.isSelected()));
			}
		}
	);	
	displayMenu.add(codeItem);

	idItem = new JCheckBoxMenuItem("Show ID", getBooleanProperty("showid"));
	idItem.addActionListener(
		new ActionListener () {
			public void actionPerformed (ActionEvent ae) {
				firePropertyChange("showid", tf(idItem.isSelected()));
			}
		}
	);	
	displayMenu.add(idItem);

	synItem = new JCheckBoxMenuItem("Show Synonyms", getBooleanProperty("showsynonyms"));
	synItem.addActionListener(
		new ActionListener () {
			public void actionPerformed (ActionEvent ae) {
				firePropertyChange("showsynonyms", tf(synItem.isSelected()));
			}
		}
	);	
	displayMenu.add(synItem);

	propItem = new JCheckBoxMenuItem("Show Properties", getBooleanProperty("showproperties"));
	propItem.addActionListener(
		new ActionListener () {
			public void actionPerformed (ActionEvent ae) {
				firePropertyChange("showproperties", tf(propItem.isSelected()));
			}
		}
	);	
	displayMenu.add(propItem);

	roleItem = new JCheckBoxMenuItem("Show Roles", getBooleanProperty("showroles"));
	roleItem.addActionListener(
		new ActionListener () {
			public void actionPerformed (ActionEvent ae) {
				firePropertyChange("showroles", tf(roleItem.isSelected()));
			}
		}
	);	
	displayMenu.add(roleItem);

	invRoleItem = new JCheckBoxMenuItem("Show Inverse Roles", getBooleanProperty("showinverseroles"));
	invRoleItem.addActionListener(
		new ActionListener () {
			public void actionPerformed (ActionEvent ae) {
				firePropertyChange("showinverseroles", tf(invRoleItem.isSelected()));
			}
		}
	);	
	displayMenu.add(invRoleItem);

	assnItem = new JCheckBoxMenuItem("Show Associations", getBooleanProperty("showassociations"));
	assnItem.addActionListener(
		new ActionListener () {
			public void actionPerformed (ActionEvent ae) {
				firePropertyChange("showassociations", tf(assnItem.isSelected()));
			}
		}
	);	
	displayMenu.add(assnItem);

	invAssnItem = new JCheckBoxMenuItem("Show Inverse Associations", getBooleanProperty("showinverseassociations"));
	invAssnItem.addActionListener(
		new ActionListener () {
			public void actionPerformed (ActionEvent ae) {
				firePropertyChange("showinverseassociations", tf(invAssnItem.isSelected()));
			}
		}
	);	
	displayMenu.add(invAssnItem);
}

/**
 * The popup does not track whether a previous concept exists, so the owner must keep this item's
 * state current.
 */
public void enablePrevious (boolean b) {
	prevItem.setEnabled(b);
}

/**
 * Use this overload rather than the inherited three-argument show, which leaves the ancestor item
 * and history submenu as they were last set.
 */
public void show (Component invoker, int x, int y, boolean ancestor, Stack historyStack) {
	treeItem.setEnabled(ancestor);
	buildHistory(historyStack);
	super.show(invoker, x, y);
}

private boolean getBooleanProperty (String prop) {
	final String v = config.getProperty(prop);
	// Comparison is exact and case-sensitive, so "TRUE" or a missing key both yield false.
	return v == null ? false : v.equals("true");
}

private String getValueForSchemeMenuName (String name) {
	if (name.equals("White on Black"))
		return "black";
	return "white";
}

private String getAlternateSchemeMenuName (String v) {
	if (v.equals("white"))
		return "White on Black";
	return "Black on White";
}

private String tf (boolean b) {
	return b ? "true" : "false";
}

/**
 * Asks for a new minimum field width until an integer is entered or the dialog is cancelled.
 */
private void getFieldWidth () {
	int width;
	try {
		// A missing key also lands in the catch, since parseInt(null) throws
		// NumberFormatException, so the dialog then opens with 100.
		width = Integer.parseInt(config.getProperty("fieldwidth"));
	} catch (NumberFormatException e) {
		System.out.println("GraphicViewer: illegal field width in configuration");
		width = 100;
	}
	JOptionPane pane = new JOptionPane("Enter minimum field display width:",
		JOptionPane.PLAIN_MESSAGE,
		JOptionPane.OK_CANCEL_OPTION);
	pane.setWantsInput(true);
	// Prefills the input field with the current width so the user can edit it.
	pane.setInitialSelectionValue("" + width);
	JDialog dialog = pane.createDialog(this, "Field Width");

	// The same dialog is shown again after each bad entry; the loop ends only on a valid integer
	// with OK, on cancel, or on a null value.
	while (true) {
        dialog.show();
        Object opt = pane.getValue();
        if (opt == null)
			return;
        if (((Integer) opt).intValue() == JOptionPane.OK_OPTION) {
			try {
	        	// For example "120" fires fieldwidth="120" and closes; "12.5" or " 120" fails
	        	// parsing, shows the error, and loops.
	        	width = Integer.parseInt((String) pane.getInputValue());
				firePropertyChange("fieldwidth", "" + width);
				return;
			}
			catch (NumberFormatException e) {
				JOptionPane.showMessageDialog(this,
					"Field width value must be an integer.",
					"Field Width Error",
					JOptionPane.ERROR_MESSAGE);
			}
		}
		else {
			return;
		}
    }
}

/**
 * Fills the history menu with the most recent concepts, newest first.
 * Each item's action command is its index in the history stack.
 */
private void buildHistory (Stack history) {
	int size = history.size();
	// With 15 entries len is 10 and i runs 14 down to 5; with 3 entries i runs 2 down to 0; with
	// none the loop is skipped.
	int len = size > MAX_HISTORY_LENGTH ? MAX_HISTORY_LENGTH : size;
	historyMenu.removeAll();
	for (int i = size - 1; i >= size - len; i--) {
		JMenuItem item = new JMenuItem(getMenuName((DTSConcept)history.get(i)));
		// The absolute stack index rides in the action command so the shared listener can recover
		// which entry was chosen.
		item.setActionCommand("" + i);
		item.addActionListener(
			new ActionListener () {
				public void actionPerformed (ActionEvent ae) {
					int idx = Integer.parseInt(ae.getActionCommand());
					fireActionEvent(idx, HISTORY_EVENT);
				}
			}
		);
		historyMenu.add(item);
	}
	// An empty stack leaves the submenu disabled rather than showing it empty.
	historyMenu.setEnabled(len > 0);
}

private String getMenuName (DTSConcept con) {
	// A null stack entry is listed under the root label.
	return con == null ? ROOT_EVENT : con.getName();
}

Vector<PropertyChangeListener> listeners = new Vector<PropertyChangeListener>();

/**
 * This replaces the inherited component method, so listeners added here receive only events from
 * the two-argument firePropertyChange below, not Swing's own bound-property events. The null check
 * covers calls made during superclass construction, before the field initialiser has run.
 */
public void addPropertyChangeListener (PropertyChangeListener al) {
	if (listeners != null)
		listeners.addElement(al);
}

public void removePropertyChangeListener (PropertyChangeListener al) {
	if (listeners != null)
		listeners.removeElement(al);
}

protected void firePropertyChange (String property, Object obj) {
	if (listeners != null) {
		// Old value is always null and dispatch is direct, so every click is delivered even when
		// the value did not change.
		PropertyChangeEvent pce = new PropertyChangeEvent(this, property, null, obj);
		for (int i = 0; i < listeners.size(); i++) {
			listeners.elementAt(i).propertyChange(pce);
		}
	}
}

/**
 * Kept apart from the property listeners; holds the navigation listeners registered by the owner.
 */
EventListenerList listenerList = new EventListenerList();
public void addActionListener (ActionListener al) {
	listenerList.add(ActionListener.class, al);
}
public void removeActionListener (ActionListener al) {
	listenerList.remove(ActionListener.class, al);
}
protected void fireActionEvent (int id, String command) {
	EventListener[] listeners = listenerList.getListeners(ActionListener.class);
	// Notifies listeners from last added to first, each with a fresh ActionEvent whose id is the
	// history index or zero.
	for (int i = listeners.length - 1; i >= 0; i--) {
		((ActionListener) listeners[i]).actionPerformed(new ActionEvent(this,
			id, command));
	}
}

}
