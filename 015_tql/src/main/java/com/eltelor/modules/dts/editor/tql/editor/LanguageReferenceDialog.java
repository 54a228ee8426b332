/*
 * Builds a non-modal dialog that lists TQL keywords by category, one tab each, as read-only HTML.
 * showDialog creates the JDialog under a frame or dialog owner, adds this panel, packs it and
 * centres it on the owner. The constructor fills four tabs through createTextPanel, which fetches
 * the keywords for one category mask, sorts them with caseInsensitiveComparator and joins each
 * keyword's description into one HTML string. The static helpers isPunctuation and escape are
 * shared by the sorting and the HTML building.
 */
package com.eltelor.modules.dts.editor.tql.editor;

import com.eltelor.modules.dts.editor.tql.parser.TQLKeyword;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Window;
import java.util.Arrays;
import java.util.Comparator;

import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.WindowConstants;
import javax.swing.text.JTextComponent;
import javax.swing.text.StyledEditorKit;
import javax.swing.text.html.HTMLEditorKit;

/**
 * <code>LanguageReferenceDialog</code> displays an HTML dialog containing
 * all of the Term Query Language syntax.
 */
public class LanguageReferenceDialog extends JPanel 
{

    // Are the given tokens punctuation, as opposed to TQL keywords? 
	private static boolean isPunctuation(String s){
		// Only the first character decides, so "<=" is punctuation and "and" is not; an empty
		// string makes charAt throw StringIndexOutOfBoundsException.
		return (!Character.isAlphabetic(s.charAt(0)));
	}
	
	
    /**
     * Comparator for tokens, such as keywords or identifiers.
     * Punctuation sorts before words.
     */	
	private static Comparator<String> caseInsensitiveComparator = new Comparator<String>() {
		public int compare(String s1, String s2){
			// XOR is true only when exactly one token is punctuation, so "(" against "and" returns
			// -1 and "(" comes first. When both are the same kind, the case-insensitive comparison
			// decides, so "and" sorts before "Or".
			if ((isPunctuation(s1)) ^ (isPunctuation(s2))
			) return isPunctuation(s1)? -1 : 1; 
			return s1.compareToIgnoreCase(s2);
		}
    };
	
	
	/**
     * Builds one tab per keyword category.
     */
    private LanguageReferenceDialog(JDialog dialog, JTextComponent comp) {
        super(new BorderLayout());

        JTabbedPane pane = new JTabbedPane();
        // Commands pass showKey false, so their entries show no separate key; the first word of
        // each description is bolded instead.
        pane.add("Commands", createTextPanel(TQLKeyword.COMMAND, false));
        pane.add("Modifiers", createTextPanel(TQLKeyword.MODIFIER, true));
        pane.add("Operators", createTextPanel(TQLKeyword.OPERATOR, true));
        pane.add("Variables", createTextPanel(TQLKeyword.VARIABLE, true));
        
        add(pane, BorderLayout.CENTER);	        
    }
    
    
    /**
     * Display the TQL Language Reference dialog
     * @param comp The Text Component that launched the dialog
     */
    public static void showDialog(Window owner, JTextComponent comp) { 
        JDialog dialog = null;
        if (owner instanceof JFrame) {
            dialog = new JDialog((JFrame)owner, "TQL Language Reference", false);
        } else if (owner instanceof JDialog) {
             dialog = new JDialog((JDialog)owner, "TQL Language Reference", false);
        } else {
             // With no usable owner the dialog gets a null frame parent and is left wherever the
             // window system puts it.
             dialog = new JDialog((JFrame)null, "TQL Language Reference", false);
        }
        dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        Container content = dialog.getContentPane();     
        content.add(new LanguageReferenceDialog(dialog, comp), BorderLayout.CENTER);
        dialog.pack();
        if (owner != null) {
            // Centres the dialog on the owner. For example, an owner at x=100 that is 800 wide and
            // a dialog 600 wide give 100 + (800-600)/2 = 200. A dialog larger than its owner gets
            // a smaller or negative offset.
            int x = owner.getLocation().x + (owner.getSize().width - dialog.getSize().width)/2;
            int y = owner.getLocation().y + (owner.getSize().height - dialog.getSize().height)/2;
            dialog.setLocation(x, y);
        }
        dialog.setVisible(true);
    } 
    
    
    private JPanel createTextPanel(int mask, boolean showKey)
    {
    	// keywords in alphabetical order, punctuation first
    	String[] keywords = TQLKeyword.getKeywordList(mask);
    	// Sorts the returned array in place, so punctuation keywords come before word keywords.
    	Arrays.sort(keywords, caseInsensitiveComparator);
    	
    	StringBuffer sb = new StringBuffer();
    	
    	for (int i=0; i < keywords.length; i++) {
    		// extract keyword description from HTML body tags
    		String desc = TQLKeyword.getKeyword(keywords[i]).getDescription();
    		// Cuts six characters from the front and seven from the end, which matches an opening
    		// "<body>" and a closing "</body>". Any description shorter than 13 characters makes
    		// substring throw.
    		desc = desc.substring(6, desc.length() - 7);
    		
	    	// In keyed tabs, punctuation keys are escaped and shown plain. Word keys are
	    	// uppercased and bolded, so "and" becomes "<b>AND</b> ".
	    	if (showKey){
	    		if (isPunctuation(keywords[i])){
	    			sb.append(escape(keywords[i]));
	    			sb.append(" ");
	    		} else {
		    		sb.append("<b>");
	    			sb.append(escape(keywords[i].toUpperCase()));
	    			sb.append("</b> ");
	    		}
	    	} else {
	     		// bold first word of the description
            		int idx = desc.indexOf(" ");
            		// The word keeps its trailing space. replace then wraps every occurrence of
            		// that word in the description in bold, not only the first one.
            		String word = desc.substring(0, idx + 1);
            		desc = desc.replace(word, "<b>" + word + "</b>");
            	}     		
    		sb.append(desc);
    		// Each keyword entry ends with a line break, so it renders on its own line.
    		sb.append("<br>");
        } 
    	
    	// create the panel
    	JPanel panel = new JPanel(new BorderLayout());
    	
    	JEditorPane editorPane = new JEditorPane();
    	StyledEditorKit editor = new HTMLEditorKit();
        editorPane.setEditorKit(editor);
        editorPane.setEditable(false);
        editorPane.setPreferredSize(new Dimension(600, 300));
    	
    	// The joined entries are wrapped in an html element so HTMLEditorKit parses them as one
    	// document.
    	editorPane.setText("<html>" + sb.toString() + "</html>");
    	
        // Moves the caret to the start after setText, so the scroll pane opens at the top of the
        // list.
        editorPane.setCaretPosition(0);
    	JScrollPane scroll = new JScrollPane(editorPane);
        scroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        scroll.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);    	
    	panel.add(scroll, BorderLayout.CENTER);  
    	
    	return panel; 
    }
    // get rid of htmlchars that can mess up JEditorPane's HTMLDocument
    private String escape(String s){ 
    	// Only angle brackets are replaced, so keys such as "<" or "<>" display as text instead of
    	// being parsed as tags.
    	return s.replace("<", "&lt;").replace(">", "&gt;");
    }

}
