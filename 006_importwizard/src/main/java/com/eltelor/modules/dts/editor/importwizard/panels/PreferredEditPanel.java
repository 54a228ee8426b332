/*
 * Configures the shared action panel for a preferred value: one "Preferred" label, a fixed title,
 * and neither the required box nor the literal line. getPreferredNames exposes the same label
 * array statically.
 */
package com.eltelor.modules.dts.editor.importwizard.panels;

import com.eltelor.modules.dts.editor.importwizard.ImportWizardFieldTable;

public class PreferredEditPanel extends AbstractActionPanel {
  public final static String PREFERRED = "Preferred";
  private static final String[] PREFERRED_LABELS = { PREFERRED };

  public PreferredEditPanel(ImportWizardFieldTable base) {
    super(base);
  }
  protected String[] getLabels() { return PREFERRED_LABELS; }
  protected String getPanelTitle() { return "Preferred Value"; }
  protected boolean showRequiredBox() { return false; }
  protected boolean showLiteralLine() { return false; }

  public static String[] getPreferredNames() { return PREFERRED_LABELS; }
}
