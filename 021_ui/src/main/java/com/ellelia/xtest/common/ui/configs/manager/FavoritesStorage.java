package com.ellelia.xtest.common.ui.configs.manager;

import com.ellelia.xtest.common.configs.ConfigInfo;
import com.ellelia.xtest.common.services.IStorableServiceContext;
import com.ellelia.xtest.preference.api.IParasoftPreferenceStore;

import java.util.ArrayList;
import java.util.List;

/**
 * Stores favorites.
 */
final class FavoritesStorage {

	private final IStorableServiceContext _context;

	private static final String KEY_PREFIX = "_configuration.favorite"; //$NON-NLS-1$
	/**
	 * Slots are 1-based, from 1 to LIMIT; an unused slot has no key in the store.
	 */
	final static int LIMIT = 10;

	FavoritesStorage( IStorableServiceContext context ){
		_context = context;
	}

	/**
	 * Sets given config at given slot.
	 * 
	 * @param slot slot. When oob, the config is added at the next free slot.
	 * @param cwi
	 *            config to be set. When null entry at designated slot is to be removed
	 * @return slot at which the configuration was stored, or -1 when nothing was stored or removed
	 */
	synchronized int set( int slot, ConfigInfo cwi ){
		int freeSlot = nextFreeSlot();
		// A slot beyond the first gap is moved down to that gap, so filled slots stay contiguous.
		// For example, with slots 1 to 3 used, set(7, x) writes slot 4.
		if( slot < 1 || slot > LIMIT || slot > freeSlot ) {
			if( cwi == null ) {
				return -1;
			}
			// With all 10 slots used, freeSlot is 11.
			if( freeSlot > LIMIT ) {
				Logger.getLogger().warn(
						"No free slots to store config " + cwi ); //$NON-NLS-1$
				return -1;
			} else {
				slot = freeSlot;
			}
		}
		IParasoftPreferenceStore store = _context.getStore();
		if( cwi == null ) {
			// Removing slot s moves slots s+1 through freeSlot-1 down by one and clears the last
			// one. For example, removing 2 of 4 copies 3 into 2, copies 4 into 3, and clears 4.
			shiftSlots( slot, freeSlot, store );
		} else {
			setFavProperty( slot, cwi, store );
		}
		return slot;
	}

	/**
	 * Overwrites all favorites with given configs.
	 * @param cwis Configs to store.
	 */
	synchronized void set( List<ConfigInfo> cwis ){
		IParasoftPreferenceStore store = _context.getStore();
		int slot = 1;
		// Only the contiguous run from slot 1 is cleared; keys after a gap are left in place.
		while( store.contains( KEY_PREFIX + slot ) ) {
			// remove old ones, otherwise they will be merged with new ones
			store.setToDefault( KEY_PREFIX + slot );
			slot++;
		}
		// Entries past LIMIT are dropped with a warning.
		for( ConfigInfo cwi: cwis ) {
			set( -1, cwi );
		}
	}

	/**
	 * Removes given configuration from favorites
	 * 
	 * @param cwi
	 *            configuration to be removed from favorites
	 * @return true if the configuration was removed, false if the configuration did not exist
	 */
	synchronized boolean remove( ConfigInfo cwi ){
		int idx = get().indexOf( cwi );
		if( idx >= 0 ) {
			set( idx + 1, null );
			return true;
		}
		return false;
	}

	public synchronized boolean replace( ConfigInfo replaced, ConfigInfo replacement ){
		int idxInFaxs = get().indexOf( replaced );
		if( idxInFaxs >= 0 ) {
			set( idxInFaxs + 1, replacement );
			return true;
		}
		return false;
	}
	
	/**
	 * Gets favorites.
	 * 
	 * @return list of favorites
	 */
	synchronized List<ConfigInfo> get(){
		List<ConfigInfo> result = new ArrayList<ConfigInfo>();
		IParasoftPreferenceStore store = _context.getStore();
		int slot = 1;
		ConfigInfo cwi = getFavProperty( slot, store );
		while( cwi != null ){
			result.add( cwi );
			slot++;
			if( slot > LIMIT ) {
				break;
			}
			cwi = getFavProperty( slot, store );
		}
		return result;
	}

	/**
	 * Precondition: ontoSlot < freeSlot, which holds because set() has already clamped the slot.
	 */
	private static void shiftSlots( int ontoSlot, int freeSlot, IParasoftPreferenceStore store ){
		int nextSlot = ontoSlot;
		for( ; nextSlot < freeSlot - 1; nextSlot++ ) {
			String sNextFav = store.getString( KEY_PREFIX + ( nextSlot + 1 ) );
			store.setValue( KEY_PREFIX + nextSlot, sNextFav );
		}
		store.setToDefault( KEY_PREFIX + nextSlot );
	}

	private int nextFreeSlot(){
		IParasoftPreferenceStore store = _context.getStore();
		int slot = 1;
		while( store.contains( KEY_PREFIX + slot ) ) {
			slot++;
		}
		return slot;
	}

	private static ConfigInfo getFavProperty( int slot, IParasoftPreferenceStore store ){
		String sFavValue = store.getString( KEY_PREFIX + slot );
		return ConfigInfoSerializer.fromProperty( sFavValue );
	}

	private static void setFavProperty( int slot, ConfigInfo cwi, IParasoftPreferenceStore store ){
		String sKey = KEY_PREFIX + slot;
		String sVal = ConfigInfoSerializer.toProperty( cwi );
		store.setValue( sKey, sVal );
	}

}
