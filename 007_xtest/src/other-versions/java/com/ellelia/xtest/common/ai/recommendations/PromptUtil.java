/*
 * Turns prompt text into chat messages and sends them to an IAIService. readPromptFile splits the
 * text at header lines into role-tagged messages. runPrompt either makes one blocking chat call
 * and returns the content of the first choice, or starts a streamed chat whose chunks, completion
 * and failure are forwarded to an IRecommendationListener. That forwarding goes through the
 * adapter built by getStreamResultListener. Every member is static, and no state is shared between
 * calls.
 */
package com.ellelia.xtest.common.ai.recommendations;

import com.ellelia.xtest.common.ai.openai.AIChatParameters;
import com.ellelia.xtest.common.ai.openai.AIMessage;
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

public class PromptUtil {

  private static final String _PROMPT_HEADER = "PROMPTHEADER";
  private static final String _ROLE_ATTRIB = "ROLE";
  private static final String _EQUAL = "=";
  private static final String _SPACE = " ";

  public static List<IAIMessage> readPromptFile(String prompt) throws IOException {
    // Scanner drops the line terminators, and readPromptFile adds the platform separator back
    // after each body line.
    Scanner scanner = new Scanner(prompt);
    List<String> lines = new ArrayList<>();
    while (scanner.hasNextLine()) {
      lines.add(scanner.nextLine());
    }

    return readPromptFile(lines);
  }

  // A line starting with PROMPTHEADER begins a new message; its role is taken from a ROLE=<role> token.
  public static List<IAIMessage> readPromptFile( List<String> cLine ) throws IOException {
    ArrayList<IAIMessage> cAIMessage = new ArrayList<>();
    // Text before the first header therefore becomes a user message.
    String sRole = "user";

    StringBuilder sb = new StringBuilder();

    for( String sLine : cLine ) {

      if( sLine.startsWith( _PROMPT_HEADER ) ) {
        // Accumulated text is flushed only if non-empty, so a header on the first line or two
        // headers in a row add no empty message.
        if( sb.length() > 0 ) {
          AIMessage message = new AIMessage( sRole, sb.toString() );
          cAIMessage.add( message );
        }
        sb = new StringBuilder();

        // The line is split on single spaces, and the first token containing ROLE= gives its part
        // after "="; for example, "PROMPTHEADER ROLE=System" yields "System", which the checks
        // below turn into "system".
        sRole = Arrays.stream( sLine.split( _SPACE ) )
            .filter( sToken -> sToken.contains( _ROLE_ATTRIB + _EQUAL ) )
            .map( sToken -> sToken.split( _EQUAL )[1] )
            .findFirst()
            .orElse( "user" );

        if( "system".equalsIgnoreCase( sRole ) ) {
          sRole = "system";
        }
        else if( "user".equalsIgnoreCase( sRole ) ) {
          sRole = "user";
        }
        else if( "assistant".equalsIgnoreCase( sRole ) ) {
          sRole = "assistant";
        }
        else {
          sRole = "user";
        }

      }
      else {
        // Every message text ends with a line separator, since one is appended after each body
        // line.
        sb.append( sLine ).append( System.lineSeparator() );
      }
    }

    // The last message is always added, even when its text is empty, so empty input yields one
    // user message with empty text.
    AIMessage message = new AIMessage( sRole, sb.toString() );
    cAIMessage.add( message );

    return cAIMessage;
  }

  /**
   * Returns the content of the first choice only, or null when the response has no choices; the
   * logged time covers just the getChat call.
   */
  public static String runPrompt( List<IAIMessage> prompt, IAIService aiService, double fTemperature )  throws AIException {

    Logger.getLogger().debug( "running prompt" );

    IAIChatParameters params = new AIChatParameters( prompt, fTemperature );

    long iBegin = System.currentTimeMillis();

    IAIChatResponse response = aiService.getChat( params );

    long durationTime = System.currentTimeMillis() - iBegin;

    List<IAIChoice> cChoice = response.getChoices();

    for( IAIChoice choice : cChoice ) {
      Logger.getLogger().debug( "reason: " + choice.getFinishReason() );
      Logger.getLogger().debug( "   time: " + durationTime + " ms" );
      Logger.getLogger().debug( "   temperature: " + fTemperature );
      Logger.getLogger().debug( "   role: " + choice.getMessage().getRole() );
      Logger.getLogger().debug( "   usage: " + response.getUsage().getTotalTokens()
          + " (" + response.getUsage().getPromptTokens() + " + " + response.getUsage().getCompletionTokens() + ")" );

      Logger.getLogger().debug( choice.getMessage().getContent() );
      // Returning inside the loop means only the first choice is ever logged or used.
      return choice.getMessage().getContent();
    }

    return null;
  }

  /**
   * Nothing is returned here: text, completion and failure all reach the caller through the
   * listener, driven by execute with the given monitor.
   */
  public static void runPrompt( List<IAIMessage> prompt, IRecommendationListener listener, IAIService aiService, double fTemperature, IProgressMonitor monitor ) throws AIException {

    Logger.getLogger().debug( "running prompt using stream api" );

    IAIChatParameters params = new AIChatParameters( prompt, fTemperature );
    IAIStreamResult streamChatResult = aiService.streamChat( params );
    streamChatResult.execute( getStreamResultListener( listener ), monitor );
  }

  /**
   * Adapts stream events to the recommendation listener: a failure is logged and passed on as its
   * message, and completion is passed on as is.
   */
  static protected IAIStreamResultListener getStreamResultListener( IRecommendationListener listener ) {
    return new IAIStreamResultListener() {

      @Override
      public void notifyFailed( AIException cause ) {
        Logger.getLogger().warn( cause );
        listener.failed( cause.getMessage() );
      }

      @Override
      public void notifyCompleted() {
        listener.completed();
      }

      @Override
      public void chunksReceived( IAIChunk... chunks ) {
        // For each batch, the delta contents of the first choice of every chunk are joined. Chunks
        // with no choices or empty content add nothing, but nextChunk is still called, possibly
        // with an empty string.
        StringBuilder text = new StringBuilder();
        for( IAIChunk chunk : chunks ) {
          List<IAIChunkChoice> choices = chunk.getChoices();
          if( choices != null && !choices.isEmpty() ) {
            IAIChunkChoice chunkChoice = choices.get( 0 );
            String content = chunkChoice.getDelta().getContent();
            if( content != null && !content.isEmpty() ) {
              Logger.getLogger().debug( MessageFormat.format( "Got chunkChoice index={0}, finishReason={1},delta.content={2}, delta.role={3}",
                  chunkChoice.getIndex(), chunkChoice.getFinishReason(), chunkChoice.getDelta().getContent(), chunkChoice.getDelta().getRole() ) );
              text.append( content );
            }
          }
        }
        listener.nextChunk( text.toString() );
      }
    };
  }

}
