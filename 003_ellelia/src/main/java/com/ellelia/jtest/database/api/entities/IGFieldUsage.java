package com.ellelia.jtest.database.api.entities;

/**
 * Entity of the globals database.
 */
public interface IGFieldUsage extends IGItem {
}
