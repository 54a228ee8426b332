// Stand-in for the wizard framework (not available here): a panel that steps through keyed ApelWizardPanels with Back/Next/Finish/Cancel.
package com.eltelor.dts.apelwizard;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JSeparator;

/**
 * The wizard: panels are added under keys; start(key) shows the first one. The buttons ask the
 * current panel what to do:
 * <ul>
 * <li>On display the framework calls panel.starting(forward) (forward is false when the panel is
 * reached with Back); a non-null result is the key of a panel to show instead. Then the buttons
 * are validated.</li>
 * <li>Next: panel.ending(NEXT); when it returns true, the panel getNextPanel() names (or, when it
 * names none, the panel added after it) is shown.</li>
 * <li>Back: panel.ending(BACK); when true, the panel shown before it is shown again.</li>
 * <li>Finish: panel.ending(FINISH); when true, the panel getFinishPanel() names is shown, or when
 * it names none the wizard ends.</li>
 * <li>Cancel: panel.ending(CANCEL); when true the wizard ends.</li>
 * </ul>
 * When the wizard ends, the ActionListeners get an ActionEvent whose command is "finish" or
 * "cancel". validateButtons shows each button as the panel's show*() says and enables it as its
 * enable*() says. The attributes are a map the panels share.
 */
public class ApelWizard extends JPanel {
	private static final long serialVersionUID = 1L;

	/** Codes passed to ApelWizardPanel.ending(int). */
	public static final int BACK = 1;
	public static final int NEXT = 2;
	public static final int FINISH = 3;
	public static final int CANCEL = 4;

	public static final String FINISH_COMMAND = "finish";
	public static final String CANCEL_COMMAND = "cancel";

	private final Map<String, Object> attributes = new HashMap<String, Object>();
	private final Map<String, ApelWizardPanel> panels = new LinkedHashMap<String, ApelWizardPanel>();
	private final List<String> history = new ArrayList<String>();
	private final List<ActionListener> listeners = new ArrayList<ActionListener>();

	private final CardLayout cardLayout = new CardLayout();
	private final JPanel cards = new JPanel(cardLayout);
	private final JButton backButton = new JButton("< Back");
	private final JButton nextButton = new JButton("Next >");
	private final JButton finishButton = new JButton("Finish");
	private final JButton cancelButton = new JButton("Cancel");
	private JPanel leftPanel;
	private String currentKey;
	private boolean ended;

	public ApelWizard() {
		super(new BorderLayout());
		cards.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
		add(cards, BorderLayout.CENTER);

		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(backButton);
		buttons.add(nextButton);
		buttons.add(finishButton);
		buttons.add(cancelButton);
		JPanel south = new JPanel(new BorderLayout());
		south.add(new JSeparator(), BorderLayout.NORTH);
		south.add(buttons, BorderLayout.CENTER);
		add(south, BorderLayout.SOUTH);

		backButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				back();
			}
		});
		nextButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				next();
			}
		});
		finishButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				finish();
			}
		});
		cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				cancel();
			}
		});
		setButtonsVisible(false);
	}

	// ---- attributes shared by the panels

	public Object getAttribute(String key) {
		return attributes.get(key);
	}

	public void setAttribute(String key, Object value) {
		attributes.put(key, value);
	}

	// ---- set-up

	/** Adds (or, for a key already used, replaces) the panel under key. */
	public void addPanel(String key, ApelWizardPanel panel) {
		ApelWizardPanel old = panels.put(key, panel);
		if (old != null)
			cards.remove(old);
		cards.add(panel, key);
	}

	/** The panel shown left of the wizard panels (e.g. an image); null removes it. */
	public void setLeftPanel(JPanel panel) {
		if (leftPanel != null)
			remove(leftPanel);
		leftPanel = panel;
		if (panel != null)
			add(panel, BorderLayout.WEST);
		revalidate();
		repaint();
	}

	public void addActionListener(ActionListener l) {
		listeners.add(l);
	}

	public JButton getCancelButton() {
		return cancelButton;
	}

	// ---- running

	/** Starts (or restarts) the wizard at the panel added under key. */
	public void start(String key) {
		if (!panels.containsKey(key))
			throw new IllegalArgumentException("No wizard panel '" + key + "'.");
		history.clear();
		ended = false;
		currentKey = null;
		show(key, true);
	}

	public ApelWizardPanel getCurrentPanel() {
		return currentKey == null ? null : panels.get(currentKey);
	}

	/** Shows and enables the buttons as the current panel says. */
	public void validateButtons() {
		ApelWizardPanel p = getCurrentPanel();
		if (p == null || ended) {
			setButtonsVisible(false);
			return;
		}
		backButton.setVisible(p.showBack());
		nextButton.setVisible(p.showNext());
		finishButton.setVisible(p.showFinish());
		cancelButton.setVisible(p.showCancel());
		backButton.setEnabled(!history.isEmpty() && p.enableBack());
		nextButton.setEnabled(p.enableNext());
		finishButton.setEnabled(p.enableFinish());
		cancelButton.setEnabled(p.enableCancel());
	}

	/** The Next button's action. */
	public void next() {
		ApelWizardPanel p = getCurrentPanel();
		if (p == null || ended || !p.ending(NEXT))
			return;
		String key = p.getNextPanel();
		if (key == null)
			key = keyAfter(currentKey);
		if (key == null || !panels.containsKey(key)) {
			p.showErrorDialog("Wizard", "There is no panel '" + key + "' to go to.");
			return;
		}
		history.add(currentKey);
		show(key, true);
	}

	/** The Back button's action. */
	public void back() {
		ApelWizardPanel p = getCurrentPanel();
		if (p == null || ended || history.isEmpty() || !p.ending(BACK))
			return;
		String key = history.remove(history.size() - 1);
		show(key, false);
	}

	/** The Finish button's action. */
	public void finish() {
		ApelWizardPanel p = getCurrentPanel();
		if (p == null || ended || !p.ending(FINISH))
			return;
		String key = p.getFinishPanel();
		if (key == null) {
			end(FINISH_COMMAND);
			return;
		}
		if (!panels.containsKey(key)) {
			p.showErrorDialog("Wizard", "There is no panel '" + key + "' to go to.");
			return;
		}
		history.add(currentKey);
		show(key, true);
	}

	/** The Cancel button's action. */
	public void cancel() {
		ApelWizardPanel p = getCurrentPanel();
		if (ended || (p != null && !p.ending(CANCEL)))
			return;
		end(CANCEL_COMMAND);
	}

	private void show(String key, boolean forward) {
		// A panel's starting may name another panel to show instead; a loop is cut off.
		for (int hops = 0; hops <= panels.size(); hops++) {
			currentKey = key;
			ApelWizardPanel p = panels.get(key);
			cardLayout.show(cards, key);
			String other = p.starting(forward);
			if (other == null || other.equals(key) || !panels.containsKey(other))
				break;
			history.add(key);
			key = other;
		}
		validateButtons();
		revalidate();
		repaint();
	}

	private String keyAfter(String key) {
		boolean found = false;
		for (String k : panels.keySet()) {
			if (found)
				return k;
			if (k.equals(key))
				found = true;
		}
		return null;
	}

	private void end(String command) {
		ended = true;
		validateButtons();
		ActionEvent evt = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, command);
		for (ActionListener l : new ArrayList<ActionListener>(listeners))
			l.actionPerformed(evt);
	}

	private void setButtonsVisible(boolean b) {
		backButton.setVisible(b);
		nextButton.setVisible(b);
		finishButton.setVisible(b);
		cancelButton.setVisible(b);
	}
}
