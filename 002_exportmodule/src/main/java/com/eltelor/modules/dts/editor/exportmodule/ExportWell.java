/*
 * Shows a small modeless dialog with the live entry count of a drop list, used as a compact drop
 * target in place of a larger window. showDialog builds the dialog over the window of a given
 * component and can hide that window. The count label accepts drops through an ExportHandler tied
 * to the same list. The dialog listens to the list's model so the count stays current. Maximize
 * shows the original window again, removes the listener and disposes the dialog.
 */
package com.eltelor.modules.dts.editor.exportmodule;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

/**
 *  A simple dialog to display the number of items
 *  in a drop list.
 */

public class ExportWell extends JDialog implements ListDataListener {

    private static final int PREF_WIDTH = 140;
    private static final int PREF_HEIGHT = 80;

    private JLabel headerLabel;
    private JLabel countLabel;
    /**
     * Shared by the count label's transfer handler, the Maximize listener and refreshCount.
     */
    private final DropList dropList;

    public static void showDialog(JComponent comp, DropList dropList,
				  boolean hideParent)
    {
	Window window = SwingUtilities.getWindowAncestor(comp);
	ExportWell dialog = new ExportWell(window, dropList);
	// The close button does nothing, so in this class only Maximize disposes the dialog and brings
	// the hidden window back.
	dialog.setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
	dialog.pack();
	dialog.setLocationRelativeTo(comp);
	// When hideParent is true, the parent window is hidden and the well stands in for it until
	// Maximize is pressed.
	if (hideParent) window.setVisible(false);
	dialog.setVisible(true);
    }

    private ExportWell(Window w, DropList dl) {
	// Modeless, so other windows stay usable while items are dropped on the well.
	super(w, "ExportWell", Dialog.ModalityType.MODELESS);
	final Window window = w;
	dropList = dl;

	final JPanel content = new JPanel(new BorderLayout());
	setTitle("Export Well");

	// setup the count panel
	JPanel panel = new JPanel(new BorderLayout());
	panel.setBorder(BorderFactory.createCompoundBorder(
              BorderFactory.createEmptyBorder(2,2,2,2),
              BorderFactory.createLineBorder(Color.gray)));

  	countLabel = new JLabel(" ", SwingConstants.CENTER);
        // Drops on the label go through an ExportHandler bound to the same list, so they change
        // the count the label shows.
        countLabel.setTransferHandler(new ExportHandler(dropList));
        countLabel.setBorder(BorderFactory.createCompoundBorder(
              BorderFactory.createEmptyBorder(3,3,3,3),
              BorderFactory.createLoweredBevelBorder()));
	panel.add(countLabel, "Center");

	JPanel maxPanel = new JPanel(new BorderLayout());
	maxPanel.setBorder(BorderFactory.createEmptyBorder(2,2,2,2));
	JButton maxBtn = new JButton("Maximize");

	maxBtn.addActionListener(new ActionListener() {
	    public void actionPerformed(ActionEvent ae) {
		window.setVisible(true);
		// Detaches from the model before disposing; otherwise the list would keep calling
		// refreshCount on a closed dialog.
		dropList.getModel().removeListDataListener(ExportWell.this);
		dispose();
	    }
	});

	maxPanel.add(maxBtn, "Center");
	panel.add(maxPanel, "Last");
	content.add(panel, "Center");

	// add the main panel to the controller frame
	content.setPreferredSize(new Dimension(PREF_WIDTH, PREF_HEIGHT));
	setContentPane(content);

	// add list listener, and initialize the count
	dropList.getModel().addListDataListener(this);
	// The listener reacts only to later changes, so the current size is shown right away.
	refreshCount();
    }

    private void refreshCount() {
	int count = dropList.getModel().getSize();
	// The HTML wraps the text over two centred lines: a size of 1 shows "1" above "entry", while 0
	// or 3 shows the number above "entries".
	countLabel.setText("<html><center>" + count +
			   "<br>" +
			   (count == 1 ? "entry" : "entries") +
			   "</center></html>");
    }

    /**
     * Each of the three list events simply recounts the model size, whatever interval it reports.
     */
    public void contentsChanged(ListDataEvent lde) {
	refreshCount();
    }

    public void intervalAdded(ListDataEvent lde) {
	refreshCount();
    }

    public void intervalRemoved(ListDataEvent lde) {
	refreshCount();
    }
}
