/*
 * Lets a user try values against an attribute's RegEx and integer range in a small modeless
 * dialog. showTestDialog builds the dialog around a new panel, centres it on the owner and shows
 * it; Test or Enter in the value field run the static test check and show its result in the label,
 * and Cancel disposes the dialog.
 */
package com.eltelor.modules.dts.editor.templatemodule;

import com.eltelor.modules.dts.editor.templateeditor.TemplateAttribute;
import com.eltelor.modules.dts.editor.templateeditor.TemplateRange;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Modeless dialog to try sample values against an attribute's RegEx or integer range.
 */
class AttributeTestPanel extends JPanel implements ActionListener {
	private static final int TEST_WIDTH = 300;

	private final TemplateAttribute attribute;
	private final JDialog owner;

	JLabel errLabel;
	JTextField inputField;
	JButton testButton;
	JButton cancelButton;

	private AttributeTestPanel(TemplateAttribute attr, JDialog dialog) {
		super(new BorderLayout());
		attribute = attr;
		owner = dialog;
		add(createTestPanel(), BorderLayout.CENTER);
		add(createButtonPanel(), BorderLayout.SOUTH);
	}

	static void showTestDialog(JDialog owner, TemplateAttribute attr) {
		JDialog dialog = new JDialog(owner, "Test " + attr.getName(), false);
		dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		dialog.setContentPane(new AttributeTestPanel(attr, dialog));
		dialog.pack();
		// Keeps the packed height but forces the width to 300.
		dialog.setSize(new Dimension(TEST_WIDTH, dialog.getPreferredSize().height));
		// Centres on the owner: an owner at x 100 and 600 wide with a 300-wide dialog gives x 250;
		// a dialog larger than the owner lands left of or above it.
		int x = owner.getLocation().x + (owner.getSize().width - dialog.getSize().width) / 2;
		int y = owner.getLocation().y + (owner.getSize().height - dialog.getSize().height) / 2;
		dialog.setLocation(x, y);
		dialog.setVisible(true);
	}

	private JPanel createTestPanel() {
		GridBagConstraints gc = new GridBagConstraints();
		JPanel panel = new JPanel(new GridBagLayout());
		gc.anchor = GridBagConstraints.WEST;
		gc.fill = GridBagConstraints.BOTH;
		gc.gridy = 0;
		gc.gridx = 0;
		gc.insets = new Insets(10, 10, 5, 5);
		panel.add(new JLabel("Value:", JLabel.RIGHT), gc);
		gc.gridx++;
		gc.weightx = 1;
		gc.insets = new Insets(10, 0, 5, 10);
		inputField = new JTextField();
		inputField.addActionListener(this);
		panel.add(inputField, gc);
		gc.gridx = 0;
		gc.gridy++;
		gc.weightx = 0;
		gc.gridwidth = 2;
		gc.insets = new Insets(5, 10, 5, 10);
		// Four spaces rather than empty text, so the packed layout leaves a line of height for
		// later messages.
		errLabel = new JLabel("    ");
		panel.add(errLabel, gc);
		return panel;
	}

	private JPanel createButtonPanel() {
		JPanel buttons = new JPanel();
		testButton = new JButton(" Test ");
		testButton.addActionListener(this);
		buttons.add(testButton);
		cancelButton = new JButton(" Cancel ");
		cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				owner.dispose();
			}
		});
		buttons.add(cancelButton);
		return buttons;
	}

	/**
	 * Shared by the Test button and Enter in the value field.
	 */
	public void actionPerformed(ActionEvent ae) {
		String err = test(attribute, inputField.getText());
		if (err == null) {
			errLabel.setForeground(Color.black);
			errLabel.setText("Valid input.");
		} else {
			errLabel.setForeground(Color.red);
			errLabel.setText(err);
		}
	}

	/**
	 * Check value against the attribute's RegEx and range: null if it passes, else the reason.
	 */
	static String test(TemplateAttribute attr, String value) {
		// An empty RegEx skips the pattern check; Pattern.matches must match the whole value, so
		// [A-Z][a-z]+ accepts Dover but not Dover!.
		if (!attr.getRegex().equals("")) {
			try {
				if (!Pattern.matches(attr.getRegex(), value))
					return "Value does not match RegEx '" + attr.getRegex() + "'.";
			} catch (PatternSyntaxException e) {
				// A pattern that does not compile is reported instead of the value being judged.
				return "Invalid RegEx expression.";
			}
		}
		TemplateRange range = attr.getRange();
		// Reached only when the RegEx passed; the range trims the value before parsing, so " 5 "
		// passes a 1 to 5 range even though the RegEx saw the spaces.
		if (range != null && !range.validate(value))
			return "Integer value between " + range.getLow() + " and " + range.getHigh() + " is required.";
		return null;
	}
}
