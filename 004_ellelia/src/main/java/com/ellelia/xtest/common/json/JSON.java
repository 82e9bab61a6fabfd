/*
 * Holds one Jackson ObjectMapper, configured once when the class loads, that JacksonArrayImpl uses
 * to parse text and create array nodes.
 */
package com.ellelia.xtest.common.json;

import com.fasterxml.jackson.core.json.JsonReadFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

class JSON {

  private static ObjectMapper _objectMapper = new ObjectMapper();
  static {
    _objectMapper.enable( JsonReadFeature.ALLOW_SINGLE_QUOTES.mappedFeature() );
    _objectMapper.enable( JsonReadFeature.ALLOW_UNQUOTED_FIELD_NAMES.mappedFeature() );
    _objectMapper.enable( JsonReadFeature.ALLOW_JAVA_COMMENTS.mappedFeature() );
    _objectMapper.enable( JsonReadFeature.ALLOW_NON_NUMERIC_NUMBERS.mappedFeature() );
    _objectMapper.enable( JsonReadFeature.ALLOW_MISSING_VALUES.mappedFeature() );
    _objectMapper.enable( JsonReadFeature.ALLOW_TRAILING_COMMA.mappedFeature() );
  }

  static ObjectMapper getObjectMapper() {
    return _objectMapper;
  }
}
