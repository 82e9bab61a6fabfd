package com.ellelia.xtest.dupcode;

import com.ellelia.xtest.dupcode.api.IDupCodeToken;

import java.util.List;

/**
 * Tokens Repository interface defines methods for storing and retrieving tokens
 * from Token Repository.
 */
public interface ITokensRepository {
   /**
    * Store file tokens under given key.
    *
    * @param key
    *           the key.
    * @param tokens
    *           the list of tokens to store
    */
   void store( int key, List<IDupCodeToken> tokens );

   /**
    * Retrieve the token stored under given key.
    *
    * @param key
    *           the key.
    *
    * @return the token stored under given key.
    */
   IDupCodeToken retrieve( long key );

   /** Close the repository. */
   void close();

   /** Reset the repository. */
   void clear();
}
