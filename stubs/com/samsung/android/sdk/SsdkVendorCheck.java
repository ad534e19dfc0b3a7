/*
 * Stand-in for the Samsung SDK's vendor check: a Samsung device is one whose manufacturer is
 * "samsung", in any case.
 */
package com.samsung.android.sdk;

import android.os.Build;

public class SsdkVendorCheck
{
 public static boolean isSamsungDevice()
 {
  return "samsung".equalsIgnoreCase(Build.MANUFACTURER);
 }
}
