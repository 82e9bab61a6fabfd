package com.ellelia.xtest.common.ui.analyzers;

import com.ellelia.xtest.common.api.console.IConsole;
import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.common.nls.NLS;
import com.ellelia.xtest.common.text.UString;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

/**
 * An utility class that is used to parse messages returned from engine to update the progress of
 * the task accordingly.
 */
public class OutputBasedProgressAdapter {
  
  private final IConsole          _console;
  private final IProgressMonitor  _progressMonitor;

  private final LinkedList<String> _subtasks = new LinkedList<String>();
  /**
   * Once a name is shown it is never treated as a new subtask again, even if it starts again.
   */
  private final Set<String> _consumed = new HashSet<String>();  // subtasks already shown in progress
                  
  /**
   * Highest percentage already reported; progress only moves forward.
   */
  private int         _lastRecorderProgress = 0;
  
  private static final String SETUP_PHASE = "Setup"; //$NON-NLS-1$
  
  public OutputBasedProgressAdapter(IConsole console, IProgressMonitor progressMonitor) {
    _console = console;
    _progressMonitor = progressMonitor;
  }

  public void start(String sTaskName) {
    // Only the subtask list is reset; the consumed set and the last percentage carry over between
    // runs.
    _subtasks.clear();
    // Total is 100 so that each percentage point is one tick.
    _progressMonitor.startTask(sTaskName, 100L);
  }
  
  public void end() {
    _progressMonitor.endTask();
  }
  
  /**
   * Returns a proxy over every interface of the console's class; writes are scanned for progress
   * before being passed through.
   */
  public IConsole prepareConsole() {
    ClassLoader classLoader = _console.getClass().getClassLoader();
    Class<?>[] interfaces = _console.getClass().getInterfaces();
    ConsoleInvocationHandler invocationHandler = new ConsoleInvocationHandler();
    return (IConsole) Proxy.newProxyInstance(classLoader, interfaces, invocationHandler);
  }
  
  private void checkProgressUpdate(String sMessage) {
    checkPercentageUpdate(sMessage);
    checkSubtaskUpdate(sMessage);
  }
  
  @SuppressWarnings("boxing")//It's acceptable to ordinary use of boxing instead of primitives
  private void checkSubtaskUpdate(String sMessage) {
    // A leading "[NN%]" is dropped first, e.g. "[ 40%] > Parse" becomes " > Parse".
    final int percentageIndex = sMessage.indexOf("%]"); //$NON-NLS-1$
    if (percentageIndex > 0) {
      
      // Remove the infomation about percentage progress since it is not a part of the task name
      sMessage = sMessage.substring(percentageIndex + 2);      
    }
    
    boolean bSubtaskStarts = sMessage.startsWith(" > "); // It starts if it starts with " > " //$NON-NLS-1$
    
    boolean bSubtaskEnds = false;
    if (bSubtaskStarts==false)
      bSubtaskEnds = sMessage.startsWith(" < "); // It ends if it starts with " < " //$NON-NLS-1$
    
    if (bSubtaskStarts==false && bSubtaskEnds==false)
      return;  //If it's boolean changes has not been detected for use case to continue the analyzes the sMessage
    
    // Strips the three-character " > " or " < " marker.
    sMessage = sMessage.substring(3);
    
    final String sTaskName = findTaskName(sMessage, bSubtaskStarts);
    if (sTaskName == null)
      return;
    
    // A start counts only for a name neither pending nor already shown. A phase is shown only for
    // the first pending subtask or when it replaces Setup.
    if (bSubtaskStarts && _subtasks.contains(sTaskName)==false && _consumed.contains(sTaskName)==false)
    {
      // This is the beginning of a brand new subtask.
      if (_subtasks.isEmpty())
      {
        // First subtask is coming.
        showPhase(sTaskName);
      }
      else if (SETUP_PHASE.equals(_subtasks.getFirst()))
      {
        // Another subtask is coming. Remove SETUP_PHASE phase.
        _subtasks.removeFirst();
        showPhase(sTaskName);
      }
    
      _subtasks.addLast(sTaskName);
    }
    else if (bSubtaskEnds==true)
    {
      // Ending a previous subtask.
      
      int nIndex = _subtasks.indexOf(sTaskName); 
      // Only ending the head subtask changes the display; ends of other subtasks are ignored and
      // stay in the list.
      if (nIndex==0)
      {
        _subtasks.remove(nIndex);
        
        String sNextTask = null;
        if (_subtasks.isEmpty()==false)
          sNextTask = _subtasks.getFirst();
      
        showPhase(sNextTask);
      }
    }
    
  }
  
  private void showPhase(String sName)
  {
    // A null name clears the detail line when no subtasks remain.
    if (sName == null) {
      _progressMonitor.currentDetail("", true); //$NON-NLS-1$
    }
    else {
      String sMessage = NLS.getFormatted(Messages.OutputBasedProgressAdapter_RunningPhase, sName);
      _progressMonitor.currentDetail(sMessage, true);
      _consumed.add(sName); // if the task is being shown in progress bar, consider it's never going to be started again
    }
  }
  

  /**
   * Returns null for lines that should be ignored, including any that still hold " > " after the
   * marker is removed.
   */
  private static String findTaskName(String sMessage, final boolean bSubtaskStarts)
  {
    String sTaskName = null;
    
    if (bSubtaskStarts) {
      // subtask always begins with " > Task name" where the leading " > " was stripped 
      if (sMessage.contains(" > ")) //$NON-NLS-1$
        return null;  //Ignore the use case when new line contain at least one " > " characters sequence
      
      sTaskName = sMessage.trim();
      
    }
    else
    {
      // subtask ends with ":  00:10.942 time:  00:09.659  100%",
      // or ":    1:02.894 time:  00:16.998   27% >>> Extracting Checkers <<<"
      
      if (sMessage.contains(" > ")) //$NON-NLS-1$
        return null; //Ignore the use case when message contain at least one " > " characters sequence
      
      // aggressive search for SETUP task
      if (sMessage.toLowerCase().startsWith(SETUP_PHASE.toLowerCase()))
        return SETUP_PHASE;
            
      // The time-based form is tried first; the "100%" form is the fallback.
      sTaskName = findTaskByTotalTime(sMessage);
      if (sTaskName==null)
        sTaskName = findTaskBy100PercentDone(sMessage);
    }
    
    return sTaskName;
  }
  
  ////////////////////////////////////////////////////////////////////////////
  
  
  private static String findTaskBy100PercentDone(String sMessage)
  {
    // subtask ends with ":  00:10.942 time:  00:09.659  100%",
    // or ":    1:02.894 time:  00:16.998   27% >>> Extracting Checkers <<<"
    
    if (sMessage.trim().endsWith(": 100%")) //$NON-NLS-1$
    {
      // Uses the untrimmed length, so trailing spaces would cut the name short.
      return sMessage.substring(0, sMessage.length()-6); // remove ": 100%"
    }
    return null;
    
  }
  
  ////////////////////////////////////////////////////////////////////////////
  
  private static String findTaskByTotalTime(String sMessage)
  {
    int nTotalTime = sMessage.indexOf(">>> "); //$NON-NLS-1$
    if (nTotalTime<0)
      return null;
    
    int nTimeIndex = sMessage.indexOf(" time ", nTotalTime); //$NON-NLS-1$
    if (nTimeIndex<0)
      return null;
    
    // Text between ">>> " and " time ", trimmed; e.g. ">>> Parse time 3s" gives "Parse".
    return sMessage.substring(nTotalTime +4 , nTimeIndex).trim();
    
    
  }
  ////////////////////////////////////////////////////////////////////////////

  
  @SuppressWarnings("boxing")//Ordinary use of boxing instead of primitives is acceptable
  private synchronized void checkPercentageUpdate(String sMessage) {

    sMessage=sMessage.trim();
    
    final int endingIndex = sMessage.indexOf("%]"); //$NON-NLS-1$
    // An index of 0 is rejected as well, because a "[" must come before "%]".
    if (endingIndex<=0)
      return; // No such existing characters sequence
    
    final int startingIndex = UString.indexOfPrevious(sMessage, endingIndex, '[');
    if (startingIndex<0)
      return; // No such existing initial characters sequence
    
    final String sRootProgressPart = sMessage.substring(startingIndex+1, endingIndex);
    
    int thisProgress = -1;
    try {
      thisProgress = Integer.parseInt(sRootProgressPart.trim());
    }
    catch (NumberFormatException e) {
      // Not a number; the message is ignored below
    }

    // Zero, negative or unparsable values are ignored.
    if (thisProgress <= 0)
    {
      //Ignore the message due it no such that this message get thisProgress meter with progress percentage
      return;
    }
    
    if (thisProgress<=_lastRecorderProgress)
    {
      // This percentage has been recorded.
      return;
    }
    
    // Collect the number of percentage.
    
    _progressMonitor.ticks(thisProgress-_lastRecorderProgress);
    
    _lastRecorderProgress = thisProgress;
    
   }
  
  ////////////////////////////////////////////////////////////////////////////
  
  public class ConsoleInvocationHandler implements InvocationHandler {

    @SuppressWarnings("unchecked")//There isn't chance to apply Generics for procedure parameter of the abstract Class<?>  
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
      String sMethodName = method.getName();
      // Only write or writeln calls with a String first argument are scanned; every call is still
      // passed to the real console.
      if ("writeln".equals(sMethodName) || "write".equals(sMethodName)) { //$NON-NLS-1$ //$NON-NLS-2$
        Class[] paramTypes = method.getParameterTypes();
        if (paramTypes.length > 0 && paramTypes[0].equals(String.class)) {
          checkProgressUpdate((String)args[0]);
        }
      }
      // Exceptions from the real console come back wrapped by reflection.
      return method.invoke(_console, args);
    }

  }

}
