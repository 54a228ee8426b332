package com.eltelor.modules.dts.editor.tql.editor;

import com.eltelor.apps.dts.editor.modules.DTSModuleConfig;
import com.eltelor.beans.dts.plugin.DTSAppManager;
import com.eltelor.dts.client.ServerConnectionEJB;
import com.eltelor.modules.dts.editor.plugin.ModuleConfigUtility;

import java.awt.Window;
import java.io.File;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import standin.server.StandinServer;

/**
 * What the TQL UI tests share: the stand-in server (started once in this JVM on a free port with
 * stubs/data/sample.txt) bound to DTSAppManager's query, a fresh module config, running code on
 * the event thread, waiting, and answering an option pane.
 */
public class TQLUITestSupport {

	private static StandinServer server;

	/** Starts the server once and binds DTSAppManager's query to a new connection to it. */
	public static synchronized void connect() throws Exception {
		// Later calls reuse the running server and only open a new connection.
		if (server == null) {
			File data = new File("stubs/data/sample.txt");
			// The working directory may be the repository root or the module folder.
			if (!data.exists()) data = new File("../stubs/data/sample.txt");
			server = StandinServer.start(0, "dts", "dtsadminuser", "dtsadmin", data);
		}
		DTSAppManager.getQuery().setConnection(
			new ServerConnectionEJB("localhost", server.getPort(), "dts", "dtsadminuser", "dtsadmin"));
	}

	/** A module config in a new temporary file. */
	public static DTSModuleConfig config() throws Exception {
		File f = File.createTempFile("tqlconfig", ".xml");
		// The temporary file only reserves a unique name; removing it leaves no file at that path.
		f.delete();
		f.deleteOnExit();
		return ModuleConfigUtility.getDTSModuleConfig(f.getAbsolutePath());
	}

	/**
	 * Runs c on the event thread and rethrows its exception here; never call it from the event
	 * thread, where invokeAndWait throws.
	 */
	public static <T> T edt(final Callable<T> c) throws Exception {
		final Object[] r = new Object[1];
		final Exception[] ex = new Exception[1];
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				try { r[0] = c.call(); } catch (Exception e) { ex[0] = e; }
			}
		});
		if (ex[0] != null) throw ex[0];
		@SuppressWarnings("unchecked") T t = (T) r[0];
		return t;
	}

	/** Waits up to 10 s for the text to contain part; returns the text then. */
	public static String waitFor(final Callable<String> text, String part) throws Exception {
		// Without a match after 100 tries the last text is returned, so callers check it
		// themselves.
		String s = "";
		for (int i = 0; i < 100; i++) {
			s = edt(text);
			if (s.contains(part)) break;
			Thread.sleep(100);
		}
		return s;
	}

	/** The first showing dialog whose title contains part (waits up to 5 s), or null. */
	public static JDialog dialog(String part) throws InterruptedException {
		for (int i = 0; i < 50; i++) {
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing() && ((JDialog) w).getTitle() != null && ((JDialog) w).getTitle().contains(part))
					return (JDialog) w;
			Thread.sleep(100);
		}
		return null;
	}

	/** Starts a thread that presses the button of the next option pane; join it for the message. */
	public static Thread answer(final String button, final String[] message) {
		Thread t = new Thread() {
			public void run() {
				for (int i = 0; i < 100; i++) {
					for (Window w : Window.getWindows()) {
						if (!(w instanceof JDialog) || !w.isShowing()) continue;
						// A dialog counts only when it holds both an option pane and a button with
						// exactly that text.
						JOptionPane op = find(w, JOptionPane.class);
						final AbstractButton b = findButton(w, button);
						if (op == null || b == null) continue;
						// The message is taken before the click, so it is there once the thread
						// has ended.
						message[0] = String.valueOf(op.getMessage());
						SwingUtilities.invokeLater(new Runnable() { public void run() { b.doClick(); } });
						return;
					}
					// After 10 s without a matching dialog, or on interrupt, the thread ends
					// leaving message unset.
					try { Thread.sleep(100); } catch (InterruptedException e) { return; }
				}
			}
		};
		t.start();
		return t;
	}

	public static <T> T find(java.awt.Component c, Class<T> cls) {
		if (cls.isInstance(c)) return cls.cast(c);
		if (c instanceof java.awt.Container)
			for (java.awt.Component k : ((java.awt.Container) c).getComponents()) {
				T t = find(k, cls);
				if (t != null) return t;
			}
		return null;
	}

	public static AbstractButton findButton(java.awt.Component c, String text) {
		// text must not be null.
		if (c instanceof AbstractButton && text.equals(((AbstractButton) c).getText())) return (AbstractButton) c;
		if (c instanceof java.awt.Container)
			for (java.awt.Component k : ((java.awt.Container) c).getComponents()) {
				AbstractButton b = findButton(k, text);
				if (b != null) return b;
			}
		return null;
	}
}
