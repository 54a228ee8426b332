/*
 * Opens a modeless dialog that runs a typed sample through ParameterFilters.performFilters and
 * then ParameterValidators.performValidators, using an ImportValue the panel compiles when it is
 * created. The Test button and Enter in the input field both call actionPerformed, which shows the
 * outcome in a label. The filtered value replaces the typed text, so a repeated test starts from
 * the filtered result; Cancel disposes the dialog.
 */
package com.eltelor.modules.dts.editor.importwizard.panels;

import com.eltelor.modules.dts.editor.importwizard.beans.ImportValue;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class ParameterTestPanel extends JPanel implements ActionListener {
    private static final int TEST_WIDTH = 300;

    private ImportValue valueObj;
    private JDialog owner;

    JLabel errLabel;
    JTextField inputField;
    JButton testButton;
    JButton cancelButton;

    /**
     * Compiling comes after both panels are built because showError writes to errLabel, which
     * createTestPanel creates; a failure shows in the label and the dialog still opens.
     */
    private ParameterTestPanel(ImportValue val, JDialog dialog) {
	super(new BorderLayout());
	valueObj = val;
	owner = dialog;
	add(createTestPanel(),BorderLayout.CENTER);
	add(createButtonPanel(),BorderLayout.SOUTH);
	try {
	    valueObj.compile();
	}
	catch (Exception e) {
	    showError("compilation error: " + e.getMessage());
	}
    }

    /**
     * The width is fixed at TEST_WIDTH while the height comes from the packed layout, and the
     * dialog is centred on its owner: an owner at 100,100 sized 600x400 and a 300x120 dialog give
     * 250,240.
     */
    static void showTestDialog(JDialog owner, ImportValue val, String name) {
	JDialog dialog = new JDialog(owner,"Test " + name, false); //false => modeless
	dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
	JPanel tester = new ParameterTestPanel(val,dialog);
	dialog.setContentPane(tester);
	dialog.pack();
	dialog.setSize(new Dimension(TEST_WIDTH,dialog.getPreferredSize().height));
	int x = owner.getLocation().x + (owner.getSize().width - dialog.getSize().width)/2;
	int y = owner.getLocation().y + (owner.getSize().height - dialog.getSize().height)/2;
	dialog.setLocation(x,y);
	dialog.setVisible(true);
    }

    private JPanel createTestPanel() {
	GridBagLayout layout;
	GridBagConstraints gc;
	JLabel label;
	JPanel panel;
	String labelText; 
	layout = new GridBagLayout();
	gc = new GridBagConstraints();
	panel = new JPanel(layout);
	gc.anchor = GridBagConstraints.WEST;
	gc.fill = GridBagConstraints.BOTH;
	gc.gridheight = 1;
	gc.gridwidth = 1;
	gc.gridy = 0;
	gc.gridx = 0;
	gc.weighty = 0;
	gc.weightx = 0;
	gc.insets = new Insets(10,10,5,5);
	labelText = "Test";
	label = new JLabel(labelText + ":",JLabel.RIGHT);
	panel.add(label,gc);
	gc.gridx++;
	gc.weightx = 1;
	gc.insets = new Insets(10,0,5,10);
	inputField = new JTextField();
	panel.add(inputField,gc);
	inputField.addActionListener(this);
	gc.gridx = 0;
	gc.gridy++;
	gc.weightx = 0;
	gc.gridwidth = 2;
	gc.insets = new Insets(5,10,5,10);
	// The blank text reserves a line of height for messages before any test runs.
	errLabel = new JLabel("    ");
	panel.add(errLabel,gc);
	return panel;
    }

    private JPanel createButtonPanel() {
	JPanel buttons = new JPanel();
	testButton = new JButton (" Test ");
	testButton.addActionListener(new ActionListener() {
		public void actionPerformed(ActionEvent ae) {
		    // actionPerformed ignores its event, so null is enough.
		    ParameterTestPanel.this.actionPerformed(null);
		}});
	buttons.add(testButton);
	cancelButton = new JButton (" Cancel ");
	cancelButton.addActionListener(new ActionListener() {
		public void actionPerformed(ActionEvent ae) {
		    owner.dispose();
		}});
	buttons.add(cancelButton);
	return buttons;
    }

    public void actionPerformed(ActionEvent ae) {
	String value = inputField.getText();
	showError(validate(value));
    }

    /**
     * A null result from validate means success, shown in black; any other text is an error, shown
     * in red.
     */
    private void showError(String err) {
	if (err == null) {
	    errLabel.setForeground(Color.black);
	    errLabel.setText("Valid input.");
	}
	else {
	    errLabel.setForeground(Color.red);
	    errLabel.setText(err);
	}
    }


    /**
     * Empty input skips both steps and counts as valid. Otherwise the first exception's message is
     * returned, from the filters or else the validators.
     */
    private String validate(String val) {
	if (!val.equals("")) {
		try {
	        val = ParameterFilters.performFilters(val,valueObj);
		} catch (Exception e) {
		return e.getMessage();
		}
	    inputField.setText(val); // show the modified value
	    try {
	        ParameterValidators.performValidators(val,valueObj);
	    	} catch (Exception e) {
			return e.getMessage();
	    	}
	    }
		return null; // ok
	} // end  validate
    } // end class
