/*
 * Collects one streamed chat completion from its chunks and passes text to the chat listener as it
 * arrives. Tool-call fragments are merged by index into function calls kept in index order, and
 * the latest finish reason is recorded. When streaming ends, completion is reported only for the
 * "stop" reason. Failures are turned into more specific exceptions by message text.
 * getResponseMessage then builds the final assistant message from the gathered text and calls.
 */
package com.ellelia.xtest.ai.assistant.conversation;

import com.ellelia.xtest.ai.AIMessage;
import com.ellelia.xtest.common.api.ai.AIException;
import com.ellelia.xtest.common.api.ai.AIRequestStringLengthException;
import com.ellelia.xtest.common.api.ai.AIRequestTokenLimitException;
import com.ellelia.xtest.common.api.ai.IAIChunk;
import com.ellelia.xtest.common.api.ai.IAIChunkChoice;
import com.ellelia.xtest.common.api.ai.IAIChunkDelta;
import com.ellelia.xtest.common.api.ai.IAIFunctionCallResult;
import com.ellelia.xtest.common.api.ai.IAIMessage;
import com.ellelia.xtest.common.api.ai.IAIStreamResultListener;
import com.ellelia.xtest.common.api.ai.IAIToolCallResult;
import com.ellelia.xtest.common.api.ai.assistant.IAssistantChatListener;
import com.ellelia.xtest.common.api.progress.IProgressMonitor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class AIStreamResultListener implements IAIStreamResultListener {

  private final IAssistantChatListener _assistantListener;
  private final StringBuilder _textContent = new StringBuilder();
  /**
   * A TreeMap keeps the calls in ascending index order for getResponseMessage.
   */
  private final Map<Integer, FunctionCall> _functionCalls = new TreeMap<>();
  private String _finishReason;
  private IProgressMonitor _monitor;

  private static final String STREAMED_RESULT_FAIL = "streamed_result_fail";

  public AIStreamResultListener(IAssistantChatListener assistantListener, IProgressMonitor monitor) {
    _assistantListener = assistantListener;
    _monitor = monitor;
  }

  @Override
  public void chunksReceived(IAIChunk... chunks) {
    // Only the first choice of each chunk is read. An empty choice list or a missing delta ends
    // processing of the whole batch, not just that chunk.
    for (IAIChunk chunk : chunks) {
      List<IAIChunkChoice> choices = chunk.getChoices();
      if (choices == null || choices.size() < 1) {
        return;
      }
      IAIChunkChoice choice = choices.get(0);
      IAIChunkDelta delta = choice.getDelta();
      if (delta == null) {
        return;
      }
      String content = delta.getContent();
      if (content != null && !content.isEmpty()) {
        _textContent.append(content);
        _assistantListener.textDeltaReceived(content);
      }

      List<IAIToolCallResult> toolCalls = delta.getToolCalls();
      if (toolCalls != null) {
        for (IAIToolCallResult toolCall : toolCalls) {
          IAIFunctionCallResult functionCallResult = toolCall.getFunctionCallResult();
          if (functionCallResult != null) {
            Integer index = toolCall.getIndex();
            if (index == null) {
              // A fragment without an index starts a new slot after the highest one: empty gives
              // 0, and keys {0, 2} give 3.
              index = _functionCalls.isEmpty() ? 0 : Collections.max(_functionCalls.keySet()) + 1;
            }
            String id = toolCall.getId();
            String functionName = functionCallResult.getName();
            String arguments = (String) functionCallResult.getArguments();
            if (id != null) {
              // An entry is created only from a fragment that carries an id, and the first id and
              // name for an index are kept. Argument pieces for an index with no entry yet are
              // dropped.
              _functionCalls.computeIfAbsent(index,
                                             i -> new FunctionCall(id,
                                                                   functionName));
            }
            if (arguments != null) {
              if (_functionCalls.containsKey(index)) {
                _functionCalls.get(index).appendToArguments(arguments);
              }
            }
          }
        }
      }
      if (choice.getFinishReason() != null) {
        _finishReason = choice.getFinishReason();
      }
    }
  }

  @Override
  public void notifyCompleted() {
    // Any other finish reason, such as a tool-call finish or the failure marker, leaves completion
    // unreported here. The caller can read getFinishReason instead.
    if ("stop".equals(_finishReason)) {
      _assistantListener.notifyCompleted();
    }
  }

  @Override
  public void notifyFailed(AIException exception) {
    // Recording the marker lets getFinishReason report the failure, and it keeps a later
    // notifyCompleted from reporting success.
    _finishReason = STREAMED_RESULT_FAIL;
    _assistantListener.notifyFailed(createAIClientException(exception), _monitor);
  }

  private static AIException createAIClientException(AIException exception) {
    String message = exception.getMessage();
    // Matching is on message text. Only the generic fallback keeps the original exception as its
    // cause.
    if (message.contains("token limit")) {
      return new AIRequestTokenLimitException(message);
    } else if (message.contains("maximum allowed length")) {
      return new AIRequestStringLengthException(message);
    }
    return new AIException(message, exception);
  }

  public IAIMessage getResponseMessage() {
    List<IAIToolCallResult> toolCalls = new ArrayList<>();

    for (FunctionCall functionCall : this._functionCalls.values()) {
      toolCalls.add(functionCall.build());
    }

    // Tool calls are listed in index order, and the list is passed as null when no call was
    // collected.
    return new AIMessage("assistant",
                         _textContent.toString(),
                         null,
                         toolCalls.isEmpty() ? null : toolCalls);
  }

  public String getFinishReason() {
    return _finishReason;
  }
}
