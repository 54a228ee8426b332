/*
 * Runs an export to a file or to a printer in a background SwingWorker, while a modal progress
 * dialog with a Cancel button blocks the caller. showDialog builds the dialog, starts the worker
 * and then shows the dialog. setVisible(true) returns only after the worker's done() hides the
 * dialog, and the resulting ExportStatus is then returned. The dialog, the running Exporter and
 * the status live in static fields, so the worker, the Cancel button and the returning caller all
 * see the same objects. Those fields hold the state of one export at a time.
 */
package com.eltelor.modules.dts.editor.exportmodule;

import com.eltelor.beans.dts.plugin.DTSAppManager;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.print.PrinterJob;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

public class ExportDialog extends JDialog
{
    private static final int PROGRESS_WIDTH = 150,
                             PROGRESS_HEIGHT = 15;

    private JButton cancelBtn;
    private JProgressBar pbar;
        /**
         * Set only while the worker runs an export, so Cancel can call abort on it; null before
         * and after.
         */
        private static Exporter exporter;
        private static ExportStatus status;
        private static ExportDialog dialog;

        /**
         * File variant: forwards exportFile and append to the exporter and passes no printer job.
         */
        public static ExportStatus showDialog(
            final JComponent comp,
            final String profileName,
            final DropList dropList,
            final String title,
            final String exportFile,
            final boolean append)
    {
        return showDialog(comp, profileName, dropList, title, exportFile, append, null);
    }

        /**
         * Printer variant: the null export file is what makes the worker send the output to job.
         */
        public static ExportStatus showDialog(
            final JComponent comp,
                final String profileName,
            final DropList dropList,
            final String title,
            final PrinterJob job)
    {
        return showDialog(comp, profileName, dropList, title, null, false, job);
    }

        private static ExportStatus showDialog(
            final JComponent comp,
                final String profileName,
            final DropList dropList,
            final String title,
            final String exportFile,
            final boolean append,
                                final PrinterJob job)
    {
        // The window ancestor of comp becomes the owner; pack sizes the dialog before it is
        // centred on comp.
        dialog = new ExportDialog(
                SwingUtilities.getWindowAncestor(comp), "Exporting", exportFile);
        dialog.pack();
        dialog.setLocationRelativeTo(comp);

        // A new status here means that if get() fails in done(), the caller receives an empty
        // status rather than the previous export's.
        status = new ExportStatus();
        SwingWorker<ExportStatus, Void> worker = new SwingWorker<ExportStatus, Void>()
        {
                private Exception exception = null;

                @Override
            public ExportStatus doInBackground()
                    throws Exception
            {
                // This local shadows the static field; the empty status is returned if reading the
                // profile or building the exporter throws.
                ExportStatus status = new ExportStatus();
                                try
                                {
                                        ExportBean bean = ProfileManager.readProfile(profileName);
                                        exporter = new Exporter(bean);
                                        // With no file, the buffer this export fills is then
                                        // handed to ExportPrinter for the print job.
                                        status = exporter.export(dropList, title, exportFile, append);
                                        if (exportFile == null)
                                        {
                                                job.setPrintable(new ExportPrinter(exporter.getExportBuffer(), title));
                                                job.print();
                                        }
                                }
                                catch (Exception e)
                                {
                                        e.printStackTrace();
                                        // Kept for done(), which runs on the event thread and
                                        // turns it into status.error.
                                        exception = e;
                                }
                // Runs after success or failure; it closes the query and drops the exporter so
                // that Cancel no longer reaches it.
                DTSAppManager.getQuery().close();
                exporter = null;
                return status;
            }

            @Override
            public void done()
            {
                try
                {
                    // Runs on the event thread. get() returns the worker's status, and a caught
                    // failure is marked by its message in status.error.
                    status = get();
                    System.out.println("ExportDialog.exporter results="+status.concepts+":"+status.rows+":"+status.errors);
                    // A printing failure with message "Out of paper" gives "Error while printing:
                    // Out of paper".
                    if (exception != null)
                    status.error = (exportFile == null ? "Error while printing: " : "Error while exporting: ") + exception.getMessage();
                } 
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                finally 
                {
                    // Hiding the modal dialog in finally lets showDialog's setVisible(true) return
                    // even when get() throws; status is already assigned by then.
                    dialog.setVisible(false);
                }
            }
        };
        worker.execute();
        // Blocks here until done() hides the dialog.
        dialog.setVisible(true);
        dialog.dispose();

        return status;
        }

        public ExportDialog(Window win, String title, final String exportFile)
        {
        super(win, title);
        // Modal, so that showDialog waits in setVisible(true).
        setModal(true);

        JLabel message;
        JPanel panel = new JPanel();
        panel.setLayout(new GridBagLayout());

        GridBagConstraints gbc = new GridBagConstraints();
        gbc.anchor  = GridBagConstraints.CENTER;
        gbc.fill    = GridBagConstraints.BOTH;
        gbc.weightx = 0;
        gbc.weighty = 0;

        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.insets = new Insets(10, 10, 5, 10);
        if (exportFile == null)
            message = new JLabel("Exporting to printer ...");
        else
            message = new JLabel("Exporting to '" + exportFile + "' ...");
        panel.add(message, gbc);

        gbc.gridy++;
        gbc.insets = new Insets(5, 10, 5, 10);
        pbar = new JProgressBar();
        // Indeterminate with an empty string, since no progress count is fed to the bar.
        pbar.setIndeterminate(true);
        pbar.setStringPainted(true);
        pbar.setString("");
        panel.add(pbar, gbc);

        gbc.gridy++;
        gbc.fill = GridBagConstraints.NONE;
        gbc.insets = new Insets(5, 10, 10, 10);
        cancelBtn = new JButton("Cancel");
        cancelBtn.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent ae)
            {
                // Disabled at once so repeat clicks do nothing; abort is only requested while an
                // exporter exists.
                cancelBtn.setEnabled(false);
                cancelBtn.setDisabledIcon(cancelBtn.getSelectedIcon());
                if (exporter != null)
                    exporter.abort();
            }
        });
        panel.add(cancelBtn, gbc);

        setContentPane(panel);
        }
}
