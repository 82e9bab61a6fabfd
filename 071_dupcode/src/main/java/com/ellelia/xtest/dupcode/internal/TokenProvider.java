/*
 * Holds two parallel per-position arrays, light tokens and node keys, and resolves full tokens and
 * attributes through the master collector by node key. get stamps the requested index onto the
 * token it returns, which lets get(token, offset) move relative to that token.
 */
package com.ellelia.xtest.dupcode.internal;

import com.ellelia.xtest.dupcode.api.IDupCodeToken;
import com.ellelia.xtest.dupcode.api.ITokenProvider;

public class TokenProvider implements ITokenProvider {

  private final LongArrayList _lightTokens;
  private final LongArrayList _nodeKeys;

  private final MasterTokenCollector _masterCollector;

  TokenProvider(MasterTokenCollector masterCollector, LongArrayList lightTokens, LongArrayList nodeKeys) {
    _masterCollector = masterCollector;
    _lightTokens = lightTokens;
    _nodeKeys = nodeKeys;
  }

  @Override
  public int size() {
    return _lightTokens.size();
  }

  @Override
  public long getLightToken(int index) {
    return _lightTokens.get(index);
  }

  public long getTokenKey(int index) {
    return _nodeKeys.get(index);
  }

  @Override
  public IDupCodeToken get(int index) {
    long nodeKey = getTokenKey(index);
    IDupCodeToken token = _masterCollector.retrieve(nodeKey);
    if (token != null) {
      // The index is recorded on the token so that relative lookups through get(token, offset)
      // work later.
      token.setIndex(index);
    }
    return token;
  }

  public IDupCodeToken get(IDupCodeToken token, int offset) {
    if (token == null) {
      return null;
    }
    // Relative navigation from the token's stamped index. For example, index 10 with offset -1
    // returns the token at 9.
    return get(token.getIndex() + offset);
  }

  public void addAttribute(int index, String sAttrKey, int attrValue) {
    long nodeKey = getTokenKey(index);
    _masterCollector.getAttributesMap().addPropertyID(nodeKey, sAttrKey, attrValue);
  }

  public boolean hasAttribute(int index, String sAttrKey, int attrValue) {
    long nodeKey = getTokenKey(index);
    return _masterCollector.getAttributesMap().hasPropertyId(nodeKey, sAttrKey, attrValue);
  }
}
