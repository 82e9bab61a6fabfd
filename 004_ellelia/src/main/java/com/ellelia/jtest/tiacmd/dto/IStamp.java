/*
 * Supplies a single text record describing an object's field values.
 */
package com.ellelia.jtest.tiacmd.dto;

public interface IStamp
{
  String getStamp();
}
