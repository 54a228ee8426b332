/*
 * Standalone window that hosts a TQLEditorPanel built from the "tqlconfig.xml" module config and
 * uses the panel's menu bar. The constructor sets the system look and feel and two process-wide
 * system properties before creating the panel. main builds and shows the frame on the event
 * dispatch thread, then queues the connection call behind it.
 */
package com.eltelor.modules.dts.editor.tql.editor;

import com.eltelor.modules.dts.editor.plugin.ModuleConfigUtility;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Toolkit;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

public class TQLEditor extends JFrame {
    static final String USER_GUIDE = "tqleditoruserguide.htm";
    static final String IMAGE = "tqleditor.gif";
    static final String NAME = "TQL Editor";
    static final String TITLE = "TQL Editor";
    static final String VERSION = "4.9";
    static final int YEAR = 2026;
    
    private TQLEditorPanel panel;

    /**
     * The look and feel is set before any component is built, so the panel picks it up. If that
     * fails, the stack trace is printed and the default look stays.
     */
    public TQLEditor() {
        super(TITLE);
        try {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (Exception e) {
        	e.printStackTrace();
        }       
        // These properties are global to the JVM and are set before the panel and its config are
        // created.
        System.setProperty("org.xml.sax.driver", "org.apache.xerces.parsers.SAXParser");
        System.setProperty("java.encoding", "utf8");

        Container content = getContentPane();
        panel = new TQLEditorPanel(null, ModuleConfigUtility.getDTSModuleConfig("tqlconfig.xml"), false);
        content.add(panel, BorderLayout.CENTER);
        setJMenuBar(panel.getMenuBar());
    }

    public void requestFocus() {
    	panel.requestFocus(); // Request focus for the panel.
    }
    
    public void getConnection() {
        panel.getConnection();
    }

    /**
     * The location is computed from the preferred size before pack. With DO_NOTHING_ON_CLOSE, the
     * window's close button does not dispose the frame by itself.
     */
    private static void showFrame() {
        final TQLEditor editor = new TQLEditor();
        editor.setLocation((Toolkit.getDefaultToolkit().getScreenSize().width
                            - editor.getPreferredSize().width)/2,
                           (Toolkit.getDefaultToolkit().getScreenSize().height
                            - editor.getPreferredSize().height - 50)/2);
        editor.pack();
        editor.setVisible(true);
        editor.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        editor.requestFocus();

        // Connect only after the frame has been shown.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                editor.getConnection();
            }
        });
        
    }

    public static void main(String [] args) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                showFrame();
            }
        });
    }

}
