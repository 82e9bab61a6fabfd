/*
 * Service contract for an AI vendor, covering model listing, plain or streamed chat, and
 * embeddings. Callers can build parameter objects with getChatParameters or getEmbeddingParameters
 * and check them with the validate methods. They then pass them to getChat, streamChat or
 * getEmbeddings. Every operation that can fail declares AIException, so callers may catch its
 * subclasses, such as rate limit or config errors, separately.
 */
package com.ellelia.xtest.common.api.ai;

import com.ellelia.xtest.services.api.IParasoftService;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.IParasoftServiceFactory;

import java.util.List;

public interface IAIService extends IParasoftService {


  /**
   * Factory type through which instances of this service are created from a service context.
   */
  public interface Factory extends IParasoftServiceFactory<IAIService, IParasoftServiceContext>{
  }
  
  public List<String> getModels() throws AIException;

  public IAIChatResponse getChat( IAIChatParameters chatParams ) throws AIException;
  
  public IAIChatResponse getChat( IAIChatParameters chatParams, boolean addToCache ) throws AIException;

  public IAIStreamResult streamChat( IAIChatParameters params ) throws AIException;

  public IAIEmbeddingResponse getEmbeddings( IAIEmbeddingParameters params ) throws AIException;
  
  public IAIEmbeddingResponse getEmbeddings( IAIEmbeddingParameters params, boolean addToCache ) throws AIException;

  public String getVendor();

  /**
   * Returns a boolean yet also declares AIException, so an invalid request may be reported either
   * way.
   */
  public boolean validateChatParameters( IAIChatParameters chatParams ) throws AIException;

  public boolean validateEmbeddingParameters( IAIEmbeddingParameters params ) throws AIException;

  public IAIChatParameters getChatParameters(String model, String prompt);

  public IAIEmbeddingParameters getEmbeddingParameters(List<String> list);
}
