/*
 * Supplies rule help for rules whose description body has a "file" element. getRuleHelp takes the
 * path attribute of the first such element, resolves a relative path against the rules source
 * directory of the rule's provider, and returns the description read from that wizard rule file.
 * Provider source directories are looked up through IRulesService and cached in a map keyed by
 * provider id, guarded by a synchronized method.
 */
package com.ellelia.xtest.configuration.internal.rules.doc;

import com.ellelia.xtest.common.UURL;
import com.ellelia.xtest.configuration.api.rules.ICategoryDescription;
import com.ellelia.xtest.configuration.api.rules.IRuleDescription;
import com.ellelia.xtest.configuration.api.rules.IRuleDescriptionBody;
import com.ellelia.xtest.configuration.api.rules.IRuleDescriptionProvider;
import com.ellelia.xtest.configuration.api.rules.IRuleDocumentationProvider;
import com.ellelia.xtest.configuration.api.rules.IRulesService;
import com.ellelia.xtest.configuration.internal.rules.RuleDescriptionProvider;
import com.ellelia.xtest.configuration.rules.WizardRuleFile;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.ServiceUtil;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * {@link IRuleDocumentationProvider} for wizard rules.
 *
 */
public class WizardRuleDocumentationProvider implements IRuleDocumentationProvider
{
  /**
   * Context used to reach IRulesService when a provider's source directory is first needed.
   */
  private final IParasoftServiceContext _context;
  /**
   * Maps provider id to source directory. A null value is stored when the provider is missing or
   * gives no directory, so containsKey, not a null from get, marks a finished lookup.
   */
  private final Map<String,File> _providerSourceDirs = new HashMap<String,File>();

  public WizardRuleDocumentationProvider( IParasoftServiceContext context )
  {
    _context = context;
  }

  /**
   * Get the primary rule documentation.
   * @return Help string.
   */
  @Override
  public String getRuleHelp( IRuleDescription ruleDescr )
  {
    IRuleDescriptionBody ruleBody = ruleDescr.getBody();
    if( ruleBody == null ) {
      return null;
    }
    // Only the first "file" element is used; a missing body, no file element or no path attribute
    // all yield null help.
    List<IRuleDescriptionBody.Element> fileEls = ruleBody.getElements( "file" );
    if( fileEls.isEmpty() ) {
      return null;
    }
    Map<String,String> fileInfo = fileEls.get( 0 ).getAttributes();
    String sFilePath = fileInfo.get( "path" );
    if( sFilePath == null ) {
      // Required attribute is missing
      return null;
    }
    File fileAja = new File( sFilePath );
    fileAja = ensureAbsoluteFile( fileAja, ruleDescr.getProviderId() );
    // A null here means a relative path whose provider has no known source directory.
    if( fileAja == null || !fileAja.isFile() ) {
      // File does not exist
      return null;
    }
    return getRuleHelp( fileAja );
  }

  /**
   * Extracts the rule's documentation from the wizard rule file.
   */
  private static String getRuleHelp( File fileAja )
  {
    String sDoc = null;
    try {
      WizardRuleFile wizFile = WizardRuleFile.getWizardRuleFile( fileAja );
      sDoc = wizFile.getDescription();
    }
    catch( IOException exc ) {
      // A read failure is logged and null is returned, the same result as having no documentation.
      Logger.getLogger().warn( exc );
    }
    return sDoc;
  }

  private File ensureAbsoluteFile( File file, String sProviderId )
  {
    if( file.isAbsolute() ) {
      return file;
    }
    else { // relative file path
      File fileRootDir = getSourceDir( sProviderId );
      // For example, path rules/x.rule with source directory /src gives /src/rules/x.rule; without
      // a source directory the path cannot be resolved, and null is returned.
      return fileRootDir == null ? null : new File( fileRootDir, file.getPath() );
    }
  }

  private synchronized File getSourceDir( String sProviderId )
  {
    if( _providerSourceDirs.containsKey( sProviderId ) ) {
      return _providerSourceDirs.get( sProviderId );
    }
    else {
      IRulesService rrs = ServiceUtil.getService( IRulesService.class, _context );
      // A missing rules service returns null without caching, so a later call tries the lookup
      // again.
      if( rrs == null ) {
        return null;
      }

      File fileDir = null;
      List<IRuleDescriptionProvider> providers = rrs.getProviders();
      for( IRuleDescriptionProvider provider : providers ) {
        // The first provider with the matching id ends the search; only a RuleDescriptionProvider
        // can supply a source directory, and any other type leaves it null.
        if( sProviderId.equals( provider.getProviderId() ) ) {
          if( provider instanceof RuleDescriptionProvider ) {
            RuleDescriptionProvider localProvider = (RuleDescriptionProvider)provider;
            URL urlDir = localProvider.getRulesSourceDir();
            if( urlDir != null ) {
              fileDir = UURL.getLocalFile( urlDir );
            }
          }
          break;
        }
      }

      _providerSourceDirs.put( sProviderId, fileDir );
      return fileDir;
    }
  }

  /**
   * Category help is not supported.
   * @return Help string.
   */
  @Override
  public String getCategoryHelp( ICategoryDescription category )
  {
    return null;
  }
}
