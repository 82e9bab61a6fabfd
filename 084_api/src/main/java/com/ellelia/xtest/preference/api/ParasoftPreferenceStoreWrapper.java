/*
 * Forwards every overriding method's call and arguments unchanged to the one store given at
 * construction, and returns that store's result. Reads, writes, defaults, parent links, listeners,
 * group changes, persistence and closing therefore all act on the wrapped store. The wrapper keeps
 * no state beyond that reference, so pending changes, listeners and read-only flags all live in
 * the wrapped store. Subclasses reach the store through the protected getter to add behaviour, as
 * ProjectItemPreferenceStoreWrapper does.
 */
package com.ellelia.xtest.preference.api;

import java.io.File;
import java.net.URL;
import java.util.Set;

/**
 * ParasoftPreferenceStoreWrapper is a wrapper for {@link IParasoftPreferenceStore}. Should contains every API call or
 * additional implementations to modify current preferences store.
 */
public class ParasoftPreferenceStoreWrapper implements IParasoftPreferenceStore {

    /**
     * The single target of every forwarded call; being final, a wrapper stays bound to one store
     * for its whole life.
     */
    private final IParasoftPreferenceStore _wrappedStore;

    /**
     * Stores the reference without a null check, so a null store only shows up as a
     * NullPointerException on the first forwarded call.
     */
    public ParasoftPreferenceStoreWrapper( IParasoftPreferenceStore ps ) {
        _wrappedStore = ps;
    }

    /**
     * Lets subclasses test the wrapped store's type, or call methods outside this interface on it,
     * instead of going through the forwarding methods.
     */
    protected IParasoftPreferenceStore getWrappedStore() {
        return _wrappedStore;
    }

    @Override
    public String[] preferenceNames() {
        return _wrappedStore.preferenceNames();
    }

    @Override
    public String[] defaultPreferenceNames() {
        return _wrappedStore.defaultPreferenceNames();
    }

    @Override
    public String getURL() {
        return _wrappedStore.getURL();
    }

    /**
     * Listeners are registered on the wrapped store, not on the wrapper, so adding or removing one
     * through either object affects the same registration.
     */
    @Override
    public void addPropertyChangeListener( IParasoftPropertyChangeListener listener ) {
        _wrappedStore.addPropertyChangeListener( listener );
    }

    @Override
    public boolean contains( String name ) {
        return _wrappedStore.contains( name );
    }

    /**
     * The wrapped store fires the event, so listeners added through this wrapper receive it as
     * well.
     */
    @Override
    public void fireParasoftPropertyChangeEvent( String name, Object oldValue, Object newValue ) {
        _wrappedStore.fireParasoftPropertyChangeEvent( name, oldValue, newValue );
    }

    /**
     * Typed getters and their default counterparts add no conversion or fallback of their own; an
     * unknown name yields whatever the wrapped store returns for it.
     */
    @Override
    public boolean getBoolean( String name ) {
        return _wrappedStore.getBoolean( name );
    }

    @Override
    public boolean getDefaultBoolean( String name ) {
        return _wrappedStore.getDefaultBoolean( name );
    }

    @Override
    public double getDefaultDouble( String name ) {
        return _wrappedStore.getDefaultDouble( name );
    }

    @Override
    public float getDefaultFloat( String name ) {
        return _wrappedStore.getDefaultFloat( name );
    }

    @Override
    public int getDefaultInt( String name ) {
        return _wrappedStore.getDefaultInt( name );
    }

    @Override
    public long getDefaultLong( String name ) {
        return _wrappedStore.getDefaultLong( name );
    }

    @Override
    public String getDefaultString( String name ) {
        return _wrappedStore.getDefaultString( name );
    }

    @Override
    public double getDouble( String name ) {
        return _wrappedStore.getDouble( name );
    }

    @Override
    public float getFloat( String name ) {
        return _wrappedStore.getFloat( name );
    }

    @Override
    public int getInt( String name ) {
        return _wrappedStore.getInt( name );
    }

    @Override
    public long getLong( String name ) {
        return _wrappedStore.getLong( name );
    }

    @Override
    public String getString( String name ) {
        return _wrappedStore.getString( name );
    }

    @Override
    public boolean isDefault( String name ) {
        return _wrappedStore.isDefault( name );
    }

    /**
     * Reflects the wrapped store's pending changes, including changes made on it directly rather
     * than through this wrapper.
     */
    @Override
    public boolean needsSaving() {
        return _wrappedStore.needsSaving();
    }

    @Override
    public void putValue( String name, String value ) {
        _wrappedStore.putValue( name, value );
    }

    @Override
    public void removePropertyChangeListener( IParasoftPropertyChangeListener listener ) {
        _wrappedStore.removePropertyChangeListener( listener );
    }

    /**
     * Each setDefault and setValue overload forwards with its original primitive or String type,
     * so the wrapped store's own conversion rules apply unchanged.
     */
    @Override
    public void setDefault( String name, double value ) {
        _wrappedStore.setDefault( name, value );
    }

    @Override
    public void setDefault( String name, float value ) {
        _wrappedStore.setDefault( name, value );
    }

    @Override
    public void setDefault( String name, int value ) {
        _wrappedStore.setDefault( name, value );
    }

    @Override
    public void setDefault( String name, long value ) {
        _wrappedStore.setDefault( name, value );
    }

    @Override
    public void setDefault( String name, String defaultObject ) {
        _wrappedStore.setDefault( name, defaultObject );
    }

    @Override
    public void setDefault( String name, boolean value ) {
        _wrappedStore.setDefault( name, value );
    }

    @Override
    public void resetDefault( String name ) {
        _wrappedStore.resetDefault( name );
    }

    @Override
    public void setToDefault( String name ) {
        _wrappedStore.setToDefault( name );
    }

    @Override
    public void setValue( String name, double value ) {
        _wrappedStore.setValue( name, value );
    }

    @Override
    public void setValue( String name, float value ) {
        _wrappedStore.setValue( name, value );
    }

    @Override
    public void setValue( String name, int value ) {
        _wrappedStore.setValue( name, value );
    }

    @Override
    public void setValue( String name, long value ) {
        _wrappedStore.setValue( name, value );
    }

    @Override
    public void setValue( String name, String value ) {
        _wrappedStore.setValue( name, value );
    }

    @Override
    public void setValue( String name, boolean value ) {
        _wrappedStore.setValue( name, value );
    }

    /**
     * A PreferenceException from the wrapped store propagates as is; the wrapper neither catches
     * nor wraps it, and the same holds for open and reopen.
     */
    @Override
    public void store() throws PreferenceException {
        _wrappedStore.store();
    }

    @Override
    public void open() throws PreferenceException {
        _wrappedStore.open();
    }

    @Override
    public void reopen() throws PreferenceException {
        _wrappedStore.reopen();
    }

    /**
     * All three setParent forms pass straight through, so any check on the parent and any
     * IllegalArgumentException come from the wrapped store.
     */
    @Override
    public void setParent( URL the_url ) {
        _wrappedStore.setParent( the_url );
    }

    @Override
    public void setParent( IParasoftPreferenceStore parent ) throws IllegalArgumentException {
        _wrappedStore.setParent( parent );
    }

    @Override
    public void setParent( String parent_url ) throws IllegalArgumentException {
        _wrappedStore.setParent( parent_url );
    }

    @Override
    public void storeFromParent() {
        _wrappedStore.storeFromParent();
    }

    @Override
    public boolean isInherited( String name ) {
        return _wrappedStore.isInherited( name );
    }

    /**
     * Returns the wrapped store's set as given, so whether callers may change it depends on that
     * store.
     */
    @Override
    public Set getChildren() {
        return _wrappedStore.getChildren();
    }

    @Override
    public void removeChild( IParasoftPreferenceStore child ) {
        _wrappedStore.removeChild( child );
    }

    /**
     * Read-only flags are kept per key in the wrapped store, so a flag set here is also seen when
     * the wrapped store is queried directly.
     */
    @Override
    public void setReadOnly( String key, boolean readonly ) {
        _wrappedStore.setReadOnly( key, readonly );
    }

    @Override
    public boolean isReadOnly( String key ) {
        return _wrappedStore.isReadOnly( key );
    }

    @Override
    public File getLocalFile() {
        return _wrappedStore.getLocalFile();
    }

    /**
     * The whole array is applied by the wrapped store; the wrapper neither filters nor reorders
     * the events.
     */
    @Override
    public void patch( ParasoftPropertyChangeEvent[] changes ) {
        _wrappedStore.patch( changes );
    }

    @Override
    public void trimValues() {
        _wrappedStore.trimValues();
    }

    @Override
    public void addPropertiesGroupListener( IParasoftPropertiesGroupListener listener ) {
        _wrappedStore.addPropertiesGroupListener( listener );
    }

    /**
     * Begin and end both forward to the same wrapped store, so a group opened through this wrapper
     * can be closed through it or through the wrapped store directly.
     */
    @Override
    public void beginPropertiesGroupChange() throws PreferenceChangeDisallowedException {
        _wrappedStore.beginPropertiesGroupChange();
    }

    @Override
    public void endPropertiesGroupChange() {
        _wrappedStore.endPropertiesGroupChange();
    }

    @Override
    public void removePropertiesGroupListener( IParasoftPropertiesGroupListener listener ) {
        _wrappedStore.removePropertiesGroupListener( listener );
    }

    /**
     * Closes the wrapped store itself, so every other holder of that store sees it closed too.
     */
    @Override
    public void close() {
        _wrappedStore.close();
    }
}
