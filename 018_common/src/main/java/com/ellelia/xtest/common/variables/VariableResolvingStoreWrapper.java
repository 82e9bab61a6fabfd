/*
 * Wraps an IParasoftPreferenceStore so that string, boolean and numeric reads, for both current
 * and default values, return text after variable substitution by an IVariablesResolver. Every
 * other call, including all writes, listener registration, parent handling and open, store and
 * close, is forwarded unchanged to the wrapped store. Each typed getter reads the raw string,
 * resolves it through getResolvedValue and parses the result. When that yields null, it falls back
 * to the wrapped store's own typed getter. Values are kept raw in the wrapped store and resolved
 * anew on each read.
 */
package com.ellelia.xtest.common.variables;

import com.ellelia.xtest.common.api.variables.IVariablesResolver;
import com.ellelia.xtest.common.math.UDouble;
import com.ellelia.xtest.common.math.UFloat;
import com.ellelia.xtest.common.math.UInteger;
import com.ellelia.xtest.common.math.ULong;
import com.ellelia.xtest.preference.api.IParasoftPreferenceStore;
import com.ellelia.xtest.preference.api.IParasoftPropertiesGroupListener;
import com.ellelia.xtest.preference.api.IParasoftPropertyChangeListener;
import com.ellelia.xtest.preference.api.ParasoftPropertyChangeEvent;
import com.ellelia.xtest.preference.api.PreferenceChangeDisallowedException;
import com.ellelia.xtest.preference.api.PreferenceException;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.io.File;
import java.net.URL;
import java.util.Set;

/**
 * Wrapper used to perform substitution of variables when values are retrieved.
 * 
 * @see IVariablesResolver#performSubstitution(String, com.ellelia.xtest.services.api.IParasoftServiceContext)
 */
public class VariableResolvingStoreWrapper implements IParasoftPreferenceStore {

  /**
   * When null, getResolvedValue skips substitution and every getter returns the wrapped store's
   * raw value.
   */
  private IVariablesResolver _resolver = null;
  private IParasoftPreferenceStore _toWrap = null;
  /**
   * Passed as is to each substitution call; it is null when the single-argument constructor is
   * used.
   */
  private IParasoftServiceContext _context;
  
  public VariableResolvingStoreWrapper( IParasoftPreferenceStore toWrap ) {
    // Captures the global resolver at construction, so a later
    // VariablesResolverUtil.resetGlobalVariableResolver does not reach this wrapper, which keeps
    // the old instance.
    this( VariablesResolverUtil.getGlobalVariablesResolver(), null, toWrap );
  }

  public VariableResolvingStoreWrapper( IVariablesResolver variableResolver, IParasoftServiceContext context, IParasoftPreferenceStore toWrap ) {
    _resolver = variableResolver;
    _toWrap = toWrap;
    _context = context;
  }
  
  /**
   * Reads through the returned store see raw, unsubstituted values.
   */
  public IParasoftPreferenceStore getWrappedStore(){
    return _toWrap; 
  }
  
  @Override
  public void addPropertiesGroupListener( IParasoftPropertiesGroupListener listener ) {
    _toWrap.addPropertiesGroupListener( listener );
  }

  @Override
  public void addPropertyChangeListener( IParasoftPropertyChangeListener listener ) {
    _toWrap.addPropertyChangeListener( listener );
  }

  @Override
  public void beginPropertiesGroupChange() throws PreferenceChangeDisallowedException {
    _toWrap.beginPropertiesGroupChange();
  }

  @Override
  public void close() {
    _toWrap.close();
  }

  @Override
  public boolean contains( String sKey ) {
    return _toWrap.contains( sKey );
  }

  @Override
  public void endPropertiesGroupChange() {
    _toWrap.endPropertiesGroupChange();
  }

  @Override
  public void fireParasoftPropertyChangeEvent( String sKey, Object sOldValue, Object sNewValue ) {
    _toWrap.fireParasoftPropertyChangeEvent( sKey, sOldValue, sNewValue );
  }

  @Override
  public boolean getBoolean( String sKey ) {
    // Resolves the string form first, so a value such as ${flag} that substitutes to true yields
    // true; Boolean.valueOf gives false for any text other than true, in any letter case.
    String sValue = _toWrap.getString( sKey );
    String sResolvedValue = getResolvedValue( sValue );
    // A null resolved string, as when the key holds no string value, leaves the answer to the
    // wrapped store's own boolean lookup and its handling of a missing key.
    if ( sResolvedValue == null ) {
      return _toWrap.getBoolean( sKey );
    }
    return Boolean.valueOf( sResolvedValue );
  }

  @Override
  public Set getChildren() {
    return _toWrap.getChildren();
  }

  @Override
  public boolean getDefaultBoolean( String sKey ) {
    // Same steps as getBoolean, but on the default layer read through getDefaultString.
    String sValue = _toWrap.getDefaultString( sKey );
    String sResolvedValue = getResolvedValue( sValue );
    if ( sResolvedValue == null ) {
      return _toWrap.getDefaultBoolean( sKey );
    }
    return Boolean.valueOf( sResolvedValue );
  }

  @Override
  public double getDefaultDouble( String sKey ) {
    String sValue = _toWrap.getDefaultString( sKey );
    String sResolvedValue = getResolvedValue( sValue );
    if ( sResolvedValue == null ) {
      return _toWrap.getDefaultDouble( sKey );
    }
    // A value that substitutes to 2.5 gives 2.5; text that does not parse is handed to UDouble
    // with 0.0 as the fallback argument.
    return UDouble.parseDouble( sResolvedValue, 0.0 );
  }

  @Override
  public float getDefaultFloat( String sKey ) {
    String sValue = _toWrap.getDefaultString( sKey );
    String sResolvedValue = getResolvedValue( sValue );
    if ( sResolvedValue == null ) {
      return _toWrap.getDefaultFloat( sKey );
    }
    return UFloat.parseFloat( sResolvedValue, 0.0f );
  }

  @Override
  public int getDefaultInt( String sKey ) {
    String sValue = _toWrap.getDefaultString( sKey );
    String sResolvedValue = getResolvedValue( sValue );
    if ( sResolvedValue == null ) {
      return _toWrap.getDefaultInt( sKey );
    }
    // Each integral getter passes 0 as the fallback to its parse helper, the same pattern as the
    // floating-point ones.
    return UInteger.parseInt( sResolvedValue, 0 );
  }

  @Override
  public long getDefaultLong( String sKey ) {
    String sValue = _toWrap.getDefaultString( sKey );
    String sResolvedValue = getResolvedValue( sValue );
    if ( sResolvedValue == null ) {
      return _toWrap.getDefaultLong( sKey );
    }
    return ULong.parseLong( sResolvedValue, 0L );
  }

  @Override
  public String getDefaultString( String sKey ) {
    // A missing default stays null, since getResolvedValue passes null through.
    return getResolvedValue( _toWrap.getDefaultString( sKey ) );
  }

  @Override
  public double getDouble( String sKey ) {
    String sValue = _toWrap.getString( sKey );
    String sResolvedValue = getResolvedValue( sValue );
    if ( sResolvedValue == null ) {
      // Falls back to the wrapped store's getDouble, so a missing key yields whatever that store
      // gives, not the 0.0 parse fallback.
      return _toWrap.getDouble( sKey );
    }
    return UDouble.parseDouble( sResolvedValue, 0.0 );
  }

  @Override
  public float getFloat( String sKey ) {
    String sValue = _toWrap.getString( sKey );
    String sResolvedValue = getResolvedValue( sValue );
    if ( sResolvedValue == null ) {
      return _toWrap.getFloat( sKey );
    }
    return UFloat.parseFloat( sResolvedValue, 0.0f );
  }

  @Override
  public int getInt( String sKey ) {
    String sValue = _toWrap.getString( sKey );
    String sResolvedValue = getResolvedValue( sValue );
    if ( sResolvedValue == null ) {
      return _toWrap.getInt( sKey );
    }
    return UInteger.parseInt( sResolvedValue, 0 );
  }

  @Override
  public File getLocalFile() {
    return _toWrap.getLocalFile();
  }

  @Override
  public long getLong( String sKey ) {
    String sValue = _toWrap.getString( sKey );
    String sResolvedValue = getResolvedValue( sValue );
    if ( sResolvedValue == null ) {
      return _toWrap.getLong( sKey );
    }
    return ULong.parseLong( sResolvedValue, 0L );
  }

  @Override
  public String getString( String sKey ) {
    // Resolution runs on every call, so a stored ${time} can read differently on two calls while
    // the store still holds the expression text.
    return getResolvedValue( _toWrap.getString( sKey ) );

  }

  @Override
  public String getURL() {
    return _toWrap.getURL();
  }

  @Override
  public boolean isDefault( String sKey ) {
    // Answered by the wrapped store alone; substitution plays no part in this check.
    return _toWrap.isDefault( sKey );
  }

  @Override
  public boolean isInherited( String sName ) {
    return _toWrap.isInherited( sName );
  }

  @Override
  public boolean isReadOnly( String sName ) {
    return _toWrap.isReadOnly( sName );
  }

  @Override
  public boolean needsSaving() {
    return _toWrap.needsSaving();
  }

  @Override
  public void open() throws PreferenceException {
    _toWrap.open();
  }

  @Override
  public void patch( ParasoftPropertyChangeEvent[] aChanges ) {
    // Change events are applied to the wrapped store as given, without substitution.
    _toWrap.patch( aChanges );
  }

  @Override
  public String[] preferenceNames() {
    // Keys are never rewritten; substitution applies only to values returned by the getters.
    return _toWrap.preferenceNames();
  }

  @Override
  public String[] defaultPreferenceNames() {
    return _toWrap.defaultPreferenceNames();
  }

  @Override
  public void putValue( String sKey, String sValue ) {
    // Writes store the text raw, keeping any ${...} expression so it is resolved on later reads.
    _toWrap.putValue( sKey, sValue );
  }

  @Override
  public void removeChild( IParasoftPreferenceStore child ) {
    _toWrap.removeChild( child );
  }

  @Override
  public void removePropertiesGroupListener( IParasoftPropertiesGroupListener listener ) {
    _toWrap.removePropertiesGroupListener( listener );
  }

  @Override
  public void removePropertyChangeListener( IParasoftPropertyChangeListener listener ) {
    _toWrap.removePropertyChangeListener( listener );
  }

  @Override
  public void reopen() throws PreferenceException {
    _toWrap.reopen();
  }

  @Override
  public void setDefault( String sKey, double value ) {
    _toWrap.setDefault( sKey, value );
  }

  @Override
  public void setDefault( String sKey, float value ) {
    _toWrap.setDefault( sKey, value );
  }

  @Override
  public void setDefault( String sKey, int value ) {
    _toWrap.setDefault( sKey, value );
  }

  @Override
  public void setDefault( String sKey, long value ) {
    _toWrap.setDefault( sKey, value );
  }

  @Override
  public void setDefault( String sKey, String sDefaultObject ) {
    // Defaults are also stored raw and resolved only when read through a getDefault method.
    _toWrap.setDefault( sKey, sDefaultObject );
  }

  @Override
  public void setDefault( String sKey, boolean bValue ) {
    _toWrap.setDefault( sKey, bValue );
  }
  
  @Override
  public void resetDefault( String sKey ) {
    _toWrap.resetDefault( sKey );
  }

  @Override
  public void setParent( URL url ) {
    _toWrap.setParent( url );
  }

  @Override
  public void setParent( IParasoftPreferenceStore parent ) throws IllegalArgumentException {
    _toWrap.setParent( parent );
  }

  @Override
  public void setParent( String sParentUrl ) throws IllegalArgumentException {
    _toWrap.setParent( sParentUrl );
  }

  @Override
  public void setReadOnly( String sName, boolean bReadonly ) {
    _toWrap.setReadOnly( sName, bReadonly );
  }

  @Override
  public void setToDefault( String sKey ) {
    _toWrap.setToDefault( sKey );
  }

  @Override
  public void setValue( String sKey, double value ) {
    _toWrap.setValue( sKey, value );
  }

  @Override
  public void setValue( String sKey, float value ) {
    _toWrap.setValue( sKey, value );
  }

  @Override
  public void setValue( String sKey, int value ) {
    _toWrap.setValue( sKey, value );
  }

  @Override
  public void setValue( String sKey, long value ) {
    _toWrap.setValue( sKey, value );
  }

  @Override
  public void setValue( String sKey, String sValue ) {
    // Like putValue, the string keeps its expressions unresolved in the wrapped store.
    _toWrap.setValue( sKey, sValue );
  }

  @Override
  public void setValue( String sKey, boolean bValue ) {
    _toWrap.setValue( sKey, bValue );
  }

  @Override
  public void store() throws PreferenceException {
    // Persists the raw values held in the wrapped store; resolved values are never written back by
    // this wrapper.
    _toWrap.store();
  }

  @Override
  public void storeFromParent() {
    _toWrap.storeFromParent();
  }

  @Override
  public void trimValues() {
    _toWrap.trimValues();
  }

  private String getResolvedValue( String sValue ) {
    // Null input is returned untouched so the typed getters can detect it and fall back;
    // substitution needs both a value and a resolver.
    if ( sValue != null && _resolver != null ) {
      return _resolver.performSubstitution( sValue, _context );
    }
    return sValue;
  }
}
