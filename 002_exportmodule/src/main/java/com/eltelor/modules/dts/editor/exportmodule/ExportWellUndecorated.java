/*
 * Shows a small borderless, modeless window that displays how many entries a DropList's model
 * holds and accepts drops on its count label through an ExportHandler, while dragging its header
 * moves it. showDialog builds the window next to a component and can hide that component's window.
 * The Maximize button undoes this: it shows that window again, unregisters the list listener and
 * disposes the dialog. Between construction and Maximize the dialog stays registered on the list
 * model, so each model change updates the count.
 */
package com.eltelor.modules.dts.editor.exportmodule;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

/** 
* A floating drop window for exporting Concepts.
*/
public class ExportWellUndecorated extends JDialog implements ListDataListener {
private static final int PREF_WIDTH = 150;
private static final int PREF_HEIGHT = 100;

private JLabel headerLabel;
private JLabel countLabel;
private final DropList dropList;

/**
 * The dialog is created with no owner. The window argument is kept only so the Maximize button can
 * show it again.
 */
private ExportWellUndecorated(Window window, DropList list) {
	super(null, "ExportWell", Dialog.ModalityType.MODELESS);
	this.setUndecorated(true);
	this.dropList = list;
	JPanel wellPanel = new JPanel(new BorderLayout());
	wellPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createRaisedBevelBorder(), BorderFactory.createLoweredBevelBorder()));
	headerLabel = new JLabel("<html><b>" + "Export Well</b></html>", JLabel.CENTER);
	headerLabel.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
	WellMouseHandler mouseHandler = new WellMouseHandler();
	headerLabel.addMouseListener(mouseHandler);
	headerLabel.addMouseMotionListener(mouseHandler);
	wellPanel.add(headerLabel, BorderLayout.PAGE_START);
	
	JPanel innerPanel = new JPanel(new BorderLayout());
	innerPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2), BorderFactory.createLineBorder(Color.gray)));
	countLabel = new JLabel(" ", JLabel.CENTER);
	// The count label is the drop target, and its ExportHandler gets the same list whose size the
	// label shows.
	countLabel.setTransferHandler(new ExportHandler(dropList));
	countLabel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3), BorderFactory.createLoweredBevelBorder()));
	innerPanel.add(countLabel, BorderLayout.CENTER);

	JPanel maxPanel = new JPanel(new BorderLayout());
	maxPanel.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
	JButton maxBtn = new JButton("Maximize");
	// This shows the window even when showDialog did not hide it, and then detaches the listener
	// so a disposed dialog no longer receives list events.
	maxBtn.addActionListener(new ActionListener() {
		@Override
		public void actionPerformed(ActionEvent e) {
			// Show the parent window again
			window.setVisible(true);
			// Clean up
			ExportWellUndecorated.this.dropList.getModel().removeListDataListener(ExportWellUndecorated.this);
			ExportWellUndecorated.this.dispose();
		}
	});
	maxPanel.add(maxBtn, BorderLayout.CENTER);
	innerPanel.add(maxPanel, BorderLayout.PAGE_END);

	wellPanel.add(innerPanel, BorderLayout.CENTER);
	wellPanel.setPreferredSize(new Dimension(PREF_WIDTH, PREF_HEIGHT));
	this.setContentPane(wellPanel);
	// Listen for changes to the drop list
	dropList.getModel().addListDataListener(this);
	// The label starts as a blank placeholder and gets its first count here, after registration,
	// so it is current from the moment it is shown.
	refreshCount();
}

private void refreshCount() {
	int count = dropList.getModel().getSize();
	// For example, a size of 1 gives "1 entry", while 0 or 3 gives "0 entries" or "3 entries".
	countLabel.setText("<html><center>" + count + "<br>" + (count == 1? "entry" : "entries") + "</center></html>"); // Don't localize
}
	
public static void showDialog(JComponent comp, DropList dropList, boolean hideParent) {
	final Window window  = SwingUtilities.getWindowAncestor(comp);
	ExportWellUndecorated dialog = new ExportWellUndecorated(window, dropList);
	// Close requests are ignored, so in this code the Maximize button is the only way to remove
	// the dialog.
	dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
	// pack runs before setLocationRelativeTo so the final size is known when the dialog is placed
	// next to comp.
	dialog.pack();
	dialog.setLocationRelativeTo(comp);
	if (hideParent) {
		window.setVisible(false);
	}
	dialog.setVisible(true);
}

/**
 * Moves the undecorated dialog by dragging its header. Screen coordinates are used because the
 * header moves with the window, so coordinates relative to the component would shift during the
 * drag.
 */
private class WellMouseHandler extends MouseAdapter {
	private Point pressedPt;
	private Point location;
	private boolean isMoving = false;

	@Override
	public void mousePressed(MouseEvent evt) {
		isMoving = true;
		pressedPt = evt.getLocationOnScreen();
		// The start location is saved so each drag sets an absolute position. For example,
		// pressing at (500,300) with the dialog at (400,250) and dragging to (520,290) gives
		// (420,240).
		location = ExportWellUndecorated.this.getLocation();
		ExportWellUndecorated.this.setCursor(
				Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));
	}
	
	@Override
	public void mouseReleased(MouseEvent evt) {
		isMoving = false;
		ExportWellUndecorated.this.setCursor(Cursor.getDefaultCursor());
	}

	@Override
	public void mouseExited(MouseEvent evt) {
		// Leaving the header ends a move exactly as a release does.
		mouseReleased(evt);
	}

	@Override
	public void mouseDragged(MouseEvent evt) {
		if (isMoving) {
			Point pt = evt.getLocationOnScreen();
			int dX = pt.x - pressedPt.x;
			int dY = pt.y - pressedPt.y;
			System.out.println("moving " + dX + ":" + dY);
			ExportWellUndecorated.this.setLocation(location.x + dX, location.y + dY);
		}
	}
}

/**
 * Each of the three list events recounts the whole model instead of applying the event's interval.
 */
@Override
public void contentsChanged(ListDataEvent arg0) {
	refreshCount();
}

@Override
public void intervalAdded(ListDataEvent arg0) {
	refreshCount();
}

@Override
public void intervalRemoved(ListDataEvent arg0) {
	refreshCount();
}

}
