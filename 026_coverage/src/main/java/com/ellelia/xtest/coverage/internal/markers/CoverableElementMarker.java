/*
 * Holds a source range with a coverage status and decides whether two markers can be combined.
 * canMerge needs equal status and ranges that touch, overlap or nest. canInclude allows a lower
 * status when the other range lies inside this one, using the order Covered over HalfCovered over
 * NotCovered.
 */
package com.ellelia.xtest.coverage.internal.markers;

import com.ellelia.xtest.common.SourceRangeUtil;
import com.ellelia.xtest.common.api.ISourceRange;
import com.ellelia.xtest.coverage.api.ICoverageMarker;

public class CoverableElementMarker implements ICoverableElementMarker {

	private final ISourceRange _sourceRange;
	private final ICoverageMarker.CoverageStatus _coverageStatus;
	
	public CoverableElementMarker(ISourceRange sourceRange, ICoverageMarker.CoverageStatus coverageStatus){
		_coverageStatus = coverageStatus;
		_sourceRange = sourceRange;
	}
	
	public ICoverageMarker.CoverageStatus getStatus(){
		return _coverageStatus;
	}
	
	public final ISourceRange getSourceRange(){
		return _sourceRange;
	}
	
	// true if desc is equal to or a lower coverage status than stat
	private static boolean isDescendantStatus(ICoverageMarker.CoverageStatus stat, ICoverageMarker.CoverageStatus desc){
		// Any status other than Covered and HalfCovered only matches itself.
		if(stat == desc){
			return true;
		}else if(stat == ICoverageMarker.CoverageStatus.Covered){
			if(desc == ICoverageMarker.CoverageStatus.HalfCovered || desc == ICoverageMarker.CoverageStatus.NotCovered){
				return true;
			}else{
				return false;
			}
		}else if(stat == ICoverageMarker.CoverageStatus.HalfCovered){
			if(desc ==  ICoverageMarker.CoverageStatus.NotCovered){
				return true;
			}else{
				return false;
			}
		}else{
			return false;
		}
	}
		
	public final boolean canMerge(ICoverableElementMarker markerData){
		if(getStatus() != markerData.getStatus()){
			return false;
		}
		final ISourceRange r1 = getSourceRange();
		final ISourceRange r2 = markerData.getSourceRange();
		// Each range test is tried in both argument orders, so the answer does not depend on which
		// marker calls canMerge.
		if(SourceRangeUtil.areNeighbourRanges(r1, r2) ||				
				SourceRangeUtil.areNeighbourRanges(r2, r1) ||
				SourceRangeUtil.overlapsRange(r1, r2) ||
				SourceRangeUtil.overlapsRange(r2, r1) ||
				SourceRangeUtil.isIncludedRange(r1, r2) ||
				SourceRangeUtil.isIncludedRange(r2, r1) ){
			return true;
		}
		return false;
	}
	
	public final boolean canInclude(ICoverableElementMarker markerData) {
		// Example: a Covered marker can include a NotCovered marker whose range lies within its
		// own, but a NotCovered marker can never include a Covered one.
		if(isDescendantStatus(getStatus(), markerData.getStatus())){
			return SourceRangeUtil.isIncludedRange(getSourceRange(), markerData.getSourceRange());
		}else{
			return false;
		}
	}
}
