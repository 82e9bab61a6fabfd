/*
 * Suite entry: report entry identity plus a text stamp.
 */
package com.ellelia.jtest.tiacmd.dto;

public interface ISuiteData extends IData, IStamp
{
}
