/*
 * Builds and shows a non-modal dialog for editing the TQL editor's settings: tab size, display
 * checkboxes, one colour per editor style, and output line numbering. The constructor first builds
 * every control, then copies the editor's current values into them, then clears the modified flag.
 * Checkbox, spinner and colour-chooser events set that flag, and the flag is the only thing that
 * enables Save. Save writes every control back to the editor and disposes the dialog. Restore
 * Defaults only changes the controls, and Cancel discards them. One colour chooser dialog is
 * created on first use and reused by every later panel.
 */
package com.eltelor.modules.dts.editor.tql.editor;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.colorchooser.AbstractColorChooserPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A dialog for editing TQL Editor preferences.
 */
public class TQLPreferencesPanel extends JPanel implements ActionListener {
	
	/**
	 * Holds the dialog most recently opened by showPreferences; the Save and Cancel handlers
	 * dispose whatever dialog this holds.
	 */
	private static JDialog dialog;
	private TQLEditorPanel editor;
	
	/**
	 * Static, so it is created only by the first panel built and is then shared by all later ones.
	 */
	private static ColorChooser chooser = null;
	
	// Pref components
	private JCheckBox headerBox;
	private JCheckBox autoCloseBox;
	private JCheckBox autoIndentBox;
	private JCheckBox tooltipBox;
	private JCheckBox numberBox;
	private JCheckBox colorBox;
	private JSpinner tabSpinner;
	/**
	 * Kept parallel to TQLEditorPane.Style.values(): index i is the swatch for the i-th style, and
	 * loadColors and savePrefs rely on that order.
	 */
	private ColorPanel[] stylePanels;
	/**
	 * Parallel to stylePanels; enableEdit turns these on or off together from the Color Query box.
	 */
	private JButton[] styleButtons;
	
	// Dialog buttons
	private JButton saveBtn;
	private JButton restoreBtn;
	private JButton cancelBtn;
	/**
	 * Set only through setModified, so the Save button's enabled state always matches it.
	 */
	private boolean isModified;
	
	/**
	 * buildPanel must run before loadPrefs because loading writes into the controls it creates.
	 * setModified(false) comes last because tabSpinner.setValue fires the spinner's change
	 * listener and marks the panel modified. Checkbox setSelected fires no action event.
	 */
	private TQLPreferencesPanel(Dialog owner, TQLEditorPanel editor) {
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		this.editor = editor;
		buildPanel();
		if (chooser == null) {
			chooser = new ColorChooser(this);
		}
		loadPrefs();
		setModified(false);
	}
	
	
	/** 
	 * Shows the Preferences panel.
	 * @param editor
	 */
	public static void showPreferences(TQLEditorPanel editor) {
		// The dialog is parented to whichever frame or dialog contains the editor.
		Window owner = SwingUtilities.getWindowAncestor(editor);
		if (owner instanceof JFrame) {
			dialog = new JDialog((JFrame)owner, "TQL Preferences", false);
		} else if (owner instanceof JDialog) {
			dialog = new JDialog((JDialog)owner, "TQL Preferences", false);
		}
		dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		
		Container content = dialog.getContentPane();
		content.add(new TQLPreferencesPanel(dialog, editor), BorderLayout.CENTER);

		dialog.pack();
		if (owner != null) {
			// Centres the dialog over its owner after pack, so the real dialog size is known.
			// Example: an owner at x=100 that is 800 wide and a dialog 400 wide give x = 100 +
			// (800-400)/2 = 300.
			int x = owner.getLocation().x + (owner.getSize().width - dialog.getSize().width)/2;
			int y = owner.getLocation().y + (owner.getSize().height - dialog.getSize().height)/2;
			dialog.setLocation(x, y);
		}
		dialog.setVisible(true);
	}

	
	/**
	 * Receives events from every checkbox and every Edit button. Toggling Color Query also enables
	 * or disables the Edit buttons.
	 */
	public void actionPerformed(ActionEvent ae) {
		if (ae.getSource() == colorBox) {
			enableEdit();
		}
		setModified(true);
	}
	
	
	// Build the Preferences panel
	private void buildPanel() {
		JPanel prefPanel = new JPanel();
		prefPanel.setLayout(new BoxLayout(prefPanel, BoxLayout.Y_AXIS));
		prefPanel.add(getEditorPrefPanel());
		prefPanel.add(getOutputPrefPanel());
		this.add(prefPanel);
		this.add(getButtonPanel());
	}
	
	
	// Builds the editor part of the Preferences panel.
	private JPanel getEditorPrefPanel() {
		stylePanels = new ColorPanel[TQLEditorPane.Style.values().length];
		styleButtons = new JButton[TQLEditorPane.Style.values().length];
		
		JPanel panel = new JPanel(new GridBagLayout());
		panel.setBorder(BorderFactory.createTitledBorder("Editor"));
		
		// Tab spinner
		JLabel label = new JLabel("Tab Size:", JLabel.LEFT);
		addComponent(panel, label, 0, 0, 1, 0.0, 0.0, new Insets(0, 20, 5, 5));
		SpinnerNumberModel model = new SpinnerNumberModel(4, 1, 10, 1);
		tabSpinner = new JSpinner(model);
		tabSpinner.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent ce) { 
				setModified(true); 
			}
		});
		addComponent(panel, tabSpinner, 1, 0, 1, 0.0, 0.0, new Insets(0, 5, 5, 5));
		// An empty label with weightx 1.0 in column 3 takes up the spare width, so the label and
		// spinner keep their natural size on the left.
		addComponent(panel, new JLabel(""), 3, 0, 1, 1.0, 0.0, new Insets(0, 5, 5, 0));
		
		// Check boxes.
		headerBox = new JCheckBox("Show Header");
		headerBox.addActionListener(this);
		// Checkboxes sit in rows 1 to 5 and span four columns, so they line up under the tab row.
		addComponent(panel, headerBox, 0, 1, 4, 1.0, 0.0, new Insets(0, 20, 5, 0));
		
		tooltipBox = new JCheckBox("Show ToolTip Help");
		tooltipBox.addActionListener(this);
		addComponent(panel, tooltipBox, 0, 2, 4, 1.0, 0.0, new Insets(0, 20, 5, 0));
		
		autoCloseBox = new JCheckBox("Auto-close Doublets (\" \", \' \', ^ ^, ( ), [ ], { }, < >)"); 
		autoCloseBox.addActionListener(this);
		addComponent(panel, autoCloseBox, 0, 3, 4, 1.0, 0.0, new Insets(0, 20, 5, 0));
		
		autoIndentBox = new JCheckBox("Auto-indent New Lines");
		autoIndentBox.addActionListener(this);
		addComponent(panel, autoIndentBox, 0, 4, 4, 1.0, 0.0, new Insets(0, 20, 5, 0));
		
		colorBox = new JCheckBox("Color Query");
		colorBox.addActionListener(this);
		addComponent(panel, colorBox, 0, 5, 4, 1.0, 0.0, new Insets(0, 20, 5, 5));
		
		// Style panels
		addComponent(panel, new JLabel("Colors:", JLabel.LEFT), 0, 6, 3, 0.0, 0.0, new Insets(0, 20, 5, 5));
		int idx = 0;
		for (TQLEditorPane.Style style: TQLEditorPane.Style.values()) {
			// Colour rows begin at grid row 7, directly below the "Colors:" label in row 6, with
			// one row per style in enum order.
			createColorLine(panel, idx++, 7, style.getName());
		}
		addComponent(panel, new JLabel("  "), 4, 6, 1, 1.0, 0.0, new Insets(0, 20, 5, 0));
		
		return panel;
	}	
	
	
	/**
	 * Create panel for grabbing color setting line.
	 * @param panel
	 * @param idx
	 * @param baseLine
	 * @param name
	 */
	private void createColorLine(JPanel panel, int idx, int baseLine, String name) {
		JLabel label = new JLabel(name + ":", JLabel.LEFT);
		// The grid row is baseLine + idx. For example, the third style (idx 2) with baseLine 7
		// lands in row 9.
		addComponent(panel, label, 0, baseLine+idx, 1, 0.0, 0.0, new Insets(0, 30, 5, 5));
		stylePanels[idx] = new ColorPanel(name);
		// This initial colour is replaced by loadPrefs in the constructor before the dialog is
		// shown.
		stylePanels[idx].setColor(Color.red);
		addComponent(panel, stylePanels[idx], 1, baseLine+idx, 1, 0.0, 0.0, new Insets(0, 5, 5, 5));
		styleButtons[idx] = new JButton("Edit");
		// The button gets two listeners. This panel's listener marks the settings modified, and
		// the anonymous listener opens the shared chooser for this row's swatch.
		styleButtons[idx].addActionListener(this);
		final ColorPanel cPanel = stylePanels[idx];
		styleButtons[idx].addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				chooser.show(cPanel);
			}
		});
		addComponent(panel, styleButtons[idx], 2, baseLine+idx, 1, 0.0, 0.0, new Insets(0, 5, 5, 5));
	}
	
	
	// Builds the output part of the Preferences panel.
	private JPanel getOutputPrefPanel() {
		JPanel panel = new JPanel(new GridBagLayout());
		panel.setBorder(BorderFactory.createTitledBorder("Output"));
		
		numberBox = new JCheckBox("Number Lines");
		numberBox.addActionListener(this);
		addComponent(panel, numberBox, 0, 0, 1, 1.0, 0.0, new Insets(5, 20, 5, 5));
		
		return panel;
	}
	

	// Adds a component to the panel.
	private void addComponent(JPanel panel, JComponent comp, int x, int y, int width, double weightx, double weighty, Insets insets) {
		// Every cell is one row high, anchored east and filled both ways, with no internal
		// padding.
		panel.add(comp, new GridBagConstraints(x, y, width, 1, weightx, weighty, GridBagConstraints.EAST, GridBagConstraints.BOTH, insets, 0, 0));
	}
	
	
	// Build the panel of dialog buttons
	private JPanel getButtonPanel() {
		JPanel panel = new JPanel();
		saveBtn = new JButton("Save");
		// Starts disabled; only setModified(true) enables it.
		saveBtn.setEnabled(false);
		saveBtn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) { 
				savePrefs();
				// The settings are written to the editor before the dialog closes.
				dialog.dispose();
			}});
		panel.add(saveBtn);
		restoreBtn = new JButton("Restore Defaults");
		restoreBtn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				// Resets only the controls; nothing reaches the editor unless Save is pressed
				// afterwards.
				restorePrefs();
			}});
		panel.add(restoreBtn);
		cancelBtn = new JButton("Cancel");
		cancelBtn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
		   	   	// Closes the dialog without writing anything, so control edits are lost.
		   	   	dialog.dispose();
			}});
		panel.add(cancelBtn);
		
		return panel;
	}
	

	private void setModified(boolean modified) {
		isModified = modified;
		updateButtons();
	}

	
	private void updateButtons() {
		saveBtn.setEnabled(isModified);
	}


	
	// Update the panel's checkboxes and spinner models to current editor settings.
	// (Initialization.)
	private void loadPrefs() {
		tabSpinner.setValue(editor.getTabSize());
		headerBox.setSelected(editor.isShowHeader());
		autoCloseBox.setSelected(editor.isAutoClose());
		autoIndentBox.setSelected(editor.isAutoIndent());
		tooltipBox.setSelected(editor.isShowTooltip());
		colorBox.setSelected(editor.isColorQuery());
		loadColors(editor.getColors());
		enableEdit();
		numberBox.setSelected(editor.isOutputNumbering());
	}
	
	
	private void enableEdit() {
		for (int idx=0 ; idx<styleButtons.length ; idx++) {
			styleButtons[idx].setEnabled(colorBox.isSelected());
		}
	}
	
	
	// Restore the panel's initial default settings.
	private void restorePrefs() {
		tabSpinner.setValue(4);
		headerBox.setSelected(true);
		autoCloseBox.setSelected(true);
		autoIndentBox.setSelected(true);
		tooltipBox.setSelected(true);
		colorBox.setSelected(true);
		// A list of nine comma-separated colours in Style order, parsed by loadColors in the same
		// way as the editor's saved string.
		loadColors("#990099,#0000ff,#009900,#006666,#000000,#ff3333,#000000,#990000,#cc0033");
		enableEdit();
		numberBox.setSelected(true);
		
		setModified(true);
	}

	
	/**
	 * Splits on commas and assigns entry i to style i. Missing entries become "#000000" and extra
	 * entries are ignored. For example, a two-entry string with nine styles leaves the last seven
	 * styles set to "#000000".
	 */
	private void loadColors(String colorStr) {
		String[] colors = colorStr.split(",");
		for (int idx=0 ; idx<TQLEditorPane.Style.values().length ; idx++) {
			String color = (idx<colors.length ? colors[idx] : "#000000");
			stylePanels[idx].setColor(TQLEditorPane.getColor(color));
		}
	}
	
	
	// Save the current panel settings to the editor plugin.
	private void savePrefs() {
		editor.setTabSize((Integer)tabSpinner.getValue());
		editor.setShowHeader(headerBox.isSelected());
		editor.setAutoClose(autoCloseBox.isSelected());
		editor.setAutoIndent(autoIndentBox.isSelected());
		editor.setShowTooltip(tooltipBox.isSelected());
		editor.setColorQuery(colorBox.isSelected());
		// Joins the swatches in the same index order that loadColors reads, so a saved string
		// loads back into the same rows.
		StringBuffer sb = new StringBuffer();
		for (int idx=0 ; idx<stylePanels.length ; idx++) {
			if (idx>0) { sb.append(","); }
			sb.append(toHex(stylePanels[idx].getColor()));
		}
		editor.setColors(sb.toString());
		editor.setOutputNumbering(numberBox.isSelected());
		
		// Called once, after every setter, so the editor sees the complete new settings together.
		editor.updateConfigAndQuery();
	}
	
	
	// Converts a color to web style text.
	private String toHex(Color color) {
		// Each RGB channel becomes two lowercase hex digits and alpha is dropped. Example:
		// Color(255, 0, 128) becomes "#ff0080".
		return String.format("#%02x%02x%02x", new Object[] {color.getRed(), color.getGreen(), color.getBlue()});
	}
	
	
	// Class for handling color chooser.
	class ColorChooser {

		/**
		 * A modal dialog created once. Its OK handler copies the chooser's colour into colorPanel
		 * and marks the settings modified; Cancel has no handler, so the swatch stays unchanged.
		 */
		private JDialog chooserDialog;
		private ChooserPreview previewPanel;
		private JColorChooser chooser = new JColorChooser();
		/**
		 * The swatch being edited. show sets it before opening the dialog, so the OK handler
		 * writes to the right row.
		 */
		private ColorPanel colorPanel;

		
		ColorChooser(Component comp) {
			chooser.getChooserPanels();
			previewPanel = new ChooserPreview(chooser);
			// A custom preview replaces the default one, showing the style name in the selected
			// colour.
			chooser.setPreviewPanel(previewPanel);
			addChooserColors();
	
			chooserDialog = JColorChooser.createDialog(comp, "XXX", true, chooser,
					new ActionListener() {
						public void actionPerformed(ActionEvent ae) {
					    	Color color = chooser.getColor();
					    	colorPanel.setColor(color);
					    	setModified(true);
					    }
					}, 
					null);
		}
		
		
		/**
		 * Displays the chooser dialog.
		 * @param colorPanel
		 */
		void show(ColorPanel colorPanel) {
			// The target must be set before setVisible. The dialog is modal, so this call blocks
			// until OK or Cancel is pressed.
			this.colorPanel = colorPanel;
			chooser.setColor(colorPanel.getColor());
			previewPanel.setText(colorPanel.getName());
			chooserDialog.setTitle("Choose " + colorPanel.getName() + " Color");

			chooserDialog.setVisible(true);
		}
		

		/**
		 * Adds the current color settings to the recent colors of the chooser's Swatch chooser, if it exists.
		 */
		private void addChooserColors() {
			// Reads the editor's saved colour string directly, so the recent swatches show the
			// stored colours rather than the values currently in the controls.
			String[] colors = editor.getColors().split(",");
			try {
				for (AbstractColorChooserPanel chooserPanel : chooser.getChooserPanels()) {
					// The swatch panel is found by its class simple name and its private
					// recent-colours field is read by reflection. If the field or method is
					// missing or inaccessible, the exception is printed and the chooser works
					// without the seeded colours.
					if (chooserPanel.getClass().getSimpleName().equals("DefaultSwatchChooserPanel")) {
						Field recentPanelField = chooserPanel.getClass().getDeclaredField("recentSwatchPanel");
						recentPanelField.setAccessible(true);
				    	Object recentPanel = recentPanelField.get(chooserPanel);
				    	Method recentColorMethod = recentPanel.getClass().getMethod("setMostRecentColor", Color.class);
				    	recentColorMethod.setAccessible(true);
				    	// Each saved colour is pushed in order through the panel's own
				    	// setMostRecentColor.
				    	for (String color : colors) {
				    		recentColorMethod.invoke(recentPanel, TQLEditorPane.getColor(color));
				    	}
				    	
				    	// Stops after the first matching swatch panel.
				    	break;
					}
				}
		    } catch (Exception e) {
		    	e.printStackTrace();
		    }
		}
		
		
		/**
	     * Class for preview panel for a JColorChooser representing the 
	     * selected color. Uses a "XXX", updating it for each new color
	     * selected.
	     */
	    class ChooserPreview extends JPanel implements ChangeListener {
	    	
	    	private JColorChooser chooser;
	        private JLabel label;

	        ChooserPreview(JColorChooser colorChooser) {
	            super(new BorderLayout());

	            chooser = colorChooser;
	            label = new JLabel("XXX", JLabel.RIGHT);
	            this.add(label, BorderLayout.CENTER);
	            // Listens to the chooser's selection model, so the label recolours on every new
	            // selection.
	            colorChooser.getSelectionModel().addChangeListener(this);
	        }

	        public void setText(String text) { 
	        	label.setText(text); 
	        }

	        /**
	         * The label's text colour follows the currently selected colour.
	         */
	        public void stateChanged(ChangeEvent e) {
	            Color color = chooser.getColor();
	            label.setForeground(color);
	        }
	        
	    }
	}

	
    // A panel showing a line border and holding a colored label.
	class ColorPanel extends JPanel {
		
		private JLabel label;
		private String name;

		ColorPanel(String name) {
			super(new BorderLayout());
			this.name = name;
			Border outsideBorder = BorderFactory.createLineBorder(Color.black);
			Border insideBorder = BorderFactory.createEmptyBorder(5, 5, 5, 5);
			this.setBorder(BorderFactory.createCompoundBorder(outsideBorder, insideBorder));
			// The blank text gives the label a width, and the chosen colour is shown as the
			// label's background.
			label = new JLabel("          ");
			// Without opacity the label would not paint its background, and the colour would not
			// show.
			label.setOpaque(true);
			this.add(label, BorderLayout.CENTER);
			this.setOpaque(true);
		}
		
		/**
		 * Overrides Component.getName to return the style name passed to the constructor. The
		 * chooser uses it for its title and preview text.
		 */
		public String getName() { 
			return name; 
		}
		
		public Color getColor() {
			return label.getBackground();
		}
		
		public void setColor(Color color) {
			label.setBackground(color);
		}
		
		@Override
		public Insets getInsets() { 
			return new Insets(3, 3, 3, 3); 
		}
	}
}
