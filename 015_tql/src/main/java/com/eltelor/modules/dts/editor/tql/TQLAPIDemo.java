/*
 * Command-line example of the TQL API that creates a TQL object with fixed server settings. It
 * runs an export query, then a parameterized query whose parameter is filled from a map during
 * parsing. The second run's concepts are fetched with a descriptor carrying the "Code in Source"
 * property, so each name can be printed with its first fetched property value. showQueryInfo
 * prints the statement types, the read-only state and whether parameters remain.
 */
package com.eltelor.modules.dts.editor.tql;

import com.eltelor.beans.dts.plugin.DTSAppManager;
import com.eltelor.dts.client.attribute.DTSProperty;
import com.eltelor.dts.client.attribute.DTSPropertyType;
import com.eltelor.dts.client.concept.ConceptAttributeSetDescriptor;
import com.eltelor.dts.client.concept.DTSConcept;
import com.eltelor.dts.client.namespace.Namespace;

import java.util.HashMap;

/**
 * Usage example of TQL API
 */
public class TQLAPIDemo {

	private static final String host = "localhost";
	private static final int port = 4447;
	private static final String instance = "dtsjboss";
	private static final String user = "dtsadmin";
	private static final String pass = "PASSWORD";

	/**
	 * Sets an export file, selects ICD-9-CM concepts whose name equals 'x*', and exports the name
	 * and the "Code in Source" property.
	 */
	private static final String query1 = "set exportfile = 'testtql.txt';" +
		"from [^ICD-9-CM^] " +
		"with concept_name equals 'x*' " +
		"export concept_name, ^Code in Source^;";
	
	/**
	 * Java escaping leaves two backslashes before the w in the query text itself.
	 */
	private static final String query2 = "parameter @Concept Pattern@;" +
		"constrain @Concept Pattern@ to matches '\\\\w';" +
		"from [^ICD-9-CM^] " +
		"with concept_name equals @Concept Pattern@;";

	private static final HashMap<String, String> parameterMap = new HashMap<String, String>();

	public static void main(String[] args) {

		System.setProperty("org.xml.sax.driver","org.apache.xerces.parsers.SAXParser");
		System.setProperty("java.encoding", "utf8");

		try {
			TQL tql;

			tql = new TQL(host, port, instance, user, pass, null);

			Namespace space = DTSAppManager.getQuery().getNamespaceQuery().findNamespaceByName("ICD-9-CM");
			// The property type is looked up inside the ICD-9-CM namespace's id, so the descriptor
			// fetches that namespace's property.
			DTSPropertyType abbrType = DTSAppManager.getQuery().getDTSConceptQuery().findPropertyTypeByName("Code in Source", space.getId());
			ConceptAttributeSetDescriptor casd = new ConceptAttributeSetDescriptor("test TQL");
			casd.addPropertyType(abbrType);

			// Test 1
			System.out.println("Query 1");
			tql.setQuerystring(query1);

			if (tql.parse()) {
				showQueryInfo(tql);
				tql.run();
			}


			// Test 2
			System.out.println("Query 2");
			// The key is the parameter name without its @ marks; replaceParametersAndParse
			// substitutes "x*" for it.
			parameterMap.put("Concept Pattern", "x*");
			tql.setQuerystring(query2);
			// Called before replacement, so it reports the query with its parameter still in
			// place.
			showQueryInfo(tql);

			System.out.println("Replacing parameters");
			if (tql.replaceParametersAndParse(parameterMap)) { 
				showQueryInfo(tql);
				tql.run();
				DTSConcept[] cons = tql.getCollectionConcepts(casd);
				for (int i=0; i<cons.length; i++) {
					DTSProperty[] props = cons[i].getFetchedProperties();
					// The first fetched property is printed only when one exists; otherwise an
					// empty string follows the bar.
					System.out.println(cons[i].getName() +"|" + ((props.length >0) ? props[0].getValue() : ""));
				}
				System.out.println(cons.length + " concepts");
			} else { 
				System.out.println("Replacement error.");
			}

		} catch (Exception e) {
			e.printStackTrace();
		}


	}


	static void showQueryInfo(TQL tql) {

		TQL.StatementType[] types = tql.getStatementTypes();
		System.out.println("Statement Types:");
		for (int n=0; n<types.length; n++) System.out.println(""+n+": "+types[n]);
			// Despite the indentation, this line and the next run once after the loop, not on each
			// pass.
			System.out.println("Query is " + (tql.isReadonly() ? "" : "not ") + "read-only.");
			System.out.println("Query " + (tql.hasParameters() ? "has" : "does not have") + " parameters.");

	}


}
