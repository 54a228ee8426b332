/*
 * A modal dialog that asks for a name and an authority when a new namespace or subset target is
 * created. showDialog builds the dialog, centres it over the parent's window, blocks until OK or
 * Cancel hides it, then returns the fields as a two-element array, or null when cancelled. The
 * cancel flag is shared between showDialog and the button listeners and decides which result comes
 * back.
 */
package com.eltelor.modules.dts.editor.importwizard;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.PlainDocument;

/**
 * This is the popup dialog box that shows up when creating a new 
 * namespace or subset target.
 */
public class NewTargetDialog extends JDialog {

	/**
	 * Positions in the array returned by showDialog: the trimmed name at 0 and the selected
	 * authority at 1.
	 */
	static final int NAME_IDX = 0;
	static final int AUTHORITY_IDX = 1;

	private JButton okButton;
	private JButton cancelButton;

	private JTextField nameField;
	private JComboBox<String> authorityBox;

	/**
	 * Set true before the dialog is shown and cleared only by a successful OK, so closing the
	 * window through its frame also counts as a cancel.
	 */
	private boolean cancel;


	protected NewTargetDialog(Window owner, boolean isNamespace, String defName) {
		super(owner,
			  isNamespace ? "New Namespace" : "New Subset",
			  Dialog.ModalityType.APPLICATION_MODAL);
		setContentPane(createMainPanel(isNamespace));
		// The field exists only after createMainPanel runs, so the default name is set after the
		// content pane is built.
		nameField.setText(defName);
	}
	
	
	public static String[] showDialog(JComponent parent, boolean isNamespace, String defName) {
		final Window window = SwingUtilities.getWindowAncestor(parent);
		final NewTargetDialog dialog = new NewTargetDialog(window,
														   isNamespace,
														   defName);
		dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		dialog.pack();
		// Centres the dialog over the owner window; for example, a window at x=100 with width 800
		// and a packed dialog 300 wide gives x = 100 + (800 - 300) / 2 = 350.
		int x = window.getLocation().x + (window.getSize().width - dialog.getSize().width)/2;
		int y = window.getLocation().y + (window.getSize().height - dialog.getSize().height)/2;
		dialog.setLocation(x,y);
		dialog.getRootPane().setDefaultButton(dialog.okButton);
		dialog.cancel = true;
		// The dialog is application modal, so this call blocks until a button listener hides it or
		// the frame is closed.
		dialog.setVisible(true);
		dialog.dispose();
		if( dialog.cancel ) {
			return null;
		} else if( isNamespace ) {
			return new String[]{ dialog.nameField.getText().trim(), (String)dialog.authorityBox.getSelectedItem() };
		} else {
			return new String[]{ dialog.nameField.getText().trim(), (String)dialog.authorityBox.getSelectedItem() };
		}
	}
	

	private JPanel createMainPanel(boolean isNamespace) {
		JPanel panel = new JPanel(new BorderLayout());
		panel.add(createInfoPanel(isNamespace), BorderLayout.CENTER);
		panel.add(createButtonPanel(), BorderLayout.SOUTH);
		// Fixes the width at 300 pixels while keeping the height the laid-out children ask for.
		panel.setPreferredSize(new Dimension(300,panel.getPreferredSize().height));
		return panel;
	}


	private JPanel createButtonPanel() {
		JPanel buttons = new JPanel();
		okButton = new JButton(" OK ");
		okButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				String name = nameField.getText().trim();
				// A blank or all-space name shows an error and leaves the dialog open, so
				// showDialog never returns an empty name.
				if( name.equals("") ) {
					JOptionPane.showMessageDialog(NewTargetDialog.this,
												  "Name cannot be empty!",
												  "Name Error",
												  JOptionPane.ERROR_MESSAGE);
				}else {
					cancel = false;
					setVisible(false);
				}
			}
		});
		buttons.add(okButton);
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


	private Component createInfoPanel(boolean isNamespace) {
		JPanel panel = new JPanel(new GridBagLayout());
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.anchor = GridBagConstraints.CENTER;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.weighty = 0.0;

		addComponent(panel, gbc, new JLabel("Name:"), 0, 0, 0.0f, new Insets(10,10,5,5));
		nameField = new JTextField();
		addComponent(panel,gbc, nameField, 1, 0, 1.0f, new Insets(10,5,5,10));

		addComponent(panel, gbc, new JLabel("Authority:"), 0, 1, 0.0f, new Insets(5,10,10,5));
		authorityBox = new JComboBox<>(ImportWizardUtils.getAuthorityNames());
		addComponent(panel,gbc, authorityBox, 1, 1, 0.1f, new Insets(5,5,10,10));

		return panel;
	}


	private void addComponent(JPanel panel, GridBagConstraints gbc, Component c, 
							  int x, int y, float wt, Insets i) {
		// The constraints object is shared and changed on each call, so the anchor and fill set in
		// createInfoPanel carry over to every component.
		gbc.gridx = x;
		gbc.gridy = y;
		gbc.weightx = wt;
		gbc.insets = i;
		panel.add(c, gbc);
	}


	private class NumberField extends JTextField {
		protected Document createDefaultModel() {
			return new NumberDocument();
		}
	}

	public class NumberDocument extends PlainDocument {
		public void insertString(int offs, String str, AttributeSet attr)
			throws BadLocationException {
			// Each inserted string is stripped to its digits before insertion, so "a1b2" becomes
			// "12"; a null string inserts nothing.
			if( str == null ) return;
			char[] numbers = str.toCharArray();
			StringBuffer buff = new StringBuffer();
			for(int i=0; i<numbers.length; i++) {
				if( Character.isDigit(numbers[i]) )
					buff.append(numbers[i]);
			}
			super.insertString(offs, buff.toString(), attr);
		}
	}
 }
