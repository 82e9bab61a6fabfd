/*
 * Rejects testable inputs by matching their paths against up to four configured patterns: an
 * accepted and a rejected regular expression, and an accepted and a rejected wildcard list.
 * createMatcher puts the non-blank ones as children of one AndMatcher, wrapping each rejected
 * pattern in a NotMatcher, and then negates the whole. process therefore rejects each input whose
 * path the combined matcher does not accept. isEnabled tests the same four settings, so the filter
 * runs only when createMatcher has at least one child to add.
 */
package com.ellelia.xtest.scope.internal.filters;

import com.ellelia.xtest.common.TestableInputUtil;
import com.ellelia.xtest.common.api.IAttributedTestableInput;
import com.ellelia.xtest.common.api.MessageSeverity;
import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.common.api.progress.ProgressDisplayHints;
import com.ellelia.xtest.common.progress.NumbersCountFormatter;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.configuration.api.ITestConfigurationServiceContext;
import com.ellelia.xtest.results.api.IResultsServiceContext;
import com.ellelia.xtest.scope.AbstractScopeGroupFilter;
import com.ellelia.xtest.scope.internal.matchers.AndMatcher;
import com.ellelia.xtest.scope.internal.matchers.IMatcher;
import com.ellelia.xtest.scope.internal.matchers.NotMatcher;
import com.ellelia.xtest.scope.internal.matchers.PathRegexpMatcher;
import com.ellelia.xtest.scope.internal.matchers.WildcardsMatcher;
import com.ellelia.xtest.scope.internal.settings.ILiteralFilteringSettings;
import com.ellelia.xtest.scope.internal.settings.IScopeProcessorSettings;

import java.util.List;
import java.util.regex.PatternSyntaxException;

/**
 * Filter rejecting testable inputs whose paths do not pass the configured path filters.
 */
public class ScopePathsFilter extends AbstractScopeGroupFilter {

  @Override
  public String getId() {
    return Messages.PathsFilterName;
  }

  @Override
  public boolean isEnabled( ITestConfigurationServiceContext context ) {
    IScopeProcessorSettings settings = getSettings( context );
    ILiteralFilteringSettings literalSettings = settings.getLiteralFilteringSettings();
    return  UString.isNonEmptyTrimmed( literalSettings.getAcceptedPathsRE() )
         || UString.isNonEmptyTrimmed( literalSettings.getAcceptedPathsWildcards() )
         || UString.isNonEmptyTrimmed( literalSettings.getRejectedPathsRE() )
         || UString.isNonEmptyTrimmed( literalSettings.getRejectedPathsWildcards() );
  }

  @Override
  protected void process( List<IAttributedTestableInput> inputs, IResultsServiceContext context, IProgressMonitor monitor ) {
    IScopeProcessorSettings settings = getSettings( context );
    ILiteralFilteringSettings pathsSettings = settings.getLiteralFilteringSettings();
    monitor.setDisplayHints( ProgressDisplayHints.severity( MessageSeverity.LOW ) );
    monitor.setCountFormatter( new NumbersCountFormatter() );
    // The task starts before the matcher is built, so the finally block always has a task to end,
    // even on the early return.
    monitor.startTask( Messages.CHECKING_PATHS_TO_EXCLUDE, inputs.size() );
    try {
      IMatcher matcher = null;
      // A bad regular expression is only logged; matcher then stays null and no input is rejected.
      try {
        matcher = createMatcher( pathsSettings );
      }
      catch( PatternSyntaxException e ) {
        Logger.getLogger().warn( e );
      }
      if( matcher == null ) {
        return;
      }
      for( IAttributedTestableInput input : inputs ) {
        String sPath = TestableInputUtil.getPath( input );
        // A match of the negated matcher means the path failed at least one configured condition,
        // for example it lies outside the accepted expression or inside the rejected wildcards.
        if( matcher.matches( sPath ) ) {
          setRejected( input );
        }
        // Every input ticks once, rejected or not, so progress reaches inputs.size().
        monitor.currentDetail( input.getName() );
        monitor.tick();
      }
    }
    finally {
      monitor.endTask();
    }
  }

  private static IMatcher createMatcher( ILiteralFilteringSettings settings ) {
    AndMatcher matcher = new AndMatcher();
    String sAcceptedPathsRE = settings.getAcceptedPathsRE();
    if( UString.isNonEmptyTrimmed( sAcceptedPathsRE ) ) {
      matcher.addChild( new PathRegexpMatcher( sAcceptedPathsRE ) );
    }

    String sRejectedPathsRE = settings.getRejectedPathsRE();
    if( UString.isNonEmptyTrimmed( sRejectedPathsRE ) ) {
      matcher.addChild( new NotMatcher( new PathRegexpMatcher( sRejectedPathsRE ) ) );
    }

    String sAcceptedPathsWildcards = settings.getAcceptedPathsWildcards();
    if( UString.isNonEmptyTrimmed( sAcceptedPathsWildcards ) ) {
      matcher.addChild( new WildcardsMatcher( sAcceptedPathsWildcards ) );
    }

    String sRejectedPathsWildcards = settings.getRejectedPathsWildcards();
    if( UString.isNonEmptyTrimmed( sRejectedPathsWildcards ) ) {
      matcher.addChild( new NotMatcher( new WildcardsMatcher( sRejectedPathsWildcards ) ) );
    }

    // With no pattern configured the result is null, which process treats as nothing to filter.
    if( matcher.getChildCount() <= 0 ) {
      return null;
    }
    return new NotMatcher( matcher );
  }

}
