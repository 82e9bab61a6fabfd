/*
 * Turns prompt text into role-tagged chat messages and sends such message lists to an AI service.
 * A prompt is read line by line and split into messages at header lines, and each header sets the
 * role of the lines after it. A blocking call returns the text of the first reply. A streaming
 * call instead hands each batch of chunks to a recommendation listener through an adapter built
 * here.
 */
package com.ellelia.xtest.ai.recommendations;

import com.ellelia.xtest.ai.AIChatParameters;
import com.ellelia.xtest.ai.AIMessage;
import com.ellelia.xtest.common.api.ai.AIException;
import com.ellelia.xtest.common.api.ai.IAIChatParameters;
import com.ellelia.xtest.common.api.ai.IAIChatResponse;
import com.ellelia.xtest.common.api.ai.IAIChoice;
import com.ellelia.xtest.common.api.ai.IAIChunk;
import com.ellelia.xtest.common.api.ai.IAIChunkChoice;
import com.ellelia.xtest.common.api.ai.IAIMessage;
import com.ellelia.xtest.common.api.ai.IAIService;
import com.ellelia.xtest.common.api.ai.IAIStreamResult;
import com.ellelia.xtest.common.api.ai.IAIStreamResultListener;
import com.ellelia.xtest.common.api.ai.recommendations.IRecommendationListener;
import com.ellelia.xtest.common.api.progress.IProgressMonitor;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

public class PromptUtil
{
  private static final String _PROMPT_HEADER = "PROMPTHEADER";
  private static final String _ROLE_ATTRIB = "ROLE";
  private static final String _EQUAL = "=";
  private static final String _SPACE = " ";

  public static List<IAIMessage> readPromptFile(String prompt) throws IOException
  {
    // Scanner drops the line terminators, so readPromptFile(List) appends System.lineSeparator()
    // after each line again.
    Scanner s = new Scanner(prompt);
    List<String> lines = new ArrayList<>();
    while( s.hasNextLine() ) {
      String line = s.nextLine();
      lines.add(line);
    }

    return readPromptFile(lines);
  }

  /**
   * Lines before the first header form a "user" message. For example, the lines "PROMPTHEADER
   * ROLE=system", "Be brief", "PROMPTHEADER ROLE=user" and "Hi" give a system message "Be brief"
   * and a user message "Hi", each ending in the platform line separator.
   */
  public static List<IAIMessage> readPromptFile(List<String> lines) throws IOException
  {
    ArrayList<IAIMessage> messages = new ArrayList<IAIMessage>();
    String role = "user";
    StringBuilder sb = new StringBuilder();
    for( String line : lines ) {
      if( line.startsWith(_PROMPT_HEADER) ) {
        // An empty buffer is not emitted, so a header on the first line adds no empty message.
        // When two headers follow each other, only the second header's role is used.
        if( sb.length() > 0 ) { // create new message
          IAIMessage m = new AIMessage(role, sb.toString());
          messages.add(m);
        }

        sb = new StringBuilder(); // restart buffer
        // get role from line: first entry that contains "ROLE="
        role = Arrays.stream(line.split(_SPACE))
            .filter(s -> s.contains(_ROLE_ATTRIB + _EQUAL))
            .map(s -> s.split(_EQUAL)[1])
            .findFirst()
            .orElse("user");
        // The role is normalized to lower case, and any unknown role falls back to "user".
        if( "system".equalsIgnoreCase(role) ) {
          role = "system";
        } else if( "user".equalsIgnoreCase(role) ) {
          role = "user";
        } else if( "assistant".equalsIgnoreCase(role) ) {
          role = "assistant";
        } else {
          role = "user";
        }
      } else { // not a prompt header
        sb.append(line); // append current line to current message
        sb.append(System.lineSeparator());
      }
    }

    // The last message:
    IAIMessage m = new AIMessage(role, sb.toString());
    // This message is added even when the buffer is empty, so the result always has at least one
    // entry; empty input gives one empty user message.
    messages.add(m);

    return messages;
  }

  public static String runPrompt(List<IAIMessage> prompt, IAIService aiService, double temperature) throws AIException
  {
    Logger.getLogger().debug("running prompt");
    IAIChatParameters params = new AIChatParameters(prompt, temperature);
    // Times only the blocking getChat call; the debug log reports the time in milliseconds.
    long startTime = System.currentTimeMillis();
    IAIChatResponse resp = aiService.getChat(params);
    long durationTime = System.currentTimeMillis() - startTime;

    List<IAIChoice> replies = resp.getChoices();
    for( IAIChoice choice : replies ) {

      Logger.getLogger().debug("reason: " + choice.getFinishReason());
      Logger.getLogger().debug("   time: " + durationTime + " ms");
      Logger.getLogger().debug("   temperature: " + temperature);
      Logger.getLogger().debug("   role: " + choice.getMessage().getRole());

      Logger.getLogger().debug("   usage: " + resp.getUsage().getTotalTokens() + " (" +
          resp.getUsage().getPromptTokens() + " + " + resp.getUsage().getCompletionTokens() + ")");
      Logger.getLogger().debug(choice.getMessage().getContent());

      // The loop returns on its first pass, so only the first choice's content is used.
      return choice.getMessage().getContent();
    }

    // Reached only when the response has no choices.
    return null;
  }

  public static void runPrompt(List<IAIMessage> prompt, IRecommendationListener listener, IAIService aiService, double temperature,
      IProgressMonitor monitor) throws AIException
  {
    Logger.getLogger().debug("running prompt using stream api");
    IAIChatParameters params = new AIChatParameters(prompt, temperature);
    // The result arrives through the listener while execute runs with the monitor, not as a return
    // value.
    IAIStreamResult sub = aiService.streamChat(params);
    sub.execute(getStreamResultListener(listener), monitor);
  }

  public static IAIStreamResultListener getStreamResultListener(IRecommendationListener listener)
  {
    return new IAIStreamResultListener()
    {

      @Override
      public void notifyCompleted()
      {
        listener.completed();
      }

      @Override
      public void chunksReceived(IAIChunk... chunks)
      {
        // Each call joins its whole batch of chunks into one string. Chunks with no choices or
        // empty content are skipped, but nextChunk is still called, with "" if nothing was
        // appended.
        StringBuilder sbChunks = new StringBuilder();
        for( IAIChunk chunk : chunks ) {
          List<IAIChunkChoice> choices = chunk.getChoices();
          if( choices != null && !choices.isEmpty() ) {
            // Only the first choice of each chunk is read.
            IAIChunkChoice choice = choices.get(0);
            final String content = choice.getDelta().getContent();
            if( content != null && !content.isEmpty() ) {
              Logger.getLogger()
                  .debug(MessageFormat
                      .format("Got chunkChoice " + "index={0}, finishReason={1},delta.content={2}, delta.role={3}",
                          choice.getIndex(), choice.getFinishReason(), choice.getDelta().getContent(),
                          choice.getDelta().getRole()));
              sbChunks.append(content);
            }
          }
        }
        listener.nextChunk(sbChunks.toString());
      }

      @Override
      public void notifyFailed(AIException reason)
      {
        Logger.getLogger().warn(reason);
        // The listener gets only the exception message; the full exception goes to the warning
        // log.
        listener.failed(reason.getMessage());
      }
    };
  }

}
