package com.ellelia.xtest.common.ai.openai;

import com.ellelia.xtest.common.api.ai.IAIFunctionCallResult;
import com.ellelia.xtest.common.api.ai.IAIMessage;

import java.text.MessageFormat;
import java.util.Objects;

/**
 * Basic implementation of {@link IAIMessage IAIMessage} interface.
 */
public class AIMessage implements IAIMessage {
  private String _sRole;
  private String _sContent;
  private IAIFunctionCallResult _functionCall;

  /**
   * This form leaves role, content and call result all null.
   */
  public AIMessage() {
  }

  public AIMessage( String role, String content ) {
    this( role, content, null );
  }

  public AIMessage( String role, String content, IAIFunctionCallResult functionCall ) {
    _sRole = role;
    _sContent = content;
    _functionCall = functionCall;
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
  public IAIFunctionCallResult getFunctionCallResult() {
    return _functionCall;
  }

  /**
   * Content is the only mutable field. Changing it changes hashCode and equals, so don't modify a
   * message held in a hash set or used as a map key.
   */
  @Override
  public void setContent( String content ) {
    _sContent = content;
  }

  /**
   * Hashes the same three fields that equals compares, which keeps the two consistent.
   */
  @Override
  public int hashCode() {
    return Objects.hash( _functionCall, _sContent, _sRole );
  }

  @Override
  public boolean equals( Object obj ) {
    if( this == obj ) {
      return true;
    }
    if( obj == null ) {
      return false;
    }
    // Requires an exact class match, so a subclass instance never equals an AIMessage.
    if( getClass() != obj.getClass() ) {
      return false;
    }
    AIMessage other = (AIMessage)obj;
    if( Objects.equals( _functionCall, other._functionCall ) && //
        Objects.equals( _sContent, other._sContent ) && //
        Objects.equals( _sRole, other._sRole ) ) {
      return true;
    }
    return false;
  }

  @Override
  public String toString() {
    return MessageFormat.format( "AIMessage [_sRole={0}, _sContent={1}, _functionCall={2}]", _sRole, _sContent,
                                 _functionCall );
  }

}
