/*
 * Defines a connector contract for code review results: it reports whether reviews are waiting and
 * publishes them, hands back scan results bundled in a nested container, formats epoch values, and
 * classifies violations. The container is a plain holder whose public final fields are set once by
 * a constructor.
 */
package com.ellelia.xtest.results.xapi.connector;

import com.ellelia.xtest.results.info.ICodeReviewScannerInfo;
import com.ellelia.xtest.results.info.ICodeReviewUndefinedAuthorInfo;
import com.ellelia.xtest.results.info.ICodeReviewUnmatchedPathInfo;
import com.ellelia.xtest.results.violations.ICodeReviewViolation;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public interface ICodeReviewGlobalConnector extends IGlobalConnector {
  public static class CodeReviewScannerInfosContainer {
    public final Date _scanDate;
    public final Collection<ICodeReviewScannerInfo> reviews;
    public final List<ICodeReviewUndefinedAuthorInfo> undefinedAuthors;
    public final List<ICodeReviewUnmatchedPathInfo> unmatchedPaths;

    /**
     * Stores the given references as they are, without copying, so callers sharing those
     * collections see later changes and null arguments stay null.
     */
    public CodeReviewScannerInfosContainer(final Date scanDate, final Collection<ICodeReviewScannerInfo> reviewsParam,
                                           final List<ICodeReviewUndefinedAuthorInfo> undefinedAuthorsParam,
                                           final List<ICodeReviewUnmatchedPathInfo> unmatchedPathsParam) {
      _scanDate = scanDate;
      reviews = reviewsParam;
      undefinedAuthors = undefinedAuthorsParam;
      unmatchedPaths = unmatchedPathsParam;
    }

    public CodeReviewScannerInfosContainer() {
      // The default stamps the current time and uses the shared immutable empty list, so adding to
      // any of these collections throws UnsupportedOperationException.
      this(new Date(), Collections.EMPTY_LIST, Collections.EMPTY_LIST, Collections.EMPTY_LIST);
    }

  }

  public String getFormattedDate(long epoch);

  public boolean hasReviewsToPublish();

  public void publishNewReviews(String preferredUser);

  public CodeReviewScannerInfosContainer getCodeReviewScannerInfos();

  public boolean isMonitored(final ICodeReviewViolation viol);

  public boolean isWaiting(final ICodeReviewViolation viol);

  public boolean isActive(final ICodeReviewViolation viol);
}
