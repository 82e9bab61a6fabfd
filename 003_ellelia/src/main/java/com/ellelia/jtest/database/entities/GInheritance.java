package com.ellelia.jtest.database.entities;

import com.ellelia.jtest.database.api.entities.IGInheritance;

/**
 * Entity of the globals database.
 */
public class GInheritance implements IGEntity, IGInheritance {
}
