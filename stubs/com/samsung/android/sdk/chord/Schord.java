/*
 * Stand-in for the Chord SDK entry class (the Chord SDK is not served by any registry): it supports
 * Samsung devices only.
 */
package com.samsung.android.sdk.chord;

import android.content.Context;

import com.samsung.android.sdk.SsdkInterface;
import com.samsung.android.sdk.SsdkUnsupportedException;
import com.samsung.android.sdk.SsdkVendorCheck;

public class Schord implements SsdkInterface
{
 public void initialize(Context context) throws SsdkUnsupportedException
 {
  if(!SsdkVendorCheck.isSamsungDevice())
  {
   throw new SsdkUnsupportedException("Chord: this device is not a Samsung device.", 0);
  }
 }

 public boolean isFeatureEnabled(int featureType)
 {
  return false;
 }

 public int getVersionCode()
 {
  return 1;
 }

 public String getVersionName()
 {
  return "1.0";
 }
}
