/*
 * Combines several rule clients behind one client interface. Each query is forwarded to every
 * wrapped client in constructor order and the answers are merged: any-match for booleans, union
 * for sets and lists, and map merging for rule timing files. Rule-mapping answers are cached per
 * rule id.
 */
package com.ellelia.xtest.cpp.staticanalyzer;

import com.ellelia.xtest.configuration.api.ITestConfigurationServiceContext;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

class AggregateClient implements IClient
{
  /**
   * Keyed by rule id only, so the context of the first call for an id decides the cached answer
   * for every later call with that id.
   */
  private final Map<String, Boolean> _shouldProcessRuleMappingCache = new HashMap<>();
  private List<IClient> _clients;

  public AggregateClient( IClient... clients )
  {
    _clients = Arrays.asList( clients );
  }

  @Override
  public boolean anyRulesEnabled( ITestConfigurationServiceContext context )
  {
    return _clients.stream().anyMatch( c -> c.anyRulesEnabled( context ) );
  }

  @Override
  public Set<String> getEnabledRulesIgnoringLicense( ITestConfigurationServiceContext context )
  {
    Set<String> result = new HashSet<>();
    _clients.forEach( c -> result.addAll( c.getEnabledRulesIgnoringLicense( context ) ) );
    return result;
  }

  @Override
  public List<String> getGlobalConfig( ITestConfigurationServiceContext context )
  {
    List<String> result = new ArrayList<>();
    _clients.forEach( c -> result.addAll( c.getGlobalConfig( context ) ) );
    // The alias configuration is appended only when some client produced entries and some client
    // has rules enabled, so an empty result stays empty.
    if( !result.isEmpty() && _clients.stream().anyMatch( c -> c.anyRulesEnabled( context ) ) )
    {
      result.addAll( RulesMappingUtil.prepareRuleIdAliasConfig( context ) );
    }
    return result;
  }

  @Override
  public Set<File> getFilesForCacheValidation( ITestConfigurationServiceContext context )
  {
    Set<File> result = new HashSet<>();
    _clients.forEach( c -> result.addAll( c.getFilesForCacheValidation( context ) ) );
    return result;
  }

  @Override
  public Map<String, File> getRuleIdToTimeIdentifier( ITestConfigurationServiceContext context )
  {
    Map<String, File> result = new HashMap<>();
    // When two clients map the same rule id, the client that comes later in the constructor list
    // wins.
    _clients.forEach( c -> result.putAll( c.getRuleIdToTimeIdentifier( context ) ) );
    return result;
  }

  @Override
  public boolean isRuleMappingHandled( ITestConfigurationServiceContext context, String sRuleId )
  {
    return _shouldProcessRuleMappingCache
      .computeIfAbsent( sRuleId, k -> _clients.stream().anyMatch( c -> c.isRuleMappingHandled( context, sRuleId ) ) )
      .booleanValue();
  }
}
