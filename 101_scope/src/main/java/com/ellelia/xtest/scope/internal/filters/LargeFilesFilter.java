/*
 * Rejects files that are too long or empty, according to the literal filtering settings. isEnabled
 * checks the same two conditions acceptBySize uses, so the filter runs only when at least one of
 * them can reject a file. process rejects each input that acceptBySize turns down.
 */
package com.ellelia.xtest.scope.internal.filters;

import com.ellelia.xtest.common.TestableInputUtil;
import com.ellelia.xtest.common.api.IAttributedTestableInput;
import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.configuration.api.ITestConfigurationServiceContext;
import com.ellelia.xtest.results.api.IResultsServiceContext;
import com.ellelia.xtest.scope.AbstractScopeFilter;
import com.ellelia.xtest.scope.api.ScopeAttributes;
import com.ellelia.xtest.scope.internal.settings.ILiteralFilteringSettings;
import com.ellelia.xtest.scope.internal.settings.IScopeProcessorSettings;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

public class LargeFilesFilter extends AbstractScopeFilter {

  public String getId() {
    return Messages.LargeFilesFilterName;
  }

  public boolean isEnabled( ITestConfigurationServiceContext cfgSvcCtx ) {
    IScopeProcessorSettings settings = getSettings( cfgSvcCtx );
    ILiteralFilteringSettings contentFilterSettings = settings.getLiteralFilteringSettings();
    if( (contentFilterSettings.isSkipLargeFilesEnabled() && (contentFilterSettings.getLargeFilesLimit() > 0))
        || !contentFilterSettings.isIncludeEmptyFiles() ) {
      return true;
    }
    return false;
  }

  
  @Override
  protected void process( IAttributedTestableInput input, IResultsServiceContext resSvcCtx, IProgressMonitor monitor ) {
    IScopeProcessorSettings settings = getSettings( resSvcCtx );
    ILiteralFilteringSettings contentFilterSettings = settings.getLiteralFilteringSettings();

    if( !acceptBySize( input, contentFilterSettings, resSvcCtx ) ) {
      setRejected( input );
    }
  }

  /**
   * Checks if the file meets the criteria for the size of the file.
   */
  protected boolean acceptBySize( IAttributedTestableInput file,
                                  ILiteralFilteringSettings contentFilterSettings,
                                  IParasoftServiceContext svcCtx ) {
    int nSkipLimit = contentFilterSettings.getLargeFilesLimit();
    // A limit of zero or less turns off the size check even when skipping large files is enabled.
    boolean bFilterLarge = contentFilterSettings.isSkipLargeFilesEnabled() && (nSkipLimit > 0);
    boolean bFilterEmpty = !contentFilterSettings.isIncludeEmptyFiles();

    if( bFilterLarge || bFilterEmpty ) {
      // A negative count means no line total is stored on the input yet; it is then counted once
      // and stored so later reads of the attribute reuse it.
      int nLines = ScopeAttributes.getTotalLines( file );
      if( nLines < 0 ) {
        nLines = TestableInputUtil.getLinesCount( file, svcCtx );
        ScopeAttributes.setTotalLines( file, nLines );
      }

      if( bFilterEmpty && (nLines <= 0) ) {
        return false;
      }

      // Example: with a limit of 1000, a 1500-line file is rejected and a 1000-line file is kept,
      // since only counts above the limit fail.
      if( bFilterLarge && (nLines > nSkipLimit) ) {
        return false;
      }
    }

    return true;
  }


}
