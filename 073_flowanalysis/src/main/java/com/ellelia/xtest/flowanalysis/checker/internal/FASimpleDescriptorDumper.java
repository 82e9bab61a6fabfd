package com.ellelia.xtest.flowanalysis.checker.internal;

import com.ellelia.xtest.flowanalysis.cfg.location.SourceUtil;
import com.ellelia.xtest.flowanalysis.checker.FAViolationDescriptorDumper;
import com.ellelia.xtest.flowanalysis.ruleengine.ViolationPathElementComment;
import com.ellelia.xtest.flowanalysis.ruleengine.ViolationPathElementCommentList;
import com.ellelia.xtest.flowanalysis.common.IStringConstants;

import java.util.Map;

/**
 * Writes each descriptor on its own line, indented by its level, as "[kind] description", with
 * its tracked variables and comments.
 */
public class FASimpleDescriptorDumper implements FAViolationDescriptorDumper {

  private final StringBuilder _sbResult;
  private final Map<String, String> _trackedVariablesMessages;
  /**
   * Holds the level of the last element added. Its properties are written one level deeper.
   */
  private int _currentLevel = 0;

  public FASimpleDescriptorDumper( StringBuilder sbResult, Map<String, String> trackedVariablesMessages ) {
    _sbResult = sbResult;
    _trackedVariablesMessages = trackedVariablesMessages;
  }

  public FASimpleDescriptorDumper( Map<String, String> trackedVariablesMessages ) {
    this( new StringBuilder(), trackedVariablesMessages );
  }

  /**
   * @return text of one level of indentation
   */
  protected String getLevelOffsetString() {
    // Subclasses may return different text to change the indentation of every line.
    return "  "; //$NON-NLS-1$
  }

  @Override
  public String getElementDescription( FAViolationElementDescriptor descriptor ) {
    StringBuilder sb = new StringBuilder();
    if( descriptor.getElementDescription() != null ) {
      sb.append( descriptor.getElementDescription() );
    }
    if( descriptor.getSourceLocation() != null ) {
      sb.append( " (" ).append( SourceUtil.createSourceRangeString( descriptor.getSourceLocation() ) ).append( ')' ); //$NON-NLS-1$
    }
    return sb.toString();
  }

  @Override
  public void addViolationElement( int level, FAElementDescriptorType type, String sDescription ) {
    _currentLevel = level;
    newLine( level );
    // A null type is shown as 'N'. For example, level 1, kind 'P' and "x = null" give the line "
    // [P] x = null".
    _sbResult.append( '[' ).append( type != null ? type.getKind() : 'N' ).append( "] " ).append( sDescription ); //$NON-NLS-1$
  }

  @Override
  public void addViolationElementProperty( String sKey, String sValue ) {
    // The raw key is written when there is no messages map or no label for the key.
    String sLabel = _trackedVariablesMessages != null ? _trackedVariablesMessages.get( sKey ) : null;
    newLine( _currentLevel + 1 );
    _sbResult.append( sLabel != null ? sLabel : sKey ).append( ": " ).append( sValue ); //$NON-NLS-1$
  }

  @Override
  public void addViolationElementComments( int level, ViolationPathElementCommentList comments ) {
    if( comments == null ) {
      return;
    }
    for( ViolationPathElementComment comment : comments ) {
      newLine( level + 1 );
      _sbResult.append( "// " ).append( comment.getMessage() ); //$NON-NLS-1$
    }
  }

  @Override
  public String dump() {
    return _sbResult.toString();
  }

  private void newLine( int level ) {
    // A separator goes only between lines, so the result never starts with an empty line. If the
    // builder passed in already holds text, the first line follows a separator.
    if( _sbResult.length() > 0 ) {
      _sbResult.append( IStringConstants.LINE_SEPARATOR );
    }
    for( int i = 0; i < level; i++ ) {
      _sbResult.append( getLevelOffsetString() );
    }
  }
}
