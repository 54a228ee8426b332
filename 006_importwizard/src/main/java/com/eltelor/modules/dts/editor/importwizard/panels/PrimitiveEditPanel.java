/*
 * Configures the shared action panel for a primitive value with the two labels "Primitive" and
 * "Defined", its own title, and both the required box and the literal line shown.
 * getPrimitiveNames returns the same label array without an instance.
 */
package com.eltelor.modules.dts.editor.importwizard.panels;

import com.eltelor.modules.dts.editor.importwizard.ImportWizardFieldTable;

public class PrimitiveEditPanel extends AbstractActionPanel {
  public final static String PRIMITIVE = "Primitive";
  public final static String DEFINED = "Defined";
  private static final String[] PRIMITIVE_LABELS = { PRIMITIVE, DEFINED };

  public PrimitiveEditPanel(ImportWizardFieldTable base) {
    super(base);
  }
  protected String[] getLabels() { return PRIMITIVE_LABELS; }
  protected String getPanelTitle() { return "Primitive Value"; }
  protected boolean showRequiredBox() { return true; }
  protected boolean showLiteralLine() { return true; }

  public static String[] getPrimitiveNames() { return PRIMITIVE_LABELS; }
}
