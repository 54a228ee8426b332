/*
 * Builds a dialog for publishing a template as a module, then does the publishing. The user gives
 * a module name, version, tab position and menu. After validation and a confirmation prompt, a
 * SwingWorker does the work off the event thread. It empties a temporary directory, generates a
 * manager Java source from a bundled text resource and compiles it with the system compiler. It
 * jars that package tree, zips the jar with its dependency jars into a distribution, and copies
 * the zip beside the working directory. Back on the event thread, it stores the module, version
 * and time on the template and saves it.
 */
package com.eltelor.modules.dts.editor.templateeditor;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.tools.ToolProvider;

/**
 * Registered as the DocumentListener of both text fields, so every edit re-evaluates whether
 * Publish is enabled.
 */
public class TemplatePublishPanel extends JPanel implements DocumentListener {
	/**
	 * Only NONE has a special meaning: doPublish turns it into an empty string before it is
	 * substituted into the generated manager source.
	 */
	public static final String NONE = "None";
	public static final String RIGHT = "Right";
	public static final String LEFT = "Left";
	public static final String FILE = "File";
	public static final String TOOLS = "Tools";
	public static final String OPTIONS = "Options";

	private static final boolean debug = false;
	private static final int DEF_WIDTH = 350;
	
	/**
	 * The first entry of each list, NONE, is what the combo box selects initially.
	 */
	private String[] TABS = new String[] {NONE, LEFT, RIGHT};
	private String[] MENUS = new String[] {NONE, FILE, TOOLS, OPTIONS};

	/**
	 * These jars are appended to the compile classpath from ../lib/modules and copied into the
	 * distribution's lib/modules; buildDistribution stops if any one is absent.
	 */
	private static final String[] DEPENDENCIES = new String[] {
			"TemplateEditor.jar", "xmldigester.jar", "PluginUtils.jar"};
	
	/**
	 * Serves both as the resource base name (TemplateModuleManager.txt, looked up relative to this
	 * class) and as the token replaced by the generated class name.
	 */
	private static final String MANAGER_TEMPLATE_NAME = "TemplateModuleManager";

	// sets from template
	private Template template;

	// Data items.
	private JLabel message;
	private JTextField nameField;
	private JTextField versionField;
	private JComboBox<String> tabBox;
	private JComboBox<String> menuBox;

	
	// dialog
	private static Window owner;
	/**
	 * Static, so showPublishDialog overwrites them on each call; Cancel disposes whichever dialog
	 * was created last.
	 */
	private static JDialog dialog;
	
	// buttons
	private JButton publishButton;
	private JButton cancelButton;

	// publish
	private File tempDir;
	
	private static final String JAR_EXT = ".jar";
	private static final String ZIP_EXT = ".zip";
	
	/**
	 * Used both as the BufferedInputStream size and as the copy array length in addToZipFile.
	 */
	private static final int BUF_SIZE = 512;

	
	public TemplatePublishPanel(Template tplIn) {
		super(new BorderLayout());
		
		template = tplIn;
		
		JPanel panel = new JPanel(new BorderLayout());
		panel.setBorder(BorderFactory.createEmptyBorder(5,5,5,5));
		panel.add(createParameterPanel(), BorderLayout.CENTER);
		panel.add(createButtonPanel(), BorderLayout.SOUTH);
		add(panel, BorderLayout.CENTER);
		add(createMessagePanel(), BorderLayout.SOUTH);
		
		// Keeps the height computed from the laid-out children but fixes the width.
		setPreferredSize(new Dimension(DEF_WIDTH, getPreferredSize().height));
	}

	/**
	 * The dialog is modal, so setVisible blocks until the dialog is disposed. It is centred over
	 * the owner window, so parentComponent must sit inside a window: owner at x=100 with width 800
	 * and a dialog width of 350 gives x = 100 + (800-350)/2 = 325.
	 */
	public static void showPublishDialog(JComponent parentComponent, Template tplIn) {
		owner = SwingUtilities.getWindowAncestor(parentComponent);
		dialog = new JDialog(owner, "Publish Template " + tplIn.getName(), JDialog.DEFAULT_MODALITY_TYPE);
		dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		TemplatePublishPanel spp = new TemplatePublishPanel(tplIn);
		// Must run after the constructor, because the text fields and message label it writes are
		// created there.
		spp.loadPanel();
		dialog.setContentPane(spp);
		dialog.pack();
		dialog.setSize(new Dimension(dialog.getPreferredSize().width, dialog.getPreferredSize().height));
		int x =  owner.getLocation().x + (owner.getSize().width - dialog.getSize().width) / 2;
		int y =  owner.getLocation().y + (owner.getSize().height - dialog.getSize().height) / 2;
		dialog.setLocation(x, y);		
		dialog.setVisible(true);
	}
	
	private void loadPanel() {
		// An empty module means the template was never published. Otherwise getDate holds epoch
		// milliseconds as text, written by the worker's done(), and is shown as e.g. "3 Mar 2021".
		// Only the name field is prefilled, not the version.
		if (template.getModule().equals("")) {
			showMessage("Template has not been published.");
		} else {
			// get the default publish dates from template
			String date = new SimpleDateFormat("d MMM yyyy").format(new Date(Long.parseLong(template.getDate())));

			nameField.setText(template.getModule());
			showMessage("<html>Last published as Module <b>" + template.getModule()
					+ "</b> Version <b>" + template.getVersion() + "</b> on <b>" + date + "</b>.");
		}
	}
	
	private void showErrorMessage(String mess) {
		showMessage(mess + " See log for further information.");
	}
	
	private void showMessage(String mess) {
		// A single space keeps one line of text in the label, so the status bar does not shrink
		// when cleared.
		if (mess.equals("")) mess = " ";
		message.setText(mess);
	}
	
	//================================================================================
	// create panels
	
	private JPanel createParameterPanel() {
	    int topInset = 5;
	    int sideInset = 10;

	    JPanel panel = new JPanel(new GridBagLayout());
	    panel.setBorder(BorderFactory.createTitledBorder(" Parameters "));

	    // One constraints object is reused row by row: labels sit in column 0 with weightx 0 and
	    // inputs in column 1 with weightx 1, so only the inputs widen with the dialog.
	    GridBagConstraints gc = new GridBagConstraints();
	    gc.anchor = GridBagConstraints.EAST;
	    gc.fill = GridBagConstraints.HORIZONTAL;
	    gc.gridheight = 1;
	    gc.gridwidth = 1;
	    
	    gc.gridy = 0;
	    gc.gridx = 0;
	    gc.weighty = 0;
	    gc.weightx = 0;
	    gc.insets = new Insets(topInset, sideInset, topInset, 5);
		panel.add(new JLabel("Module Name: ", SwingConstants.RIGHT), gc);
		gc.gridx++;
		gc.weightx = 1;
		nameField = new JTextField();
		// Without this listener the Publish button would stay in the state set when the panel was
		// built.
		nameField.getDocument().addDocumentListener(this);
		panel.add(nameField, gc);
	    
	    gc.gridy++;
	    gc.gridx = 0;
	    gc.weightx = 0;
		panel.add(new JLabel("Module Version: ", SwingConstants.RIGHT), gc);
		gc.gridx++;
		gc.weightx = 1;
		versionField = new JTextField();
		versionField.getDocument().addDocumentListener(this);
		panel.add(versionField, gc);
		
	    gc.gridy++;
	    gc.gridx = 0;
	    gc.weightx = 0;
		panel.add(new JLabel("Tab Position: ", SwingConstants.RIGHT), gc);
		gc.gridx++;
		gc.weightx = 1;
		tabBox = new JComboBox<String>(new DefaultComboBoxModel<String>(TABS));
		panel.add(tabBox, gc);
		
	    gc.gridy++;
	    gc.gridx = 0;
	    gc.weightx = 0;
	    panel.add(new JLabel("Menu Name: ", SwingConstants.RIGHT), gc);
		gc.gridx++;
		gc.weightx = 1;
		menuBox = new JComboBox<String>(new DefaultComboBoxModel<String>(MENUS));
		panel.add(menuBox, gc);
    
		return panel;
	}

	private JPanel createMessagePanel() {
		JPanel panel = new JPanel(new BorderLayout());
		panel.setBorder(BorderFactory.createLoweredBevelBorder());
		JPanel innerPanel = new JPanel(new BorderLayout());
		innerPanel.setBorder(BorderFactory.createEmptyBorder(3,3,3,3));
				
		message = new JLabel(" ", SwingConstants.LEFT);
		innerPanel.add(message, BorderLayout.CENTER);
		panel.add(innerPanel, BorderLayout.CENTER);
		
		return panel;
	}
	
	private JPanel createButtonPanel() {
		JPanel buttons = new JPanel();
		publishButton = new JButton(" Publish ");
		publishButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				// Checks run in a fixed order, and the first failure shows its dialog and stops:
				// same module and version, then name, then version, then the user's confirmation.
				String name = nameField.getText().trim();
				String version = versionField.getText().trim();
				
				// prevent publishing to same module and same version
				if (name.equalsIgnoreCase(template.getModule()) &&
						version.equalsIgnoreCase(template.getVersion())) {
					// The comparison ignores case, so "Foo" 1.0 is rejected when the template was
					// last published as "foo" 1.0.
					JOptionPane.showMessageDialog(TemplatePublishPanel.this, 
							"Cannot publish to same Module and same Version.", "Publish Error", 
							JOptionPane.ERROR_MESSAGE);
					return;
				}
				
				String err;
				if ((err = validateModuleName(name)) != null) {
					JOptionPane.showMessageDialog(TemplatePublishPanel.this, 
							err, "Publish Error", JOptionPane.ERROR_MESSAGE);
					return;
				}
	
				if ((err = validateVersionName(version)) != null) {
					JOptionPane.showMessageDialog(TemplatePublishPanel.this, 
							err, "Publish Error", JOptionPane.ERROR_MESSAGE);
					return;
				}
				
				// warn and verify
				if (JOptionPane.showConfirmDialog(TemplatePublishPanel.this, 
						"Are you sure you want to publish Template '" +
						template.getName() + "'\nas Module '" + name + 
						"' Version '" + version + "'?", 
						"Template Builder", JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) return;
				
				doPublish();
			}	
		});
		buttons.add(publishButton);
		
		cancelButton = new JButton(" Cancel ");
		cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				dialog.dispose();
			}
		});
		buttons.add(cancelButton);

		// This works only because the constructor builds the parameter panel first, so both fields
		// exist; they are empty, so Publish starts disabled.
		updateButtons();
		
		return buttons;
	}
	
	/**
	 * Returns null when valid, otherwise the message for the first bad character. Spaces are
	 * skipped at any index and stripped later for the compiled name. For example, "My Module"
	 * passes, while "9Lives" fails at '9' and "a-b" fails at '-'.
	 */
	private String validateModuleName(String name) {
		for (int i=0; i < name.length(); i++) {
			// allow spaces
			if (name.charAt(i) == ' ') continue;
			if ( ((i == 0) && !Character.isJavaIdentifierStart(name.charAt(i))) ||
					((i > 0) && !Character.isJavaIdentifierPart(name.charAt(i)))) {
				return "Invalid Module Name. Character '" + name.charAt(i) + 
						"' cannot be used in this position.";
			}
		}
		return null;	
	}
	
	private String validateVersionName(String name) {
		// either N.N.N, N.N or N where N is a sequence of digits
		if (Pattern.matches("\\d+\\.\\d+\\.\\d+|\\d+\\.\\d+|\\d+", name)) return null;
		return "Invalid Version format. Must be '12.34.56...'.";
	}
	
	private void updateButtons() {
		// Tests the raw text, not the trimmed text, so a field holding only spaces still enables
		// the button; validation then catches it.
		publishButton.setEnabled((nameField.getText().length() > 0) && 
				(versionField.getText().length() > 0));
	}
	
	//================================================================================
	// DocumentListener implementations
	
	public void changedUpdate(DocumentEvent de) {
		// plain text component
		updateButtons();
	}

	public void insertUpdate(DocumentEvent de) {
		updateButtons();
	}

	public void removeUpdate(DocumentEvent de) {
		updateButtons();
	}

	//================================================================================
	// button operations
	
	private void doPublish() {		
		
		// get parameters
		final String name = nameField.getText().trim();
		// Spaces are removed for class, jar and zip names ("My Module" becomes "MyModule"), while
		// the template keeps the name as typed.
		final String compName = name.replace(" ", "");
		final String version = versionField.getText().trim(); 
		String val = (String) tabBox.getSelectedItem();
		// NONE becomes an empty string, so %3 or %4 in the generated source is replaced with
		// nothing.
		final String tab = (val.equals(NONE)) ? "" : val;
		val = (String) menuBox.getSelectedItem();
		final String menu = (val.equals(NONE)) ? "" : val;
		
		// reset temp directory
		tempDir = null; 
		
		// The wait cursor stays until done() restores it on the event thread.
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		showMessage("Creating module jar ...");
		
		SwingWorker<String,String> worker = new SwingWorker<String,String>() {
			// Holds the step's error message; doInBackground returns it, and done() replaces it
			// with the value from get().
			String err;
			
			@Override
			public String doInBackground() throws Exception {
				
				// create temp directory
				if ((err = getTemporaryDirectory()) != null) return err;
				
				// build module jar
				if ((err = buildModuleJar(template.getName(), compName, version, tab, menu)) != null)
					return err;
				
				publish("Building distribution ...");
				// For module "MyModule" and version "1.2" this gives "MyModule-1.2.zip".
				String zipName = compName + "-" + version + ZIP_EXT;
				if ((err =	buildDistribution(compName, zipName)) != null) return err;
				
				publish("Saving distribution ...");
				// The destination is the parent of the working directory: running in /app/bin
				// saves /app/MyModule-1.2.zip.
				final Path source = FileSystems.getDefault().getPath("").toAbsolutePath().
						getParent().resolve(zipName);
				try {
					// Files.copy without options throws when that zip already exists, which ends
					// in the error message below.
					Files.copy(new File(tempDir, zipName).toPath(), source);
				} catch (Exception ex) {
					ex.printStackTrace();
					return err = "Error saving distribution file.";
				}
	
				return null;
			}

			@Override
			protected void process(List<String> strList) {
				// Runs on the event thread with the batched publish() strings; showing each in
				// turn leaves the last one visible.
				for (String str : strList) showMessage(str);
			}

			@Override
            public void done() {
				setCursor(Cursor.getDefaultCursor());
				// Disabled after any attempt; editing either field re-enables it through the
				// document listener.
				publishButton.setEnabled(false);

				try {
					// get() yields doInBackground's return value. A thrown exception turns into
					// the generic message, not into the step's own message.
					err = get();
				}
				catch (Exception ee) { err = "Unknown publish err."; }
				
				if (err == null) {
					showMessage("Updating Template definition ...");
					
					// update template with publish data
					template.setModule(name);
					template.setVersion(version);
					// Stored as epoch milliseconds in text form, the format loadPanel parses with
					// Long.parseLong.
					template.setDate(new Date().getTime() + "");
				
					if (TemplateFileIO.getInstance().setTemplate(template))
						showMessage("Publish completed.");
					else
						showMessage("Unable to write Template '" + template.getName() + "'.");
				} else 
					showMessage(err);
            }
		};
		
		worker.execute();
	}
	
	//----------------------------------------------------
	// jar file operations
	
	private String buildModuleJar(String templateName, String moduleName, 
			String versionName, String tabName, String menuName) {
		
        // Steps in order: build a directory tree matching this package, copy the template spec
        // under the module name, generate the manager source, compile it, and jar the whole tree.
        // Any failure returns its message, and an exception returns the generic one.
        try {
    		// get package sub-directory
    		String path = this.getClass().getName();
    		// The generated manager goes into this class's package. Dropping the last segment
    		// turns "com.eltelor.modules.dts.editor.templateeditor.TemplatePublishPanel" into the
    		// folders com/eltelor/modules/dts/editor/templateeditor under tempDir.
    		String[] folders = path.split("\\.");
    		
    		// create path
    		path = tempDir.getAbsolutePath();
			for (int i=0; i<folders.length-1; i++)
				path += (File.separator + folders[i]);
			File sourceDir = new File(path);
			sourceDir.mkdirs();

			//----------------------
			// copy module template file
			
			String specPath = TemplateFileIO.TEMPLATE_SUBDIR + File.separator + templateName + TemplateFileIO.TEMPLATE_EXT;
       		Files.copy(new File(specPath).toPath(), 
    				new File(sourceDir, moduleName + TemplateFileIO.TEMPLATE_EXT).toPath());
			
			//----------------------
			// generate module manager source file
			
			// get template file
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					this.getClass().getResourceAsStream(MANAGER_TEMPLATE_NAME + ".txt")));

			// create java file
			File javaFile = new File(sourceDir, moduleName + "Manager.java");
			FileWriter writer = new FileWriter(javaFile);
			String line;
			int year = Calendar.getInstance().get(Calendar.YEAR);

			// Every line gets every replacement. For module "MyModule" and version "1.2",
			// "TemplateModuleManager" becomes "MyModuleManager", %1 becomes "MyModule", %2 becomes
			// "1.2" and %5 the current year; the class name must match the MyModuleManager.java
			// file name for javac to accept it.
			while ((line = reader.readLine()) != null) {
				
				if (line.contains(MANAGER_TEMPLATE_NAME))
					line = line.replace(MANAGER_TEMPLATE_NAME, moduleName + "Manager");
				if (line.contains("%1"))
					line = line.replace("%1", moduleName);
				if (line.contains("%2"))
					line = line.replace("%2", versionName);
				if (line.contains("%3"))
					line = line.replace("%3", tabName);
				if (line.contains("%4"))
					line = line.replace("%4", menuName);
				if (line.contains("%5"))
					line = line.replace("%5", year + "");

				// Lines are always ended with "\n", whatever the platform separator.
				writer.write(line + "\n");
			}
			reader.close();
			writer.close();

			//----------------------
			// compile source file
			
	        String cp = System.getProperty("java.class.path");
			// Each dependency jar from lib/modules beside the working directory is added so the
			// manager compiles against it. The same list is bundled in buildDistribution.
			String prefixPath = File.pathSeparator + ".." + File.separator + "lib" + File.separator + "modules" + File.separator;
			// On Unix, a classpath "app.jar" becomes
			// "app.jar:../lib/modules/TemplateEditor.jar:../lib/modules/xmldigester.jar:../lib/modules/PluginUtils.jar".
			for (String filename : DEPENDENCIES)
				cp += prefixPath + filename;
            final String[] args = new String[] {
            		"-cp", cp, "-sourcepath", sourceDir.getAbsolutePath(), 
            		javaFile.getAbsolutePath()};
   			// With null streams the compiler uses the standard console streams, and a status of 0
   			// means success. No -d is given, so the class file is written beside the source and is
   			// then picked up by the jar step.
   			int status = ToolProvider.getSystemJavaCompiler().run(null, null, null, args);
			if (status != 0)
			    return "Error compiling module manager.";
			
			//----------------------
			// build zip file

			String zipName = moduleName + JAR_EXT;
			String err;
			// The base is tempDir plus a separator, so entries begin at the package folders; the
			// jar holds the spec, the source and the class files.
			if ((err = buildZipFile(zipName, 
					tempDir.getAbsolutePath() + File.separator,
					new String[] { sourceDir.getAbsolutePath() })) != null)
				return err;

        } catch (Exception ex) {
        	ex.printStackTrace();
            return "Unknown error building module jar.";
        }
		
		return null;
	}
	
	/**
	 * Lays out dist/lib/modules holding the module jar and each dependency, then zips dist with
	 * dist as the base, so entries read "lib/modules/<jar>".
	 */
	private String buildDistribution(String moduleName, String zipName) {
		
		try {
			
			//----------------------
			// change to the parent directory to get local folders
			
			String installBase = Paths.get("").toAbsolutePath().getParent().toString();
			String sourceBase = installBase + File.separator + "lib" + 
					File.separator + "modules";
			String target = tempDir.getAbsolutePath() + File.separator +
					"dist" + File.separator + "lib" + File.separator + "modules";
			File targetDir = new File(target);
			targetDir.mkdirs();
			
			//----------------------
			// copy module jar to distribution folder

			Files.copy(new File(tempDir, moduleName + JAR_EXT).toPath(), 
					new File(targetDir, moduleName + JAR_EXT).toPath());
			
			//----------------------
			// copy dependencies to distribution folder
			
			for (String dep : DEPENDENCIES) {
				File source = new File(sourceBase, dep);
				if (!source.exists())
					return "Dependent file '" + source.getAbsolutePath() + "' does not exist."; 
				Files.copy(source.toPath(), new File(targetDir, dep).toPath());
			}
			
			//----------------------
			// build zip file
			
			String err;
			if ((err = buildZipFile(zipName, 			// zipName
					tempDir.getAbsolutePath() + File.separator + "dist" + File.separator,
					new String[] { tempDir.getAbsolutePath() +
							File.separator + "dist" })) != null)
				return err;

        } catch (Exception ex) {
        	ex.printStackTrace();
            return "Unknown error building distribution.";
        }
		
		return null;
	}

	//------------------------------------------------
	// general utilities

	private String getTemporaryDirectory() {
		// Relative to the working directory, so the directory is tmp/template under wherever the
		// application was started.
		File temp = new File("tmp" + File.separator + "template");
        try {
        	String err;
			// delete directory if it exists
			if (temp.exists()) {
				// The existing tree is emptied of files first so stale jars or sources from an
				// earlier publish cannot end up in the new archives; mkdirs then does nothing for
				// folders that remain.
				if ((err = deleteDirectory(temp)) != null)
					return err;
			}

			// create new temp directory
			temp.mkdirs();

			// save
			tempDir = temp;
			return null;

        } catch (Exception ex) {
        	ex.printStackTrace();
            return "Unknown error creating temporary directory.";
        }
	}
	
	// deletes the files below dir; sub-directories themselves are kept
	private String deleteDirectory(File dir) {
		for (File f : dir.listFiles()) {
			if (f.isDirectory()) deleteDirectory(f);
			else if (!f.delete()) return "Unable to delete file:" + f.getAbsolutePath();
		}
		return null;
	}
	
	/**
	 * Writes tempDir/zipName and adds each listed path recursively. Try-with-resources closes the
	 * stream, which finishes the archive even when an error message is returned early.
	 */
	private String buildZipFile(String zipName, String base, String[] files) {
        try {
	        try (
	        		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(
	        				tempDir.getAbsolutePath() + File.separator + zipName))) {
	        	String err;
	        	for (String file : files) {
	    			if ((err = addToZipFile(file, base, zip)) != null)
						return err;
	        	}
	        } 
		} catch (Exception ex) {
        	ex.printStackTrace();
            return "Unknown error creating jar '" + zipName + "'.";
        }
		
		return null;
	}
	
	/**
	 * Directories add no entries of their own, only the files under them, with the same base
	 * passed down.
	 */
	private String addToZipFile(String filename, String base, ZipOutputStream zip) throws Exception {
		File file = new File(filename);
		
		if (file.isDirectory()) {
			for (File f : file.listFiles())
				addToZipFile(f.getAbsolutePath(), base, zip);
			return null;
		}
		
		// determine modify date
		Long time = Files.getLastModifiedTime(file.toPath()).toMillis();
		
		try (BufferedInputStream bis = new BufferedInputStream(new FileInputStream(file), BUF_SIZE)) {
			// Entry names are the path relative to base with '/' separators; for example base
			// "/w/tmp/template/" and file "/w/tmp/template/com/eltelor/X.class" give
			// "com/eltelor/X.class". Base must therefore be a prefix of every absolute path below
			// it.
			ZipEntry entry = new ZipEntry(filename.substring(base.length()).replace(File.separatorChar, '/'));
			entry.setTime(time);
			zip.putNextEntry(entry);
			
			int count;
			byte data[] = new byte[BUF_SIZE];
			// read returns -1 at end of file; the loop stops only then and copies each chunk of up
			// to BUF_SIZE bytes.
			while ((count = bis.read(data)) >= 0) {
				zip.write(data, 0, count);
			}
			
			zip.closeEntry();
			
		} catch (Exception ex) {
        	ex.printStackTrace();
			return "Error adding '" + filename + "' to zip file."; 
		}
		
		return null;
	}
}
