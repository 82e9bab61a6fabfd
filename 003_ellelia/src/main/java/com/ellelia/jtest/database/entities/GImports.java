package com.ellelia.jtest.database.entities;

/**
 * Entity of the globals database.
 */
public class GImports implements IGEntity {
}
