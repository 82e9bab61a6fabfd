/*
 * Reports the number of processors and a textual CPU description.
 */
package com.ellelia.xtest.common.parallel.java;

interface ICPUParser {

    int numProcessors();

    String cpuInfo();

}
