// Stand-in for the editor host program's beans (not available here): the colours the editor uses for kinds of content.
package com.eltelor.beans.dts.uielements;

import java.awt.Color;

/** Foreground colours for list and tree entries by kind. */
public class ColorContents {
	public static final Color ROOTCONCEPT_COLOR = new Color(0, 0, 160);
	public static final Color NAMESPACE_COLOR = new Color(0, 110, 0);
	public static final Color SUBSET_COLOR = new Color(140, 0, 140);
}
