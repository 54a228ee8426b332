/*
 * Application-modal confirmation asking whether to rewrite a V3 query in V4 format. showDialog
 * builds and centres the dialog, then blocks in setVisible until a button hides it. After that it
 * reads the cancel flag and the checkbox to produce its result: -1, 0 or 1. Closing the window
 * from the title bar leaves cancel true and so reports -1.
 */
package com.eltelor.modules.dts.editor.tql.editor;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

/**
 * Confirmation dialog for rewriting a V3 query to V4 format.
 */

public class RewriteDialog extends JDialog {
    
    /**
     * Shown as the first three rows of the info panel, in this order.
     */
    private static final String [] TEXT = {
        "Query is in V3 format.", 
        "Do you want the query rewritten to V4 format?",
        "The query will still need to be saved."
    };
    
    private JButton rewriteButton;
    private JButton cancelButton;
    private JCheckBox hideBox; 
    /**
     * True unless Rewrite was pressed; showDialog reads it after the modal call returns.
     */
    private boolean cancel; 
    
    /**
     * Creates the modal dialog for the given owner.
     */
    protected RewriteDialog(Window owner) {
        // APPLICATION_MODAL blocks input to every other window of the application while the dialog
        // is shown.
        super(owner, "Rewrite V3 Query", Dialog.ModalityType.APPLICATION_MODAL);
        setContentPane(createMainPanel());
    }
        
    /**
     * Display Query Language Rewrite dialog
     * 
     * @param parent
     * @return -1 to cancel, 0 to continue, 1 to "continue always"
     */
    public static int showDialog(JComponent parent) {
        // parent must be inside a window. With no window ancestor this is null, and reading its
        // location below throws NullPointerException.
        Window window = SwingUtilities.getWindowAncestor(parent);
        
        RewriteDialog dialog = new RewriteDialog(window);
        dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        dialog.pack();
        int x = window.getLocation().x + 
                (window.getSize().width - dialog.getSize().width)/2;
        int y = window.getLocation().y + 
                (window.getSize().height - dialog.getSize().height)/2;
        dialog.setLocation(x, y);
        // Makes Enter trigger Rewrite.
        dialog.getRootPane().setDefaultButton(dialog.rewriteButton);
        
        // Set before showing, so dismissing the dialog without either button counts as cancel.
        dialog.cancel = true;
        dialog.setVisible(true); // will block until dialog is hidden
        // setVisible returns only after a button hides the dialog or it is closed. The fields stay
        // readable after dispose.
        dialog.dispose();
        if (dialog.cancel) {
            return -1;
        } else {
            // Returns 1 only when Rewrite was pressed with the checkbox ticked, and 0 when it was
            // pressed without it.
            return dialog.hideBox.isSelected() ? 1 : 0;
        }
    } 
    
    /**
     * Initialize main panel
     */
    private JPanel createMainPanel() {
        JPanel panel = new JPanel(new BorderLayout());
        panel.add(createInfoPanel(), BorderLayout.CENTER);
        panel.add(createButtonPanel(), BorderLayout.SOUTH);
        return panel;
    }

    private JPanel createButtonPanel() {
        JPanel buttons = new JPanel();
         
        rewriteButton = new JButton(" Rewrite ");
        rewriteButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                cancel = false;
                // Hiding the dialog is what ends the blocking setVisible call in showDialog.
                setVisible(false);
            }
        });
        buttons.add(rewriteButton);
         
        cancelButton = new JButton(" Cancel ");
        cancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                cancel = true;
                setVisible(false);
            }
        });
        buttons.add(cancelButton);
          
        return buttons; 
    } 
    
    private Component createInfoPanel() {
        JPanel panel = new JPanel(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.anchor = GridBagConstraints.CENTER;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.weighty = 0;
        
        // All rows sit in column 0 with weight 0. The checkbox in row 3 gets wider top and bottom
        // insets to set it apart.
        addComponent(panel, gbc, new JLabel(TEXT[0]), 0, 0, 0, 
                new Insets(20, 10, 5, 10));
        addComponent(panel, gbc, new JLabel(TEXT[1]), 0, 1, 0, 
                new Insets(5, 10, 5, 10));
        addComponent(panel, gbc, new JLabel(TEXT[2]), 0, 2, 0, 
                new Insets(5, 10, 5, 10));
        hideBox = new JCheckBox("Always rewrite. Do not display this dialog again.");
        addComponent(panel, gbc, hideBox, 0, 3, 0, 
                new Insets(20, 10, 20, 10));
        return panel;
    }
    
    private void addComponent(JPanel panel, GridBagConstraints gbc, Component c, 
            int x, int y, float wt, Insets i) {
        // The single GridBagConstraints object is reused for every component. GridBagLayout keeps
        // its own copy of the constraints on each add, so later changes do not affect components
        // already added.
        gbc.gridx = x; gbc.gridy = y;
        gbc.weightx = wt;
        gbc.insets = i;
        panel.add(c, gbc);
    }
}
