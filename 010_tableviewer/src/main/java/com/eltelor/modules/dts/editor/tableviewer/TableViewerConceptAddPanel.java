/*
 * Provides a panel, used on its own or inside a dialog, where the user drops one or more concepts
 * onto a read-only text field, picks one of ten add or remove actions and presses OK. drop()
 * passes the event to loadResults, which fills results and the field text. OK then fires an
 * ActionEvent to every registered ActionListener, with the combo index as its id and the field
 * text as its command. getConcepts returns the dropped concepts, and Cancel closes the enclosing
 * window.
 */
package com.eltelor.modules.dts.editor.tableviewer;

import com.eltelor.beans.dts.plugin.transferable.DTSDataFlavor;
import com.eltelor.dts.client.concept.DTSConcept;
import com.eltelor.modules.dts.editor.plugin.QualifiedObject;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.EventListener;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.EventListenerList;

import org.apache.log4j.Category;

/** 
 *  Internal Table Viewer class;
 *     provides dialog content for adding a concept by drag&drop
 */
class TableViewerConceptAddPanel extends JPanel implements ActionListener, DropTargetListener {
	/**
	 * Index k from 0 to 4 is an addition, and index k+5 is the matching removal.
	 */
	static final String[] actions =
	{ "+ Concept",
	  "+ Children",
	  "+ Concept & Children",
	  "+ Descendants",
	  "+ Concept & Descendants",
	  "- Concept",
	  "- Children",
	  "- Concept & Children",
	  "- Descendants",
	  "- Concept & Descendants" };
	static final int CONCEPT                 = 0;
	static final int CHILDREN                = 1;
	static final int CONCEPT_AND_CHILDREN    = 2;
	static final int DESCENDANTS             = 3;
	static final int CONCEPT_AND_DESCENDANTS = 4;
	/**
	 * Removals start here: index 7, "- Concept & Children", is DELETE plus CONCEPT_AND_CHILDREN.
	 */
	static final int DELETE                  = 5;

	JButton okButton;
	JButton cancelButton;
	JTextField conceptField;
	JComboBox actionCombo;
	/**
	 * Null only until the constructor calls loadResults; after that it is always an array, and
	 * empty when nothing usable was dropped.
	 */
	DTSConcept[] results = null;
	/**
	 *  Construct a permanent panel with no concepts loaded
	 */
	TableViewerConceptAddPanel() {
		// With no drop event, loadResults leaves the field blank and results empty.
		this(null);
	}
	/**
	 *  Construct the panel: permanent or dialog-type
	 */
	TableViewerConceptAddPanel(DropTargetDropEvent de) {
		GridBagLayout gb = new GridBagLayout();
		setLayout(gb);
		GridBagConstraints gc = new GridBagConstraints();
		//Upper JLabel
		gc.anchor    = GridBagConstraints.CENTER;
		gc.gridwidth = 2;
		gc.gridheight= 1;
		gc.gridx     = 0;
		gc.gridy     = 0;
		gc.weightx   = 0;
		gc.weighty   = 0;
		gc.fill      = GridBagConstraints.HORIZONTAL;
		gc.insets    = new Insets(10,5,5,5);
		JLabel label = new JLabel(" Drag Concept(s) to be added here: ", JLabel.CENTER);
		add(label, gc);
		//Concept Name field
		gc.insets    = new Insets(5,5,5,5);
		gc.gridy++;
		conceptField = new JTextField(100);
		conceptField.setEditable(false);
		add(conceptField, gc);
		//Action Combo
		gc.gridy++;
		gc.gridx     =0;
		gc.gridwidth = 1;
		label = new JLabel("Action: ", JLabel.RIGHT);
		add(label, gc);
		gc.gridx++;
		actionCombo = new JComboBox(actions);
		add(actionCombo, gc);
		//OK button
		gc.gridy++;
		gc.gridx  = 0;
		gc.gridwidth = 2;
		JPanel buttonPanel = new JPanel();
		okButton = new JButton(" OK ");
		okButton.addActionListener(this);
		buttonPanel.add(okButton);
		//Cancel button
		cancelButton = new JButton(" Cancel ");
		cancelButton.addActionListener(this);
		buttonPanel.add(cancelButton);
		add(buttonPanel, gc);
		//initialize
		dropTarget = new DropTarget(conceptField, DnDConstants.ACTION_MOVE, this, true);
		setPreferredSize( new Dimension(400, 0) );
		// Must come after conceptField is created, because loadResults writes to it.
		loadResults(de);
	}
	/**
	 *  Get array of selected concept/concepts that the panel holds
	 */
	public DTSConcept[] getConcepts() {
		return results;
	}
	/**
	 *  Load (or clear) the concepts displayed (in single text-field) from drop-event
	 */
	private boolean loadResults(DropTargetDropEvent de) {
		// Reset first, so a failure, an unknown flavor or a null concept leaves an empty array
		// rather than the previous drop.
		results = new DTSConcept[0];
		String s="";

		if(de!=null) {
			try {
				Transferable trans = de.getTransferable();
				// The multi flavor is checked before the single concept flavor, so when both are
				// offered the multi path is taken.
				if(trans.isDataFlavorSupported(DTSDataFlavor.multiFlavor)) {
					System.out.println("TableViewer.multi-drop");
					Vector vec = (Vector)trans.getTransferData(DTSDataFlavor.multiFlavor);
					if(vec.get(0) instanceof DTSConcept) {
						// Calling toArray on a zero-length array allocates a new DTSConcept array
						// sized to the vector; three dropped concepts give length 3.
						results = (DTSConcept[])vec.toArray(results);
						s = "(multiple)";
					}
				} else {
					System.out.println("TableViewer.single drop");
					if(trans.isDataFlavorSupported(DTSDataFlavor.conceptFlavor)) {
						DTSConcept con =
							(DTSConcept)trans.getTransferData(DTSDataFlavor.conceptFlavor);
						if(con!=null) {
							results = new DTSConcept[1];
							results[0] = con;
							s = QualifiedObject.getNameForObject(con);
						}
					}
				}
				System.out.println("TableViewer.Drop recognized in ConceptAddPanel: "+s);
			} catch (Exception e) {
				Category.getInstance("tableviewer").error(e);
				e.printStackTrace();
			}
		}

		// White undoes the yellow set by dragEnter, and putting the caret at 0 keeps the start of
		// a long name in view.
		conceptField.setBackground(Color.white);
		conceptField.setText(s);
		conceptField.setCaretPosition(0);
		// True only when a name or "(multiple)" was set; drop() uses this to accept or reject the
		// drop.
		return !s.equals("");
	}
	private static final Cursor busyCursor = new Cursor(Cursor.WAIT_CURSOR);
	private static final Cursor defCursor  = new Cursor(Cursor.DEFAULT_CURSOR);

	public void actionPerformed(ActionEvent ae) {
		if(ae.getSource()==okButton) {
			String name = conceptField.getText();
			// An empty field, such as after an earlier OK, makes OK do nothing.
			if(!name.equals("")) {
				setCursor(busyCursor);
				int id = actionCombo.getSelectedIndex();
				// Listeners run synchronously here, so the busy cursor covers their work; the id
				// carries the combo index, not an AWT event type.
				fireActionEvent( new ActionEvent(this, id, name) );
				setCursor(defCursor);
				conceptField.setText("");
			}
		} else {
			SwingUtilities.getWindowAncestor(this).dispose();
		}
	}
	//---------------------------------------------------------------------------------
	EventListenerList listenerList = new EventListenerList();
	DropTarget dropTarget;

	public void addActionListener(ActionListener al) {
		listenerList.add(ActionListener.class, al);
	}
	public void removeActionListener(ActionListener al) {
		listenerList.remove(ActionListener.class, al);
	}
	protected void fireActionEvent( ActionEvent ae ) {
        EventListener[] listeners = listenerList.getListeners(ActionListener.class);
        // Walks backwards, so the listener added last is notified first.
        for( int i=listeners.length-1; i>=0 ; i-- )
            ( (ActionListener)listeners[i] ).actionPerformed( ae );
	}
	//---------------------------------------------------------------------------------
	public void dragEnter(DropTargetDragEvent de) {
		// Yellow marks the field as the drop spot until dragExit or loadResults sets it back to
		// white.
		conceptField.setBackground(Color.yellow);
		de.acceptDrag(DnDConstants.ACTION_MOVE);
	}
	public void dragOver(DropTargetDragEvent de) {
	}
	public void drop(DropTargetDropEvent de) {
		// The transfer data is read before acceptDrop, and a drop that yields no text is rejected.
		if(loadResults(de)) {
			de.acceptDrop(DnDConstants.ACTION_MOVE);
			de.dropComplete(true);
		} else {
			de.rejectDrop();
		}
	}
	public void dragExit(DropTargetEvent de) {
		conceptField.setBackground(Color.white);
	}
	public void dropActionChanged(DropTargetDragEvent de) {
	}
	//---------------------------------------------------------------------------------
}
