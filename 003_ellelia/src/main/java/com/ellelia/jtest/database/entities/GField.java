package com.ellelia.jtest.database.entities;

import com.ellelia.jtest.database.api.entities.IGField;

/**
 * Entity of the globals database.
 */
public class GField implements IGEntity, IGField {
}
