/*
 * A Savepoint that stores the id and name given to its constructor and returns them unchanged;
 * toSrting formats both as one line of text.
 */
package com.ellelia.xtest.jdbc.virt.proxy.virtual;

import java.sql.SQLException;
import java.sql.Savepoint;

public class VirtSavepoint implements Savepoint
{
  private int _id;
  
  private String _name;
  
  public VirtSavepoint(int id, String name)
  {
    _id = id;
    _name = name;
  }

  public int getSavepointId() throws SQLException
  {
    return _id;
  }

  public String getSavepointName() throws SQLException
  {
    return _name;
  }
  
  public String toSrting()
  {
    return "id: " + _id + ", name: " + _name;
  }

}
