/*
 * Returns example prompts chosen by two int arguments.
 */
package com.ellelia.xtest.common.api.ai.assistant;

import java.util.List;

public interface IExamplePrompts {

  List<String> getPrompts( int i, int len );

}
