/*
 * Runs a named import action chosen from a combo box, one step at a time, in two passes per step.
 * doImport checks the action and all its files, asks for confirmation, builds the option string
 * and starts step 0. runImport starts each pass of a DTSImport on a thread of its own; DTSImport
 * reports back through actionPerformed, which moves the event thread from pass 1 to pass 2 and
 * then to the next step, and logs warnings and errors. The fields steps, stepIdx, pass, done, busy
 * and dtsImport hold the state of the run between those callbacks. While busy, the window cannot
 * be closed and the Close button acts as Stop.
 */
package com.eltelor.modules.dts.editor.importmodule;

import com.eltelor.apps.dts.editor.modules.DTSEditorModuleMgr;
import com.eltelor.apps.dts.editor.modules.DTSModuleConfig;
import com.eltelor.modules.dts.editor.importwizard.dtsimport.DTSImport;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

public class ImportPanel extends JPanel implements ActionListener {

	private static final String TAB_STR = "(tab)";
	private static final String COMPLETED = "Import operation has completed. ";
	private static final String ABORTED = "Import operation has been terminated. ";
	private static final boolean debug = true;

	private static final int HEIGHT = 500;
	private static final int WIDTH = 500;

	private JComboBox<String> actionCombo;
	private JButton importBtn;
	private JButton closeBtn;
	private JTextArea messageArea;
	private DTSEditorModuleMgr moduleMgr;
	private DTSModuleConfig config;
	/**
	 * Steps of the running action, walked by stepIdx; pass is 1 or 2 within the current step.
	 */
	private ArrayList<ActionStep> steps;
	private String options;
	private int stepIdx;
	/**
	 * True from confirmation until complete(); it blocks window closing and turns Close into Stop.
	 */
	private boolean busy;
	private int pass;
	/**
	 * 0 while the run may go on; Stop sets it to DTSImport.INTERRUPTED and a fatal error sets it
	 * to FATAL_ERROR, so the next COMPLETED event ends the run.
	 */
	private int done;
	/**
	 * Importer for the current step, replaced at each step's first pass; Stop and the summary read
	 * it.
	 */
	private DTSImport dtsImport;

	ImportPanel(DTSEditorModuleMgr mgr, DTSModuleConfig config) {
		super(new BorderLayout());
		moduleMgr = mgr;
		this.config = config;
		// The ActionManager singleton gets this config before initialize reads the action names
		// from it.
		ActionManager.getInstance().setConfig(config);
		initialize();
	}
	
	/**
	 * Runs when the panel joins a displayable window, which must be a JDialog for the cast;
	 * closing the window is then ignored while an import is busy.
	 */
	public void addNotify() {
  	super.addNotify();
  	final Window w = SwingUtilities.getWindowAncestor(this);
    ((JDialog) w).setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
    w.addWindowListener(new WindowAdapter() {
      public void windowClosing(WindowEvent e) {
        if (!busy)
          w.dispose();
      }
    });
	}
	
	private void initialize() {
		setLayout(new GridBagLayout());
		setBorder(BorderFactory.createEmptyBorder(5,5,5,5));

		add(new JLabel("Import Action:"),
					new GridBagConstraints(0, 1, 1, 1, 0., 0., GridBagConstraints.LINE_START, GridBagConstraints.NONE, new Insets(5,5,5,2), 2, 2));
		actionCombo = new JComboBox<String>();
		add(actionCombo,
					new GridBagConstraints(1, 1, 1, 1, 1., 0., GridBagConstraints.LINE_END, GridBagConstraints.HORIZONTAL, new Insets(5,2,5,5), 2, 2));
		actionCombo.setModel(
				new DefaultComboBoxModel<String>(
						ActionManager.getInstance().getActionNames()));
		add(getButtonPanel(),
				new GridBagConstraints(0, 2, 3, 1, 1., 0., GridBagConstraints.LINE_END, GridBagConstraints.HORIZONTAL, new Insets(5,5,0,5), 2, 2));
		add(getMessagePanel(),
				new GridBagConstraints(0, 3, 3, 1, 1., 1., GridBagConstraints.LINE_END, GridBagConstraints.BOTH, new Insets(0,5,5,5), 2, 2));
		this.setPreferredSize(new Dimension(WIDTH, HEIGHT));
		checkButtons();
	}

	private JPanel getMessagePanel() {
		JPanel messagePanel = new JPanel(new BorderLayout());
		messagePanel.setBorder(BorderFactory.createTitledBorder("Messages"));
		messageArea = new JTextArea();
		messageArea.setLineWrap(true);
		messageArea.setEditable(false);
		JScrollPane scrollPane = new JScrollPane(messageArea);
		messagePanel.add(scrollPane, BorderLayout.CENTER);
		return messagePanel;
	}
	
	private JPanel getButtonPanel() {
		JPanel tmpPanel = new JPanel();
		importBtn = new JButton("Import");
		importBtn.setToolTipText("Perform an Import");
		importBtn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				doImport();
			}
		});
		tmpPanel.add(importBtn);
		tmpPanel.add(new JLabel("        "));
		closeBtn = new JButton("Close");
		closeBtn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (busy) {
					System.out.println("Stopping import");
					messageArea.append("[Warning] Import interrupted!" + "\n");
					dtsImport.abort();
					done = DTSImport.INTERRUPTED;
					// Disabling Stop keeps abort from being sent twice; complete() enables the
					// button again once the final COMPLETED event arrives.
					closeBtn.setEnabled(false);
				} else SwingUtilities.getWindowAncestor(ImportPanel.this).dispose();
			}
		});
		tmpPanel.add(closeBtn);
		return tmpPanel;
	}

	private void checkButtons() {
	}
	
	private void showErrorDialog(String title, String message) {
		JOptionPane.showMessageDialog(this, message, title, JOptionPane.ERROR_MESSAGE);
	}
	
	private void doImport() {
		// Nothing runs until the action exists, has steps, and every step's import and
		// specification files exist; e.g. a missing file in step 3 is reported before step 1
		// starts.
		String selectedName = (String)actionCombo.getSelectedItem();
		Action action = ActionManager.getInstance().getAction(selectedName);
		if (action == null) { 
			showErrorDialog(
					"Import Error",
					"No such action '" + selectedName + "'.");
			return;
		} else {
			steps = action.getSteps();
			if (steps.isEmpty()) {
				showErrorDialog(
						"Import Error",
						"Action '" + selectedName + "' has no steps.");
				return;
			}
			String tmpFileName;
			int stepNbr = 0;
			for (ActionStep step : steps){
				++stepNbr;
				tmpFileName = step.getImportFile();
				if (!fileExists(tmpFileName)) {
					showErrorDialog(
						"Import Error",
						"Step " + stepNbr + ": import file '" + tmpFileName +
						"' does not exist.");
					return;
				}
				tmpFileName = step.getSpecificationFile();
				if (!fileExists(tmpFileName)) {
					showErrorDialog(
						"Import Error",
						"Step " + stepNbr + ": specification file '" + tmpFileName +
						"' does not exist.");
					return;
				}
			}
		}
		if (JOptionPane.showConfirmDialog(this, 
			"Are you sure you want to execute Action '" + selectedName + "'?",
			"Confirm Import",
			JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION) {
			return;
		}
		messageArea.setText("");
		setBusy(true);
		options = "";
		String delimiter = action.getDelimiter();
		// Only the first character of the delimiter is passed; e.g. ",;" becomes /d=','. The tab
		// marker or an empty delimiter adds no /d option.
		if (!delimiter.equals(TAB_STR) && !delimiter.equals("")) {
			options += "/d='" + delimiter.substring(0, 1) + "'";
		}
		// With a comma delimiter and a header row, options becomes "/d=','/H", with no separator
		// between flags.
		if (action.getHasHeader()) {
			options += "/H";
		}
		stepIdx = 0;
		// clear any stop state left over from a previous run
		done = 0;
		runImport(true);
	}
	
	private void setBusy(boolean b) {
		busy = b;
		if (busy)
			setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		else
			setCursor(Cursor.getDefaultCursor());
	}
	
	/**
	 * fromTop begins step stepIdx with pass 1 (run(false)); otherwise it reruns the same DTSImport
	 * as pass 2 (run(true)). Each pass runs on a thread of its own, so Stop can act meanwhile.
	 */
	private void runImport(boolean fromTop) {
		if (fromTop) {
			pass = 1;
			ActionStep step = steps.get(stepIdx);
	    dtsImport = new DTSImport(step.getImportFile(), step.getSpecificationFile(), options);
	    dtsImport.addActionListener(this);
	    messageArea.append("[Status] Processing Step '" + step.getName() + "' ..." + "\n");
	    importBtn.setEnabled(false);
	    closeBtn.setText("Stop");
	    closeBtn.setEnabled(true);
			setBusy(true);
	    new Thread(new Runnable() {
	      public void run() { dtsImport.run(false); }
	    }).start();
		} else {
			// Pass 2 reuses the listener and the Stop button state set up by pass 1.
			pass = 2;
	    new Thread(new Runnable() {
	      public void run() { dtsImport.run(true); }
	    }).start();
		}
	}
	
	public void actionPerformed(final ActionEvent e) {
		// Events of the import thread are handled on the event thread, in the order sent.
		if (!SwingUtilities.isEventDispatchThread()) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() { actionPerformed(e); }
			});
			return;
		}
		switch(e.getID()) {
		// With two steps: step 0's pass 1 ends and its pass 2 starts; when that ends stepIdx
		// becomes 1 and step 1 starts; after step 1's pass 2 it becomes 2, equal to the size, and
		// the action ends.
		case DTSImport.COMPLETED:
			if (done == 0) {
				if (pass == 1)
					runImport(false);
				else {
					messageArea.append("[Status] Step '" + steps.get(stepIdx).getName() + "' completed. " + getSummaryString() + "\n");
					if (++stepIdx == steps.size()) {
						messageArea.append(COMPLETED + "\n");
						complete();
					} else //kick off next step
						runImport(true);
				}
			} else { //Stopped
				messageArea.append(ABORTED + getSummaryString());
				complete();
			}
			break;
		case DTSImport.FATAL_ERROR:
			// Records the fatal error and then falls through to log it as an error; the run stops
			// at the next COMPLETED event.
			done = e.getID();
		case DTSImport.ERROR:
			messageArea.append("[Error] " + e.getActionCommand() + "\n");
			break;
		case DTSImport.WARNING:
			messageArea.append("[Warning] " + e.getActionCommand() + "\n");
			break;
		}
	}
	
	/**
	 * Restores the idle state at the end of any run, whether it finished or was stopped.
	 */
	private void complete() {
		setBusy(false);
		importBtn.setEnabled(true);
		closeBtn.setText("Close");
    closeBtn.setEnabled(true);
	}
	
	/**
	 * Counts come from the current DTSImport, so they cover only the last step run; e.g. 1, 0 and
	 * 3 give "1 record processed with no warnings and 3 errors."
	 */
	private String getSummaryString() {
		String mess = "";
		int cnt = dtsImport.getRecordCount();
		switch(cnt) {
		case 0:
			mess += "No records processed with ";
			break;
		case 1:
			mess += "1 record processed with ";
			break;
		default:
			mess += cnt + " records processed with ";
		}
		cnt = dtsImport.getWarningCount();
		switch(cnt) {
		case 0:
			mess += "no warnings and ";
			break;
		case 1:
			mess += "1 warning and ";
			break;
		default:
			mess += cnt + " warnings and ";
		}
		cnt = dtsImport.getErrorCount();
		switch(cnt) {
		case 0:
			mess += "no errors.";
			break;
		case 1:
			mess += "1 error.";
			break;
		default:
			mess += cnt + " errors.";
		}
		return mess;
	}
	
	private boolean fileExists(String fileName) {
		// A relative name resolves against the JVM's working directory.
		File f = new File(fileName);
		return f.exists();
	}
	
	private String getFileExtension(String longFileName) {
		// Looks for the first dot after the last backslash; "C:\data\terms.v2.TXT" gives "v2.txt",
		// while a name ending in a dot, or one whose only dot is at index 0, gives "".
		int i = longFileName.indexOf('.', longFileName.lastIndexOf("\\"));
		if ((i > 0) && (i < longFileName.length() - 1)) {
			return longFileName.substring(i + 1).toLowerCase();
		}
		return "";
	}
	
}
