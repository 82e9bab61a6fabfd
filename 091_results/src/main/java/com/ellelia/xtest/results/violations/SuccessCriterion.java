/*
 * Holds an immutable label and URL pair, with value equality over those two strings.
 */
package com.ellelia.xtest.results.violations;

import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.results.api.ISuccessCriterion;

public class SuccessCriterion implements ISuccessCriterion {

	private final String _sLabel;
	private final String _sUrl;
	
	public SuccessCriterion(String sLabel, String sUrl) {
		_sLabel = sLabel;
		_sUrl = sUrl;
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Nulls hash as 0, so a criterion with both fields null hashes to 31 * (31 * 1 + 0) + 0 =
		// 961.
		result = prime * result + ((_sLabel == null) ? 0 : _sLabel.hashCode());
		result = prime * result + ((_sUrl == null) ? 0 : _sUrl.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		// Both values are compared through the interface getters, so another ISuccessCriterion
		// implementation with the same label and URL counts as equal.
		if (!(obj instanceof ISuccessCriterion))
			return false;
		ISuccessCriterion other = (ISuccessCriterion) obj;
		if (UString.equals(getLabel(), other.getLabel()) &&
			UString.equals(getUrl(), other.getUrl())) {
			return true;
		}
		return false;
	}

	@Override
	public String getLabel() {
		return _sLabel;
	}

	@Override
	public String getUrl() {
		return _sUrl;
	}

}
