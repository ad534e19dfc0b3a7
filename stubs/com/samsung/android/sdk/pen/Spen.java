/*
 * Stand-in for the Pen SDK entry class (the Pen SDK is not served by any registry): it supports
 * Samsung devices only, and feature 0 (the pen device) is there when the device declares the
 * system feature FEATURE_PEN.
 */
package com.samsung.android.sdk.pen;

import android.content.Context;

import com.samsung.android.sdk.SsdkInterface;
import com.samsung.android.sdk.SsdkUnsupportedException;
import com.samsung.android.sdk.SsdkVendorCheck;

public class Spen implements SsdkInterface
{
 public static final String FEATURE_PEN = "com.sec.feature.spen_usp";

 private Context m_rContext;

 public void initialize(Context context) throws SsdkUnsupportedException
 {
  if(!SsdkVendorCheck.isSamsungDevice())
  {
   throw new SsdkUnsupportedException("Pen: this device is not a Samsung device.", 0);
  }
  m_rContext = context;
 }

 public boolean isFeatureEnabled(int featureType)
 {
  return featureType == 0 && m_rContext.getPackageManager().hasSystemFeature(FEATURE_PEN);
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
