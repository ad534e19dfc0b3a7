/*
 * Stand-in for the Chord SDK: thrown when a node starts on an interface that is not available.
 */
package com.samsung.android.sdk.chord;

public class InvalidInterfaceException extends Exception
{
 public InvalidInterfaceException(String strMessage)
 {
  super(strMessage);
 }
}
