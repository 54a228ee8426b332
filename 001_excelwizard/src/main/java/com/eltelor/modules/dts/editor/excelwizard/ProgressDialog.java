/*
 * Shows a modal progress window over a JDialog or JFrame parent, holding a message label, a
 * progress bar and a Cancel button. A caller builds it, calls showProgress, then updates the
 * message, range and value while it works. It polls isCanceled to stop early and calls dispose
 * when done. The Cancel button only records a flag, and the disposed flag closes a window that
 * opens after dispose has already run.
 */
package com.eltelor.modules.dts.editor.excelwizard;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

/**
 * A dialog with message, progress bar and cancel button.
 */
public class ProgressDialog {
    private static final int WIDTH = 200;
    private static final int HEIGHT = 15;

    private JDialog dialog;        // dialog object
    private JProgressBar pbar;     // progress indicator
    private JLabel message;        // message label above progress bar
    private JButton cancel;        // cancel button
    private boolean canceled;      // dialog has been canceled
    /**
     * Volatile because dispose may run on the caller's thread while the windowOpened listener
     * reads it on the Swing event thread.
     */
    private volatile boolean disposed; // dispose has been called

    public ProgressDialog(Window parent, String title, String note) {
        if (parent instanceof JDialog) {
            dialog = new JDialog((JDialog)parent, title);
        }
        else if (parent instanceof JFrame) {
            dialog = new JDialog((JFrame)parent, title);
        }
        
        createProgressDialog(dialog, parent, note);
    }
    
    
    private void createProgressDialog(JDialog dialog, Window parent, String note) {
        dialog.setModal(true);
        // showProgress opens the dialog on its own thread, so setVisible can land after dispose;
        // this listener closes such a late window at once.
        dialog.addWindowListener(new WindowAdapter() {
            public void windowOpened(WindowEvent e) {
                if (disposed) {
                    e.getWindow().dispose();
                }
            }
        });
        
        JPanel panel = new JPanel();
        panel.setLayout(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.anchor = GridBagConstraints.CENTER;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.weightx = 0.0;
        gbc.weighty = 0.0;
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.insets = new Insets(10,10,5,10);
        
        message = new JLabel(note);
        panel.add(message, gbc);
        
        gbc.gridy++;
        gbc.insets = new Insets(5,10,5,10);

        pbar = new JProgressBar();
        pbar.setPreferredSize(new Dimension(WIDTH, HEIGHT));
        // The bar starts indeterminate; a caller switches to a determinate range with setMinimum,
        // setMaximum and setIndeterminate(false).
        pbar.setIndeterminate(true); 
        pbar.setStringPainted(true);
        // Painting an empty string leaves the bar text blank until setString supplies one.
        pbar.setString("");
        panel.add(pbar, gbc);
        
        gbc.gridy++;
        gbc.fill = GridBagConstraints.NONE;
        gbc.insets = new Insets(5,10,10,10);
        cancel = new JButton("Cancel");
        cancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                // Cancel never stops work itself; the caller must poll isCanceled. The button is
                // disabled, so later clicks do nothing.
                canceled = true;
                cancel.setEnabled(false);
                cancel.setDisabledIcon(cancel.getSelectedIcon());
            }
        });
        panel.add(cancel, gbc);
        
        dialog.setContentPane(panel);
        dialog.pack();
        
        // Centres the dialog over the parent: a parent at x=100 with width 600 and a 220-wide
        // dialog gives x = 100 + (600-220)/2 = 290.
        dialog.setLocation(
                parent.getLocation().x + (parent.getSize().width - dialog.getSize().width) / 2,
                parent.getLocation().y + (parent.getSize().height - dialog.getSize().height) / 2);
    }

    
    public void showProgress() {
         //put setVisible on a diff thread b/c it blocks processing from this thread
         Thread t = new Thread() {
             public void run() {
                 // On a modal dialog this call blocks until the dialog is disposed, which is why
                 // it runs here and not on the caller's thread.
                 dialog.setVisible(true);
             }
         };
         t.start();
    }
    
    public void dispose() {
        // Set before closing so a window that is still opening sees it and closes itself.
        disposed = true;
        dialog.dispose();
    }
    
    // text displayed above progress bar
    public void setMessage(String s) {
        message.setText(s);
    }
    
    public boolean isCanceled() {
        return canceled;
    }
    
    public void setIndeterminate(boolean b) {
        pbar.setIndeterminate(b);
    }
    
    public void setString(String s) {
        pbar.setString(s);
    }
    
    public void setMinimum(int n) {
        pbar.setMinimum(n);
    }
    
    public void setMaximum(int n) {
        pbar.setMaximum(n);
    }
    
    public void setProgress(int n) {
        pbar.setValue(n);
    }
}
