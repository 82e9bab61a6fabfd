package com.ellelia.xtest.dupcode.internal;

import com.ellelia.xtest.common.api.IFileTestableInput;
import com.ellelia.xtest.dupcode.api.IDupCodeRule;
import com.ellelia.xtest.dupcode.api.IDupCodeToken;
import com.ellelia.xtest.dupcode.api.IDupCodeTokenHandler;
import com.ellelia.xtest.dupcode.api.ITokenCollector;
import com.ellelia.xtest.dupcode.api.ITokenProvider;
import com.ellelia.xtest.dupcode.api.TestableInputKey;
import com.ellelia.xtest.dupcode.api.util.LightTokenUtil;
import com.ellelia.xtest.dupcode.api.util.TokenKeyUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The implementation of the token collection which is used to collect and update properties
 * for new duplicate code token.
 *
 */
public class DupCodeCollector implements ITokenCollector{

   public DupCodeCollector(
      final MasterTokenCollector masterCollector,
      final Collection<IDupCodeRule> rules )
   {
      _masterCollector = masterCollector;
      _handlersMap = new HashMap<String, IDupCodeTokenHandler>();
      // A null rule collection leaves no handlers; a rule with a null handler is skipped, and a
      // later rule with the same id replaces an earlier one.
      if( rules != null ) {
         for( IDupCodeRule rule : rules ) {
            final String sRuleId = rule.getId();
            final IDupCodeTokenHandler handler = rule.getTokenHandler();
            if( handler != null ) {
               _handlersMap.put( sRuleId, handler );
            }
         }
      }
      final Collection<IDupCodeTokenHandler> handlers = _handlersMap.values();
      // Snapshot of the handlers taken once so each token iterates an array rather than the map
      // view.
      _aHandlers = handlers.toArray( new IDupCodeTokenHandler[handlers.size()] );
   }

   //=========================
   // implementation of ITokenCollector interface
   //=========================

   /**
    * @see com.ellelia.xtest.dupcode.api.ITokenCollector#flush()
    */
   @Override
   public void flush() {
      // Nothing is handed to the master collector until a file is set and at least one token was
      // gathered; after storing, the buffer is reset for the next file.
      if( _file == null || _tokens.isEmpty() ) {
         return;
      }
      _masterCollector.store( _file, _tokens );
      _file = null;
      _tokens.clear();
   }
   
   /**
    * @see com.ellelia.xtest.dupcode.api.ITokenCollector#addToken(com.ellelia.xtest.dupcode.api.IDupCodeToken, java.lang.Object)
    */
   @Override
   public void addToken( IDupCodeToken token, Object userObject ) {
      // A token from another file ends the current one, so its buffered tokens are stored before
      // this token's index restarts at 0.
      if( _file != null && !isCurrentFile( token ) ) {
         flush();
      }
      
      // The index is the token's position within its file, which later makes the token key unique
      // per file.
      final int index = _tokens.size();
      // update token index
      token.setIndex( index );

      // add token key
      final TestableInputKey fileKey = token.getInputKey();
      final long tokenKey = TokenKeyUtil.getKey( index, fileKey.hashCode() );
      token.setTokenKey( tokenKey );
      
      // Store the new lookup and calculate the new lightToken
      String sTokenText = token.getText();
      // sTokenText present => token literal is interesting => ask the controller to handle it
      if( sTokenText != null ) {
         LookupController lookupController = _masterCollector.getLookupController();
         // Only tokens with text get a lookup id; the light token is recomputed so equal literals
         // share the same id.
         int lookupId = lookupController.putNewLookup( sTokenText );
         // new lightToken has to be calculated
         long lightToken = LightTokenUtil.newLookupId( token.getLightToken(), lookupId );
         token.setLightToken( lightToken );
      }
      // get input from master collector, input have to be retrieved even if token is ignored
      _file = DupCodeUtil.getInputSurely( fileKey, _masterCollector );
      if( _file == null ) {
         Logger.getLogger().debug( "Null input for key:" + fileKey ); //$NON-NLS-1$
         // A token whose input cannot be resolved is dropped, although its index and key were
         // already set and the buffer size is unchanged.
         return;
      }
      // add token to the list
      _tokens.add( token );


      // get information if it was ignored by any rule
      final String[] asRuleIds = getIgnoreRules( _file, userObject, token );
      // Ignored rules must be set before the handlers update attributes, because both run per
      // token in this order.
      token.setIgnoredRules( asRuleIds );
      // update additional token attributes 
      updateTokenAttributes( userObject, token );
   }
   
   @Override
   public ITokenProvider getTokens() {
      return new TokenProvider();
   }
   
   
   /**
    * @see com.ellelia.xtest.dupcode.api.ITokenCollector#updateToken(com.ellelia.xtest.dupcode.api.IDupCodeToken)
    */
   @Override
   public void updateToken( IDupCodeToken node ) {
      // Only tokens of the file being parsed can be replaced, since their indices refer to the
      // current buffer.
      if( !isCurrentFile( node ) ) {
         Logger.getLogger().warn( "Cannot update token from different file than currently parsed!" ); //$NON-NLS-1$
         return;
      }
      // Replaces the token in place at its existing index, so the index must be within the current
      // buffer.
      _tokens.set( node.getIndex(), node );

      // add new key
      TestableInputKey fileKey = node.getInputKey();
      long tokenKey = TokenKeyUtil.getKey( node.getIndex(), fileKey.hashCode() );
      node.setTokenKey( tokenKey );
      
      // calculate the new lightToken if literal of given token is interesting
      String sTokenText = node.getText();
      if( sTokenText != null ) {
         LookupController lookupController = _masterCollector.getLookupController();
         int lookupId = lookupController.putNewLookup( sTokenText );
         long lightToken = LightTokenUtil.newLookupId( node.getLightToken(), lookupId );
         node.setLightToken( lightToken );
      }
   }
   
   /**
    * @see com.ellelia.xtest.dupcode.api.ITokenCollector#addAttribute(long, java.lang.String, int)
    */
   @Override
   public void addAttribute( long nodeKey, String sPropertyId, int propertyValue ) {
      final AttributesMap attributesMap = _masterCollector.getAttributesMap();
      attributesMap.addPropertyID( nodeKey, sPropertyId, propertyValue );
   }

   /**
    * Returns the original collector that is storing all produced tokens.
    * @return the master collector
    */
   protected MasterTokenCollector getMasterCollector() {
      return _masterCollector;
   }
   
   //=========================
   // END OF implementation of ITokenCollector interface
   //=========================




   /**
    * Updates all the attributes of given token.
    * @param userObject object containing input of the file being tested
    * @param token the token to update
    */
   private void updateTokenAttributes( Object userObject, IDupCodeToken token ) {
      final IDupCodeTokenHandler[] handlers = _aHandlers; 
      for( IDupCodeTokenHandler _aHandler : handlers ) {
         _aHandler.updateTokenAttributes( this, token, userObject );
      }
   }
   
   /**
    * Returns a list of ids for modules that should ignore the given token.
    * In most cases the array will be empty.
    * Guaranteed to return the same list for tokens with the same position. 
    * @param file the token input file
    * @param userObject object containing file content
    * @param token the token
    * @return the array with the ids of modules that should ignore current token
    */
   private String[] getIgnoreRules( IFileTestableInput file, Object userObject, IDupCodeToken token ) {
      // The result depends only on which handlers report the token as ignored; an empty array
      // means no rule ignores it.
      final List<String> ruleIds = new ArrayList<String>();;
      
      // check if any handler is interested in this token
      for( Map.Entry<String, IDupCodeTokenHandler> entry : _handlersMap.entrySet() ) {
         IDupCodeTokenHandler handler = entry.getValue();
         if( handler.isTokenIgnored( file, token, userObject ) ) {
            String sRuleId = entry.getKey();
            ruleIds.add( sRuleId );
         }
      }
      
      return ruleIds.toArray( new String[ruleIds.size()] );
   }


   /**
    * Returns number of collected tokens.
    * @return the number of collected tokens.
    */
   private int getTokenSize() {
      return _tokens.size();
   }

   /**
    * Returns token stored by this collector on specified index.
    * @param index the index of the token
    * @return the token at given index
    */
   private IDupCodeToken getToken( int index ) {
      return _tokens.get( index );
   }

   /**
    * Checks if {@code token} comes from the currently parsed file.
    * @param token the token to check
    * @return true if token was collected from currently parsed file
    */
   private boolean isCurrentFile( IDupCodeToken token ) {
      // With no current file, no token counts as current, so updateToken refuses every token.
      if( _file == null ) {
         return false;
      }
      TestableInputKey inputKey = token.getInputKey();
      File currentFile = _file.getFileLocation();
      // Files are matched by location, not by input key equality.
      return currentFile.equals( inputKey.getFile() );
   }
   
   
   /**
    * Internal implementation of the ITokenProvider. Providers access to the tokens of the collector.
    *
    */
   private final class TokenProvider implements ITokenProvider{

      @Override
      public int size() {
         return DupCodeCollector.this.getTokenSize();
      }

      @Override
      public IDupCodeToken get( int index ) {
         return getToken( index );
      }

      @Override
      public IDupCodeToken get( IDupCodeToken token, int offset ) {
         if( token == null ) {
            return null;
         }
         // An offset that lands outside the buffer makes the list access throw; only a null token
         // yields null.
         final int index = offset + token.getIndex();
         return get( index );
         
      }
      
      @Override
      public long getLightToken( int index ) {
         return get( index ).getLightToken();
      }
      
      @Override
      public long getTokenKey( int index ) {
         return get( index ).getTokenKey();
      }
      
      @Override
      public void addAttribute( int tokenIndex, String sPropertyId, int propertyValue ) {
         // Attributes are keyed by the stored token key, so the token at that index must already
         // have been added.
         long nodeKey = getTokenKey( tokenIndex );
         final AttributesMap attributesMap = _masterCollector.getAttributesMap();
         attributesMap.addPropertyID( nodeKey, sPropertyId, propertyValue );
      }
      
      
      @Override
      public boolean hasAttribute( int tokenIndex, String sPropertyId, int id ) {
         final long nodeKey = getTokenKey( tokenIndex );
         final AttributesMap attributesMap = _masterCollector.getAttributesMap();
         return attributesMap.hasPropertyId( nodeKey, sPropertyId, id );
      }

   }
   
   /** Map of all rules ids that offer source code handlers mapped to those handlers */
   private final Map<String, IDupCodeTokenHandler> _handlersMap;
   /** All eligible handlers; array copy of the values of {@link #_handlersMap} for faster iteration */
   private final IDupCodeTokenHandler[] _aHandlers;
   
   private final MasterTokenCollector _masterCollector;
   /** Current file. */
   private IFileTestableInput _file = null;
   private final List<IDupCodeToken> _tokens = new ArrayList<IDupCodeToken>();
}
