package com.ellelia.jtest.database.entities;

import com.ellelia.jtest.database.api.entities.IGMethod;

/**
 * Entity of the globals database.
 */
public class GMethod implements IGEntity, IGMethod {
}
