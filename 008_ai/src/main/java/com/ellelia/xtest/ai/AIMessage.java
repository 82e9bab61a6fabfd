/*
 * A chat message with a role, text, an optional name, tool call results and a refusal. The
 * constructors chain down to the five-argument form and fill the missing parts with null.
 * setContent is the only mutator. equals and hashCode compare by value over all five fields, and
 * toString renders a message for logs.
 */
package com.ellelia.xtest.ai;

import com.ellelia.xtest.common.api.ai.IAIMessage;
import com.ellelia.xtest.common.api.ai.IAIToolCallResult;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/**
 * Basic implementation of {@link IAIMessage IAIMessage} interface.
 */
public class AIMessage implements IAIMessage {
  private String _sRole;
  private String _sContent;
  private String _sName;
  private List<IAIToolCallResult> _toolCallResults;
  private String _sRefusal;

  /**
   * This form leaves every field null.
   */
  public AIMessage() {
  }

  /**
   * Plain role and text; name, tool call results and refusal stay null.
   */
  public AIMessage( String role, String content ) {
    this( role, content, null, null );
  }

  /**
   * The answer to one tool call: a "tool" message whose name carries the id of the call it answers (sent as
   * tool_call_id by the request builder).
   */
  public AIMessage( String content, IAIToolCallResult toolCallResult ) {
    // toolCallResult must not be null, because its id is read at once.
    this( IAIConstants.ROLE_TOOL, content, toolCallResult.getId(), null );
  }

  public AIMessage( String role, String content, String name, List<IAIToolCallResult> toolCallResults ) {
    // Refusal stays null in this form.
    this( role, content, name, toolCallResults, null );
  }

  public AIMessage( String role, String content, String name, List<IAIToolCallResult> toolCallResults,
                    String refusal ) {
    _sRole = role;
    _sContent = content;
    _sName = name;
    _toolCallResults = toolCallResults;
    _sRefusal = refusal;
  }

  @Override
  public String getRole() {
    return _sRole;
  }

  @Override
  public String getContent() {
    return _sContent;
  }

  @Override
  public String getRefusal() {
    return _sRefusal;
  }

  @Override
  public String getName() {
    return _sName;
  }

  @Override
  public List<IAIToolCallResult> getToolCallResults() {
    return _toolCallResults;
  }

  @Override
  public void setContent( String content ) {
    // Changing the content changes hashCode, so a message must not be altered while it is held in
    // a hash set or used as a map key.
    _sContent = content;
  }

  /**
   * Hashes the same fields that equals compares, which keeps the two consistent.
   */
  @Override
  public int hashCode() {
    return Objects.hash( _toolCallResults, _sContent, _sRole, _sName, _sRefusal );
  }

  @Override
  public boolean equals( Object obj ) {
    // The same instance is always equal to itself, without comparing fields.
    if( this == obj ) {
      return true;
    }
    if( obj == null ) {
      return false;
    }
    // Classes must match exactly, so a subclass instance never equals an AIMessage, even with
    // equal fields.
    if( getClass() != obj.getClass() ) {
      return false;
    }
    AIMessage other = (AIMessage)obj;
    // Objects.equals treats two nulls as equal, and the tool call lists are compared element by
    // element through List.equals.
    if( Objects.equals( _toolCallResults, other._toolCallResults ) && //
        Objects.equals( _sContent, other._sContent ) && //
        Objects.equals( _sRole, other._sRole ) && //
        Objects.equals( _sName, other._sName ) && //
        Objects.equals( _sRefusal, other._sRefusal ) ) {
      return true;
    }
    return false;
  }

  @Override
  public String toString() {
    // The tool call list is printed element by element through Arrays.toString, and a null list
    // prints as null.
    return MessageFormat.format( "AIMessage [_sRole={0}, _sContent={1}, _sName={2}, _toolCallResults={3}]", _sRole,
                                 _sContent, _sName,
                                 _toolCallResults != null ? Arrays.toString( _toolCallResults.toArray() ) : null );
  }

}
