/*
 * Receives tokens and light-token attributes from parsers and exposes what it gathered as a token
 * provider.
 */
package com.ellelia.xtest.dupcode.api;

public interface ITokenCollector {
  public void addToken( IDupCodeToken a, Object context );

  public void flush();

  public void addAttribute( long lightToken, String sAttribute, int lookupID );

  public ITokenProvider getTokens();

  public void updateToken( IDupCodeToken token );
}
