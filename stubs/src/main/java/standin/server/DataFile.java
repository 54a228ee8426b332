// Stand-in for the terminology server (not available here): reader of the plain text data file the server loads at start.
package standin.server;

import com.eltelor.dts.client.association.AssociationType;
import com.eltelor.dts.client.association.ItemsConnected;
import com.eltelor.dts.client.association.Purpose;
import com.eltelor.dts.client.attribute.DTSProperty;
import com.eltelor.dts.client.attribute.DTSPropertyType;
import com.eltelor.dts.client.attribute.DTSQualifier;
import com.eltelor.dts.client.attribute.DTSRoleType;
import com.eltelor.dts.client.attribute.Kind;
import com.eltelor.dts.client.attribute.ModifiesItemType;
import com.eltelor.dts.client.attribute.PropertyValueSize;
import com.eltelor.dts.client.attribute.QualifierType;
import com.eltelor.dts.client.attribute.QualifiesItemType;
import com.eltelor.dts.client.attribute.RoleModifier;
import com.eltelor.dts.client.attribute.Validator;
import com.eltelor.dts.client.common.ContentType;
import com.eltelor.dts.client.common.DTSObject;
import com.eltelor.dts.client.common.ItemStatus;
import com.eltelor.dts.client.concept.DTSConcept;
import com.eltelor.dts.client.concept.OntylogConcept;
import com.eltelor.dts.client.namespace.Authority;
import com.eltelor.dts.client.namespace.ContentVersion;
import com.eltelor.dts.client.namespace.Namespace;
import com.eltelor.dts.client.namespace.NamespaceType;
import com.eltelor.dts.client.term.Term;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The data file format (UTF-8 text). One record per line, fields separated by '|' (values cannot hold '|'); empty lines
 * and lines starting with '#' are skipped. An empty ID or CODE field is assigned by the server. Trailing fields of the
 * form {@code key=value} are options (booleans: true/false); on property and association records every trailing
 * {@code Qualifier Name=value} field adds a qualifier. NS is a namespace id. A concept or term reference (REF) is its code or
 * name in NS, or {@code nsid:code-or-name} for another (e.g. the namespace an extension extends); type and kind
 * references are names, also with an optional {@code nsid:} prefix. DATE is {@code yyyy-MM-dd} or
 * {@code yyyy-MM-dd HH:mm}, local time. Records must come after the records they refer to.
 *
 * <pre>
 * authority|ID|DESCRIPTION
 * namespace|ID|NAME|CODE|THESAURUS/ONTYLOG/ONTYLOG_EXTENSION|AUTHORITY|local=B|writable=B|linked=NS
 * version|NS|NAME|DATE                          a release (each namespace also gets its working version)
 * subsetversion|SUBSETID|NAME|DATE
 * kind|NS|CODE|ID|NAME|reference=B
 * proptype|NS|CODE|ID|NAME|CONCEPT/TERM/NAMESPACE/VERSION/...|size=INDEXABLE/BIG
 * qualtype|NS|CODE|ID|NAME|CONCEPT_PROPERTY/TERM_PROPERTY/CONCEPT_ASSOCIATION/TERM_ASSOCIATION/...
 * assoctype|NS|CODE|ID|NAME|CONCEPTS/TERMS/CONCEPT_WITH_SYNONYMOUS_TERM|INVERSE NAME|purpose=ARBITRARY/HISTORY/MAPPING
 * roletype|NS|CODE|ID|NAME|DOMAIN KIND|RANGE KIND
 * concept|NS|CODE|ID|NAME|kind=KIND|status=ACTIVE/INACTIVE/DELETED|primitive=B
 * term|NS|CODE|ID|NAME|status=S
 * synonym|NS|CONCEPT REF|SYNONYM TYPE|TERM REF|preferred=B
 * property|NS|CONCEPT REF|PROPERTY TYPE|VALUE|QUALIFIER=VALUE...
 * termproperty|NS|TERM REF|PROPERTY TYPE|VALUE|QUALIFIER=VALUE...
 * nsproperty|NS|PROPERTY TYPE|VALUE
 * versionproperty|NS|VERSION NAME|PROPERTY TYPE|VALUE
 * assoc|NS|FROM CONCEPT REF|ASSOCIATION TYPE|TO CONCEPT REF|QUALIFIER=VALUE...
 * termassoc|NS|FROM TERM REF|ASSOCIATION TYPE|TO TERM REF|QUALIFIER=VALUE...
 * parent|NS|CONCEPT REF|PARENT CONCEPT REF      a defining concept (stated superconcept) of an Ontylog concept
 * role|NS|CONCEPT REF|ROLE TYPE|VALUE CONCEPT REF|group=N|modifier=SOME/ALL
 * subset|ID|NAME|AUTHORITY|DESCRIPTION|NS:REF,REF,...;NS:REF,...   the expression's concepts; members are built from it
 * validator|NS|NAME|REGEX/LIST|REGEX or VALUE,VALUE,...|TOOLTIP|ERROR MESSAGE|property:TYPE or qualifier:TYPE
 * </pre>
 */
public final class DataFile {
	private final KnowledgeBase kb;
	private final String source;
	private int line;

	private DataFile(KnowledgeBase kb, String source) {
		this.kb = kb;
		this.source = source;
	}

	public static void load(File f, KnowledgeBase kb) throws IOException {
		DataFile d = new DataFile(kb, f.getPath());
		BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(f), StandardCharsets.UTF_8));
		try {
			String s;
			while ((s = r.readLine()) != null) {
				d.line++;
				s = s.trim();
				if (s.length() == 0 || s.startsWith("#")) {
					continue;
				}
				try {
					synchronized (kb) {
						d.record(s.split("\\|", -1));
					}
				} catch (Exception e) {
					throw new IOException(d.source + ":" + d.line + ": " + e.getMessage() + " in: " + s, e);
				}
			}
		} finally {
			r.close();
		}
	}

	/** Fields from index k on: plain fields stay in fields(), key=value ones go to options. */
	private static Map<String, String> options(String[] f, int k) {
		Map<String, String> m = new LinkedHashMap<String, String>();
		for (int i = k; i < f.length; i++) {
			int eq = f[i].indexOf('=');
			if (eq > 0) {
				m.put(f[i].substring(0, eq).trim(), f[i].substring(eq + 1).trim());
			}
		}
		return m;
	}

	private static String field(String[] f, int k) {
		return k < f.length ? f[k].trim() : "";
	}

	private static int num(String s) {
		return s.length() == 0 ? -1 : Integer.parseInt(s);
	}

	private static boolean bool(Map<String, String> o, String key, boolean dflt) {
		String v = o.get(key);
		return v == null ? dflt : Boolean.parseBoolean(v);
	}

	private static Date date(String s) throws ParseException {
		if (s.length() == 0) {
			return null;
		}
		return new SimpleDateFormat(s.length() > 10 ? "yyyy-MM-dd HH:mm" : "yyyy-MM-dd").parse(s);
	}

	private void record(String[] f) throws Exception {
		String kind = f[0].trim();
		int ns = kind.equals("authority") || kind.equals("subset") || kind.equals("subsetversion") ? -1 : num(field(f, 1));
		if (kind.equals("authority")) {
			kb.addAuthority(new Authority(field(f, 2), num(field(f, 1))));
		} else if (kind.equals("namespace")) {
			Map<String, String> o = options(f, 6);
			Authority a = kb.authority(field(f, 5));
			if (a == null && field(f, 5).length() > 0) {
				throw new IllegalArgumentException("unknown authority " + field(f, 5));
			}
			String linked = o.get("linked");
			kb.addNamespace(new Namespace(field(f, 2), ns, field(f, 3), a, NamespaceType.valueOf(field(f, 4)),
					linked == null ? -1 : Integer.parseInt(linked), bool(o, "local", true), bool(o, "writable", true)));
		} else if (kind.equals("version") || kind.equals("subsetversion")) {
			ContentType ct = kind.equals("version") ? ContentType.NAMESPACE : ContentType.SUBSET;
			kb.addVersion(new ContentVersion(field(f, 2), -1, num(field(f, 1)), ct, date(field(f, 3))));
		} else if (kind.equals("kind")) {
			kb.addType(new Kind(field(f, 4), num(field(f, 3)), field(f, 2), ns, bool(options(f, 5), "reference", false)));
		} else if (kind.equals("proptype")) {
			DTSPropertyType t = new DTSPropertyType(field(f, 4), num(field(f, 3)), field(f, 2), ns, ModifiesItemType.valueOf(field(f, 5)));
			String size = options(f, 6).get("size");
			if (size != null) {
				t.setValueSize(PropertyValueSize.valueOf(size));
			}
			kb.addType(t);
		} else if (kind.equals("qualtype")) {
			kb.addType(new QualifierType(field(f, 4), num(field(f, 3)), field(f, 2), ns, QualifiesItemType.valueOf(field(f, 5))));
		} else if (kind.equals("assoctype")) {
			String p = options(f, 7).get("purpose");
			kb.addType(new AssociationType(field(f, 4), num(field(f, 3)), field(f, 2), ns, ItemsConnected.valueOf(field(f, 5)),
					p == null ? Purpose.ARBITRARY : Purpose.valueOf(p), field(f, 6)));
		} else if (kind.equals("roletype")) {
			kb.addType(new DTSRoleType(field(f, 4), num(field(f, 3)), field(f, 2), ns, type(Kind.class, field(f, 5), ns),
					type(Kind.class, field(f, 6), ns)));
		} else if (kind.equals("concept") || kind.equals("term")) {
			Map<String, String> o = options(f, 5);
			boolean term = kind.equals("term");
			DTSObject obj;
			if (term) {
				obj = new Term(field(f, 4), num(field(f, 3)), field(f, 2), ns);
			} else if (kb.isOntylog(ns)) {
				OntylogConcept c = new OntylogConcept(field(f, 4), num(field(f, 3)), field(f, 2), ns);
				if (o.containsKey("kind")) {
					c.setFetchedKind(type(Kind.class, o.get("kind"), ns));
				}
				c.setFetchedPrimitive(bool(o, "primitive", true));
				obj = c;
			} else {
				obj = new DTSConcept(field(f, 4), num(field(f, 3)), field(f, 2), ns);
			}
			KnowledgeBase.Item i = kb.addItemUnchecked(obj, term);
			if (o.containsKey("status")) {
				i.status = ItemStatus.valueOf(o.get("status"));
			}
		} else if (kind.equals("synonym")) {
			KnowledgeBase.Item c = ref(false, field(f, 2), ns);
			KnowledgeBase.Attr a = new KnowledgeBase.Attr();
			a.type = type(AssociationType.class, field(f, 3), ns);
			a.target = ref(true, field(f, 4), ns);
			a.preferred = bool(options(f, 5), "preferred", false);
			if (a.preferred) {
				for (KnowledgeBase.Attr s : c.syns) {
					s.preferred = false;
				}
			}
			c.syns.add(a);
		} else if (kind.equals("property") || kind.equals("termproperty")) {
			KnowledgeBase.Item c = ref(kind.equals("termproperty"), field(f, 2), ns);
			KnowledgeBase.Attr a = new KnowledgeBase.Attr();
			a.type = type(DTSPropertyType.class, field(f, 3), ns);
			a.value = field(f, 4);
			a.quals.addAll(qualifiers(f, 5, ns));
			kb.validate(a.type, a.value);
			c.props.add(a);
		} else if (kind.equals("nsproperty")) {
			kb.requireNamespace(ns).addProperty(new DTSProperty(type(DTSPropertyType.class, field(f, 2), ns), field(f, 3)));
		} else if (kind.equals("versionproperty")) {
			ContentVersion v = kb.version(field(f, 2), ns, ContentType.NAMESPACE);
			if (v == null) {
				throw new IllegalArgumentException("unknown version " + field(f, 2));
			}
			v.addProperty(new DTSProperty(type(DTSPropertyType.class, field(f, 3), ns), field(f, 4)));
		} else if (kind.equals("assoc") || kind.equals("termassoc")) {
			boolean term = kind.equals("termassoc");
			KnowledgeBase.Item from = ref(term, field(f, 2), ns);
			KnowledgeBase.Attr a = new KnowledgeBase.Attr();
			a.type = type(AssociationType.class, field(f, 3), ns);
			a.target = ref(term, field(f, 4), ns);
			a.quals.addAll(qualifiers(f, 5, ns));
			from.assocs.add(a);
		} else if (kind.equals("parent")) {
			KnowledgeBase.Item c = ref(false, field(f, 2), ns);
			KnowledgeBase.Item p = ref(false, field(f, 3), ns);
			if (!c.parents.contains(p)) {
				c.parents.add(p);
			}
		} else if (kind.equals("role")) {
			Map<String, String> o = options(f, 5);
			KnowledgeBase.Item c = ref(false, field(f, 2), ns);
			KnowledgeBase.Attr a = new KnowledgeBase.Attr();
			a.type = type(DTSRoleType.class, field(f, 3), ns);
			a.target = ref(false, field(f, 4), ns);
			a.group = o.containsKey("group") ? Integer.parseInt(o.get("group")) : 0;
			if (o.containsKey("modifier")) {
				a.modifier = RoleModifier.toConstant(o.get("modifier"));
			}
			c.roles.add(a);
		} else if (kind.equals("subset")) {
			Authority a = kb.authority(field(f, 3));
			List<KnowledgeBase.Item> members = new ArrayList<KnowledgeBase.Item>();
			for (String part : field(f, 5).split(";")) {
				int colon = part.indexOf(':');
				if (colon < 0) {
					continue;
				}
				int sns = Integer.parseInt(part.substring(0, colon).trim());
				for (String r : part.substring(colon + 1).split(",")) {
					if (r.trim().length() > 0) {
						members.add(ref(false, r.trim(), sns));
					}
				}
			}
			kb.subsets.load(num(field(f, 1)), field(f, 2), a, field(f, 4), members);
		} else if (kind.equals("validator")) {
			Validator v = new Validator(field(f, 2), -1, ns);
			v.setValidatorMethod(Validator.ValidatorMethod.valueOf(field(f, 3)));
			if (v.getValidatorMethod() == Validator.ValidatorMethod.LIST) {
				for (String s : field(f, 4).split(",")) {
					v.addPermittedValue(s.trim());
				}
			} else {
				v.setRegex(field(f, 4));
			}
			v.setToolTipText(field(f, 5));
			v.setErrorMessage(field(f, 6));
			kb.addValidator(v);
			String target = field(f, 7);
			if (target.length() > 0) {
				int colon = target.indexOf(':');
				String what = target.substring(0, colon);
				Class<? extends DTSObject> c = what.equals("property") ? DTSPropertyType.class : QualifierType.class;
				kb.assignValidator(type(c, target.substring(colon + 1), ns), v);
			}
		} else {
			throw new IllegalArgumentException("unknown record '" + kind + "'");
		}
	}

	private List<DTSQualifier> qualifiers(String[] f, int k, int ns) {
		List<DTSQualifier> l = new ArrayList<DTSQualifier>();
		for (Map.Entry<String, String> e : options(f, k).entrySet()) {
			l.add(new DTSQualifier(type(QualifierType.class, e.getKey(), ns), e.getValue()));
		}
		return l;
	}

	/** Splits "nsid:rest" when nsid is a known namespace id; else the default namespace. */
	private Object[] split(String ref, int ns) {
		int colon = ref.indexOf(':');
		if (colon > 0 && ref.substring(0, colon).matches("\\d+") && kb.namespace(Integer.parseInt(ref.substring(0, colon))) != null) {
			return new Object[] { Integer.parseInt(ref.substring(0, colon)), ref.substring(colon + 1) };
		}
		return new Object[] { ns, ref };
	}

	private <T extends DTSObject> T type(Class<T> c, String ref, int ns) {
		Object[] s = split(ref, ns);
		T t = kb.type(c, (String) s[1], (Integer) s[0]);
		if (t == null) {
			throw new IllegalArgumentException("unknown " + c.getSimpleName() + " '" + ref + "'");
		}
		return t;
	}

	private KnowledgeBase.Item ref(boolean term, String ref, int ns) {
		Object[] s = split(ref, ns);
		int n = (Integer) s[0];
		KnowledgeBase.Item i = kb.itemByCode(term, (String) s[1], n);
		if (i == null) {
			i = kb.itemByName(term, (String) s[1], n);
		}
		if (i == null) {
			for (KnowledgeBase.Item x : kb.items.values()) {
				if (x.term == term && x.ns == n && ((String) s[1]).equals(x.name)) {
					i = x;
				}
			}
		}
		if (i == null) {
			throw new IllegalArgumentException("unknown " + (term ? "term" : "concept") + " '" + ref + "'");
		}
		return i;
	}
}
