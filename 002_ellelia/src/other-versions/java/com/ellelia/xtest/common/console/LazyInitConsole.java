/*
 * Delegates console output to a named console from the console service, resolving it at
 * construction only if that console already exists, and otherwise on the first write, writeln or
 * separator call. If the service is still absent at that point, an empty console takes its place,
 * so later calls never retry the lookup.
 */
package com.ellelia.xtest.common.console;

import com.ellelia.xtest.common.api.MessageSeverity;
import com.ellelia.xtest.common.api.console.EmptyConsole;
import com.ellelia.xtest.common.api.console.IConsole;
import com.ellelia.xtest.common.api.console.IConsoleService;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.ServiceUtil;

/**
 * Implementation of console which waits until the console service is published in context before it attempts
 * to initialize the console and delegate calls to it.
 */
public class LazyInitConsole implements IConsole {
  
  private IConsole _console = null;
  private String _sName = null;
  private IParasoftServiceContext _context = null;
  
  public LazyInitConsole(String sName, IParasoftServiceContext context) {
    _sName = sName;
    _context = context;
    
    IConsoleService service = ServiceUtil.getService(IConsoleService.class, context);
    if(service == null){
      Logger.getLogger().warn("Console service is not available.");
      return;
    }
    
    // Only an existing console is taken here; otherwise _console stays null and the first output
    // call fetches it through initialize.
    if(service.consoleExists(sName)){
      _console = service.getConsole(sName);
    }
  }

  //------------------------------------
  // IConsole implementation
  //------------------------------------
  
  public void write(String sMessage, MessageSeverity severity) {
    initialize();
    _console.write(sMessage, severity);
  }

  public void writeln(String sMessage, MessageSeverity severity) {
    initialize();
    _console.writeln(sMessage, severity);
  }

  public void writeln(String sMessage) {
    initialize();
    _console.writeln(sMessage);
  }

  /**
   * clear and done skip initialize, so they do nothing while no console has been resolved yet.
   */
  public void clear() {
    if(_console != null){
      _console.clear();
    }
  }

  public void done() {
    if(_console != null){
      _console.done();
    }
  }
  
  public void separator(MessageSeverity severity) {
    initialize();
    _console.separator(severity);
  }

  public void separator() {
    initialize();
    _console.separator();
  }

  /**
   * Synchronized so concurrent first writes resolve _console only once; the null check makes every
   * later call return immediately.
   */
  private synchronized void initialize(){
    if(_console != null){
      return;
    }
    
    IConsoleService service = ServiceUtil.getService(IConsoleService.class, _context);
    if(service == null){
      Logger.getLogger().warn("Console service is not available: cannot create valid console.");
      _console = EmptyConsole.getInstance();
      return;
    }
    
    _console = service.getConsole(_sName);
  }

}
