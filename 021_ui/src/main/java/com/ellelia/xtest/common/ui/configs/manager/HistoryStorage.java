/*
 * Keeps a most-recent-first list of configurations in preference keys numbered from 1, each
 * holding a ConfigInfoSerializer string. Entries are compared by their serialized form, so two
 * configs match only when their URL and name encode identically. Each operation walks the keys
 * from slot 1 while the store contains them, which makes the first missing slot the end of the
 * list. add, remove and replace rewrite slots in place.
 */
package com.ellelia.xtest.common.ui.configs.manager;

import com.ellelia.xtest.common.configs.ConfigInfo;
import com.ellelia.xtest.common.services.IStorableServiceContext;
import com.ellelia.xtest.preference.api.IParasoftPreferenceStore;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

/**
 * Stores Configuration Management history.
 */
final class HistoryStorage {

	private final IStorableServiceContext _context;

	private static final String KEY_PREFIX = "_configuration.history"; //$NON-NLS-1$
	/**
	 * Only add enforces this cap, when it builds the new list.
	 */
	final static int LIMIT = 6;

	HistoryStorage( IStorableServiceContext context ){
		_context = context;
	}

	/**
	 * Adds given configuration to history.
	 * 
	 * @param cwi
	 *            configuration to be added
	 */
	synchronized void add( ConfigInfo cwi ){
		IParasoftPreferenceStore store = _context.getStore();

		// The new list is built apart from the store, because each old slot is reset as it is
		// read.
		Properties newHistory = new Properties();

		int oldSlot = 1;
		int shiftedSlot = 2;

		String sKey = KEY_PREFIX + oldSlot;
		String sNewEntry = ConfigInfoSerializer.toProperty( cwi );
		// The new entry always takes slot 1, and older entries move down starting at slot 2.
		newHistory.setProperty( sKey, sNewEntry );
		while( store.contains( sKey ) ) {
			String sValue = store.getString( sKey );
			store.setToDefault( sKey );
			// An earlier copy of the same entry is dropped, so adding it again moves it to the
			// top; for example, history A,B,C plus B becomes B,A,C.
			if( !sValue.equals( sNewEntry ) ) {
				newHistory.setProperty( KEY_PREFIX + shiftedSlot, sValue );
				shiftedSlot++;
			}
			// With LIMIT 6, at most five older entries are copied behind the new one.
			if( shiftedSlot > LIMIT ) {
				break;
			}
			oldSlot++;
			sKey = KEY_PREFIX + oldSlot;
		}
		//store the computed history
		Enumeration<?> propertyNames = newHistory.propertyNames();
		while(propertyNames.hasMoreElements()){
			sKey = (String)propertyNames.nextElement();
			store.setValue( sKey, newHistory.getProperty( sKey ) );
		}
	}

	synchronized boolean removeAll() {
		IParasoftPreferenceStore store = _context.getStore();

		int slot = 1;
		String sKey = KEY_PREFIX + slot;
		while( store.contains( sKey ) ) {
			store.setToDefault( sKey );

			slot++;
			sKey = KEY_PREFIX + slot;
		}

		// True when slot 1 existed, meaning at least one entry was cleared.
		return slot > 1;
	}
	
	/**
	 * Removes given configuration from history
	 * 
	 * @param cwi
	 *            configuration to be removed
	 * @return true if the configuration was removed false if the configuration did not exist
	 */
	synchronized boolean remove( ConfigInfo cwi ){
		boolean result = false;
		String sSoughtValue = ConfigInfoSerializer.toProperty( cwi );
		IParasoftPreferenceStore store = _context.getStore();
		int oldSlot = 1;
		// Stays -1 until a match is found; after that it is the next slot to fill, so later
		// entries move up by one.
		int shiftedSlot = -1;
		String sKey = KEY_PREFIX + oldSlot;
		while( store.contains( sKey ) ) {
			String sValue = store.getString( sKey );
			if( sValue.equals( sSoughtValue ) ) {
				result = true;
				shiftedSlot = oldSlot;
				store.setToDefault( sKey );
			} else if( shiftedSlot >= 1 ) {
				store.setValue( KEY_PREFIX + shiftedSlot, sValue );
				store.setToDefault( sKey );
				shiftedSlot++;
			}
			oldSlot++;
			sKey = KEY_PREFIX + oldSlot;
		}
		return result;
	}
	
	synchronized boolean replace( ConfigInfo replaced, ConfigInfo replacement ){
		String sSoughtValue = ConfigInfoSerializer.toProperty( replaced );
		IParasoftPreferenceStore store = _context.getStore();
		int slot = 1;
		String sKey = KEY_PREFIX + slot;
		while( store.contains( sKey ) ) {
			String sValue = store.getString( sKey );
			// Only the first matching slot is rewritten, and it keeps its position.
			if( sValue.equals( sSoughtValue ) ) {
				String sNewValue = ConfigInfoSerializer.toProperty( replacement );
				store.setValue( KEY_PREFIX + slot, sNewValue );
				return true;
			}
			slot++;
			sKey = KEY_PREFIX + slot;
		}
		return false;
	}
	
	/**
	 * @return list of most recent configuration arranged from most recent to least recent
	 */
	synchronized List<ConfigInfo> get(){
		List<ConfigInfo> result = new ArrayList<ConfigInfo>();
		IParasoftPreferenceStore store = _context.getStore();
		int slot = 1;
		ConfigInfo cwi = getHistoryProperty( slot, store );
		// Reads until a slot fails to deserialize; no LIMIT check is applied here.
		while(cwi != null ){
			result.add( cwi );
			slot++;
			cwi = getHistoryProperty( slot, store );
		}
		return result;
	}

	private static ConfigInfo getHistoryProperty( int slot, IParasoftPreferenceStore store ){
		String sFavValue = store.getString( KEY_PREFIX + slot );
		return ConfigInfoSerializer.fromProperty( sFavValue );
	}
}
