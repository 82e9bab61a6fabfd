package com.ellelia.jtest.database.api.entities;

/**
 * Entity of the globals database.
 */
public interface IGInheritance extends IGItem {
}
