/*
 * Turns a streamed chat response made of server-sent-event lines into parsed chunks and forwards
 * them in batches to an AIStreamResult. Each read is decoded as UTF-8, and two pieces of state
 * carry over to the next read: the bytes of a split multi-byte character and a last line that did
 * not yet parse. An error HTTP status turns the body into a failure instead. A "[DONE]" line
 * flushes and closes the stream, and onCloseImpl reports completion.
 */
package com.ellelia.xtest.ai.clients;

import com.ellelia.xtest.ai.AIStreamResult;
import com.ellelia.xtest.ai.AIUtil;
import com.ellelia.xtest.ai.configs.IOpenAIClientConfiguration;
import com.ellelia.xtest.ai.handlers.OpenAIHandlerFactory;
import com.ellelia.xtest.common.api.ai.AIChunkParseException;
import com.ellelia.xtest.common.api.ai.AIStreamException;
import com.ellelia.xtest.common.api.ai.IAIChunk;
import com.ellelia.xtest.common.httpclient.AbstractXtestAsyncResponseConsumer;
import com.ellelia.xtest.common.text.UString;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class OpenAIResponseConsumer extends AbstractXtestAsyncResponseConsumer {

  private static final int _BYTE_BUFFER_SIZE = 8192;
  private static final int _CHUNK_DATA_LENGTH = "data:".length(); //$NON-NLS-1$
  private AIStreamResult _streamResult;
  /**
   * Holds the last-line payload from the previous read that failed to parse while input remained.
   * Its "data:" prefix is already stripped, so the prepended text parses as one line.
   */
  private String _chunkPartBuffer = null;
  /**
   * Holds the trailing bytes of an incomplete multi-byte UTF-8 character at the end of one read.
   */
  private byte[] _pendingBytes = null;

  private final IOpenAIClientConfiguration _config;

  public OpenAIResponseConsumer( AIStreamResult streamResult, IOpenAIClientConfiguration config ) {
    _streamResult = streamResult;
    _config = config;
  }

  @Override
  protected void onContentReceivedImpl( ContentDecoderWrapper decoder ) throws IOException {

    ByteBuffer buffer = ByteBuffer.allocate( _BYTE_BUFFER_SIZE );
    List<IAIChunk> collectedChunks = new ArrayList<IAIChunk>();

    // Chunks collect across every read of this call and are sent at "[DONE]" or after the loop
    // ends.
    for( int bytesCount; ( bytesCount = decoder.read( buffer ) ) > 0; ) {
      buffer.flip();
      byte[] readBytes = new byte[bytesCount];
      buffer.get( readBytes );
      if( _pendingBytes != null ) {
        byte[] joined = Arrays.copyOf( _pendingBytes, _pendingBytes.length + bytesCount );
        System.arraycopy( readBytes, 0, joined, _pendingBytes.length, bytesCount );
        readBytes = joined;
        _pendingBytes = null;
      }
      int completeLength = completeUtf8Length( readBytes );
      if( completeLength < readBytes.length ) {
        _pendingBytes = Arrays.copyOfRange( readBytes, completeLength, readBytes.length );
      }
      StringBuilder sb = new StringBuilder();
      if( _chunkPartBuffer != null ) {
        sb.append( _chunkPartBuffer );
        _chunkPartBuffer = null;
      }
      // Trailing bytes of a multi-byte UTF-8 character split across reads are held back and
      // decoded with the next read.
      String dataString = sb.append( new String( readBytes, 0, completeLength, "UTF-8" ) ).toString(); //$NON-NLS-1$
      // With an error status, the decoded body of this read becomes the failure message and
      // nothing is parsed.
      if( AIUtil.isErrorCode( _statusCode ) ) {
        _streamResult.notifyFailed(
            AIUtil.createDetailedException( _config, _statusCode, new AIStreamException( null, dataString ) ) );
        return;
      }
      String[] lines = dataString.split( "\n" ); //$NON-NLS-1$
      final int linesCount = lines.length;
      for( int i = 0; i < linesCount; i++ ) {
        String line = UString.trimToNull( lines[i] );
        if( line != null ) {
          if( line.startsWith( "data:" ) ) { //$NON-NLS-1$
            line = line.substring( _CHUNK_DATA_LENGTH );
          }
          if( line.trim().equals( "[DONE]" ) ) { //$NON-NLS-1$
            sendChunks( collectedChunks );
            _bStatus = true;
            onClose();
          } else {
            try {
              addChunk( OpenAIHandlerFactory.createParser( _config ).parseChunk( line ), collectedChunks );
            } catch( AIChunkParseException aie ) {
              // Only the last line of a read, with more input still pending, is treated as cut off
              // by the read boundary and kept for the next read; any other parse failure ends the
              // stream.
              if( i == linesCount - 1 && !decoder.isCompleted() ) {
                _chunkPartBuffer = line;
              } else {
                _streamResult.notifyFailed( aie );
                cancelImpl();
              }
            }
          }
        }
      }
      buffer.clear();
    }
    // Reached on an error status only when no body bytes were read, so the failure carries no
    // message.
    if( AIUtil.isErrorCode( _statusCode ) ) {
      _streamResult.notifyFailed(
          AIUtil.createDetailedException( _config, _statusCode, new AIStreamException( null, null ) ) );
      return;
    }
    sendChunks( collectedChunks );
  }

  /**
   * Returns how many leading bytes end on a whole character, looking back at most three bytes for
   * a lead byte. If the data ends with E2 82, E2 needs three bytes but only two remain, so the
   * index of E2 is returned and both bytes wait for the next read. An ASCII last byte or a
   * finished sequence gives the full length.
   */
  private static int completeUtf8Length( byte[] bytes ) {
    int len = bytes.length;
    for( int i = len - 1; i >= 0 && i >= len - 3; i-- ) {
      int b = bytes[i] & 0xFF;
      if( b < 0x80 ) {
        return len;
      }
      if( b >= 0xC0 ) {
        int need = b >= 0xF0 ? 4 : ( b >= 0xE0 ? 3 : 2 );
        return len - i < need ? i : len;
      }
    }
    return len;
  }

  private void sendChunks( List<IAIChunk> chunks ) {
    if( !chunks.isEmpty() ) {
      _streamResult.notifyChunksReceived( chunks.toArray( new IAIChunk[chunks.size()] ) );
      chunks.clear();
    }
  }

  private void addChunk( IAIChunk chunk, List<IAIChunk> collectedChunks ) {
    if( chunk != null ) {
      collectedChunks.add( chunk );
    }
  }

  @Override
  protected void onCloseImpl() throws IOException {
    _streamResult.notifyCompleted();
  }
}
