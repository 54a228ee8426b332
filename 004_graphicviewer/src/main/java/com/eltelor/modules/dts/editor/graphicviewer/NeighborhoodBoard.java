/*
 * Draws a focus concept with its superconcepts in a column grid above it, its attribute fields in
 * a column beside it, and its subconcepts in a grid below, with a ray from the focus to each
 * related field. newFocus records the previous focus on a history stack and defers building the
 * concept context to the Swing event thread; resetLayout then computes each field's rectangle and
 * paint draws them. Navigation (popup root, previous, history entry, double-click on a field) and
 * panel switching are not applied here but fired as property changes for the owning panel, which
 * passes focus changes back through newFocus. While enabled, the board listens for concept events
 * so it can clear or reset the focus.
 */
package com.eltelor.modules.dts.editor.graphicviewer;

import com.eltelor.apps.dts.editor.modules.DTSEditorModuleMgr;
import com.eltelor.apps.dts.editor.modules.DTSModuleConfig;
import com.eltelor.beans.dts.plugin.DTSAppManager;
import com.eltelor.dts.client.concept.DTSConcept;
import com.eltelor.dts.client.events.ConceptEvent;
import com.eltelor.dts.client.events.ConceptListener;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Stack;

import javax.swing.SwingUtilities;

/**
 * Board that draws the neighborhood of the focus concept.
 */

class NeighborhoodBoard extends GraphicViewerBoard implements ConceptListener {
  private final static boolean debug = false;
  GraphicViewerActionPopup popup;
  DTSEditorModuleMgr moduleMgr;
  /**
   * The focus field starts at x = 10; concept columns are indented to x = 50.
   */
  final int focusX = 10;
  final int colX = focusX+40;
  /**
   * Set by resetLayout and read by getFullHeight, which returns 0 until a layout has run.
   */
  private int numColumns;    // number of distinct columns
  private Point focusRayBase = new Point();
  GraphicViewerConceptContext focusCtx;
  /**
   * Holds earlier focus concepts, with the oldest at index 0. The popup lists it, "previous" pops
   * it, and a history entry is looked up by the event ID used as an index.
   */
  Stack history = new Stack();

  public NeighborhoodBoard(DTSEditorModuleMgr moduleMgr, DTSModuleConfig config) {
    this.moduleMgr = moduleMgr;
    popup = new GraphicViewerActionPopup(config);
    popup.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        String cmd = e.getActionCommand();

        if (cmd.equals(GraphicViewerActionPopup.ROOT_EVENT)) {
          firePropertyChange(GraphicViewerPanel.FOCUS_CONCEPT_PROPERTY, GraphicViewerConceptContext.ROOT);
        }
        else if (cmd.equals(GraphicViewerActionPopup.PREV_EVENT)) {
          // With focusCon null, newFocus does not push the current focus, so going back does not
          // add to the history. The pop needs a non-empty stack; newFocus enables "previous" only
          // when history is non-empty.
          focusCon = null;    // force a change
          firePropertyChange(GraphicViewerPanel.FOCUS_CONCEPT_PROPERTY, history.pop());
        }
        else if (cmd.equals(GraphicViewerActionPopup.ANCESTOR_TREE_EVENT)) {
          showAncestorTree();
        }
        else if (cmd.equals(GraphicViewerActionPopup.HISTORY_EVENT)) {
          firePropertyChange(GraphicViewerPanel.FOCUS_CONCEPT_PROPERTY, history.get(e.getID()));
        }
      }
    });
    // Popup property changes are re-fired as this board's own so the owning panel receives and
    // stores them.
    popup.addPropertyChangeListener(new PropertyChangeListener() {
      public void propertyChange(PropertyChangeEvent e) {
        NeighborhoodBoard.this.firePropertyChange(e.getPropertyName(), e.getNewValue());
      }
    });
    // The board starts disabled; the owning panel enables it once a connection exists.
    enableModule(false);
  }

  @Override
  public void enableModule(boolean enable) {
    super.enableModule(enable);

    if (enable) {
      // Enabling registers this board for concept events. Disabling unregisters it only while the
      // query is still open.
      DTSAppManager.getQuery().getThesaurusQuery().addConceptListener(this);
    }

    else if (DTSAppManager.getQuery().isOpen()) {
      DTSAppManager.getQuery().getThesaurusQuery().removeConceptListener(this);
    }
  }

  private void showAncestorTree() {
    firePropertyChange(GraphicViewerPanel.PANEL_PROPERTY, GraphicViewerPanel.ANCESTOR_TREE_PANEL_NAME);
  }

  public void conceptActionOccurred(ConceptEvent evt){
    // This board listens for changes to the focus concept

    int action = evt.getEventType();
    DTSConcept c;

    // Events with no concept, or about a concept other than the current focus, are ignored.
    switch (action) {
      case 1002:
        c = evt.getConcept();
        if (c != null && c.equals(focusCon)) {
          // clear the focus
          firePropertyChange(GraphicViewerPanel.FOCUS_CONCEPT_PROPERTY, null);
        }
        break;
      case 1001:
        c = evt.getConcept();
        if (c != null && c.equals(focusCon)) {
          // reset the focus to the root
          firePropertyChange(GraphicViewerPanel.FOCUS_CONCEPT_PROPERTY, GraphicViewerConceptContext.ROOT);
        }
        break;
    }
  }


  /**
   * Each ray is drawn before its field so the field is painted over the ray's end; fields with an
   * empty relation get no ray. After a new layout, the hover field is recomputed at the last mouse
   * position because the fields have moved.
   */
  public void paint(Graphics g) {
    super.paint(g);
    Graphics2D g2 = (Graphics2D) g;

    if (focusCtx != null) {
      GraphicViewerField[] fields = focusCtx.getFieldList();

      for (int i = 0; i < fields.length; i++) {
        GraphicViewerField field = fields[i];

        if (! field.relation.equals(""))
          drawRay(g2, focusRayBase, getPoint(field), field.relColor);

        drawField(g2, field); // draw the Fields
      }

      if (!validLayout) {
        GraphicViewerField hField = findField(mx, my);
        setHoverField(hField);
      }
    }
    validLayout = true;
    setBusy(false);
  }


  protected int getRowHeight() {
    return rowHt;
  }

  /**
   * Fields are consumed in list order: superconcepts, then subconcepts, then attributes, with the
   * focus last. For example, if myWidth were 450 and minWidth 100, this gives (450 - 50) / 100 = 4
   * columns of width 100.
   */
  protected void resetLayout() {

    if (focusCtx == null) return;  // skip this

    Point supTopLeft = new Point();    // top left of the superconcept block
    Point attrTopLeft = new Point();     // top left of the attribute column
    Point subTopLeft = new Point();     // top left of the subconcept block
    Point ptr = new Point();     // point position
    int end;                       // index of the last field (the focus)
    int textWidth;              // width of Field in Pixels
    int colWidth;
    GraphicViewerField[] fields;

    numColumns = (myWidth - colX) / minWidth;
    // A board narrower than one column still gets one column, which also avoids dividing by zero
    // below.
    if (numColumns == 0) numColumns = 1;

    colWidth = (myWidth - colX) / numColumns;

    fields = focusCtx.getFieldList();
    end = fields.length - 1;

    textWidth = fontMetrics.stringWidth(fields[end].name) + textDX;
    // The focus width is its name width plus padding, capped at half the width to the right of
    // focusX.
    textWidth = Math.min((myWidth - focusX) / 2, textWidth);

    int focusWidth = myWidth - focusX - textWidth;
    int parents = focusCtx.getSupCount();
    int children = focusCtx.getSubCount();
    int attrs = focusCtx.getAttrCount();

    int rowHt = getRowHeight();
    // Ceiling division: 5 parents in 4 columns need 2 rows.
    int numberOfLevels = (parents + numColumns - 1) / numColumns;
    int numberOfConceptLevels = attrs;

    subTopLeft.x = supTopLeft.x = colX;
    attrTopLeft.x = focusX + textWidth;
    supTopLeft.y = rowHt;
    // The vertical bands are: one blank row, the superconcept rows, a gap row, the attribute rows
    // (at least one), a gap row, then the subconcept rows.
    attrTopLeft.y = supTopLeft.y + (numberOfLevels + 1) * rowHt;
    subTopLeft.y = attrTopLeft.y + ((numberOfConceptLevels == 0 ? 1 : numberOfConceptLevels) +
                     1) * rowHt;

    int m = 0;           // next field index

    // position superconcepts

    ptr.setLocation(supTopLeft);

    for (int i = 0; i < parents; ++i) {
      fields[m++].setBounds(ptr, colWidth, rowHt);

      if (i % numColumns == numColumns - 1) {
        ptr.x = supTopLeft.x;
        ptr.y += rowHt;
      }
      else
        ptr.x += colWidth;
    }

    // position subconcepts

    ptr.setLocation(subTopLeft);

    // Subconcepts are placed from the last cell backwards. With 6 children and 4 columns, i = 5
    // starts one row down in column 1, i = 4 goes to column 0, and i = 3 wraps to column 3 of the
    // row above. The net result puts child i at row i / 4, column i % 4.
    ptr.y += rowHt * ( ( (children + numColumns - 1) / numColumns) - 1);

    ptr.x += (children - 1) % numColumns * colWidth;

    for (int i = children - 1; i >= 0; --i) {
      fields[m++].setBounds(ptr, colWidth, rowHt);

      if (i % numColumns == 0) {
        ptr.x = subTopLeft.x + (numColumns - 1) * colWidth;
        ptr.y -= rowHt;
      }
      else
        ptr.x -= colWidth;
    }

    // position attribute fields

    ptr.setLocation(attrTopLeft);

    for (int i = 0; i < attrs; ++i) {
      fields[m++].setBounds(ptr, focusWidth, rowHt);
      ptr.y += rowHt;
    }

    ptr.x = focusX;
    // Centres the focus against the attribute column; with 3 attributes it sits (3 - 1) * rowHt /
    // 2 = one row below the top, beside the middle attribute.
    ptr.y = attrTopLeft.y + ((numberOfConceptLevels == 0) ? 0 :
                     (numberOfConceptLevels - 1) * rowHt / 2);
    fields[m].setBounds(ptr, textWidth, rowHt);

    // calculate the focus field ray attach point

    focusRayBase.x = ptr.x + 6;
    focusRayBase.y = ptr.y + rowHt / 2;
  }


  /**
   * Unlike a refresh, clearing the focus also discards the history.
   */
  protected void clearFocus() { // clear the focus concept
    focusCon = null;
    focusCtx = null;
    history.clear();
    invalidate();
    repaint();
  }

  /**
   * Null redraws the current focus. The old focus is pushed only when it differs from the new one,
   * so a refresh adds nothing to history. focusCtx is cleared at once so paint and findField see
   * nothing until the deferred build runs. That build reads focusCon, axisType and showMask as
   * they are when it runs.
   */
  public void newFocus(DTSConcept con) {
    if (con == null) con = focusCon;   // refresh the neighborhood
    if (focusCon != null && ! focusCon.equals(con))
      history.push(focusCon);         // save the old focus

    popup.enablePrevious(history.size() > 0);

    focusCon = con;
    focusCtx = null;

    setBusy(true);
    javax.swing.SwingUtilities.invokeLater(new Runnable() {
        public void run() {
            validLayout = false;
            focusCtx = new GraphicViewerConceptContext(focusCon, axisType, showMask);
            invalidate();
            repaint();
        }
    });

  }

  /**
   * Returns the first field containing the point, or null when no context exists yet or no field
   * matches.
   */
  protected GraphicViewerField findField(int mx, int my) {

    if (focusCtx == null)
      return null;

    GraphicViewerField[] fields = focusCtx.getFieldList();

    for (int i = 0; i < fields.length; ++i) {
      if (fields[i].contains(mx, my))
        return fields[i];
    }

    return null;
  }

  /**
   * The mouse position is recorded even while the module is disabled. A double left-click on a
   * field that has a concept requests it as the focus. A right-click on empty space opens the
   * popup with the history; a right-click on a field does nothing.
   */
  public void mouseClicked(MouseEvent e) {
    mx = e.getX();
    my = e.getY();

    if (!moduleEnable)
      return; // flat out - no access

    int clicks = e.getClickCount();
    int button = getMouseButton(e);

    if (button == MouseEvent.BUTTON1 && clicks == 2) {
      if (hoverField != null && hoverField.con != null)
        firePropertyChange(GraphicViewerPanel.FOCUS_CONCEPT_PROPERTY, hoverField.con);
    }
    else if (button == MouseEvent.BUTTON3) {
      if (hoverField == null)
        popup.show(this, mx, my, history);

      else if (hoverField.con != null) {
      }
    }
  }

  /**
   * Adds up the same row bands as resetLayout; for example, 5 parents, no attributes and 6
   * children in 4 columns give 1 + 2 + 1 + 1 + 1 + 2 = 8 rows.
   */
  protected int getFullHeight() {
    if (focusCtx == null || numColumns == 0) {
      return 0;
    }

    int parents = focusCtx.getSupCount();
    int attrs = focusCtx.getAttrCount();
    int children = focusCtx.getSubCount();
    int numberOfLevels = (parents + numColumns - 1) / numColumns;
    int numberOfConceptLevels = attrs;
    int numberOfLevels2 = (children + numColumns - 1) / numColumns;
    return (1 + numberOfLevels + 1 + (numberOfConceptLevels == 0 ? 1 :
        numberOfConceptLevels) + 1 + numberOfLevels2) *
        getRowHeight();

  }
}
