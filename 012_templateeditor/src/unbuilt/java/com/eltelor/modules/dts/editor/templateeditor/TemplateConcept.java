/*
 * Moves one concept between a knowledge base, reached through DTSAppManager's query objects, and a
 * template form held as a list of FormElement rows, where row 0 stands for the concept itself.
 * loadConcept reads a fetched concept into the rows, sorting multi-valued attributes and inserting
 * copied rows when one attribute type has several values. saveConcept asks buildNewConcept to turn
 * the rows into an in-memory concept, lets the row validator reject it, adds or updates the
 * concept, then walks the rows and adds, updates or deletes each attribute by comparing the row's
 * start object (what was loaded or last saved) with its new object (what was just built). Every
 * fetch uses the shared ALL_ATTRIBUTES descriptor, and the numeric row types (8 synonym, 16
 * property, 32/64 association, 1024 role, 2048 defining concept, 4096 primitive flag) select the
 * handling in each pass.
 */
package com.eltelor.modules.dts.editor.templateeditor;

import com.eltelor.beans.dts.plugin.DTSAppManager;
import com.eltelor.dts.client.DTSQuery;
import com.eltelor.dts.client.association.AssociationType;
import com.eltelor.dts.client.association.ConceptAssociation;
import com.eltelor.dts.client.association.Synonym;
import com.eltelor.dts.client.attribute.DTSProperty;
import com.eltelor.dts.client.attribute.DTSPropertyType;
import com.eltelor.dts.client.attribute.DTSQualifier;
import com.eltelor.dts.client.attribute.DTSRole;
import com.eltelor.dts.client.attribute.DTSRoleType;
import com.eltelor.dts.client.attribute.QualifierType;
import com.eltelor.dts.client.attribute.RoleGroup;
import com.eltelor.dts.client.attribute.RoleModifier;
import com.eltelor.dts.client.common.DTSObject;
import com.eltelor.dts.client.concept.ConceptAttributeSetDescriptor;
import com.eltelor.dts.client.concept.DTSConcept;
import com.eltelor.dts.client.concept.OntylogConcept;
import com.eltelor.dts.client.namespace.Namespace;
import com.eltelor.dts.client.term.Term;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Vector;

class TemplateConcept {
	/**
	 * When true, buildNewConcept prints the concept it built through dumpConcept before returning
	 * it.
	 */
	private static boolean debug = false;

	/**
	 * The comparators put fetched values in a stable, case-insensitive order so loadConcept fills
	 * rows the same way each time; this one orders defining concepts by their own name.
	 */
	static Comparator<DTSConcept> defconComparator = new Comparator<DTSConcept>() {
		@Override
		public int compare(DTSConcept con1, DTSConcept con2) {
			return con1.getName().compareToIgnoreCase(con2.getName());
		}
	};
	/**
	 * Synonyms sort by the name of their term, not by the synonym type.
	 */
	static Comparator<Synonym> synComparator = new Comparator<Synonym>() {
		@Override
		public int compare(Synonym syn1, Synonym syn2) {
			return syn1.getTerm().getName().compareToIgnoreCase(syn2.getTerm().getName());
		}
	};
	static Comparator<DTSProperty> propComparator = new Comparator<DTSProperty>() {
		@Override
		public int compare(DTSProperty prop1, DTSProperty prop2) {
			return prop1.getValue().compareToIgnoreCase(prop2.getValue());
		}
	};
	/**
	 * Forward associations sort by the target concept's name, because the form row shows the
	 * target.
	 */
	static Comparator<ConceptAssociation> assnComparator = new Comparator<ConceptAssociation>() {
		@Override
		public int compare(ConceptAssociation assn1, ConceptAssociation assn2) {
			return assn1.getToConcept().getName().compareToIgnoreCase(assn2.getToConcept().getName());
		}
	};
	/**
	 * Inverse associations sort by the source concept's name, the end an inverse row shows.
	 */
	static Comparator<ConceptAssociation> invComparator = new Comparator<ConceptAssociation>() {
		@Override
		public int compare(ConceptAssociation inv1, ConceptAssociation inv2) {
			return inv1.getFromConcept().getName().compareToIgnoreCase(inv2.getFromConcept().getName());
		}
	};
	static Comparator<DTSRole> roleComparator = new Comparator<DTSRole>() {
		@Override
		public int compare(DTSRole role1, DTSRole role2) {
			return role1.getValueConcept().getName().compareToIgnoreCase(role2.getValueConcept().getName());
		}
	};
	/**
	 * Orders groups by ascending group number using explicit comparisons; for numbers 2 and 1 it
	 * returns 1, for equal numbers 0.
	 */
	static Comparator<RoleGroup> groupComparator = new Comparator<RoleGroup>() {
		@Override
		public int compare(RoleGroup grp1, RoleGroup grp2) {
			return grp1.getGroupNum() == grp2.getGroupNum() ? 0 : (grp1.getGroupNum() < grp2.getGroupNum() ? -1 : 1);
		}
	};
	/**
	 * Qualifiers sort by value text within the fetched array before being spread over qualifier
	 * rows.
	 */
	static Comparator<DTSQualifier> qualComparator = new Comparator<DTSQualifier>() {
		@Override
		public int compare(DTSQualifier qual1, DTSQualifier qual2) {
			return qual1.getValue().compareToIgnoreCase(qual2.getValue());
		}
	};

	/**
	 * Shared fetch descriptor used by getConcept and reloadConceptObject. It is a clone of the
	 * library constant with the attribute limit raised and the defined view flag set, applied to
	 * the clone rather than to the constant; if cloning or setup throws, it stays null and lookups
	 * pass null.
	 */
	static ConceptAttributeSetDescriptor ALL_ATTRIBUTES;
	static {
		try {
			ALL_ATTRIBUTES = (ConceptAttributeSetDescriptor) ConceptAttributeSetDescriptor.ALL_ATTRIBUTES.clone();
			ALL_ATTRIBUTES.setAttributesLimit(Integer.MAX_VALUE - 1);
			ALL_ATTRIBUTES.setDefinedViewAttributes(true);
		} catch (Exception e) {
			ALL_ATTRIBUTES = null;
		}
	}

	/**
	 * Looks a concept up by name within namespace cid; any exception is swallowed and null
	 * returned, so a caller cannot tell a missing concept from a failed lookup.
	 */
	static DTSConcept getConcept(String name, int cid) {
		try {
			return DTSAppManager.getQuery().getDTSConceptQuery().findConceptByName(name, cid, ALL_ATTRIBUTES);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Delete concept.
	 * 
	 * @return String error message
	 */
	static String deleteConcept(ArrayList<FormElement> list) {
		// Row 0 carries the loaded concept as its start object; that object is what gets deleted.
		DTSConcept con = (DTSConcept) list.get(0).getStartObject();
		try {
			DTSAppManager.getQuery().getThesaurusQuery().deleteConcept(con);
		} catch (Exception e) {
			e.printStackTrace();
			// Failure is reported as text rather than thrown; an empty string means the delete
			// went through.
			return "Error deleting concept '" + con.getName() + "': " + e.getMessage();
		}
		return "";
	}

	/**
	 * Save concept.
	 * 
	 * @return boolean true if concept reviewed at save time
	 * @throw Exception if validation error
	 */
	static boolean saveConcept(ArrayList<FormElement> list) throws Exception {
		FormElement element;
		// i is declared outside the attribute loop so the catch block can print the row that
		// failed; it is still 0 for failures before that loop.
		int i = 0, cid, uid;
		DTSConcept con = null;
		DTSQuery queryMgr = DTSAppManager.getQuery();

		try {
			element = list.get(0);
			// The stored name and code are captured before buildNewConcept so the update step can
			// tell whether the concept row itself changed; both stay empty for a new concept.
			String ocode = "", oname = "";
			if (element.getStartObject() != null) {
				oname = ((DTSConcept) element.getStartObject()).getName();
				ocode = ((DTSConcept) element.getStartObject()).getCode();
			}
			// cid is the namespace the concept lives in, uid the namespace whose attributes this
			// save may write.
			cid = TemplateKBUtils.getNamespaceId(element.getConceptNamespace());
			uid = TemplateKBUtils.getNamespaceId(element.getUpdateNamespace());

			// buildNewConcept also clears every attribute row's new object and sets it again only
			// for rows that resolve, which is what the loop below compares against each start
			// object.
			con = buildNewConcept(list, cid);

			// allow validator to vet new concept
			String err;
			// The validator accepts with an empty string; any other text aborts before anything is
			// written, after row 0's start object is refetched, and the outer catch rewraps the
			// message with the concept name.
			if ((element.getValidator() != null) && !(err = element.getValidator().validateConcept(con)).equals("")) {
				reloadConceptObject(list, cid); // restore concept to initial
												// state
				throw new Exception(err);
			}

			// No start object means the form was not loaded from a stored concept; the added
			// concept becomes row 0's start object so later rows attach to it.
			if (element.getStartObject() == null) { // create new concept
				con = queryMgr.getThesaurusQuery().addConcept(con);
				element.setStartObject(con);
			} else { // update existing concept
				// With name and code unchanged no concept update is sent and the loaded object is
				// reused; for an edited concept buildNewConcept copies the stored code, so only a
				// rename reaches updateConcept.
				if (con.getName().equals(oname) && con.getCode().equals(ocode)) {
					con = (DTSConcept) element.getStartObject();
				} else {
					con = queryMgr.getThesaurusQuery().updateConcept((DTSConcept) element.getStartObject(), con);
				}
			}

			// now update associated attributes
			for (i = 1; i < list.size(); i++) {
				element = list.get(i);

				// only attributes of the update namespace, plus defining roles
				if (!((element.getTypeObject().getNamespaceId() == uid) || (element.getType() == 1024))) {
					continue;
				}

				// Each case follows one rule: no new object but a start object deletes it and
				// clears the row; a new object without a start object is added; both present
				// updates start to new. The new object then becomes the start object so a second
				// save compares with what was just written.
				switch (element.getType()) {
				case 8: // synonym
					// A blank or unresolved row has no new object, so whatever was loaded for it
					// is deleted.
					if (element.getNewObject() == null) {
						if (element.getStartObject() != null) {
							queryMgr.getThesaurusQuery().deleteSynonym((Synonym) element.getStartObject());
							element.setStartObject(null);
						}
						continue;
					}

					Synonym syn = (Synonym) element.getNewObject();
					if (element.getStartObject() == null) {
						// The synonym is pointed at the concept returned by the add or update step
						// before it is stored, in place of the in-memory concept it was built
						// with.
						syn.setConcept(con);
						queryMgr.getThesaurusQuery().addSynonym(syn);
					} else {
						queryMgr.getThesaurusQuery().updateSynonym((Synonym) element.getStartObject(), syn);
					}
					element.setStartObject(syn);
					break;

				case 16: // property
					// If no property in the current concept has the same type and exact value, the
					// start object becomes null and the row is handled as an add.
					if (element.getStartObject() != null) { // refresh the
															// start object
															// instance
						element.setStartObject(findPropertyInConcept(con, (DTSProperty) element.getStartObject()));
					}

					if (element.getNewObject() == null) {
						if (element.getStartObject() != null) {
							queryMgr.getThesaurusQuery().deleteProperty(con, (DTSProperty) element.getStartObject());
							element.setStartObject(null);
						}
						continue;
					}

					DTSProperty prop = (DTSProperty) element.getNewObject();
					if (element.getStartObject() == null) {
						queryMgr.getThesaurusQuery().addProperty(con, prop);
					} else {
						// Before the update, stored qualifiers of types the form does not show are
						// carried onto the new property; containsQualifier keeps them from being
						// added twice when addProperty already copied them.
						copyExistingQualifiers(prop, element);
						queryMgr.getThesaurusQuery().updateProperty(con, (DTSProperty) element.getStartObject(), prop);
					}
					element.setStartObject(prop);
					break;

				case 32: // association
				case 64: // inverse association
					if (element.getNewObject() == null) {
						if (element.getStartObject() != null) {
							queryMgr.getAssociationQuery().deleteConceptAssociation((ConceptAssociation) element.getStartObject());
							element.setStartObject(null);
						}
						continue;
					}

					ConceptAssociation assn = (ConceptAssociation) element.getNewObject();
					if (element.getStartObject() == null) {
						// A new forward row (32) sets the edited concept as the source end, an
						// inverse row (64) as the target end; the other end was resolved from the
						// row's value.
						if ((element.getType() == 32)) {
							assn.setFromConcept(con);
						} else {
							assn.setToConcept(con);
						}
						queryMgr.getAssociationQuery().addConceptAssociation(assn);
					} else {
						copyExistingQualifiers(assn, element);
						queryMgr.getAssociationQuery().updateConceptAssociation((ConceptAssociation) element.getStartObject(),
								assn);
					}
					element.setStartObject(assn);
					break;

				case 1024: // defining role
					// Roles, defining concepts and the primitive flag are written only when the
					// saved concept is an OntylogConcept; otherwise these rows are passed over
					// without error and keep their start object.
					if (con instanceof OntylogConcept) {
						if (element.getNewObject() == null) {
							if (element.getStartObject() != null) {
								queryMgr.getOntylogExtConceptQuery().deleteDefiningRole((OntylogConcept) con,
										(DTSRole) element.getStartObject());
								element.setStartObject(null);
							}
							continue;
						}

						DTSRole role = (DTSRole) element.getNewObject();
						if (element.getStartObject() == null) {
							queryMgr.getOntylogExtConceptQuery().addDefiningRole((OntylogConcept) con, role);
						} else {
							queryMgr.getOntylogExtConceptQuery().updateDefiningRole((OntylogConcept) con,
									(DTSRole) element.getStartObject(), role);
						}
						element.setStartObject(role);
					}
					break;

				case 2048: // defining concept
					if (con instanceof OntylogConcept) {
						if (element.getNewObject() == null) {
							if (element.getStartObject() != null) {
								queryMgr.getOntylogExtConceptQuery().deleteDefiningConcept((OntylogConcept) con,
										(OntylogConcept) element.getStartObject());
								element.setStartObject(null);
							}
							continue;
						}

						OntylogConcept defcon = (OntylogConcept) element.getNewObject();
						if (element.getStartObject() == null) {
							queryMgr.getOntylogExtConceptQuery().addDefiningConcept((OntylogConcept) con, defcon);
						} else {
							queryMgr.getOntylogExtConceptQuery().updateDefiningConcept((OntylogConcept) con,
									(OntylogConcept) element.getStartObject(), defcon);
						}
						element.setStartObject(defcon);
					}
					break;

				case 4096: // primitive flag
					// A blank primitive row leaves the flag as it is.
					if (con instanceof OntylogConcept && !element.getValue().equals("")) {
						queryMgr.getOntylogExtConceptQuery().updatePrimitive((OntylogConcept) con,
								element.getValue().equals(AttributeObject.PRIMITIVE));
					}
					break;
				}
			}

			// Row 0 is refetched so its start object reflects the saved state; the validator asked
			// to review it is the one on the last row the loop visited, or on row 0 when the list
			// has one row.
			reloadConceptObject(list, cid);
			if (element.getValidator() != null) {
				return element.getValidator().reviewConcept((DTSConcept) list.get(0).getStartObject());
			}
			return false;
		} catch (Exception e) {
			// Any failure is printed with row i and rethrown; the concept name comes from the
			// built concept, or from row 0's form value when building never finished.
			System.out.println("TemplateEditor.Error saving Concept element: " + list.get(i));
			e.printStackTrace();
			String name = ((con == null) ? list.get(0).getValue() : con.getName());
			throw new Exception("Error saving concept '" + name + "': " + e.getMessage());
		}
	}

	/**
	 * Matches on equal property type and case-sensitive equal value; the first fetched match wins,
	 * and null is returned when none matches.
	 */
	private static DTSProperty findPropertyInConcept(DTSConcept con, DTSProperty prop) {
		DTSProperty[] props = con.getFetchedProperties();
		for (DTSProperty nprop : props) {
			if (nprop.getPropertyType().equals(prop.getPropertyType()) && nprop.getValue().equals(prop.getValue())) {
				return nprop;
			}
		}
		return null;
	}

	/**
	 * Load concept from KB into GUI element specified by template.
	 * 
	 * @param list FormElement list
	 * @return String error list
	 */
	static String loadConcept(DTSConcept con, ArrayList<FormElement> list) {
		// Collects one newline-prefixed message for each value a form widget would not accept,
		// across all rows and qualifier rows.
		String errs = "";
		int i, n, cnt;
		FormElement element;
		// used to stop double processing as a way to get default value
		HashMap<String, String> attributeMap = new HashMap<String, String>();

		for (i = 0; i < list.size(); i++) {
			element = list.get(i);

			// Rows sharing a name with an earlier row are the extra copies the first row of that
			// name already filled, so they are passed over; hidden rows keep whatever they hold.
			if (element.isHidden() || attributeMap.containsKey(element.getName())) {
				continue;
			}

			attributeMap.put(element.getName(), null);
			// Each row is reset before filling, so a row whose attribute has no values in the
			// concept ends up blank.
			element.clear();
			switch (element.getType()) {
			case 1: // concept
				element.setStartObject(con); // concept object used to unhook
												// concept elements
				element.setValue(con.getName());
				element.setValueId(con.getId()); // id of concept
				break;

			case 2: // code
				element.setValue(con.getCode());
				break;

			case 4: // id
				element.setValue(con.getId() + "");
				break;

			case 8: // synonyms
				// Same pattern for every multi-valued type: sort, null out values of other types
				// while counting them, stop if none remain, make enough consecutive rows, then
				// fill rows from i onward. With 5 synonyms of which 2 match, cnt is 3, rows i and
				// i+1 are filled, and the i-- leaves the outer i++ at the next unfilled row.
				Synonym[] syns = con.getFetchedSynonyms();
				Arrays.sort(syns, synComparator);
				// mark non-target synonyms for removal
				for (n = 0, cnt = 0; n < syns.length; n++) {
					if (!syns[n].getAssociationType().equals(element.getTypeObject())) {
						syns[n] = null;
						cnt++;
					}
				}
				if (cnt == syns.length) {
					break;
				}

				// might need to expand subelement list
				expandElementList(list, i, syns.length - cnt);

				for (n = 0; n < syns.length; n++) {
					if (syns[n] == null) {
						continue;
					}
					element = list.get(i++); // assumes front-to-back order is
												// used
					element.setStartObject(syns[n]);
					element.setValue(makeQualifiedName(syns[n].getTerm(), element));
					element.setValueId(syns[n].getTerm().getId());
					// The preferred flag of each synonym is shown in the row's checkbox.
					element.getCheckbox().setSelected(syns[n].isPreferred());
				}
				i--;
				break;

			case 16: // properties
				DTSProperty[] props = con.getFetchedProperties();
				Arrays.sort(props, propComparator);
				for (n = 0, cnt = 0; n < props.length; n++) {
					if (!props[n].getPropertyType().equals(element.getTypeObject())) {
						props[n] = null;
						cnt++;
					}
				}
				if (cnt == props.length) {
					break;
				}

				// might need to expand subelement list
				expandElementList(list, i, props.length - cnt);

				for (n = 0; n < props.length; n++) {
					if (props[n] == null) {
						continue;
					}
					element = list.get(i++); // assumes front-to-back order is
												// used

					// set error flag if illegal value
					// else unhook property
					// following statement may replace error value with
					// legal default value
					element.setValue(props[n].getValue());
					if (!element.getValue().equals(props[n].getValue())) {
						String err = "Improper value '" + props[n].getValue() + "' for '" + element.getName() + "'.";
						errs += "\n" + err;
						System.out.println("TemplateConcept:" + err);
					} else {
						element.setStartObject(props[n]); // property object
															// used to unhook
															// PropertyQuals
					}

					// now set up any qualifiers
					errs += loadQualifiers(list.get(i - 1).getSubelements(), props[n]);
				}
				i--;
				break;

			case 32: // associations
			case 64: // inverse associations
				ConceptAssociation[] assns;
				// Forward rows read associations from this concept; inverse rows read associations
				// pointing at it.
				if ((element.getType() == 32)) {
					assns = con.getFetchedConceptAssociations();
					Arrays.sort(assns, assnComparator);
				} else {
					assns = con.getFetchedInverseConceptAssociations();
					Arrays.sort(assns, invComparator);
				}

				for (n = 0, cnt = 0; n < assns.length; n++) {
					if (!assns[n].getAssociationType().equals(element.getTypeObject())) {
						assns[n] = null;
						cnt++;
					}
				}
				if (cnt == assns.length) {
					break;
				}

				// might need to expand subelement list
				expandElementList(list, i, assns.length - cnt);

				for (n = 0; n < assns.length; n++) {
					if (assns[n] == null) {
						continue;
					}
					element = list.get(i++); // assumes front-to-back order is
												// used
					element.setStartObject(assns[n]);
					if (element.getType() == 32) {
						element.setValue(makeQualifiedName(assns[n].getToConcept(), element));
						element.setValueId(assns[n].getToConcept().getId());
					} else {
						element.setValue(makeQualifiedName(assns[n].getFromConcept(), element));
						element.setValueId(assns[n].getFromConcept().getId());
					}

					// now set up any qualifiers
					errs += loadQualifiers(list.get(i - 1).getSubelements(), assns[n]);
				}
				i--;
				break;

			case 1024: // defining roles
				if (con instanceof OntylogConcept) {
					DTSRole[] roles = ((OntylogConcept) con).getFetchedDefiningRoles();
					Arrays.sort(roles, roleComparator);
					for (n = 0, cnt = 0; n < roles.length; n++) {
						// Grouped roles load through role group elements.
						if (!roles[n].getRoleType().equals(element.getTypeObject()) || roles[n].getGroupNum() != 0) {
							roles[n] = null;
							cnt++;
						}
					}
					if (cnt == roles.length) {
						break;
					}

					// might need to expand subelement list
					expandElementList(list, i, roles.length - cnt);

					for (n = 0; n < roles.length; n++) {
						if (roles[n] == null) {
							continue;
						}
						element = list.get(i++); // assumes front-to-back order
													// is used
						element.setStartObject(roles[n]);
						element.setValue(makeQualifiedName(roles[n].getValueConcept(), element));
						element.setValueId(roles[n].getValueConcept().getId());

						// now set up any qualifiers
						errs += loadRoleQualifier(list.get(i - 1).getSubelements(), roles[n]);
					}
					i--;
				} else {
					// error condition ??
					element.setValue("");
				}
				break;

			case 2048: // defining concepts
				if (con instanceof OntylogConcept) {
					OntylogConcept[] cons = ((OntylogConcept) con).getFetchedDefiningConcepts();
					// Defining concepts are not filtered by type; every one of them is spread over
					// this row set.
					if (cons.length == 0) {
						break;
					}
					Arrays.sort(cons, defconComparator);

					// might need to expand subelement list
					expandElementList(list, i, cons.length);

					for (n = 0; n < cons.length; n++) {
						element = list.get(i++); // assumes front-to-back order
													// is used
						element.setStartObject(cons[n]);
						element.setValue(makeQualifiedName(cons[n], element));
						element.setValueId(cons[n].getId());
					}
					i--;
				} else {
					// error condition
					element.setValue("");
				}
				break;

			case 4096: // primitive flag
				if (con instanceof OntylogConcept) {
					// The flag is shown as one of two form values, PRIMITIVE when the fetched flag
					// is true and DEFINED otherwise.
					element.setValue(((OntylogConcept) con).getFetchedPrimitive() ? AttributeObject.PRIMITIVE
							: AttributeObject.DEFINED);
				} else {
					// error condition
					element.setValue("");
				}
				break;

			case 8192: // kind
				if (con instanceof OntylogConcept) {
					element.setValue(((OntylogConcept) con).getFetchedKind().getName());
				} else {
					// error condition
					element.setValue("");
				}
				break;

			case 32768: // role groups
				if (con instanceof OntylogConcept) {
					// Only groups whose roles match the template's subelement types, in order, are
					// loaded into this row set; the rest are left out.
					RoleGroup[] groups = ((OntylogConcept) con).getDefiningRoleGroups();
					Arrays.sort(groups, groupComparator);
					for (n = 0, cnt = 0; n < groups.length; n++) {
						if (!hasGroupSignature(groups[n], element)) {
							groups[n] = null;
							cnt++;
						}
					}
					if (cnt == groups.length) {
						break;
					}

					// might need to expand subelement list
					expandElementList(list, i, groups.length - cnt);

					for (n = 0; n < groups.length; n++) {
						if (groups[n] == null) {
							continue;
						}
						element = list.get(i++); // assumes front-to-back order
													// is used
						element.setStartObject(groups[n]);
						// Group rows carry a fixed label; their content lives in the subelement
						// rows filled by loadRoles.
						element.setValue("Role Group");

						// now set up any roles
						// TODO match work to deeper level qualifiers
						errs += loadRoles(list.get(i - 1).getSubelements(), groups[n]);
					}
					i--;
				} else {
					// error condition
					element.setValue("Role Group");
				}
				break;

			default: // error condition ?!
				break;
			}
		}
		return errs;
	}

	/**
	 * A group matches when it has as many roles as the row has subelements and the role at each
	 * position has the type object of the subelement at that position; two roles of types A, B
	 * match subelements A, B but not B, A.
	 */
	private static boolean hasGroupSignature(RoleGroup group, FormElement element) {
		if (group.getNumberOfRoles() != element.getSubelements().size()) {
			return false;
		}
		ArrayList<FormElement> subs = element.getSubelements();
		Vector roles = group.unGroup();
		for (int i = 0; i < roles.size(); i++) {
			if (!((DTSRole) roles.get(i)).getRoleType().equals(subs.get(i).getTypeObject())) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Fills subelement i with the group's role i, in unGroup order; hasGroupSignature has already
	 * checked that the counts and types line up.
	 */
	private static String loadRoles(ArrayList<FormElement> roleList, RoleGroup group) {
		String errs = "";
		FormElement element;
		Vector roles = group.unGroup();
		for (int i = 0; i < roles.size(); i++) {
			element = roleList.get(i); // assumes front-to-back order is used
			element.setStartObject((DTSRole) roles.get(i));
			element.setValue(makeQualifiedName(((DTSRole) roles.get(i)).getValueConcept(), element));
			element.setValueId(((DTSRole) roles.get(i)).getValueConcept().getId());

			// now set up any qualifiers
			errs += loadRoleQualifier(roleList.get(i).getSubelements(), (DTSRole) roles.get(i));
		}
		return errs;
	}

	/**
	 * Only the first qualifier row is used, and it shows the role modifier; a row list without
	 * subelements gives no message.
	 */
	private static String loadRoleQualifier(ArrayList<FormElement> qualList, DTSRole role) {
		String err = "", mod = role.getRoleModifier().getName();
		FormElement element;
		if (qualList.size() == 0) {
			return "";
		}

		element = qualList.get(0);
		element.setValue(mod);
		// The component is enabled so the loaded modifier can be edited.
		element.getField().getComponent().setEnabled(true);

		// A modifier the widget would not take is reported as a single newline-prefixed message.
		if (!element.getValue().equals(mod)) {
			err = "Improper value '" + mod + "' for '" + element.getName() + "'.";
			System.out.println("TemplateConcept:" + err);
			return "\n" + err;
		}
		return "";
	}

	/**
	 * Spreads the object's qualifiers over the qualifier rows by type, with the same sort, filter,
	 * expand and fill steps loadConcept uses; it returns at once when there are no qualifier rows
	 * or no qualifiers.
	 */
	private static String loadQualifiers(ArrayList<FormElement> qualList, com.eltelor.dts.client.attribute.QualifiedObject qobj) {
		String err, errs = "";
		FormElement element;
		DTSQualifier[] quals;
		quals = qobj.getFetchedQualifiers();
		if ((qualList.size() == 0) || (quals.length == 0)) {
			return "";
		}

		int i, n, cnt;
		// qualList.size() is read on each pass, so rows added by expandElementList are covered,
		// and the i-- after filling moves past the rows just filled.
		for (i = 0; i < qualList.size(); i++) {
			QualifierType qtype = (QualifierType) qualList.get(i).getTypeObject();

			// prepare quals to distribute values of qtype over subelement list
			quals = qobj.getFetchedQualifiers();
			Arrays.sort(quals, qualComparator);
			for (n = 0, cnt = 0; n < quals.length; n++) {
				if (!quals[n].getQualifierType().equals(qtype)) {
					quals[n] = null;
					cnt++;
				}
			}
			if (cnt == quals.length) {
				// A qualifier row with no values of its type is left as it is.
				continue;
			}

			// might need to expand subelement list
			expandElementList(qualList, i, quals.length - cnt);

			for (n = 0; n < quals.length; n++) {
				if (quals[n] == null) {
					continue;
				}
				element = qualList.get(i++); // assumes front-to-back order

				// set error flag if illegal value
				// following statement may replace error value with
				// legal default value
				element.setValue(quals[n].getValue());
				// Enabled so the loaded qualifier value can be edited.
				element.getField().getComponent().setEnabled(true);

				if (!element.getValue().equals(quals[n].getValue())) {
					err = "Improper value '" + quals[n].getValue() + "' for '" + element.getName() + "'.";
					errs += "\n" + err;
					System.out.println("TemplateConcept:" + err);
				}
			}
			i--;
		}

		return errs;
	}

	/**
	 * Make element list contain enough FormElements to contain count of values.
	 */
	private static void expandElementList(ArrayList<FormElement> list, int idx, int cnt) {
		int i;
		if (cnt < 2) {
			return; // extra FormElements not required
		}

		FormElement element = list.get(idx);
		String name = element.getName();

		for (i = idx + 1; (i < list.size()) && name.equals(list.get(i).getName()); i++) {
			// spin to last one of this type
		}

		// duplicate temp placeholders of remaining count of values
		for (; i < (idx + cnt); i++) {
			list.add(i, new FormElement(list.get(i - 1))); // copy FormElement
															// placeholder
		}
	}

	/**
	 * Refresh element 0 with current concept object stored in DTS.
	 */
	private static void reloadConceptObject(ArrayList<FormElement> list, int cid) {
		// Row 0's value is the concept name as shown on the form, which after a rename is the new
		// name.
		FormElement element = list.get(0);
		try {
			// A renamed concept is found again by the old start object's id. On any failure the
			// start object is set to null, so a later save treats element 0 as a new concept.
			DTSConcept con = DTSAppManager.getQuery().getThesaurusQuery()
					.findConceptByName(element.getValue(), cid, ALL_ATTRIBUTES);
			if (con == null && element.getStartObject() != null)
				con = DTSAppManager.getQuery().getThesaurusQuery()
						.findConceptById(((DTSConcept) element.getStartObject()).getId(), cid, ALL_ATTRIBUTES);
			element.setStartObject(con);
		} catch (Exception e) {
			System.out.println("TemplateEditor.error loading concept '" + element.getValue() + "'");
			e.printStackTrace();
			element.setStartObject(null); // clear out the startObject
		}
	}

	/**
	 * Build concept object from FormElement list.
	 */
	private static DTSConcept buildNewConcept(ArrayList<FormElement> list, int cid) throws Exception {
		FormElement element;
		int id, i = 1;
		DTSObject object;
		// Decides whether an OntylogConcept is built; role, defining concept and primitive rows
		// cast the concept to that type.
		boolean ontylog = TemplateKBUtils.isExtensionNamespace(cid) || TemplateKBUtils.isOntylogNamespace(cid);

		element = list.get(0);
		// The name always comes from the form, while id and code below come from the stored
		// concept when one exists.
		String conname = (String) element.getValue();
		if ((element.getStartObject() != null)) {
			DTSConcept con = (DTSConcept) element.getStartObject();
			if (ontylog) {
				object = new OntylogConcept(conname, con.getId(), con.getCode(), cid);
				((OntylogConcept) object).setFetchedPrimitive(true);
			} else {
				object = new DTSConcept(conname, con.getId(), con.getCode(), cid);
			}

			// With code and id rows at positions 1 and 2, attribute building starts at row 3 so
			// those rows are not read as attributes.
			if (hasCodeAndId(list)) {
				i += 2; // bump index over this Extra attributes
			}
		} else {
			if (hasCodeAndId(list)) {
				try {
					// A new concept with code and id rows takes its id from row 2 and its code
					// from row 1; an id such as "12a" fails parsing and aborts with a message.
					id = Integer.parseInt((String) list.get(2).getValue());
				} catch (NumberFormatException nfe) {
					throw new Exception("Concept Id must be an integer.");
				}
				if (ontylog) {
					object = new OntylogConcept(conname, id, (String) list.get(1).getValue(), cid);
				} else {
					object = new DTSConcept(conname, id, (String) list.get(1).getValue(), cid);
				}
				i += 2; // bump index over this Extra attributes

			} else { // no Id or code, let PKey generator handle it
				if (ontylog) {
					object = new OntylogConcept(conname, -1, null, cid);
				} else {
					object = new DTSConcept(conname, cid);
				}
			}
		}

		// done with details, build up attributes from elements
		for (; i < list.size(); i++) {
			element = list.get(i);
			// Clearing every row here means a row left blank or failing to resolve reaches
			// saveConcept with no new object, which deletes its start object.
			element.setNewObject(null); // wipe out any previous value
			if (element.getValue().equals("")) {
				continue;
			}

			// Row types without a case here add nothing to the built concept.
			switch (element.getType()) {
			case 8: // synonym
				addSynonym((DTSConcept) object, element);
				break;

			case 16: // property
				addProperty((DTSConcept) object, element);
				break;

			case 32: // association
			case 64: // inverse association
				addAssociation((DTSConcept) object, element);
				break;

			case 1024: // defining role
				addDefiningRole((DTSConcept) object, element);
				break;

			case 2048: // defining concept
				addDefiningConcept((DTSConcept) object, element);
				break;

			case 4096: // primitive flag
				addPrimitive((DTSConcept) object, element);
				break;
			}
		}

		if (debug) {
			dumpConcept((DTSConcept) object);
		}

		return (DTSConcept) object;
	}

	/**
	 * Debug print of the synonyms, properties and both directions of associations on a concept.
	 */
	private static void dumpConcept(DTSConcept con) {
		System.out.println("Concept: " + con.getName() + " <" + con.getCode() + "," + con.getId() + ">");
		Synonym[] syns = con.getFetchedSynonyms();
		for (Synonym syn : syns) {
			dumpSynonym(syn);
		}

		DTSProperty[] props = con.getFetchedProperties();
		for (DTSProperty prop : props) {
			dumpProperty(prop);
		}
		ConceptAssociation[] assns = con.getFetchedConceptAssociations();
		for (ConceptAssociation assn : assns) {
			dumpConceptAssociation(assn);
		}
		assns = con.getFetchedInverseConceptAssociations();
		for (ConceptAssociation assn : assns) {
			dumpInverseConceptAssociation(assn);
		}
	}

	private static void dumpSynonym(Synonym syn) {
		System.out.println("  Synonym: " + syn.getAssociationType().getName() + "=" + syn.getTerm().getName());
	}

	private static void dumpProperty(DTSProperty prop) {
		System.out.println("  Property: " + prop.getPropertyType().getName() + "=" + prop.getValue());
	}

	private static void dumpConceptAssociation(ConceptAssociation assn) {
		System.out.println("  Association: " + assn.getAssociationType().getName() + "=" + assn.getToConcept().getName());
	}

	private static void dumpInverseConceptAssociation(ConceptAssociation assn) {
		System.out
				.println("  Inv. Association: " + assn.getAssociationType().getName() + "=" + assn.getFromConcept().getName());
	}

	/**
	 * Requires an OntylogConcept; any value other than PRIMITIVE marks the concept as not
	 * primitive.
	 */
	private static void addPrimitive(DTSConcept con, FormElement element) {
		((OntylogConcept) con).setFetchedPrimitive(element.getValue().equals(AttributeObject.PRIMITIVE));
	}

	/**
	 * When the value does not resolve to a concept, the row keeps no new object and only a message
	 * is printed.
	 */
	private static void addDefiningConcept(DTSConcept con, FormElement element) {
		OntylogConcept xCon = (OntylogConcept) getConceptForValue(element.getValue(), element);
		if (xCon != null) {
			element.setNewObject(xCon);
			((OntylogConcept) con).addDefiningConcept(xCon);
		} else {
			System.out.println("TemplateConcept: Null concept: '" + element.getValue() + "'");
		}
	}

	/**
	 * The modifier comes from the first qualifier row; with no such row, or a name toConstant does
	 * not recognise, it falls back to SOME. Group number 0 makes the role ungrouped, the same
	 * roles loadConcept reads back for this row type.
	 */
	private static void addDefiningRole(DTSConcept con, FormElement element) {
		DTSRoleType rtype = (DTSRoleType) element.getTypeObject();
		OntylogConcept xCon = (OntylogConcept) getConceptForValue(element.getValue(), element);
		if (xCon != null) {
			ArrayList<FormElement> qualifiers = element.getSubelements();
			String val;
			if (qualifiers.size() > 0) {
				val = qualifiers.get(0).getValue();
			} else {
				val = RoleModifier.SOME.getName();
			}
			RoleModifier mod = RoleModifier.toConstant(val);
			if (mod == null) {
				mod = RoleModifier.SOME;
			}

			DTSRole role = new DTSRole(rtype, xCon, mod, 0);
			element.setNewObject(role);
			((OntylogConcept) con).addDefiningRole(role);
		} else {
			System.out.println("TemplateConcept: Null concept: '" + element.getValue() + "'");
		}
	}

	private static void addSynonym(DTSConcept con, FormElement element) {
		try {
			AssociationType stype = (AssociationType) element.getTypeObject();
			// If no term matches the value, a new term is added to the knowledge base in the
			// concept's namespace while the concept is still being built. An exception is logged;
			// for an existing synonym it aborts the save, otherwise newObject stays null.
			Term term = getTermForValue(element.getValue(), element);
			if (term == null) {
				term = new Term(element.getValue(), con.getNamespaceId());
				term = DTSAppManager.getQuery().getTermQuery().addTerm(term);
			}
			Synonym syn = new Synonym(con, stype, term, element.isPreferred());
			element.setNewObject(syn);
			con.addSynonym(syn);
		} catch (Exception e) {
			System.out.println("TemplateEditor.Error creating synonym '" + element.getValue() + "'");
			e.printStackTrace();
			if (element.getStartObject() != null)
				throw new RuntimeException("Error creating synonym '" + element.getValue() + "': " + e.getMessage(), e);
		}
	}

	/**
	 * updateValue may convert the form value, and the conversion is printed; stored qualifiers are
	 * copied only when the stored value equals the converted one, then the form's qualifier rows
	 * are added.
	 */
	private static void addProperty(DTSConcept con, FormElement element) {
		DTSPropertyType ptype = (DTSPropertyType) element.getTypeObject();
		String value = TemplateKBUtils.updateValue(element.getValue());
		if (!value.equals(element.getValue())) {
			System.out.println("TemplateConcept.converted value='" + value + "'");
		}
		DTSProperty prop = new DTSProperty(ptype, value);
		if ((element.getStartObject() != null) && ((DTSProperty) element.getStartObject()).getValue().equals(value)) {
			copyExistingQualifiers(prop, element);
		}
		ArrayList<FormElement> qualifiers = element.getSubelements();
		for (int i = 0; i < qualifiers.size(); i++) {
			addPropertyQualifier(prop, qualifiers.get(i));
		}
		element.setNewObject(prop);
		con.addProperty(prop);
	}

	/**
	 * The row's start object must be a qualified object; it supplies the stored qualifiers.
	 */
	private static void copyExistingQualifiers(com.eltelor.dts.client.attribute.QualifiedObject qobj,
			FormElement element) {
		DTSQualifier[] oldQuals = ((com.eltelor.dts.client.attribute.QualifiedObject) element.getStartObject())
				.getFetchedQualifiers();

		// check for old qualifier
		// if found see if it is also in new element qualifiers
		// if not found add to qualifiers of new instance
		ArrayList<FormElement> qualifiers = element.getSubelements();
		int i, j;
		// Old qualifiers whose type has no subelement on the form are copied onto the new object,
		// once, so qualifier types the template does not show survive an update.
		for (i = 0; i < oldQuals.length; i++) {
			// For stored qualifiers of types A and B, with a form subelement of type A only, the
			// loop breaks for A and reaches the end for B, so only B is copied.
			for (j = 0; j < qualifiers.size(); j++) {
				if (oldQuals[i].getQualifierType().equals(qualifiers.get(j).getAttribute().getTypeObject())) {
					break;
				}
			}
			if (j == qualifiers.size() && !qobj.containsQualifier(oldQuals[i])) {
				qobj.addQualifier(oldQuals[i]);
			}
		}
	}

	/**
	 * Blank qualifier rows, after conversion by updateValue, add nothing.
	 */
	private static void addPropertyQualifier(DTSProperty prop, FormElement element) {
		String value = TemplateKBUtils.updateValue(element.getValue());
		if (value.equals("")) {
			return;
		}
		DTSQualifier qual = new DTSQualifier((QualifierType) element.getTypeObject(), value);
		prop.addQualifier(qual);
	}

	/**
	 * Forward rows (32) build an association from this concept to the resolved one, inverse rows
	 * the reverse. Stored qualifiers are copied only when the other end's name is unchanged; an
	 * unresolved value leaves the row without a new object.
	 */
	private static void addAssociation(DTSConcept con, FormElement element) {
		ConceptAssociation assn;
		AssociationType atype = (AssociationType) element.getTypeObject();
		DTSConcept xCon = (DTSConcept) getConceptForValue(element.getValue(), element);
		if (xCon != null) {
			if ((element.getType() == 32)) {
				assn = new ConceptAssociation(con, atype, xCon);
				if ((element.getStartObject() != null)
						&& ((ConceptAssociation) element.getStartObject()).getToConcept().getName().equals(xCon.getName())) {
					copyExistingQualifiers(assn, element);
				}
			} else {
				assn = new ConceptAssociation(xCon, atype, con);
				if ((element.getStartObject() != null)
						&& ((ConceptAssociation) element.getStartObject()).getFromConcept().getName().equals(xCon.getName())) {
					copyExistingQualifiers(assn, element);
				}
			}

			ArrayList<FormElement> qualifiers = element.getSubelements();
			for (int i = 0; i < qualifiers.size(); i++) {
				addAssociationQualifier(assn, qualifiers.get(i));
			}
			element.setNewObject(assn);
			con.addConceptAssociation(assn);
		} else {
			System.out.println("TemplateConcept: Null concept: '" + element.getValue() + "'");
		}
	}

	/**
	 * Blank qualifier rows, after conversion by updateValue, add nothing.
	 */
	private static void addAssociationQualifier(ConceptAssociation assn, FormElement element) {
		String value = TemplateKBUtils.updateValue(element.getValue());
		if (value.equals("")) {
			return;
		}
		DTSQualifier qual = new DTSQualifier((QualifierType) element.getTypeObject(), value);
		assn.addQualifier(qual);
	}

	/**
	 * Code and id rows are recognised only by row 1 being named "Concept Code"; row 2 is then
	 * taken as the id row.
	 */
	private static boolean hasCodeAndId(ArrayList<FormElement> list) {
		if (list.size() < 2) {
			return false;
		}
		return (list.get(1).getName().equals("Concept Code"));
	}

	/**
	 * A value without a trailing "]" gets the row's concept namespace appended in brackets, the
	 * same form makeQualifiedName produces, so "Foo" in namespace X is looked up as "Foo[X]".
	 */
	private static DTSConcept getConceptForValue(String conname, FormElement element) {
		if (!conname.endsWith("]")) {
			conname += "[" + element.getConceptNamespace() + "]";
		}
		return (DTSConcept) QualifiedObject.getObjectForName(conname, 1);
	}

	/**
	 * Names get the same namespace suffix as concepts. When the term found has a different id from
	 * the one the row was loaded with, the term is fetched again by name, the row's id and the
	 * term's namespace, and the log says whether the ids then agree.
	 */
	private static Term getTermForValue(String vname, FormElement element) {
		if (!vname.endsWith("]")) {
			vname += "[" + element.getConceptNamespace() + "]";
		}
		Term term = (Term) QualifiedObject.getObjectForName(vname, 2);
		if ((term != null) && (term.getId() != element.getValueId())) {
			System.out.println("TemplateConcept.id mismatch id=" + term.getId() + " element Id=" + element.getValueId());
			term = TemplateTerm.getTerm(term.getName(), element.getValueId(), term.getNamespaceId());
			if (term.getId() == element.getValueId()) {
				System.out.println("TemplateConcept.id mismatch resolved");
			}
		}
		return term;
	}

	/**
	 * A namespace id of -1 gives false; otherwise a namespace with a linked namespace id of 0 or
	 * more counts as an extension. Lookup errors are printed and also give false.
	 */
	private static boolean isExtensionNamespace(int namespaceId) {
		try {
			if (namespaceId == -1) {
				return false;
			}
			Namespace space = DTSAppManager.getQuery().getNamespaceQuery().findNamespaceById(namespaceId);
			if (space.getLinkedNamespaceId() >= 0) {
				return true;
			}
			return false;
		} catch (Exception e) {
			System.out.println("TemplatePanel.error testing Namespace ID " + namespaceId);
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Objects in the row's concept namespace show their bare name; others get their namespace name
	 * in brackets, such as "Foo[Other]", which getConceptForValue and getTermForValue accept
	 * unchanged.
	 */
	private static String makeQualifiedName(DTSObject obj, FormElement element) {
		int namespaceId = TemplateKBUtils.getNamespaceId(element.getConceptNamespace());
		if (obj.getNamespaceId() == namespaceId) {
			return obj.getName();
		}
		return obj.getName() + "[" + TemplateKBUtils.getNamespaceName(obj.getNamespaceId()) + "]";
	}

}
