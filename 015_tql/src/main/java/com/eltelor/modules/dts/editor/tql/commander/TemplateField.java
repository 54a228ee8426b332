package com.eltelor.modules.dts.editor.tql.commander;

import com.eltelor.beans.dts.plugin.DTSAppManager;
import com.eltelor.dts.client.DTSException;
import com.eltelor.dts.client.association.AssociationType;
import com.eltelor.dts.client.association.ConceptAssociation;
import com.eltelor.dts.client.common.DTSObject;
import com.eltelor.dts.client.concept.ConceptAttributeSetDescriptor;
import com.eltelor.dts.client.concept.DTSConcept;
import com.eltelor.dts.client.concept.DTSSearchOptions;
import com.eltelor.dts.client.concept.OntylogConcept;
import com.eltelor.dts.client.namespace.Namespace;
import com.eltelor.dts.client.namespace.NamespaceType;
import com.eltelor.dts.client.term.Term;
import com.eltelor.dts.client.term.TermAttributeSetDescriptor;
import com.eltelor.dts.client.term.TermSearchOptions;
import com.eltelor.modules.dts.editor.plugin.ConceptDropField;
import com.eltelor.modules.dts.editor.tql.SelectorEvaluator;
import com.eltelor.modules.dts.editor.tql.TQLConset;
import com.eltelor.modules.dts.editor.tql.TQLTermset;
import com.eltelor.modules.dts.editor.tql.TQLUtils;
import com.eltelor.modules.dts.editor.tql.beans.Context;
import com.eltelor.modules.dts.editor.tql.beans.Expression;
import com.eltelor.modules.dts.editor.tql.beans.ExpressionElement;
import com.eltelor.modules.dts.editor.tql.beans.QualifiedObject;
import com.eltelor.modules.dts.editor.tql.beans.Selector;
import com.eltelor.modules.dts.editor.tql.parser.TQLKeyword;
import com.eltelor.modules.dts.editor.tql.parser.TQLParameter;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.KeyboardFocusManager;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

/**
 *  This class provides a template field for a named parameter in the
 *  query template.
 **/
class TemplateField extends ConceptDropField
							 implements ActionListener, FocusListener,
							 						  DropTargetListener {

	static final int		ERROR			=	1;
	static final int		CANCEL			=	2;
	static final int		SEARCH			=	3;

    private static final boolean	DEBUG			=	true;
    private TQLParameter			parameter;
    private TemplatePanel			templatePanel;
    private static boolean			USE_SYNONYMS	=	false;
	
    ArrayList<ActionListener>	listeners		=	new ArrayList<ActionListener>();

	
	/*================================================================*/
	/*  Constructor                                                   */
	/*================================================================*/

	/**
	 *  Constructor.
	 *
	 *  @param		panel		The actual TemplatePanel
	 *  @param		parm		The TQLParameter
	 *  @throws     None
	 */
	TemplateField( TemplatePanel panel, TQLParameter parm ) {
	
		super( parm.isConceptType() || parm.isTermType(),
			   parm.isConceptType(), parm.isTermType());
		
		templatePanel = panel;
		parameter = parm;
				
		addFocusListener( this );
		addActionListener( this );
	}
	
	
	TQLParameter getParameter() {
		return parameter;
	}


	/*================================================================*/
	/*  Public Methods                                                */
	/*================================================================*/

	/**
	 *  Set the text of this field.
	 *
	 *  @param		s		The String
	 *  @throws     None
	 */
	public void setText( String s ) {
		super.setText( s );
		// Keeps the start of the text in view. A long, Namespace-qualified name would otherwise
		// show only its tail.
		setCaretPosition(0);
	}

	/**
	 *  Restore the parameter value for this field.
	 *
	 *  @throws     None
	 */
	void restoreValue() {
		
		setText( parameter.getValue() );
	}

	/**
	 *  Clear the text and the parameter value of this field.
	 *
	 *  @throws     None
	 */
	void clear() {
		
		setText( "" );
		parameter.setValue( "" );
	}

	
	/**
	 *  Set text to a Concept or Term value.
	 *
	 *  @param		obj		The object
	 *  @throws     None
	 */
	void setValue( DTSObject obj ) {

		setText( QualifiedObject.getNameForObject( obj ));
		// Firing a synthetic "update" action runs the same validation path as pressing Enter. The
		// parameter value is only stored if the text passes.
		actionPerformed( new ActionEvent( this, 0, "update"));
	}

	
	/**
	 *  Returns the dropped object's name, Namespace-qualified
	 *  for Concepts and Terms.
	 *
	 *  @param		obj		The object
	 *  @return		The value string
	 *  @throws     None
	 */
	protected String getDropValue( DTSObject obj ) {
	
		if ( obj instanceof DTSConcept ) {
			DTSConcept con = (DTSConcept)obj;
			return con.getName() + "[" + getNamespaceName(con.getNamespaceId()) + "]";
		}
		if ( obj instanceof Term ) {
			Term term = (Term)obj;
			return term.getName() + "[" + getNamespaceName(term.getNamespaceId()) + "]";
		}
		return obj.getName();
	}

	
	/**
	 *  Returns the name of the Namespace, or "" on error.
	 *
	 *  @param		id		The Namespace identifier
	 *  @throws     None
	 */
	private String getNamespaceName( int id ) {
	
		try {
			return DTSAppManager.getQuery().getNamespaceQuery().findNamespaceById(id).getName();
		} catch ( Exception e ) {
			e.printStackTrace();
		}
		return "";
	}

    
    /**
	 *	Show the message in the enclosing CommanderPanel, if any.
	 *
	 *	@param		err			The error message
	 *	@return		True if there is an error message
	 *	@throws		none
	 */
    private boolean showDropMessage( String err ) {
		
		// A null message is treated as empty, which clears the panel message and returns false.
		if ( err == null ) err = "";
		
		try {
		
			// The enclosing CommanderPanel is found at run time. When the field is not inside one,
			// the message is dropped.
			CommanderPanel panel = (CommanderPanel)SwingUtilities.getAncestorOfClass(
					Class.forName( "com.eltelor.modules.dts.editor.tql.commander.CommanderPanel" ),
					this );
			if ( panel != null ) panel.showMessage( err );
			
		} catch ( Exception e ) {
			e.printStackTrace();
		}
		
		return !err.equals( "" );
    }

    
	/*================================================================*/
	/*  ActionListener                                                */
	/*================================================================*/

	/**
	 *  Test the validity of the text content.  If valid,
	 *    set the parameter value and move the focus on.
	 *    Otherwise, report an error and reset the text field.
	 *
	 *  @param		ae		The ActionEvent
	 *  @throws     None
	 */
	public void actionPerformed( ActionEvent ae ) {

		// Validation runs first; focus moves on only when the value is accepted. The move is
		// deferred with invokeLater so it happens after the current event has finished.
		if ( validateText() ) {
			SwingUtilities.invokeLater( new Runnable() {
				public void run() {
					KeyboardFocusManager.getCurrentKeyboardFocusManager().focusNextComponent();
				}
			});
		}
	}

	
	/*================================================================*/
	/*  FocusListener                                                 */
	/*================================================================*/

	/**
	 *  Nothing to do.
	 *
	 *  @param		fe		The FocusEvent
	 *  @throws     None
	 */
	public void focusGained( FocusEvent fe ) {
	}

	
	/**
	 *  If the focus event is temporary, ignore it.
	 *  Odd things happen otherwise.
	 *
	 *  @param		fe		The FocusEvent
	 *  @throws     None
	 */
	public void focusLost( FocusEvent fe ) {

		// Temporary focus losses, such as a menu or another window opening, are ignored.
		// Validating on them would pull focus back at odd moments.
		if ( fe.isTemporary() ) return;
		Component comp = fe.getOppositeComponent();
		// Moving to a button skips validation, so clicking a button is not blocked by invalid text
		// in this field.
		if ( comp instanceof JButton ) return;
		if ( !validateText() ) {
			// The focus request is deferred until focus has finished moving away. The field then
			// reclaims it so the user can correct the text.
			SwingUtilities.invokeLater( new Runnable() {
				    public void run() {
						requestFocus();
				    }
				});
			
		}
	}

	
	/*================================================================*/
	/*  Other Methods                                                 */
	/*================================================================*/

	/**
	 *  This is called by the ActionListener.
	 *  Set, validate, or reject the text value.
	 *
	 *  @throws				none
	 */
	boolean validateText() {
	
		String value = getText();
		try {

			// An unchanged value has already been validated and stored, so no lookups or dialogs
			// are repeated.
			if (parameter.getValue().equals(value) ) {
				return true;
			}

			//	Test any attached constraints to the values.
			//	Dereference by name if necessary.

			List<Selector> constraints = parameter.getConstraints();
			// Each constraint may return the value rewritten in Namespace-qualified form. The next
			// constraint and the type check then see that rewritten value.
			for ( int cn = 0; cn < constraints.size(); ++cn ) {
				value = testValue( value, constraints.get(cn) );
			}
			
			switch ( parameter.getType() ) {

			case INTEGER:
				try {
					Integer.parseInt(value);
				} catch ( Exception e ) {
					throw(new ValidationException(ERROR, "Value must be an integer."));
				}
				break;
			case NUMBER:
				try {
					Float.parseFloat(value);
				} catch ( Exception e ) {
					throw(new ValidationException(ERROR, "Value must be a number."));
				}
				break;
			case BOOLEAN:
				if (!value.equalsIgnoreCase("true") &&
						!value.equalsIgnoreCase("false") &&
						!value.equalsIgnoreCase("yes") &&
						!value.equalsIgnoreCase("no") ) {
					throw(new ValidationException(ERROR, "Value must be 'true', 'false', 'yes' or 'no'."));
				}
				break;
			case CONCEPT:
				getNamespaceConceptByName( value, null );
				break;
			case TERM:
				getNamespaceTermByName( value, null );
				break;
			}
			// The text is only reset when a constraint rewrote the value, for example by
			// qualifying "Heart" as "Heart[NS]".
			if ( !getText().equals(value) ) {
				setText( value );
			}
			parameter.setValue( value );
			return true;
			
		} catch ( ValidationException ve ) {
			fireActionEvent( ve.getId(), ve.getMessage() );
			// A SEARCH result leaves the typed text in place while the result dialog is offered.
			// Every other failure restores the last accepted value.
			if ( ve.getId() != SEARCH ) setText( parameter.getValue() );
			return false;
		
		} catch ( Exception e ) {
			e.printStackTrace();
			// Any unexpected error, such as a failed server lookup, is reported generically and
			// the field reverts.
			fireActionEvent( ERROR, "Error accessing DTS knowledgebase." );
			setText( parameter.getValue() );
			return false;
		}
	}
	
	
	/**
	 *  Test the parameter value if there are constraints attached.
	 *
	 *  @param		val			The parameter value
	 *  @param		constraint	The constraint
	 *  @return		The value, Namespace-qualified where it was dereferenced
	 *  @throws		ValidationException if the value fails the constraint
	 *  @throws		Exception on other errors
	 */
	private String testValue( String val, Selector constraint ) throws ValidationException, Exception {
		
		String op = constraint.getOperator();
		// "not" flips each test through XOR below: a check fails when (not) differs from (member).
		// For example, Not_Member_Of fails when the concept is a member.
		boolean not = op.toLowerCase().startsWith( "not" );
		String value;
		
		if ( op.equals( "Member_Of" ) || op.equals( "Not_Member_Of" ) ) {
			
			Context context = (Context)constraint.getValue();
			if ( context.isNamespaceContext() ) {
				
				String space = context.getName();
				int nsid = TQLUtils.getNamespaceId( space );
				Date date = TQLUtils.getNamespaceVersion( nsid, context.getVersionName() ).getReleaseDate();
				
				if ( parameter.isConceptType() ) {
					
					// A -1 Subset id means "filter by Namespace only". The lookup is done as of
					// that Namespace version's release date.
					DTSConcept con = findConceptByName( val, nsid, -1, date );
					val = QualifiedObject.getNameForObject( con );
					if ( not ^ (con.getNamespaceId() != nsid )) {
						throw(new ValidationException( ERROR,
								"Concept must " + (not ? "not " : "" ) + "be a member of Namespace '" + space + "'." ));
					}
					
				} else {
					
					Term term = findTermByName( val, nsid, date );
					val = QualifiedObject.getNameForObject( term );
					if ( not ^ (term.getNamespaceId() != nsid )) {
						throw(new ValidationException( ERROR,
								"Term must " + (not ? "not " : "" ) + "be a member of Namespace '" + space + "'." ));
					}
				}
				
			} else if ( context.isSubsetContext() ) {
				
				String subset = context.getName();
				int ssid = TQLUtils.getSubsetId( subset );
				Date date = TQLUtils.getSubsetVersion( ssid, context.getVersionName() ).getReleaseDate();
				// A -1 Namespace id means "filter by Subset only".
				DTSConcept con = findConceptByName( val, -1, ssid, date );
				val = QualifiedObject.getNameForObject( con );
				if ( not ^ !TQLUtils.isSubsetMember( con, subset ) ) {
					throw(new ValidationException( ERROR,
							"Concept must " + (not ? "not " : "" ) + "be a member of Subset '" + subset + "'." ));
				}
				
			} else {
				
				String name = context.getName();
				if ( parameter.isConceptType() ) {
  
					DTSConcept con = getNamespaceConceptByName( val, null );
					if ( !TQLConset.getInstance().consetExists( name ) ) {
						throw(new ValidationException( ERROR,
								"Unknown ConSet '" + name + "'." ));
					}
					HashSet<DTSConcept> set = TQLConset.getConsetSet(name);
					if ( not ^ !set.contains(con)) {
						throw(new ValidationException( ERROR,
								"Concept must " + (not ? "not " : "" ) + "be a member of ConSet '" + name + "'." ));
					}

				} else {
					
					Term term = getNamespaceTermByName( val, null );
					if ( !TQLTermset.getInstance().termsetExists( name ) ) {
						throw(new ValidationException( ERROR,
								"Unknown TermSet '" + name + "'." ));
					}
					HashSet<Term> set = TQLTermset.getTermsetSet(name);
					if ( not ^ !set.contains(term)) {
						throw(new ValidationException( ERROR,
								"Term must " + (not ? "not " : "" ) + "be a member of TermSet '" + name + "'." ));
					}
				}
			}
			
		} else if (TQLKeyword.isConceptOperator(op)) {
			
			String name = evaluate( (Expression)constraint.getValue() );
			DTSConcept con = getNamespaceConceptByName( name, null );
			// The candidate is looked up in the root concept's Namespace and snapshot, so both are
			// compared in the same version.
			DTSConcept conx = findConceptByName( val, con.getNamespaceId(), -1, con.getSnapshotDate() );
			val = QualifiedObject.getNameForObject( conx );
	
			if ( op.equals("Child_Of") || op.equals("Not_Child_Of") ) {
				if ( not ^ !isChildOf( conx, con, false ) ) {
					throw(new ValidationException( ERROR,
							"Concept must " + (not ? "not " : "" ) + "be a child of '" + name + "'." ));
				}
			} else if ( op.equals("Child_Of_Plus") || op.equals("Not_Child_Of_Plus") ) {
				if ( not ^ !isChildOf( conx, con, true ) ) {
					throw(new ValidationException( ERROR,
							"Concept must " + (not ? "not " : "" ) + "be equal to or a child of '" + name + "'." ));
				}
			} else if ( op.equals("Descendant_Of") || op.equals("Not_Descendant_Of") ) {
				if ( not ^ !isDescendantOf( conx, con, false ) ) {
					throw(new ValidationException( ERROR,
							"Concept must " + (not ? "not " : "" ) + "be a descendant of '" + name + "'." ));
				}
			} else if ( op.equals("Descendant_Of_Plus") || op.equals("Not_Descendant_Of_Plus") ) {
				if ( not ^ !isDescendantOf( conx, con, true ) ) {
					throw(new ValidationException( ERROR,
							"Concept must " + (not ? "not " : "" ) + "be equal to or a descendant of '" + name + "'." ));
				}
			}
			
		} else if (TQLKeyword.isTermOperator(op)) {
			
			String name = evaluate( (Expression)constraint.getValue() );
			Term term = getNamespaceTermByName( name, null );
			// Term operators only resolve and qualify the value here; no relation between the two
			// terms is tested.
			Term termx = findTermByName( val, term.getNamespaceId(), null );
			val = QualifiedObject.getNameForObject( termx );
			
		} else if ( op.equals("In_Range") || op.equals("Not_In_Range") ) {
			
			// The range text has the form "low:high", and either side may be empty. For example,
			// "5:" gives the range 5 to Float.MAX_VALUE, and ":10" gives -Float.MAX_VALUE to 10.
			// Both bounds are inclusive.
			String value2 = (String)constraint.getValue();		// Unevaluated
			int i = value2.indexOf(":");
			String low = value2.substring(0, i);
			Float fLow;
			if ( low.equals("")) {
				fLow = -Float.MAX_VALUE;
			} else fLow = Float.parseFloat(low);
			String high = value2.substring(i+1,value2.length());
			Float fHigh;
			if ( high.equals("")) {
				fHigh = Float.MAX_VALUE;
			} else fHigh = Float.parseFloat(high);
			Float fVal = parseNumber( val);
			if ( not ^ !(fVal >= fLow && fVal <= fHigh ) ) {
				throw(new ValidationException( ERROR, "Value must be between " + low + " and " + high + "." ));
			}
			
		} else if ( TQLKeyword.isNumericOperator(op) ) {
			
			String num = evaluate( (Expression)constraint.getValue() );
			Float fVal = parseNumber( val );
			Float fBase = parseNumber( num );
			// op codes: 0 equal, 1 not equal, 2 less, 3 less or equal, 4 greater, 5 greater or equal
			switch ( SelectorEvaluator.getOpCode(op) ) {
			case SelectorEvaluator.EQ:
				if ( fVal.floatValue() != fBase.floatValue() ) {
					throw(new ValidationException( ERROR, "Value must be equal to " + num ));
				}
				break;
			case SelectorEvaluator.NE:
				if ( fVal.floatValue() == fBase.floatValue() ) {
					throw(new ValidationException( ERROR, "Value must be not equal to " + num ));
				}
				break;
			case SelectorEvaluator.LT:
				if ( fVal >= fBase ) {
					throw(new ValidationException( ERROR, "Value must be less than " + num ));
				}
				break;
			case SelectorEvaluator.LTE:
				if ( fVal > fBase ) {
					throw(new ValidationException( ERROR, "Value must be less than or equal to " + num ));
				}
				break;
			case SelectorEvaluator.GT:
				if ( fVal <= fBase ) {
					throw(new ValidationException( ERROR, "Value must be greater than " + num ));
				}
				break;
			case SelectorEvaluator.GTE:
				if ( fVal < fBase ) {
					throw(new ValidationException( ERROR, "Value must be gteater than or equal to " + num ));
				}
				break;
			}
			
		} else if ( op.equals("Matches") || op.equals("Not_Matches") ) {
			
			String pattern = (String)constraint.getValue();
			try {
				// matches() requires the whole value to match the pattern, not just a substring of
				// it.
				if ( not ^ !Pattern.compile(pattern).matcher(val).matches() ) {
					throw(new ValidationException( ERROR,
							"Value must " + (not ? "not " : "" ) + "match pattern: '" + pattern + "'." ));
				}
			} catch ( PatternSyntaxException e ) {
				throw(new ValidationException( ERROR,
						"Error matching pattern constraint '" + pattern + "'." ));
			}
			
		} else {
			
			// Any other operator is treated as an equality test, using a case-insensitive wildcard
			// match against the evaluated expression.
			value = evaluate( (Expression)constraint.getValue() );
			if ( not ^ !wildEquals( val, value ) ) {
				throw(new ValidationException( ERROR,
						"Value must " + (not ? "not " : "" ) + "be equal to '" + value + "'." ));
			}			
		}
		
		return val;
	}

	
	/**
	 *  Evaluate the expression: literals joined by add, subtract
	 *  or concatenate operators.
	 *
	 *  @param		expr		The expression
	 *  @return		The value string
	 *  @throws     Exception if an element is not a literal
	 */
	private String evaluate( Expression expr ) throws Exception {
		
		// An absent or empty expression evaluates to "".
		if ( expr == null || expr.getElements().size() == 0 ) return "";
		
		// Elements alternate as literal, operator, literal and so on. The first literal seeds the
		// running result.
		StringBuffer sb = new StringBuffer(evaluateElement( (ExpressionElement)expr.getElements().get(0) ));
		for ( int n = 1; n < expr.getElements().size(); ++n ) {
			
			// The index advances twice per pass: once to read the operator and once, here, to
			// reach the literal that follows it. For example, ["2", "+", "3", "&", "x"] gives "5",
			// then "5x".
			ExpressionElement element = (ExpressionElement)expr.getElements().get(n++);
			String value = evaluateElement( (ExpressionElement)expr.getElements().get(n) );
			switch( element.getType() ) {
				
			case ADD_OP:
				float f1 = TQLUtils.parseFloat( sb.toString() );
				float f2 = TQLUtils.parseFloat( value );
				// Arithmetic replaces the running text with the result, so later concatenation
				// appends to the number. For example, "5" rather than "5.0".
				sb.setLength(0);
				sb.append(floatToString( f1 + f2 ));
				break;
			case SUB_OP:
				f1 = TQLUtils.parseFloat( sb.toString() );
				f2 = TQLUtils.parseFloat( value );
				sb.setLength(0);
				sb.append(floatToString( f1 - f2 ));
				break;
			case CAT_OP:
				sb.append( value );
				break;
			}
		}		
		
		return sb.toString();
	}


	/**
	 *  Returns a string representation of the floating point
	 *  number, excluding any ".0" that Java likes to add.
	 *
	 *  @param		f			The float
	 *  @return		The value string
	 *  @throws		none
	*/
	private String floatToString( float f ) {
		
		String str = f + "";
		// For example, 5.0f becomes "5", while 2.5f stays "2.5".
		if ( str.endsWith( ".0" ) ) return str.substring( 0, str.length() - 2 );
		return str;
	}

	
	/**
	 *  Returns the value of a literal expression element.
	 *
	 *  @param		element		The ExpressionElement
	 *  @return		The value string
	 *  @throws     Exception if the element is not a literal
	 */
	private String evaluateElement( ExpressionElement element ) throws Exception {
		
		switch( element.getType() ) {
			
		case LITERAL:
			return (String)element.getValue();
		default:
			throw( new Exception( "Illegal expression element: '" + element.getType() + "'." ));
		}
	}


	/**
	 *  Do a case-insensitive wildcard equals search.  Wildcards
	 *  are not allowed as value-cases (o,y), but they are
	 *  allowed as substitute cases (*,z).
	 *
	 *  @param		value		The target value
	 *  @param		target		The substitute value
	 *  @return		Equal or not
	 *  @throws		none
	 */
	private boolean wildEquals( String value, String target ) {

		String tar = target.toLowerCase();
		// Tests use the original target and comparisons use the lowered copy. For example, "*art*"
		// matches "Heart", "art*" matches "Artery", "*art" matches "Heart", and "art" matches only
		// "ART" in any case.
		if (target.startsWith("*")) {			// *x
			if ( target.endsWith("*")) {		// *x*
				if ( value.toLowerCase().indexOf(tar.substring(1,tar.length()-1) ) >= 0) {
					return true;
				}
				return false;
			} else {							// *x
				return( value.toLowerCase().endsWith(tar.substring(1)));
			}
		} else if ( target.endsWith("*")) {		// x*
			return ( value.toLowerCase().startsWith( tar.substring(0,tar.length()-1)));
		}
		return value.toLowerCase().equals(tar);	// x
	}

	
	/**
	 *  Retrieve a Concept from the DTS KB using the
	 *  Namespace-qualified name.  If not found, throw
	 *   a ValidationException.
	 *
	 *  @param		name		The Concept name
	 *  @param		date		The release version chosen
	 *  @return		The Concept object
	 *  @throws		ValidationException
	 */
	private DTSConcept getNamespaceConceptByName( String name, Date date ) throws Exception {

		// A trailing "]" is the only test of qualification applied here, as in "Name[Namespace]".
		if ( !name.endsWith( "]" ) ) {
	    	throw(new ValidationException( ERROR, "Concept reference '" + name + "' must be Namespace-qualified." ));
		}
		
		// The shared NO_ATTRIBUTES descriptor is cloned, so setting a snapshot date does not
		// change it for other callers.
		ConceptAttributeSetDescriptor casd =
				(ConceptAttributeSetDescriptor) ConceptAttributeSetDescriptor.NO_ATTRIBUTES.clone();
		if ( date != null ) casd.setSnapshotDate( date );
		DTSConcept con = (DTSConcept)QualifiedObject.getObjectForName( name, casd, "" );

		if ( con == null ) {
			throw(new ValidationException( ERROR, "Unknown Concept '" + name + "'." ));
		}
		
		return con;
	}
	

	/**
	 *  Retrieve a Term from the DTS KB using the Namespace-
	 *  qualified name.
	 *
	 *  @param		name		The Term name
	 *  @param		date		The release version chosen
	 *  @return		The Term object
	 *  @throws		ValidationException
	 */
	private Term getNamespaceTermByName( String name, Date date ) throws Exception {

		if ( !name.endsWith( "]" ) ) {
	    	throw(new ValidationException( ERROR, "Term reference '" + name + "' must be Namespace-qualified." ));
		}

		TermAttributeSetDescriptor tasd =
				(TermAttributeSetDescriptor) TermAttributeSetDescriptor.NO_ATTRIBUTES.clone();
		if ( date != null ) tasd.setSnapshotDate( date );
		Term term = (Term)QualifiedObject.getObjectForName( name, tasd, "" );

		if ( term == null ) {
			throw(new ValidationException( ERROR, "Unknown Term '" + name + "'." ));
		}
	
		return term;
	}
	

	/**
	 *  For those objects that require the fully qualified name,
	 *  convert the string to that format if necessary.
	 *
	 *  @param		value		The parameter value
	 *  @param		id			The Namespace ID
	 *  @return		The qualified parameter value
	 *  @throws     none
	 */
	private String qualifyObjectParameter ( String value, int id ) {
	
		// The Namespace name is looked up only when the value lacks a "[...]" suffix.
		if ( !value.endsWith("]")) {
			return qualifyObjectParameter( value, TQLUtils.getNamespace(id).getName() );
		}
		return value;
	}


	/***
	 *  For those objects that require the fully qualified name,
	 *  convert the string to that format if necessary.
	 *
	 *  @param		value		The parameter value
	 *  @param		name		The Namespace name
	 *  @return		The qualified parameter value
	 *  @throws     none
	 */
	private String qualifyObjectParameter ( String value, String name ) {
	
		if ( !value.endsWith("]")) {
			value = value + "[" + name + "]";
		}
		return value;
	}


	/**
	 *  Parse the string, making sure it's a number.
	 *
	 *  @param		s			The number string
	 *  @return		A Float
	 *  @throws		ValidationException
	 */
	private Float parseNumber( String s ) throws ValidationException {
		
		try {
			return Float.parseFloat( s );			
		} catch ( Exception e ) {
			throw( new ValidationException( ERROR, "Value must be a number" ));
		}
	}

	
    /**
     *  Builds the data format error message from the parameter
     *  help, or the parameter name if there is no help.
     *
     *  @return     The error message
     *  @throws     None
     */
    private String getValidationErrorMessage() {

		String err = "Improper data format. ";
		
		String help = parameter.getHelp();
		// Falls back to the parameter name when the help text is empty.
		err += help.equals("") ? parameter.getName() : help;
		return err;
    }


	/*================================================================*/
	/*  Navigation Methods                                            */
	/*================================================================*/

	/**
	 *  Determine if one concept is a child of the other.
	 *  The concepts must be from the same Namespace.
	 *
	 *  @param		con			The possible child concept
	 *  @param		root		The root concept
	 *  @param		isPlus		Allow the root itself to match
	 *  @return		True if the concept is a child of root
	 *  @throws		Exception
	 */
	private boolean isChildOf( DTSConcept con, DTSConcept root, boolean isPlus ) throws Exception {
		
		// With isPlus, the root itself counts as a match.
		if ( isPlus && con.equals(root) ) return true;
		
		QualifiedObject axisObj = getAxisObject( root.getNamespaceId() );
		Object[] parents;
		
		// A null axis means an Ontylog Namespace, where the parents come from the navigation
		// query. Other Namespaces use "Parent Of" associations.
		if ( axisObj == null ) {
			parents = DTSAppManager.getQuery().getNavQuery().getNavParentContext( (OntylogConcept)con,
					ConceptAttributeSetDescriptor.NO_ATTRIBUTES ).getParents();
		} else {
			parents = getThesaurusParents( con, axisObj );
		}
			
		for ( Object parent : parents ) {
			DTSConcept cn = (DTSConcept)parent;
			if ( cn.equals( root ) ) return true;
		}
		
		return false;
	}
	

	/**
	 *  Determine if one concept is a descendant of the other.
	 *  The concepts must be from the same Namespace.
	 *
	 *  @param		con			The possible child concept
	 *  @param		root		The root concept
	 *  @param		isPlus		Allow the root itself to match
	 *  @return		True if the concept is a descendant of root
	 *  @throws		Exception
	 */
	private boolean isDescendantOf( DTSConcept con, DTSConcept root, boolean isPlus ) throws Exception {
		
		if ( isPlus && con.equals(root) ) return true;
		
		QualifiedObject axisObj = getAxisObject( root.getNamespaceId() );
		
		if ( axisObj == null ) {
			// Ontylog Namespaces use the classifier's subsumption test directly.
			return DTSAppManager.getQuery().getClassQuery().isSubConcept( (OntylogConcept)con, (OntylogConcept)root );
		} else {
			return isDescendantSub( con, root, axisObj );
		}
	}
	
	
	/**
	 *	Returns true if con is a descendant of root following
	 *	any parent along the specified association.
	 *
	 *  @param		con			The possible child concept
	 *  @param		root		The root concept
	 *  @param		obj			The association type
	 *  @return		True if the concept is a descendant of root
	 *  @throws		none
	 */
    private boolean isDescendantSub( DTSConcept con, DTSConcept root, QualifiedObject obj ) {
    	
    	// Every parent is followed at each level. Recursion stops at a concept with no parents.
    	DTSConcept[] concepts = getThesaurusParents(con, obj);
		if (concepts.length == 0)
			return false;
			
		for ( DTSConcept cn : concepts ) {
			if ( cn.equals( root ) || isDescendantSub( cn, root, obj ) ) return true;
		}
		
		return false;
    }
    
    
	/**
	 *  Retrieves the "Parent Of" association type of a Namespace.
	 *  Ontylog Namespaces need none and get null.
	 *
	 *  @param		nsid		The Namespace ID
	 *  @return		The association type, or null
	 *  @throws		ValidationException
	 */
    private QualifiedObject getAxisObject( int nsid ) throws ValidationException {

		try {
			Namespace space = DTSAppManager.getQuery().getNamespaceQuery().findNamespaceById(nsid);
	        // Ontylog and Ontylog extension Namespaces have their hierarchy built in and need no
	        // association axis.
	        if ( space.getNamespaceType().equals( NamespaceType.ONTYLOG ) ||
					space.getNamespaceType().equals( NamespaceType.ONTYLOG_EXTENSION ) ) {
				return null;
	        } else {
		        String axisName = "Parent Of";
		        AssociationType obj = DTSAppManager.getQuery().getAssociationQuery().findAssociationTypeByName( axisName, nsid );
	        	return new QualifiedObject( obj );
	        }
		} catch ( Exception e ) {
			e.printStackTrace();
			// Any lookup failure becomes a validation error, so the field reports it instead of
			// crashing.
			throw(new ValidationException( ERROR, "Error accessing Namespace Axis." ));
		}
    }


	/**
	 *  Retrieves the parents of the concept in the current Namespace.
	 *
	 *  @param		con			The concept in question
	 *  @param		axisObj		The association type
	 *  @return		The resulting parent Concepts
	 */
    private DTSConcept[] getThesaurusParents( DTSConcept con, QualifiedObject axisObj ) {

		// The direction of the association decides whether parents are read from inverse or
		// forward associations, and from the from-end or the to-end.
		boolean inverse = !axisObj.isInverse();
		// The concept is refetched with all attributes so that its associations are available. On
		// failure the original concept is used.
		con = fillConceptWithAttributes(con, ConceptAttributeSetDescriptor.ALL_ATTRIBUTES );
		ConceptAssociation[] assns;
		if (inverse) {
			assns = con.getFetchedInverseConceptAssociations();
		} else {
			assns = con.getFetchedConceptAssociations();
		}
		int n = 0;
		int i;
		// First pass: entries of other association types are nulled out of the fetched array and
		// counted. The count sizes the result array.
		for (i = 0; i < assns.length; i++) {			
			if ( !(assns[i].getAssociationType().equals(axisObj.getObject())) ) {
				assns[i] = null;
				n++;
			}
		}
		DTSConcept[] parents = new DTSConcept[assns.length-n];
		n = 0;
		// Second pass: the surviving entries are copied into the result in their original order.
		for (i = 0; i < assns.length; i++) {
			if (assns[i] != null) {
				if (inverse) {
					parents[n++] = assns[i].getFromConcept();
				} else {
					parents[n++] = assns[i].getToConcept();
				}
			}
		}
		
		return parents;
    }
    
    
	/**
	 *  Retrieve the full attributes of the concept set.
	 *
	 *  @param		cons		The original concepts
	 *  @param		casd		The attribute descriptor
	 *  @return		The revised concept set
	 */
    private DTSConcept[] fillConceptsWithAttributes( DTSConcept[] cons, ConceptAttributeSetDescriptor casd ) {
		
		// A failed lookup leaves that slot, and every slot after it, null.
		DTSConcept[] res = new DTSConcept[cons.length];
		try {
			for (int i = 0; i < cons.length; i++) {
				res[i] = DTSAppManager.getQuery().getSearchQuery().findConceptById( cons[i].getId(),
														cons[i].getNamespaceId(), casd);
			}
		} catch (DTSException e) {
		    e.printStackTrace();
		}
		
		return res;
	}
	
	
	/**
	 *  Retrieve the full attributes of the concept.
	 *
	 *  @param		con			The original concept
	 *  @param		casd		The attribute descriptor
	 *  @return		The revised concept
	 */
    private DTSConcept fillConceptWithAttributes( DTSConcept con, ConceptAttributeSetDescriptor casd ) {
		
		try {
		    con = DTSAppManager.getQuery().getSearchQuery().
		    		findConceptById(con.getId(), con.getNamespaceId(), casd);
		} catch (DTSException e) {
		    e.printStackTrace();
		}
		
		return con;
	}
    
	
	/*================================================================*/
	/*  Search Methods                                                */
	/*================================================================*/
	
	/**
	 *	Find a Concept by name, filtered by Namespace or Subset.
	 *	A Namespace-qualified name is looked up directly.  An
	 *	unqualified name is first tried in the Namespace and its
	 *	Baseline; otherwise a wildcard search is done, the results
	 *	are shown in a ResultListDialog for the user to choose from
	 *	and a SEARCH ValidationException is thrown.  Throw a message
	 *	if no Concept is found.
	 *
	 *	@param		nam			The name string to search for
	 *	@param		spaceId		The Namespace ID - filter option
	 *	@param		subsetId	The Subset ID - filter option
	 *	@param		date		The date of the search version
	 *	@return		The Concept queried for
	 * 	@throws  	Exception
	 */
	private DTSConcept findConceptByName( String nam, int spaceId, int subsetId, Date date ) throws Exception {

		DTSSearchOptions sopts = new DTSSearchOptions( Integer.MAX_VALUE - 1, 0 );
	    ConceptAttributeSetDescriptor casd =
				(ConceptAttributeSetDescriptor) ConceptAttributeSetDescriptor.NO_ATTRIBUTES.clone();
	    sopts.setAttributeSetDescriptor( casd );
	    boolean showNS = false;
	    DTSConcept[] cons;
		
		int baseid = -1;
		String name = nam;
		if (spaceId >= 0) {
			baseid = TQLUtils.getBaseSpaceId(spaceId);			
		}
	    
		// A qualified name is fetched directly. With a Namespace filter it is returned without
		// further checks.
		if ( name.endsWith( "]" ) ) {
			DTSConcept con;
			try {
				con = getNamespaceConceptByName( name, date );
			} catch ( Exception e ) {
				e.printStackTrace();
		    	throw(new ValidationException( ERROR, "Error accessing Concept '" + nam + "'." ));
			}
			if ( spaceId >= 0 ) {
				return con;
			}
			
			// With a Subset filter the concept is returned whether or not the Subset search finds
			// it; the caller tests membership.
			try {
				sopts.setSubsetSearch( true );
				sopts.setContentId( subsetId );
				sopts.setSnapshotDate( date );
				casd.setSnapshotDate( date );
			    cons = DTSAppManager.getQuery().getSearchQuery().
				    		findConceptsWithNameMatching( con.getName(), sopts, false );
			    for ( DTSConcept cn : cons ) {
			    	if ( cn.equals( con ) ) return con;
			    }
			} catch ( Exception e ) {
				e.printStackTrace();
				String subsetName = TQLUtils.getSubset( subsetId ).getName();
		    	throw(new ValidationException( ERROR, "Error accessing Concept '" + nam + "' in Subset '" + subsetName + "'." ));
			}
			
			return con;
			
		} else if ( name.indexOf("*") < 0 && spaceId >= 0 ) {
			try {
				return getNamespaceConceptByName( qualifyObjectParameter( name, spaceId ), date );
			} catch ( Exception e ) {
				if (baseid >= 0) {
					try {
						return getNamespaceConceptByName( qualifyObjectParameter( name, baseid ), date );
					} catch ( Exception e1 ) {
						// do nothing
					}
				}
				name += "*";			// now do a search (TailMatch)
			}
		}

		if ( DEBUG ) System.out.println( "TQLCommander.finding Concept with name '" + name + "'" );
		
		try {

			// The wait cursor is reset on both the error path and the success path below.
			setCursor( Cursor.getPredefinedCursor( Cursor.WAIT_CURSOR ) );
			if ( subsetId >= 0 ) {
				sopts.setSubsetSearch( true );
				sopts.setContentId( subsetId );
				sopts.setSnapshotDate( date );
				casd.setSnapshotDate( date );
				cons = DTSAppManager.getQuery().getSearchQuery().
			    		findConceptsWithNameMatching( name, sopts, USE_SYNONYMS );
				showNS = true;
			} else if (baseid >= 0) {
				sopts.setContentId( spaceId );
				sopts.setSnapshotDate( date );
				casd.setSnapshotDate( date );
				DTSConcept[] conse = DTSAppManager.getQuery().getSearchQuery().
						findConceptsWithNameMatching(name, sopts, USE_SYNONYMS);
				sopts.setContentId( baseid );
				DTSConcept[] consb = DTSAppManager.getQuery().getSearchQuery().
						findConceptsWithNameMatching(name, sopts, USE_SYNONYMS);
				cons = new DTSConcept[conse.length + consb.length];
				for (int i = 0; i < conse.length; i++) {
					cons[i] = conse[i];
				}
				for (int i = 0; i < consb.length; i++) {
					cons[i+conse.length] = consb[i];
				}
				showNS = true;
			} else {
				sopts.setContentId( spaceId );
				cons = DTSAppManager.getQuery().getSearchQuery().
			    		findConceptsWithNameMatching( name, sopts, USE_SYNONYMS );
			}
		} catch ( Exception e ) {
			setCursor( Cursor.getDefaultCursor() );
			e.printStackTrace();
	    	throw(new ValidationException( ERROR, "Unknown Concept '" + nam + "'." ));
		}
		setCursor( Cursor.getDefaultCursor() );
		
		if ( cons.length == 0 ) {
	    	throw(new ValidationException( ERROR, "No Concept '" + nam + "' found." ));
		}
		// A search never returns a concept. The user picks from the dialog, and the SEARCH
		// exception tells validateText to keep the typed text.
		ResultListDialog.showResults( this, cons, showNS );
		
		throw(new ValidationException( SEARCH, "search for '" + nam + "'" ));
    }
    
    
	/**
	 *	Find a Term by name in a Namespace.  A Namespace-qualified
	 *	name is looked up directly.  An unqualified name is first
	 *	tried in the Namespace and its Baseline; otherwise a wildcard
	 *	search is done, the results are shown in a ResultListDialog
	 *	for the user to choose from and a SEARCH ValidationException
	 *	is thrown.  Throw a message if no Term is found.
	 *
	 *	@param		nam			The name string to search for
	 *	@param		spaceid		The Namespace ID - filter option
	 *	@param		date		The date of the search version
	 *	@return		The Term queried for
	 * 	@throws  	ValidationException
	 */
	private Term findTermByName( String nam, int spaceid, Date date ) throws ValidationException {

	    Term[] terms;
	    boolean showNS = false;
		
		int baseid = -1;
		String name = nam;
		// Unlike concepts, a Namespace is always applied to terms, and its Baseline is looked up
		// unconditionally.
		baseid = TQLUtils.getBaseSpaceId(spaceid);	    
	    
		// A qualified name is looked up directly, without any Namespace check.
		if ( name.endsWith( "]" ) ) {
			try {
				return getNamespaceTermByName( name, date );
			} catch ( Exception e ) {
				e.printStackTrace();
		    	throw(new ValidationException( ERROR, "Error accessing Term '" + nam + "'." ));
			}
		}

		if ( name.indexOf("*") < 0 ) {
			try {
				return getNamespaceTermByName( qualifyObjectParameter( name, spaceid ), date );
			} catch ( Exception e ) {
				if (baseid >= 0) {
					try {
						return getNamespaceTermByName( qualifyObjectParameter( name, baseid ), date );
					} catch ( Exception e1 ) {
						// do nothing
					}
				}			
				name += "*";			// now do a search (TailMatch)
			}
		}
		
		if ( DEBUG ) System.out.println( "TQLCommander.finding Term with name '" + name + "'" );
		TermSearchOptions topts = new TermSearchOptions( Integer.MAX_VALUE, 0, TermAttributeSetDescriptor.ALL_ATTRIBUTES );
		
		try {
			
			setCursor( Cursor.getPredefinedCursor( Cursor.WAIT_CURSOR ) );
			if (baseid >= 0) {
				topts.setNamespaceId( spaceid );
				Term[] termse = DTSAppManager.getQuery().getTermSearchQuery().findTermsWithNameMatching(name, topts);
				topts.setNamespaceId( baseid );
				Term[] termsb = DTSAppManager.getQuery().getTermSearchQuery().findTermsWithNameMatching(name, topts);
				terms = new Term[termse.length + termsb.length];
				for (int i = 0; i < termse.length; i++) {
					terms[i] = termse[i];
				}
				for (int i = 0; i < termsb.length; i++) {
					terms[i+termse.length] = termsb[i];
				}
				showNS = true;
			} else {
				topts.setNamespaceId( spaceid );
				terms = DTSAppManager.getQuery().getTermSearchQuery().findTermsWithNameMatching( name, topts );
			}
		} catch ( Exception e ) {
			setCursor( Cursor.getDefaultCursor() );
			e.printStackTrace();
	    	throw(new ValidationException( ERROR, "Unknown Term '" + nam + "'." ));
		}
		setCursor( Cursor.getDefaultCursor() );
		
		if ( terms.length == 0 ) {
	    	throw(new ValidationException( ERROR, "No Term '" + nam + "' found." ));
		}
		// As with concepts, the dialog offers the matches and SEARCH is always thrown. A term is
		// only returned from the direct lookups above.
		ResultListDialog.showResults( this, terms, showNS );
		
		throw(new ValidationException( SEARCH, "search for '" + nam + "'" ));
    }


	/*================================================================*/
	/*  Custom Event Support                                          */
	/*================================================================*/

	public void addErrorListener( ActionListener listener ) {
		listeners.add( listener );
	}

	public void removeErrorListener( ActionListener listener ) {
		listeners.remove( listener );
	}

	/**
	 * Listeners receive the ValidationException id (ERROR, CANCEL or SEARCH) as the event id and
	 * the message as the command string.
	 */
	protected void fireActionEvent( int id, String cmd ) {
		
		for ( ActionListener listener : listeners ) {
			listener.actionPerformed( new ActionEvent( this, id, cmd ) );
		}
	}


	/*================================================================*/
	/*  Custom Exception Class                                        */
	/*================================================================*/

	/**
	 *  Validation failure carrying an id (ERROR, CANCEL or SEARCH).
 	 */
	private class ValidationException extends Exception {

		int id;

		ValidationException( int id, String mess ) {
			super( mess );
			this.id = id;
		}

		int getId() {
			return id;
		}
	}

	
}
/**
 *  End of Source.
 *  TemplateField.java
 *  This class provides a template field for a named parameter in the
 *  query template.
 */
