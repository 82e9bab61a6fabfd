package com.ellelia.jtest.common.api.mlearning;

import com.ellelia.xtest.services.api.IParasoftService;

import java.util.Map;

/**
 * Turns method source text into a bag of token counts, discarding token order.
 */
public interface IMachineLearningLexerService extends IParasoftService {

    /**
     * Tokenize method text.
     * 
     * @param methodText is the whole java method text in string.
     * @return a Map object representing the tokens found in the input method.
     *         The key is the token type and the value is the token's occurrences.
     */
    Map<Integer, Integer> tokenizeMethod(String methodText);
}
