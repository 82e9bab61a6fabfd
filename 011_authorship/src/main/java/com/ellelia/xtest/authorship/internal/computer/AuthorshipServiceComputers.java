package com.ellelia.xtest.authorship.internal.computer;

import com.ellelia.xtest.scope.api.authorship.IAuthorshipComputer;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.ServiceUtil;

import java.util.List;

/**
 * Service that provides access to authorship computers -- services that implement
 * {@link IAuthorshipComputer} interface.<br>
 * To get access to the computers use {@link #getAllComputers()}.
 */
public class AuthorshipServiceComputers{

  //---------------------------------------------------------------------------
  // Fields
  //---------------------------------------------------------------------------
  
  /**
   * Service context
   */
  private final IParasoftServiceContext _context;
  /**
   * All available authorship computers
   */
  private IAuthorshipComputer[] _aAllComputers = null;

  //---------------------------------------------------------------------------
  // Main
  //---------------------------------------------------------------------------

  /**
   * Constructor
   */
  public AuthorshipServiceComputers(IParasoftServiceContext context)
  {
    _context = context;
  }
 
  /**
   * All available authorship computers.
   * @return In no applicable computers found, an array of zero length is returned.<br>Not null.
   */
  public synchronized IAuthorshipComputer[] getAllComputers()
  {
    // The array is built once, on the first call, and the same instance is returned afterwards, so
    // services registered later are not seen. Callers share this array and must not modify it.
    if(_aAllComputers == null) {
      List<IAuthorshipComputer> services = ServiceUtil.getServices(IAuthorshipComputer.class, _context);
      _aAllComputers = services.toArray(new IAuthorshipComputer[services.size()]);
    }
    return _aAllComputers;
  }
  
  /**
   * Finds the authorship computer with the given key.
   * @return the matching computer or null if none found
   */
  public IAuthorshipComputer getComputer(String sComputerKey)
  {
    // When several computers share a key, the first one in getAllComputers order wins.
    for (IAuthorshipComputer service : getAllComputers()) {
      // sComputerKey must not be null, since equals is called on it; a null key from getKey()
      // never matches.
      if(sComputerKey.equals(service.getKey())) {
        return service;
      }
    }
    
    return null;
  }
}
