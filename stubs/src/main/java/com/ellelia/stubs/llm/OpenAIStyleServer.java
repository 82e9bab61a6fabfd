/*
 * Stand-in for an OpenAI-compatible LLM endpoint (the "other LLM" provider of the AI clients in
 * com.ellelia.xtest.ai.clients). It answers the calls those clients make: chat completions (plain,
 * streamed as server-sent events, forced tool calls and JSON-schema structured output), embeddings
 * and the model list. Every answer is computed from the request: chat replies quote the last
 * message and count what was received, tool-call arguments and structured output are built from
 * the JSON schema sent in the request, embeddings are hashed bag-of-words vectors of the input
 * texts. Errors use the OpenAI error body shape. It listens on the loopback interface only.
 */
package com.ellelia.stubs.llm;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * HTTP server answering OpenAI-style <code>/chat/completions</code>, <code>/embeddings</code> and
 * <code>/models</code> requests under any base path.
 * <p>
 * Usage: <code>OpenAIStyleServer &lt;port&gt; [--api-key &lt;key&gt;] [--models &lt;m1,m2,...&gt;]</code>
 * (port 0 picks a free port). With an API key, requests must send it as
 * <code>Authorization: Bearer &lt;key&gt;</code>; with a model list, other models are refused.
 * The clients reach it through their own settings: provider <code>other.llm</code>, base URL
 * <code>http://127.0.0.1:&lt;port&gt;/v1</code>.
 */
public final class OpenAIStyleServer implements AutoCloseable {

  /** Default number of dimensions of an embedding. */
  public static final int EMBEDDING_DIMENSIONS = 256;

  private static final Pattern _WORD = Pattern.compile( "[\\p{L}\\p{N}_]+" );

  private final HttpServer _server;
  private final ExecutorService _executor = Executors.newCachedThreadPool();
  private final String _sApiKey;
  private final Set<String> _models = new LinkedHashSet<>();
  private final boolean _bAnyModel;
  private int _requests = 0;

  /**
   * @param port port to listen on, 0 for a free one
   * @param sApiKey key the requests must carry, <code>null</code> for none
   * @param models accepted models, empty for any
   */
  public OpenAIStyleServer( int port, String sApiKey, List<String> models ) throws IOException {
    _sApiKey = sApiKey;
    _models.addAll( models );
    _bAnyModel = models.isEmpty();
    _server = HttpServer.create( new InetSocketAddress( InetAddress.getLoopbackAddress(), port ), 0 );
    _server.setExecutor( _executor );
    _server.createContext( "/", this::handle );
  }

  public void start() {
    _server.start();
  }

  public int getPort() {
    return _server.getAddress().getPort();
  }

  /**
   * @return the base URL to put into the client settings
   */
  public String getBaseUrl() {
    return "http://127.0.0.1:" + getPort() + "/v1";
  }

  /**
   * @return number of requests answered so far
   */
  public synchronized int getRequests() {
    return _requests;
  }

  @Override
  public void close() {
    _server.stop( 0 );
    _executor.shutdownNow();
  }

  private void handle( HttpExchange exchange ) throws IOException {
    synchronized( this ) {
      _requests++;
    }
    String sMethod = exchange.getRequestMethod();
    String sPath = exchange.getRequestURI().getPath();
    String sBody;
    try( InputStream in = exchange.getRequestBody() ) {
      sBody = new String( in.readAllBytes(), StandardCharsets.UTF_8 );
    }
    System.out.println( sMethod + " " + sPath );
    try {
      if( !isAuthorized( exchange ) ) {
        error( exchange, 401, "Incorrect API key provided.", "invalid_request_error", "invalid_api_key" );
      } else if( sPath.endsWith( "/chat/completions" ) && "POST".equals( sMethod ) ) {
        chat( exchange, parse( sBody ) );
      } else if( sPath.endsWith( "/embeddings" ) && "POST".equals( sMethod ) ) {
        embeddings( exchange, parse( sBody ) );
      } else if( sPath.endsWith( "/models" ) && "GET".equals( sMethod ) ) {
        models( exchange );
      } else {
        error( exchange, 404, "Invalid URL (" + sMethod + " " + sPath + ")", "invalid_request_error", null );
      }
    } catch( BadRequest e ) {
      error( exchange, e._status, e.getMessage(), "invalid_request_error", e._sCode );
    } catch( RuntimeException e ) {
      error( exchange, 500, "The server had an error while processing your request: " + e, "server_error", null );
    }
  }

  private boolean isAuthorized( HttpExchange exchange ) {
    if( _sApiKey == null ) {
      return true;
    }
    String sAuthorization = exchange.getRequestHeaders().getFirst( "Authorization" );
    return ( "Bearer " + _sApiKey ).equals( sAuthorization )
        || _sApiKey.equals( exchange.getRequestHeaders().getFirst( "api-key" ) );
  }

  private static JSONObject parse( String sBody ) throws BadRequest {
    try {
      return new JSONObject( sBody );
    } catch( JSONException e ) {
      throw new BadRequest( 400, "We could not parse the JSON body of your request.", null );
    }
  }

  private String checkModel( JSONObject request ) throws BadRequest {
    String sModel = request.optString( "model", null );
    if( sModel == null || sModel.isEmpty() ) {
      throw new BadRequest( 400, "you must provide a model parameter", null );
    }
    synchronized( _models ) {
      // With no model list, any name is accepted and remembered for /models, unlike OpenAI, which
      // refuses an unknown model with 404 model_not_found.
      if( _bAnyModel ) {
        _models.add( sModel );
      } else if( !_models.contains( sModel ) ) {
        throw new BadRequest( 404, "The model `" + sModel + "` does not exist or you do not have access to it.",
          "model_not_found" );
      }
    }
    return sModel;
  }

  // ---------------------------------------------------------------- chat

  private void chat( HttpExchange exchange, JSONObject request ) throws IOException, BadRequest {
    String sModel = checkModel( request );
    JSONArray messages = request.optJSONArray( "messages" );
    if( messages == null || messages.length() == 0 ) {
      throw new BadRequest( 400, "'messages' is a required property", null );
    }
    JSONObject last = messages.getJSONObject( messages.length() - 1 );
    String sLastText = content( last );

    String sContent = null;
    JSONObject toolCall = null;
    JSONObject forcedTool = forcedTool( request );
    JSONObject format = request.optJSONObject( "response_format" );
    if( forcedTool != null ) {
      JSONObject function = forcedTool.getJSONObject( "function" );
      JSONObject arguments = (JSONObject)instance( function.optJSONObject( "parameters" ), sLastText );
      toolCall = new JSONObject().put( "id", "call_" + Integer.toHexString( arguments.toString().hashCode() ) )
        .put( "type", "function" )
        .put( "function", new JSONObject().put( "name", function.getString( "name" ) )
          .put( "arguments", arguments.toString() ) );
    } else if( format != null && "json_schema".equals( format.optString( "type" ) ) ) {
      JSONObject jsonSchema = format.getJSONObject( "json_schema" );
      sContent = instance( jsonSchema.optJSONObject( "schema" ), sLastText ).toString();
    } else {
      sContent = describe( messages, sModel, request );
    }
    String sFinishReason = toolCall != null ? "tool_calls" : "stop";
    // Token counts here are word counts from _WORD, not the tokenizer counts that OpenAI reports.
    int promptTokens = 0;
    for( int i = 0; i < messages.length(); i++ ) {
      promptTokens += words( content( messages.getJSONObject( i ) ) ).size();
    }
    int completionTokens = toolCall != null ? words( toolCall.toString() ).size() : words( sContent ).size();

    if( request.optBoolean( "stream" ) ) {
      stream( exchange, sModel, sContent, toolCall, sFinishReason );
      return;
    }
    JSONObject message = new JSONObject().put( "role", "assistant" ).put( "content", sContent == null ? JSONObject.NULL : sContent );
    if( toolCall != null ) {
      message.put( "tool_calls", new JSONArray().put( toolCall ) );
    }
    // The id is a hash of the request, so identical requests get the same id, and the response has
    // no created field; OpenAI gives each call its own id and a created time.
    JSONObject response = new JSONObject().put( "id", "chatcmpl-" + Integer.toHexString( request.toString().hashCode() ) )
      .put( "object", "chat.completion" )
      .put( "model", sModel )
      .put( "choices", new JSONArray().put( new JSONObject().put( "index", 0 ).put( "message", message )
        .put( "finish_reason", sFinishReason ) ) )
      .put( "usage", new JSONObject().put( "prompt_tokens", promptTokens ).put( "completion_tokens", completionTokens )
        .put( "total_tokens", promptTokens + completionTokens ) );
    reply( exchange, 200, "application/json", response.toString() );
  }

  /**
   * @return the tool named by a "function" tool_choice, <code>null</code> when no call is forced
   */
  private static JSONObject forcedTool( JSONObject request ) throws BadRequest {
    JSONObject choice = request.optJSONObject( "tool_choice" );
    if( choice == null || !"function".equals( choice.optString( "type" ) ) ) {
      return null;
    }
    String sName = choice.getJSONObject( "function" ).getString( "name" );
    JSONArray tools = request.optJSONArray( "tools" );
    for( int i = 0; tools != null && i < tools.length(); i++ ) {
      JSONObject function = tools.getJSONObject( i ).optJSONObject( "function" );
      if( function != null && sName.equals( function.optString( "name" ) ) ) {
        return tools.getJSONObject( i );
      }
    }
    throw new BadRequest( 400, "Invalid value for 'tool_choice': no function named '" + sName + "' was specified in the 'tools' parameter.", null );
  }

  /**
   * The reply: what was received, then the last message quoted line by line.
   */
  private static String describe( JSONArray messages, String sModel, JSONObject request ) {
    JSONObject last = messages.getJSONObject( messages.length() - 1 );
    String sText = content( last );
    List<String> roles = new ArrayList<>();
    for( int i = 0; i < messages.length(); i++ ) {
      roles.add( messages.getJSONObject( i ).optString( "role" ) );
    }
    String[] lines = sText.split( "\\R" );
    StringBuilder sb = new StringBuilder();
    sb.append( "Answer of " ).append( sModel );
    if( request.has( "temperature" ) ) {
      sb.append( " at temperature " ).append( request.getDouble( "temperature" ) );
    }
    sb.append( " to " ).append( messages.length() ).append( " message(s) (" ).append( String.join( ", ", roles ) )
      .append( "); the last " ).append( last.optString( "role" ) ).append( " message has " ).append( lines.length )
      .append( " line(s) and " ).append( words( sText ).size() ).append( " word(s):\n" );
    for( String sLine : lines ) {
      if( !sLine.trim().isEmpty() ) {
        sb.append( "> " ).append( sLine ).append( '\n' );
      }
    }
    return sb.toString();
  }

  private void stream( HttpExchange exchange, String sModel, String sContent, JSONObject toolCall,
    String sFinishReason ) throws IOException {
    exchange.getResponseHeaders().set( "Content-Type", "text/event-stream" );
    exchange.sendResponseHeaders( 200, 0 );
    try( OutputStream out = exchange.getResponseBody() ) {
      boolean bFirst = true;
      if( sContent != null ) {
        // one event per word with the whitespace that follows it
        Matcher m = Pattern.compile( "\\S+\\s*|\\s+" ).matcher( sContent );
        while( m.find() ) {
          JSONObject delta = new JSONObject().put( "content", m.group() );
          if( bFirst ) {
            delta.put( "role", "assistant" );
            bFirst = false;
          }
          event( out, chunk( sModel, delta, null ) );
        }
      }
      if( toolCall != null ) {
        JSONObject call = new JSONObject( toolCall.toString() ).put( "index", 0 );
        event( out, chunk( sModel, new JSONObject().put( "role", "assistant" ).put( "tool_calls", new JSONArray().put( call ) ), null ) );
      }
      event( out, chunk( sModel, new JSONObject(), sFinishReason ) );
      out.write( "data: [DONE]\n\n".getBytes( StandardCharsets.UTF_8 ) );
    }
  }

  /**
   * Chunks carry no id or created field, unlike OpenAI, which sends both in every chunk.
   */
  private static JSONObject chunk( String sModel, JSONObject delta, String sFinishReason ) {
    return new JSONObject().put( "object", "chat.completion.chunk" ).put( "model", sModel )
      .put( "choices", new JSONArray().put( new JSONObject().put( "index", 0 ).put( "delta", delta )
        .put( "finish_reason", sFinishReason == null ? JSONObject.NULL : sFinishReason ) ) );
  }

  private static void event( OutputStream out, JSONObject data ) throws IOException {
    out.write( ( "data: " + data + "\n\n" ).getBytes( StandardCharsets.UTF_8 ) );
    out.flush();
  }

  /**
   * A value following the JSON schema: the first enum value, the text for strings, its word count
   * for numbers, one item for arrays, every property for objects.
   */
  static Object instance( JSONObject schema, String sText ) {
    if( schema == null ) {
      return new JSONObject();
    }
    JSONArray enumValues = schema.optJSONArray( "enum" );
    if( enumValues != null && enumValues.length() > 0 ) {
      return enumValues.get( 0 );
    }
    for( String sAlternatives : Arrays.asList( "anyOf", "oneOf" ) ) {
      JSONArray alternatives = schema.optJSONArray( sAlternatives );
      if( alternatives != null && alternatives.length() > 0 ) {
        return instance( alternatives.getJSONObject( 0 ), sText );
      }
    }
    String sType = schema.optString( "type", schema.has( "properties" ) ? "object" : "string" );
    JSONArray types = schema.optJSONArray( "type" );
    for( int i = 0; types != null && i < types.length(); i++ ) {
      sType = types.getString( i );
      if( !"null".equals( sType ) ) {
        break;
      }
    }
    switch( sType ) {
      case "object":
        JSONObject object = new JSONObject();
        JSONObject properties = schema.optJSONObject( "properties" );
        if( properties != null ) {
          for( String sKey : properties.keySet() ) {
            object.put( sKey, instance( properties.getJSONObject( sKey ), sText ) );
          }
        }
        return object;
      case "array":
        return new JSONArray().put( instance( schema.optJSONObject( "items" ), sText ) );
      case "integer":
      case "number":
        return words( sText ).size();
      case "boolean":
        return !sText.trim().isEmpty();
      case "null":
        return JSONObject.NULL;
      default:
        return sText;
    }
  }

  private static String content( JSONObject message ) {
    Object content = message.opt( "content" );
    if( content instanceof JSONArray ) {
      // content parts: the text ones joined
      StringBuilder sb = new StringBuilder();
      JSONArray parts = (JSONArray)content;
      for( int i = 0; i < parts.length(); i++ ) {
        sb.append( parts.getJSONObject( i ).optString( "text" ) );
      }
      return sb.toString();
    }
    return content instanceof String ? (String)content : "";
  }

  private static List<String> words( String sText ) {
    List<String> words = new ArrayList<>();
    Matcher m = _WORD.matcher( sText == null ? "" : sText );
    while( m.find() ) {
      words.add( m.group().toLowerCase( Locale.ROOT ) );
    }
    return words;
  }

  // ---------------------------------------------------------------- embeddings

  private void embeddings( HttpExchange exchange, JSONObject request ) throws IOException, BadRequest {
    String sModel = checkModel( request );
    Object input = request.opt( "input" );
    List<String> texts = new ArrayList<>();
    if( input instanceof String ) {
      texts.add( (String)input );
    } else if( input instanceof JSONArray ) {
      JSONArray array = (JSONArray)input;
      for( int i = 0; i < array.length(); i++ ) {
        texts.add( array.optString( i, "" ) );
      }
    }
    if( texts.isEmpty() ) {
      throw new BadRequest( 400, "'input' is a required property", null );
    }
    // A missing dimensions value defaults to 256, not to the model's full size as at OpenAI.
    int dimensions = request.optInt( "dimensions", EMBEDDING_DIMENSIONS );
    JSONArray data = new JSONArray();
    int tokens = 0;
    for( int i = 0; i < texts.size(); i++ ) {
      List<String> words = words( texts.get( i ) );
      if( words.isEmpty() ) {
        throw new BadRequest( 400, "'$.input' is invalid: input " + i + " holds no text.", null );
      }
      tokens += words.size();
      data.put( new JSONObject().put( "object", "embedding" ).put( "index", i )
        .put( "embedding", new JSONArray( embed( words, dimensions ) ) ) );
    }
    JSONObject response = new JSONObject().put( "object", "list" ).put( "data", data ).put( "model", sModel )
      .put( "usage", new JSONObject().put( "prompt_tokens", tokens ).put( "total_tokens", tokens ) );
    reply( exchange, 200, "application/json", response.toString() );
  }

  /**
   * Signed feature hashing of the words, scaled to unit length: texts sharing words point the
   * same way.
   */
  static double[] embed( List<String> words, int dimensions ) {
    double[] vector = new double[dimensions];
    for( String sWord : words ) {
      int hash = sWord.hashCode();
      vector[Math.floorMod( hash, dimensions )] += ( ( hash >>> 16 ) & 1 ) == 0 ? 1 : -1;
    }
    double norm = 0;
    for( double d : vector ) {
      norm += d * d;
    }
    norm = Math.sqrt( norm );
    // Words whose signs cancel can leave the vector all zero; it is then returned unscaled, not of
    // unit length as OpenAI embeddings are.
    for( int i = 0; i < dimensions && norm > 0; i++ ) {
      vector[i] /= norm;
    }
    return vector;
  }

  // ---------------------------------------------------------------- models

  private void models( HttpExchange exchange ) throws IOException {
    JSONArray data = new JSONArray();
    synchronized( _models ) {
      for( String sModel : _models ) {
        // The list holds only the configured models, or those requested so far, not a fixed
        // catalogue as at OpenAI.
        data.put( new JSONObject().put( "id", sModel ).put( "object", "model" ).put( "owned_by", "stand-in" ) );
      }
    }
    reply( exchange, 200, "application/json", new JSONObject().put( "object", "list" ).put( "data", data ).toString() );
  }

  // ---------------------------------------------------------------- replies

  private static void error( HttpExchange exchange, int status, String sMessage, String sType, String sCode )
    throws IOException {
    JSONObject error = new JSONObject().put( "message", sMessage ).put( "type", sType ).put( "param", JSONObject.NULL )
      .put( "code", sCode == null ? JSONObject.NULL : sCode );
    reply( exchange, status, "application/json", new JSONObject().put( "error", error ).toString() );
  }

  private static void reply( HttpExchange exchange, int code, String sContentType, String sBody ) throws IOException {
    byte[] body = sBody.getBytes( StandardCharsets.UTF_8 );
    exchange.getResponseHeaders().set( "Content-Type", sContentType + "; charset=UTF-8" );
    exchange.sendResponseHeaders( code, body.length );
    try( OutputStream out = exchange.getResponseBody() ) {
      out.write( body );
    }
  }

  private static final class BadRequest extends Exception {
    private static final long serialVersionUID = 1L;
    private final int _status;
    private final String _sCode;

    BadRequest( int status, String sMessage, String sCode ) {
      super( sMessage );
      _status = status;
      _sCode = sCode;
    }
  }

  public static void main( String[] args ) throws Exception {
    if( args.length < 1 ) {
      System.out.println( "Usage: OpenAIStyleServer <port> [--api-key <key>] [--models <m1,m2,...>]" );
      System.exit( 1 );
    }
    String sApiKey = null;
    List<String> models = new ArrayList<>();
    for( int i = 1; i + 1 < args.length; i += 2 ) {
      if( "--api-key".equals( args[i] ) ) {
        sApiKey = args[i + 1];
      } else if( "--models".equals( args[i] ) ) {
        models.addAll( Arrays.asList( args[i + 1].split( "," ) ) );
      }
    }
    OpenAIStyleServer server = new OpenAIStyleServer( Integer.parseInt( args[0] ), sApiKey, models );
    server.start();
    System.out.println( "OpenAI-style endpoint stand-in listening on " + server.getBaseUrl() );
  }
}
