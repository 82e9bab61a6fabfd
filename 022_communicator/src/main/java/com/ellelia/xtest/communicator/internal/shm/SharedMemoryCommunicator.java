package com.ellelia.xtest.communicator.internal.shm;

import com.ellelia.xtest.logging.api.ParasoftLogger;

/**
 * Defines an interface between the Java code and the dll library, using the Java Native Interface.
 * The class' constructors initiate the communication and allocate the necessary memory.
 * 
 */
final class SharedMemoryCommunicator implements ICommunicator {

  static private final ParasoftLogger LOGGER = ParasoftLogger.getLogger(SharedMemoryCommunicator.class);

  /**
   * Passed to the native calls as the timeout value when a caller gives none.
   */
  static private final int NO_TIMEOUT = -1;
  

  private String _inputChannelName = null;
  private String _outputChannelName = null;
  
  /**
   * Builds communication between the client and the server, using channels created by the server.
   * @param sInputChannelName The name of the input channel.
   * @param sOutputChannelName The name of the output channel.
   */
  SharedMemoryCommunicator(final String sInputChannelName, final String sOutputChannelName) {
    // A missing native library is only logged, so the native calls that follow fail with an
    // UnsatisfiedLinkError instead.
    loadLibrary();

    _inputChannelName = sInputChannelName;
    _outputChannelName = sOutputChannelName;

    createClientInputChannel(sInputChannelName);
    createClientOutputChannel(sOutputChannelName);
  }

  /**
   * Builds communication between the client and the server, creating the server channels.
   * @param inputBufferSize The buffer size of the input channel.
   * @param outputBufferSize The buffer size of the output channel.
   * @param sInputChannelName The name of the input channel.
   * @param sOutputChannelName The name of the output channel.
   */
  SharedMemoryCommunicator(final int inputBufferSize, final int outputBufferSize, final String sInputChannelName,
                           final String sOutputChannelName) {
    loadLibrary();

   
    // The native call returns the channel name that is stored, which is not necessarily the
    // requested one.
    _inputChannelName = createServerInputChannel(inputBufferSize, sInputChannelName);
    _outputChannelName = createServerOutputChannel(outputBufferSize, sOutputChannelName);
  }

  public String getInputChannelName() {
    return _inputChannelName;
  }

  public String getOutputChannelName() {
    return _outputChannelName;
  }

  /*
   * @see com.ellelia.xtest.communicator.ICommunicator#waitForMessage()
   */
  public ShmMessage waitForMessage() throws CommunicatorIOException {
    return waitForMessage(NO_TIMEOUT);
  }

  public ShmMessage waitForMessage(final int timeout) throws CommunicatorIOException {
    InternalMessage newMessage = readMessage(_inputChannelName, timeout);

    // Null means no message arrived within the timeout.
    if (newMessage != null) {
      ShmMessage msg = newMessage.getMessage();
      return msg;
    }
    return null;
  }
  
  /*
   * @see com.ellelia.xtest.communicator.ICommunicator#sendMessage(java.lang.Object)
   */
  public boolean sendMessage(final ShmMessage sMessage) throws CommunicatorIOException {
    return sendMessage(sMessage, NO_TIMEOUT);
  }
  
  /*
   * @see com.ellelia.xtest.communicator.ICommunicator#sendMessage(java.lang.Object, int)
   */
  public boolean sendMessage(final ShmMessage msg, final int timeout) throws CommunicatorIOException {
    return sendMessage(_outputChannelName, timeout, new InternalMessage(msg));
  }
  
  /*
   * @see com.ellelia.xtest.communicator.ICommunicator#cleanUp()
   */
  public void cleanUp() {
    // A channel name is null only if construction did not complete, so that channel is not
    // destroyed.
    if (_inputChannelName != null) {
      destroyInputChannel(_inputChannelName);
    }
    if (_outputChannelName != null) {
      destroyOutputChannel(_outputChannelName);
    }
  }
  
  /**
   * Finalization releases the native channels if close was never called. Calling cleanUp twice
   * passes the same names to the native destroy calls again.
   */
  @Override
  public void finalize() throws Throwable {
    try {
      cleanUp();
    } finally {
      super.finalize();
    }
  }

  private static void loadLibrary() {
    try {
      System.loadLibrary("Messaging");
    } catch (UnsatisfiedLinkError ule) {
      LOGGER.fatal(ule);
    }
  }

  /**
   * Gets the size of the buffer allocated for the namedMutexAndFileMapping with a specified name
   * @param channelName Name of the namedMutexAndFileMapping
   * @return The size of the buffer of the namedMutexAndFileMapping allocated by the client
   */
  public native int getChannelBufferSize(String channelName);

  private native void createClientInputChannel(String sChannelName);

  private native void createClientOutputChannel(String channelName);

  private native String createServerInputChannel(int bufferSize, String channelName);

  private native String createServerOutputChannel(int bufferSize, String channelName);

  private native InternalMessage readMessage(String channelName, final int timeout);

  private native boolean sendMessage(String channelName, final int timeout, InternalMessage message);

  private native void destroyInputChannel(String sChannelName);

  private native void destroyOutputChannel(String channelName);

  /**
   * The fields are read and written by the native code, which is why they look unused here.
   */
  @SuppressWarnings("unused")
  private static final class InternalMessage {

    private String _body = null;
    private boolean _isResponse = false;
    private boolean _isLast = false;
    private int _length = 0;
    private int _id = 0;

    public InternalMessage(String body, boolean isLast, int length) {
      _body = body;
      _isLast = isLast;
      _length = length;
      _isResponse = false;
      _id = 0;
    }

    public InternalMessage(ShmMessage message) {
      _body = message.getBody();
      _isLast = message.isLast();
      // The length is counted in String characters, not bytes.
      _length = _body != null ? _body.length() : 0;
    }

    public ShmMessage getMessage() {
      return new ShmMessage (_body, _isLast);
    }

    public String getBody() {
      return _body;
    }

    public boolean isResponse() {
      return _isResponse;
    }

    public boolean isLast() {
      return _isLast;
    }

    public int getLength() {
      return _length;
    }

    public int getID() {
      return _id;
    }
  }

}
