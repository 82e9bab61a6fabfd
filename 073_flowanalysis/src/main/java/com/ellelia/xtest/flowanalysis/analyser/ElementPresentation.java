/*
 * Holds what is shown for one element of a reported flow path: a point description, an
 * insertion-ordered map of tracked variables, a flag for showing exceptions, an optional control
 * flow element and a growing list of comments. The constructors chain down to the four-argument
 * one, filling in an empty map, showExceptions true and a null element. Everything but the comment
 * list is fixed at construction; comments are appended later from strings, comment objects or
 * annotation lists.
 */
package com.ellelia.xtest.flowanalysis.analyser;

import com.ellelia.xtest.flowanalysis.cfg.element.IControlFlowElement;
import com.ellelia.xtest.flowanalysis.ruleengine.ViolationPathElementComment;
import com.ellelia.xtest.flowanalysis.ruleengine.ViolationPathElementCommentList;
import com.ellelia.xtest.results.api.IPathElementAnnotation;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.List;

public final class ElementPresentation implements Serializable
{
  private static final long serialVersionUID = 1L;
  
  public static final String IMPORTANT_ELEMENT = "!";

  /**
   * Short codes used as point descriptions; getEmptyPresentation uses NORMAL.
   */
  public final static String NORMAL      = "N";
  public final static String POINT       = "P";
  public final static String CAUSE       = "C";
  public final static String CAUSE_POINT = "CP";

  private final String _sPointDescription;
  private final LinkedHashMap<String, String> _trackedVariables;
  private final boolean _bShowExceptions;
  private final IControlFlowElement _element;
  private ViolationPathElementCommentList _comments= new ViolationPathElementCommentList( );

  public ElementPresentation( String pointDescription )
  {
    this( pointDescription, new LinkedHashMap<String, String>() );
  }
  
  public ElementPresentation( String pointDescription, LinkedHashMap<String, String> trackedVariables )
  {
    this( pointDescription, trackedVariables, true );
  }
  
  public ElementPresentation(String pointDescription, LinkedHashMap<String, String> trackedVariables, boolean showExceptions)
  {
    this( pointDescription, trackedVariables, showExceptions, null );
  }

  public ElementPresentation(String pointDescription, LinkedHashMap<String, String> trackedVariables, boolean showExceptions, IControlFlowElement element)
  {
    _sPointDescription = pointDescription;
    // The map is stored as given, not copied, so the caller and getTrackedVariables share the same
    // live object.
    _trackedVariables = trackedVariables;
    _bShowExceptions = showExceptions;
    _element = element;
  }
  
  /**
   * Wraps a plain string as a one-entry map under the key "Tracked variables".
   */
  public ElementPresentation( String pointDescription, String trackedVariables )
  {
    this( pointDescription, createTrackedVariables(trackedVariables) );
  }

  public final IControlFlowElement getElement() {
    return _element;
  }
  
  public final String getPointDescription()
  {
    return _sPointDescription;
  }
  
  public LinkedHashMap<String, String> getTrackedVariables()
  {
    return _trackedVariables;
  }
  
  public boolean bShowExceptions()
  {
    return _bShowExceptions;
  }

  public ViolationPathElementCommentList getComments()
  {
    return _comments;
  }
  
  public void appendComment(String comment) {
    appendComment(new ViolationPathElementComment(comment));
  }
  
  /**
   * Passes true as the third constructor argument, unlike appendComment(String), which uses the
   * one-argument form.
   */
  public void appendUniqueComment(String comment, String kind) {
    appendComment(new ViolationPathElementComment(comment, kind, true));
  }
  
  public void appendComment(ViolationPathElementComment comment) {
    _comments.add(comment);
  }
  
  public void appendComments(ViolationPathElementCommentList comments) {
    _comments.addAll(comments);
  }
  
  /**
   * A null list is ignored; each annotation becomes a comment carrying its message and kind.
   */
  public void appendComments(List<IPathElementAnnotation> comments) {
    if (comments == null) {
      return ;
    }
    
    for(IPathElementAnnotation comment : comments){
      _comments.add(new ViolationPathElementComment(comment.getMessage(), comment.getKind()));
    }
  }
  
  /**
   * Builds "[description]" and appends the map and the comments only when they are non-empty. For
   * getEmptyPresentation this gives "[N] {Tracked variables=}", because the map holds one entry
   * whose value is empty.
   */
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("[").append(_sPointDescription).append("]");
    if (!_trackedVariables.isEmpty(	)) {
	    sb.append(" ").append(_trackedVariables);
    }
    if (_comments.getSize() > 0) {
    	sb.append(" ").append(_comments);
    }
    return sb.toString();
  }
  
  private static LinkedHashMap<String, String> createTrackedVariables(String trackedVariables)
  {
    LinkedHashMap<String, String> trackedVars = new LinkedHashMap<String, String>();
    trackedVars.put("Tracked variables", trackedVariables );
    return trackedVars;
  }

  public static ElementPresentation getEmptyPresentation()
  {
    return new ElementPresentation( NORMAL, "" );
  }

}
