package com.ellelia.jtest.database.entities;

import com.ellelia.jtest.database.api.entities.IGCompilation;

/**
 * Entity of the globals database.
 */
public class GCompilation implements IGEntity, IGCompilation {
}
