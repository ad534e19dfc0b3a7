/*
 * Stand-in for the Samsung SDK's "unsupported" exception: a message and an error type
 * (0: not a Samsung device, 1: a required package is missing or too old).
 */
package com.samsung.android.sdk;

public class SsdkUnsupportedException extends Exception
{
 private final int m_iType;

 public SsdkUnsupportedException(String strMessage, int iType)
 {
  super(strMessage);
  m_iType = iType;
 }

 public int getType()
 {
  return m_iType;
 }
}
