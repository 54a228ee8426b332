package com.eltelor.modules.dts.editor.excelwizard;

import com.eltelor.dts.apelwizard.ApelWizard;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Execute the modifications
 */
public class ExcelWizardRun
    extends ExcelWizardPanel
    implements ActionListener  {

    private ExcelProcessor processor;
    private JButton button;
    private JLabel explain;
    private JTextArea messages;
    private boolean running;
    private AnimationThread animator;
    private static final String[] CURSORS = {"Hourglass1s.gif", "Hourglass2s.gif",
					     "Hourglass3s.gif", "Hourglass4s.gif"};
    private static final String RUNNING = "Modification in progress. Press Stop to terminate.";
    private static final String COMPLETED = "Modification operation has completed. ";
    private static final String ABORTED = "Modification operation has been terminated. ";


    public ExcelWizardRun(ApelWizard parent) {
	super(parent, "Run Excel Modification");

	add(" ");
	explain = new JLabel();
	button = new JButton("Stop");
	button.addActionListener(this);

	JPanel buttonBox = new JPanel();
	buttonBox.setLayout(new BoxLayout(buttonBox, BoxLayout.X_AXIS));
	buttonBox.add(explain);
	buttonBox.add(Box.createHorizontalGlue());
	buttonBox.add(button);
	buttonBox.setAlignmentX(JPanel.LEFT_ALIGNMENT);
	add(buttonBox);

	add(" ");
	add("Errors:");

	messages = new JTextArea();
	messages.setLineWrap(true);
	messages.setEditable(false);
	JScrollPane scroll = new JScrollPane(messages);
	scroll.setAlignmentX(JScrollPane.LEFT_ALIGNMENT);
	add(scroll);
    }


    /**
     * Run
     *
     * @return null
     */
    public String starting(boolean forward) {

	//set up processor
	processor = new ExcelProcessor();
	processor.addActionListener(this);

	//prepare for run
	messages.setText("");
	explain.setText(RUNNING);
	button.setText("Stop");
	button.setEnabled(true);
	running = true;
	// The cursor animation cycles the hourglass frames every 2000 ms and is stopped by interrupt
	// when the processor reports finish.
	animator = new AnimationThread(this, CURSORS, 2000);
	animator.start();

	//do it in seperate thread so gui can finish updating
	final Thread thread = new Thread() {
		public void run() {
		    yield();
		    processor.modify((ExcelBean)getAttribute("excelbean"),
				     (String)getAttribute("excelfile"),
				     (String)getAttribute("tabname"),
				     (String)getAttribute("header"));
		}
	    };
	thread.start();

	// completed stays N unless a finish event arrives while running is still true.
	setAttribute("completed", "N");
	validateButtons();
	return null;
    }


    /**
     * Don't allow Back while running
     */
    public boolean enableBack() {
	// Back, Cancel and Finish are blocked until running is cleared by Stop, a finish event or a
	// stopping message.
	return !running;
    }


    /**
     * Don't show Next on the final run panel
     */
    public boolean showNext() {
	return false;
    }


    /**
     * Enable Finish when not running.
     */
    public boolean enableFinish() {
	return !running;
    }


    /**
     * Display Finish button
     */
    public boolean showFinish() {
	return true;
    }


    /**
     * Display Cancel button
     */
    public boolean showCancel() {
	return true;
    }


    /**
     * Don't allow Cancel while running
     */
    public boolean enableCancel() {
	return !running;
    }


    /**
     * Next panel is "complete" panel
     */
    public String getFinishPanel() {
	return "complete";
    }


    /**
     * @return whether the panel may be left: not while the modification is running
     */
    public boolean ending() {
	return !running;
    }


    /**
     * Handle notifications from processor about modification progress.
     * Terminate the thread if STOP button pressed.
     */
    public void actionPerformed(ActionEvent ae) {
	if (ae.getSource() == button) {
	    //user terminated the operation
	    if (running) {
		System.out.println("ExcelWizard.operation terminated by user");
		// Clearing running before the finish event arrives makes that event report the run as
		// terminated, not completed.
		processor.abort();
		running = false;
		button.setEnabled(false);
	    }
	    validateButtons();
	    return;
	}

	// Event IDs come from the processor: 2 finishes the run, 4 and 5 append their command text as
	// a message, and any other ID is ignored.
	switch (ae.getID()) {

	    case ExcelProcessor.COMPLETED: //finished
		animator.interrupt();
		button.setEnabled(false);
		if (running) {
		    explain.setText(COMPLETED
				    + getErrorString()
				    + " Press Finish to exit.");
		    setAttribute("completed", "Y");
		}
		else {
		    explain.setText(ABORTED
				    + getErrorString()
				    + " Press Finish to exit.");
		}
		running = false;
		validateButtons();
		return;

	    case ExcelProcessor.ERROR: //message
		break;

	    case ExcelProcessor.FATAL_ERROR: //message that stops the run
		// Stopping here also makes the later finish event report termination, and it unblocks the
		// wizard buttons.
		running = false;
		break;

	    default:
		return;
	}
	messages.append(ae.getActionCommand() + "\n");
    }


    //build message about errors
    private String getErrorString() {
	int err = processor.getErrorCount();
	switch(err) {
	    case 0:
		return "No errors.";
	    case 1:
		return "1 error.";
	    default:
		return Integer.toString(err) + " errors.";
	}
    }


    //get filename extension
    private String getFileExtension(String filename) {
	// The search for a dot starts after the last backslash, so dots in directory names are
	// skipped. A dot at position 0 or at the end gives an empty extension.
	int i = filename.indexOf('.', filename.lastIndexOf("\\"));
	if (i>0 && i<filename.length()-1) {
	    return filename.substring(i+1).toLowerCase();
	}
	return "";
    }



    //cursor animator
    class AnimationThread extends Thread {
	int delta;
	int count;
	int idx = 0;
	Cursor[] cursors;
	Component comp;

	AnimationThread(Component c, String[] imageNames, int delta) {
	    Point hotSpot = new Point(16, 16);
	    this.comp = c;
	    this.delta = delta;
	    this.count = imageNames.length;
	    this.cursors = new Cursor[count];
	    Toolkit toolkit = Toolkit.getDefaultToolkit();
	    Image image;
	    for (int i=0; i<count; i++) {
		// An image that fails to load leaves that cursor slot null, so the animation shows the
		// default cursor for that frame.
		ImageIcon icon = ExcelWizardDTSUtils.getIcon(this, imageNames[i]);
		if (icon == null || (image = icon.getImage()) == null) {
		    System.out.println("ExcelWizard.null hourglass image: " + imageNames[i]);
		}
		else {
		    cursors[i] = toolkit.createCustomCursor(image, hotSpot, i + "");
		}
	    }
	}

	public void run() {
	    while(true) {
		comp.setCursor(cursors[idx]);
		// Cycles 0..count-1; with 4 frames the order is 0,1,2,3,0.
		idx = ++idx % count;
		try {
		    sleep(delta);
		}
		catch(InterruptedException e) {
		    comp.setCursor(Cursor.getDefaultCursor());
		    return;
		}
	    }
	}
    }//class AnimationThread

}
