/*
 * Shows a text file in a modal, read-only, scrollable dialog with no owner window. The constructor
 * reads the whole file into one string first, puts it in a non-wrapping text area inside a scroll
 * pane, and uses the file's name as the title. Closing the window disposes the dialog. If the read
 * fails, the dialog still opens and shows the error text instead.
 */
package com.eltelor.modules.dts.editor.importwizard;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/** Class to display log file.
 * 
 */
public class LogPad extends JDialog {
	private static int MYWIDTH = 500;
	private static int MYHEIGHT= 300;
	
	/********************************************************************
	 * Construct a LogPad.
	 * 
	 * @param filename - the filename
	 ********************************************************************/
	public LogPad(String filename) {
		// create a "null parent" modal dialog
		super((Dialog) null, true);
		
		// If the look and feel cannot be set, the error is only printed and the dialog is built
		// with the current look and feel.
		try {
			// set the Look and Feel
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
			
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		// These are JVM-wide system properties, so they apply to every later SAX parser lookup in
		// the process, not just this dialog.
		System.setProperty("org.xml.sax.driver","org.apache.xerces.parsers.SAXParser");
		System.setProperty("java.encoding", "utf8");
		
		setLayout(new FlowLayout());
		setSize(MYWIDTH, MYHEIGHT);
		setLocationRelativeTo(null);
		
		File file = new File(filename);
		this.setTitle( file.getName() );
		
		this.getContentPane().add( getTextPane( getFileText(file) ) );
		
		this.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent we) {
				dispose();
			}
		});
	}
	
	private JPanel getTextPane(String text) {
		JPanel scrollPanel = new JPanel();
		JScrollPane scrollPane = new JScrollPane();
		scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
		
		scrollPanel.add(scrollPane, BorderLayout.CENTER);
		scrollPane.setViewportView(getTextArea(text));
		
		return scrollPanel;
	}
	
	private JTextArea getTextArea(String text) {
		JTextArea textArea = new JTextArea();
		textArea.setLineWrap(false);
		textArea.setCaretPosition(0);
		textArea.setEditable(false);
		textArea.setMargin(new Insets(5, 5, 5, 5));
		textArea.setText(text);
		
		return textArea;
	}
	
	/********************************************************************
	 * Read file text from given file.
	 * 
	 * @param file - File
	 * @return     - String
	 ********************************************************************/
	private String getFileText(File file) {
		String logtext = "";
		BufferedReader br = null;
		
		try {
			br = new BufferedReader( new FileReader(file) );

			String line;
			// Every line gets "\n" appended, so the file's own line endings become plain newlines
			// and the text always ends with one.
			while ((line = br.readLine()) != null)
				logtext += (line + "\n");
			
			System.out.println( logtext );
			
		} catch (Exception e) {
			// The error message replaces any partly read text, so the dialog never shows half a
			// file.
			logtext = "ERROR: " + e.getMessage();
		} finally { //ensure streams closed
			try {
				if (br != null) {
					br.close();
				}
			} catch (Exception e) {}
		}
		
		return( logtext );
	}
	
	/**
	 * The dialog is modal, so setVisible blocks until it closes, and the focus call runs only
	 * after that.
	 */
	public static void main(String[] args) {
		// run dialog from EDT
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				LogPad pad = new LogPad("c:\\Apps\\ImportWizard\\DTSImport-2026-07-10.log");
				pad.setVisible(true);
				pad.setAutoRequestFocus(true);
			}
		});
	}
	
}
