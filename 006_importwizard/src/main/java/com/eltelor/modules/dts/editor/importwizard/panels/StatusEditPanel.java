/*
 * Configures the shared action panel for a status value with the labels Active, Inactive and
 * Deleted, a fixed title, and both the required box and the literal line shown.
 */
package com.eltelor.modules.dts.editor.importwizard.panels;

import com.eltelor.modules.dts.editor.importwizard.ImportWizardFieldTable;

public class StatusEditPanel extends AbstractActionPanel {
  private static final String[] STATUS_LABELS = { "Active", "Inactive", "Deleted" };
  public StatusEditPanel(ImportWizardFieldTable base) {
    super(base);
  }
  protected String[] getLabels() { return STATUS_LABELS; }
  protected String getPanelTitle() { return "Status Value"; }
  protected boolean showRequiredBox() { return true; }
  protected boolean showLiteralLine() { return true; }
}
