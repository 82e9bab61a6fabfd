package com.ellelia.jtest.database.entities;

import com.ellelia.jtest.database.api.entities.IGClasspath;

/**
 * Entity of the globals database.
 */
public class GClasspath implements IGEntity, IGClasspath {
}
