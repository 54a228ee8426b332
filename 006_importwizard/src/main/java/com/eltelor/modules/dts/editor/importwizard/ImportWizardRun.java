/*
 * Runs an import in two passes behind a single Stop/Start button. When the panel is entered,
 * starting builds a DTSImport in analyze-only mode. When that run reports COMPLETED without being
 * stopped, pass drops to 0 and the button turns into Start. Pressing Start builds a fresh
 * DTSImport in execute mode as pass 2. The panel listens both to its button and to the DTSImport
 * events: it appends messages and records the names of added or updated namespaces and subsets.
 * The shared fields pass and done decide which wizard buttons are enabled. After the final run it
 * sets the "completed" attribute and broadcasts at most one namespace or subset event to the GUI.
 */
package com.eltelor.modules.dts.editor.importwizard;

import com.eltelor.beans.dts.plugin.DTSAppManager;
import com.eltelor.dts.apelwizard.ApelWizard;
import com.eltelor.dts.client.events.NamespaceEvent;
import com.eltelor.dts.client.events.SubsetEvent;
import com.eltelor.dts.client.namespace.Namespace;
import com.eltelor.dts.common.subset.Subset;
import com.eltelor.modules.dts.editor.importwizard.dtsimport.DTSImport;

import java.awt.Cursor;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * The import 'Run' panel first analyzes the import file, then lets the user
 * start the import or terminate, and shows the messages of both passes.
 */

public class ImportWizardRun extends ImportWizardPanel implements ActionListener {
  /**
   * Read-only text area showing the messages from the dtsImport object
   */
  private class MessageArea extends JTextArea  {
    MessageArea() {
      super();
      setMargin(new Insets(5,5,5,5));
      setLineWrap(true);
      setEditable(false);
    }
    /**
     * Scrolling is queued with invokeLater so it runs after the append has been laid out. The
     * target row is (lineCount-1)*rowHeight; for example, 5 lines at a row height of 16 gives
     * y=64, which is the last line.
     */
    private void addMessage(String mess) {
      messages.append(mess+"\n");
      SwingUtilities.invokeLater(new Runnable() {
        public void run() {
          int ht = messages.getRowHeight();
          scrollRectToVisible(new Rectangle(0,(messages.getLineCount()-1)*ht,10,ht));
        }
      });
      
    }
  }
  private JButton button;
  private JLabel explain;
  private MessageArea messages;
  // import stuff
  private DTSImport dtsImport;
  /**
   * Records how the current run ended: 0 while nothing has stopped it, 4 after Stop, the
   * FATAL_ERROR event id after a fatal error, and 3 after a successful execute pass.
   */
  private int done;
  /**
   * Holds 1 while analyzing, 2 while importing, and 0 when no run is active; the wizard button
   * methods enable Back, Finish and Cancel only at 0.
   */
  private int pass;
  private String namespaceAdded;
  private String subsetAdded;
  private String subsetUpdated;

  private static final String PASS1 = "Analyzing import file. Press Stop to terminate.";
  private static final String BETWEEN = "Analysis complete. ";
  private static final String PASS2 = "Import operation in progress. Press Stop to terminate.";
  private static final String COMPLETED = "Import operation has completed. ";
  private static final String ABORTED = "Import operation has been terminated. ";
  private static final String TITLE = "Status:";

  public ImportWizardRun(ApelWizard wiz) {
    super(wiz,"Run Import Operation");
    add(" ");
    explain = new JLabel(PASS1);
    button = new JButton("Stop");
    button.addActionListener(this);
    
    JPanel buttonBox = new JPanel();
    buttonBox.setLayout(new BoxLayout(buttonBox,BoxLayout.X_AXIS));
    buttonBox.add(explain);
    buttonBox.add(Box.createHorizontalGlue());
    buttonBox.add(button);
    
    buttonBox.setAlignmentX(0.0f);
    add(buttonBox);
    add(" ");
    add(TITLE);
    messages = new MessageArea();
    JScrollPane scroll = new JScrollPane(messages);
    scroll.setAlignmentX(0.0f);
    add(scroll);
  }
  
  /**
   * Reads the importfile, specfile and opts attributes stored by the preceding file panel. Every
   * entry restarts the analysis from scratch, clearing earlier messages and recorded names.
   */
  public String starting(boolean first) {
    // Create a dtsImport object
    dtsImport = new DTSImport((String) getAttribute("importfile"),
                              (String) getAttribute("specfile"),
                              (String) getAttribute("opts"));
    // Listen for messages from it
    dtsImport.addActionListener(this);
    // Reset stuff
    messages.setText("");
    explain.setText(PASS1);
    button.setText("Stop");
    button.setEnabled(true);
    pass = 1;
    namespaceAdded = null;
    subsetAdded = null;
    subsetUpdated = null;
    // Hour glass
    setBusy(true);
    // Startup the import in parse mode
    dtsImport.setExecute(false);
    dtsImport.start();

    // Reset after start, so that a Stop or fatal error from the previous visit cannot leak into
    // this run.
    done = 0;
    setAttribute("completed","N");
    validateButtons();
    return null;
  }
  
  public boolean enableBack() {
  	// Back is allowed only when no run is active, so the user cannot leave while DTSImport is
  	// working.
  	if (pass == 0) return true;
    return false;
  }
  
  public boolean showNext() {
    return false;
  }

  public boolean enableFinish() {
    if (pass == 0) return true;
    return false;
  }
  
  public boolean showFinish() {
    return true;
  }
  
  public boolean showCancel() {
  	return true;
  }

  public boolean enableCancel() {
    if (pass == 0) return true;
    return false;
  }
  
  public boolean ending() {
    // The wizard may leave this panel only once an end state has been recorded in done.
    if (done != 0) return true;
    return false;
  }
  
  public String getFinishPanel() {
    return "complete";
  }

  private void setBusy(boolean b) {
    if (b)
      setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    else
      setCursor(Cursor.getDefaultCursor());
  }

  /* Listen for events from the Stop button and DTSImport */
  public void actionPerformed(ActionEvent ae) {
    if (ae.getSource() == button) {
      // A positive pass means a run is active, so the button acts as Stop; otherwise analysis has
      // finished and it acts as Start.
      if (pass > 0) {
        // Terminate in rollback mode
        System.out.println("Stopping import");
        dtsImport.abort();
        // Marks the run as aborted. The COMPLETED event that follows then shows the terminated
        // message instead of moving on to the Start stage.
        done = 4;
        button.setEnabled(false);
      }
      else {
        // Restart import
        pass = 2;
        button.setText("Stop");
        button.setEnabled(true);
        messages.setText("");
        explain.setText(PASS2);
        setBusy(true);
        dtsImport = new DTSImport((String) getAttribute("importfile"),
                                  (String) getAttribute("specfile"),
                                  (String) getAttribute("opts"));
        dtsImport.addActionListener(this);
        dtsImport.setExecute(true);
        dtsImport.start();
      }
      validateButtons();
    }
    else {
      // events from import
      switch (ae.getID()) {
        case DTSImport.FATAL_ERROR:
          // There is intentionally no break here: a fatal error also falls through and is logged
          // as an error message.
          done = ae.getID();   // abort, also reported as an error
        case DTSImport.ERROR:
          messages.addMessage("[Error] "+ae.getActionCommand());
          break;
        case DTSImport.WARNING:
          messages.addMessage("[Warning] "+ae.getActionCommand());
          break;
        case DTSImport.STATUS:
          messages.addMessage("[Status] "+ae.getActionCommand());
          break;
        case DTSImport.NAMESPACE_ADDED:
        	// Alert listener to newly created namespace
        	namespaceAdded = ae.getActionCommand();
        	break;
        case DTSImport.SUBSET_ADDED:
					// Alert listener to newly created subset
					subsetAdded = ae.getActionCommand();
					break;
        case DTSImport.SUBSET_UPDATED:
        	subsetUpdated = ae.getActionCommand();
        	break;
        case DTSImport.COMPLETED:
          // Futz with the display
          setBusy(false);
          // This is the analysis pass ending without Stop or a fatal error, so the user is offered
          // Start instead of finishing.
          if (done == 0 && pass == 1) {
            pass = 0;
            button.setText("Start");
            button.setEnabled(true);
            explain.setText(BETWEEN+getErrorString()+" Press Start to initiate import.");
          }
          else {
            // Reached after an execute pass, or after any pass that was stopped or hit a fatal
            // error. A stopped or failed analysis therefore ends here too, with no Start stage.
            pass = 0;
            button.setEnabled(false);
            switch (done) {
              case 0: 
                explain.setText(COMPLETED+getErrorString()+" Press Finish to exit.");
                // Setting done to 3 lets ending() return true, and the "completed" attribute tells
                // later panels that the import succeeded.
                done = 3;
                setAttribute("completed","Y");
                break;
              case 4:
              case 7:
                explain.setText(ABORTED+getErrorString()+" Press Finish to exit.");
                break;
            }
            // At most one broadcast is sent: a new namespace takes precedence over an added
            // subset, which takes precedence over an updated one. Subset events use code 1 for
            // added and 2 for updated.
            if (namespaceAdded != null) {
              // Just create a new Namespace and broadcast it to the GUI
              final Namespace space = ImportWizardUtils.getNamespace(namespaceAdded);
              SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                  DTSAppManager.getQuery().getNamespaceQuery().fireNamespaceAction(new NamespaceEvent(this,null,space));
                }
            });
            }
            else if (subsetAdded  != null) {
              // Just create a new Subset and broadcast it to the GUI
              final Subset subset = ImportWizardUtils.getSubset(subsetAdded);
              SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                  DTSAppManager.getQuery().getSubsetQuery().fireSubsetEvent(new SubsetEvent(this,1,subset.getId()));
                }
            });
            }
            else if (subsetUpdated != null) {
            	// Just a new version of the subset. Broadcast it to the GUI
              final Subset subset = ImportWizardUtils.getSubset(subsetUpdated);
              SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                  DTSAppManager.getQuery().getSubsetQuery().fireSubsetEvent(new SubsetEvent(this,2,subset.getId()));
                }
            });
            }
          }
          validateButtons();
          break;
      }
    }
  }

  /**
   * Builds the summary from the DTSImport counters with singular and plural forms; for example, 1
   * warning and 3 errors gives "1 warning and 3 errors.", and 0 and 0 gives "No warnings and no
   * errors.".
   */
  private String getErrorString() {
    String mess = "";
    int count = dtsImport.getWarningCount();
    switch (count) {
      case 0:
        mess += "No warnings and ";
        break;
      case 1:
        mess += "1 warning and ";
        break;
      default:
        mess += count+" warnings and ";
        break;
    }
    count = dtsImport.getErrorCount();
    switch (count) {
      case 0:
        mess += "no errors.";
        break;
      case 1:
        mess += "1 error.";
        break;
      default:
        mess += count+" errors.";
        break;
    }
    return mess;
  }
}
