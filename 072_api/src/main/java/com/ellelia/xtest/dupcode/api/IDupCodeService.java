/*
 * Service that reports its analyzer ID and, for a given context, the enabled parser providers,
 * each pairing one parser with its rules.
 */
package com.ellelia.xtest.dupcode.api;

import com.ellelia.xtest.services.api.IParasoftService;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.util.List;

public interface IDupCodeService extends IParasoftService {

  String getAnalyzerId();

  List<IParserProvider> getEnabledParserProviders( IParasoftServiceContext engine );

  public interface IParserProvider {
    IDupCodeParser getParser();
    List<IDupCodeRule> getRules();
  }
}
