/*
 * Launches an external command with Runtime.exec and keeps the caller in a 1 ms polling loop until
 * the process and its output readers are done, a timeout fires, or kill is requested. The
 * constructors fix the argument array: they can prepend a wrapper chosen by regex from the
 * "cpptest.process.prefix" property, and on Windows they re-escape quotes and backslashes.
 * runProcess starts one ProcessOutputReceiver per output stream and a ProcessStatusMonitor thread
 * that waits for the process. The loop ends when the monitor reports exit and both receivers have
 * stopped, and the exit code is copied at that point. The setters must run before runProcess,
 * because their writers and flags are read only when the receivers are built.
 */
package com.ellelia.xtest.cpp.util.process;

import com.ellelia.xtest.cpp.util.Logger;
import com.ellelia.xtest.cpp.util.UArch;
import com.ellelia.xtest.common.UArrays;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;
import java.util.Properties;

/**
 *  Instance runs a process and manages its output.
 */
public class ProcessRunner extends Thread
{
//////////////////////////////////////////////////////////////////////////////
// Instance private fields.

  private String[]                   _asCommandLine  = _EMPTY_CMD_LINE;
  /**
   * Null means the child inherits the current directory of this JVM; the same holds for a null
   * environment.
   */
  private File                       _workingDir     = null;
  private String[]                   _asEnvironment  = null;
   
  private PrintWriter                _stdoutWriter = null;
  private boolean                    _bLogStdoutOnConsole = true;
  private boolean                    _bShowStdoutProgress = true;
  
  private PrintWriter                _stderrWriter = null;
  private boolean                    _bLogStderrOnConsole = true;
  private boolean                    _bShowStderrProgress = true;

  /**
   * Zero or negative disables the timeout check in runProcess; setTimeout takes seconds and stores
   * milliseconds here.
   */
  private int                        _iTimeout       =  0;  // milliseconds
  private long                       _startTime      =  0;
  /**
   * Set only by the timeout check in runProcess, right before it kills the process.
   */
  private boolean                    _bTimeouted     =  false;

  /**
   * Written only by processExited, so a loop that ends through kill or an interrupt can leave it
   * at 0.
   */
  private int                        _exitCode       =  0;
  /**
   * Handshake between kill and the runProcess loop: kill sets it, the loop clears it when it sees
   * it, and kill(true) waits for that clearing.
   */
  private boolean                    _bDoBreak       =  false;
  
  private Process                    _process        =  null;
  private ProcessStatusMonitor       _processStatusMonitor;
  private ProcessOutputReceiver      _errorReceiver;
  private ProcessOutputReceiver      _outputReceiver;
  
//////////////////////////////////////////////////////////////////////////////
// Setup

  public ProcessRunner(List<String> commandLine, String sWorkingDir,
                       String[] asEnvironment, Properties configuration)
  {
    // A null list passes null on, which keeps the empty default command line.
    this(commandLine != null ? commandLine.toArray(new String[commandLine.size()]) : null, sWorkingDir, asEnvironment, configuration);
  }

  public ProcessRunner(String[] asCommandLine, String sWorkingDir,
                       String[] asEnvironment, Properties configuration)
  {
    if (asCommandLine != null)
    {
      // On Windows, when no prefix is added, the caller's array elements are rewritten in place,
      // because patchCommandLine returns the same array.
      _asCommandLine = patchCommandLine(asCommandLine, configuration);
    }
    if (sWorkingDir != null)
    {
      _workingDir = new File(sWorkingDir);
    }
    _asEnvironment = asEnvironment;
  }
  
  public void setStdoutWriter(PrintWriter writer, boolean bLogOnConsole, boolean bShowProgress)
  {
    _stdoutWriter = writer;
    _bLogStdoutOnConsole = bLogOnConsole;
    _bShowStdoutProgress = bShowProgress;
  }
  
  public void setStderrWriter(PrintWriter writer, boolean bLogOnConsole, boolean bShowProgress)
  {
    _stderrWriter = writer;
    _bLogStderrOnConsole = bLogOnConsole;
    _bShowStderrProgress = bShowProgress;
  }
  
  public void setTimeout(int iTimeout)
  {
    // Seconds to milliseconds, e.g. 30 becomes 30000.
    _iTimeout = iTimeout * 1000;
  }


//////////////////////////////////////////////////////////////////////////////
// Commands

  public void runProcess() throws IOException
  {
    _process = Runtime.getRuntime().exec(_asCommandLine, _asEnvironment, _workingDir);
    if (_process != null)
    {
      _errorReceiver = new ProcessOutputReceiver(_process.getErrorStream(), "STDERR", 
          _stderrWriter, _bLogStderrOnConsole, _bShowStderrProgress);
      _errorReceiver.start();
      
      _outputReceiver = new ProcessOutputReceiver(_process.getInputStream(), "STDOUT", 
          _stdoutWriter, _bLogStdoutOnConsole, _bShowStdoutProgress);
      _outputReceiver.start();
      
      // Must be created after exec, since the monitor captures the Process in its constructor; its
      // thread waits for exit and then interrupts this thread object.
      _processStatusMonitor = new ProcessStatusMonitor(this);
      // The timeout is measured from here, after both receivers have started.
      _startTime = System.currentTimeMillis();
      Thread thread = new Thread(_processStatusMonitor);
      thread.start();
      
      _bDoBreak = false;
      boolean bDone = false;
      do
      {
        try
        {
          // The 1 ms sleep is the polling period; an interrupt from the monitor cuts it short and
          // ends the loop.
          Thread.sleep(1);
          if (_iTimeout > 0)
          {
            if (System.currentTimeMillis() - _startTime > _iTimeout)
            {
              _bTimeouted = true;
              // kill sets _bDoBreak, which the finally block below turns into loop exit.
              kill(true);
            }
          }
        }
        catch(InterruptedException ie)
        {
          bDone = true; 
        }
        finally 
        {
          // Runs after every iteration, including an interrupted one, so a finished process still
          // gets its exit code copied.
          if (processExited())
          {
            bDone = true;
          }
          if(_bDoBreak)
          {
            bDone = true;
            // Reset so that a waiting kill(true) returns and a later kill can signal again.
            _bDoBreak = false;
          }
        }
      }
      while(!bDone);
    }
  }

  public boolean isTimeouted()
  {
    return _bTimeouted;
  }
  
//////////////////////////////////////////////////////////////////////////////
// Getters

  public Process getProcess()
  {
    return _process;
  }

  public int getExitCode()
  {
    return _exitCode;
  }

  
  public void kill(boolean bSafelyKill)
  {
    if(_process == null)
    {
      return;
    }

    // The process is destroyed first, then live receivers are interrupted so they stop reading.
    _process.destroy();
    if (_errorReceiver != null && _errorReceiver.isAlive())
    {
      _errorReceiver.interrupt();
    }
    if (_outputReceiver != null && _outputReceiver.isAlive())
    {
      _outputReceiver.interrupt();
    }
    _bDoBreak = true;

    if(bSafelyKill)
    {
      // Polls every 50 ms until the runProcess loop clears _bDoBreak and gives up after 5000 ms,
      // which is about 100 probes at most.
      long lTime = System.currentTimeMillis();

      do
      {
        if (_bDoBreak)
        {
          try
          {
            Thread.sleep(SAFELY_KILL_PROBE_PERIOD);
          }
          catch(InterruptedException ex) {}
        }
        else 
        {
          return;
        }
      }
      while(System.currentTimeMillis() - lTime < SAFELY_KILL_TIMEOUT);
    }
  }

  private boolean processExited()
  {
    if (_processStatusMonitor == null)
    {
      return false;
    }
    // Exit alone is not enough: the loop also waits until both stream receivers have ended.
    if (_processStatusMonitor.isProcessExited())
    {
      // Check if receivers are still active.
      if ((_errorReceiver.isAlive()) || (_outputReceiver.isAlive()))
      {
        return false;
      }
      
      try
      {
        // exitValue throws IllegalThreadStateException while the process is still running; that
        // case returns false and the next poll retries.
        _exitCode = _processStatusMonitor.getProcessExitValue();

        return true;
      }
      catch(IllegalThreadStateException exc)
      {
      }
    }
    
    return false;
  }

//////////////////////////////////////////////////////////////////////////////
// Utilities

  private static String[] patchCommandLine(String[] commandLine, Properties properties)
  {
    // prefix command line if specified in property.
    commandLine = prefixCommandLine(commandLine, properties);
    // On other systems the command line is returned with only the prefix applied.
    if (!UArch.isWindowsOS())
    {
      return commandLine;
    }
    // Only arguments with a double quote or two backslashes in a row are changed. Deep processing
    // applies when an argument already holds a backslash-quote pair, or holds a space or tab and
    // ends in two backslashes. It doubles each backslash run that stands before a quote or at the
    // end, turns every quote into backslash-quote and wraps the result in quotes. Example: a\"b
    // becomes a\\"b, then a\\\"b, then "a\\\"b". Without deep processing, a"b just becomes a\"b.
    for (int k = 0; k < commandLine.length; k++)
    {
      String command = commandLine[k];
      if (command.indexOf(_QUOTE_CHAR) >= 0 || command.contains(_DOUBLE_BSLASH))
      {
        boolean deepProcessing = command.contains(_MASKED_QUOTE);
        deepProcessing = deepProcessing ? true : 
          (command.indexOf(_SPACE_CHAR) > -1 || command.indexOf(_TAB_CHAR) > -1) && command.endsWith(_DOUBLE_BSLASH);
        if (deepProcessing)
        {
          char[] param = command.toCharArray();
          StringBuilder patched = new StringBuilder(param.length * 2);
          int slashesInRow = 0;
          for (char c : param)
          {
            if (c == _QUOTE_CHAR)
            {
              // Appends slashesInRow extra backslashes, doubling the run; the post-decrement
              // leaves the counter at -1, and the next check resets it to 0 because c is a quote.
              while (slashesInRow-- != 0)
              {
                patched.append(_BSLASH_CHAR);
              }
            }
            if (c != _BSLASH_CHAR)
            {
              slashesInRow = 0;
            }
            else
            {
              slashesInRow++;
            }
            patched.append(c);
          }
          // A trailing run is doubled too, e.g. C:\my dir\\ ends in four backslashes before the
          // closing quote is added.
          while (slashesInRow-- != 0)
          {
            patched.append(_BSLASH_CHAR);
          }
          command = patched.toString();
        }
        // now mask all possible '"' characters;
        if (command.indexOf(_QUOTE_CHAR) > -1)
        {
          command = command.replace(_QUOTE, _MASKED_QUOTE);
        }
        if (deepProcessing)
        {
          command = _QUOTE + command + _QUOTE;
        }
        commandLine[k] = command;
      }
    }
    return commandLine;
  }

  /**
   * Returns a new array with the matching prefix as element 0 and the original arguments shifted
   * by one, leaving the input array untouched.
   */
  private static String[] prefixCommandLine(String[] commandLine, Properties properties)
  {
    if (UArrays.isEmpty(commandLine))
    {
      return commandLine;
    }
    String sPrefix = getPrefixForCommand(commandLine[0], properties);
    if (sPrefix == null)
    {
      return commandLine;
    }
    String[] newCommandLine = new String[commandLine.length + 1];
    newCommandLine[0] = sPrefix;
    for (int i = 0; i < commandLine.length; i++)
    {
      newCommandLine[i + 1] = commandLine[i];
    }
    return newCommandLine;
  }

  /**
   * The property holds "regex:prefix" entries separated by semicolons, and the first entry whose
   * regex matches the whole command wins. An entry that splits into more or fewer than two parts
   * on ':' is skipped, for example one with a second colon. Example: gcc.*:wrap with command gcc-9
   * returns wrap.
   */
  private static String getPrefixForCommand(String sCommand, Properties properties)
  {
    if (properties == null)
    {
      return null;
    }
    final String sCpptestProcessPrefixProperty = properties.getProperty("cpptest.process.prefix");
    if (sCpptestProcessPrefixProperty != null)
    {
      final String[] asCpptestProcessPrefixes = sCpptestProcessPrefixProperty.split(";");
      if (asCpptestProcessPrefixes != null)
      {
        for (int i = 0; i < asCpptestProcessPrefixes.length; i++)
        {
          final String[] asCpptestProcessPrefixData = asCpptestProcessPrefixes[i].split(":");
          if ((asCpptestProcessPrefixData != null) && (asCpptestProcessPrefixData.length == 2))
          {
            if (sCommand.matches(asCpptestProcessPrefixData[0]))
            {
              Logger.getLogger().debug("Prefixing: " + sCommand + " with: " + asCpptestProcessPrefixData[1]);
              return asCpptestProcessPrefixData[1];
            }
          }
        }
      }
    }
    return null;
  }

//////////////////////////////////////////////////////////////////////////////
// Class private fields.

  private static final String[] _EMPTY_CMD_LINE = new String[0];
  /**
   * Probe period and upper bound of the wait in kill(true).
   */
  private static final int SAFELY_KILL_PROBE_PERIOD = 50;  // =0.05 seconds.
  private static final int SAFELY_KILL_TIMEOUT      = 5000; // =5 seconds
  
  private static final String _QUOTE = "\"";
  private static final String _MASKED_QUOTE = "\\\"";
  private static final String _DOUBLE_BSLASH = "\\\\";
  private static final char _QUOTE_CHAR = '"';
  private static final char _BSLASH_CHAR = '\\';
  private static final char _SPACE_CHAR = ' ';
  private static final char _TAB_CHAR = '\t';
}
