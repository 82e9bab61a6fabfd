package com.ellelia.xtest.communicator.api;

/**
 * Defines the factory for socket connections and servers.
 */
public interface ISocketConnectionFactory extends ICommunicatorFactory {

/*
 * @see com.ellelia.xtest.communicator.api.ICommunicatorFactory#createServer()
 */
public ISocketServer createServer() throws CommunicatorException;

}
