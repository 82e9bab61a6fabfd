package com.ellelia.jtest.database.entities;

import com.ellelia.jtest.database.api.entities.IGType;

/**
 * Entity of the globals database.
 */
public class GType implements IGEntity, IGType {
}
