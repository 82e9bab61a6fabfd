package com.ellelia.jtest.database.entities;

/**
 * Entity of the globals database.
 */
public class GTypeUsage implements IGEntity {
}
