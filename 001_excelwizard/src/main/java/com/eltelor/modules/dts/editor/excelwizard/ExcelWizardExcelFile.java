/*
 * Collects the Excel workbook path, an optional sheet name and a header-line flag for the wizard.
 * The file chooser is taken from the shared "chooser" attribute when the panel starts, and the
 * Browse button fills the path field from it. When the panel is left with code 2, the path must be
 * non-empty, end in xls or xlsx and exist; only then are "excelfile", "tabname" and "header" ("Y"
 * or "N") stored as wizard attributes. The sheet field takes TAB keystrokes itself, so a TAB press
 * stores "(tab)" as the sheet name. Next leads to the "confirm" panel.
 */
package com.eltelor.modules.dts.editor.excelwizard;

import com.eltelor.dts.apelwizard.ApelWizard;
import com.eltelor.modules.dts.editor.plugin.SimpleFileFilter;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.File;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Display Excel file & optional tab name.
 */
public class ExcelWizardExcelFile extends ExcelWizardPanel implements ActionListener, KeyListener {

    static final int INSET = 0;

    JButton browse;
    JTextField textField;
    JTextField tabField;
    JCheckBox header;
    /**
     * Set from the shared "chooser" attribute in starting(); getExcelFile uses it, so starting()
     * must have run before Browse is clicked.
     */
    JFileChooser chooser = null;
    SimpleFileFilter inFilter;

    public ExcelWizardExcelFile(ApelWizard wiz) {
        super(wiz, "Excel File");

        add(Box.createVerticalGlue());
        add("Enter Excel file name (or select Browse), enter (optional) tab name, and click Next:");

        JPanel fileBox = new JPanel();
        fileBox.setLayout(new BoxLayout(fileBox, BoxLayout.X_AXIS));
        fileBox.add(new JLabel("Excel file: "));
        browse = new JButton("Browse");
        browse.addActionListener(this);
        textField = new JTextField();
        // The width is effectively unbounded but the height is pinned to the button's, so the
        // horizontal BoxLayout widens the field without making it taller than the row.
        textField.setMaximumSize(new Dimension(9999, browse.getPreferredSize().height));
        fileBox.add(textField);
        fileBox.add(Box.createHorizontalStrut(10));
        fileBox.add(browse);
        fileBox.setAlignmentX(0f);
        add(fileBox);

        JPanel tabBox = new JPanel();
        tabBox.setLayout(new BoxLayout(tabBox, BoxLayout.X_AXIS));
        // An invisible strut as tall as the Browse button gives this row the same height as the
        // file row, though it has no button.
        tabBox.add(Box.createRigidArea(new Dimension(0, browse.getPreferredSize().height)));
        JLabel tabLabel = new JLabel("Tab/sheet name: ");
        tabBox.add(tabLabel);
        // MyTextField, not a plain JTextField, is what lets the key listener below see TAB at all.
        tabField = new MyTextField(20);

        // The TAB key is captured in this field instead of moving focus
        tabField.addKeyListener(this);
        tabField.setMaximumSize(new Dimension(9999, browse.getPreferredSize().height));
        tabBox.add(tabField);
        tabBox.add(Box.createHorizontalGlue());
        tabBox.setAlignmentX(0f);
        add(tabBox);
        add(" ");
        add(" ");
        header = new JCheckBox("Header line present.");
        add(header);

        add(Box.createVerticalGlue());
        inFilter = new SimpleFileFilter(new String[] { "xls", "xlsx" }, "Excel Files");
    }

    public boolean showNext() {
        return true;
    }

    public boolean enableNext() {
        return true;
    }

    public boolean showFinish() {
        return false;
    }

    public String getNextPanel() {
        return "confirm";
    }

    public String starting(boolean first) {
        if (chooser == null) {
            chooser = (JFileChooser) getAttribute("chooser");
        }
        textField.requestFocus();
        return null;
    }

    public boolean ending(int code) {
        // Only code 2 is validated and stored; any other code returns true without checks and
        // leaves the attributes alone. The checks run in order, so "" reports no file before the
        // extension test, and "book.csv" fails on its extension before the disk is consulted.
        if (code == 2) {
            String filen = textField.getText();
            String ext = getFileExtension(filen);
            if (filen.equals("")) {
                showErrorDialog("Excel File Error", "No file specified.");
                return false;
            } else if (!ext.equals("xls") && !ext.equals("xlsx")) {
                showErrorDialog("Import File Error", "Invalid file extension.");
                return false;
            } else if (!fileExists(filen)) {
                showErrorDialog("Import File Error", "File does not exist.");
                return false;
            }

            // The sheet name is stored as typed, including an empty string or "(tab)"; it is not
            // checked against the workbook.
            String tab = tabField.getText();
            setAttribute("excelfile", filen);
            setAttribute("tabname", tab);
            setAttribute("header", header.isSelected() ? "Y" : "N");
        }
        return true;
    }

    @Override
    public void actionPerformed(ActionEvent ae) {
        if (ae.getSource() == browse) {
            String str;
            // The current text seeds the dialog; a cancelled dialog gives null and the field keeps
            // its text.
            if ((str = getExcelFile(textField.getText(), "xlsx")) != null) {
                textField.setText(str);
            }
            textField.requestFocus();
        }
    }

    private boolean fileExists(String filen) {
        File file = new File(filen);
        return file.exists();
    }

    /*
     * Get the extension of a file.
     */
    private String getFileExtension(String filen) {
        // Everything after the last dot of the file name is returned, lower-cased. A leading or
        // trailing dot yields "". Example: "data/book.v2.XLSX" gives "xlsx".
        String name = new File(filen).getName();
        int i = name.lastIndexOf('.');
        if (i > 0 && i < name.length() - 1) {
            return name.substring(i + 1).toLowerCase();
        }
        return "";
    }

    /**
     * Shows the shared chooser with the xls/xlsx filter from the constructor and returns the
     * chosen absolute path, or null if not approved. A name with no extension gets defExt
     * appended, so choosing "C:\data\book" with "xlsx" returns "C:\data\book.xlsx".
     */
    private String getExcelFile(String filen, String defExt) {
        chooser.setDialogTitle("Excel File");
        chooser.setFileFilter(inFilter);
        chooser.setSelectedFile(new File(filen));
        int res = chooser.showOpenDialog(this);
        if (res == JFileChooser.APPROVE_OPTION) {
            String name = chooser.getSelectedFile().getAbsolutePath();
            if (getFileExtension(name).equals("") && !defExt.equals("")) {
                name += "." + defExt;
            }
            return name;
        } else {
            return null;
        }
    }

    /**
     * Turn off tab key
     */
    @Override
    public void keyTyped(KeyEvent ke) {
        if (ke.getKeyCode() == KeyEvent.VK_TAB) {
            ke.consume();
        }
    }

    /**
     * Turn off tab key
     */
    @Override
    public void keyReleased(KeyEvent ke) {
        if (ke.getKeyCode() == KeyEvent.VK_TAB) {
            ke.consume();
        }
    }

    /**
     * Replace a tab keypress with the string "(tab)"
     */
    @Override
    public void keyPressed(KeyEvent ke) {
        if (ke.getKeyCode() == KeyEvent.VK_TAB) {
            // The press is consumed and the whole field text is replaced, not appended to: typing
            // "Sheet1" then TAB leaves "(tab)".
            ke.consume();
            ((JTextField) ke.getSource()).setText("(tab)");
        }
    }

    /**
     * JTextField that manages its own focus, so the TAB key is not used for focus traversal.
     */
    public class MyTextField extends JTextField {

        public MyTextField(int length) {
            super(length);
        }

        @Override
        public boolean isManagingFocus() {
            return true;
        }
    }
}
