/*
 * Implements the preference-store interface with no backing storage. Every setter, listener and
 * lifecycle method does nothing, and every getter returns false, zero, null or UString.EMPTY
 * whatever key it gets. A value written with setValue or putValue therefore can never be read
 * back, and no listener is ever notified. It suits callers that need a store object but read no
 * real preferences.
 */
package com.ellelia.xtest.flowanalysis.checker.standards;

import com.ellelia.xtest.flowanalysis.common.text.UString;
import com.ellelia.xtest.preference.api.IParasoftPreferenceStore;
import com.ellelia.xtest.preference.api.IParasoftPropertiesGroupListener;
import com.ellelia.xtest.preference.api.IParasoftPropertyChangeListener;
import com.ellelia.xtest.preference.api.ParasoftPropertyChangeEvent;
import com.ellelia.xtest.preference.api.PreferenceChangeDisallowedException;
import com.ellelia.xtest.preference.api.PreferenceException;

import java.io.File;
import java.net.URL;
import java.util.Set;

public class ParasoftPreferenceStoreAdapter implements IParasoftPreferenceStore {

	@Override
	public void addPropertiesGroupListener(IParasoftPropertiesGroupListener listener) {
	}

	@Override
	public void addPropertyChangeListener(IParasoftPropertyChangeListener listener) {
	}

	/**
	 * Never throws, even though the signature allows PreferenceChangeDisallowedException.
	 */
	@Override
	public void beginPropertiesGroupChange() throws PreferenceChangeDisallowedException {
	}

	@Override
	public void close() {
	}

	/**
	 * Returns false for every key, so callers that check contains before reading will take their
	 * fallback path.
	 */
	@Override
	public boolean contains(String sKey) {
		return false;
	}

	/**
	 * Returns UString.EMPTY rather than null, so callers can loop over the result without a null
	 * check.
	 */
	@Override
	public String[] defaultPreferenceNames() {
		return UString.EMPTY;
	}

	@Override
	public void endPropertiesGroupChange() {
	}

	@Override
	public void fireParasoftPropertyChangeEvent(String sKey, Object oldValue, Object newValue) {
	}

	@Override
	public boolean getBoolean(String sKey) {
		return false;
	}

	/**
	 * Returns null, not an empty set, so callers must check for null before iterating.
	 */
	@Override
	public Set<?> getChildren() {
		return null;
	}

	@Override
	public boolean getDefaultBoolean(String sKey) {
		return false;
	}

	@Override
	public double getDefaultDouble(String sKey) {
		return 0.0;
	}

	@Override
	public float getDefaultFloat(String sKey) {
		return 0;
	}

	@Override
	public int getDefaultInt(String sKey) {
		return 0;
	}

	@Override
	public long getDefaultLong(String sKey) {
		return 0;
	}

	/**
	 * Returns null for every key, the same as getString.
	 */
	@Override
	public String getDefaultString(String sKey) {
		return null;
	}

	@Override
	public double getDouble(String sKey) {
		return 0;
	}

	@Override
	public float getFloat(String sKey) {
		return 0;
	}

	@Override
	public int getInt(String sKey) {
		return 0;
	}

	@Override
	public File getLocalFile() {
		return null;
	}

	@Override
	public long getLong(String sKey) {
		return 0;
	}

	/**
	 * Returns null, not a stored value, because putValue and setValue keep nothing.
	 */
	@Override
	public String getString(String sKey) {
		return null;
	}

	@Override
	public String getURL() {
		return null;
	}

	@Override
	public boolean isDefault(String sKey) {
		return false;
	}

	@Override
	public boolean isInherited(String name) {
		return false;
	}

	@Override
	public boolean isReadOnly(String name) {
		return false;
	}

	@Override
	public boolean needsSaving() {
		return false;
	}

	/**
	 * Never throws PreferenceException, so opening always succeeds without loading anything.
	 */
	@Override
	public void open() throws PreferenceException {
	}

	@Override
	public void patch(ParasoftPropertyChangeEvent[] changes) {
	}

	@Override
	public String[] preferenceNames() {
		return UString.EMPTY;
	}

	/**
	 * Discards the value; later getString calls for this key still return null.
	 */
	@Override
	public void putValue(String sKey, String value) {
	}

	@Override
	public void removeChild(IParasoftPreferenceStore child) {
	}

	@Override
	public void removePropertiesGroupListener(IParasoftPropertiesGroupListener listener) {
	}

	@Override
	public void removePropertyChangeListener(IParasoftPropertyChangeListener listener) {
	}

	@Override
	public void reopen() throws PreferenceException {
	}

	@Override
	public void setDefault(String sKey, double value) {
	}

	@Override
	public void setDefault(String sKey, float value) {
	}

	@Override
	public void setDefault(String sKey, int value) {
	}

	@Override
	public void setDefault(String sKey, long value) {
	}

	@Override
	public void setDefault(String sKey, String defaultObject) {
	}

	@Override
	public void setDefault(String sKey, boolean value) {
	}

	@Override
	public void setParent(URL url) {
	}

	/**
	 * Never throws IllegalArgumentException, and no parent is recorded, so no values are
	 * inherited.
	 */
	@Override
	public void setParent(IParasoftPreferenceStore parent) throws IllegalArgumentException {
	}

	@Override
	public void setParent(String parentUrl) throws IllegalArgumentException {
	}

	@Override
	public void setReadOnly(String name, boolean readonly) {
	}

	@Override
	public void setToDefault(String sKey) {
	}

	@Override
	public void setValue(String sKey, double value) {
	}

	@Override
	public void setValue(String sKey, float value) {
	}

	@Override
	public void setValue(String sKey, int value) {
	}

	@Override
	public void setValue(String sKey, long value) {
	}

	/**
	 * Discards the value, like every other setValue overload here.
	 */
	@Override
	public void setValue(String sKey, String value) {
	}

	@Override
	public void setValue(String sKey, boolean value) {
	}

	/**
	 * Nothing is persisted, and needsSaving always reports false.
	 */
	@Override
	public void store() throws PreferenceException {
	}

	@Override
	public void storeFromParent() {
	}

  /**
   * Explicit no-op like the other methods; nothing is trimmed because nothing is stored.
   */
  @Override
  public void trimValues()
  {
    return;
  }
  
  @Override
  public void resetDefault( String sKey )
  {
    return;
  }
}
