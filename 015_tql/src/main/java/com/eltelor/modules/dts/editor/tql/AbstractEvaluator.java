/*
 * Filters TQL collections of concepts or terms against parsed selector conditions, fetching
 * whatever attributes each test needs from the DTS query service. The constructor reads the
 * collection's context: effective date, item status, namespace id and namespace type. It copies
 * these into either the concept or the term search options, then converts the raw selectors and
 * resolves any Member_Of contexts. filterConceptValues and filterTermValues take a field condition
 * and either filter directly through an extractor or, for display fields, extract related items,
 * refetch them with the display property and test those. filterConceptContexts and
 * filterTermContexts apply each operator by nulling rejected entries and then compacting the
 * survivors. Hierarchy operators walk parent links along the namespace's axis, or use the Ontylog
 * subconcept query for multi-level checks when there is no axis.
 */
package com.eltelor.modules.dts.editor.tql;

import com.eltelor.beans.dts.plugin.DTSAppManager;
import com.eltelor.dts.client.DTSException;
import com.eltelor.dts.client.DTSQuery;
import com.eltelor.dts.client.association.AssociationType;
import com.eltelor.dts.client.association.ConceptAssociation;
import com.eltelor.dts.client.association.ItemsConnected;
import com.eltelor.dts.client.association.Synonym;
import com.eltelor.dts.client.attribute.DTSPropertyType;
import com.eltelor.dts.client.attribute.DTSRole;
import com.eltelor.dts.client.attribute.DTSRoleType;
import com.eltelor.dts.client.common.DTSObject;
import com.eltelor.dts.client.common.ItemStatus;
import com.eltelor.dts.client.concept.ConceptAttributeSetDescriptor;
import com.eltelor.dts.client.concept.DTSConcept;
import com.eltelor.dts.client.concept.DTSSearchOptions;
import com.eltelor.dts.client.concept.OntylogConcept;
import com.eltelor.dts.client.namespace.Namespace;
import com.eltelor.dts.client.namespace.NamespaceType;
import com.eltelor.dts.client.term.Term;
import com.eltelor.dts.client.term.TermAttributeSetDescriptor;
import com.eltelor.dts.client.term.TermSearchOptions;
import com.eltelor.dts.common.subset.Subset;
import com.eltelor.modules.dts.editor.tql.beans.Collection;
import com.eltelor.modules.dts.editor.tql.beans.ConceptContext;
import com.eltelor.modules.dts.editor.tql.beans.Context;
import com.eltelor.modules.dts.editor.tql.beans.QualifiedObject;
import com.eltelor.modules.dts.editor.tql.beans.Selector;
import com.eltelor.modules.dts.editor.tql.beans.TQLField;
import com.eltelor.modules.dts.editor.tql.beans.TermContext;
import com.eltelor.modules.dts.editor.tql.extractors.ExtractorFactory;
import com.eltelor.modules.dts.editor.tql.extractors.ValueExtractor;
import com.eltelor.modules.dts.editor.tql.parser.TQLKeyword;
import com.eltelor.modules.dts.editor.tql.parser.TQLParseException;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

public abstract class AbstractEvaluator
{
	private static final boolean debug = false;

	/**
	 * Set from DTSAppManager in the constructor; the fill helpers and the Ontylog check get their
	 * class, search and term search queries from it.
	 */
	protected DTSQuery queryManager;

	/**
	 * Concept selection descriptor; its snapshot date is set only for concept collections.
	 * copyCASD starts new descriptors from it, and getAssnCASD returns it unchanged when building
	 * a copy fails.
	 */
	protected ConceptAttributeSetDescriptor selCASD =
		new ConceptAttributeSetDescriptor( "evaluator", 2147483646 );

	/**
	 * Concept search options; the constructor gives them the date, status, content id and selCASD
	 * only when the collection holds concepts.
	 */
	protected DTSSearchOptions sopts = new DTSSearchOptions( 2147483646, 0, null );

	/**
	 * Built on first use by getParentOpts and getChildOpts and reused after that; both stay null
	 * until then.
	 */
	protected DTSSearchOptions parentOpts;
	protected DTSSearchOptions childOpts;


	// Term section
	//
	
	protected TermAttributeSetDescriptor selTASD = new TermAttributeSetDescriptor( "evaluator", 2147483646 );
	/**
	 * Term counterpart of sopts, configured only when the collection does not hold concepts.
	 */
	protected TermSearchOptions topts = new TermSearchOptions( 2147483646, 0, null );

	/**
	 * Holds the converter's output, not the list passed to the constructor; it is assigned only
	 * when that list is non-null.
	 */
	protected List<Selector> selectors;
	/**
	 * Owning TQL instance, used here for logging, abort checks, axis lookup and context
	 * resolution.
	 */
	protected TQL exporter;
	
	/**
	 * Taken from the exporter for namespace contexts and set to an empty string otherwise;
	 * getAxisObj passes it with nsid to TQL.getAxisObject.
	 */
	protected String axisName;
	/**
	 * Cached result of getAxisObj; meaningful only once axisValid is true, and it may legitimately
	 * be null.
	 */
	protected QualifiedObject axisObject;

	protected Collection collection;
	protected boolean isConceptColl;

	/**
	 * -1 when the context is named "All" or is not a namespace context, otherwise the id of the
	 * named namespace; it becomes the content id or namespace id on the search options.
	 */
	protected int nsid;
	/**
	 * Null in the same cases where nsid is -1; getAxisObj treats a null type as having no axis and
	 * skips the lookup.
	 */
	protected NamespaceType type;

	protected ExtractorFactory factory;

	/**
	 * Separate flag so that a null axis result is cached as well; testing axisObject for null
	 * alone would repeat the lookup on every call.
	 */
	private boolean axisValid = false;
	
	
	/**
	 * Order matters here: exporter must be set before any logging, and date and status must be
	 * read before the options are configured. Example: a namespace context named "All" gives nsid
	 * -1 and type null, so getAxisObj later yields null and no axis attribute is added to the
	 * parent or child descriptors.
	 */
	public AbstractEvaluator( TQL parent, List<Selector> selectors, ExtractorFactory factory,
							  Collection coll, boolean isSelector )
		throws Exception
	{
		// set up some things
		//
		
		exporter = parent;
		collection = coll;
		// Chooses which family of options, concept or term, the constructor configures further
		// down.
		isConceptColl = ( coll.getType() == Collection.Type.CONCEPT );
		
		Context ctx = coll.getContext();
		
		// Kept in fields because getParentOpts and getChildOpts read date and status long after
		// construction.
		date = ctx.getEffectiveDate();
		status = coll.getItemStatus();
		
		this.factory = factory;
		
		queryManager = DTSAppManager.getQuery();
		
		// is the collection based on a namespace?
		
		if ( coll.getContext().isNamespaceContext() )
		{
			axisName   = exporter.getAxisName();

			String name = coll.getContext().getName();
		
			// "All" is the context name that selects no single namespace, so the namespace lookup
			// below is skipped.
			if ( name.equals( "All" ) )
			{
				nsid = -1;
				type = null;
			}
			else
			{
				// get namespace info
				//
	
				Namespace space = NamespaceUtility.getInstance().getNamespace( name );
				nsid = space.getId();
				type = space.getNamespaceType();
			}
		}
		else
		{
			axisName   = "";
			nsid = -1;
			type = null;
		}

		// Only the matching option set is dated and filtered; the other keeps the values from its
		// field initializer.
		if ( isConceptColl )
		{
			selCASD.setSnapshotDate( date );
			sopts.setSnapshotDate( date );
			sopts.setStatus( status );
			sopts.setContentId( nsid );
			sopts.setAttributeSetDescriptor( selCASD );
		}
		else
		{
			selTASD.setSnapshotDate( date );
			topts.setSnapshotDate( date );
			topts.setStatus( status );
			topts.setNamespaceId( nsid );
			topts.setAttributeSetDescriptor( selTASD );
		}

		// parse selectors
		
		if ( selectors != null )
		{
			// The log message is written only for a non-empty list, but conversion and resolve
			// still run on an empty one.
			if ( selectors.size() > 0 )
			{
				exporter.log( "Parsing " + ( isSelector ? "selector":"conditional" ) + " expression ...", 1 );
			}
			
			// Any conversion failure is printed and rethrown with a prefixed message, keeping the
			// original exception as its cause.
			try
			{
				TQLSelectorConverter parser = new TQLSelectorConverter( selectors );

				this.selectors = parser.parse();
			}
			catch( Exception e )
			{
				e.printStackTrace();
				throw new Exception( "Error parsing selector expression: " + e.getMessage(), e );
			}

			// Runs on the converted selectors, so it sees the Selector values that parse()
			// produced.
			resolve();
		}

	}


	/**
	 * For each ELEMENT selector whose operator is Member_Of or Not_Member_Of, resolves its Context
	 * value through the exporter before evaluation; every other selector is left untouched. The
	 * Member_Of branches of the filter methods later cast the value to Context and read its kind
	 * and name.
	 */
	public void resolve()
		throws Exception
	{
		for ( Selector sel: selectors )
		{
			if ( sel.getType() == Selector.SelectorType.ELEMENT )
			{
				String op = sel.getOperator();
				if ( op.equals( "Member_Of" ) || op.equals( "Not_Member_Of" ) )
				{
					Context ctx = (Context) sel.getValue();
					ctx.resolveContext( exporter, true );
				}
			}
		}
	}
	
	
	/**
	 * Built once and reused, so the date, status and nsid it copies are those present on the first
	 * call. Its "family" descriptor gets the axis relation in the direction set by
	 * addParentAttribute; with no axis it carries no relation.
	 */
	protected DTSSearchOptions getParentOpts()
		throws Exception
	{
		if ( parentOpts == null )
		{
			parentOpts = new DTSSearchOptions( 2147483646, 0, null );
	
			ConceptAttributeSetDescriptor casd	= new ConceptAttributeSetDescriptor( "family" );
	
			casd.setAttributesLimit( 2147483646 );
	
			addParentAttribute( casd );
	
			parentOpts.setAttributeSetDescriptor( casd );
			parentOpts.setSnapshotDate( date );
			parentOpts.setStatus( status );
			parentOpts.setContentId( nsid );
		}

		return( parentOpts );
	}
	
	
	/**
	 * Same lazy build as getParentOpts, but the "children" descriptor gets the axis relation in
	 * the opposite direction through addChildAttribute.
	 */
	protected DTSSearchOptions getChildOpts()
		throws Exception
	{
		if ( childOpts == null )
		{
			childOpts = new DTSSearchOptions( 2147483646, 0, null );
	
			ConceptAttributeSetDescriptor casd	= new ConceptAttributeSetDescriptor( "children" );
	
			casd.setAttributesLimit( 2147483646 );
	
			addChildAttribute( casd );
	
			childOpts.setAttributeSetDescriptor( casd );
			childOpts.setSnapshotDate( date );
			childOpts.setStatus( status );
			childOpts.setContentId( nsid );
		}

		return( childOpts );
	}

	// lazily resolves the axis object for the collection's namespace

	protected QualifiedObject getAxisObj()
		throws Exception
	{
		// After the first call the cached value is returned even when it is null, so the lookup
		// happens at most once per evaluator.
		if ( axisValid )
		{
			return( axisObject );
		}
		
		// No namespace type means the collection spans no single namespace, so no axis is looked
		// up.
		if ( type == null )
		{
			axisObject = null;
		}
		else
		{
			axisObject = TQL.getAxisObject( axisName, nsid );
		}
		
		axisValid = true;
			
		return( axisObject );
	}

	
	/**
	 * Adds the axis relation in the direction opposite to addChildAttribute: a non-inverse axis
	 * contributes its inverse role or association type, and an inverse axis contributes its
	 * forward type. Axis objects that are neither role types nor association types add nothing.
	 */
	protected void addParentAttribute( ConceptAttributeSetDescriptor casd )
		throws Exception
	{
		QualifiedObject axisObj = getAxisObj();		// this is the preferred axis for this namespace
		
		if ( axisObj == null )
		{
			// Without an axis the descriptor is returned unchanged.
			return;
		}

		DTSObject dtsObj = axisObj.getObject();

		// axis can be role or association

		if( dtsObj instanceof DTSRoleType )
		{
			if ( axisObj.isInverse() )
			{
				casd.addRoleType( (DTSRoleType) dtsObj );
			}
			else
			{
				casd.addInverseRoleType( (DTSRoleType) dtsObj );
			}
		}
		else if ( dtsObj instanceof AssociationType )
		{
			if ( axisObj.isInverse() )
			{
				casd.addConceptAssociationType( (AssociationType) dtsObj );
			}
			else
			{
				casd.addInverseConceptAssociationType( (AssociationType) dtsObj );
			}
		}
	}
	
	
	/**
	 * Mirror of addParentAttribute: a non-inverse axis contributes its forward role or association
	 * type, and an inverse axis contributes the inverse type.
	 */
	protected void addChildAttribute( ConceptAttributeSetDescriptor casd )
		throws Exception
	{
		QualifiedObject axisObj = getAxisObj();		// this is the preferred axis for this namespace
		
		if ( axisObj == null )
		{
			return;
		}

		DTSObject dtsObj = axisObj.getObject();

		// axis can be role or association

		if( dtsObj instanceof DTSRoleType )
		{
			if ( axisObj.isInverse() )
			{
				casd.addInverseRoleType( (DTSRoleType) dtsObj );
			}
			else
			{
				casd.addRoleType( (DTSRoleType) dtsObj );
			}
		}
		else if ( dtsObj instanceof AssociationType )
		{
			if ( axisObj.isInverse() )
			{
				casd.addInverseConceptAssociationType( (AssociationType) dtsObj );
			}
			else
			{
				casd.addConceptAssociationType( (AssociationType) dtsObj );
			}
		}
	}
	
	
	// checks selector for Ancestor and Decendant operations
	
	protected static boolean isDescendantSelector( Selector sel )
	{
		// True when the attribute is Ancestor or Ancestor_Plus, or the operator is Descendant_Of
		// or Descendant_Of_Plus. Example: attribute Parent with operator Child_Of gives false.
		String attr = sel.getElement().getAttribute().getName();
		String op 	= sel.getOperator();

		if ( attr.equals( "Ancestor" ) || attr.equals( "Ancestor_Plus" ) ||
			 op.equals( "Descendant_Of" ) || op.equals( "Descendant_Of_Plus" ) )
		{
			return( true );
		}

		return( false );
	}


	/**
	 * True for any of the six hierarchy attribute names, or for the four positive
	 * Child_Of/Descendant_Of operators. Comparison is exact, so Not_Child_Of and the other negated
	 * forms do not count here.
	 */
	public static boolean isHierarchySelector( Selector sel )
	{
		String attr = sel.getElement().getAttribute().getName();
		String op 	= sel.getOperator();

		if ( isHierarchyName( attr ) ||
			 op.equals( "Child_Of" ) || op.equals( "Child_Of_Plus" ) ||
			 op.equals( "Descendant_Of" ) || op.equals( "Descendant_Of_Plus" ) )
		{
			return( true );
		}

		return( false );
	}


	/**
	 * Exact, case-sensitive match against six fixed attribute names; "parent" in lower case
	 * returns false.
	 */
	private static boolean isHierarchyName( String attr )
	{
		if ( attr.equals( "Parent" ) || attr.equals( "Parent_Plus" ) ||
			 attr.equals( "Child" ) || attr.equals( "Descendant" ) ||
			 attr.equals( "Ancestor" ) || attr.equals( "Ancestor_Plus" ) )
		{
			return( true );
		}
		
		return( false );
	}
	
	
	// get the namespace for a collection
	
	protected String getDefaultNamespace( Collection coll )
		throws TQLParseException
	{
		// A null collection gives null, a namespace context gives its own name, and any other
		// context gives "All", the same name the constructor treats as spanning no single
		// namespace.
		if ( coll == null )
		{
			return( null );
		}
			
		if ( coll.getContext().isNamespaceContext() )
		{
			return( coll.getContext().getName() );
		}
		
		return( "All" );
	}
	

	/**
	 * True only for association types whose connected items are a concept and a synonymous term;
	 * every other object returns false.
	 */
	protected boolean isSynonymType( DTSObject obj )
	{
		if ( obj instanceof AssociationType )
		{	
			if ( ((AssociationType) obj).getItemsConnected().equals( ItemsConnected.CONCEPT_WITH_SYNONYMOUS_TERM ) )
			{
				return( true );
			}
		}

		return( false );
	}


	// returns true if a zero join function search must be resolved in a full scan
	
	protected boolean isZeroFunction( TQLField field, String op, Object value )
	{
		// Both tests are evaluated; a non-function field or a non-String value returns false
		// before the function is consulted.
		if ( !field.isFunction() | !(value instanceof String) )
		{
			return( false );
		}
		
		return( field.getFunction().forceFullSearch( op, (String) value ) );
	}


	// hierarchy selector operation filter
	//
	
	private boolean hierarchyOp( DTSConcept[] cons, DTSConcept root, String op, QualifiedObject axis,
								 ConceptAttributeSetDescriptor casd )
		throws Exception
	{
        // getThesaurusRels reads only fetched roles and associations, so when an axis exists the
        // candidates are first refetched with casd. Without an axis, the Ontylog query or the
        // parent extractor is used instead, and no refill is needed.
        if ( axis != null )
        {
        	cons = fillConceptsWithAttributes( cons, casd );
		}

        //  determine the correct operation.

        boolean isPlus	= ( op.equals( "Child_Of_Plus" ) 		 ||
                            op.equals( "Not_Child_Of_Plus" ) 	 ||
                            op.equals( "Descendant_Of_Plus" )  ||
                            op.equals( "Not_Descendant_Of_Plus" ) );

        // Descendant operators walk an unlimited number of levels; Child operators look one level
        // up. The _Plus forms also accept the root itself as a match.
        int depth 		= ( op.equals( "Descendant_Of" ) 			||
        			 	    op.equals( "Not_Descendant_Of" )		||
        					op.equals( "Descendant_Of_Plus" ) 		||
                			op.equals( "Not_Descendant_Of_Plus" ) )
                			? Integer.MAX_VALUE : 1;

        // The Not_ prefix inverts each candidate's result through the XOR below.
        boolean not  	= op.startsWith( "Not_" );

        // Returns true as soon as one candidate passes. Example: Not_Child_Of over {A, B} where
        // only A is a child of the root gives true ^ true = false for A, then true ^ false = true
        // for B, so the item matches. An empty candidate list gives false for both the plain and
        // the negated operators.
        for ( DTSConcept con : cons )	// look at all candidate concepts
		{
			if ( not ^ isDescendant( con, root, axis, casd, isPlus, depth ) )
			{
				return( true );
			}
		}

		return( false );
	}


	// is con a descendant of root

	private boolean isDescendant( DTSConcept con, DTSConcept root, QualifiedObject attrObj,
			ConceptAttributeSetDescriptor casd, boolean isPlus, int depth )
		throws Exception
	{
		// Concepts in different namespaces are rejected before any hierarchy work.
		if ( con.getNamespaceId() != root.getNamespaceId() )
		{
			return( false );
		}

		if ( isPlus && con.equals( root ) )
		{
			return( true );
		}

		// Multi-level checks without an axis go to the Ontylog subconcept query. One-level checks,
		// and every check with an axis, walk parents step by step below.
		if ( ( attrObj == null ) & ( depth > 1 ) )
		{
			return( isOntylogDescendant( con, root ) );
		}
		else if ( depth > 0 )
		{
			// Without an axis the parent extractor supplies the parents; with one, the parents
			// come from the fetched axis relations.
			DTSConcept[] cons = ( attrObj == null ) ?
				factory.getParentExtractor().extractConcepts( new ConceptContext( con ) ) :
				getThesaurusParents( con, attrObj, casd );

			// Each level uses up one step. Example: Child_Of starts at depth 1, so the parents are
			// checked at depth 0, where only the isPlus equality test can still succeed.
			depth--;

			for ( DTSConcept cn : cons )
			{
				// isPlus is passed as true because a parent equal to the root means the original
				// concept sits below it. Example: C has parent R, the root; the recursive call on
				// R returns true at the equality test.
				if ( isDescendant( cn, root, attrObj, casd, true, depth ) )
				{
					return( true );
				}
			}

			return( false );
		}

		return( false );
	}


	// get a concept to use as the root concept of a hierarchy search

	protected DTSConcept getValidatedConcept( String name, boolean allowWildCard, String defNamespace )
		throws Exception
	{
		// Wildcard values are rejected when not allowed, or when they also carry a namespace
		// qualifier. Otherwise they return a placeholder built with -2 and no lookup is done.
		if ( name.contains( "*" ) )
		{
			if ( !allowWildCard )
			{
				String err = "Wildcard value '" + name + "' is not permitted in this selector.";
				exporter.log( err, TQL.ERROR );
				throw new Exception( err );
			}

			if ( name.endsWith( "]" ) )
			{
				String err = "Namespace specification and wildcard are not permitted in a concept-based selector value: '" + name + "'.";
				exporter.log( err, TQL.ERROR );
				throw new Exception( err );
			}

			return( new DTSConcept( name, -2 ) );
		}

		else if ( isNamespaceQualified( name ) || !defNamespace.equals( "" ) )
		{
			// An unqualified name gets the default namespace appended. Example: "Foo" with default
			// "NS" becomes "Foo[NS]". A lookup result that is not a concept falls through to the
			// placeholder below.
			String qname = name.endsWith( "]" ) ? name : name + "[" + defNamespace + "]";

			DTSObject obj = QualifiedObject.getObjectForName( qname, QualifiedObject.CONCEPT, defNamespace );

			if ( obj instanceof DTSConcept ) return( (DTSConcept) obj );
		}

		// Reached for unqualified names when the default namespace is empty, or when the lookup
		// found no concept; the placeholder is built with -1.
		return( new DTSConcept( name, -1 ) );
	}


	/**
	 * Same qualification rule as getValidatedConcept, but a lookup that yields no concept is
	 * logged at level 4 and thrown instead of turned into a placeholder.
	 */
	private DTSConcept getConceptForName( String name, String defContext )
		throws Exception
	{
		String qname = name.endsWith( "]" ) ? name : name + "[" + defContext + "]";

		DTSObject obj = QualifiedObject.getObjectForName( qname, QualifiedObject.CONCEPT, defContext );

		if ( obj instanceof DTSConcept ) return( (DTSConcept) obj );

		exporter.log( "Selector concept specification error on '" + name + "'", 4 );
		throw new Exception( "Selector concept specification error on '" + name + "'" );
	}


	/**
	 * Term version of getValidatedConcept with the same rules: wildcard placeholders built with
	 * -2, unresolved placeholders built with -1.
	 */
	protected Term getValidatedTerm( String name, boolean allowWildCard, String defNamespace )
		throws Exception
	{
		if ( name.contains( "*" ) )
		{
			if ( !allowWildCard )
			{
				String err = "Wildcard value '" + name + "' is not permitted in this selector.";
				exporter.log( err, TQL.ERROR );
				throw new Exception( err );
			}

			if ( name.endsWith( "]" ) )
			{
				String err = "Namespace specification and wildcard are not permitted in a term-based selector value: '" + name + "'.";
				exporter.log( err, TQL.ERROR );
				throw new Exception( err );
			}

			return( new Term( name, -2 ) );
		}

		else if ( isNamespaceQualified( name ) || !defNamespace.equals( "" ) )
		{
			String qname = name.endsWith( "]" ) ? name : name + "[" + defNamespace + "]";

			DTSObject obj = QualifiedObject.getObjectForName( qname, QualifiedObject.TERM, defNamespace );

			if ( obj instanceof Term ) return( (Term) obj );
		}

		return( new Term( name, -1 ) );
	}


	/**
	 * A trailing ']' is the only test. Example: "Foo[NS]" counts as qualified, while "Foo[NS] x"
	 * does not.
	 */
	private boolean isNamespaceQualified( String value )
	{
		return( value.endsWith( "]" ) );		// true if qualified
	}

	
	/**
	 * Term version of getConceptForName; a lookup that yields no term is logged at level 4 and
	 * thrown.
	 */
	private Term getTermForName( String name, String defContext )
		throws Exception
	{
		String qname = name.endsWith( "]" ) ? name : name + "[" + defContext + "]";

		DTSObject obj = QualifiedObject.getObjectForName( qname, QualifiedObject.TERM, defContext );

		if ( obj instanceof Term ) return( (Term) obj );

		exporter.log( "Selector term specification error on '" + name + "'", 4 );
		throw new Exception( "Selector term specification error on '" + name + "'" );
	}


	// get an attribute set descriptor for an association
	
	protected ConceptAttributeSetDescriptor getAssnCASD( QualifiedObject qobj )
	{
		// Builds a fresh copy of selCASD holding one association attribute. Synonym-connecting
		// types go through addSynonymType whatever their direction; other types are added forward
		// or inverse according to isInverse. Any exception, including a failed cast when qobj does
		// not hold an association type, returns the shared selCASD without that attribute.
		ConceptAttributeSetDescriptor casd;
		
		try
		{
			casd = copyCASD( "assoc", selCASD );			// get a local copy once
	
			// set attribute
	
			AssociationType atype = (AssociationType) qobj.getObject();
	
			if ( atype.getItemsConnected() == ItemsConnected.CONCEPT_WITH_SYNONYMOUS_TERM )
			{
				casd.addSynonymType( atype );
			}
			else if ( qobj.isInverse() )
			{
				casd.addInverseConceptAssociationType( atype );
			}
			else
			{
				casd.addConceptAssociationType( atype );
			}
	
			return( casd );
		}
		catch( Exception e )
		{
			return( this.selCASD );		// fall back to the selection descriptor
		}
	}
	
	
	protected TermAttributeSetDescriptor getAssnTASD( QualifiedObject qobj )
	{
		// Term version of getAssnCASD: association types are added as term associations, and any
		// exception returns selTASD itself.
		TermAttributeSetDescriptor tasd;
		
		try
		{
			tasd = copyTASD( "assoc", selTASD );			// get a local copy once
	
			// set attribute
	
			AssociationType atype = (AssociationType) qobj.getObject();
	
			if ( atype.getItemsConnected() == ItemsConnected.CONCEPT_WITH_SYNONYMOUS_TERM )
			{
				tasd.addSynonymType( atype );
			}
			else if ( qobj.isInverse() )
			{
				tasd.addInverseTermAssociationType( atype );
			}
			else
			{
				tasd.addTermAssociationType( atype );
			}
	
			return( tasd );
		}
		catch( Exception e )
		{
			return( this.selTASD );		// fall back to the selection descriptor
		}
	}

	
	/**
	 * Copies only the attribute limit, the defined-view flag and the snapshot date. Attribute
	 * types in the source are not carried over, so each copy starts empty and callers add what
	 * they need.
	 */
	protected ConceptAttributeSetDescriptor copyCASD( String name, ConceptAttributeSetDescriptor casd )
	{
		ConceptAttributeSetDescriptor newCASD = new ConceptAttributeSetDescriptor( name );

		newCASD.setAttributesLimit( casd.getAttributesLimit() );
		newCASD.setDefinedViewAttributes( casd.isDefinedViewAttributes() );
		newCASD.setSnapshotDate( casd.getSnapshotDate() );

		return( newCASD );
	}
	
	
	/**
	 * Builds a concept descriptor from a term descriptor, keeping only its limit and snapshot
	 * date.
	 */
	private ConceptAttributeSetDescriptor makeCASD( String name, TermAttributeSetDescriptor tasd )
	{
		ConceptAttributeSetDescriptor newCASD = new ConceptAttributeSetDescriptor( name );

		newCASD.setAttributesLimit( tasd.getAttributesLimit() );
		newCASD.setSnapshotDate( tasd.getSnapshotDate() );

		return( newCASD );
	}

	/**
	 * Unlike copyCASD, no defined-view flag is copied; only the limit and snapshot date carry
	 * over.
	 */
	protected TermAttributeSetDescriptor copyTASD( String name, TermAttributeSetDescriptor tasd )
	{
		TermAttributeSetDescriptor newTASD = new TermAttributeSetDescriptor( name );

		newTASD.setAttributesLimit( tasd.getAttributesLimit() );
		newTASD.setSnapshotDate( tasd.getSnapshotDate() );

		return( newTASD );
	}
	
	
	/**
	 * Builds a term descriptor from a concept descriptor, keeping only its limit and snapshot
	 * date.
	 */
	private TermAttributeSetDescriptor makeTASD( String name, ConceptAttributeSetDescriptor casd )
	{
		TermAttributeSetDescriptor newTASD = new TermAttributeSetDescriptor( name );

		newTASD.setAttributesLimit( casd.getAttributesLimit() );
		newTASD.setSnapshotDate( casd.getSnapshotDate() );

		return( newTASD );
	}


	private boolean isOntylogDescendant( DTSConcept con1, DTSConcept con2 )
		throws Exception
	{
		// Both concepts must be OntylogConcept instances, or the cast fails before the query runs.
		return queryManager.getClassQuery().isSubConcept( (OntylogConcept) con1, (OntylogConcept) con2 );
	}


	/**
	 * Parents are the non-kids direction of getThesaurusRels.
	 */
	private DTSConcept[] getThesaurusParents( DTSConcept con, QualifiedObject attrObj,
											  ConceptAttributeSetDescriptor casd )
	{
		return( getThesaurusRels( con, attrObj, casd, false ) );
	}


	private DTSConcept[] getThesaurusRels( DTSConcept con, QualifiedObject attrObj,
					       ConceptAttributeSetDescriptor casd,
					       boolean kids )
	{
		ArrayList<DTSConcept> conList = new ArrayList<DTSConcept>();
		// Picks the relation direction. For parents (kids false) with a non-inverse axis, inverse
		// = false ^ true = true, so inverse relations are read and their from-concepts taken. An
		// inverse axis gives false and reads forward relations instead.
		boolean inverse               = ( attrObj.isInverse() ^ !kids );

		// For role axes the value concept is taken in either direction; only association axes
		// switch between from-concepts and to-concepts.
		if ( attrObj.getObject() instanceof DTSRoleType )
		{
			DTSRole[] roles;
	
			if ( inverse )
			{
				roles = ((OntylogConcept) con).getFetchedInverseRoles();
			}
			else
			{
				roles = ((OntylogConcept) con).getFetchedRoles();
			}
	
			for ( int i = 0; i < roles.length; i++ )
			{
				// Only relations whose type equals the axis object are followed; all others are
				// ignored.
				if ( roles[i].getRoleType().equals( attrObj.getObject() ) )
				{
					conList.add( roles[i].getValueConcept() );
				}
			}
		}
		else	// association
		{
			ConceptAssociation[] assns;
	
			if ( inverse )
			{
				assns = con.getFetchedInverseConceptAssociations();
			}
			else
			{
				assns = con.getFetchedConceptAssociations();
			}
	
			for ( int i = 0; i < assns.length; i++ )
			{
				if ( assns[i].getAssociationType().equals( attrObj.getObject() ) )
				{
					if ( inverse )
					{
						conList.add( assns[i].getFromConcept() );
					}
					else
					{
						conList.add( assns[i].getToConcept() );
					}
				}
			}
		}

		DTSConcept[] cons = conList.toArray( new DTSConcept[0] );
	
		// The found concepts are refetched with casd so the next recursion level in isDescendant
		// can read their fetched axis relations.
		return( fillConceptsWithAttributes( cons, casd ) );
	}


	protected DTSConcept fillConceptWithAttributes( DTSConcept con, ConceptAttributeSetDescriptor casd )
	{
		try
		{
			// Refetches a single concept by id and namespace id with the given descriptor; a
			// DTSException is printed and null is returned.
			return( queryManager.getSearchQuery().findConceptById( con.getId(),
		                                                           con.getNamespaceId(),
		                                                           casd ) );
		}
		catch( DTSException e )
		{
			e.printStackTrace();
			return( null );
		}
	}

	
	/**
	 * Maximum number of concepts per findConceptsById call; any value below 2 switches to one
	 * query per concept.
	 */
	private int BATCH_SIZE = 500;
	
	protected DTSConcept[] fillConceptsWithAttributes( DTSConcept[] cons, ConceptAttributeSetDescriptor casd )
	{
		// The result has the same length and order as the input. Example: 1200 concepts with a
		// batch size of 500 are fetched in slices of 500, 500 and 200 starting at 0, 500 and 1000.
		// A DTSException stops the loop, and entries from the failed slice onward stay null.
		DTSConcept[] res = new DTSConcept[cons.length];
		
		try
		{
			if ( BATCH_SIZE < 2 )
			{
				for ( int i = 0; i < cons.length; i++ )
				{
					res[i] = queryManager.getSearchQuery().findConceptById( cons[i].getId(), cons[i].getNamespaceId(), casd );
				}
		
				return( res );
			}
			
			DTSConcept[] temp = new DTSConcept[BATCH_SIZE];
			
			for ( int startIdx = 0; startIdx < cons.length;  )
			{
				// process up to BATCH_SIZE concepts per query
				
				int size = Math.min( cons.length - startIdx, BATCH_SIZE );
										
				int[] ids = new int[size];
				int[] spaceIds = new int[size];

				for ( int i = 0; i < size; i++ )
				{
					ids[i] = cons[startIdx+i].getId();
					spaceIds[i] = cons[startIdx+i].getNamespaceId();
				}
				
				// The results are copied back by position, so the i-th returned concept must line
				// up with ids[i].
				temp = queryManager.getSearchQuery().findConceptsById( ids, spaceIds, casd );
				for ( int i = 0; i < size; i++ )
				{
					res[startIdx+i] = temp[i];
				}

				// bump start for next slice
				
				startIdx += size;
			}
		}
		catch( DTSException e )
		{
			e.printStackTrace();
		}

		return( res );
	}


	// terms
	
	protected Term fillTermWithAttributes( Term term, TermAttributeSetDescriptor tasd )
	{
		// Refetches a single term by id and namespace id; a DTSException is printed and null is
		// returned.
		try
		{
			return( queryManager.getTermSearchQuery().findTermById( term.getId(), term.getNamespaceId(), tasd ) );
		}
		catch( DTSException e )
		{
			e.printStackTrace();
			return( null );
		}
	}

	
	/**
	 * One query per term. When the exporter aborts, the loop stops and the remaining slots stay
	 * null, as they do after a DTSException.
	 */
	protected Term[] fillTermsWithAttributes( Term[] terms, TermAttributeSetDescriptor tasd )
	{
		Term[] res = new Term[terms.length];
		
		try
		{
			for ( int i = 0; i < terms.length && !exporter.isAborted(); i++ )
			{
				res[i] = queryManager.getTermSearchQuery().findTermById( terms[i].getId(), terms[i].getNamespaceId(), tasd );
			}
		}
		catch( DTSException e )
		{
			e.printStackTrace();
		}

		return( res );
	}
	
	
	/**
	 * Display fields are tested on related items rather than on the items themselves. For concept
	 * displays, the attribute extractor yields related concepts, which are refilled with the
	 * display property when it is a property type; a concept is kept if any related concept
	 * passes. For synonym displays, the synonyms' terms are refilled and tested instead.
	 */
	protected DTSConcept[] filterConceptValues( DTSConcept[] cons, TQLField field, String op,
                                                Object valObj, ExtractorFactory factory, ConceptAttributeSetDescriptor casd )
		throws Exception
	{
		// if the condition or select field is a display field, need to iterate all concepts
		// and check if any of the target fields meets the criteria.
		// this way, only the concepts with display field values that match the condition
		// will be included in the selection. Note this can also be a Synonym field.
		//

		if ( field.isDisplay() )
		{
			ConceptAttributeSetDescriptor dispCasd = null;
			TermAttributeSetDescriptor dispTasd = null;

			ArrayList<DTSConcept> resList = new ArrayList<DTSConcept>();
			DTSObject dispObj = field.getDisplay().getObject();

			// A field counts as a synonym display when its attribute is an association connecting
			// a concept to a synonymous term.
			boolean isConceptDisplay = !isSynonymDisplay( field );


			// Only property display objects need a refill; for any other display object both
			// descriptors stay null and the related items are tested as extracted.
			if ( dispObj instanceof DTSPropertyType )
			{
				if ( isConceptDisplay )
				{
					dispCasd = copyCASD( "display", casd );		// get a casd for the attribute

					dispCasd.addPropertyType( (DTSPropertyType) dispObj );
				}
				else
				{
					// for a synonym display field, the property is fetched on the synonym terms
					
					dispTasd = makeTASD( "display", casd );

					dispTasd.addPropertyType( (DTSPropertyType) dispObj );
				}
			}

			ValueExtractor attrExtractor = factory.getExtractor( field );
			ValueExtractor dispExtractor = factory.getDisplayExtractor( field.getDisplay() );

			// A single context is reused; each pass of the loop points it at the current concept
			// before extracting.
			ConceptContext cctx = new ConceptContext( null );	// it will be reset in the loop

			for ( DTSConcept con : cons )
			{
				cctx.setConcept( con );

				// filter display field presence and match on the fetched concepts
				
				if ( isConceptDisplay )
				{
					DTSConcept[] dispCons = attrExtractor.extractConcepts( cctx );

					if ( dispCasd != null )
                    {
                    	dispCons = fillConceptsWithAttributes( dispCons, dispCasd );
                    }
						
					ConceptContext[] cctxs = new ConceptContext[dispCons.length];
					
					for ( int i = 0; i < dispCons.length; i++ )
					{
						cctxs[i] = new ConceptContext( dispCons[i] );
					}

					// The outer concept is kept when at least one related concept passes. Example:
					// three related concepts with one match keeps it; none related drops it.
					if ( filterConceptContexts( cctxs, op, valObj, dispExtractor ).length > 0 )
					{
						resList.add( con );	// matched
					}
				}
				else	// find synonym term matches
				{
					// The cast relies on the extractor returning Synonym objects for a synonym
					// attribute.
					Synonym[] objs = (Synonym[]) attrExtractor.extractObjects( cctx );
	
					Term[] dispTerms = new Term[objs.length];
					
					for ( int i = 0; i < objs.length; i++ )
					{
						dispTerms[i] = objs[i].getTerm();
					}
	
					if ( dispTasd != null )
                    {
               			dispTerms = fillTermsWithAttributes( dispTerms, dispTasd );
                    }
						
					TermContext[] tctxs = new TermContext[dispTerms.length];
					
					for ( int i = 0; i < dispTerms.length; i++ )
					{
						tctxs[i] = new TermContext( dispTerms[i] );
					}

					if ( filterTermContexts( tctxs, op, valObj, dispExtractor ).length > 0 )
					{
						resList.add( con );	// matched
					}
				}
			}

			return( resList.toArray( new DTSConcept[0] ) );
		}
		else	// non-display value check
		{
			ConceptContext[] cctxs = new ConceptContext[cons.length];
			
			for ( int i = 0; i < cons.length; i++ )
			{
				cctxs[i] = new ConceptContext( cons[i] );
			}

			// Without a display, the candidates are filtered directly. The two-argument
			// getExtractor with false is used here, while the term version below uses the
			// one-argument form.
			return( filterConceptContexts( cctxs, op, valObj, factory.getExtractor( field, false ) ) );
		}
	}


	/**
	 * True only when the field's attribute object is an association type connecting a concept to a
	 * synonymous term; a null or non-association attribute gives false.
	 */
	private boolean isSynonymDisplay( TQLField field )
	{
		DTSObject attrObj = field.getAttribute().getObject();
		
		if ( attrObj != null && attrObj instanceof AssociationType )
		{
			if ( ((AssociationType) attrObj).getItemsConnected() == ItemsConnected.CONCEPT_WITH_SYNONYMOUS_TERM )
			{
				return( true );
			}

			return( false );	// not a synonym
		}

		return( false );		// not an assn attribute
	}


	/**
	 * Mirror of filterConceptValues with the roles swapped: term displays refill related terms,
	 * and synonym displays refill the synonyms' concepts using a concept descriptor built from
	 * tasd.
	 */
	protected Term[] filterTermValues( Term[] terms, TQLField field, String op,
                                       Object valObj, ExtractorFactory factory, TermAttributeSetDescriptor tasd )
		throws Exception
	{
		// if the condition or select field is a display field, need to iterate all terms
		// and check if any of the target fields meets the criteria.
		// this way, only the terms with display field values that match the condition
		// will be included in the selection. Note this can also be a Synonym field.
		//

		if ( field.isDisplay() )
		{
			ConceptAttributeSetDescriptor dispCasd = null;
			TermAttributeSetDescriptor dispTasd = null;

			ArrayList<Term> resList = new ArrayList<Term>();
			DTSObject dispObj = field.getDisplay().getObject();

			boolean isTermDisplay = !isSynonymDisplay( field );

			if ( dispObj instanceof DTSPropertyType )
			{
				if ( isTermDisplay )
				{
					dispTasd = copyTASD( "display", tasd );		// get a tasd for the attribute

					dispTasd.addPropertyType( (DTSPropertyType) dispObj );
				}
				else
				{
					// for a synonym display field, the property is fetched on the synonym concepts
					
					dispCasd = makeCASD( "display", tasd );

					dispCasd.addPropertyType( (DTSPropertyType) dispObj );
				}
			}

			
			ValueExtractor attrExtractor = factory.getExtractor( field );
			ValueExtractor dispExtractor = factory.getDisplayExtractor( field.getDisplay() );

			TermContext tctx = new TermContext( null );	// it will be reset in the loop

			for ( Term term : terms )
			{
				tctx.setTerm( term );

				// filter display field presence and match on the fetched terms
				
				if ( isTermDisplay )
				{
					Term[] dispTerms = attrExtractor.extractTerms( tctx );

					if ( dispTasd != null )
					{
						dispTerms = fillTermsWithAttributes( dispTerms, dispTasd );
					}
						
					TermContext[] tctxs = new TermContext[dispTerms.length];
					
					for ( int i = 0; i < dispTerms.length; i++ )
					{
						tctxs[i] = new TermContext( dispTerms[i] );
					}

					if ( filterTermContexts( tctxs, op, valObj, dispExtractor ).length > 0 )
					{
						resList.add( term );	// matched
					}
				}
				else	// find synonym concept matches
				{
					Synonym[] objs = (Synonym[]) attrExtractor.extractObjects( tctx );
	
					DTSConcept[] dispCons = new DTSConcept[objs.length];
					
					for ( int i = 0; i < objs.length; i++ )
					{
						dispCons[i] = objs[i].getConcept();
					}
	
					if ( dispCasd != null )
					{
						dispCons = fillConceptsWithAttributes( dispCons, dispCasd );
	                }
						
					ConceptContext[] cctxs = new ConceptContext[dispCons.length];
						
					for ( int i = 0; i < dispCons.length; i++ )
					{
						cctxs[i] = new ConceptContext( dispCons[i] );
					}

					if ( filterConceptContexts( cctxs, op, valObj, dispExtractor ).length > 0 )
					{
						resList.add( term );	// matched
					}
				}
			}

			return( resList.toArray( new Term[0] ) );
		}
		else	// non-display value check
		{
			TermContext[] tctxs = new TermContext[terms.length];
			
			for ( int i = 0; i < terms.length; i++ )
			{
				tctxs[i] = new TermContext( terms[i] );
			}

			return( filterTermContexts( tctxs, op, valObj, factory.getExtractor( field ) ) );
		}
	}

	
	/**
	 * Each branch nulls the slot of every rejected context in the caller's array and counts it in
	 * cnt; the tail then compacts the survivors. Loops stop when the exporter aborts, and contexts
	 * not yet visited count as kept.
	 */
	protected DTSConcept[] filterConceptContexts( ConceptContext[] cctxs, String op,
												  Object valObj, ValueExtractor extractor )
		throws Exception
	{
		int cnt = 0;
	
		if ( op.equals( "Equals" ) || op.equals( "Not_Equals" ) )
		{
			// valObj is a String
	
			boolean b = op.equals( "Equals" );
			String  value = (String) valObj;

			// A lone "*" tests only for presence. For Equals, a context with values gives true ^
			// true = false and is kept; one with no values gives true ^ false = true and is
			// rejected. Not_Equals does the reverse.
			if ( value.equals( "*" ) )	// any value
			{
				for ( int i = 0; i < cctxs.length && !exporter.isAborted(); i++ )
				{
					if ( b ^ ( extractor.extractValues( cctxs[i] ).length > 0 ) )
					{
						cnt++;
						cctxs[i] = null;
					}
				}
			}
			else
			{
				// Bit 1 marks a leading '*' and bit 2 a trailing one. Example: "*itis" gives 1,
				// "card*" gives 2, "*card*" gives 3 and "card" gives 0. "**" gives 3 and strips to
				// "", which is contained in every value.
				int type = value.equals( "" ) ? 0 :
							( 	( value.charAt( 0 ) == '*' ? 1 : 0 ) +
							    ( value.charAt( value.length() - 1 ) == '*' ? 2 : 0 ) );
	
				if ( type%2 == 1 )
				{
					value = value.substring( 1 );	// no wildcard at the beginning
				}
	
				if ( type > 1 )
				{
					value = value.substring( 0, value.length() - 1 );	// no wildcard at the end
				}
		
				for ( int i = 0; i < cctxs.length && !exporter.isAborted(); i++ )
				{
					// Equals keeps contexts where wildEquals finds a match; Not_Equals keeps
					// contexts where none of the values match.
					if ( b ^ wildEquals( extractor.extractValues( cctxs[i] ), value, type ) )
					{
						cnt++;
						cctxs[i] = null;
					}
				}
			}
		}
		else if ( op.equals( "Not_Exists" ) )
		{
			// Any context with at least one value is rejected, so only contexts with no values
			// survive.
			for ( int i = 0; i < cctxs.length && !exporter.isAborted(); i++ )
			{
				if ( extractor.extractValues( cctxs[i] ).length > 0 )
				{
					cnt++;
					cctxs[i] = null;
				}
			}
		}
		else if ( op.equals( "Follows" ) || op.equals( "Precedes" ) )
		{
			// A context is kept when some value satisfies the test. For Follows (b false), the
			// loop breaks when a value sorts after the target. For Precedes (b true), it breaks
			// when a value does not, so an equal value counts as preceding. Example: Precedes "m"
			// over {"x", "m"} keeps the context on "m". No values means rejection.
			boolean b = op.equals( "Precedes" );
			String value = (String) valObj;
	
			for ( int i = 0; i < cctxs.length && !exporter.isAborted(); i++ )
			{
				String[] values = extractor.extractValues( cctxs[i] );
	
				int j = 0;
	
				while ( j < values.length )
				{
					if ( b ^ followsOp( values[j], value ) )
					{
						break;
					}
	
					j++;
				}
	
				if ( j == values.length )
				{
					cnt++;
					cctxs[i] = null;
				}
			}
		}
		else if ( op.equals( "Matches" ) || op.equals( "Not_Matches" ) )
		{
			// valObj is a regular expression string
	
			Pattern pat = Pattern.compile( (String) valObj );
			// matches() requires the whole value to fit the pattern. Not_Matches keeps contexts
			// with at least one non-matching value. Contexts with no values are rejected by both
			// operators.
			boolean b = op.equals( "Not_Matches" );
	
			for ( int i = 0; i < cctxs.length && !exporter.isAborted(); i++ )
			{
				String[] values = extractor.extractValues( cctxs[i] );
	
				int j = 0;
				
				while ( j < values.length )
				{
					if ( b ^ pat.matcher( values[j] ).matches() )
					{
						break;
					}
	
					j++;
				}
	
				if ( j == values.length )
				{
					cnt++;
					cctxs[i] = null;
				}
			}
		}
		else if( op.equals( "Member_Of" ) || op.equals( "Not_Member_Of" ) )
		{
			// A context is kept when some extracted concept is inside (Member_Of) or outside
			// (Not_Member_Of) the named namespace, subset or conset. A context with no extracted
			// concepts is rejected by both.
			boolean b = op.equals( "Not_Member_Of" );

			Context ctx = (Context) valObj;

			if ( ctx.isNamespaceContext() )
			{
				int id = TQLUtils.getNamespaceId( ctx.getName() );

				for ( int i = 0; i < cctxs.length && !exporter.isAborted(); i++ )
				{
					DTSConcept[] cns = extractor.extractConcepts( cctxs[i] );

					int j = 0;

					while ( j < cns.length )
					{
						if ( b ^ ( cns[j].getNamespaceId() == id ) )
						{
							break;
						}

						j++;
					}

					if ( j == cns.length )	// no members
					{
						cnt++;
						cctxs[i] = null;
					}
				}
			}
			else if ( ctx.isSubsetContext() )
			{
				String value = ctx.getName();
	
				Subset subset = TQLUtils.getSubset( value );

				// An unknown subset name aborts the whole filter with an exception rather than
				// rejecting items one by one.
				if ( subset == null )
				{
					throw new Exception( "No such Subset '" + value + "'." );
				}

				// The member set is built once before the loop, so each membership test is a set
				// lookup.
				Set<DTSConcept> set = TQLUtils.getSubsetConceptsAsSet( subset );

				for ( int i = 0; i < cctxs.length && !exporter.isAborted(); i++ )
				{
					DTSConcept[] cns = extractor.extractConcepts(cctxs[i]);

					int j = 0;

					while ( j < cns.length )
					{
						if ( b ^ set.contains( cns[j] ) )
						{
							break;
						}

						j++;
					}

					if ( j == cns.length )	// no members
					{
						cnt++;
						cctxs[i] = null;
					}
				}
			}
			else	// consets
			{
				String value = ctx.getName();

				// As with subsets, an unknown conset name throws before any context is tested.
				if ( !TQLConset.getInstance().consetExists( value ) )
				{
					throw new Exception( "No such ConSet '" + value + "'." );
				}
				
				Set<DTSConcept> set = TQLConset.getConsetSet( value );

				for ( int i = 0; i < cctxs.length && !exporter.isAborted(); i++ )
				{
					DTSConcept[] cns = extractor.extractConcepts( cctxs[i] );

					int j = 0;

					while ( j < cns.length )
					{
						if ( b ^ set.contains( cns[j] ) )
						{
							break;
						}

						j++;
					}

					if ( j == cns.length )	// no members
					{
						cnt++;
						cctxs[i] = null;
					}
				}
			}

		}
		else if ( !TQLKeyword.isConceptOperator( op ) )
		{
			// range handling

			if ( op.equals( "In_Range" ) || op.equals( "Not_In_Range" ) )
			{
				// The value has the form "low:high", and an empty side leaves that end open.
				// Example: "10:" gives low 10 and high Float.MAX_VALUE; ":5" gives
				// -Float.MAX_VALUE to 5. Without a ':', indexOf returns -1 and substring throws.
				String value = (String) valObj;
	
				int i = value.indexOf( ":" );
	
				String val  = value.substring( 0, i );
				float  low  = val.equals( "" ) ? -Float.MAX_VALUE : Float.parseFloat( val );
	
				val  = value.substring( i+1, value.length() );
				float high = val.equals( "" ) ? Float.MAX_VALUE : Float.parseFloat( val );
	
				for ( i = 0; i < cctxs.length && !exporter.isAborted(); i++ )
				{
					// Contexts are kept when rangeOp finds a qualifying value; Not_In_Range is
					// passed as the inversion flag.
					if ( !rangeOp( extractor.extractValues( cctxs[i] ), low, high, op.equals( "Not_In_Range" ) ) )
					{
						cnt++;
						cctxs[i] = null;
					}
				}
			}
			else	// numerical or text type
			{
				int opn;
	
				// Operators reaching this point must be comparison symbols; anything else makes
				// getOpCode return -1, and the filter throws.
				if ( ( opn = getOpCode( op ) ) < 0 )
				{
					throw new Exception( "TQL operator error" );
				}
	
				// An unparseable comparison value returns an empty array before any context is
				// tested, so every item is rejected.
				float fval = TQLUtils.parseFloat( (String) valObj );
	
				if ( Float.isNaN( fval ) )	// invalid value
				{
					return( new DTSConcept[0] );
				}
	
				for ( int i = 0; i < cctxs.length && !exporter.isAborted(); i++ )
				{
					if ( !numericOp( extractor.extractValues( cctxs[i] ), fval, opn ) )
					{
						cnt++;
						cctxs[i] = null;
					}
				}
			}
		}
		else	// hierarchy operations
		{
			// valObj is a String containing the root value
			
			if ( cctxs.length == 0 )
			{
				return( new DTSConcept[0] );
			}

			// Wildcards are not allowed here, so a root value containing '*' makes
			// getValidatedConcept log and throw.
			DTSConcept root = getValidatedConcept( (String) valObj, false,
					NamespaceUtility.getInstance().getNamespace( cctxs[0].getNamespaceId() ).getName() );
	
			if ( root != null )
			{
				// The placeholder root takes the first context's namespace so that the namespace
				// comparison in isDescendant can succeed for candidates in that namespace.
				if ( root.getNamespaceId() < 0 )	// invalid or wildcard
				{
					// set real NS id on the root
					
					root.setNamespaceId( cctxs[0].getNamespaceId() );
				}

				// The descriptor gets the axis relation in the same direction addParentAttribute
				// uses: a non-inverse axis adds the inverse type. Axis objects that are not role
				// types are cast to AssociationType.
				ConceptAttributeSetDescriptor hcasd =
					new ConceptAttributeSetDescriptor( "hierarchy", 2147483646 );

				// The axis is looked up for the root's namespace through the exporter, not through
				// the cached getAxisObj.
				QualifiedObject axis = exporter.getAxisObject( root.getNamespaceId() );

				if ( axis != null )
				{
					if ( axis.getObject() instanceof DTSRoleType )
					{
						if ( axis.isInverse() )
						{
							hcasd.addRoleType( (DTSRoleType) axis.getObject() );
						}
						else
						{
							hcasd.addInverseRoleType( (DTSRoleType) axis.getObject() );
						}
					}
					else if ( axis.isInverse() )
					{
						hcasd.addConceptAssociationType( (AssociationType) axis.getObject() );
					}
					else
					{
						hcasd.addInverseConceptAssociationType( (AssociationType) axis.getObject() );
					}
				}
		
				for ( int i = 0; i < cctxs.length && !exporter.isAborted(); i++ )
				{
					// A context survives when at least one of its extracted concepts meets the
					// hierarchy test against the root.
					if ( !hierarchyOp( extractor.extractConcepts( cctxs[i] ), root, op, axis, hcasd ) )
					{
						cnt++;
						cctxs[i] = null;
					}
				}
			}
			else	// no valid root
			{
				cctxs = new ConceptContext[0];
			}
		}

		// Survivors keep their original order. Example: five contexts with two nulled give a
		// result of three. After the no-root branch the array is empty and cnt is zero, so the
		// result is empty.
		DTSConcept[] res = new DTSConcept[cctxs.length - cnt];
	
		cnt = 0;
	
		for ( int n = 0; n < cctxs.length; n++ )
		{
			if ( cctxs[n] != null )
			{
				res[cnt++] = cctxs[n].getConcept();
			}
		}

		return( res );
	}


	/**
	 * Term version of filterConceptContexts with the same null-and-compact scheme. It has no
	 * subset branch, since every non-namespace context is treated as a termset, and no hierarchy
	 * branch.
	 */
	protected Term[] filterTermContexts( TermContext[] tctxs, String op,
                                            Object valObj, ValueExtractor extractor )
		throws Exception
	{
		int cnt = 0;
	
		if ( op.equals( "Equals" ) || op.equals( "Not_Equals" ) )
		{
			// valObj is a String
	
			boolean b = op.equals( "Equals" );
			String  value = (String) valObj;

			if ( value.equals( "*" ) )	// any value
			{
				for ( int i = 0; i < tctxs.length && !exporter.isAborted(); i++ )
				{
					if ( b ^ ( extractor.extractValues( tctxs[i] ).length > 0 ) )
					{
						cnt++;
						tctxs[i] = null;
					}
				}
			}
			else
			{
				// Same wildcard encoding as for concepts: bit 1 for a leading '*', bit 2 for a
				// trailing one.
				int type = value.equals( "" ) ? 0 :
						   ( ( value.charAt( 0 ) == '*' ? 1 : 0 ) +
						     ( value.charAt( value.length() - 1 ) == '*' ? 2 : 0 ) );
	
				if ( type%2 == 1 )
				{
					value = value.substring( 1 );	// no wildcard at the beginning
				}
	
				if ( type > 1 )
				{
					value = value.substring( 0, value.length() - 1 );	// no wildcard at the end
				}
	
				for ( int i = 0; i < tctxs.length && !exporter.isAborted(); i++ )
				{
					if ( b ^ wildEquals( extractor.extractValues( tctxs[i] ), value, type ) )
					{
						cnt++;
						tctxs[i] = null;
					}
				}
			}
		}
		else if ( op.equals( "Not_Exists" ) )
		{
			for ( int i = 0; i < tctxs.length && !exporter.isAborted(); i++ )
			{
				if ( extractor.extractValues( tctxs[i] ).length > 0 )
				{
					cnt++;
					tctxs[i] = null;
				}
			}
		}
		else if ( op.equals( "Follows" ) || op.equals( "Precedes" ) )
		{
			boolean b = op.equals( "Precedes" );
			String value = (String) valObj;
	
			for ( int i = 0; i < tctxs.length && !exporter.isAborted(); i++ )
			{
				String[] values = extractor.extractValues( tctxs[i] );
	
				int j = 0;
	
				while ( j < values.length )
				{
					if ( b ^ followsOp( values[j], value ) )
					{
						break;
					}
	
					j++;
				}
	
				if ( j == values.length )
				{
					cnt++;
					tctxs[i] = null;
				}
			}
		}
		else if ( op.equals( "Matches" ) || op.equals( "Not_Matches" ) )
		{
			// valObj is a regular expression string
	
			Pattern pat = Pattern.compile( (String) valObj );
			boolean b = op.equals( "Not_Matches" );
	
			for ( int i = 0; i < tctxs.length && !exporter.isAborted(); i++ )
			{
				String[] values = extractor.extractValues( tctxs[i] );
	
				int j = 0;
				
				while ( j < values.length )
				{
					if ( b ^ pat.matcher( values[j] ).matches() )
					{
						break;
					}
	
					j++;
				}
	
				if ( j == values.length )
				{
					cnt++;
					tctxs[i] = null;
				}
			}
		}
		else if( op.equals( "Member_Of" ) || op.equals( "Not_Member_Of" ) )
		{
			boolean b = op.equals( "Not_Member_Of" );

			Context ctx = (Context) valObj;

			if ( ctx.isNamespaceContext() )
			{
				// Contexts are kept when some extracted term lies inside (Member_Of) or outside
				// (Not_Member_Of) the namespace with this id.
				int id = TQLUtils.getNamespaceId( ctx.getName() );

				for ( int i = 0; i < tctxs.length && !exporter.isAborted(); i++ )
				{
					Term[] terms = extractor.extractTerms( tctxs[i] );

					int j = 0;

					while ( j < terms.length )
					{
						if ( b ^ ( terms[j].getNamespaceId() == id ) )
						{
							break;
						}

						j++;
					}

					if ( j == terms.length )	// no members
					{
						cnt++;
						tctxs[i] = null;
					}
				}
			}
			else	// termsets
			{
				String value = ctx.getName();

				// An unknown termset name throws before any context is tested.
				if ( !TQLTermset.getInstance().termsetExists( value ) )
				{
					throw new Exception( "No such TermSet '" + value + "'." );
				}
				
				Set<Term> set = TQLTermset.getTermsetSet( value );

				for ( int i = 0; i < tctxs.length && !exporter.isAborted(); i++ )
				{
					Term[] terms = extractor.extractTerms( tctxs[i] );

					int j = 0;

					while ( j < terms.length )
					{
						if ( b ^ set.contains( terms[j] ) )
						{
							break;
						}

						j++;
					}

					if ( j == terms.length )	// no members
					{
						cnt++;
						tctxs[i] = null;
					}
				}
			}
		}
		else	// range and numeric handling
		{
			// Every operator not handled above lands here, so a term filter given a hierarchy
			// operator reaches getOpCode, gets -1 and throws.
			if ( op.equals( "In_Range" ) || op.equals( "Not_In_Range" ) )
			{
				String value = (String) valObj;
	
				int i = value.indexOf( ":" );
	
				String val  = value.substring( 0, i );
				float  low  = val.equals( "" ) ? -Float.MAX_VALUE : Float.parseFloat( val );
	
				val  = value.substring( i+1, value.length() );
				float high = val.equals( "" ) ? Float.MAX_VALUE : Float.parseFloat( val );
	
				for ( i = 0; i < tctxs.length && !exporter.isAborted(); i++ )
				{
					if ( !rangeOp( extractor.extractValues( tctxs[i] ), low, high, op.equals( "Not_In_Range" ) ) )
					{
						cnt++;
						tctxs[i] = null;
					}
				}
			}
			else	// numerical or text type
			{
				int opn;
	
				if ( ( opn = getOpCode( op ) ) < 0 )
				{
					throw new Exception( "TQL operator error" );
				}
	
				float fval = TQLUtils.parseFloat( (String) valObj );
	
				if ( Float.isNaN( fval ) )	// invalid value
				{
					return( new Term[0] );
				}
	
				for ( int i = 0; i < tctxs.length && !exporter.isAborted(); i++ )
				{
					if ( !numericOp( extractor.extractValues( tctxs[i] ), fval, opn ) )
					{
						cnt++;
						tctxs[i] = null;
					}
				}
			}
		}

		// Compacts the surviving terms in their original order, as the concept version does.
		Term[] res = new Term[tctxs.length - cnt];
	
		cnt = 0;
	
		for ( int n = 0; n < tctxs.length; n++ )
		{
			if ( tctxs[n] != null )
			{
				res[cnt++] = tctxs[n].getTerm();
			}
		}

		return( res );
	}

	
	/**
	 * Case-insensitive. Type 0 is equality, 1 (leading '*') is a suffix match, 2 (trailing '*') is
	 * a prefix match and 3 is containment. Example: target "CARD" with type 2 matches "Cardiac".
	 * An empty value list, or a type outside 0 to 3, returns false.
	 */
	static boolean wildEquals( String[] values, String target, int type )
	{
		String val = target.toLowerCase();

		switch( type )
		{
			case 0:
				for ( int i = 0; i < values.length; i++ )
				{
					if ( values[i].toLowerCase().equals( val ) )
					{
						return( true );
					}
				}
				break;

			case 1:
				for ( int i = 0; i < values.length; i++ )
				{
					if ( values[i].toLowerCase().endsWith( val ) )
					{
						return( true );
					}
				}
				break;

			case 2:
				for ( int i = 0; i < values.length; i++ )
				{
					if ( values[i].toLowerCase().startsWith( val ) )
					{
						return( true );
					}
				}
				break;

			case 3:
				for ( int i = 0; i < values.length; i++ )
				{
					if ( values[i].toLowerCase().indexOf( val ) >= 0 )
					{
						return( true );
					}
				}
				break;
		}

		return( false );
	}
	

	/**
	 * Strictly after, ignoring case: "beta" follows "Alpha", while "alpha" does not follow
	 * "Alpha".
	 */
	static boolean followsOp( String str1, String str2 )
	{
		if ( str1.compareToIgnoreCase( str2 ) > 0 )	// follows ignores case
		{
			return( true );
		}

		return( false );
	}

	
	/**
	 * True when any parseable value satisfies the comparison; unparseable values are skipped.
	 * Example: values {"abc", "7"} with GT 5 skip "abc" and match on 7. An unknown opn matches
	 * nothing.
	 */
	static boolean numericOp( String[] values, float fvalue, int opn )
	{
		boolean match = false;

		for ( int i = 0; i < values.length; i++ )
		{
			float f = TQLUtils.parseFloat( values[i] );
			
			if ( !Float.isNaN( f ) )
			{
				switch( opn )
				{
					case EQ:
						if ( f == fvalue )
						{
							match = true;
						}
						break;
	
					case NE:
						if ( f != fvalue )
						{
							match = true;
						}
						break;
	
					case LT:
						if ( f < fvalue )
						{
							match = true;
						}
						break;

					case LTE:
						if ( f <= fvalue )
						{
							match = true;
						}
						break;

					case GT:
						if ( f > fvalue )
						{
							match = true;
						}
						break;

					case GTE:
						if ( f >= fvalue )
						{
							match = true;
						}
						break;
				}
			}

			if ( match )
			{
				break;
			}
		}

		return( match );
	}

	
	/**
	 * Bounds are inclusive, and b inverts the test for each value. Example: range 1 to 3 over
	 * {"2", "5"} matches for In_Range on 2, and for Not_In_Range on 5. With no parseable values
	 * the result is false either way.
	 */
	static boolean rangeOp( String[] values, float flow, float fhigh, boolean b )
	{
		boolean match = false;

		for ( int i = 0; i < values.length; i++ )
		{
			float f = TQLUtils.parseFloat( values[i] );
			
			if ( !Float.isNaN( f ) && b ^ ( f >= flow && f <= fhigh ) )
			{
				match = true;
				break;
			}
		}

		return( match );
	}

	
	// Operator Codes
	
	public static final int EQ  = 0;
	public static final int NE  = 1;
	public static final int LT  = 2;
	public static final int LTE = 3;
	public static final int GT  = 4;
	public static final int GTE = 5;

	/**
	 * Maps a comparison symbol to its code. Example: ">=" gives GTE (5). Any other string, such as
	 * "==" or "!=", gives -1, which the filter methods turn into an operator error.
	 */
	public static int getOpCode( String value )
	{
		if ( value.equals( "=" ) )
		{
			return( EQ );
		}

		if ( value.equals( "<>" ) )
		{
			return( NE );
		}

		if ( value.equals( ">" ) )
		{
			return( GT );
		}

		if ( value.equals( ">=" ) )
		{
			return( GTE );
		}

		if ( value.equals( "<" ) )
		{
			return( LT );
		}

		if ( value.equals( "<=" ) )
		{
			return( LTE );
		}
		
		return( -1 );
	}
	
	/**
	 * Set in the constructor from the collection's context and item status; the option builders
	 * copy both into every search they configure.
	 */
	private Date date;
	private ItemStatus status;
}
