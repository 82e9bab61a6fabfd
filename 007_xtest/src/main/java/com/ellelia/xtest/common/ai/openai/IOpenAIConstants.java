/*
 * Shared literals for the chat client: endpoint roots and paths, HTTP status codes, message role
 * names and the JSON keys used by the request builder and the response parser. Keeping these in
 * one place means both sides of the wire format spell every key the same way.
 */
package com.ellelia.xtest.common.ai.openai;

public interface IOpenAIConstants {

  String OPEN_AI_BASE_ENDPOINT = "https://api.openai.com/v1";//$NON-NLS-1$

  /**
   * Relative paths meant to follow the base endpoint for chat and model listing.
   */
  String CHAT_COMPLETIONS_ENDPOINT = "/chat/completions";//$NON-NLS-1$
  String MODELS_ENDPOINT = "/models";//$NON-NLS-1$

  /**
   * Holds three numbered placeholders: the resource subdomain, the deployment segment and the
   * trailing operation path.
   */
  String AZURE_ENDPOINT_PATTERN =
                                "https://{0}.openai.azure.com/openai/deployments/{1}/{2}?api-version=2023-07-01-preview";//$NON-NLS-1$

  /**
   * Named status codes for comparing against a response status.
   */
  int HTTP_BAD_REQUEST_STATUS_CODE = 400;
  int HTTP_UNAUTHORIZED_STATUS_CODE = 401;
  int HTTP_NOT_FOUND_STATUS_CODE = 404;
  int HTTP_RATE_LIMIT_EXCEEDED_CODE = 429;
  int HTTP_INTERNAL_SERVER_ERROR_STATUS_CODE = 500;

  String ROLE_SYSTEM = "system";
  String ROLE_USER = "user";
  String ROLE_ASSISTANT = "assistant";
  String ROLE_FUNCTION = "function";

  /**
   * Written as n into every chat request, so exactly one choice is requested.
   */
  int DEFAULT_N_VALUE = 1;

  String _ALLOW_CREATE_ENGINE = "allow_create_engine";
  String _ALLOW_FINE_TUNING = "allow_fine_tuning";
  String _ALLOW_LOGPROBS = "allow_logprobs";
  String _ALLOW_SAMPLING = "allow_sampling";
  String _ALLOW_SEARCH_INDICES = "allow_search_indices";
  String _ALLOW_VIEW = "allow_view";
  String _ARGUMENTS = "arguments";
  String _CHOICES = "choices";
  String _COMPLETION_TOKENS = "completion_tokens";
  String _CONTENT = "content";
  String _CREATED = "created";
  String _DATA = "data";
  String _DESCRIPTION = "description";
  String _FINISH_REASON = "finish_reason";
  String _STOP = "stop";
  String _FUNCTION_CALL = "function_call";
  String _FUNCTION_CALL_RESULT = "function_call";
  String _FUNCTIONS = "functions";
  String _GROUP = "group";
  String _ID = "id";
  String _IS_BLOCKING = "is_blocking";
  String _MESSAGE = "message";
  String _MESSAGES = "messages";
  String _MODEL = "model";
  String _N = "n";
  String _NAME = "name";
  String _OBJECT = "object";
  String _ORGANIZATION = "organization";
  String _OWNED_BY = "owned_by";
  String _PARAMETERS = "parameters";
  String _PARENT = "parent";
  String _PERMISSION = "permission";
  String _PROMPT_TOKENS = "prompt_tokens";
  String _ROLE = "role";
  String _ROOT = "root";
  String _TEMPERATURE = "temperature";
  String _TOTAL_TOKENS = "total_tokens";
  String _USAGE = "usage";
  String _STREAM = "stream";
  String _DELTA = "delta";
  String _INDEX = "index";
  /**
   * In a streamed reply, each event line starts with the data prefix, and the done marker is the
   * payload that ends the stream.
   */
  String _CHUNK_DATA = "data:";
  String _CHUNK_DONE = "[DONE]";

  String OPENAI_VENDOR_NAME = "OpenAI";
}
