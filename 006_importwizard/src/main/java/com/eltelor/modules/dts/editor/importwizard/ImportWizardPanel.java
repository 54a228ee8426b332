/*
 * Provides the shared layout for import wizard pages: a vertical box with a subtitle label, a
 * separator and a 500x250 preferred size. Subclasses append their own rows below it.
 */
package com.eltelor.modules.dts.editor.importwizard;

import com.eltelor.dts.apelwizard.ApelWizard;
import com.eltelor.dts.apelwizard.ApelWizardPanel;
import com.eltelor.modules.dts.editor.plugin.Separator;

import java.awt.Dimension;

import javax.swing.BoxLayout;
import javax.swing.JLabel;

/**

 * Base class for all Import wizard panels.
 */

public class ImportWizardPanel extends ApelWizardPanel {
  public ImportWizardPanel (ApelWizard wiz, String subtitle) {
    super(wiz);
    setLayout(new BoxLayout(this,BoxLayout.Y_AXIS));
    // Add subtitle
    add(subtitle);
    // Add separator
    add(new Separator(1, 11, 6));
    // Set preferred size
    setPreferredSize(new Dimension(500,250));
  }
  
  /**
   * Overloads add so that a subclass can append one line of text, including blank spacer lines
   * such as " ", as a JLabel in the vertical box.
   */
  protected void add(String text) {
    JLabel label = new JLabel(text);
    add(label);
  }
}
