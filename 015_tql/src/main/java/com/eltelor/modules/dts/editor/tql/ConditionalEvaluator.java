/*
 * Decides whether one concept or term context satisfies a query's conditional selectors, which
 * arrive in postfix order with And, And_Not and Or operators placed after their operands. The
 * constructor rewrites concept relationship operators into equality tests on hierarchy attributes.
 * It also registers each attribute that the selectors and the contextual expression parts read, so
 * the attribute set descriptors are complete before any evaluation. Each evaluate call first
 * refreshes the context with the descriptor for its namespace, then runs the postfix stack. For
 * each operand it calls the per-selector evaluator, which resolves the right-hand value,
 * dispatches on the attribute and tests the context through the inherited filter methods.
 * Per-namespace descriptors are built lazily and cached in the fields below.
 */
package com.eltelor.modules.dts.editor.tql;

import com.eltelor.dts.client.DTSException;
import com.eltelor.dts.client.association.AssociationType;
import com.eltelor.dts.client.association.ConceptAssociation;
import com.eltelor.dts.client.association.Synonym;
import com.eltelor.dts.client.association.TermAssociation;
import com.eltelor.dts.client.attribute.DTSPropertyType;
import com.eltelor.dts.client.attribute.DTSRoleType;
import com.eltelor.dts.client.common.DTSObject;
import com.eltelor.dts.client.concept.ConceptAttributeSetDescriptor;
import com.eltelor.dts.client.concept.DTSConcept;
import com.eltelor.dts.client.term.Term;
import com.eltelor.dts.client.term.TermAttributeSetDescriptor;
import com.eltelor.modules.dts.editor.tql.beans.Collection;
import com.eltelor.modules.dts.editor.tql.beans.ConceptContext;
import com.eltelor.modules.dts.editor.tql.beans.Context;
import com.eltelor.modules.dts.editor.tql.beans.Expression;
import com.eltelor.modules.dts.editor.tql.beans.ExpressionElement;
import com.eltelor.modules.dts.editor.tql.beans.ObjectContext;
import com.eltelor.modules.dts.editor.tql.beans.QualifiedObject;
import com.eltelor.modules.dts.editor.tql.beans.Selector;
import com.eltelor.modules.dts.editor.tql.beans.TQLField;
import com.eltelor.modules.dts.editor.tql.beans.TermContext;
import com.eltelor.modules.dts.editor.tql.extractors.ExtractorFactory;
import com.eltelor.modules.dts.editor.tql.extractors.ValueExtractor;
import com.eltelor.modules.dts.editor.tql.extractors.VariableExtractor;
import com.eltelor.modules.dts.editor.tql.parser.TQLKeyword;
import com.eltelor.modules.dts.editor.tql.parser.TQLTokenizer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Stack;

/**
 * Takes the selectors of a conditional clause in
 * a TQL query and evaluates them as an
 * expression.
 */
public class ConditionalEvaluator extends AbstractEvaluator {
	private static final boolean debug = false;

	/**
	 * Filled by AttributeSetManager.addAttribute in the constructor. While it stays empty,
	 * getCondCASD and getCondTASD return the shared selCASD and selTASD; otherwise they build
	 * copies for each namespace, filled from this list.
	 */
	private List<QualifiedObject> anonymousList = new ArrayList<QualifiedObject>();
	/**
	 * Most recently returned per-namespace descriptors, paired with anonymousID and
	 * anonymousTermID for the fast path.
	 */
	private ConceptAttributeSetDescriptor anonymousCASD;
	private TermAttributeSetDescriptor    anonymousTASD;

	/**
	 * Start at -1, so the first lookup goes through the cache check unless a context's namespace
	 * id is -1.
	 */
	private int anonymousID = -1;
	private int anonymousTermID = -1;

	/**
	 * Keyed by namespace id; nothing here removes entries, so each namespace's descriptor is built
	 * at most once per evaluator.
	 */
	private HashMap<Integer, ConceptAttributeSetDescriptor> anonCASDCache =
		new HashMap<Integer, ConceptAttributeSetDescriptor>();
	private HashMap<Integer, TermAttributeSetDescriptor> anonTASDCache =
		new HashMap<Integer, TermAttributeSetDescriptor>();

	public ConditionalEvaluator(TQL parent, List<Selector> selectors, ExtractorFactory factory, Collection coll)
			throws Exception {
		super(parent, selectors, factory, coll, false);
		for (Selector selector : selectors) {
			// Only element selectors carry an attribute; logical operator selectors are skipped.
			if (!selector.getType().equals(Selector.SelectorType.ELEMENT)) continue;
			QualifiedObject qobj = selector.getElement().getAttribute();
			String op = selector.getOperator();
			String attrName = qobj.getName();
			// catch relationship operators
			// for Concept attr only
			if (attrName.equals("Concept") && TQLKeyword.isConceptOperator(op) &&
					!op.equals("Member_Of") && !op.startsWith("Not_")) {
				// Child_Of X becomes Parent Equals X and Descendant_Of X becomes Ancestor Equals
				// X, with the _Plus variants mapping to Parent_Plus and Ancestor_Plus. Member_Of
				// and any Not_ operator keep their Concept form.
				if (op.equals("Child_Of"))        attrName = "Parent";
				else if (op.equals("Child_Of_Plus")) attrName = "Parent_Plus";
				else if (op.equals("Descendant_Of")) attrName = "Ancestor";
				else if (op.equals("Descendant_Of_Plus")) attrName = "Ancestor_Plus";
				// The operator and element are replaced together and the selector is mutated in
				// place. Since evaluate(Selector) dispatches on the attribute name, the rewritten
				// selector reaches the Parent or Ancestor branch with Equals on every later call.
				selector.setOperator("Equals");
				qobj = new QualifiedObject(attrName, 0);
				selector.setElement(new TQLField(qobj));
			}

			// Registering the attribute here lets refreshContext fetch it before any extractor
			// reads it.
			AttributeSetManager.addAttribute(qobj,exporter.getAxisName(),selCASD,selTASD,anonymousList);
			Object value = selector.getValue();
			// Contextual parts of an expression are evaluated against each context later, so their
			// base attributes must be fetched too.
			if (value instanceof Expression) {
				for (ExpressionElement element : ((Expression)value).getElements()) {
						if (element.isContextual()) {
						AttributeSetManager.addAttribute(element.getBaseAttribute(),exporter.getAxisName(),selCASD,selTASD,anonymousList);
					}
				}
			}
		}
	}

	/**
	 * Evaluate the full selector list for the
	 * given context.
	 *
	 * @param ctx the context to evaluate
	 * @return true if the context satisfies the selectors
	 * @exception Exception if evaluation fails
	 */
	boolean evaluate(ObjectContext ctx) throws Exception {
		Selector sel;
		Stack<Boolean> stack = new Stack<Boolean>();
		boolean result;
		// The refresh must come before any selector is tested, since the extractors read the
		// attributes this descriptor loads.
		refreshContext(ctx);
		if (selectors.size() > 0) {
			try {
				// The loop also stops as soon as the export is aborted.
				for (int i = 0; i < selectors.size() && !exporter.isAborted(); i++) {
					sel = selectors.get(i);
					// Logical operators pop the right operand first, then the left, and push the
					// combined value; And_Not means left and not right.
					if (sel.getType().equals(Selector.SelectorType.LOGICAL_OP)) {
						String op = sel.getOperator();
						if (op.equals("And")) {
							boolean right = stack.pop().booleanValue();
							stack.push(Boolean.valueOf(stack.pop().booleanValue() && right));
						} else if (op.equals("And_Not")) {
							boolean right = stack.pop().booleanValue();
							stack.push(Boolean.valueOf(!right && stack.pop().booleanValue()));
						} else if (op.equals("Or")) {
							boolean right = stack.pop().booleanValue();
							stack.push(Boolean.valueOf(stack.pop().booleanValue() || right));
						}
					} else {
						result = evaluate(selectors.get(i), ctx);
						// Short-circuit: when the next selector is an operand and the one after it
						// is its operator, a false left side of And or And_Not, or a true left
						// side of Or, already decides the pair. Its value is pushed and both are
						// skipped. For A B And with A false, false is pushed, i becomes 2 and the
						// loop's i++ moves past the And, so B is never evaluated.
						if (i + 2 < selectors.size() &&
								!selectors.get(i + 1).getType().equals(Selector.SelectorType.LOGICAL_OP) &&
								selectors.get(i + 2).getType().equals(Selector.SelectorType.LOGICAL_OP)) {
							String op = selectors.get(i + 2).getOperator();
							if (op.equals("And") || op.equals("And_Not")) {
								if (!result) {
									stack.push(new Boolean(false));
									i += 2;
									continue;
								}
							} else if (op.equals("Or")) {
								if (result) {
									stack.push(new Boolean(true));
									i += 2;
									continue;
								}
							}
						}
						stack.push(new Boolean(result));
					}
				}
				// A well-formed postfix list leaves exactly one value on the stack, the overall
				// result.
				return stack.pop().booleanValue();
			} catch (Exception e) {
				e.printStackTrace();
				// The cause is kept inside the wrapping exception after its trace is printed.
				throw new Exception("Error evaluating conditional expression.", e);
			}
		}
		// An empty selector list yields false.
		return false;
	}

	/**
	 * Evaluate the selector value for the given
	 * context.
	 *
	 * @param selector the selector to evaluate
	 * @param ctx      the context to evaluate
	 * @return true if the context satisfies the selector
	 * @exception Exception if evaluation fails
	 */
	private boolean evaluate(Selector selector, ObjectContext ctx) throws Exception {
		String val;
		boolean isPlus = false;
		try {
			// A context that is not a ConceptContext is treated as a TermContext. Its namespace id
			// is used below to reject relationship targets from another namespace.
			int nsid = (ctx instanceof ConceptContext) ? ((ConceptContext) ctx).getNamespaceId() :
					((TermContext) ctx).getNamespaceId();
			String op = selector.getOperator();
			TQLField element = selector.getElement();
			boolean isFunction = element.isFunction();
			QualifiedObject attr = element.getAttribute();
			String attrName = attr.getName();
			boolean inv = attr.isInverse();
			element.getModifier();
			element.getModifier();
			// get raw value with possible expression wrappers
			Object rhs = selector.getValue();
			// get default selector space
			String defSpace = getDefaultNamespace(collection);
			// The value All is replaced by an empty string before it is passed to the concept and
			// term lookups.
			if (defSpace.equals("All")) {
				defSpace = "";
			}

			// The real right-hand side value.
			Object value = "";

			// A String is used as is, an Expression is evaluated by the exporter against this
			// context, and a Context is passed through; any other type leaves the empty string.
			if (rhs instanceof String) {
				value = (String)rhs;
			} else if (rhs instanceof Expression) {
				value = exporter.evaluate((Expression)rhs, ctx);
			} else if (rhs instanceof Context) {
				value = rhs;
			}

			if (attrName.equals("Parent_Plus") || attrName.equals("Ancestor_Plus")) {
				isPlus = true;
			}

			// Exists is rewritten as Equals "*" and handled by the same filters as the other
			// operators.
			if (op.equals("Exists")) {
				op = "Equals";
				value = "*";
			}

			DTSObject attrObj = attr.getObject();

			// Variables bypass the attribute extractors: the stored value is wrapped in a
			// VariableExtractor and compared as if it were the context's attribute. Names the
			// tokenizer recognizes as user variables come from the user variable table, the rest
			// from the TQL variables.
			if (TQLUtils.isVariable(attr)) {
				// if we are comparing against a variable,
				// there will be no subquery.
				if (TQLTokenizer.isUserVariable(attrName)) {
					val = exporter.getUserVariableValue(attrName);
				} else {
					val = exporter.getTQLVariableValue(attrName);
				}
				if (ctx instanceof ConceptContext) {
					if (filterConceptPredicate((ConceptContext)ctx, op, value,
							new VariableExtractor(val)).length > 0) {
						return true;
					}
				} else {
					if (filterTermPredicate((TermContext)ctx, op, value,
							new VariableExtractor(val)).length > 0) {
						return true;
					}
				}
				return false;
			} else if (attrName.equals("Concept") || attrName.equals("Concept_Name") ||
					attrName.equals("Concept_Code") || attrName.equals("Concept_Id") ||
					attrName.equals("Concept_Namespace") || attrName.equals("Concept_Status")) {
				// Each filter call wraps the single context in a one-element array, so a non-empty
				// result means this context passed.
				if (filterConceptPredicate((ConceptContext)ctx, op, value,
						factory.getExtractor(element)).length > 0) {
					return true;
				}
				return false;
			} else if (attrName.equals("Preferred_Name") || attrName.equals("Qualified_Name") ||
					attr.getName().equals("Resolved_Name")) {
				if (filterConceptPredicate((ConceptContext)ctx, op, value,
						factory.getExtractor(element)).length > 0) {
					return true;
				}
				return false;
			} else if (attrName.equals("Subset")) {
				if (filterConceptPredicate((ConceptContext)ctx, op, value,
						factory.getExtractor(element)).length > 0) {
					return true;
				}
				return false;
			} else if (attrName.equals("Primitive") || attrName.equals("Kind") ||
					attrName.equals("Defining_Concept")) {
				if (filterConceptPredicate((ConceptContext)ctx, op, value,
						factory.getExtractor(element)).length > 0) {
					return true;
				}
				return false;
			} else if (attrName.equals("Term") || attrName.equals("Term_Name") ||
					attrName.equals("Term_Code") || attrName.equals("Term_Id") ||
					attrName.equals("Term_Namespace") || attrName.equals("Status")) {
				if (filterTermPredicate((TermContext)ctx, op, value,
						factory.getExtractor(element)).length > 0) {
					return true;
				}
				return false;
			} else if (attrName.equals("Child")) {
				// A string value must resolve to a concept in the default namespace. An unknown
				// name fails the selector, and so does a concept whose positive namespace differs
				// from the context's. The value is then replaced by the resolved concept's name.
				// When the element is a function, the value is compared as given.
				if (!isFunction) {
					if (value instanceof String) {
						DTSConcept con = getValidatedConcept((String)value, true, defSpace);
						if (con == null) return false;
						if (con.getNamespaceId() > 0 && con.getNamespaceId() != nsid) {
							return false;
						}
						value = con.getName();
					}
				}
				if (filterConceptPredicate((ConceptContext)ctx, op, value,
						factory.getExtractor(element)).length > 0) {
					return true;
				}
				return false;
			} else if (attrName.equals("Descendant")) {
				// Same resolution as Child, but applied whether or not the element is a function.
				if (value instanceof String) {
					DTSConcept con = getValidatedConcept((String)value, true, defSpace);
					if (con == null) return false;
					if (con.getNamespaceId() > 0 && con.getNamespaceId() != nsid) {
						return false;
					}
					value = con.getName();
				}
				if (filterConceptPredicate((ConceptContext)ctx, op, value,
						factory.getExtractor(element)).length > 0) {
					return true;
				}
				return false;
			} else if (attrName.equals("Parent") || attrName.equals("Parent_Plus")) {
				if (value instanceof String) {
					DTSConcept con = getValidatedConcept((String)value, true, defSpace);
					if (con == null) return false;
					if (con.getNamespaceId() > 0 && con.getNamespaceId() != nsid) {
						return false;
					}
					value = con.getName();
				}
				if (filterConceptPredicate((ConceptContext)ctx, op, value,
						factory.getExtractor(element)).length > 0) {
					return true;
				}
				return false;
			} else if (attrName.equals("Ancestor") || attrName.equals("Ancestor_Plus")) {
				if (value instanceof String) {
					DTSConcept con = getValidatedConcept((String)value, true, defSpace);
					if (con == null) return false;
					if (con.getNamespaceId() > 0 && con.getNamespaceId() != nsid) {
						return false;
					}
					value = con.getName();
				}
				if (filterConceptPredicate((ConceptContext)ctx, op, value,
						factory.getExtractor(element)).length > 0) {
					return true;
				}
				return false;
			} else if (attrName.equals("Property") || attrObj instanceof DTSPropertyType) {
				if (ctx instanceof ConceptContext) {
					if (filterConceptPredicate((ConceptContext)ctx, op, value,
							factory.getExtractor(element)).length > 0) {
						return true;
					}
				} else {
					if (filterTermPredicate((TermContext)ctx, op, value,
							factory.getExtractor(element)).length > 0) {
						return true;
					}
				}
				return false;
			} else if (attrName.equals("Role") || attrObj instanceof DTSRoleType) {
				if (value instanceof String) {
					DTSConcept con = getValidatedConcept((String)value, true, defSpace);
					if (con == null) return false;
					if (con.getNamespaceId() > 0 && con.getNamespaceId() != nsid) {
						return false;
					}
					value = con.getName();
				}
				if (filterConceptPredicate((ConceptContext)ctx, op, value,
						factory.getExtractor(element)).length > 0) {
					return true;
				}
				return false;
			} else if (attrName.equals("Synonym") || isSynonymType(attrObj)) {
				DTSConcept con;
				Term term;
				int targetId;
				if (ctx instanceof ConceptContext) {
					targetId = 0;
					term = null;
					if (value instanceof String) {
						term = getValidatedTerm((String)value, true, defSpace);
						if (term == null) return false;
						targetId = term.getNamespaceId();
						value = term.getName();
					}
					DTSConcept[] cons = filterConceptPredicate((ConceptContext)ctx, op, value,
							factory.getExtractor(element));
					// When the target resolved to a positive namespace, the filtered concepts are
					// refetched with the association descriptor. A concept is kept only if one of
					// its synonyms of this exact type names a term with the target's name and
					// namespace. A non-String value skips this check.
					if (targetId > 0) {
						ConceptAttributeSetDescriptor casd = getAssnCASD(attr);
						ArrayList<DTSConcept> conList = new ArrayList<DTSConcept>();
						cons = fillConceptsWithAttributes(cons, casd);
						for (DTSConcept cn : cons) {
							for (Synonym syn : cn.getFetchedSynonyms()) {
								if (syn.getAssociationType().equals((AssociationType)attrObj) &&
										syn.getTerm().getName().equals(term.getName()) &&
										syn.getTerm().getNamespaceId() == targetId)
									conList.add(cn);
							}
						}
						cons = conList.toArray(new DTSConcept[0]);
					}
					if (cons.length > 0) {
						return true;
					}
					return false;
				} else {
					targetId = 0;
					con = null;
					if (value instanceof String) {
						con = getValidatedConcept((String)value, true, defSpace);
						if (con == null) return false;
						targetId = con.getNamespaceId();
						value = con.getName();
					}
					Term[] terms = filterTermPredicate((TermContext)ctx, op, value,
							factory.getExtractor(element));
					// Mirror of the concept case: terms are kept only if a synonym of this type
					// points to the resolved concept.
					if (targetId > 0) {
						TermAttributeSetDescriptor tasd = getAssnTASD(attr);
						ArrayList<Term> termList = new ArrayList<Term>();
						terms = fillTermsWithAttributes(terms, tasd);
						for (Term trm : terms) {
							for (Synonym syn : trm.getFetchedSynonyms()) {
								if (syn.getAssociationType().equals((AssociationType)attrObj) &&
										syn.getConcept().getName().equals(con.getName()) &&
										syn.getConcept().getNamespaceId() == targetId)
									termList.add(trm);
							}
						}
						terms = termList.toArray(new Term[0]);
					}
					if (terms.length > 0) {
						return true;
					}
					return false;
				}
			} else if (attrName.equals("Association") || attrObj instanceof AssociationType) {
				if (ctx instanceof ConceptContext) {
					int targetId = 0;
					DTSConcept con = null;
					if (value instanceof String) {
						con = getValidatedConcept((String)value, true, defSpace);
						if (con == null) return false;
						targetId = con.getNamespaceId();
						value = con.getName();
					}
					DTSConcept[] cons = filterConceptPredicate((ConceptContext)ctx, op, value,
							factory.getExtractor(element));
					if (targetId > 0) {
						ConceptAttributeSetDescriptor casd = getAssnCASD(attr);
						ArrayList<DTSConcept> conList = new ArrayList<DTSConcept>();
						cons = fillConceptsWithAttributes(cons, casd);
						for (DTSConcept cn : cons) {
							// An inverse attribute matches incoming associations by their source;
							// otherwise outgoing associations are matched by their target.
							if (inv) {
								for (ConceptAssociation cassn : cn.getFetchedInverseConceptAssociations()) {
									if (cassn.getAssociationType().equals((AssociationType)attrObj) &&
											cassn.getFromConcept().getName().equals(con.getName()) &&
											cassn.getFromConcept().getNamespaceId() == targetId)
										conList.add(cn);
								}
							} else {
								for (ConceptAssociation cassn : cn.getFetchedConceptAssociations()) {
									if (cassn.getAssociationType().equals((AssociationType)attrObj) &&
											cassn.getToConcept().getName().equals(con.getName()) &&
											cassn.getToConcept().getNamespaceId() == targetId)
										conList.add(cn);
								}
							}
						}
						cons = conList.toArray(new DTSConcept[0]);
					}
					if (cons.length > 0) {
						return true;
					}
					return false;
				} else {
					int targetId = 0;
					Term term = null;
					if (value instanceof String) {
						term = getValidatedTerm((String)value, true, defSpace);
						if (term == null) return false;
						targetId = term.getNamespaceId();
						value = term.getName();
					}
					Term[] terms = filterTermPredicate((TermContext)ctx, op, value,
							factory.getExtractor(element));
					if (targetId > 0) {
						TermAttributeSetDescriptor tasd = getAssnTASD(attr);
						ArrayList<Term> termList = new ArrayList<Term>();
						terms = fillTermsWithAttributes(terms, tasd);
						for (Term trm : terms) {
							if (inv) {
								for (TermAssociation tassn : trm.getFetchedInverseTermAssociations()) {
									if (tassn.getAssociationType().equals((AssociationType)attrObj) &&
											tassn.getFromTerm().getName().equals(term.getName()) &&
											tassn.getFromTerm().getNamespaceId() == targetId)
										termList.add(trm);
								}
							} else {
								for (TermAssociation tassn : trm.getFetchedTermAssociations()) {
									if (tassn.getAssociationType().equals((AssociationType)attrObj) &&
											tassn.getToTerm().getName().equals(term.getName()) &&
											tassn.getToTerm().getNamespaceId() == targetId)
										termList.add(trm);
								}
							}
						}
						terms = termList.toArray(new Term[0]);
					}
					if (terms.length > 0) {
						return true;
					}
					return false;
				}
			}
			// An attribute that no branch recognizes is reported on standard output and fails the
			// selector instead of throwing.
			System.out.println("ConditionalEvaluator.unknown conditional attribute '" +
					attrName + "'");
			return false;
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * Both helpers test one context by reusing the inherited array filters.
	 */
	private DTSConcept[] filterConceptPredicate(ConceptContext cctx, String op, Object valObj,
			ValueExtractor extractor) throws Exception {
		return filterConceptContexts(new ConceptContext[]{cctx}, op, valObj, extractor);
	}

	private Term[] filterTermPredicate(TermContext tctx, String op, Object valObj,
			ValueExtractor extractor) throws Exception {
		return filterTermContexts(new TermContext[]{tctx}, op, valObj, extractor);
	}

	/**
	 * Loads into the context the attributes the selectors need, using the descriptor for the
	 * context's own namespace.
	 */
	private void refreshContext(ObjectContext octx) throws DTSException {
		if (octx.isConceptContext()) {
			((ConceptContext)octx).refresh(getCondCASD(((ConceptContext)octx).getNamespaceId()));
		} else {
			((TermContext)octx).refresh(getCondTASD(((TermContext)octx).getNamespaceId()));
		}
	}

	/**
	 * Without anonymous attributes every namespace shares selCASD. Otherwise the last namespace id
	 * is a fast path, then the cache is checked. On a miss, selCASD is cloned, the anonymous
	 * attributes are filled in for that namespace and the copy is cached. For namespaces 5, 5, 7,
	 * 5 the descriptor is built twice, and the last call is a cache hit.
	 */
	private ConceptAttributeSetDescriptor getCondCASD(int nsid) {
		if (anonymousList.size() == 0) {
			return selCASD;
		}
		if (anonymousID == nsid) {
			return anonymousCASD;
		} else if (!anonCASDCache.containsKey(new Integer(nsid))) {
			try {
				anonymousCASD = (ConceptAttributeSetDescriptor)selCASD.clone();
			} catch (Exception e) {
				e.printStackTrace();
				anonymousCASD = new ConceptAttributeSetDescriptor("anon");
			}
			AttributeSetManager.fillAttributes(anonymousList, nsid, anonymousCASD);
			anonCASDCache.put(new Integer(nsid), anonymousCASD);
		} else {
			anonymousCASD = anonCASDCache.get(new Integer(nsid));
		}
		anonymousID = nsid;
		return anonymousCASD;
	}

	/**
	 * Same caching scheme as getCondCASD, but with its own last-namespace id, so alternating
	 * concept and term contexts in one namespace each get their own descriptor.
	 */
	public TermAttributeSetDescriptor getCondTASD(int nsid) {
		if (anonymousList.size() == 0) {
			return selTASD;
		}
		if (anonymousTermID == nsid) {
			return anonymousTASD;
		} else if (!anonTASDCache.containsKey(nsid)) {
			try {
				anonymousTASD = (TermAttributeSetDescriptor)selTASD.clone();
			} catch (Exception e) {
				// As in getCondCASD, a failed clone falls back to an empty descriptor.
				e.printStackTrace();
				anonymousTASD = new TermAttributeSetDescriptor("anon");
			}
			AttributeSetManager.fillAttributes(anonymousList, nsid, anonymousTASD);
			anonTASDCache.put(new Integer(nsid), anonymousTASD);
		} else {
			anonymousTASD = anonTASDCache.get(new Integer(nsid));
		}
		anonymousTermID = nsid;
		return anonymousTASD;
	}
}
