/*
 * Shared handling of the Samsung SDKs' "unsupported" exceptions: the user is told which SDK part is
 * unsupported, and the caller goes on without it.
 */
package com.valmenix.partyparty.tools;

import android.app.Activity;
import android.util.Log;
import android.widget.Toast;

import com.samsung.android.sdk.SsdkUnsupportedException;

public class GalacticSPenUtils
{
 public static void processUnsupportedException(Activity rActivity, SsdkUnsupportedException e)
 {
  Log.w("GalacticSPenUtils", "Unsupported SDK (type " + e.getType() + "): " + e.getMessage());
  Toast.makeText(rActivity, e.getMessage(), Toast.LENGTH_SHORT).show();
 }
}
