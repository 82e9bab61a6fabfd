/*
 * Top-level assistant service. It initializes from a service context, creates assistant chats tied
 * to a run event listener and lists the configurations for a context. It also offers helpers for
 * markdown-to-HTML rendering and company substitution on a StringBuilder.
 */
package com.ellelia.xtest.common.api.ai.assistant;

import com.ellelia.xtest.services.api.IParasoftService;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.util.List;

public interface IAIAssistantService extends IParasoftService {

  String markdownToHTML( String markdown );

  IAssistantChat createAssistantChat( IParasoftServiceContext context,
                                      IDocumentationRetriever.IClientRunEventListener clientRunEventListener );

  void initialize( IParasoftServiceContext ctx );

  String doCompanySubstitution( StringBuilder sb, String marketGroup );

  List<IAIAssistantConfiguration> getConfigurations( IParasoftServiceContext context );

}
