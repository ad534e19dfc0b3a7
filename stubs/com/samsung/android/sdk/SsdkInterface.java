/*
 * Stand-in for the Samsung SDK base interface (the Samsung SDK is not served by any registry): the
 * members that the SDK entry classes implement.
 */
package com.samsung.android.sdk;

import android.content.Context;

public interface SsdkInterface
{
 void initialize(Context context) throws SsdkUnsupportedException;

 boolean isFeatureEnabled(int featureType);

 int getVersionCode();

 String getVersionName();
}
