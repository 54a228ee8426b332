/*
 * Collects every ancestor of a concept along a named axis, with the axis resolved separately for
 * each namespace. extractConcepts resolves the axis through resetExtractor. That method picks a
 * built-in Ontylog ancestor extractor when the axis is not found, or otherwise a role or
 * association extractor plus a matching attribute descriptor, and caches both per namespace. With
 * a descriptor, getAncestors walks parent links recursively into a set; without one, the built-in
 * extractor answers in a single call. The extractor and casd fields hold the state for the last
 * namespace seen, and getAncestors reads them.
 */
package com.eltelor.modules.dts.editor.tql.extractors;

import com.eltelor.dts.client.association.AssociationType;
import com.eltelor.dts.client.attribute.DTSRoleType;
import com.eltelor.dts.client.concept.ConceptAttributeSetDescriptor;
import com.eltelor.dts.client.concept.DTSConcept;
import com.eltelor.modules.dts.editor.tql.TQL;
import com.eltelor.modules.dts.editor.tql.beans.ConceptContext;
import com.eltelor.modules.dts.editor.tql.beans.QualifiedObject;

import java.util.HashMap;
import java.util.HashSet;

public class AncestorExtractor extends ValueAdapter {
		/**
		 * When true the start concept is included in the result; it is also passed to the built-in
		 * extractor.
		 */
		private boolean isPlus;
		private String axisName;
        private ValueExtractor extractor;
        /**
         * Holds per-namespace results of resetExtractor, nulls included, so a namespace whose
         * resolution threw is not resolved again.
         */
        private HashMap<Integer,ValueExtractor> extractorCache;
        private HashMap<Integer, ConceptAttributeSetDescriptor> casdCache;
        /**
         * Descriptor given by the caller; it is cloned and extended with the axis type for each
         * role or association axis.
         */
        private ConceptAttributeSetDescriptor basecasd;
        /**
         * Descriptor for the current namespace; null means the built-in extractor is in use and no
         * walk happens.
         */
        private ConceptAttributeSetDescriptor casd;

		public AncestorExtractor( String name, ConceptAttributeSetDescriptor asd, boolean plus ) {
				axisName = name;
                basecasd = asd;
				isPlus = plus;
                extractor = null;
                extractorCache = new HashMap<Integer,ValueExtractor>();
                casdCache = new HashMap<Integer, ConceptAttributeSetDescriptor>();
		} 

		public DTSConcept[] extractConcepts(ConceptContext cctx ) {
			// While the query iterates over this attribute, the current item is the answer, so
			// only that one concept is returned.
			if (
				   cctx.isIteratingAttribute( null, "Ancestor" )
				|| cctx.isIteratingAttribute( null, "Ancestor_Plus" )
			) {
				return new DTSConcept[]{(DTSConcept)cctx.getIteratingValue()};
			}
            // Axis resolution runs only when the namespace differs from the previous call; for
            // example, two concepts in a row from namespace 3 reuse the same extractor and casd.
            int nsid = cctx.getConcept().getNamespaceId();
            if( nsid != attrNSId ) {
                if( !extractorCache.containsKey(nsid) ) {
                    // On a cache miss resetExtractor sets casd as a side effect, so only the hit
                    // branch has to reload it.
                    extractor = resetExtractor(nsid);
                } else {
                    extractor = extractorCache.get(nsid);
                    casd = casdCache.get(nsid);
                }
                attrNSId = nsid;
            }
            // A null extractor means resolution threw for this namespace, so there are no
            // ancestors.
            if(extractor==null) {
                return new DTSConcept[0];
            } else if( casd==null ) {
                return extractor.extractConcepts(cctx);
            }
			HashSet<DTSConcept> set = new HashSet<DTSConcept>();
			DTSConcept con = cctx.getConcept();
			// The start concept is filled with casd's attributes before the walk, and each level
			// of parents is filled the same way inside getAncestors.
			getAncestors(
				fillConceptWithAttributes(con, casd),
				set
			);
			// Added after the walk; if a cycle already put the start concept in the set, the set
			// keeps a single copy.
			if (isPlus) {
				set.add(con);
			}
			return set.toArray(new DTSConcept[0]);
		}
		public Object[] extractObjects(
			ConceptContext cctx
		) {
			if (
				   cctx.isIteratingAttribute( null, "Ancestor" )
				|| cctx.isIteratingAttribute( null, "Ancestor_Plus" )
			) {
				return new DTSConcept[]{(DTSConcept)cctx.getIteratingValue()};
			}
			return extractConcepts(cctx);
		}
        /**
         * Expects concepts and maps each one to its name, keeping order and length.
         */
        public String[] extractValues( Object[] objs ) {
            String[] result = new String[objs.length];
            for( int i=0; i<objs.length; i++ )
                result[i] = ((DTSConcept)objs[i]).getName();
            return result;
        }
		/**
		 * Walks depth first. A parent already in the set is not walked again. Parents are added
		 * before their own ancestors are walked.
		 */
		private void getAncestors(
			DTSConcept con,
			HashSet<DTSConcept> set
		) {
			DTSConcept[] parents =	extractor.extractConcepts(
				new ConceptContext(
					con
				)
			);
            // Each parent gets casd's attributes before it becomes the start of the next extractor
            // call.
            parents =  fillConceptsWithAttributes(parents,casd); 
			for (DTSConcept parent : parents ) {
				// add returns false for a concept already seen, which ends cycles and stops shared
				// ancestors from being walked twice.
				if (!set.add(parent)) {
					continue;
				}
				getAncestors(
					parent,
					set
				);
			}
		}
        /**
         * Builds the axis extractor for namespace id and stores it and its descriptor in both
         * caches. It also leaves them in the extractor and casd fields.
         */
        private ValueExtractor resetExtractor( int id ) {
            try {
                QualifiedObject axisObj = TQL.getAxisObject(axisName,id);
                if (axisObj==null) {
                    // Axis name unknown in this namespace: fall back to the built-in ancestor
                    // logic, which needs no descriptor.
                    extractor = new OntylogAncestorExtractor(isPlus);
                    casd = null;
                } else if (axisObj.getObject() instanceof DTSRoleType) {
                    // Passes the negation of the axis's inverse flag, the reverse of what
                    // ChildExtractor passes, and the descriptor gets the role in the opposite
                    // direction, so the walk runs the other way along the axis.
                    extractor = new RoleExtractor(
                        (DTSRoleType)axisObj.getObject(), !axisObj.isInverse(), false
                    );
                    casd = (ConceptAttributeSetDescriptor)basecasd.clone();
                    if( axisObj.isInverse() )
                        casd.addRoleType((DTSRoleType)axisObj.getObject());
                    else
                        casd.addInverseRoleType((DTSRoleType)axisObj.getObject());
                } else {
                    extractor = new AssociationExtractor(
                        (AssociationType)axisObj.getObject(), !axisObj.isInverse()
                    );
                    casd = (ConceptAttributeSetDescriptor)basecasd.clone();
                    if( axisObj.isInverse() )
                        casd.addConceptAssociationType((AssociationType)axisObj.getObject());
                    else
                        casd.addInverseConceptAssociationType((AssociationType)axisObj.getObject());
                }
            } catch( Exception e ) {
                // Any failure caches null, so later calls in this namespace return no concepts
                // without retrying.
                extractor = null;
                casd = null;
            }
            extractorCache.put(id,extractor);
            casdCache.put(id,casd);
            return extractor;
        }
}
