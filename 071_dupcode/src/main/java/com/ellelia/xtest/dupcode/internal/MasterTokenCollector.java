/*
 * Gathers each file's tokens once, keyed by the hash code of its TestableInputKey, into two
 * repositories: one holding the full tokens and one holding parallel arrays of light tokens and
 * token keys. createTokenProvider later joins the light arrays of a chosen file list into one
 * TokenProvider, which gets this collector as well, so full tokens can be fetched by key through
 * retrieve. A file's tokens only reach a provider if store ran for that file before
 * createTokenProvider. The lookup controller and attributes map are single shared instances handed
 * to callers.
 */
package com.ellelia.xtest.dupcode.internal;

import com.ellelia.xtest.common.api.IFileTestableInput;
import com.ellelia.xtest.common.profiler.PerformanceMeter;
import com.ellelia.xtest.dupcode.ITestableInputProvider;
import com.ellelia.xtest.dupcode.LightTokensWithKeys;
import com.ellelia.xtest.dupcode.api.IDupCodeToken;
import com.ellelia.xtest.dupcode.api.ITokenProvider;
import com.ellelia.xtest.dupcode.api.TestableInputKey;
import com.ellelia.xtest.dupcode.internal.repository.LightTokensRepository;
import com.ellelia.xtest.dupcode.internal.repository.TokensRepository;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Collects tokens from different files and storing them in repository.
 * Sending tokens to collector is thread safe.
 * Retrieving tokens from token providers is thread safe.
 */
public class MasterTokenCollector implements ITestableInputProvider {
  
  private final TokensRepository _tokensRepository;
  private final LightTokensRepository _lightTokensRepo;
  private final StoredInputs _storedInputs = new StoredInputs();
  private final AttributesMap _attributesMaps;
  private final LookupController _lookupController;
  /**
   * Running total of tokens over every stored file; it is used only to presize the arrays in
   * createTokenProvider.
   */
  private final AtomicInteger _tokensCount = new AtomicInteger(0);
  
  /**
   * LookupController adds 1 to this base, so the first lookup ID handed out is 11.
   */
  private final static int DEFAULT_START_LOOKUP = 10;
  
  /**
   * Thread safe.
   * @param repository
   * @param iLightTokensRepository
   */
  public MasterTokenCollector(TokensRepository repository, LightTokensRepository iLightTokensRepository) {
    _tokensRepository = repository;
    _lightTokensRepo  = iLightTokensRepository;
    _lookupController = new LookupController(DEFAULT_START_LOOKUP);
    _attributesMaps = new AttributesMap();
  }

  /**
   * Stores tokens for later assignment to token providers.
   * Thread safe.
   */
  public void store(IFileTestableInput file, List<IDupCodeToken> tokens){
    PerformanceMeter meter = DupCodeProfiler.getMeter(this.getClass(), "MasterTokenCollector.store"); //$NON-NLS-1$
    meter.start();
    try {
      TestableInputKey fileKey = new TestableInputKey( file );
      // The check and the add share one lock so two threads storing the same file cannot both
      // pass; the later caller returns early and its token list is not stored.
      synchronized(_storedInputs){
        if(_storedInputs.contains(fileKey)){
          return;
        }
        _storedInputs.add(fileKey, file);
      }
      // Counted after the duplicate check, so a file stored twice adds its tokens only once.
      _tokensCount.addAndGet(tokens.size());
      
      _tokensRepository.store(fileKey.hashCode(), tokens);
      
      //Prepare light tokens and token keys for the light tokens repository
      long[] lightTokens = new long[tokens.size()];
      // Parallel to lightTokens: position i of both arrays describes tokens.get(i).
      long[] tokenKeys = new long[tokens.size()];
      for(int i = 0; i < tokens.size(); ++i){
        IDupCodeToken token = tokens.get(i);
        lightTokens[i] = token.getLightToken();
        tokenKeys[i] = token.getTokenKey();
      }
      LightTokensWithKeys lightTokensWithKeys = new LightTokensWithKeys(lightTokens, tokenKeys);
      
      _lightTokensRepo.store(fileKey.hashCode(), lightTokensWithKeys);
    } finally {
      meter.stop();
    }
  }
  
  /**
   * Creates token provider containing token of the given files.
   * Thread safe.
   * @param files
   * @return base token provider
   */
  public ITokenProvider createTokenProvider(List<IFileTestableInput> files){
    PerformanceMeter meter = DupCodeProfiler.getMeter(this.getClass(), "MasterTokenCollector.createTokenProvider"); //$NON-NLS-1$
    meter.start();
    try{
      // Capacity is the total of all stored files, so it can exceed what the listed files need
      // when only some are requested.
      LongArrayList allLightTokens = new LongArrayList(_tokensCount.get());
      LongArrayList allTokenKeys = new LongArrayList(_tokensCount.get());
      Map<Integer, IFileTestableInput> fileHashes = new HashMap<Integer, IFileTestableInput>();
      for(IFileTestableInput file : files){
        int fileHash = new TestableInputKey( file ).hashCode();
        IFileTestableInput other = fileHashes.get(fileHash);
        // Same key hash as an earlier file in the list: if it is the same location this is a
        // repeated entry and is skipped quietly; if the locations differ, the collision is logged
        // and the later file's tokens are left out.
        if(other != null){
          if(!other.getFileLocation().equals(file.getFileLocation())) { 
            Logger.getLogger().error( "File hash is not unique!!!: " + file.getFileLocation().getAbsolutePath() +  " " + other.getFileLocation().getAbsolutePath()); //$NON-NLS-1$ //$NON-NLS-2$
          }
          continue;
        } else {
          fileHashes.put(fileHash, file);
        }
        
        LightTokensWithKeys lightTokensWithKeys  = _lightTokensRepo.retrieve(fileHash);
        // A file that was never stored has nothing in the repository and adds no tokens.
        if(lightTokensWithKeys == null){
          continue;
        }
        allLightTokens.addAll(lightTokensWithKeys.lightTokens);
        allTokenKeys.addAll(lightTokensWithKeys.tokenKeys);
      }
      // Tokens appear in the provider in the order of the files list, each file's block in its
      // stored order.
      return new TokenProvider(this, allLightTokens, allTokenKeys);
    } finally {
      meter.stop();
    }
  }
 
  /**
   * Retrieves the token with the given key from the tokens repository.
   * @param nodeKey token key
   * @return token
   */
  public IDupCodeToken retrieve(long nodeKey){
    return _tokensRepository.retrieve(nodeKey);
  }
  
  @Override
  public IFileTestableInput getTestableInput(TestableInputKey key){
    // StoredInputs wraps a plain HashMap, so reads take the same monitor as store.
    synchronized(_storedInputs){
      return _storedInputs.get(key);
    }
  }
  
  /**
   * @return lookup controller
   */
  public LookupController getLookupController() {
    return _lookupController;
  }
  
  public AttributesMap getAttributesMap() {
    return _attributesMaps;
  }
  
  public int getNumberOfStoredFiles(){
    return _storedInputs.size();
  }
  
  /**
   * Holds no lock of its own; callers synchronize on the StoredInputs instance.
   */
  private static final class StoredInputs{
    private final Map<TestableInputKey, IFileTestableInput> _map = new HashMap<TestableInputKey, IFileTestableInput>();
    
    private boolean contains(TestableInputKey key){
      return _map.containsKey(key);
    }
    
    private void add(TestableInputKey key, IFileTestableInput input){
      _map.put(key, input);
    }
    
    private IFileTestableInput get(TestableInputKey key){
      return _map.get(key);
    }
    
    private int size(){
      return _map.size();
    }
  }
  
}
