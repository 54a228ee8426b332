// Stand-in for the terminology server's client library (not available here): a subset expression (namespace filters), with its XML text form <DtsSubsetExpression>.
package com.eltelor.dtsserver.types;

import java.io.StringReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

public class TSubsetExpression implements java.io.Serializable {
	private static final long serialVersionUID = 1L;

	/** Timestamp form of snapshot dates in the XML text. */
	private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSXXX";

	private List<SENamespaceFilter> namespaceFilters = new ArrayList<SENamespaceFilter>();

	/** The live list of namespace filters. */
	public List<SENamespaceFilter> getNamespaceFilters() { return namespaceFilters; }

	/** The XML text form of this expression. */
	public String toXml() {
		StringBuilder b = new StringBuilder("<DtsSubsetExpression><expression>");
		for (SENamespaceFilter f : namespaceFilters) {
			b.append("<namespaceFilters>");
			tag(b, "namespaceId", f.getNamespaceId() + "");
			tag(b, "namespaceName", f.getNamespaceName());
			if (f.getSnapshotDate() != null)
				tag(b, "snapshotDate", new SimpleDateFormat(DATE_FORMAT).format(f.getSnapshotDate().getTime()));
			for (SEConcept c : f.getConcepts())
				concept(b, "concepts", c);
			for (SEConceptFilter cf : f.getConceptFilters())
				filter(b, "conceptFilters", cf.getConcept(), cf.getNamespaceId(), cf.getNamespaceName(), cf.getModifier());
			SEExcludeFilter ef = f.getExcludeFilter();
			if (ef != null) {
				b.append("<excludeFilter>");
				tag(b, "namespaceId", ef.getNamespaceId() + "");
				tag(b, "namespaceName", ef.getNamespaceName());
				for (SEConcept c : ef.getConcepts())
					concept(b, "concepts", c);
				for (SEConceptExcludeFilter cf : ef.getConceptFilters())
					filter(b, "conceptFilters", cf.getConcept(), cf.getNamespaceId(), cf.getNamespaceName(), cf.getModifier());
				b.append("</excludeFilter>");
			}
			b.append("</namespaceFilters>");
		}
		return b.append("</expression></DtsSubsetExpression>").toString();
	}

	/** Parses the XML text form; throws on text that is not a subset expression. */
	public static TSubsetExpression fromXml(String xml) throws Exception {
		DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
		builder.setErrorHandler(new DefaultHandler()); // report by exception only, no console output
		Element root = builder.parse(new InputSource(new StringReader(xml))).getDocumentElement();
		if (!root.getTagName().equals("DtsSubsetExpression"))
			throw new ParseException("Not a subset expression: " + root.getTagName(), 0);
		TSubsetExpression expr = new TSubsetExpression();
		for (Element e : children(root, "expression"))
			for (Element nf : children(e, "namespaceFilters")) {
				SENamespaceFilter f = new SENamespaceFilter();
				f.setNamespaceId(Integer.parseInt(text(nf, "namespaceId", "-1")));
				f.setNamespaceName(text(nf, "namespaceName", null));
				String date = text(nf, "snapshotDate", null);
				if (date != null && date.length() > 0) {
					Calendar cal = Calendar.getInstance();
					cal.setTime(new SimpleDateFormat(DATE_FORMAT).parse(date));
					f.setSnapshotDate(cal);
				}
				for (Element c : children(nf, "concepts"))
					f.getConcepts().add(concept(c));
				for (Element c : children(nf, "conceptFilters")) {
					SEConceptFilter cf = new SEConceptFilter();
					cf.setNamespaceId(Integer.parseInt(text(c, "namespaceId", "-1")));
					cf.setNamespaceName(text(c, "namespaceName", null));
					cf.setModifier(SEConceptFilterModifier.valueOf(text(c, "modifier", "ALL")));
					for (Element cc : children(c, "concept"))
						cf.setConcept(concept(cc));
					f.getConceptFilters().add(cf);
				}
				for (Element x : children(nf, "excludeFilter")) {
					SEExcludeFilter ef = new SEExcludeFilter();
					ef.setNamespaceId(Integer.parseInt(text(x, "namespaceId", "-1")));
					ef.setNamespaceName(text(x, "namespaceName", null));
					for (Element c : children(x, "concepts"))
						ef.getConcepts().add(concept(c));
					for (Element c : children(x, "conceptFilters")) {
						SEConceptExcludeFilter cf = new SEConceptExcludeFilter();
						cf.setNamespaceId(Integer.parseInt(text(c, "namespaceId", "-1")));
						cf.setNamespaceName(text(c, "namespaceName", null));
						cf.setModifier(SEConceptFilterModifier.valueOf(text(c, "modifier", "ALL")));
						for (Element cc : children(c, "concept"))
							cf.setConcept(concept(cc));
						ef.getConceptFilters().add(cf);
					}
					f.setExcludeFilter(ef);
				}
				expr.getNamespaceFilters().add(f);
			}
		return expr;
	}

	@Override
	public String toString() { return toXml(); }

	private static void tag(StringBuilder b, String tag, String value) {
		if (value == null)
			return;
		b.append('<').append(tag).append('>');
		for (char ch : value.toCharArray())
			b.append(ch == '<' ? "&lt;" : ch == '>' ? "&gt;" : ch == '&' ? "&amp;" : String.valueOf(ch));
		b.append("</").append(tag).append('>');
	}

	private static void concept(StringBuilder b, String tag, SEConcept c) {
		b.append('<').append(tag).append('>');
		tag(b, "id", c.getId() + "");
		tag(b, "name", c.getName());
		tag(b, "namespaceId", c.getNamespaceId() + "");
		tag(b, "namespaceName", c.getNamespaceName());
		b.append("</").append(tag).append('>');
	}

	private static void filter(StringBuilder b, String tag, SEConcept c, int nsId, String nsName, SEConceptFilterModifier mod) {
		b.append('<').append(tag).append('>');
		tag(b, "namespaceId", nsId + "");
		tag(b, "namespaceName", nsName);
		tag(b, "modifier", (mod == null ? SEConceptFilterModifier.ALL : mod).name());
		if (c != null)
			concept(b, "concept", c);
		b.append("</").append(tag).append('>');
	}

	private static SEConcept concept(Element e) {
		SEConcept c = new SEConcept();
		c.setId(Integer.parseInt(text(e, "id", "-1")));
		c.setName(text(e, "name", null));
		c.setNamespaceId(Integer.parseInt(text(e, "namespaceId", "-1")));
		c.setNamespaceName(text(e, "namespaceName", null));
		return c;
	}

	private static List<Element> children(Element parent, String tag) {
		List<Element> l = new ArrayList<Element>();
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element && ((Element) n).getTagName().equals(tag))
				l.add((Element) n);
		return l;
	}

	private static String text(Element parent, String tag, String dflt) {
		List<Element> l = children(parent, tag);
		return l.isEmpty() ? dflt : l.get(0).getTextContent().trim();
	}
}
