/*
 * Asks for an optional modification file and, when left with code 2, puts the ExcelBean to edit or
 * run into "excelbean" and its path into "modfile", which ExcelWizardFinishOrRun later writes to.
 * The bean is read from an existing file that passes the header check in ExcelWizardFileIO, or
 * created empty when the name is blank or the file is absent, except that the "run" type demands
 * an existing file. The chooser comes from the shared "chooser" attribute, and the next panel
 * depends on the "type" attribute.
 */
package com.eltelor.modules.dts.editor.excelwizard;

import com.eltelor.dts.apelwizard.ApelWizard;
import com.eltelor.modules.dts.editor.plugin.SimpleFileFilter;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Display modification file panel for Excel Wizard.
 */
public class ExcelWizardModFile extends ExcelWizardPanel implements ActionListener {

    JButton browse;
    JTextField textField;
    /**
     * Set in starting(); getImportFile uses it, so starting() must run before Browse is clicked.
     */
    JFileChooser chooser = null;
    SimpleFileFilter specFilter;

    public ExcelWizardModFile(ApelWizard wiz) {
        super(wiz, "Excel Modification File");

        add(Box.createVerticalGlue());
        add("Enter optional modification file name (or select Browse) and/or click Next:");
        JPanel box = new JPanel();
        box.setLayout(new BoxLayout(box, BoxLayout.X_AXIS));
        box.add(new JLabel("Modification file: "));
        browse = new JButton("Browse");
        browse.addActionListener(this);
        textField = new JTextField();
        textField.setMaximumSize(new Dimension(9999, browse.getPreferredSize().height));
        box.add(textField);
        box.add(Box.createHorizontalStrut(10));
        box.add(browse);
        box.setAlignmentX(0f);
        add(box);
        add(" ");
        add("Modification file must have an 'xml' extension.");

        add(Box.createVerticalGlue());
        specFilter = new SimpleFileFilter(new String[] { "xml" }, "XML Files");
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
        // Type "mod" leads to "mods"; any other value, such as "run", goes to "excelfile". The
        // "type" attribute must already be set here.
        return ((String) getAttribute("type")).equals("mod") ? "mods" : "excelfile";
    }

    public String starting(boolean first) {
        if (chooser == null) {
            chooser = (JFileChooser) getAttribute("chooser");
        }
        textField.requestFocus();
        return null;
    }

    public boolean ending(int code) {
        // Only code 2 validates and stores attributes; other codes return true without checks.
        if (code == 2) {
            String filen = textField.getText();
            ExcelBean bean;
            // A blank name is allowed only when the type is not "run"; it yields an empty bean and
            // an empty "modfile" path.
            if (filen.equals("")) {
                if (getAttribute("type").equals("run")) {
                    showErrorDialog("Excel Wizard Error", "Modification file required for 'run' option.");
                    return false;
                }
                bean = new ExcelBean();
            } else {
                // A name with no extension gets ".xml" before the checks, so "spec" is treated as
                // "spec.xml" while "spec.txt" is rejected; the extended name is what is stored in
                // "modfile".
                if (getFileExtension(filen).equals("")) {
                    filen += ".xml";
                }
                if (!getFileExtension(filen).equals("xml")) {
                    showErrorDialog("Excel Wizard Error", "Invalid file extension.");
                    return false;
                } else if (fileExists(filen)) {
                    // The header check runs before parsing, so a foreign XML file is reported as a
                    // format error rather than a parse failure.
                    if (!ExcelWizardFileIO.validateModFile(filen)) {
                        showErrorDialog("Excel Wizard Error", "Improper modification file format.");
                        return false;
                    }
                    try {
                        bean = ExcelWizardFileIO.readModFile(filen);
                    } catch (Exception e) {
                        e.printStackTrace();
                        // readModFile's message already names the file and the cause.
                        showErrorDialog("Excel Wizard Error", e.getMessage());
                        return false;
                    }
                } else {
                    // When creating a modification, a missing file is accepted: an empty bean is
                    // used and the path is kept so the save step can create it.
                    if (getAttribute("type").equals("run")) {
                        showErrorDialog("Excel Wizard Error", "Modification file '" + filen + "'\n does not exist.");
                        return false;
                    }
                    bean = new ExcelBean();
                }
            }
            setAttribute("excelbean", bean);
            setAttribute("modfile", filen);
        }
        return true;
    }

    @Override
    public void actionPerformed(ActionEvent ae) {
        if (ae.getSource() == browse) {
            String str;
            if ((str = getImportFile(textField.getText(), "xml")) != null) {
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
        // This is the same rule as in ExcelWizardExcelFile: the extension follows the last dot
        // of the file name, and "" means none.
        String name = new File(filen).getName();
        int i = name.lastIndexOf('.');
        if (i > 0 && i < name.length() - 1) {
            return name.substring(i + 1).toLowerCase();
        }
        return "";
    }

    /**
     * Works like the Excel panel's browse helper but with the xml filter and its own title; a
     * chosen name without an extension gets ".xml" here too.
     */
    private String getImportFile(String filen, String defExt) {
        chooser.setDialogTitle("Excel Modification File");
        chooser.setFileFilter(specFilter);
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
}
