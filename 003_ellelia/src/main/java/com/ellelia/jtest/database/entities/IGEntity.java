package com.ellelia.jtest.database.entities;

/**
 * An entity stored in the globals database.
 */
public interface IGEntity {
}
