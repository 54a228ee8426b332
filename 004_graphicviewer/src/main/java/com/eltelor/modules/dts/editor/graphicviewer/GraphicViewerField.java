/*
 * One labelled item in the viewer, holding an optional concept, its label text, an icon and the
 * relation name. The relation name picks a colour from GraphicViewerLegend. Placement is kept in a
 * separate rectangle, which contains uses for hit testing.
 */
package com.eltelor.modules.dts.editor.graphicviewer;

import com.eltelor.dts.client.concept.DTSConcept;

import java.awt.Color;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;

import javax.swing.JComponent;

public class GraphicViewerField extends JComponent {
  DTSConcept con;
  String name;
  String dispName;
  Rectangle bounds;
  String relation;
  Color relColor;
  Image image;

  public GraphicViewerField(String name, Image img, String rel) {
    this(null, name, img, rel);
  }

  public GraphicViewerField(DTSConcept con, String name, Image img, String rel) {
    this.con = con;
    // With a null name the label falls back to the concept's name, so a caller must supply at
    // least one of the two.
    this.name = ((name == null) ? con.getName() : name);
    this.image = img;
    relation = rel;
    // An empty relation, as used for the focus, skips the colour lookup and leaves relColor null.
    if (!rel.equals("")) {
      relColor = GraphicViewerLegend.getColorForAttribute(relation);
    }
    bounds = new Rectangle();
    dispName = "";
  }

    /**
     * Stores the placement both in the local rectangle and on the component, and clears dispName.
     */
    public void setBounds(Point p, int w, int h) {
      dispName = "";
      bounds.x = p.x;
      bounds.y = p.y;
      bounds.width = w;
      bounds.height = h;
      super.setBounds(new Rectangle(p.x, p.y, w, h));
    }

    public boolean contains(int x, int y) {
      if (bounds == null) {
        return false;
      }
      else {
        // The left and top edges are inside and the right and bottom edges are outside; with x 10
        // and width 150, x from 10 to 159 hits.
        return (x >= bounds.x && x < bounds.x + bounds.width &&
                y >= bounds.y && y < bounds.y + bounds.height);
      }
    }
}
