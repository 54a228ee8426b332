/*
 * Non-modal dialog with a Test tab that checks a regular expression against a sample value and a
 * Reference tab that shows an RTF help resource. showRegExHelper creates and centres the dialog.
 * The constructor builds both tabs and then prefills the regex field from the launching
 * component's selection. Pressing Test calls actionPerformed, which runs validate and shows its
 * result through showError in errLabel. The Reference tab loads the RTF through NoWrapEditorKit,
 * whose WrapColumnFactory makes NoWrapParagraphView paragraphs, so long reference lines scroll
 * horizontally instead of wrapping.
 */
package com.eltelor.modules.dts.editor.tql.editor;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.InputStream;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.WindowConstants;
import javax.swing.text.AbstractDocument;
import javax.swing.text.BoxView;
import javax.swing.text.ComponentView;
import javax.swing.text.Element;
import javax.swing.text.IconView;
import javax.swing.text.JTextComponent;
import javax.swing.text.LabelView;
import javax.swing.text.ParagraphView;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledEditorKit;
import javax.swing.text.View;
import javax.swing.text.ViewFactory;
import javax.swing.text.rtf.RTFEditorKit;

/**
 * <code>RegExHelper</code> is a utility that allows the user to
 * validate a basic Regular Expression against a test value.
 */
public class RegExHelper extends JPanel implements ActionListener {
   
    /**
     * Resolved by Class.getResourceAsStream relative to this class's package.
     */
    private static final String REGEX_FILE = "RegexReference.rtf";
    
    /**
     * Kept so the Cancel listener can dispose the dialog; the other fields are set while the
     * panels are built and read by validate and showError.
     */
    JDialog dialog;
    JLabel errLabel;
    JTextField inputField;
    JTextField regexField;
    JButton testButton;
    JButton cancelButton;
   
	/**
     * Builds the Test and Reference tabs and prefills the regex from the selection.
     */
    private RegExHelper(JDialog dialog, JTextComponent comp) {
        super(new BorderLayout());
        this.dialog = dialog;
        
        JTabbedPane pane = new JTabbedPane();
        // createTestPanel must run before the selection prefill below, because it is what creates
        // regexField.
        pane.add("Test", createTestPanel());
        pane.add("Reference", createReferencePanel());
        add(pane, BorderLayout.CENTER);
        
        if (comp != null) {
            String text = comp.getSelectedText();
            if (text != null) {
                // A quoted selection has its surrounding quotes removed, so "\"a+b\"" fills in a+b
                // and "\"\"" fills in an empty regex. A lone quote character is left as it is.
                if (text.length() >= 2 && text.startsWith("\"") && text.endsWith("\"")) {
                    text = text.substring(1, text.length()-1);
                }
                regexField.setText(text);
            }
        }
    }
    
    /**
     * Display the RegularExpressionHelper dialog
     * @param comp The Text Component that launched the dialog, for purposes of autofill
     */
    public static void showRegExHelper(Window owner, JTextComponent comp) { 
        JDialog dialog = null;
        if (owner instanceof JFrame) {
            dialog = new JDialog((JFrame)owner, "Regular Expression Helper", false);
        } else if (owner instanceof JDialog) {
             dialog = new JDialog((JDialog)owner, "Regular Expression Helper", false);
        } else {
             // With no frame or dialog owner the dialog gets a null parent.
             dialog = new JDialog((JFrame)null, "Regular Expression Helper", false);
        }
        dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        Container content = dialog.getContentPane();     
        content.add(new RegExHelper(dialog, comp), BorderLayout.CENTER);
        dialog.pack();
        if (owner != null) {
            // Centres the dialog on the owner in the same way as the language reference dialog; a
            // dialog larger than its owner gets a negative offset.
            int x = owner.getLocation().x + (owner.getSize().width - dialog.getSize().width)/2;
            int y = owner.getLocation().y + (owner.getSize().height - dialog.getSize().height)/2;
            dialog.setLocation(x, y);
        }
        dialog.setVisible(true);
    } 
    
    /**
     * Initialize main screen display
     */
    private JPanel createTestPanel() {
        JPanel panel = new JPanel(new BorderLayout());
        panel.add(createHelperPanel(), BorderLayout.CENTER);
        panel.add(createButtonPanel(), BorderLayout.SOUTH);
        return panel;
    }

    private JPanel createHelperPanel() {
        JPanel panel = new JPanel();
        GridBagLayout gb = new GridBagLayout();
        panel.setLayout(gb);
        GridBagConstraints  gc = new GridBagConstraints();
        gc.anchor = GridBagConstraints.CENTER;
        gc.fill = GridBagConstraints.BOTH;
        gc.gridwidth = 1;
        gc.gridheight = 1;
		gc.gridx = 0; gc.gridy = 0;
        gc.weightx = 0; 

        // Labels sit in column 0 with weightx 0, so all extra width goes to the text fields.
        gc.anchor = GridBagConstraints.WEST; 
        gc.fill = GridBagConstraints.BOTH;
        gc.gridheight = 1; gc.gridwidth = 1;
        gc.gridy = 0; gc.gridx = 0;
        gc.weighty = 0; gc.weightx = 0;
        gc.insets = new Insets(10, 10, 5, 5);
        JLabel lab = new JLabel("RegEx:", JLabel.RIGHT);
        panel.add(lab, gc);
        gc.gridy++;
        lab = new JLabel("Value:", JLabel.RIGHT);
        panel.add(lab, gc);

        gc.gridx++;
        gc.gridy = 0;
        // Column 1 takes the extra width. The regex field, value field and error label stack in
        // rows 0 to 2.
        gc.weightx = 1;
        gc.insets = new Insets(10, 0, 5, 10);
        regexField = new JTextField();
        panel.add(regexField, gc);
        
        gc.gridy++;
        inputField = new JTextField();
        panel.add(inputField, gc);
        
        gc.gridy++;
        // The spaces give the empty label a text height, so the layout does not jump when the
        // first message appears.
        errLabel = new JLabel("    ");
        panel.add(errLabel, gc);

        return panel;
    } 
    
    private JPanel createButtonPanel() {
        JPanel buttons = new JPanel();
         
        testButton = new JButton(" Test ");
        // The panel itself handles Test clicks, through actionPerformed.
        testButton.addActionListener(this);
        buttons.add(testButton);
         
        cancelButton = new JButton(" Cancel ");
        cancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                // Disposing closes the non-modal dialog and releases its window resources.
                dialog.dispose();
            }
        });
        buttons.add(cancelButton);
          
        return buttons; 
    } 
    
    /**
     * Create scrollable panel for Reference tab
     */
    private JPanel createReferencePanel() {
    	JPanel panel = new JPanel(new BorderLayout());
    	
    	JEditorPane editorPane = new JEditorPane();
        StyledEditorKit noWrapEditor = new NoWrapEditorKit();
        editorPane.setEditorKit(noWrapEditor);
        editorPane.setEditable(false);
    	editorPane.setPreferredSize(new Dimension(300, 100));
    	
    	try {
            // If the resource is missing, the stream is null. Any exception from reading is caught
            // below, printed, and leaves the Reference tab empty.
            InputStream fi = RegExHelper.class.getResourceAsStream(REGEX_FILE); 
            noWrapEditor.read(fi, editorPane.getDocument(), 0);
        } catch (Exception e) {
            e.printStackTrace();
            System.err.println("Error reading RegEx Reference File: " + REGEX_FILE);
        }
    	
    	editorPane.setCaretPosition(0);
    	JScrollPane scroll = new JScrollPane(editorPane);
        scroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        // The vertical bar is always shown. The horizontal bar appears because NoWrapParagraphView
        // keeps lines at full length.
        scroll.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
    	panel.add(scroll, BorderLayout.CENTER);  
    	
    	return panel; 
    }
    
    /**
     * Keep long lines from wrapping in reference text file.
     */
    class NoWrapEditorKit extends RTFEditorKit {
        
        /**
         * Created once per kit and returned for every view request, so all views of the document
         * come from WrapColumnFactory.
         */
        ViewFactory defaultFactory;
        
        /**
         * create an editor for text no-wrap paragraphs.
         */
        NoWrapEditorKit() {
            defaultFactory = new WrapColumnFactory();
        }

        /**
         * fetch the factory to use for building views.
           @return the factory
         */
        public ViewFactory getViewFactory() {
            return defaultFactory;
        }

    }

    class WrapColumnFactory implements ViewFactory {

        /**
         * Maps standard element names to views. A null or unknown name falls back to LabelView.
         */
        public View create(Element elem) {
            String kind = elem.getName();
            if (kind != null) {
                if (kind.equals(AbstractDocument.ContentElementName)) {
                    return new LabelView(elem);
                } else if (kind.equals(AbstractDocument.ParagraphElementName)) {
                    // Paragraphs are the only elements that get the non-wrapping view; content,
                    // section, component and icon elements use the standard Swing views.
                    return new NoWrapParagraphView(elem);
                } else if (kind.equals(AbstractDocument.SectionElementName)) {
                    return new BoxView(elem, View.Y_AXIS);
                } else if (kind.equals(StyleConstants.ComponentElementName)) {
                    return new ComponentView(elem);
                } else if (kind.equals(StyleConstants.IconElementName)) {
                    return new IconView(elem);
                }
            }
        
            // default to text display
            return new LabelView(elem);
        }
       
    }
    
    public class NoWrapParagraphView extends ParagraphView {

        public NoWrapParagraphView(Element elem) {
            super(elem);
        }

        // This will force the view to fill full Window.
        public void layout(int width, int height) {
            // Laying out at Short.MAX_VALUE width means a line never runs out of room, so each
            // paragraph stays on one row whatever the real width.
            super.layout(Short.MAX_VALUE, height);
        }

        // This will prohibit the view wrapping before maximum width was reached;
        public float getMinimumSpan(int axis) {
            // Reporting the preferred span as the minimum stops the paragraph from being squeezed
            // narrower than its longest line.
            return super.getPreferredSpan(axis);
        }
    }
   
    /**
     * Action performed for Test button from RegEx helper.
     *
     * @param ae  ignored
     *
     */
    public void actionPerformed(ActionEvent ae) {
    	String value = inputField.getText();    	
    	// validate reads both fields itself. showError shows "Valid input." in black for a null
    	// result and any other message in red.
    	showError(validate(value));
    }
    
    /**
     * Show validation error message
     * @param err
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
     * Validate input
     * @param val the test value
     * @return error message or null
     */
    private String validate(String val) { 
        // do some validation
        String regex = regexField.getText();
        // Checks run in this order: empty regex, then regex syntax, then empty value, then the
        // match. The first failure's message is returned.
        if (regex.equals("")) return "RegEx expression required.";
        // check for valid regex
        try {
            Pattern.compile(regex);
        } catch (PatternSyntaxException e){
            return "Invalid RegEx pattern.";
        }

        String value = inputField.getText();
        if (value.equals("")) return "Value required.";

        try {
            // Pattern.matches must consume the whole value. So "a+" accepts "aaa" and returns
            // null, but rejects "baa" even though it contains a match.
            boolean valid = Pattern.matches(regex, value);
            if (valid) return null;
            else return "Input does not match RegEx pattern.";
        } catch (PatternSyntaxException e) {
            return "Invalid RegEx pattern.";
        }
    }


}
