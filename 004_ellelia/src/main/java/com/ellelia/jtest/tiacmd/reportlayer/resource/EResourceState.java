package com.ellelia.jtest.tiacmd.reportlayer.resource;

/**
 * Outcome of checking a recorded resource against its current state, either by hash or by
 * presence.
 */
public enum EResourceState {
    
    /** Resource exists and have matched hash value */
    HASH_MATCH, 
    
    /** Resource exists and have different hash value */
    HASH_DIFFERENT, 
    
    /** Resource does not exist */
    NOT_FOUND;
}
