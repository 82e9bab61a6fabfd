/*
 * Marker type extending PreparedStatement with no members of its own.
 */
package com.ellelia.virtualize.config.jdbc;

import java.sql.PreparedStatement;

public interface IVirtPreparedStatement extends PreparedStatement {

}
