/*
 * Holds the result of one code review scan: the scan date, the review entries, and the lists of
 * undefined authors and unmatched paths. All of them are set once at construction and exposed as
 * public final fields.
 */
package com.ellelia.xtest.results.info;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class CodeReviewScannerInfosContainer {
	
	public final Date _scanDate;
	
	public final Collection<ICodeReviewScannerInfo> reviews;
	public final List<ICodeReviewUndefinedAuthorInfo> undefinedAuthors;
	public final List<ICodeReviewUnmatchedPathInfo> unmatchedPaths;
	
	public CodeReviewScannerInfosContainer( Date scanDate, 
											Collection<ICodeReviewScannerInfo> newReviews, 
		                                    List<ICodeReviewUndefinedAuthorInfo> newUndefinedAuthors,
		                                    List<ICodeReviewUnmatchedPathInfo> newUnmatchedPaths) {
		_scanDate = scanDate;
		reviews = newReviews;
		undefinedAuthors = newUndefinedAuthors;
		unmatchedPaths = newUnmatchedPaths;
	}

	public CodeReviewScannerInfosContainer(){
		// Uses the current time and the shared immutable Collections.EMPTY_LIST for all three
		// lists, so callers must not add to them.
		this( new Date(),
			  Collections.EMPTY_LIST,
			  Collections.EMPTY_LIST,
			  Collections.EMPTY_LIST);
	}
}
