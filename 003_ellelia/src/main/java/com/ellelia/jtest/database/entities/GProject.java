package com.ellelia.jtest.database.entities;

import com.ellelia.jtest.database.api.entities.IGProject;

/**
 * Entity of the globals database.
 */
public class GProject implements IGEntity, IGProject {
}
