/*
 * Groups the occurrences of one duplicated-code finding and derives a single error message for the
 * group. addDupCode stores each occurrence as an element that holds its result path element and
 * its start and end tokens, in a set ordered by the given comparator. One of the
 * computeErrorMessage overloads then walks the set in that order and keeps the first non-null
 * message. Tokens are cleared on each element it visits that yields no message or comes after the
 * winner. getPathElements returns the stored locations for reporting.
 */
package com.ellelia.xtest.dupcode.internal;

import com.ellelia.xtest.common.api.IFileTestableInput;
import com.ellelia.xtest.common.api.ISourceRange;
import com.ellelia.xtest.dupcode.api.IDupCodeRule;
import com.ellelia.xtest.dupcode.api.IDupCodeToken;
import com.ellelia.xtest.dupcode.api.IGroupDupCodeImpl;
import com.ellelia.xtest.dupcode.api.ISingleDupCodeImpl;
import com.ellelia.xtest.results.api.IPathElement;
import com.ellelia.xtest.results.api.IResultLocation;
import com.ellelia.xtest.results.api.ResultLocation;
import com.ellelia.xtest.results.violations.DupCodePathElement;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

public final class DupCodeError {

  /**
   * The comparator fixes the iteration order and also decides duplicates: TreeSet drops a new
   * element that compares equal to one already held.
   */
  public static DupCodeError createDupCodeError( DupCodeElementComparator comapartor ) {
    return new DupCodeError( comapartor );
  }

  private DupCodeError( DupCodeElementComparator comapartor ) {
    _dupCodeElements = new TreeSet<DupCodeElement>( comapartor );
  }

  public void setErrorMessage( String sErrorMessage ) {
    _sErrorMessage = sErrorMessage;
  }

  /**
   * Example with elements A, B, C in order: A's message is null, so A is released; B's is
   * non-null, so it becomes the error message and B keeps its tokens; C is released. If no element
   * yields a message, the current message stays as it was.
   */
  public void computeErrorMessage( ISingleDupCodeImpl impl ) {
    boolean bComputed = false;
    for( DupCodeElement dupCodeElement : _dupCodeElements ) {
      final IDupCodeToken token = dupCodeElement.getStartToken();
      // Elements released by an earlier call are skipped here, so a repeated call only considers
      // elements that still hold tokens.
      if( token == null ) {
        continue;
      }
      if( bComputed ) {
        dupCodeElement.releaseTokens();
      } else {
        final String sViolationMessage = impl.getViolationMessage( token.getText(),
                                                                   token );
        if( sViolationMessage == null ) {
          dupCodeElement.releaseTokens();
        } else {
          setErrorMessage( sViolationMessage );
          bComputed = true;
        }
      }
    }
  }

  /**
   * Same first-match scheme, but the message is built from the source text at the element's
   * location, looked up by the runner in contentMap. A missing location or missing content counts
   * as no message, so the element is released.
   */
  public void computeErrorMessage( GroupDupCodeImplRunner runner,
                                   IGroupDupCodeImpl impl,
                                   Map<String, String[]> contentMap ) {
    boolean bComputed = false;
    for( DupCodeElement dupCodeElement : _dupCodeElements ) {
      final IDupCodeToken startToken = dupCodeElement.getStartToken();
      final IDupCodeToken endToken = dupCodeElement.getEndToken();
      if( startToken == null || endToken == null ) {
        continue;
      }

      if( bComputed ) {
        dupCodeElement.releaseTokens();
      } else {
        String sViolationMessage = null;
        final IPathElement pathElement = dupCodeElement.getPathElement();
        final IResultLocation loc = pathElement.getLocation();
        if( loc != null ) {
          final String sContent = runner.getContentPart( contentMap,
                                                         (IFileTestableInput)loc.getTestableInput(),
                                                         loc.getSourceRange() );
          if( sContent != null ) {
            sViolationMessage = impl.getViolationMessage( sContent,
                                                          startToken,
                                                          endToken );
          }
        }
        if( sViolationMessage == null ) {
          dupCodeElement.releaseTokens();
        } else {
          setErrorMessage( sViolationMessage );
          bComputed = true;
        }
      }
    }
  }

  public String getErrorMessage() {
    return _sErrorMessage;
  }

  public void addDupCode( IDupCodeRule rule,
                          IDupCodeToken startNode,
                          IDupCodeToken endNode,
                          IFileTestableInput file,
                          ISourceRange sourceRange,
                          String sChildErrorMessage ) {
    // The occurrence is recorded only if neither boundary token ignores this rule's id.
    if( !( startNode.isIgnored( rule.getId() ) || endNode.isIgnored( rule.getId() ) ) ) {
      final IResultLocation location = new ResultLocation( file, sourceRange );
      final DupCodePathElement element = new DupCodePathElement( sChildErrorMessage,
                                                                 location );
      // If the comparator finds an equal element already in the set, this one is not added.
      _dupCodeElements.add( new DupCodeElement( element, startNode, endNode ) );
    }
  }

  /**
   * Counts only occurrences kept by addDupCode, after ignored and duplicate ones are dropped.
   */
  public int getDupCodesSize() {
    return _dupCodeElements.size();
  }

  /**
   * The array follows the comparator order of the set.
   */
  public IPathElement[] getPathElements() {
    final List<IPathElement> result = new ArrayList<IPathElement>();
    for( DupCodeError.DupCodeElement data : _dupCodeElements ) {
      result.add( data.getPathElement() );
    }
    return result.toArray( new IPathElement[result.size()] );
  }

  static final class DupCodeElement {

    private DupCodeElement( IPathElement pathElement,
                            IDupCodeToken startNode,
                            IDupCodeToken endNode ) {
      _pathElement = pathElement;
      _startNode = startNode;
      _endNode = endNode;
    }

    private IDupCodeToken getStartToken() {
      return _startNode;
    }

    private IDupCodeToken getEndToken() {
      return _endNode;
    }

    IPathElement getPathElement() {
      return _pathElement;
    }

    /**
     * Afterwards both computeErrorMessage loops skip this element, because they require non-null
     * tokens.
     */
    private void releaseTokens() {
      _startNode = null;
      _endNode = null;
    }

    private final IPathElement _pathElement;
    private IDupCodeToken      _startNode;
    private IDupCodeToken      _endNode;
  }

  /**
   * Null until setErrorMessage or a computeErrorMessage call supplies a message.
   */
  private String                   _sErrorMessage     = null;
  private final SortedSet<DupCodeElement> _dupCodeElements;
}
