/*
 * Builds violation element descriptors for a flow path as a visitor over path elements, and merges
 * neighbouring descriptors into one. A descriptor's type is derived from an element presentation:
 * its kind comes from the point description, its thrown types and throwing method are added when
 * exceptions are shown, and it is marked important. Merging combines kinds, importance,
 * exceptions, comments, source ranges, namespaces and children, and lets subclasses merge
 * properties. Subclasses supply the top-level list, the previous descriptor and the child filter,
 * and must set _descriptor before visiting a definition or scope boundary. Every type assigned
 * through updateDescriptorType is reported to the optional listener before it is stored.
 */
package com.ellelia.xtest.flowanalysis.checker;

import com.ellelia.xtest.flowanalysis.analyser.ElementPresentation;
import com.ellelia.xtest.flowanalysis.analyser.IFlowPathElementPointer;
import com.ellelia.xtest.flowanalysis.analyser.IPresentationProvider;
import com.ellelia.xtest.flowanalysis.cfg.dumper.CfeDumper;
import com.ellelia.xtest.flowanalysis.cfg.element.IControlFlowElement;
import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;
import com.ellelia.xtest.flowanalysis.cfg.element.IScopeBoundary;
import com.ellelia.xtest.flowanalysis.cfg.element.ISimpleAssignment;
import com.ellelia.xtest.flowanalysis.cfg.element.IThrowStatement;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodExit;
import com.ellelia.xtest.flowanalysis.cfg.element.utils.UCfeFlags;
import com.ellelia.xtest.flowanalysis.cfg.element.visitor.PathElementVisitorAdapter;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.FieldAccess;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.named.GlobalVariable;
import com.ellelia.xtest.flowanalysis.cfg.location.SourceLocation;
import com.ellelia.xtest.flowanalysis.checker.internal.FAElementDescriptorType;
import com.ellelia.xtest.flowanalysis.checker.internal.FAViolationElementDescriptor;
import com.ellelia.xtest.flowanalysis.ruleengine.ViolationPathElementCommentList;
import com.ellelia.xtest.language.api.IModelMethod;
import com.ellelia.xtest.language.api.IModelType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * AbstractElementDescriptorsBuilder contains the common implementation of element descriptor builders.
 */
public abstract class AbstractElementDescriptorsBuilder extends PathElementVisitorAdapter {

  protected IFlowPathElementPointer _pathElement = null;

  protected final IPresentationProvider _presentationProvider;

  // Flag used to detect if visitPathElement() method was really used to visit given descriptor's
  // path element:
  protected boolean _bVisited = false;

  /**
   * Currently build descriptor.
   */
  protected FAViolationElementDescriptor _descriptor = null;

  /**
   * While merging descriptors, we have to store last descriptor with source location in order to
   * use it's source location for creating violation descriptor.
   */
  protected FAViolationElementDescriptor _lastDescriptorWithSourceRange = null;

  /**
   * May be null, in which case updateDescriptorType only sets the type.
   */
  private final IDescriptorTypeChangeListener _descriptorTypeChangeListener;

  /**
   * Tracked variables of the element handled by the previous updatePrevious call. It starts empty,
   * so the first call never marks a descriptor important.
   */
  protected Map<String, String> _previousTrackedVariables = new LinkedHashMap<String, String>();

  /**
   * Used as the thrown-types text for throw statements instead of the dumped thrown types.
   */
  public static final String EXCEPTIONS_TYPE_REPLACEMENT = "throwStatement";

  protected AbstractElementDescriptorsBuilder( IPresentationProvider presentationProvider,
                                               IDescriptorTypeChangeListener descriptorTypeChangeListener ) {
    _presentationProvider = presentationProvider;
    _descriptorTypeChangeListener = descriptorTypeChangeListener;
  }

  public final void setFlowElement( IFlowPathElementPointer pathElement ) {
    _pathElement = pathElement;
  }

  /**
   * Only for definitions flagged with DEFAULT_DEFINITION whose target is a field or global
   * variable. When the current descriptor is kind 'N', the element counts as visited. Assumes
   * _descriptor is not null.
   */
  public void visit( ISimpleAssignment definitionCfe ) {
    if( UCfeFlags.testFlag( definitionCfe, UCfeFlags.DEFAULT_DEFINITION ) &&
        (definitionCfe.getDefinedVariable() instanceof FieldAccess ||
        definitionCfe.getDefinedVariable() instanceof GlobalVariable) ) {
      // THIS.x, a.x or global.x
      FAElementDescriptorType type = _descriptor.getType();
      // Only a kind 'N' descriptor absorbs such a definition. For any other kind _bVisited keeps
      // its current value rather than being reset to false.
      if( type.getKind() == 'N' ) {
        // definition has same descriptor as previous cfe
        _bVisited = true;
      }
    }
  }

  /**
   * Compares the two descriptors by their types only, and returns a new type without changing
   * either descriptor.
   */
  protected static FAElementDescriptorType mergeDescriptorsTypes( FAViolationElementDescriptor descriptor1,
                                                                  FAViolationElementDescriptor descriptor2 ) {
    FAElementDescriptorType type1 = descriptor1.getType();
    FAElementDescriptorType type2 = descriptor2.getType();
    return mergeDescriptorsTypes( type1, type2 );
  }

  /**
   * When exception text is present, the type is never important, whatever bImportant says, and it
   * keeps the throwing method. Without exception text the throwing method is dropped. For example,
   * (true, "IOException", "A.m", 'C') yields an unimportant 'C' type that carries both strings.
   */
  protected static FAElementDescriptorType createDescriptorType( boolean bImportant,
                                                                 String sExceptions,
                                                                 String sTrowingMethod,
                                                                 char kind ) {
    if( sExceptions != null ) {
      return new FAElementDescriptorType( false, sTrowingMethod, sExceptions, kind );
    }
    return new FAElementDescriptorType( bImportant, null, null, kind );
  }

  /**
   * Copies the presentation's tracked variables in insertion order and drops those with empty
   * values, so {x=1, y=""} becomes {x=1}. A null value would make length() throw.
   */
  protected static LinkedHashMap<String, String> getTrackedVariables( ElementPresentation presentation ) {
    LinkedHashMap<String, String> trackedVariables = presentation.getTrackedVariables();
    LinkedHashMap<String, String> result = new LinkedHashMap<String, String>();
    for( Map.Entry<String, String> property : trackedVariables.entrySet() ) {
      String sValue = property.getValue();
      if( sValue.length() > 0 ) {
        result.put( property.getKey(), sValue );
      }
    }
    return result;
  }

  /**
   * Updates descriptor's type and notifies the listener if it exists.
   */
  protected void updateDescriptorType( FAElementDescriptorType type, FAViolationElementDescriptor descriptor ) {
    // The listener is called before setType, so the descriptor still has its old type while the
    // listener sees the new one.
    if( _descriptorTypeChangeListener != null ) {
      _descriptorTypeChangeListener.descriptorTypeChanged( descriptor, type );
    }
    descriptor.setType( type );
  }

  /**
   * @return <code>true</code> if <code>rootElement</code> has any children
   */
  protected final boolean setChildren( FAViolationElementDescriptor rootElement,
                                       Collection<FAViolationElementDescriptor> children ) {
    Collection<FAViolationElementDescriptor> feasibleChildren =
        new ArrayList<FAViolationElementDescriptor>( children.size() );
    FAElementDescriptorType importantChildType = null;
    for( FAViolationElementDescriptor child : children ) {
      FAElementDescriptorType type = child.getType();
      // A child counts as important when it is flagged important or has any kind other than 'N'.
      // The types of all such children are folded into one merged type.
      if( type.isImportant() || (type.getKind() != 'N') ) {
        importantChildType = importantChildType == null ? type
            : mergeDescriptorsTypes( importantChildType, type );
      }
      // Filtering is independent of importance. An important child may be left out of the children
      // and still affect the root's type below.
      if( shouldAddToPresentation( child ) ) {
        feasibleChildren.add( child );
      }
    }

    if( importantChildType != null ) {
      FAElementDescriptorType type = rootElement.getType();
      FAElementDescriptorType newType;
      // When some children remain, the root becomes important but keeps its own kind, exceptions
      // and throwing method. When every child was filtered out, the children's merged type is
      // folded into the root's type so their kind and exceptions still show on the root.
      if( feasibleChildren.size() > 0 ) {
        newType = new FAElementDescriptorType( true,
                                               type.getThrowingMethodPresentation(),
                                               type.getThrownTypes(),
                                               type.getKind() );
      } else {
        newType = mergeDescriptorsTypes( importantChildType, type );
      }
      updateDescriptorType( newType, rootElement );
    }
    // The children are set even when the list is empty, which replaces any children the root had
    // before.
    rootElement.setChildren( feasibleChildren.toArray( new FAViolationElementDescriptor[feasibleChildren.size()] ) );
    return feasibleChildren.size() > 0;
  }

  protected abstract boolean shouldAddToPresentation( FAViolationElementDescriptor child );

  protected abstract ArrayList<FAViolationElementDescriptor> getTopLevel();

  protected void visitScopeBoundary( IScopeBoundary scopeBoundary ) {
    // Unlike visit(ISimpleAssignment), this always overwrites _bVisited: it becomes true for kind
    // 'N' and false for any other kind.
    _bVisited = _descriptor.getType().getKind() == 'N';
  }

  protected FAViolationElementDescriptor createDescriptor( FAElementDescriptorType type,
                                                           IControlFlowElement firstElement,
                                                           IControlFlowElement lastElement,
                                                           ViolationPathElementCommentList sComments ) {
    FAViolationElementDescriptor descriptor = new FAViolationElementDescriptor( type,
                                                                                firstElement,
                                                                                lastElement,
                                                                                sComments );
    // New descriptors go through updateDescriptorType so the listener also sees their first type.
    updateDescriptorType( type, descriptor );
    return descriptor;
  }

  protected abstract LinkedHashMap<String, String> mergeProperties( FAViolationElementDescriptor previous,
                                                                    FAViolationElementDescriptor last,
                                                                    FAElementDescriptorType mergedType );

  protected final FAViolationElementDescriptor mergeDescriptors( FAViolationElementDescriptor previous,
                                                                 FAViolationElementDescriptor last ) {
    // With no previous descriptor there is nothing to merge, and last is returned unchanged.
    if( previous == null ) {
      return last;
    }
    FAElementDescriptorType lastType = last.getType();
    FAElementDescriptorType previousType = previous.getType();
    // Last is passed as the first type, so when last has kind 'N' the merged kind is taken from
    // previous.
    FAElementDescriptorType mergedType = mergeDescriptorsTypes( lastType, previousType );
    String mergedNamespace = mergeNamespaces( previous, last );

    SourceLocation mergedLocation = FAViolationElementDescriptor.concatLocations( previous.getSourceLocation(),
                                                                                  last.getSourceLocation() );
    IControlFlowElement firstElement;
    // The first element comes from last only when last starts exactly where the merged location
    // starts. If last has no location, or the merged location is null, the first element comes
    // from previous.
    if( (last.getSourceLocation() != null) &&
        mergedLocation != null && (last.getSourceLocation().getStartLine() == mergedLocation.getStartLine()) &&
        (last.getSourceLocation().getStartLineOffset() == mergedLocation.getStartLineOffset()) ) {
      firstElement = last.getFirstElement();
    } else {
      firstElement = previous.getFirstElement();
    }
    IControlFlowElement lastElement;
    // The last element mirrors that rule: it comes from previous when previous ends exactly where
    // the merged location ends, and otherwise from last.
    if( (previous.getSourceLocation() != null) &&
        (mergedLocation != null) && (previous.getSourceLocation().getEndLine() == mergedLocation.getEndLine()) &&
        (previous.getSourceLocation().getEndLineOffset() == mergedLocation.getEndLineOffset()) ) {
      lastElement = previous.getLastElement();
    } else {
      lastElement = last.getLastElement();
    }
    FAViolationElementDescriptor descriptor = createDescriptor( mergedType,
                                                                firstElement,
                                                                lastElement,
                                                                mergeComments( previous.getComments(),
                                                                               last.getComments() ) );

    descriptor.setNamespace( mergedNamespace );
    descriptor.setProperties( mergeProperties( previous, last, mergedType ) );

    // At most one of the two descriptors may have children, and the merged descriptor takes them
    // over. When both have children the merge throws.
    FAViolationElementDescriptor[] aChildren = last.getChildren();
    if( previous.getChildren().length > 0 ) {
      if( aChildren.length > 0 ) {
        throw new UnsupportedOperationException( "Can't merge 2 descriptors with children." );
      }
      aChildren = previous.getChildren();
    }
    descriptor.setChildren( aChildren );
    return descriptor;
  }

  protected FAViolationElementDescriptor[] getResult() {
    ArrayList<FAViolationElementDescriptor> descriptorsList = getTopLevel();
    // A final top-level descriptor without a source location is merged into the last descriptor
    // that had one, so the result ends on a located element. An empty list is returned as is.
    if( descriptorsList.size() > 0 ) {
      int lastIndex = descriptorsList.size() - 1;
      FAViolationElementDescriptor last = descriptorsList.get( lastIndex );
      if( (last.getSourceLocation() == null) && (_lastDescriptorWithSourceRange != null) ) {
        descriptorsList.set( lastIndex, mergeDescriptors( _lastDescriptorWithSourceRange, last ) );
      }
    }
    return descriptorsList.toArray( new FAViolationElementDescriptor[descriptorsList.size()] );
  }

  protected static void mergeTrackedVariables( FAViolationElementDescriptor descriptor,
                                               FAViolationElementDescriptor rootElement ) {
    char descriptorKind = descriptor.getType().getKind();
    SourceLocation sourceLocation = descriptor.getSourceLocation();
    // Gives the root the property map of a 'P' descriptor, but only when both have the same
    // non-null location and the root has no properties yet.
    if( descriptorKind == 'P' &&
        sourceLocation != null &&
        sourceLocation.equals( rootElement.getSourceLocation() ) &&
        rootElement.getProperties().isEmpty() ) {
      rootElement.setProperties( descriptor.getProperties() );
    }
  }

  protected static void adjustDescriptorProperties( FAViolationElementDescriptor previousDescriptor,
                                                    Map<String, String> trackedVariables ) {
    // Fills the properties of a 'C' descriptor in place, through the map that getProperties
    // returns, and only when that map is still empty.
    if( 'C' == previousDescriptor.getType().getKind() ) {
      Map<String, String> trackedListOfPrevious = previousDescriptor.getProperties();
      if( trackedListOfPrevious.isEmpty() ) {
        trackedListOfPrevious.putAll( trackedVariables );
      }
    }
  }

  /**
   * Marks the previous descriptor important when the tracked variables changed since the last call
   * and the earlier set was not empty. For example, {x=1} followed by {x=2} sets the flag, while
   * {} followed by {x=2} does not. A descriptor that is already important stays important. The
   * flag is set on the type object directly, without going through updateDescriptorType.
   */
  protected void updatePrevious( Map<String, String> trackedVariables ) {
    FAViolationElementDescriptor previousDescriptor = getPrevious();
    if( previousDescriptor != null ) {
      FAElementDescriptorType previousDescriptorType = previousDescriptor.getType();
      adjustDescriptorProperties( previousDescriptor, trackedVariables );

      if( !previousDescriptorType.isImportant() ) {
        previousDescriptorType.setImportant( !_previousTrackedVariables.isEmpty() &&
                                             !_previousTrackedVariables.equals( trackedVariables ) );
      }
    }
    // The map is kept by reference and is compared on the next call.
    _previousTrackedVariables = trackedVariables;
  }

  protected abstract FAViolationElementDescriptor getPrevious();

  protected final FAElementDescriptorType createDescriptorType( ElementPresentation presentation,
                                                                IFlowPathElementPointer pathElement ) {

    IPathElement element = pathElement.getPathElement();
    String sPointDescription = presentation.getPointDescription();
    String sThrowingMethod = null;
    String sThrownTypes = null;

    // The throwing method and thrown types stay null unless the presentation asks for exceptions.
    if( presentation.bShowExceptions() ) {
      sThrowingMethod = getThrowingMethod( element );
      sThrownTypes = getThrownTypesPresentation( element );
    }

    // A two-character point description always yields an important kind 'B' type. Exception text
    // does not clear importance here, because the constructor is called directly.
    if( sPointDescription.length() == 2 ) {
      return new FAElementDescriptorType( true,
                                          sThrowingMethod,
                                          sThrownTypes,
                                          'B' );
    }
    // For any other length, createKind picks the kind. The type is important unless the kind is
    // 'N', so "C..." gives an important 'C' type. An empty description makes the default
    // createKind throw.
    char kind = createKind( sPointDescription );
    return new FAElementDescriptorType( kind != 'N',
                                        sThrowingMethod,
                                        sThrownTypes,
                                        kind );
  }

  /**
   * The default kind is the first character of the point description. Subclasses may derive it
   * differently.
   */
  protected char createKind( String sPointDescription ) {
    return sPointDescription.charAt( 0 );
  }

  private static ViolationPathElementCommentList mergeComments( ViolationPathElementCommentList sComment1,
                                                                ViolationPathElementCommentList sComment2 ) {
    // Builds a new list with the first list's comments followed by the second list's comments.
    ViolationPathElementCommentList result = new ViolationPathElementCommentList();
    result.addAll( sComment1 );
    result.addAll( sComment2 );
    return result;
  }

  private static String getThrownTypesPresentation( IPathElement element ) {
    // Throw statements are shown with EXCEPTIONS_TYPE_REPLACEMENT. Other elements get the thrown
    // types that CfeDumper dumps.
    if( element instanceof IThrowStatement ) {
      return EXCEPTIONS_TYPE_REPLACEMENT;
    }
    return CfeDumper.dumpThrownTypes( element );
  }

  private static String getThrowingMethod( IPathElement element ) {
    // Only method exits name a throwing method. The exit's target method is used, and the target
    // of its method call is the fallback. The result has the form "Type.method", or just "method"
    // when there is no declaring type. Any other element yields null.
    if( element instanceof MethodExit ) {
      MethodExit methodExit = (MethodExit)element;
      IModelMethod modelMethod = methodExit.getTargetMethod();
      if( modelMethod == null ) {
        modelMethod = methodExit.getMethodCall().getTargetMethod();
      }
      IModelType declaringType = modelMethod.getDeclaringType();
      if( declaringType != null ) {
        return declaringType.getName() + "." + modelMethod.getName();
      } else {
        return modelMethod.getName();
      }
    }
    return null;
  }

  private static String mergeNamespaces( FAViolationElementDescriptor previous, FAViolationElementDescriptor last ) {
    // The namespace of previous takes precedence, and last's namespace is used only when previous
    // has none.
    if( previous.getNamespace() != null ) {
      return previous.getNamespace();
    }
    return last.getNamespace();
  }

  private static FAElementDescriptorType mergeDescriptorsTypes( FAElementDescriptorType type1,
                                                                FAElementDescriptorType type2 ) {
    // Importance is the OR of both types. Thrown types are joined, and the throwing method is the
    // first non-null one, checked from type1.
    boolean bImportant = type2.isImportant() || type1.isImportant();
    String sExceptions = mergeThrownExceptions( type1.getThrownTypes(),
                                                type2.getThrownTypes() );
    String sTrowingMethod =
        type1.getThrowingMethodPresentation() == null
                                                      ? type2.getThrowingMethodPresentation()
                                                      : type1.getThrowingMethodPresentation();
    char kind = type1.getKind();
    char kind2 = type2.getKind();

    // When type1 has kind 'N', the result takes type2's kind unchanged, even if that is also 'N'.
    if( kind == 'N' ) {
      return createDescriptorType( bImportant, sExceptions, sTrowingMethod, kind2 );
    }

    // When the kinds differ and type2's kind is 'P', 'C' or 'B', two kinds from that set combine
    // to 'B' (for example 'P' with 'C' gives 'B'), while any other type1 kind is replaced by
    // type2's kind. In every other case type1's kind is kept, so the merge is not symmetric.
    if( (kind2 != kind) &&
        ((kind2 == 'P') ||
        (kind2 == 'C') || (kind2 == 'B')) ) {
      if( (kind == 'P') ||
          (kind == 'C') || (kind == 'B') ) {
        kind = 'B';
      } else {
        kind = kind2;
      }
    }

    // createDescriptorType then clears importance whenever joined exceptions exist.
    return createDescriptorType( bImportant, sExceptions, sTrowingMethod, kind );
  }

  private static String mergeThrownExceptions( String sExceptions1, String sExceptions2 ) {
    // Null counts as no exceptions. Equal strings are not repeated, and different strings are
    // joined with ", ", as in "IOException" plus "SQLException". Only whole strings are compared,
    // so "A, B" joined with "A" gives "A, B, A".
    if( sExceptions2 == null ) {
      return sExceptions1 == null ? null : sExceptions1;
    }
    return sExceptions1 == null
                                ? sExceptions2
                                : sExceptions1.equals( sExceptions2 )
                                                                     ? sExceptions1
                                                                     : sExceptions1 + ", "
                                                                       + sExceptions2;
  }

}
