// Stand-in for the editor host program's beans (not available here): the drag-and-drop data flavors of the terminology objects.
package com.eltelor.beans.dts.plugin.transferable;

import com.eltelor.dts.client.concept.DTSConcept;
import com.eltelor.dts.client.namespace.ContentVersion;
import com.eltelor.dts.client.namespace.Namespace;
import com.eltelor.dts.client.term.Term;
import com.eltelor.dts.common.subset.Subset;

import java.awt.datatransfer.DataFlavor;
import java.util.Vector;

/**
 * JVM-local flavors: the transfer data is the object itself (a DTSConcept, Term, Namespace,
 * Subset, ContentVersion; for multiFlavor a Vector of them).
 */
public final class DTSDataFlavor {

	public static final DataFlavor conceptFlavor = localFlavor(DTSConcept.class, "DTS Concept");
	public static final DataFlavor termFlavor = localFlavor(Term.class, "DTS Term");
	public static final DataFlavor namespaceFlavor = localFlavor(Namespace.class, "DTS Namespace");
	public static final DataFlavor subsetFlavor = localFlavor(Subset.class, "DTS Subset");
	public static final DataFlavor versionFlavor = localFlavor(ContentVersion.class, "DTS Content Version");
	public static final DataFlavor multiFlavor = localFlavor(Vector.class, "DTS Objects");

	private DTSDataFlavor() {
	}

	private static DataFlavor localFlavor(Class<?> cls, String name) {
		try {
			ClassLoader loader = cls.getClassLoader() != null ? cls.getClassLoader() : DTSDataFlavor.class.getClassLoader();
			return new DataFlavor(DataFlavor.javaJVMLocalObjectMimeType + ";class=" + cls.getName(), name, loader);
		} catch (ClassNotFoundException e) {
			// The class is the one passed in, so it is always found.
			throw new IllegalStateException(e);
		}
	}
}
