/*
 * The start: plays the host's and Unity's part under Robolectric. Android starts two
 * GalacticChordActivity instances (two phones on one network), then each gets the calls the game
 * makes, in order, and its events are drained and printed as the game polls them each frame.
 * Run: mvn -q test -Dtest=UnityHostExample -Dsurefire.failIfNoSpecifiedTests=false
 */
package com.valmenix.partyparty;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Looper;

import com.samsung.android.sdk.pen.Spen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class UnityHostExample
{
 @Test
 public void run() throws Exception
 {
  // Robolectric logs go to standard output, interleaved with say lines, so activity logs show up
  // between the calls.
  ShadowLog.stream = System.out;
  Context rApp = RuntimeEnvironment.getApplication();
  // Same device as GalacticChordActivityTest's setUp: Samsung, Wi-Fi on, a pen, and Group Play at
  // the lowest accepted version.
  ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "samsung");
  ((WifiManager) rApp.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);
  shadowOf(rApp.getPackageManager()).setSystemFeature(Spen.FEATURE_PEN, true);
  PackageInfo rGroupPlay = new PackageInfo();
  rGroupPlay.packageName = "com.samsung.groupcast";
  rGroupPlay.versionCode = 2005010;
  shadowOf(rApp.getPackageManager()).installPackage(rGroupPlay);

  // Both phones are built and resumed before either starts Chord.
  GalacticChordActivity[] vPhones = {
   Robolectric.buildActivity(GalacticChordActivity.class).setup().get(),
   Robolectric.buildActivity(GalacticChordActivity.class).setup().get() };
  for(GalacticChordActivity rPhone : vPhones)
  {
   say(rPhone, "HasChord " + rPhone.HasChord() + ", HasPen " + rPhone.HasPen() + ", HasGroupPlay " + rPhone.HasGroupPlay());
   rPhone.InitializeChord();
   // Each phone is probed, initialized and started, and its events are printed in the next frame.
   say(rPhone, "StartChord " + rPhone.StartChord());
   frame(vPhones);
  }
  for(GalacticChordActivity rPhone : vPhones)
  {
   // After the second join, each phone has a NODEJOINED for the other.
   say(rPhone, "JoinMainChannel " + rPhone.JoinMainChannel());
   frame(vPhones);
  }
  for(int iPhone = 0; iPhone < 2; iPhone++)
  {
   GalacticChordActivity rPhone = vPhones[iPhone];
   GalacticChordActivity rOther = vPhones[1 - iPhone];
   // The other phone's name as this phone's channel map holds it, which SendData needs.
   String strOther = rPhone.m_mapNodesInChannel.get(rOther.GetNodeHashName());
   rPhone.SendData(strOther, "CHAT", ("hello " + strOther).getBytes(StandardCharsets.UTF_8));
   rPhone.SendDataToAll("CHAT", "hello everyone".getBytes(StandardCharsets.UTF_8));
   // The file holds text rather than an image; the transfer moves its bytes as they are.
   try(FileOutputStream rOut = new FileOutputStream(rPhone.getExternalFilesDir(null) + "/tex_dress_custom_edited.png"))
   {
    rOut.write(("dress of phone " + iPhone).getBytes(StandardCharsets.UTF_8));
   }
   // The receiver gets a CHAN_DATARECEIVED with the sender's hash, and its one-byte payload prints
   // as a single character.
   rPhone.SendCustomSkinToNode(rOther.GetNodeHashName());
   frame(vPhones);
  }
  for(GalacticChordActivity rPhone : vPhones)
  {
   // Each phone leaves in turn, so the other prints a NODELEFT; then each stops.
   rPhone.LeaveMainChannel();
   frame(vPhones);
  }
  for(GalacticChordActivity rPhone : vPhones)
  {
   rPhone.StopChord();
   frame(vPhones);
  }
  vPhones[0].OpenSPenCanvas();
  // With no started activity, this gives null, and the line then prints null.
  Intent rStarted = shadowOf(vPhones[0]).getNextStartedActivity();
  say(vPhones[0], "OpenSPenCanvas started " + (rStarted == null ? null : rStarted.getComponent().getClassName()));
 }

 /** One game frame on each phone: run the looper, then poll every queued event. */
 private static void frame(GalacticChordActivity[] vPhones)
 {
  // Runs posted work first, so events from both phones are in their queues.
  shadowOf(Looper.getMainLooper()).idle();
  for(GalacticChordActivity rPhone : vPhones)
  {
   // Polls until empty, as the game does each frame.
   while(rPhone.ProcessNextStateTransition())
   {
    say(rPhone, StateTransition.Transition.values()[rPhone.CurrentTransitionName()] + " [" + rPhone.CurrentTransitionStringField_1() + ", " + rPhone.CurrentTransitionStringField_2() + ", "
     + rPhone.CurrentTransitionStringField_3() + "] " + rPhone.CurrentTransitionIntField_1() + " '" + new String(rPhone.CurrentTransitionPayload(), StandardCharsets.UTF_8) + "'");
   }
  }
 }

 private static void say(GalacticChordActivity rPhone, String strLine)
 {
  // The identity hash in hex tells the two phones apart in the output.
  System.out.println("phone " + Integer.toHexString(System.identityHashCode(rPhone)) + ": " + strLine);
 }
}
