package com.ellelia.jtest.database.entities;

import com.ellelia.jtest.database.api.entities.IGAnnotationMarker;

/**
 * Entity of the globals database.
 */
public class GAnnotationMarker implements IGEntity, IGAnnotationMarker {
}
