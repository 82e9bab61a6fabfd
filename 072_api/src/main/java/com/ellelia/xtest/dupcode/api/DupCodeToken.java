package com.ellelia.xtest.dupcode.api;

import com.ellelia.xtest.common.api.ISourceRange;
import com.ellelia.xtest.common.api.SourceRange;
import com.ellelia.xtest.dupcode.api.util.TokenKeyUtil;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class DupCodeToken implements IDupCodeToken, Serializable {

  private static final long serialVersionUID = 1L;

  /** The owner. */
  private transient TestableInputKey _inputKey = null;

  /** The token position. */
  private transient ISourceRange _position = null;

  /** The string value. */
  private String _sText = null;

  /** The node index.*/
  private int _index = -1;

  /** The node flags. */
  private int _nodeFlags = 0;

  /** The light token. */
  private long _lightToken = 0;

  /** The token key. Must be filled during the token creation. */
  private long _tokenKey = -1L;

  private String[] _asIgnoredRules = null;

  protected DupCodeToken() {
  }

  public DupCodeToken( TestableInputKey inputKey, ISourceRange position, String sText ) {
    _inputKey = inputKey;
    _position = position;
    _sText = sText;
  }

  /**
   * Reads a token written by {@link #serialize(IDupCodeTokenOutputStream)}. Like readObject, the
   * owner key is rebuilt from the path alone.
   */
  public DupCodeToken( IDupCodeTokenInputStream in ) throws IOException {
    String sPath = in.readIndexedString();
    _inputKey = (sPath == null) ? null : new TestableInputKey( new File( sPath ) );
    _position = new SourceRange( in.readCompressedUInt(), in.readCompressedUInt(),
                                 in.readCompressedUInt(), in.readCompressedUInt() );
    _sText = in.readIndexedString();
    _index = in.readCompressedUInt();
    _nodeFlags = in.readCompressedUInt();
    _lightToken = in.readLong();
    int iTokenHash = in.readCompressedUInt();
    _tokenKey = TokenKeyUtil.getKey( iTokenHash, in.readCompressedUInt() );
    int iIgnored = in.readCompressedUInt();
    if( iIgnored > 0 ) {
      _asIgnoredRules = new String[iIgnored];
      for( int i = 0; i < iIgnored; i++ ) {
        _asIgnoredRules[i] = in.readIndexedString();
      }
    }
  }

  /**
   * Writes this token for the tokens repository; a subclass declares its own serialize method and
   * stream constructor.
   */
  public void serialize( IDupCodeTokenOutputStream out ) throws IOException {
    out.writeIndexedString( (_inputKey == null) ? null : _inputKey.getFile().getPath() );
    out.writeCompressedUInt( _position.getStartLine() );
    out.writeCompressedUInt( _position.getStartLineOffset() );
    out.writeCompressedUInt( _position.getEndLine() );
    out.writeCompressedUInt( _position.getEndLineOffset() );
    out.writeIndexedString( _sText );
    out.writeCompressedUInt( _index );
    out.writeCompressedUInt( _nodeFlags );
    out.writeLong( _lightToken );
    out.writeCompressedUInt( TokenKeyUtil.getTokenHashCode( _tokenKey ) );
    out.writeCompressedUInt( TokenKeyUtil.getFileHashCode( _tokenKey ) );
    out.writeCompressedUInt( (_asIgnoredRules == null) ? 0 : _asIgnoredRules.length );
    if( _asIgnoredRules != null ) {
      for( String sRuleId : _asIgnoredRules ) {
        out.writeIndexedString( sRuleId );
      }
    }
  }

  /**
   * Serialization writes the owner file path and four range ints after the default fields, and
   * readObject must read them back in exactly this order. A null owner or position makes this
   * throw.
   */
  private void writeObject( ObjectOutputStream out ) throws IOException {
    out.defaultWriteObject();
    out.writeUTF( _inputKey.getFile().getPath() );
    out.writeInt( _position.getStartLine() );
    out.writeInt( _position.getStartLineOffset() );
    out.writeInt( _position.getEndLine() );
    out.writeInt( _position.getEndLineOffset() );
  }

  /**
   * Rebuilds the transient owner key from the path alone, so the restored key has no
   * IFileTestableInput until setInput is called.
   */
  private void readObject( ObjectInputStream in ) throws IOException, ClassNotFoundException {
    in.defaultReadObject();
    String sPath = in.readUTF();
    _inputKey = new TestableInputKey( new File( sPath ) );
    _position = new SourceRange( in.readInt(), in.readInt(), in.readInt(), in.readInt() );
  }

  /**
   * Compares two nodes.
   * @param dn Node to compare with.
   * @return Value < 0 if the current node appears in the translation unit earlier.
   */
  public int compareTo( IDupCodeToken dn ) {
    // Compares the indexes directly rather than subtracting them, so extreme index values cannot
    // overflow the sign.
    return getIndex() < dn.getIndex() ? -1 : ((getIndex() == dn.getIndex()) ? 0 : 1);
  }

  /**
   * Gets hash code.
   * @return This node hash code.
   */
  @Override
  public final int hashCode() {
    // Folds the 64-bit light token into 32 bits, keeping hashCode consistent with equals, which
    // also compares only light tokens.
    return (int)(_lightToken ^ (_lightToken >>> 32));
  }

  /**
   * Compares two nodes.
   * @param o Node to compare with.
   * @return True if the node is the same (It points to the same code fragment)
   * as current node.
   */
  @Override
  public boolean equals( Object o ) {
    // A null argument throws NullPointerException here instead of returning false.
    if( getClass() != o.getClass() ) {
      return false;
    }
    IDupCodeToken dn = (IDupCodeToken)o;
    // compare light tokens
    if( _lightToken == dn.getLightToken() ) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Get the string representation of node
   * @return String representation of the node.
   */
  @Override
  public String toString() {
    return getText();
  }

  /**
   * Returns node owner.
   * @return      Testable Input which represents node owner.
   */
  public TestableInputKey getInputKey() {
    return _inputKey;
  }

  /**
   * Returns position on which a single unit of information begins.
   * @return position
   */
  public ISourceRange getPosition() {
    return _position;
  }

  /**
   * Returns string value of this node.
   * @return      This node value.
   */
  public String getText() {
    return _sText;
  }

  /**
   * Returns index of node in translation unit.
   * @return      Index of node in translation unit.
   */
  public int getIndex() {
    return _index;
  }

  /**
   * Returns flags value.
   * @return Flags value.
   */
  public int getFlags() {
    return _nodeFlags;
  }

  /**
   * Sets node flags.
   * @param nodeFlags  Flags value.
   */
  public void setFlags( int nodeFlags ) {
    _nodeFlags = nodeFlags;
  }

  /**
   * Gets the token key uniquely constructed from token string and token location.<br/>
   * @return this node token key
   */
  public final long getTokenKey() {
    return _tokenKey;
  }

  /**
   * Sets the token key uniquely constructed from token string and token location.
   * 
   * @param tokenKey this node token key
   */
  public void setTokenKey(long tokenKey) {
	_tokenKey = tokenKey;
  }

  /**
   * Sets node index.
   * @param nodeIndex Index of this node in translation unit.
   */
  public void setIndex( int nodeIndex ) {
    _index = nodeIndex;
  }

  public long getLightToken() {
    return _lightToken;
  }

  public void setLightToken( long lightToken ) {
    _lightToken = lightToken;
  }

  /**
   * With no ignored rules set, no rule is ignored. Matching is exact and case-sensitive.
   */
  public boolean isIgnored( String sRuleId ) {
    if( _asIgnoredRules == null ) {
      return false;
    }
    for( String sIgnoredId : _asIgnoredRules ) {
      if( sIgnoredId.equals( sRuleId ) ) {
        return true;
      }
    }

    return false;
  }

  public void setIgnoredRules( String[] asRuleIds ) {
    // Stores the caller's array without copying it, so later changes to that array are visible
    // here.
    _asIgnoredRules = asRuleIds;
  }

  public String[] getIgnoredRules() {
    return _asIgnoredRules;
  }

}
