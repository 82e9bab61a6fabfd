/*
 * Immutable key pairing a location reference with a long test id, with equality and hashing over
 * both fields so it can key the test id map.
 */
package com.ellelia.xtest.cbt.ci.core;

import java.util.Objects;

public class TestKey {
	private final String _locRef;
	private final String _longId;

	public TestKey(String locRef, String id) {
		_locRef = locRef;
		_longId = id;
	}

	public String getLocRef() {
		return _locRef;
	}

	public String getLongId() {
		return _longId;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}

		// The getClass comparison means a subclass instance never equals a TestKey.
		if (o == null || getClass() != o.getClass()) {
			return false;
		}

		TestKey testId = (TestKey) o;
		return Objects.equals(_locRef, testId._locRef) &&
				Objects.equals(_longId, testId._longId);
	}

	@Override
	public int hashCode() {
		return Objects.hash(_locRef, _longId);
	}
}
