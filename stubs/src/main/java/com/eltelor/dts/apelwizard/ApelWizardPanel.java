// Stand-in for the wizard framework (not available here): one step of an ApelWizard; subclasses override the hooks.
package com.eltelor.dts.apelwizard;

import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * A wizard step. The wizard calls starting(forward) when the panel is shown and ending(code)
 * when the user leaves it (code ApelWizard.BACK, NEXT, FINISH or CANCEL; false keeps the panel).
 * The (boolean) and (int) forms call the no-argument forms unless overridden, so a panel
 * overrides whichever it needs. By default Back, Next and Cancel are shown, Finish is not, and
 * all are enabled (Back only when there is a panel to go back to).
 */
public class ApelWizardPanel extends JPanel {
	private static final long serialVersionUID = 1L;

	private final ApelWizard wizard;

	public ApelWizardPanel(ApelWizard wizard) {
		this.wizard = wizard;
	}

	public ApelWizard getWizard() {
		return wizard;
	}

	public Object getAttribute(String key) {
		return wizard.getAttribute(key);
	}

	public void setAttribute(String key, Object value) {
		wizard.setAttribute(key, value);
	}

	/** Updates the wizard's buttons from this panel's show*() and enable*(). */
	public void validateButtons() {
		if (wizard.getCurrentPanel() == this)
			wizard.validateButtons();
	}

	/** A modal error message over the wizard. */
	public void showErrorDialog(String title, String message) {
		JOptionPane.showMessageDialog(wizard, message, title, JOptionPane.ERROR_MESSAGE);
	}

	// ---- hooks

	/** Called when the panel is shown; a non-null result is the key of a panel to show instead. */
	public String starting() {
		return null;
	}

	/** Called when the panel is shown; forward is false when it is reached with Back. */
	public String starting(boolean forward) {
		return starting();
	}

	/** Called when the user leaves the panel; false keeps it. */
	public boolean ending() {
		return true;
	}

	/** Called when the user leaves the panel with the button code (ApelWizard.BACK ...); false keeps it. */
	public boolean ending(int code) {
		return ending();
	}

	/** The key of the panel Next goes to; null for the panel added after this one. */
	public String getNextPanel() {
		return null;
	}

	/** The key of the panel Finish goes to; null ends the wizard. */
	public String getFinishPanel() {
		return null;
	}

	public boolean showBack() {
		return true;
	}

	public boolean showNext() {
		return true;
	}

	public boolean showFinish() {
		return false;
	}

	public boolean showCancel() {
		return true;
	}

	public boolean enableBack() {
		return true;
	}

	public boolean enableNext() {
		return true;
	}

	public boolean enableFinish() {
		return true;
	}

	public boolean enableCancel() {
		return true;
	}
}
