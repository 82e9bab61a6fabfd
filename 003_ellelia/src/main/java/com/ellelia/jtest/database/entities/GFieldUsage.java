package com.ellelia.jtest.database.entities;

import com.ellelia.jtest.database.api.entities.IGFieldUsage;

/**
 * Entity of the globals database.
 */
public class GFieldUsage implements IGEntity, IGFieldUsage {
}
