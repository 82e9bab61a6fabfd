/*
 * Gathers the string and number constants the AI client shares: endpoint paths and URL templates,
 * HTTP status codes, message roles, response format types, finish reasons, and the JSON field
 * names of request and response bodies. Each field is implicitly public, static and final because
 * it is declared in an interface, including those written without the final keyword.
 */
package com.ellelia.xtest.ai;

public interface IAIConstants {

  // Endpoints
  public static String OPEN_AI_BASE_ENDPOINT = "https://api.openai.com/v1";
  /**
   * Each path starts with a slash and OPEN_AI_BASE_ENDPOINT has no trailing slash, so the two can
   * be joined directly without a doubled or missing separator.
   */
  public static String CHAT_COMPLETIONS_ENDPOINT = "/chat/completions";
  public static String MODELS_ENDPOINT = "/models";
  public static String EMBEDDING_ENDPOINT = "/embeddings";
  /**
   * Positional template: {0} is the host's subdomain, {1} a deployment path segment, {2} the
   * trailing operation segment and {3} the api-version query value.
   */
  public static String AZURE_ENDPOINT_PATTERN =
      "https://{0}.openai.azure.com/openai/deployments/{1}/{2}?api-version={3}";
  public static String AZURE_API_VERSION = "2024-10-21";

  // Status code
  public static int HTTP_MOVED_PERMANENTLY_STATUS_CODE = 301;
  public static int HTTP_BAD_REQUEST_STATUS_CODE = 400;
  public static int HTTP_UNAUTHORIZED_STATUS_CODE = 401;
  public static int HTTP_FORBIDDEN_STATUS_CODE = 403;
  public static int HTTP_NOT_FOUND_STATUS_CODE = 404;
  public static int HTTP_RATE_LIMIT_EXCEEDED_CODE = 429;
  public static int HTTP_INTERNAL_SERVER_ERROR_STATUS_CODE = 500;

  // Roles
  public static final String ROLE_SYSTEM = "system";
  /**
   * Lowercase role values as they appear in chat message JSON.
   */
  public static final String ROLE_USER = "user";
  public static final String ROLE_ASSISTANT = "assistant";
  public static final String ROLE_TOOL = "tool";

  // Tool choice
  public static final String TOOL_TYPE_FUNCTION = "function";

  // Response format
  public static final String RESPONSE_FORMAT_TYPE_JSON_SCHEMA = "json_schema";
  /**
   * json_schema is the same string as the _JSON_SCHEMA key, so one literal serves both as a type
   * value and as a field name.
   */
  public static final String RESPONSE_FORMAT_TYPE_JSON_OBJECT = "json_object";
  public static final String RESPONSE_FORMAT_TYPE_TEXT = "text";

  // Default values
  public static final int DEFAULT_N_VALUE = 1;

  // The reason the model stopped generating tokens.
  
  // The model hit a natural stop point or a provided stop sequence.
  public static final String STOP_FINISH_REASON = "stop"; 
  // The maximum number of tokens specified in the request was reached.
  public static final String LENGTH_FINISH_REASON = "length";
  // The model called a tool.
  public static final String TOOL_CALLS_FINISH_REASON = "tool_calls";
  
  /**
   * @deprecated Use {@link #STOP_FINISH_REASON} instead.
   */
  @Deprecated
  public static final String _STOP = "stop";
  
  /**
   * @deprecated Use {@link #TOOL_CALLS_FINISH_REASON} instead.
   */
  @Deprecated
  public static final String _TOOL_CALLS = "tool_calls";

  // Model specific fields keys
  public static final String _ALLOW_CREATE_ENGINE = "allow_create_engine";
  public static final String _ALLOW_FINE_TUNING = "allow_fine_tuning";
  public static final String _ALLOW_LOGPROBS = "allow_logprobs";
  public static final String _ALLOW_SAMPLING = "allow_sampling";
  public static final String _ALLOW_SEARCH_INDICES = "allow_search_indices";
  public static final String _ALLOW_VIEW = "allow_view";

  // Common fields keys
  public static final String _ARGUMENTS = "arguments";

  // Chat completions fields keys
  public static final String _CHOICES = "choices";
  /**
   * Field names as they appear in chat completion JSON, kept in snake_case to match the wire
   * format.
   */
  public static final String _COMPLETION_TOKENS = "completion_tokens";
  public static final String _CONTENT = "content";
  public static final String _CREATED = "created";
  public static final String _DATA = "data";
  public static final String _DESCRIPTION = "description";
  public static final String _FINISH_REASON = "finish_reason";
  public static final String _JSON_SCHEMA = "json_schema";
  public static final String _TOOLS = "tools";
  public static final String _TOOL_CHOICE = "tool_choice";
  public static final String _TOOL_CALL_ID = "tool_call_id";
  /**
   * _FUNCTION and TOOL_TYPE_FUNCTION hold the same string, used here as a key and there as a type
   * value.
   */
  public static final String _FUNCTION = "function";
  public static final String _TYPE = "type";
  public static final String _FUNCTIONS = "functions";
  public static final String _GROUP = "group";
  public static final String _ID = "id";
  public static final String _IS_BLOCKING = "is_blocking";
  public static final String _MESSAGE = "message";
  public static final String _MESSAGES = "messages";
  public static final String _MODEL = "model";
  /**
   * Key for the requested number of choices; DEFAULT_N_VALUE holds 1, meaning a single choice.
   */
  public static final String _N = "n";
  public static final String _NAME = "name";
  public static final String _OBJECT = "object";
  public static final String _ORGANIZATION = "organization";
  public static final String _OWNED_BY = "owned_by";
  public static final String _PARAMETERS = "parameters";
  public static final String _PARENT = "parent";
  public static final String _PERMISSION = "permission";
  public static final String _PROMPT_TOKENS = "prompt_tokens";
  public static final String _PROPERTIES = "properties";
  public static final String _REFUSAL = "refusal";
  public static final String _RESPONSE_FORMAT = "response_format";
  public static final String _ROLE = "role";
  public static final String _ROOT = "root";
  public static final String _STRICT = "strict";
  public static final String _TEMPERATURE = "temperature";
  public static final String _TOTAL_TOKENS = "total_tokens";
  public static final String _USAGE = "usage";
  /**
   * Set in a request to ask for a streamed response instead of a single JSON body.
   */
  public static final String _STREAM = "stream";
  public static final String _SCHEMA = "schema";
  /**
   * In streamed chunks each choice carries its partial output under delta, and index tells which
   * choice or tool call a fragment belongs to.
   */
  public static final String _DELTA = "delta";
  public static final String _INDEX = "index";
  /**
   * Each streamed line begins with this prefix, and a payload of [DONE] ends the stream instead of
   * carrying JSON.
   */
  public static final String _CHUNK_DATA = "data:";
  public static final String _CHUNK_DONE = "[DONE]";


  // Embedding
  public static final String _INPUT = "input";
  /**
   * Keys for embedding requests and responses: input holds the text to embed and embedding holds
   * the returned vector.
   */
  public static final String _EMBEDDING = "embedding";
  public static final String _SEED = "seed";
  public static final String _AUTO = "auto";

  // Common
  public static final String OPENAI_VENDOR_NAME = "OpenAI";
  /**
   * Key of a property that holds an api-version value, as opposed to the fixed AZURE_API_VERSION
   * string.
   */
  public static final String AZURE_OPENAI_API_VERSION_PROPERTY =
      "parasoft.azure.openai.api.version";

}
