package com.ellelia.xtest.common.ai.openai;

import com.ellelia.xtest.common.api.ai.AIChunkParseException;
import com.ellelia.xtest.common.api.ai.AIStreamException;
import com.ellelia.xtest.common.api.ai.IAIChunk;
import com.ellelia.xtest.common.text.UString;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.entity.ContentType;
import org.apache.http.nio.ContentDecoder;
import org.apache.http.nio.IOControl;
import org.apache.http.nio.protocol.AbstractAsyncResponseConsumer;
import org.apache.http.protocol.HttpContext;

/**
 * A response consumer that processes chunked API responses asynchronously and forwards them
 * to the {@link AIStreamResult} for further handling. This consumer is designed to handle
 * both successful and error responses from the API.
 * 
 * <p>The consumer manages the lifecycle of chunk processing, including handling partial chunks
 * and error conditions.</p>
 *
 */
public class OpenAIResponseConsumer extends AbstractAsyncResponseConsumer<Boolean> {

  // custom buffer size
  private static final int _BYTE_BUFFER_SIZE = 8192;
  /**
   * Five characters, the length of the SSE field prefix that is stripped before parsing.
   */
  private static final int _CHUNK_DATA_LENGTH = "data:".length();

  private AIStreamResult _streamResult;
  /**
   * Holds a JSON line that was cut off at the end of the previous read, so it can be joined with
   * the next bytes.
   */
  private String _chunkPartBuffer = null;
  /**
   * Decodes the streamed bytes as UTF-8; bytes of a character not yet complete are kept in
   * {@link #_pendingBytes} until the next read.
   */
  private final CharsetDecoder _charsetDecoder = StandardCharsets.UTF_8.newDecoder()
      .onMalformedInput(CodingErrorAction.REPLACE)
      .onUnmappableCharacter(CodingErrorAction.REPLACE);
  private byte[] _pendingBytes = new byte[0];
  private boolean _bAzure = false;
  private boolean _bStatus = false;
  private int _statusCode;


  public OpenAIResponseConsumer(AIStreamResult streamResult, boolean bAzure) {
    _streamResult = streamResult;
    _bAzure = bAzure;
  }

  @Override
  protected void onResponseReceived(HttpResponse response) throws HttpException, IOException {
    StatusLine statusLine = response.getStatusLine();
    _statusCode = statusLine.getStatusCode();
  }

  @Override
  protected void onContentReceived(ContentDecoder decoder, IOControl control) throws IOException {
    // Allocate a byte buffer to hold the incoming data
    ByteBuffer buffer = ByteBuffer.allocate(_BYTE_BUFFER_SIZE);
    // Create a list to hold the accumulated AIChunks for processing.
    List<IAIChunk> collectedChunks = new ArrayList<>();
    // Read data from the decoder into the buffer until all data is consumed
    int bytesCount;
    // Each read is decoded as UTF-8, joined with any incomplete character bytes from the previous
    // read.
    while ((bytesCount = decoder.read(buffer)) > 0) {
      // Flip the buffer to prepare it for reading
      buffer.flip();
      byte[] readBytes = new byte[bytesCount];
      buffer.get(readBytes);
      String dataString = null;
      StringBuilder sb = new StringBuilder();
      if (_chunkPartBuffer != null) {
        sb.append(_chunkPartBuffer);
        _chunkPartBuffer = null;
      }
      sb.append(decodeBytes(readBytes));
      dataString = sb.toString();
      // On an error status the whole body read so far is reported as a single failure, and later
      // reads are ignored.
      if (OpenAIUtil.isErrorCode(_statusCode)) {
        _streamResult.notifyFailed(
            OpenAIUtil.createDetailedException(_bAzure, _statusCode, new AIStreamException(null, dataString))
        );
        return;
      }
      // Split into lines
      String[] lines = dataString.split("\n");
      int linesCount = lines.length;
      for (int i = 0; i < linesCount; i++) {
        String line = UString.trimToNull(lines[i]);
        if (line != null) {
          // Lines without the "data:" prefix are still parsed as JSON.
          if (line.startsWith("data:")) {
            line = line.substring(_CHUNK_DATA_LENGTH);
          }
          // Check for the end of the stream marker
          if (line.trim().equals("[DONE]")) {
            // Send all collected chunks as a batch
            sendChunks(collectedChunks);
            // buildResult returns true only once "[DONE]" has been seen.
            _bStatus = true;
            // Close the stream
            onClose();
          } else {
            try {
              // Attempt to parse the line into an AIChunk
              addChunk(JsonResponseParser.buildAIChunkObject(line), collectedChunks);
            } catch (AIChunkParseException aie) {
              // In case the parsing fails, keep the partial
              // chunk data for the next read.
              if (i == linesCount - 1 && !decoder.isCompleted()) {
                // If the line is the last one and the decoder is not completed, it means the chunk data is incomplete
                _chunkPartBuffer = line;
              } else {
                _streamResult.notifyFailed(aie);
                cancel();
              }
            }
          }
        }
      }
      // Clear the buffer to prepare it for the next read operation
      buffer.clear();
    }
    // Process and send the current batch of collected chunks to the application
    sendChunks(collectedChunks);
  }

  private String decodeBytes(byte[] readBytes) {
    ByteBuffer in = ByteBuffer.allocate(_pendingBytes.length + readBytes.length);
    in.put(_pendingBytes).put(readBytes);
    in.flip();
    CharBuffer out = CharBuffer.allocate(in.remaining() + 1);
    _charsetDecoder.decode(in, out, false);
    _pendingBytes = new byte[in.remaining()];
    in.get(_pendingBytes);
    out.flip();
    return out.toString();
  }

  private void sendChunks(List<IAIChunk> chunks) {
    if (!chunks.isEmpty()) {
      // Chunks are passed on as a copied array, so clearing the list afterwards does not affect
      // what the listener received.
      _streamResult.notifyChunksReceived(chunks.toArray(new IAIChunk[chunks.size()]));
      // Clear the batch after sending
      chunks.clear();
    }
  }

  private void addChunk(IAIChunk chunk, List<IAIChunk> collectedChunks) {
    // Null chunks from the parser are dropped, so they never reach the listener.
    if(chunk != null) {
      collectedChunks.add(chunk);
    }
  }

  @Override
  protected void onEntityEnclosed(HttpEntity entity, ContentType contentType) throws IOException {
  }

  @Override
  protected Boolean buildResult(HttpContext context) throws Exception {
    return _bStatus;
  }

  @Override
  protected void releaseResources() {
  }

  @Override
  protected void onClose() throws IOException {
    // Called both directly on "[DONE]" and by the framework when the exchange closes, so
    // completion may be reported more than once.
    _streamResult.notifyCompleted();
  }
}
