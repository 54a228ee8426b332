/*
 * Modal progress dialog centred on a parent window, showing a message, a progress bar that starts
 * indeterminate with an empty string, and a Cancel button. showProgress opens it from a new
 * thread, because setVisible on a modal dialog blocks until the dialog closes; the caller
 * therefore keeps running and reports progress through the setters. Cancel only sets a flag that
 * the caller must poll with isCanceled. dispose closes the window, and the disposed flag also
 * closes it if dispose ran before the window finished opening.
 */
package com.eltelor.modules.dts.editor.importwizard.panels;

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

public class ProgressDialog {
  private static final int WIDTH = 200;
  private static final int HEIGHT = 15;

  private JDialog dialog;
  private JProgressBar pbar;
  private JLabel message;
  private JButton cancel;
  private boolean canceled;
  private volatile boolean disposed; // dispose has been called

  /**
   * The new dialog is owned by the parent when the parent is a JDialog or JFrame; the parent's
   * position and size are also used for centring.
   */
  public ProgressDialog(Window parent, String title, String note) {
    if (parent instanceof JDialog)
      dialog = new JDialog((JDialog) parent, title);
    else if (parent instanceof JFrame)
      dialog = new JDialog((JFrame) parent, title);
    createProgressDialog(dialog, parent, note);
  }

  private void createProgressDialog(JDialog dialog, Window parent, String note) {
    dialog.setModal(true);
    dialog.addWindowListener(new WindowAdapter() {
      public void windowOpened(WindowEvent e) {
        // Covers the race where dispose runs before the separately started showProgress thread
        // opens the window; without this check the modal dialog would appear after the work had
        // already finished and stay open.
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
    gbc.weightx = 0;
    gbc.weighty = 0;
    gbc.gridx = 0;
    gbc.gridy = 0;

    gbc.insets = new Insets(10, 10, 5, 10);
    message = new JLabel(note);
    panel.add(message, gbc);

    gbc.gridy++;
    gbc.insets = new Insets(5, 10, 5, 10);
    pbar = new JProgressBar();
    pbar.setPreferredSize(new Dimension(WIDTH, HEIGHT));
    pbar.setIndeterminate(true);
    pbar.setStringPainted(true);
    pbar.setString("");
    panel.add(pbar, gbc);

    gbc.gridy++;
    gbc.fill = GridBagConstraints.NONE;
    gbc.insets = new Insets(5, 10, 10, 10);
    cancel = new JButton("Cancel");
    cancel.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent ae) {
        canceled = true;

        //this is to show that the user can do no more
        cancel.setEnabled(false);
        cancel.setDisabledIcon(cancel.getSelectedIcon());
      }
    });
    panel.add(cancel, gbc);
    dialog.setContentPane(panel);
    dialog.pack();

    // Centres the packed dialog over the parent. Example: a parent at x 100 with width 600 and a
    // dialog 240 wide gives x = 100 + (600 - 240) / 2 = 280.
    dialog.setLocation(parent.getLocation().x + (parent.getSize().width - dialog.getSize().width) / 2,
                       parent.getLocation().y + (parent.getSize().height - dialog.getSize().height) / 2);
  }

  public void showProgress() {
    Thread t = new Thread() {
      public void run() {
        dialog.setVisible(true);
      }
    };
    t.start();
  }

  public void dispose() {
    disposed = true;
    dialog.dispose();
  }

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
