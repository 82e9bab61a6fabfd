package com.ellelia.xtest.common;

public class Semaphore{
    
  /**
  * Creates new semaphore instance, initial state is 0.
  */
  public Semaphore(){
    super();
  }
  
  /**
  * Increases the semaphore state by 1.
  */
  synchronized public void increase(){
    _counter++;
  }
  
  /**
  * Decreases the semaphore state, and if decreased state equals 0, notifies waiting threads.
  */
  synchronized public void decrease(){
    _counter--;
    // Waiters are woken only when the counter reaches exactly 0; going below 0 also ends waiting,
    // since waitFor checks for greater than 0.
    if(_counter == 0){
      notifyAll();
    }
  }
  
  /**
  * Waits until all the counters go down to 0
  */
  synchronized public void waitFor() throws InterruptedException{
    // The loop guards against spurious wakeups; a counter at 0 or below returns immediately.
    while(_counter > 0){
      wait();
    }
  }
  
  private int _counter = 0;
}
