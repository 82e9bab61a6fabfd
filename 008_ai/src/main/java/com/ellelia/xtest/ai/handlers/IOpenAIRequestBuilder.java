/*
 * Contract for turning chat and embedding parameters into request JSON for a given model id; chat
 * requests can also be marked as streaming, and building them may fail with AIException.
 */
package com.ellelia.xtest.ai.handlers;

import com.ellelia.xtest.common.api.ai.AIException;
import com.ellelia.xtest.common.api.ai.IAIChatParameters;
import com.ellelia.xtest.common.api.ai.IAIEmbeddingParameters;
import com.ellelia.xtest.common.json.JSONObject;

public interface IOpenAIRequestBuilder {

  JSONObject buildChatRequest( IAIChatParameters chatRequest, String modelId, boolean streaming )
    throws AIException;

  JSONObject buildEmbeddingRequest( IAIEmbeddingParameters parameters, String modelId );

}
