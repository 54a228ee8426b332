package com.eltelor.modules.dts.editor.psearch;

import com.eltelor.beans.dts.plugin.transferable.ConceptTransferable;
import com.eltelor.dts.client.common.ItemStatus;
import com.eltelor.dts.client.concept.DTSConcept;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.datatransfer.Transferable;
import java.util.ArrayList;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.TransferHandler;

/**
 *  The result display component of the pSearch panel: one page of matching
 * concepts or terms, the page number and Previous/Next buttons. Listeners get
 * an ActionEvent with id 1 for the previous page and id 2 for the next page.
 * Concepts can be dragged from the list into other editor panels.
 *
 * @see PSearchController
 * @see PSearchPanel
 */
public class PResultPanel extends JPanel
{
    /** Event id of a previous page request. */
    static final int PREVIOUS_ID  = 1;

    /** Event id of a next page request. */
    static final int NEXT_ID  = 2;

    private DefaultListModel<PSearchConcept> model ;
    private JList<PSearchConcept> list ;
    private JLabel pageLabel ;
    private JButton prevBtn ;
    private JButton nextBtn ;

    /**
     *  True when the shown list was not narrowed by a status, so the status of
     * concepts that are not active is shown with their names.
     */
    private boolean showStatus ;

    /**
     * Notified in the order added; see fireActionEvent.
     */
    private ArrayList<ActionListener> listeners  = new ArrayList<ActionListener>();


    /**
     *  Create an empty result panel.
     */
    PResultPanel()
    {
        super(new BorderLayout());
        model = new DefaultListModel<PSearchConcept>();
        list = new JList<PSearchConcept>(model);
        // Single selection, because a drag exports only getSelectedValue.
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        list.setCellRenderer(new ResultRenderer());
        // Both steps are needed: drag must be enabled for the gesture to start, and the handler
        // supplies the concept.
        list.setDragEnabled(true);
        list.setTransferHandler(new ResultTransferHandler());
        add(new JScrollPane(list), BorderLayout.CENTER);

        JPanel pager = new JPanel(new BorderLayout());
        prevBtn = new JButton("Previous");
        prevBtn.setToolTipText("Show the previous page of results");
        prevBtn.addActionListener(new ActionListener()
            {
                @Override
                public void actionPerformed(ActionEvent ae)
                {
                    fireActionEvent(PREVIOUS_ID, "previous");
                }
            });
        nextBtn = new JButton("Next");
        nextBtn.setToolTipText("Show the next page of results");
        nextBtn.addActionListener(new ActionListener()
            {
                @Override
                public void actionPerformed(ActionEvent ae)
                {
                    fireActionEvent(NEXT_ID, "next");
                }
            });
        pageLabel = new JLabel("", SwingConstants.CENTER);
        pager.add(prevBtn, BorderLayout.WEST);
        pager.add(pageLabel, BorderLayout.CENTER);
        pager.add(nextBtn, BorderLayout.EAST);
        add(pager, BorderLayout.SOUTH);
        // Starts with no page shown and both buttons disabled.
        clearList();
    }

    /**
     *  Add a listener for page requests.
     *
     * @param al the listener.
     */
    void addActionListener(ActionListener al)
    {
        listeners.add(al);
    }

    /**
     *  Remove every result and the page number.
     */
    void clearList()
    {
        model.clear();
        pageLabel.setText("");
        prevBtn.setEnabled(false);
        nextBtn.setEnabled(false);
    }

    /**
     *  Show one page of results. The list is copied, because the controller
     * later narrows its own list in place.
     *
     * @param results the result entries.
     * @param pageNo the page number, starting at 1.
     * @param fullPage true when the page is full, so a next page may exist.
     * @param noStatusFilter true when the results are not narrowed by status.
     */
    void showList(ArrayList<PSearchConcept> results, int pageNo, boolean fullPage, boolean noStatusFilter)
    {
        // Set before the rows are replaced, because the renderer reads it when it paints them.
        showStatus = noStatusFilter;
        model.clear();
        for (PSearchConcept pcon : new ArrayList<PSearchConcept>(results))
            model.addElement(pcon);
        // Counts the entries on this page only, for example "Page 2 (50)".
        pageLabel.setText("Page " + pageNo + " (" + results.size() + ")");
        // Previous is off on page 1. Next depends only on fullPage, so a last page holding exactly
        // a full page still enables Next.
        prevBtn.setEnabled(pageNo > 1);
        nextBtn.setEnabled(fullPage);
    }

    private void fireActionEvent(int id, String cmd)
    {
        // Iterates over a copy so a listener may add or remove listeners during the event. Every
        // event has this panel as its source.
        for (ActionListener al : new ArrayList<ActionListener>(listeners))
            al.actionPerformed(new ActionEvent(this, id, cmd));
    }

    /**
     *  The text of one entry: its display name, the other names that matched
     * (synonyms) and, without a status filter, a status other than active.
     *
     * @param pcon the entry.
     * @return the text shown.
     */
    String getEntryText(PSearchConcept pcon)
    {
        // Example: display "heart", own name "Heart" and names [Heart, Cardiac organ, Coeur] give
        // "heart - Cardiac organ; Coeur", plus " (status)" when a shown concept is not active.
        StringBuilder sb = new StringBuilder(pcon.getDisplayName());
        String own = pcon.getObject().getName();
        String sep = " - ";
        for (String name : pcon.getNames())
        {
            // The comparison is exact and case-sensitive, so a name that differs from the object's
            // name only in case is still listed.
            if (!name.equals(own))
            {
                sb.append(sep).append(name);
                sep = "; ";
            }
        }
        // Terms never get a status suffix; only DTSConcept entries do.
        if (showStatus && pcon.getObject() instanceof DTSConcept)
        {
            ItemStatus st = ((DTSConcept)pcon.getObject()).getStatus();
            if (st != null && st != ItemStatus.ACTIVE)
                sb.append(" (").append(st).append(")");
        }
        return sb.toString();
    }

    private class ResultRenderer extends DefaultListCellRenderer
    {
        @Override
        public Component getListCellRendererComponent(JList<?> jl, Object value,
            int index, boolean isSelected, boolean hasFocus)
        {
            // Values that are not entries are shown as the default renderer would show them.
            Object text = (value instanceof PSearchConcept) ? getEntryText((PSearchConcept)value) : value;
            return super.getListCellRendererComponent(jl, text, index, isSelected, hasFocus);
        }
    }

    /**
     *  Drags the selected concept out of the result list.
     */
    private class ResultTransferHandler extends TransferHandler
    {
        @Override
        public int getSourceActions(JComponent c)
        {
            // Copy only, so an entry stays in the list after a drop.
            return COPY;
        }

        @Override
        protected Transferable createTransferable(JComponent c)
        {
            PSearchConcept pcon = list.getSelectedValue();
            // Returning null exports nothing, so nothing is dragged when no entry is selected or
            // the entry is a term.
            if (pcon == null || !(pcon.getObject() instanceof DTSConcept))
                return null;
            return new ConceptTransferable((DTSConcept)pcon.getObject());
        }
    }
}
