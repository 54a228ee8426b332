/*
 * Asks for a concept name in a panel placed inside a window, and hands the name to registered
 * listeners. OK and Enter in the field both lead to actionPerformed, which trims the text, fires
 * an ActionEvent carrying the name as its command and then disposes the enclosing window; Cancel
 * only disposes it. Listeners are kept in an EventListenerList and called from fireActionEvent.
 */
package com.eltelor.modules.dts.editor.tableviewer;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.EventListener;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.EventListenerList;

/**
 *  Internal Table Viewer class;
 *     provides dialog content for naming a new concept of the active namespace.
 *     OK fires an ActionEvent whose command is the name, then closes the window.
 */
class TableViewerNamespaceNewPanel extends JPanel implements ActionListener {
	JButton okButton;
	JButton cancelButton;
	JTextField nameField;

	TableViewerNamespaceNewPanel() {
		setLayout(new GridBagLayout());
		GridBagConstraints gc = new GridBagConstraints();
		gc.anchor    = GridBagConstraints.CENTER;
		gc.fill      = GridBagConstraints.HORIZONTAL;
		gc.gridx     = 0;
		gc.gridy     = 0;
		gc.insets    = new Insets(10,5,5,5);
		add(new JLabel("Concept Name: ", JLabel.RIGHT), gc);
		gc.gridx++;
		gc.weightx   = 1;
		nameField = new JTextField(25);
		nameField.addActionListener(this);
		add(nameField, gc);
		//OK and Cancel buttons
		gc.gridy++;
		gc.gridx     = 0;
		gc.gridwidth = 2;
		gc.weightx   = 0;
		gc.insets    = new Insets(5,5,5,5);
		JPanel buttonPanel = new JPanel();
		okButton = new JButton(" OK ");
		okButton.addActionListener(this);
		buttonPanel.add(okButton);
		cancelButton = new JButton(" Cancel ");
		cancelButton.addActionListener(this);
		buttonPanel.add(cancelButton);
		add(buttonPanel, gc);
		setPreferredSize( new Dimension(400, 100) );
	}

	public void actionPerformed(ActionEvent ae) {
		if(ae.getSource()==cancelButton) {
			close();
			return;
		}
		// OK or Enter in the field; an empty name does nothing
		String name = nameField.getText().trim();
		// An empty or blank name leaves the window open and notifies no listener.
		if(!name.equals("")) {
			// Listeners run before the window is disposed, during the same click or Enter.
			fireActionEvent( new ActionEvent(this, ActionEvent.ACTION_PERFORMED, name) );
			close();
		}
	}
	private void close() {
		Window win = SwingUtilities.getWindowAncestor(this);
		// Without an enclosing window nothing is closed.
		if(win!=null) win.dispose();
	}
	//---------------------------------------------------------------------------------
	EventListenerList listenerList = new EventListenerList();

	public void addActionListener(ActionListener al) {
		listenerList.add(ActionListener.class, al);
	}
	public void removeActionListener(ActionListener al) {
		listenerList.remove(ActionListener.class, al);
	}
	protected void fireActionEvent( ActionEvent ae ) {
        EventListener[] listeners = listenerList.getListeners(ActionListener.class);
        // Calls the listeners from the last one added back to the first.
        for( int i=listeners.length-1; i>=0 ; i-- )
            ( (ActionListener)listeners[i] ).actionPerformed( ae );
	}
}
