/*
 * Checks how a template parameter field judges typed text: an integer is checked by its type, a
 * concept by lookup in its Member_Of namespace, and a term by a search that names Terms when it
 * finds nothing. One helper parses a one-parameter query into a template panel and wraps that
 * parameter in a field. It then sets the text and reports either the first error the field fires
 * or the value it stored. Every check runs on the Swing event thread, after the server connection
 * has been bound once for the class.
 */
package com.eltelor.modules.dts.editor.tql.commander;

import static com.eltelor.modules.dts.editor.tql.editor.TQLUITestSupport.edt;

import com.eltelor.modules.dts.editor.tql.editor.TQLUITestSupport;
import com.eltelor.modules.dts.editor.tql.parser.TQLParameter;
import com.eltelor.modules.dts.editor.tql.parser.TQLParser;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

/** Parameter validation of the parameter fields: by type, by Member_Of, by a server search. */
public class TemplateFieldTest {

	@BeforeClass
	public static void server() throws Exception {
		// The concept and term cases look their values up in the server's data, so the connection
		// is bound before any test runs.
		TQLUITestSupport.connect();
	}

	/** Validates value in the field of the query's only parameter; returns the error or "ok:value". */
	private String validate(final String query, final String value) throws Exception {
		// The panel, the field and the listener are all created and used inside edt, which runs
		// them on the event thread and rethrows to the test any exception that call throws.
		return edt(new Callable<String>() {
			public String call() throws Exception {
				TemplatePanel template = new TemplatePanel(TemplatePanel.APPLY);
				template.loadQuery(new TQLParser().parse(query));
				TQLParameter parm = template.getParameterList().get(0);
				TemplateField field = new TemplateField(template, parm);
				// The listener collects each error's action command, and only the first is
				// reported. A failed validation that fires no error would make errors.get(0) throw
				// rather than return a message.
				final List<String> errors = new ArrayList<String>();
				field.addErrorListener(new ActionListener() {
					public void actionPerformed(ActionEvent ae) { errors.add(ae.getActionCommand()); }
				});
				field.setText(value);
				// On success the parameter's value is reported as stored, which need not be the
				// typed text: "North Dakota" comes back as "North Dakota[States of the Union]".
				return field.validateText() ? "ok:" + parm.getValue() : errors.get(0);
			}
		});
	}

	private static final String INTEGER = "parameter @yr@:integer;\n"
			+ "from [^States of the Union^] with Admitted > @yr@;";
	/**
	 * The Member_Of constraint is what makes the field look the concept up in that namespace.
	 */
	private static final String CONCEPT = "parameter @st@:concept;\n"
			+ "constrain @st@ to Member_Of [^States of the Union^];\n"
			+ "from [^States of the Union^] with concept equals @st@;";
	/**
	 * Using from/terms makes the parameter a term search, so a miss reports "No Term" rather than
	 * "No Concept".
	 */
	private static final String TERM = "parameter @t@:term;\n"
			+ "constrain @t@ to Member_Of [^States of the Union^];\n"
			+ "from/terms [^States of the Union^] with name equals @t@;";

	@Test
	public void integerParameterTakesOnlyIntegers() throws Exception {
		// "abc" fails the integer check with its message, while "1900" passes and is stored
		// unchanged.
		Assert.assertEquals("Value must be an integer.", validate(INTEGER, "abc"));
		Assert.assertEquals("ok:1900", validate(INTEGER, "1900"));
	}

	@Test
	public void conceptParameterIsLookedUpInItsNamespace() throws Exception {
		Assert.assertEquals("ok:North Dakota[States of the Union]", validate(CONCEPT, "North Dakota"));
		Assert.assertEquals("No Concept 'xyzzy' found.", validate(CONCEPT, "xyzzy"));
	}

	@Test
	public void termSearchWithoutHitsNamesTerms() throws Exception {
		Assert.assertEquals("No Term 'xyzzy' found.", validate(TERM, "xyzzy"));
	}
}
