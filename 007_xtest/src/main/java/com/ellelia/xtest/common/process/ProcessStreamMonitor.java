package com.ellelia.xtest.common.process;

import com.ellelia.xtest.common.IStringConstants;

import java.util.ArrayList;
import java.util.List;

/**
 * This class monitors a single process stream.<br>
 * The monitor receives all the output received by the stream of the process and
 * may be used to notify the process's registered listeners about the new
 * changes.<br>
 * If content collecting is enabled, it stores the entire output.
 */
class ProcessStreamMonitor implements IParasoftStreamMonitor 
{
  private List<IParasoftStreamListener> _listeners = null;           // the listener list

  private StringBuffer                _sbContent = null;                    // here everything is appended
  
  private boolean _bCollectContents = true;

  private IParasoftStreamPreprocessor _preprocessor = null;

  
  /**
   * CTOR: ProcessStreamMonitor
   */
  ProcessStreamMonitor(final boolean bCollectContents) {    
    _listeners = new ArrayList<IParasoftStreamListener>(); // create the listener list
    _sbContent   = new StringBuffer(); // create the string buffer that holds all the output.
    _bCollectContents = bCollectContents;
  }

  /**
   * Adds the given listener to this stream monitor's list of listeners.
   * @param listener the listener to add.
   */
  @Override
  public void addListener(IParasoftStreamListener listener) 
  {
    // check if the listener wasn't already added:
    if(_listeners.contains(listener))
    {
      Logger.getLogger().warn("Listener already added.");
      return;
    }
    // add the listener:
    _listeners.add(listener);
  }

  /**
   * Removes the given listener from this stream monitor's list of listeners.
   * @param listener the listener to remove.
   */
  @Override
  public void removeListener(IParasoftStreamListener listener) 
  {
    // check if the listener wasn't added:
    if(!_listeners.contains(listener))
    {
      Logger.getLogger().warn("Listener hasn't been added.");
      return;
    }
    // remove the listener:
    _listeners.remove(listener);
  }

  /**
   * Returns the complete listener content as string.
   * @return the complete listener content as string.
   * @see com.ellelia.xtest.common.process.IParasoftStreamMonitor#getContents()
   */
  @Override
  public String getContents() 
  {
    return _sbContent.toString();
  }

  /**
   * Sends the given line to the list of registered listeners.
   * @param sLine - the string object containing the actual output of the stream.
   */
  @Override
  public void setPreprocessor(IParasoftStreamPreprocessor preprocessor)
  {
    _preprocessor = preprocessor;
  }

  /**
   * Passes the line through the preprocessor (if any) and notifies the listeners of the lines it
   * gives.
   */
  void notifyStreamListeners(final String sLine)
  {
    if (_preprocessor == null) {
      appendLine(sLine);
      return;
    }
    appendLines(_preprocessor.preprocess(sLine));
  }

  /**
   * Called when the stream ended: the lines the preprocessor still holds are passed on.
   */
  void endOfStream()
  {
    if (_preprocessor != null) {
      appendLines(_preprocessor.endOfStream());
    }
  }

  private void appendLines(final String[] asLines)
  {
    if (asLines != null) {
      for (String sLine : asLines) {
        appendLine(sLine);
      }
    }
  }

  private void appendLine(final String sLine)
  {
    // append the given line to the buffer holding the content:
    if( _bCollectContents ){
      // Each stored line gets a separator appended, so getContents() ends with a trailing line
      // separator whenever anything was collected.
      _sbContent.append(sLine).append(IStringConstants.LINE_SEPARATOR);
    }
    // get the number of listeners:
    final int size = _listeners.size();
    if (size <= 0) 
    {
      return; // no process output monitors
    }
    // now iterate the monitor list and notify the listeners:
    IParasoftStreamListener listener = null;
    for(int i = 0; i < size; i++)
    {
      listener = _listeners.get(i);
      listener.streamAppended(sLine, this);
    }
  }
}
