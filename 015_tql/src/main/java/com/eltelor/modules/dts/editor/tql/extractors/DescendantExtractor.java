/*
 * Collects every descendant of a concept along a named axis, resolved per namespace. When the axis
 * is unknown in a namespace, resetExtractor falls back to a built-in Ontylog descendant extractor,
 * which answers in one call. Otherwise it builds a role or association extractor plus an attribute
 * descriptor extended with the axis type, and getDescendants walks children recursively into a
 * set. Both are cached per namespace and held in the extractor and casd fields, which
 * getDescendants reads, so extractConcepts sets them before the walk.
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

public class DescendantExtractor extends ValueAdapter {
        /**
         * When true the start concept is included in the result; it is also passed to the built-in
         * extractor.
         */
        private boolean isPlus;
        private String axisName;
        private ValueExtractor extractor;
        private HashMap<Integer,ValueExtractor> extractorCache;
        private HashMap<Integer, ConceptAttributeSetDescriptor> casdCache;
        private ConceptAttributeSetDescriptor basecasd;
        /**
         * Null while the built-in extractor is in use, which skips the recursive walk.
         */
        private ConceptAttributeSetDescriptor casd;

		public DescendantExtractor( String name, ConceptAttributeSetDescriptor asd, boolean plus) {
		    axisName = name;
            basecasd = asd;
            isPlus = plus;
            extractor = null;
            extractorCache = new HashMap<Integer,ValueExtractor>();
			casdCache = new HashMap<Integer, ConceptAttributeSetDescriptor>();
		}
	
		public DTSConcept[] extractConcepts(
			ConceptContext cctx
		) {
			// While iterating over the Descendant attribute, only the current concept is returned.
			if (
				cctx.isIteratingAttribute( null, "Descendant" )
			) {
				return new DTSConcept[]{(DTSConcept)cctx.getIteratingValue()};
			}
            int nsid = cctx.getConcept().getNamespaceId();
            // Resolution runs only on a namespace change; a cache hit reloads both extractor and
            // casd, while on a miss resetExtractor sets casd itself.
            if( nsid != attrNSId ) {
                if( !extractorCache.containsKey(nsid) ) {
                    extractor = resetExtractor(nsid);
                } else {
                    extractor = extractorCache.get(nsid);
					casd = casdCache.get(nsid);
                }
                attrNSId = nsid;
            }
            // A null extractor means resolution threw for this namespace, so there are no
            // descendants.
            if(extractor==null) {
                return new DTSConcept[0];
            } else if( casd==null ) {
                return extractor.extractConcepts(cctx);
            }
			HashSet<DTSConcept> set = new HashSet<DTSConcept>();
			DTSConcept con = cctx.getConcept();
			getDescendants(
				fillConceptWithAttributes(con, casd),
				set
			);
			// Added after the walk; if a cycle already reached the start concept, the set keeps a
			// single copy.
			if (isPlus) {
				set.add(con);
			}
			return set.toArray(new DTSConcept[0]);
		}
		public Object[] extractObjects(
			ConceptContext cctx
		) {
			if (
				cctx.isIteratingAttribute( null, "Descendant" )
			) {
				return new DTSConcept[]{(DTSConcept)cctx.getIteratingValue()};
			}
			return extractConcepts(cctx);
		}
        public String[] extractValues( Object[] objs ) {
            String[] result = new String[objs.length];
            for( int i=0; i<objs.length; i++ )
                result[i] = ((DTSConcept)objs[i]).getName();
            return result;
        }
		/**
		 * Depth first. A child already in the set is not walked again. Children are added
		 * before their own descendants are collected.
		 */
		private void getDescendants(
			DTSConcept con,
			HashSet<DTSConcept> set
		) {
			DTSConcept[] kids = extractor.extractConcepts(
				new ConceptContext(
					con
				)
			);
			// Each child gets casd's attributes before it is passed to the next extractor call.
			kids = fillConceptsWithAttributes(kids,casd);
			for (DTSConcept kid : kids ) {
				// Concepts already in the set are skipped, which ends cycles and avoids walking
				// shared descendants twice.
				if (!set.add(kid)) {
					continue;
				}
				getDescendants(
					kid,
					set
				);
			}
        }
        /**
         * Resolves the axis for namespace id, then stores the extractor and descriptor in both
         * caches and in the fields.
         */
        private ValueExtractor resetExtractor( int id ) {
            try {
                QualifiedObject axisObj = TQL.getAxisObject(axisName,id);
                if (axisObj==null) {
                    extractor = new OntylogDescendantExtractor(isPlus);
                    casd = null;
                } else if (axisObj.getObject() instanceof DTSRoleType) {
                    // The axis's inverse flag is passed unchanged, the opposite of
                    // AncestorExtractor, and the descriptor gets the role in the same direction.
                    extractor = new RoleExtractor(
                        (DTSRoleType)axisObj.getObject(), axisObj.isInverse(), false
                    );
					casd = (ConceptAttributeSetDescriptor)basecasd.clone();
					if( axisObj.isInverse() )
						casd.addInverseRoleType((DTSRoleType)axisObj.getObject());
					else
						casd.addRoleType((DTSRoleType)axisObj.getObject());
                } else {
                    extractor = new AssociationExtractor(
                        (AssociationType)axisObj.getObject(), axisObj.isInverse()
                    );
					casd = (ConceptAttributeSetDescriptor)basecasd.clone();
					if( axisObj.isInverse() )
						casd.addInverseConceptAssociationType((AssociationType)axisObj.getObject());
					else
						casd.addConceptAssociationType((AssociationType)axisObj.getObject());
				}
            } catch( Exception e ) {
                // A failure caches nulls, so later calls in this namespace return empty without
                // retrying.
                extractor = null;
				casd = null;
            }
            extractorCache.put(id,extractor);
			casdCache.put(id,casd);
            return extractor;
        }
}
