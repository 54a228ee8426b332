/*
 * Tests ProfileManager's file store in the export folder under the working directory, and the
 * ProfilePanel buttons that write to it. The round-trip test writes an ExportBean whose values
 * contain markup characters, then checks that the profile is listed and reads back field by field.
 * It then renames, copies and deletes the profile. Another test plants a file with no valid header
 * and checks that it is not listed. The panel test clicks New and Save on the event thread and
 * polls from the test thread for the dialogs they open.
 */
package com.eltelor.modules.dts.editor.exportmodule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.FileWriter;
import java.util.Arrays;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;

/**
 * Profiles are stored as ./export/<name>.exp, listed, read back unchanged, renamed, copied and
 * deleted there.
 */
public class ProfileStoreTest {

	/**
	 * Every profile name the tests create. cleanUp deletes each one's .exp file after every test,
	 * so a new name used in a test must be added here or its file stays behind.
	 */
	private static final String[] NAMES = { "junit-store", "junit-store2", "junit-store3", "junit-bad", "junit-new" };

	@After
	public void cleanUp() {
		// File.delete returns false for an absent file, so names a test never created are
		// harmless. A directory left at junit-new.exp is removed only if it is empty.
		for (String name : NAMES) {
			new File("export", name + ".exp").delete();
		}
	}

	/**
	 * Builds one field. A null dispType skips setDisplayType and leaves the bean's own display
	 * type, which the first field relies on.
	 */
	private static ExportField field(String type, String attr, String space, String dispType, String disp) {
		ExportField f = new ExportField();
		f.setAttributeType(type);
		f.setAttribute(attr);
		f.setNamespace(space);
		if (dispType != null) {
			f.setDisplayType(dispType);
		}
		f.setDisplay(disp);
		return f;
	}

	@Test
	public void writeListReadRenameCopyDelete() throws Exception {
		ProfileManager.getProfileNames(); // creates ./export/, as the panels do at start
		ExportBean bean = new ExportBean();
		bean.setMicroSyntax(true);
		// The micro delimiter mixes an ampersand, a less-than sign and a quote. The second field's
		// attribute holds non-ASCII letters, an ampersand and quotes. The read-back checks below
		// fail unless these survive writing.
		bean.setMicroDelimiter("&<\"");
		bean.setShowHeader(true);
		bean.setDelimiter("(tab)");
		bean.addField(field("CN", "", "", null, ""));
		bean.addField(field("P", "Größe & \"Maß\"", "States of the Union", "PQ", "Order"));
		bean.addField(field("A", "Parent Of", "", "CC", ""));
		ProfileManager.writeProfile("junit-store", bean);

		File file = new File("export", "junit-store.exp");
		assertTrue("profile is written under ./export/", file.isFile());
		assertTrue(ProfileManager.isValidProfile(file));
		assertTrue(Arrays.asList(ProfileManager.getProfileNames()).contains("junit-store"));

		ExportBean read = ProfileManager.readProfile("junit-store");
		assertTrue(read.isMicroSyntax());
		// isFirstOnly and isMultipleRows are never set on bean, so these lines check that they
		// come back false.
		assertFalse(read.isFirstOnly());
		assertFalse(read.isMultipleRows());
		assertTrue(read.isShowHeader());
		assertEquals("&<\"", read.getMicroDelimiter());
		assertEquals("(tab)", read.getDelimiter());
		assertEquals(3, read.getFields().size());
		for (int i = 0; i < 3; i++) {
			// Fields are compared through toString, so this checks only what ExportField.toString
			// includes.
			assertEquals(bean.getFields().get(i).toString(), read.getFields().get(i).toString());
		}

		ProfileManager.renameProfile("junit-store", "junit-store2");
		ProfileManager.copyProfile("junit-store2", "junit-store3");
		ProfileManager.deleteProfile("junit-store3");
		// After the rename, a copy of the renamed profile and the deletion of that copy, only
		// junit-store2 may remain. The prefix match also catches a leftover junit-store or
		// junit-store3.
		assertEquals(Arrays.asList("junit-store2"), profileNamesLike("junit-store"));
		// Reading field 1 from the renamed file checks that the rename kept the attribute with its
		// special characters.
		assertEquals(bean.getFields().get(1).toString(),
				ProfileManager.readProfile("junit-store2").getFields().get(1).toString());
	}

	@Test
	public void fileWithoutHeaderIsNoProfile() throws Exception {
		new File("export").mkdirs();
		FileWriter w = new FileWriter(new File("export", "junit-bad.exp"));
		// A root element carrying only a delimiter attribute. getProfileNames must leave such a
		// file out.
		w.write("<export-profile delimiter=\",\" >\n</export-profile>\n");
		w.close();
		assertFalse(Arrays.asList(ProfileManager.getProfileNames()).contains("junit-bad"));
	}

	/**
	 * Keeps the listed names that start with prefix, in the order getProfileNames returns them.
	 */
	private static java.util.List<String> profileNamesLike(String prefix) {
		java.util.List<String> names = new java.util.ArrayList<String>();
		for (String n : ProfileManager.getProfileNames()) {
			if (n.startsWith(prefix)) {
				names.add(n);
			}
		}
		return names;
	}

	/**
	 * Depth-first search for the first component of type. When text is non-null the match is cast
	 * to AbstractButton to compare its label, so text may be given only for button types. Returns
	 * null when nothing matches.
	 */
	private static <T extends Component> T find(Container c, Class<T> type, String text) {
		for (Component k : c.getComponents()) {
			if (type.isInstance(k) && (text == null || text.equals(((AbstractButton) k).getText()))) return type.cast(k);
			T found = (k instanceof Container) ? find((Container) k, type, text) : null;
			if (found != null) return found;
		}
		return null;
	}

	@Test
	public void newProfileIsSavedWithTheTabDelimiter() throws Exception {
		// A one-element array lets the lambda run on the event thread hand the panel back to the
		// test thread.
		final ProfilePanel[] panel = new ProfilePanel[1];
		SwingUtilities.invokeAndWait(() -> {
			panel[0] = new ProfilePanel();
			panel[0].enablePanel(true);
		});
		// New asks for the name in a dialog; Save is then enabled without any other input
		SwingUtilities.invokeLater(() -> find(panel[0], AbstractButton.class, "New").doClick());
		// New was queued with invokeLater because its click may not return until the name dialog
		// is closed. dialog polls from this thread until the dialog is showing.
		final JDialog d = dialog("New Profile");
		SwingUtilities.invokeAndWait(() -> {
			find(d, JTextField.class, null).setText("junit-new");
			find(d, AbstractButton.class, "OK").doClick();
		});
		// A profile that cannot be written is reported, and the edits stay unsaved
		File blocked = new File("export", "junit-new.exp");
		// A directory at the profile's path makes writing junit-new.exp fail. mkdir also returns
		// false if a file or directory is still there from an earlier run.
		assertTrue(blocked.mkdir());
		SwingUtilities.invokeLater(() -> find(panel[0], AbstractButton.class, "Save").doClick());
		// The test waits for the error dialog raised by the queued Save and dismisses it with OK.
		final JDialog error = dialog("Profile Save Error");
		SwingUtilities.invokeAndWait(() -> find(error, AbstractButton.class, "OK").doClick());
		// Removing the directory makes the path writable again. Save must still be enabled because
		// the failed write left the edits unsaved.
		assertTrue(blocked.delete());
		assertTrue(find(panel[0], AbstractButton.class, "Save").isEnabled());
		// This Save raises no dialog, so invokeAndWait returns after the click has run and the
		// file can be read at once.
		SwingUtilities.invokeAndWait(() -> find(panel[0], AbstractButton.class, "Save").doClick());
		// The test never sets a delimiter, so (tab) is the value a new profile starts with.
		assertEquals("(tab)", ProfileManager.readProfile("junit-new").getDelimiter());
	}

	/**
	 * Polls every 50 ms, up to 200 times (about 10 seconds), for a showing JDialog with exactly
	 * this title. If none appears it throws an AssertionError.
	 */
	private static JDialog dialog(String title) throws InterruptedException {
		for (int i = 0; i < 200; i++) {
			Thread.sleep(50);
			for (Window w : Window.getWindows()) {
				if (w instanceof JDialog && w.isShowing() && title.equals(((JDialog) w).getTitle())) return (JDialog) w;
			}
		}
		throw new AssertionError("no " + title + " dialog");
	}
}
