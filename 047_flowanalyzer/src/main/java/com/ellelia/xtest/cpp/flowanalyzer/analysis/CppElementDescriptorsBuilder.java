package com.ellelia.xtest.cpp.flowanalyzer.analysis;

import com.ellelia.xtest.flowanalysis.analyser.ElementPresentation;
import com.ellelia.xtest.flowanalysis.analyser.IPresentationProvider;
import com.ellelia.xtest.flowanalysis.cfg.element.IControlFlowElement;
import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodEntering;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodExit;
import com.ellelia.xtest.flowanalysis.cfg.location.SourceLocation;
import com.ellelia.xtest.flowanalysis.checker.AbstractElementDescriptorsBuilder;
import com.ellelia.xtest.flowanalysis.checker.IDescriptorTypeChangeListener;
import com.ellelia.xtest.flowanalysis.checker.internal.FAElementDescriptorType;
import com.ellelia.xtest.flowanalysis.checker.internal.FAViolationElementDescriptor;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Stack;

/**
 * Builds the descriptors of the path of a C/C++ violation: one descriptor per source line of a
 * function (the elements of one line merge), the path through a called function as the children of
 * the descriptor of the call.
 */
public class CppElementDescriptorsBuilder extends AbstractElementDescriptorsBuilder {

  /** Descriptors of the functions the path is in, the outermost first. */
  private final Stack<ArrayList<FAViolationElementDescriptor>> _levels = new Stack<ArrayList<FAViolationElementDescriptor>>();

  public CppElementDescriptorsBuilder( IPresentationProvider presentationProvider,
                                       IDescriptorTypeChangeListener descriptorTypeChangeListener ) {
    super( presentationProvider, descriptorTypeChangeListener );
    // The base level holds the outermost function. It is never popped: pops happen only while more
    // than one level exists.
    _levels.push( new ArrayList<FAViolationElementDescriptor>() );
  }

  @Override
  public boolean preVisit( IPathElement element ) {
    if( element instanceof MethodEntering ) {
      // Entering a function opens a level for the called function's descriptors. Entering and exit
      // elements get no descriptor of their own.
      _levels.push( new ArrayList<FAViolationElementDescriptor>() );
      return false;
    }
    if( element instanceof MethodExit ) {
      // An exit without a matching entering (a path starting inside a function) leaves the
      // outermost level in place.
      if( _levels.size() > 1 ) {
        ArrayList<FAViolationElementDescriptor> children = _levels.pop();
        // After the pop, the last descriptor of the caller is the call. The nested path becomes
        // its children, or it is appended flat when the caller has no descriptor yet.
        FAViolationElementDescriptor call = getPrevious();
        if( call != null ) {
          setChildren( call, children );
        } else {
          _levels.peek().addAll( children );
        }
      }
      return false;
    }
    IControlFlowElement cfe = element.getCfgElement();
    ElementPresentation presentation = _presentationProvider.getPresentation( _pathElement );
    if( presentation == null ) {
      presentation = ElementPresentation.getEmptyPresentation();
    }
    FAElementDescriptorType type = createDescriptorType( presentation, _pathElement );
    FAViolationElementDescriptor descriptor = createDescriptor( type, cfe, cfe, presentation.getComments() );
    LinkedHashMap<String, String> trackedVariables = getTrackedVariables( presentation );
    descriptor.setProperties( trackedVariables );
    updatePrevious( trackedVariables );

    ArrayList<FAViolationElementDescriptor> level = _levels.peek();
    FAViolationElementDescriptor previous = getPrevious();
    // A descriptor with children is never merged, so the path through a called function stays
    // attached to its call.
    if( previous != null && sameLine( previous.getSourceLocation(), descriptor.getSourceLocation() )
        && previous.getChildren().length == 0 ) {
      descriptor = mergeDescriptors( previous, descriptor );
      // The merged descriptor replaces the last one in place, keeping one descriptor per line.
      level.set( level.size() - 1, descriptor );
    } else {
      level.add( descriptor );
    }
    if( descriptor.getSourceLocation() != null ) {
      _lastDescriptorWithSourceRange = descriptor;
    }
    _descriptor = descriptor;
    _bVisited = true;
    return false;
  }

  private static boolean sameLine( SourceLocation first, SourceLocation second ) {
    // Only the start lines and files are compared, so elements at different columns of one line
    // merge. A missing location or file never matches.
    return first != null && second != null && first.getStartLine() == second.getStartLine()
           && first.getFile() != null && first.getFile().equals( second.getFile() );
  }

  @Override
  protected boolean shouldAddToPresentation( FAViolationElementDescriptor child ) {
    // A child is shown when it has a source location or its type is marked important.
    return child.getSourceLocation() != null || child.getType().isImportant();
  }

  /**
   * Returns the descriptors of the outermost function; a path that ends inside called functions
   * has their descriptors as children.
   */
  @Override
  protected ArrayList<FAViolationElementDescriptor> getTopLevel() {
    // A path ending inside called functions leaves levels open. They are closed innermost first,
    // each attached to the call in its caller, as at a function exit.
    while( _levels.size() > 1 ) {
      ArrayList<FAViolationElementDescriptor> children = _levels.pop();
      FAViolationElementDescriptor call = getPrevious();
      if( call != null ) {
        setChildren( call, children );
      } else {
        _levels.peek().addAll( children );
      }
    }
    return _levels.peek();
  }

  @Override
  protected LinkedHashMap<String, String> mergeProperties( FAViolationElementDescriptor previous,
                                                           FAViolationElementDescriptor last,
                                                           FAElementDescriptorType mergedType ) {
    LinkedHashMap<String, String> result = new LinkedHashMap<String, String>( previous.getProperties() );
    // Properties of the later element override the earlier ones with the same name.
    result.putAll( last.getProperties() );
    return result;
  }

  @Override
  protected FAViolationElementDescriptor getPrevious() {
    ArrayList<FAViolationElementDescriptor> level = _levels.peek();
    // The previous descriptor is the last one of the current function; it is null when that
    // function has none yet.
    return level.isEmpty() ? null : level.get( level.size() - 1 );
  }
}
