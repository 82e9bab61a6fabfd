/*
 * Turns a detected flow-analysis violation into a reportable FAViolation, or into null when it
 * should not be reported. The private constructor, which createResultFAViolation calls, builds the
 * descriptor tree from the violation's path or paths. While the tree is built, a type-change
 * listener records the cause and point descriptors. getFlowAnalysisViolation then reads that
 * shared state to assemble the messages, the id and the result. With several named paths, their
 * shared leading descriptors are merged and each path's remainder is grouped under a labelled
 * node; with one path plus extra paths, the descriptor lists are intersected, and ELLIPSIS marks
 * the parts that differ.
 */
package com.ellelia.xtest.flowanalysis.checker;

import com.ellelia.xtest.common.UArrays;
import com.ellelia.xtest.common.UObject;
import com.ellelia.xtest.configuration.api.rules.IRuleDescription;
import com.ellelia.xtest.flowanalysis.FAExtensions;
import com.ellelia.xtest.flowanalysis.analyser.FinishedFlowPath;
import com.ellelia.xtest.flowanalysis.analyser.FlowPath;
import com.ellelia.xtest.flowanalysis.analyser.IFlowPathElementPointer;
import com.ellelia.xtest.flowanalysis.analyser.IPresentationProvider;
import com.ellelia.xtest.flowanalysis.cfg.IMethodCfg;
import com.ellelia.xtest.flowanalysis.cfg.element.IControlFlowElement;
import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;
import com.ellelia.xtest.flowanalysis.cfg.element.utils.UCfeFlags;
import com.ellelia.xtest.flowanalysis.checker.dev.DevFlowAnalysisViolation;
import com.ellelia.xtest.flowanalysis.checker.internal.FAAuxiliarySourcelessElementDescriptor;
import com.ellelia.xtest.flowanalysis.checker.internal.FAElementDescriptorType;
import com.ellelia.xtest.flowanalysis.checker.internal.FAViolationElementDescriptor;
import com.ellelia.xtest.flowanalysis.checker.rule.HandlerViolation;
import com.ellelia.xtest.flowanalysis.common.IStringConstants;
import com.ellelia.xtest.flowanalysis.common.containers.SerializablePair;
import com.ellelia.xtest.flowanalysis.common.text.UString;
import com.ellelia.xtest.flowanalysis.configuration.preferences.FAGlobalProperties;
import com.ellelia.xtest.flowanalysis.ruleengine.IViolation;
import com.ellelia.xtest.flowanalysis.ruleengine.UViolation;
import com.ellelia.xtest.flowanalysis.rules.IRuleDescriptor;
import com.ellelia.xtest.flowanalysis.rules.IRuleEnforcer;
import com.ellelia.xtest.flowanalysis.rules.presentation.PresentationException;
import com.ellelia.xtest.flowanalysis.util.CfgVersionMethodIdProvider;
import com.ellelia.xtest.flowanalysis.util.IMethodCfgIdProvider;
import com.ellelia.xtest.language.api.ILanguageDialect;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

/**
 * Builds a <code>FAViolation</code> instance using information which
 * come after an <code>IRuleEnforcer</code> detects a <code>IViolation</code>.
 */
public final class FlowAnalysisViolationBuilder {

  /** not null after running analyzer */
  private IViolation _violation;

  /**
   * Set by the listener through translate whenever a descriptor gets kind 'C' or 'B', so the first
   * descriptor with a source location is kept; it stays null when no descriptor has either kind.
   */
  private FAViolationElementDescriptor _cause;
  /**
   * Filled the same way as _cause, from descriptors of kind 'P' or 'B'.
   */
  private FAViolationElementDescriptor _point;

  /**
   * Computed once, from the violation's main path, and used for every message in
   * getFlowAnalysisViolation; buildPathsIntersection makes its own providers for extra paths
   * without replacing this one.
   */
  private IPresentationProvider _presentationProvider;

  /**
   * Top-level descriptors of the report tree; their children can be rewritten by processChildren
   * during intersection.
   */
  private FAViolationElementDescriptor[] _aDescriptors;

  /** descriptor type to place the violation header on the source */
  private char _violationHeaderLocationDescriptorType;

  /**
   * _violation and _presentationProvider are assigned before any descriptor is built, because the
   * single-path branch passes _presentationProvider and buildPathsIntersection reads _violation.
   */
  private FlowAnalysisViolationBuilder( final IViolation violation_ )
    throws PresentationException
  {
    _cause = null;
    _point = null;
    _presentationProvider = null;
    _aDescriptors = null;
    _violationHeaderLocationDescriptorType = 'P';

    _violation = violation_;
    _presentationProvider = getPresentationProvider( violation_ );
    _violationHeaderLocationDescriptorType = violation_.getViolationHeaderLocationDescriptorType();
    
    // Runs while descriptors are being created; the new kind decides which field translate
    // updates, a 'B' kind updates both, and any other kind is ignored.
    IDescriptorTypeChangeListener descriptorTypeChangeListener = new IDescriptorTypeChangeListener() {
      public void descriptorTypeChanged( final FAViolationElementDescriptor desc_,
                                         final FAElementDescriptorType newType_ )
        
      {
        // 'C' - cause, 'P' - point, 'B' - both cause and point
        if (newType_.getKind() == 'C') {
          _cause = translate( _cause, desc_ ); 
        } else if (newType_.getKind() == 'P') {
          _point = translate( _point, desc_ );
        } else if (newType_.getKind() == 'B') {
          _cause = translate( _cause, desc_ );
          _point = translate( _point, desc_ );
        }
      }
    };      

    List<SerializablePair<String,FlowPath>> namedPaths = violation_.getNamedPaths();
    int namedPathsCount = namedPaths.size();
    // Only two or more named paths take the merge branch; with zero or one, the descriptors come
    // from the main path returned by getPath instead.
    if (namedPathsCount > 1) {
      List<FAViolationElementDescriptor[]> descriptors = new ArrayList<FAViolationElementDescriptor[]>();
      for (int i = 0; i < namedPathsCount; i++) {
        // Each named path gets its own freshly calculated presentation provider, and all of them
        // share the listener, so cause and point can come from any path.
        descriptors.add( ViolationPathDescriptorsBuilder.createPathDescriptors( namedPaths.get( i ).getSecond(),
                                                                                getPresentationProvider( violation_ ),
                                                                                descriptorTypeChangeListener ) );
      }

      //process common parts
      List<FAViolationElementDescriptor> result = new ArrayList<FAViolationElementDescriptor>(); 
      // depth ends as the length of the merged common prefix; it stays 0 when isMergeNamedPaths is
      // false, so every descriptor then lands in its path's group.
      int depth = 0;
      boolean bProcessFurther = violation_.isMergeNamedPaths();
      while (bProcessFurther) {
        FAViolationElementDescriptor descriptorToUse = null;
        //check if all descrptors are equal
        for (int i = 0; i < namedPathsCount - 1; i++) {
          // Stops once any path runs out, so the prefix is never longer than the shortest path.
          if (descriptors.get( i ).length <= depth || descriptors.get( i + 1 ).length <= depth) {
            bProcessFurther = false;
            break;
          }
          
          descriptorToUse = compareDescriptors( descriptors.get( i )[depth], descriptors.get( i + 1 )[depth] );
          if (descriptorToUse == null) {
            bProcessFurther = false;
            break;
          }
        }
        
        if (bProcessFurther) {
          result.add( descriptorToUse );
          depth++;
        }
      }
      
      //process non common parts for each path
      for (int i = 0; i < namedPathsCount; i++) {
        // Each path gets a sourceless node labelled with its name, holding its descriptors from
        // depth onward; a path wholly covered by the prefix still gets an empty group node.
        FAViolationElementDescriptor desc = new FAAuxiliarySourcelessElementDescriptor( namedPaths.get( i ).getFirst(), true);
        for (int j = depth; j < descriptors.get( i ).length; j++) {
          desc.appendChild( descriptors.get( i )[j] );
        }
        result.add( desc );
      }      
      
      // The result is the shared prefix followed by one labelled group per named path, in path
      // order.
      _aDescriptors = result.toArray( new FAViolationElementDescriptor[result.size()] );
      
    } else {
    
      _aDescriptors = ViolationPathDescriptorsBuilder.createPathDescriptors( violation_.getPath().getFlowPath(),
                                                                             _presentationProvider,
                                                                             descriptorTypeChangeListener );
      // Extra paths are only looked at on this single-path branch.
      FlowPath[] aExtraPaths = violation_.getExtraPaths();
      if( aExtraPaths.length > 0 ) {
        // begin root cause and comment or point in different branches
        if( areCausesTheSame( UArrays.add( aExtraPaths, violation_.getPath().getFlowPath() ) ) 
          && areCauseAndPointAtTheSameDepth()) 
        {
          _aDescriptors = buildPathsIntersection( aExtraPaths );
        }
        // end of root cause and comment or point in different branches
      }
    }
  }
  
  /**
   * Expects at least one path and compares each path's first sourced element with the first path's
   * using equals; any path without a sourced element makes the result false.
   */
  private static boolean areCausesTheSame( FlowPath[] aPaths_ ) {
    IControlFlowElement cfe = getFirstCFEWithSource( aPaths_[0] );
    if( cfe == null ) {
      return false;
    }
    for( int i = 1; i < aPaths_.length; i++ ) {
      IControlFlowElement cur = getFirstCFEWithSource( aPaths_[i] );
      if( cur == null || !cfe.equals( cur ) ) {
        return false;
      }
    }
    return true;
  }
  
  private static IControlFlowElement getFirstCFEWithSource( FlowPath path_ ) {
    // Starts at the violation's beginning pointer, not at the path start, and returns the first
    // element whose CFG element has a source location, or null.
    IFlowPathElementPointer fpe = path_.getViolationBeginningPointer();
    for( Iterator<IPathElement> it = fpe.iterator(); it.hasNext(); ) {
      IPathElement element = it.next();
      IControlFlowElement result = element.getCfgElement();
      if( result.getSourceLocation() != null ) {
        return result;
      }
    }
    return null;
  }
  
  /**
   * Repoints _violation at each extra path in turn, so the presentation provider and the
   * infeasibility check see that path. Each feasible path then narrows the running intersection
   * and each infeasible one is skipped. Finally the main path and its beginning pointer are put
   * back.
   */
  private FAViolationElementDescriptor[] buildPathsIntersection( FlowPath[] aExtraPaths_ ) 
    throws PresentationException 
  {
    // build intersection
    FAViolationElementDescriptor[] aDescriptors = _aDescriptors;
    FinishedFlowPath originalPath = _violation.getPath();
    for( int i = 0; i < aExtraPaths_.length; i++ ) {
      FlowPath currentPath = aExtraPaths_[i];
      _violation.setCompletedPath( new FinishedFlowPath( currentPath ), currentPath.getViolationBeginningPointer() );
      IPresentationProvider presentationProvider = getPresentationProvider( _violation );
      if( !UViolation.isInfeasible( _violation ) ) {
        aDescriptors = calculateTwoPathsIntersection( aDescriptors,
                                                      ViolationPathDescriptorsBuilder.createPathDescriptors( currentPath, 
                                                                                                             presentationProvider ) );
      }
    }
    // restore original path                                                 
    _violation.setCompletedPath( originalPath, originalPath.getFlowPath().getViolationBeginningPointer() );
    return aDescriptors;
  }

  /**
   * A non-empty validation string makes the rule's own provider be used as is; otherwise it is
   * wrapped in GenericCommentsProvider together with the rule's path-building environment.
   * Presentations are calculated before either is returned. Being static synchronized, calls from
   * all builders run one at a time on the class lock.
   */
  private static synchronized IPresentationProvider getPresentationProvider( final IViolation violation_ )
    throws PresentationException
  {
    IPresentationProvider basePresentationProvider = violation_.getRuleEnforcer().getPresentationProvider( violation_ );
    String infeasibleSuffix = violation_.getValidationString();
    if( UString.isNonEmpty( infeasibleSuffix ) ) {
      basePresentationProvider.calculatePresentations();
      return basePresentationProvider;
    }
    IPresentationProvider presentationProvider = new GenericCommentsProvider( basePresentationProvider, violation_.getRuleEnforcer()
                                                                                                                   .getPathBuildingEnvironment() );
    presentationProvider.calculatePresentations();
    return presentationProvider;
  }

  private static FAViolationElementDescriptor[] calculateTwoPathsIntersection(
                                                                               final FAViolationElementDescriptor[] aDescriptors1_,
                                                                               final FAViolationElementDescriptor[] aDescriptors2_ )
  {
    // The arrays are copied into new lists, so the input arrays keep their order; the children of
    // matched descriptors can still be rewritten by processChildren.
    final LinkedList<FAViolationElementDescriptor> result = calculateUnitsIntersection( new LinkedList<FAViolationElementDescriptor>( Arrays.asList( aDescriptors1_ ) ),
                                                                                        new LinkedList<FAViolationElementDescriptor>( Arrays.asList( aDescriptors2_ ) ) );
    return (result.toArray( new FAViolationElementDescriptor[result.size()] ));
  }

  @SuppressWarnings("boxing")
  private static LinkedList<FAViolationElementDescriptor> calculateUnitsIntersection(
                                                                                     final LinkedList<FAViolationElementDescriptor> linkedList1_,
                                                                                     final LinkedList<FAViolationElementDescriptor> linkedList2_ )
  {
    // The common prefix comes first, and if it ended at a mismatch the common suffix is appended
    // after the ELLIPSIS. For example, [A,B,C,D] and [A,X,D] give [A,ELLIPSIS] going forward and
    // [D] going backward, so the result is [A,ELLIPSIS,D].
    final LinkedList<FAViolationElementDescriptor> result = walkForward( linkedList1_, linkedList2_ );
    if( result.contains( FAAuxiliarySourcelessElementDescriptor.ELLIPSIS ) ) {
      result.addAll( walkBackward( linkedList1_, linkedList2_ ) );
    } else if( linkedList1_.size() != linkedList2_.size() ) {
      result.add( FAAuxiliarySourcelessElementDescriptor.ELLIPSIS );
    }
    return result;
  }

  private static LinkedList<FAViolationElementDescriptor> walkForward(
                                                                      final LinkedList<FAViolationElementDescriptor> linkedList1_,
                                                                      final LinkedList<FAViolationElementDescriptor> linkedList2_ )
  {
    final LinkedList<FAViolationElementDescriptor> result = new LinkedList<FAViolationElementDescriptor>();
    final Iterator<FAViolationElementDescriptor> iter1 = linkedList1_.iterator();
    final Iterator<FAViolationElementDescriptor> iter2 = linkedList2_.iterator();
    // Pairs descriptors by position and stops at the shorter list's end or at the first mismatch,
    // which is recorded as ELLIPSIS; each matched pair has its children intersected recursively.
    while( iter1.hasNext() && iter2.hasNext() ) {
      final FAViolationElementDescriptor desc1 = iter1.next();
      final FAViolationElementDescriptor desc2 = iter2.next();
      final FAViolationElementDescriptor descriptorToUse = compareDescriptors( desc1, desc2 );
      if( descriptorToUse == null ) {
        result.addLast( FAAuxiliarySourcelessElementDescriptor.ELLIPSIS );
        break;
      }
      result.addLast( descriptorToUse );
      processChildren( desc1, desc2 );
    }
    return result;
  }

  private static LinkedList<FAViolationElementDescriptor> walkBackward(
                                                                       final LinkedList<FAViolationElementDescriptor> linkedList1_,
                                                                       final LinkedList<FAViolationElementDescriptor> linkedList2_ )
  {
    final LinkedList<FAViolationElementDescriptor> result = new LinkedList<FAViolationElementDescriptor>();
    // Both iterators start past the last element, so pairs are compared from the ends backward,
    // and addFirst keeps the result in forward order; no ELLIPSIS is added here because the
    // forward walk already placed one.
    final ListIterator<FAViolationElementDescriptor> iter1 = linkedList1_.listIterator( linkedList1_.size() );
    final ListIterator<FAViolationElementDescriptor> iter2 = linkedList2_.listIterator( linkedList2_.size() );
    while( iter1.hasPrevious() && iter2.hasPrevious() ) {
      final FAViolationElementDescriptor desc1 = iter1.previous();
      final FAViolationElementDescriptor desc2 = iter2.previous();
      final FAViolationElementDescriptor descriptorToUse = compareDescriptors( desc1, desc2 );
      if( descriptorToUse == null ) {
        break;
      }
      processChildren( desc1, desc2 );
      result.addFirst( descriptorToUse );
    }
    return result;
  }

  private static FAViolationElementDescriptor compareDescriptors(
                                                                  final FAViolationElementDescriptor desc1_,
                                                                  final FAViolationElementDescriptor desc2_ )
  {
    // The same instance matches at once; otherwise source location and properties must both be
    // equal before the type ids are compared.
    if( desc1_ == desc2_ ) {
      return desc1_;
    }
    if( !UObject.equals( desc1_.getSourceLocation(), desc2_.getSourceLocation() )
         || !UObject.equals( desc1_.getProperties(), desc2_.getProperties() ) )
    {
      return null;
    }
    String sDescriptorTypeId1 = desc1_.getType().getIdentifier();
    String sDescriptorTypeId2 = desc2_.getType().getIdentifier();
    FAViolationElementDescriptor result = desc1_;
    // When only one type id contains 'E', that id is normalized before comparing and the
    // descriptor without 'E' is the one returned. When both ids contain 'E', or neither does, they
    // compare unchanged and desc1_ is returned.
    if( sDescriptorTypeId1.indexOf( 'E' ) != -1 ) {
      if( sDescriptorTypeId2.indexOf( 'E' ) == -1 ) {
        result = desc2_;
        sDescriptorTypeId1 = normalizeThrowingDescriptorTypeId( sDescriptorTypeId1 );
      }
    } else {
      if( sDescriptorTypeId2.indexOf( 'E' ) != -1 ) {
        sDescriptorTypeId2 = normalizeThrowingDescriptorTypeId( sDescriptorTypeId2 );
      }
    }
    return sDescriptorTypeId1.equals( sDescriptorTypeId2 )
                                                          ? result
                                                          : null;
  }

  /**
   * With a '!' present, only the first 'E' is removed ('xE!' becomes 'x!'); otherwise every 'E'
   * becomes '.' ('xE' becomes 'x.').
   */
  private static String normalizeThrowingDescriptorTypeId( final String sDescriptorTypeId_ ) {
    if( sDescriptorTypeId_.indexOf( '!' ) != -1 ) {
      int index = sDescriptorTypeId_.indexOf( 'E' );
      return sDescriptorTypeId_.substring( 0, index ) + sDescriptorTypeId_.substring( index + 1 );
    } else {
      return sDescriptorTypeId_.replace( 'E', '.' );
    }
  }

  private static void processChildren(
                                       final FAViolationElementDescriptor desc1_,
                                       final FAViolationElementDescriptor desc2_ )
  {
    // Replaces desc1_'s children with the recursive intersection of both child lists; nothing
    // changes when desc1_ has no children, and desc2_ is not modified.
    final FAViolationElementDescriptor[] aChildren = desc1_.getChildren();
    if( aChildren.length > 0 ) {
      final LinkedList<FAViolationElementDescriptor> resultChildren = calculateUnitsIntersection( new LinkedList<FAViolationElementDescriptor>( Arrays.asList( aChildren ) ),
                                                                                                  new LinkedList<FAViolationElementDescriptor>( Arrays.asList( desc2_.getChildren() ) ) );
      desc1_.setChildren( resultChildren.toArray( new FAViolationElementDescriptor[resultChildren.size()] ) );
    }
  }
  
  private boolean areCauseAndPointAtTheSameDepth() {
    // Records the level of the last 'C' and the last 'P' descriptor visited, and returns true from
    // the visit once both levels are above 0.
    class LevelCheker implements UViolationDescriptors.IViolationDescriptorsTreeVisitor {
      int _causeDepth = -1;
      int _pointDepth = -1;
      
      public boolean visitDescriptor( final int level_, FAViolationElementDescriptor descriptor_ ) {
        char typeKind = descriptor_.getType().getKind();
        if( typeKind == 'C' ) {
          _causeDepth = level_;
        }
        if( typeKind == 'P' ) {
          _pointDepth = level_;
        }
        return _causeDepth > 0 && _pointDepth > 0;
      }
    }
    
    LevelCheker visitor = new LevelCheker();
    UViolationDescriptors.traverseDescriptorsTree( _aDescriptors, visitor );
    // If neither kind occurs, both depths stay -1 and the check passes; if only one kind occurs,
    // it fails.
    return visitor._causeDepth == visitor._pointDepth;
  }

  /**
   * Returns converted <code>FAViolation</code> instance using current input
   * information.
   */
  public FAViolation getFlowAnalysisViolation() {
    // GENERATED_CODE flags elements of generated code
    if ((!FAGlobalProperties.INSTANCE.reportViolationsForGeneratedCode())
        && (UCfeFlags.testFlag( _violation.getBeginning().getPathElement().getCfgElement(),
                                UCfeFlags.GENERATED_CODE ) || UCfeFlags.testFlag( _violation.getEnd()
                                                                               .getPathElement()
                                                                               .getCfgElement(),
                                                                     UCfeFlags.GENERATED_CODE )))
    {
      // A violation that begins or ends on an element flagged GENERATED_CODE is dropped, unless
      // the global property allows reporting it.
      return null;
    }

    FAViolationElementDescriptor causeLocationDescriptor = null;
    FAViolationElementDescriptor causeDescriptor = getCause();
    if( causeDescriptor != null ) {
      causeLocationDescriptor = causeDescriptor;
    }
    final IRuleEnforcer ruleEnforcer = _violation.getRuleEnforcer();
    final IRuleDescriptor ruleDescriptor = ruleEnforcer.getDescriptor();
    if( ruleEnforcer.getContext().getPreferences().isCauselessReportingDisabled()
         && !(_violation instanceof HandlerViolation))
    {
      // When causeless reporting is disabled, a tree with no 'C' descriptor gets '#CAUSELESS'
      // appended to its validation string, a null string counting as empty; handler violations are
      // exempt. The string is then non-empty, so the result below is wrapped as a
      // DevFlowAnalysisViolation. The presentation provider was already chosen in the constructor,
      // so the suffix does not change it.
      boolean cause = isCauseDescriptorExists( _aDescriptors );
      if( !cause ) {
        String validationString = _violation.getValidationString();
        if( validationString == null ) {
          validationString = ""; //$NON-NLS-1$
        }
        _violation.setValidationString( validationString + "#CAUSELESS" ); //$NON-NLS-1$
      }
    }

    ILanguageDialect language = FAExtensions.getLanguageDialect( _violation.getEnd() );
    String sLanguageId = "unknown"; //$NON-NLS-1$
    if( language != null ) {
      sLanguageId = language.getId();
    }
    final IRuleDescription ruleDescription = ruleEnforcer.getDescriptor().getRuleDescription();

    // The header goes on the descriptor found for _violationHeaderLocationDescriptorType; if there
    // is none, or it has no source location, null is returned.
    FAViolationElementDescriptor lastDescriptor = FAViolation.getImportantPointDescriptor( _aDescriptors,
                                                                                           _violationHeaderLocationDescriptorType );

    String namespace = null;

    if( lastDescriptor != null && lastDescriptor.getSourceLocation() != null ) {

      FAViolationElementDescriptor location = lastDescriptor;
      namespace = lastDescriptor.getNamespace();
      final String sErrorMessage = _presentationProvider.getErrorMessage( _violation, lastDescriptor.getProperties() );
      // The violation id is XOR-ed with the error message's hash, so the same violation with a
      // different message gets a different id.
      final int violationId = _violation.getId() ^ sErrorMessage.hashCode();
      String sCauseMessage = _presentationProvider.getCauseMessage( _violation );
      // The provider's cause and point messages take precedence; the rule's defaults fill in only
      // when they are null.
      if( sCauseMessage == null ) {
        sCauseMessage = ruleDescriptor.getDefaultCauseMessage();
      }
      String sPointMessage = _presentationProvider.getPointMessage( _violation );
      if( sPointMessage == null ) {
        sPointMessage = ruleDescriptor.getDefaultPointMessage();
      }
      String trackedVariablesMessage = _presentationProvider.getTrackedVariablesMessage( _violation );
      IPathElement causeElement = _violation.getBeginning().getPathElement();
      IPathElement pointElement = _violation.getEnd().getPathElement();
      int pathSize = _violation.getViolationDepth();
      String sPathDump = null;
      // The path dump is built only when a dump file is configured; otherwise null is passed.
      if( FAGlobalProperties.INSTANCE.getDumpViolationFile() != null ) {
        sPathDump = getPathDump();
      }
      FAViolation resultViolation = new FAViolation( location,
                                                     violationId,
                                                     sLanguageId,
                                                     ruleDescriptor.getAnalyzerId(),
                                                     ruleDescription.getRuleId(),
                                                     ruleDescriptor,
                                                     causeLocationDescriptor,
                                                     sErrorMessage,
                                                     sCauseMessage,
                                                     sPointMessage,
                                                     trackedVariablesMessage,
                                                     _aDescriptors,
                                                     namespace,
                                                     causeElement,
                                                     pointElement,
                                                     pathSize,
                                                     sPathDump );
      String infeasibleSuffix = _violation.getValidationString();
      // Any non-empty validation string, including the '#CAUSELESS' suffix added above, wraps the
      // result and stores the string as its infReason attribute.
      if( UString.isNonEmpty( infeasibleSuffix ) ) {
        resultViolation = new DevFlowAnalysisViolation( resultViolation, ruleDescriptor );
        resultViolation.appendAttribute( "infReason", infeasibleSuffix ); //$NON-NLS-1$
      }
      return resultViolation;
    }
    return null;
  }

  /**
   * Writes two lines for each element of the main path: the method CFG id from _PROVIDER, then the
   * element's index within that CFG.
   */
  private String getPathDump() {
    StringBuilder builder = new StringBuilder();
    for( Iterator<IPathElement> iter = _violation.getPath().getFlowPath().iterator(); iter.hasNext(); ) {
      IPathElement element = iter.next();
      IControlFlowElement cfe = element.getCfgElement();
      IMethodCfg cfg = cfe.getCfg();
      builder.append( _PROVIDER.getId( cfg ) );
      builder.append( IStringConstants.LINE_SEPARATOR );
      builder.append( cfg.getCfeIndex( cfe ) );
      builder.append( IStringConstants.LINE_SEPARATOR );
    }
    return builder.toString();
  }

  /**
   * A single provider instance is shared by every builder.
   */
  private static IMethodCfgIdProvider _PROVIDER = new CfgVersionMethodIdProvider();

  private static boolean isCauseDescriptorExists(
                                                  FAViolationElementDescriptor[] aDescriptors_ )
  {
    // True when getImportantPointDescriptor finds a descriptor for 'C' anywhere it searches in the
    // tree.
    FAViolationElementDescriptor cause = FAViolation.getImportantPointDescriptor( aDescriptors_,
                                                                                  'C' );
    return cause != null;
  }

  /**
   * Returns cause descriptor.
   */
  protected final FAViolationElementDescriptor getCause() {
    return _cause;
  }

  /**
   * Returns point descriptor.
   */
  protected final FAViolationElementDescriptor getPoint() {
    return _point;
  }

  /**
   * Builds a fresh builder for each violation and may return null, for generated code or for a
   * header descriptor without a location; PresentationException from provider setup propagates.
   */
  public static FAViolation createResultFAViolation( final IViolation violation_ )
    throws PresentationException
  {
    return new FlowAnalysisViolationBuilder( violation_ ).getFlowAnalysisViolation();
  }
  
  /**
   * Starts from the rule id's hash and adds a visitor sum based at 31. For each descriptor
   * visited, the sum gains its presentation description hash plus 31 times its type id hash and 31
   * times its properties hash. Addition makes the id independent of visiting order and level, and
   * overflow wraps in int arithmetic.
   */
  public static int calculateViolationId( final FAViolationElementDescriptor[] aDescriptors_,
                                          final String sRuleId_ )
  {
    int id = sRuleId_ .hashCode();
    class ChildrenIdCalculator implements UViolationDescriptors.IViolationDescriptorsTreeVisitor {
      int _result = 31;
      
      public boolean visitDescriptor( final int level_, FAViolationElementDescriptor descriptor_ ) {
        _result += descriptor_.getPresentationElementDescription().hashCode();
        _result += 31 * descriptor_.getType().getIdentifier().hashCode();
        _result += 31 * descriptor_.getProperties().hashCode();
        return false;
      }
    }    
    
    ChildrenIdCalculator visitor = new ChildrenIdCalculator();
    UViolationDescriptors.traverseDescriptorsTree( aDescriptors_, visitor );
    return id + visitor._result;
  }
  
  /**
   * Keeps the current descriptor once it has a source location and otherwise takes the candidate,
   * so the first located descriptor wins and, until one appears, the latest one does.
   */
  private static FAViolationElementDescriptor translate( FAViolationElementDescriptor descriptor_, FAViolationElementDescriptor candidate_ ) {
    if (descriptor_ == null) {
      return candidate_;
    } else if (descriptor_.getSourceLocation() != null) {
      return descriptor_;
    } else
      return candidate_;
  }    
}
