/*
 * Maps relation names to display colours using a fixed table of eleven legends, built lazily on
 * first lookup. A legend may name a type legend, and a legend whose colour is black takes its
 * type's colour instead; Parent and Child inherit Hierarchy's orange this way. Unknown keys get a
 * green default and a console message.
 */
package com.eltelor.modules.dts.editor.graphicviewer;

import java.awt.Color;
import java.util.Hashtable;

public class GraphicViewerLegend {
    /**
     * Black serves as the marker for "use the type's colour".
     */
    private static final Color BLACK = new Color(0, 0, 0);
    private static final Color defColor = new Color(0, 255, 0);
    private static final String DELIM = "|";

    private static final boolean debug = false;

    public String name;
    public int id;
    public String typename;
    public GraphicViewerLegend type;
    public Color color;

    /**
     * Stays null until the first lookup; legendTable then maps each legend's name to its entry.
     */
    private static GraphicViewerLegend[] legends = null;
    private static Hashtable legendTable = new Hashtable();

    GraphicViewerLegend(String name, int id, String typename, Color color) {
        this.name = name;
        this.id = id;
        this.type = null;
        this.typename = typename;
        this.color = color;
    }

    public String toString() {
        StringBuffer sb = new StringBuffer("GraphicViewerLegend: ");
        sb.append(name);
        sb.append("[");
        sb.append(id);
        sb.append("] (");
        sb.append(typename);
        sb.append(") ");
        sb.append(color.toString());
        return sb.toString();
    }

    /**
     * Example: "Parent" is stored as black, so the colour comes from its type, Hierarchy, and is
     * orange; only one level of type is followed.
     */
    public static Color getColorForAttribute(String key) {

        if (legends == null) {
            loadLegends();
        }

        if (legendTable.containsKey(key)) {
            Color c = ((GraphicViewerLegend) legendTable.get(key)).color;
            if (c.equals(BLACK)) {
                c = ((GraphicViewerLegend) legendTable.get(key)).type.color;
            }
            return c;
        }
        else {
            System.out.println("GraphicViewer.no color specified for: '" + key +
                               "'. Default used.");
            return defColor;
        }
    }

    public static GraphicViewerLegend[] getLegends() {
        if (legends == null) {
            loadLegends();
        }
        return legends;
    }

    private static void loadLegends() {
        getDefaultLegends();
        GraphicViewerLegend bc;

        /* create hashtable of legends */
        legendTable.clear();
        // A type name is resolved only against entries already inserted, so a type legend must
        // come earlier in the array than the legends that name it; Hierarchy sits at index 0 for
        // this reason.
        for (int i = 0; i < legends.length; i++) {
            bc = legends[i];
            legendTable.put(bc.name, bc);
            // set type
            String tn;
            if (((tn = bc.typename) != null)) {
                if (!legendTable.containsKey(tn)) {
                    System.out.println("GraphicViewer." +
                                       "illegal type name for Legend " +
                                       bc.name + ": " + tn);
                }
                else {
                    bc.type = (GraphicViewerLegend) legendTable.get(tn);
                }
            }
        }
    }

    private static void getDefaultLegends() {
            // Fixed table with id -1 throughout. Role and Association colours are shared by their
            // inverse forms.
            legends = new GraphicViewerLegend[11];
            legends[0] = new GraphicViewerLegend("Hierarchy", -1, null,
                                                 new Color(Color.orange.
                    getRGB()));
            legends[1] = new GraphicViewerLegend("Code", -1, null,
                                                 new Color(Color.gray.getRGB()));
            legends[2] = new GraphicViewerLegend("ID", -1, null,
                                                 new Color(Color.gray.getRGB()));
            legends[3] = new GraphicViewerLegend("Synonym", -1, null,
                                                 new Color(Color.red.getRGB()));
            legends[4] = new GraphicViewerLegend("Property", -1, null,
                                                 new Color(Color.magenta.
                    getRGB()));
            legends[5] = new GraphicViewerLegend("Role", -1, null,
                                                 new Color(Color.green.
                    getRGB()));
			legends[6] = new GraphicViewerLegend("Inverse Role", -1, null,
												new Color(Color.green.getRGB()));
            legends[7] = new GraphicViewerLegend("Association", -1, null,
                                                 new Color(168, 115, 10));
            legends[8] = new GraphicViewerLegend("Inverse Association", -1, null,
                                                new Color(168, 115, 10));
            legends[9] = new GraphicViewerLegend("Parent", -1, "Hierarchy",
                                                 new Color(BLACK.getRGB()));
            legends[10] = new GraphicViewerLegend("Child", -1, "Hierarchy",
                                                  new Color(BLACK.getRGB()));
    }
}
