/*
 * Sgp.initialize accepts only a Samsung device, a non-null application context and Group
 * Play installed at version code 2005010 or later.
 */
package com.valmenix.partyparty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;

import com.samsung.android.sdk.SsdkUnsupportedException;
import com.samsung.android.sdk.groupplay.Sgp;
import com.samsung.android.sdk.groupplay.SgpGroupPlay;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SgpTest
{
 /** Installs Group Play (com.samsung.groupcast) at the given version code. */
 static void install(int iVersionCode)
 {
  // Registers a package entry with the given version code in the shadow package manager, where
  // Sgp's version check finds it.
  PackageInfo rGroupPlay = new PackageInfo();
  rGroupPlay.packageName = "com.samsung.groupcast";
  rGroupPlay.versionCode = iVersionCode;
  shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(rGroupPlay);
 }

 @Test
 public void initializeAcceptsOnlySupportedSetups() throws Exception
 {
  Context rApp = RuntimeEnvironment.getApplication();
  // Clears Sgp's static bSgpInit field, so initialize runs every check again.
  ReflectionHelpers.setStaticField(Sgp.class, "bSgpInit", false);
  ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "google");
  // A non-Samsung manufacturer fails first, with type 0.
  assertEquals(0, assertThrows(SsdkUnsupportedException.class, () -> new Sgp().initialize(rApp)).getType());

  // "Samsung" with a capital gets past the manufacturer check, and setUp elsewhere uses lowercase,
  // so the check accepts either case.
  ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "Samsung");
  assertThrows(IllegalArgumentException.class, () -> new Sgp().initialize(null));
  Activity rActivity = Robolectric.buildActivity(Activity.class).get();
  // A null context and an Activity context are both refused with IllegalArgumentException, before
  // the package check.
  assertThrows(IllegalArgumentException.class, () -> new Sgp().initialize(rActivity));
  assertEquals("Group play is not installed.", assertThrows(SsdkUnsupportedException.class, () -> new Sgp().initialize(rApp)).getMessage());

  install(2005009);
  // One below the minimum, version 2005009, is refused with type 1.
  SsdkUnsupportedException rOld = assertThrows(SsdkUnsupportedException.class, () -> new Sgp().initialize(rApp));
  assertEquals("Group play version is not compatible.", rOld.getMessage());
  assertEquals(1, rOld.getType());
  // After a failed initialize, a new SgpGroupPlay reports no session.
  assertTrue(!new SgpGroupPlay(null).hasSession());

  install(2005010);
  new Sgp().initialize(rApp);
  // After success, a new SgpGroupPlay reports a session, so the session state follows Sgp's
  // initialization rather than the instance.
  assertTrue(new SgpGroupPlay(null).hasSession());
 }
}
