package com.ellelia.xtest.flowanalysis.analyser;

import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;
import com.ellelia.xtest.flowanalysis.ruleengine.IViolation;
import com.ellelia.xtest.flowanalysis.ruleengine.ViolationPathComments;
import com.ellelia.xtest.flowanalysis.ruleengine.ViolationPathElementComment;
import com.ellelia.xtest.flowanalysis.ruleengine.ViolationPathElementCommentList;
import com.ellelia.xtest.flowanalysis.rules.presentation.PresentationException;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Calculates the {@link ElementPresentation} of the path elements as follow:
 * <ul>
 * <li>the path elements before the "cause" element are marked as "N"</li>
 * <li>the "cause" of path element is marked as "C" (may be swapped with "point");</li>
 * <li>the "point" of path element is marked as "P" (may be swapped with "cause");</li>
 * <li>"!" goes for important points between the "cause" and "point" marks;</li>
 * <li>the elements for which comments are specified have the given comment in
 * {@link ElementPresentation}</li>
 * </ul>
 * 
 * Elements without a source location are marked as "N" and get no comments.
 * 
 * If the last element is reached before the cause was passed, it is marked as "CP".
 */
public class PredefinedPresentationProvider extends AbstractPresentationProvider{

  /** True if it has been reported that the cause element was passed. */
  protected boolean _bPassedCause = false;
  /**
   * These are element numbers in the path that are marked "!" once the cause has been passed. Null
   * means there are no important points.
   */
  protected Set<Integer> _importantPathPoints = null;
  protected IPathElement _causeElement = null;
  /**
   * This is set only when the provider is told to use the last element with source. That element
   * is then treated as the last one.
   */
  private IFlowPathElementPointer _lastElementWithSource = null;

  /*
   * (non-javadoc)
   * The key set is number of the element in path trace and value is the list containing comments
   * related to the element.
   */
  protected ViolationPathComments _comments = null;

  private final boolean _bInvertCauseAndPoint;

  public PredefinedPresentationProvider(
    IViolation violation,
    Set<Integer> importantPathPoints,
    IPathElement causeElement )
  {
    this( violation, importantPathPoints, causeElement, null, null, false, false );
  }

  public PredefinedPresentationProvider(
    IViolation violation,
    Set<Integer> importantPathPoints,
    IPathElement causeElement,
    ViolationPathComments comments,
    ViolationPathComments importantPointComments )
  {
    this( violation, importantPathPoints, causeElement, comments, importantPointComments, false, false );
  }

  public PredefinedPresentationProvider(
    IViolation violation,
    Set<Integer> importantPathPoints,
    IPathElement causeElement,
    ViolationPathComments comments,
    ViolationPathComments importantPointComments,
    boolean bInvertCauseAndPoint )
  {
    this( violation, importantPathPoints, causeElement, comments, importantPointComments,
      bInvertCauseAndPoint, false );
  }

  public PredefinedPresentationProvider(
    IViolation violation,
    Set<Integer> importantPathPoints,
    IPathElement causeElement,
    ViolationPathComments comments,
    ViolationPathComments importantPointComments,
    boolean bInvertCauseAndPoint,
    boolean bUseLastElementWithSource )
  {
    super( violation.getPath() );
    _importantPathPoints = importantPathPoints;
    _causeElement = causeElement;
    // A missing comments object is replaced with an empty one, so important-point comments can
    // always be appended to it.
    _comments = comments == null ? new ViolationPathComments() : comments;
    validateComments( importantPointComments );
    _bInvertCauseAndPoint = bInvertCauseAndPoint;
    if( bUseLastElementWithSource ) {
      _lastElementWithSource = calculateLastElementWithSource( violation.getPath().getFlowPath() );
    }
  }
  
  /**
   * This renumbers temporary names in order of first appearance, sharing the mapping across all
   * comments of one provider. For example, "$tmp_7 and $tmp_3, $tmp_7" becomes "tmp$0 and tmp$1,
   * tmp$0".
   */
  private String makeTempSubstitutions( Map<Integer, Integer> tempSubsitutions, String sComment ) {
    if( sComment == null ) {
      return sComment;
    }
    // Both spellings are normalized to the "tmp$" form before matching.
    sComment = sComment.replaceAll( "\\$tmp_", "tmp\\$" );
    String patternString1 = "tmp\\$([\\d]+)";
    final Pattern pattern = Pattern.compile( patternString1 );
    final Matcher matcher = pattern.matcher( sComment );
    final StringBuilder builder = new StringBuilder();
    int index = 0;
    while( matcher.find() ) {
      int value = Integer.parseInt( matcher.group( 1 ) );
      Integer mappedValue = tempSubsitutions.get( value );
        if( mappedValue == null ) {
        mappedValue = tempSubsitutions.size();
        tempSubsitutions.put( value, mappedValue );
      }
        builder.append( sComment.substring( index, matcher.start( 1 ) ) );
        builder.append( mappedValue );
      index = matcher.end( 1 );
    }
    builder.append( sComment.substring( index ) );
    return builder.toString();
  }

  private void validateComments( ViolationPathComments importantPointComments ) {
    if( importantPointComments != null ) {
      Map<Integer,Integer> tempSubsitutions = new HashMap<Integer,Integer>();
      // The keys are sorted so that temporary numbering follows path order, not hash order.
      SortedSet<Integer> sortedSet = new TreeSet<Integer>();
      sortedSet.addAll( importantPointComments.keySet() );
      for( Integer element : sortedSet ) {
        // This throws a null pointer exception if importantPathPoints is null and important-point
        // comments are given.
        if( _importantPathPoints.contains( element ) ) {
          ViolationPathElementCommentList list = importantPointComments.get( element );
          for( ViolationPathElementComment comment : list ) {
            _comments.append(
              element,
              new ViolationPathElementComment(
                makeTempSubstitutions( tempSubsitutions, comment.getMessage() ),
                comment.getKind() ) );
          }
        }
      }
    }
  }

  @Override
  protected void calculatePresentations0() throws PresentationException {
    // do nothing
  }

  protected boolean lastElementShouldBeSetAsPoint() {
    return true;
  }

  public ElementPresentation getPresentation( IFlowPathElementPointer pathElementPtr ) {
    String sPresentation = "N";
    IPathElement pathElement = pathElementPtr.getPathElement();
    // Elements without a source location always get a plain "N" with no comments, and they do not
    // change the cause state.
    if(
      pathElement.getCfgElement().getSourceLocation() == null ) { // treat importantPathPoints without source location as abandoned
      return new ElementPresentation( sPresentation, "" );
    }
    // If the path ends before the cause is seen, the final element carries both marks.
    if( !_bPassedCause && isLastElement( pathElementPtr ) ) {
      sPresentation = "CP";
      _bPassedCause = true;
    }else if( !_bPassedCause ) {
      // There was no cause element created so far. If there is no cause element constraint
      // or the current element is the cause element then set the "C" or "P" mark.
      if( _causeElement == null || _causeElement.equals( pathElement ) ) {
        sPresentation = _bInvertCauseAndPoint ? "P" : "C";
        _bPassedCause = true;
      }
    }else if( lastElementShouldBeSetAsPoint() && isLastElement( pathElementPtr ) ) {
      sPresentation = _bInvertCauseAndPoint ? "C" : "P";
    }else if( _importantPathPoints != null && _importantPathPoints.contains( pathElementPtr.getElementNumber() ) ) {
      sPresentation = "!";
    }
    final ElementPresentation result = new ElementPresentation( sPresentation, "" );
    if( _comments != null ) {
      result.appendComments( _comments.get( Integer.valueOf( pathElementPtr.getElementNumber() ) ) );
    }
    return result;
  }

  /**
   * Returns whether this element has no more following elements.
   * If {@link #_lastElementWithSource} is not null, also returns true for that element.
   * @param pathElementPtr
   * @return true if the element is treated as the last one
   */
  protected boolean isLastElement( IFlowPathElementPointer pathElementPtr ) {
    // equals is called on the pointer, so a null _lastElementWithSource only matches through
    // hasNext.
    return !pathElementPtr.hasNext() || pathElementPtr.equals( _lastElementWithSource );
  }
  
  private static IFlowPathElementPointer calculateLastElementWithSource( FlowPath path ) {
    IFlowPathElementPointer ptr = path.getLastElementPointer();
    while( ptr != null ) {
      if( ptr.getPathElement().getCfgElement().getSourceLocation() != null ) {
        return ptr;
      }
      ptr = ptr.getPrevious();
    }
    // This reaches here only when ptr is null, meaning no element of the path has a source
    // location.
    return ptr;
  }

}
