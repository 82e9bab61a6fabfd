/*
 * Adapts a raw IRepository to the tokens repository interface. Tokens are stored one by one, each
 * under its own token key, and read back by that key. Close and clear pass straight to the
 * underlying repository.
 */
package com.ellelia.xtest.dupcode.internal.repository;

import com.ellelia.xtest.dupcode.ITokensRepository;
import com.ellelia.xtest.dupcode.api.IDupCodeToken;
import com.ellelia.xtest.repository.api.IRepository;

import java.util.List;

public class DefaultTokensRepository implements ITokensRepository {

  /**
   * Underlying repository holding the tokens
   */
  @SuppressWarnings("rawtypes")
  private final IRepository _repository;

  /**
   * @param repository repository to store tokens in
   */
  public DefaultTokensRepository( IRepository repository ) {
    _repository = repository;
  }

  /**
   * @see ITokensRepository#store(int, List)
   */
  @Override
  public void store( int fileHash, List<IDupCodeToken> tokens ) {
    // An empty list stores nothing.
    for( IDupCodeToken token : tokens ) {
      _repository.store( token.getTokenKey(), token );
    }
  }

  /**
   * @see ITokensRepository#retrieve(long)
   */
  @Override
  public IDupCodeToken retrieve( long tokenKey ) {
    // The key is boxed with Long.valueOf before lookup. The cast holds for values written by
    // store, since those are all tokens.
    return (IDupCodeToken)_repository.retrieve( Long.valueOf( tokenKey ) );
  }

  @Override
  public void close() {
    _repository.close();
  }

  @Override
  public void clear() {
    _repository.clear();
  }

}
