/*
 * Marker type extending CallableStatement with no members of its own.
 */
package com.ellelia.virtualize.config.jdbc;

import java.sql.CallableStatement;

public interface IVritCallableStatement extends CallableStatement{
	
}
