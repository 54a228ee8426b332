// Stand-in for the terminology server (not available here): answers TermSearchQuery calls (term lookups and pattern searches).
package standin.server;

import com.eltelor.dts.client.DTSException;
import com.eltelor.dts.client.association.AssociationType;
import com.eltelor.dts.client.attribute.DTSPropertyType;
import com.eltelor.dts.client.attribute.ModifiesItemType;
import com.eltelor.dts.client.attribute.QualifierType;
import com.eltelor.dts.client.attribute.QualifiesItemType;
import com.eltelor.dts.client.term.Term;
import com.eltelor.dts.client.term.TermAttributeSetDescriptor;
import com.eltelor.dts.client.term.TermSearchOptions;

public class TermSearchQueryHandler extends Handler {

	public TermSearchQueryHandler(KnowledgeBase kb) {
		super(kb);
	}

	public Term findTermById(int id, int ns, TermAttributeSetDescriptor d) {
		return termById(id, ns, d);
	}

	public Term findTermByCode(String code, int ns, TermAttributeSetDescriptor d) {
		return termByCode(code, ns, d);
	}

	public Term[] findTermsByName(String name, int ns, TermAttributeSetDescriptor d) {
		return kb.termCopies(kb.itemsByName(true, name, ns), d, null).toArray(new Term[0]);
	}

	public Term[] findTermsWithNameMatching(String pattern, TermSearchOptions o) throws DTSException {
		return searchTerms(o, nameTest(pattern));
	}

	public Term[] findTermsWithPropertyMatching(DTSPropertyType type, String pattern, TermSearchOptions o) throws DTSException {
		return searchTerms(o, propertyTest(type, pattern));
	}

	public Term[] findTermsWithPropertyQualifierMatching(DTSPropertyType type, QualifierType qtype, String pattern, TermSearchOptions o)
			throws DTSException {
		return searchTerms(o, propertyQualifierTest(type, qtype, pattern));
	}

	public Term[] findTermsWithTermAssociationMatching(AssociationType type, String pattern, TermSearchOptions o) throws DTSException {
		return searchTerms(o, associationTest(type, pattern, false));
	}

	public Term[] findTermsWithInverseTermAssociationMatching(AssociationType type, String pattern, TermSearchOptions o)
			throws DTSException {
		return searchTerms(o, associationTest(type, pattern, true));
	}

	/** Terms that are synonyms (of the type) of concepts whose name matches. */
	public Term[] findTermsWithInverseSynonymMatching(AssociationType type, String pattern, TermSearchOptions o) throws DTSException {
		return searchTerms(o, inverseSynonymTest(type, pattern));
	}

	public DTSPropertyType[] getTermPropertyTypes(int ns) {
		return kb.propertyTypes(ns, ModifiesItemType.TERM).toArray(new DTSPropertyType[0]);
	}

	public QualifierType[] getTermPropertyQualifierTypes(int ns) {
		return kb.qualifierTypes(ns, QualifiesItemType.TERM_PROPERTY).toArray(new QualifierType[0]);
	}
}
