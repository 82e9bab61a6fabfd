/*
 * Callback notified when a JUnit run starts and when it finishes.
 */
package com.ellelia.xtest.testassist.api.launching;

public interface IJUnitRunListener {

    public void runStarted();

    public void runFinished();
}
