package com.ellelia.jtest.database.entities;

/**
 * Entity of the globals database.
 */
public class GMethodUsage implements IGEntity {
}
