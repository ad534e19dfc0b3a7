/*
 * The calls Unity makes on GalacticChordActivity, through the activity as Android starts it, with
 * the Chord nodes of one process as the network, then the rules they rest on.
 */
package com.valmenix.partyparty;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Looper;
import android.view.InputDevice;
import android.view.MotionEvent;

import com.samsung.android.sdk.groupplay.Sgp;
import com.samsung.android.sdk.pen.Spen;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GalacticChordActivityTest
{
 /**
  * Application context, used for system services and for the package manager shadow that decides
  * which features and packages the device appears to have.
  */
 private Context m_rApp;
 /**
  * Every activity made by start(), whether or not Chord was ever started on it, so tearDown can
  * reach each one.
  */
 private final List<GalacticChordActivity> m_vStarted = new ArrayList<GalacticChordActivity>();

 /**
  * Before each test the device looks fully supported: a Samsung manufacturer, Wi-Fi on, the pen
  * feature present and Group Play installed; tests that need a missing piece undo exactly one of
  * these.
  */
 @Before
 public void setUp()
 {
  m_rApp = RuntimeEnvironment.getApplication();
  ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "samsung");
  // Sgp's static bSgpInit field outlives a test in the same JVM, so it is reset here and each
  // test's activity initializes Group Play from the same state.
  ReflectionHelpers.setStaticField(Sgp.class, "bSgpInit", false);
  wifi().setWifiEnabled(true);
  shadowOf(m_rApp.getPackageManager()).setSystemFeature(Spen.FEATURE_PEN, true);
  // 2005010 is the lowest version code SgpTest shows Sgp.initialize accepting, so the Group Play
  // probe succeeds.
  SgpTest.install(2005010);
 }

 /**
  * Stops every recorded activity, including those whose StartChord was never called or returned
  * false.
  */
 @After
 public void tearDown()
 {
  // Chord nodes of one process share a network: stop them so no test sees another's nodes.
  for(GalacticChordActivity rActivity : m_vStarted)
  {
   rActivity.StopChord();
  }
 }

 private WifiManager wifi()
 {
  return (WifiManager) m_rApp.getSystemService(Context.WIFI_SERVICE);
 }

 /**
  * Runs every task waiting on the main looper, so work the activity or the SDKs posted there is
  * done before a test reads the event queue.
  */
 private static void idle()
 {
  shadowOf(Looper.getMainLooper()).idle();
 }

 private GalacticChordActivity start()
 {
  // setup() takes the activity through create, start and resume, as Android would when launching
  // it.
  GalacticChordActivity rActivity = Robolectric.buildActivity(GalacticChordActivity.class).setup().get();
  // Lets whatever those lifecycle steps posted to the looper run before the test goes on.
  idle();
  m_vStarted.add(rActivity);
  return rActivity;
 }

 /** A started node in the main channel, its start events drained. */
 private GalacticChordActivity node()
 {
  GalacticChordActivity rActivity = start();
  // The order matters: chordLifeCycleQueuesInitializedConnectedClosed shows StartChord returning
  // false before InitializeChord, and sendsAndJoinFailWithoutManagerOrChannel shows
  // JoinMainChannel failing before StartChord.
  rActivity.InitializeChord();
  assertTrue(rActivity.StartChord());
  assertTrue(rActivity.JoinMainChannel());
  // Runs the join callbacks so this node's and any earlier node's map entries and NODEJOINED
  // events exist before the caller looks.
  idle();
  return rActivity;
 }

 /** Each queued event as "name|string 1|string 2|string 3|int". */
 private static List<String> drain(GalacticChordActivity rActivity)
 {
  // Idles first so events still posted to the looper are in the queue before polling starts.
  idle();
  List<String> vEvents = new ArrayList<String>();
  // Each true return moves to the next queued event, which the CurrentTransition getters then
  // read; the loop ends when the queue is empty.
  while(rActivity.ProcessNextStateTransition())
  {
   // The int from CurrentTransitionName is an ordinal of StateTransition.Transition; for example
   // TRANSITION_CM_CONNECTED with three empty strings and int 0 becomes "CM_CONNECTED||||0".
   vEvents.add(StateTransition.Transition.values()[rActivity.CurrentTransitionName()].name().replace("TRANSITION_", "") + "|" + rActivity.CurrentTransitionStringField_1() + "|"
    + rActivity.CurrentTransitionStringField_2() + "|" + rActivity.CurrentTransitionStringField_3() + "|" + rActivity.CurrentTransitionIntField_1());
  }
  return vEvents;
 }

 private static String name(GalacticChordActivity rNode, GalacticChordActivity rOther)
 {
  // rNode's channel map is keyed by the int the listener derives from a node name, so this finds
  // rOther only if GetNodeHashName matches that key and rNode has seen rOther join; otherwise it
  // gives null.
  return rNode.m_mapNodesInChannel.get(rOther.GetNodeHashName());
 }

 @Test
 public void startProbesSdksAndDeletesReceivedSkins() throws Exception
 {
  File rDir = m_rApp.getExternalFilesDir(null);
  File rReceived = new File(rDir, "tex_dress_custom_edited_123.png");
  File rOwn = new File(rDir, "tex_dress_custom_edited.png");
  // Two files are seeded: one named with a hash suffix, like a skin received from another node,
  // and the phone's own edited skin without a suffix.
  assertTrue(rReceived.createNewFile() && rOwn.createNewFile());
  GalacticChordActivity rActivity = start();
  // With setUp's device, all three SDK probes report support.
  assertTrue(rActivity.HasChord() && rActivity.HasPen() && rActivity.HasGroupPlay());
  // Starting the activity removes a suffixed skin but keeps the phone's own edited one.
  assertFalse(rReceived.exists());
  assertTrue(rOwn.exists());
 }

 @Test
 public void unsupportedSdksLeaveTheGameRunningWithoutThem()
 {
  // Once the device is no longer Samsung, every probe fails, yet the activity still finishes
  // starting.
  ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "google");
  GalacticChordActivity rActivity = start();
  assertFalse(rActivity.HasChord() || rActivity.HasPen() || rActivity.HasGroupPlay());
  // The user is told through a toast rather than an exception reaching the test.
  assertNotNull(ShadowToast.getTextOfLatestToast());
  assertFalse(rActivity.m_bGroupPlayInitialized || rActivity.HasGroupPlaySession());
  rActivity.InitializeChord();
  // InitializeChord without Chord support queues no event, so the first poll already finds the
  // queue empty.
  assertFalse(rActivity.ProcessNextStateTransition());
 }

 @Test
 public void chordLifeCycleQueuesInitializedConnectedClosed()
 {
  GalacticChordActivity rActivity = start();
  // StartChord before InitializeChord returns false, and no node hash is assigned, which reads as
  // -1.
  assertFalse(rActivity.StartChord());
  assertEquals(-1, rActivity.GetNodeHashName());
  rActivity.InitializeChord();
  assertTrue(rActivity.StartChord());
  assertNotEquals(-1, rActivity.GetNodeHashName());
  rActivity.StopChord();
  // In order, initialize, start and stop queue CM_INITIALIZED with int -1, CM_CONNECTED with int 0
  // and CM_CLOSED with int -1.
  assertEquals(List.of("CM_INITIALIZED||||-1", "CM_CONNECTED||||0", "CM_CLOSED||||-1"), drain(rActivity));
  assertEquals(-1, rActivity.GetNodeHashName());

  // With Wi-Fi off and no soft AP, initialization still runs, but StartChord has no interface to
  // start on.
  wifi().setWifiEnabled(false);
  rActivity.InitializeChord();
  assertFalse(rActivity.IsWiFiAvailable());
  assertFalse(rActivity.StartChord());
 }

 @Test
 public void managerStopReasonsMapToEvents()
 {
  GalacticChordActivity rActivity = start();
  GalacticChordManagerListener rListener = new GalacticChordManagerListener(rActivity);
  // Five reasons go in but four events come out: 1000 and 1001 become CM_ERROR carrying the
  // reason, 1003 becomes CM_DISCONNECTED, 1002 becomes CM_CLOSED, and 999 queues nothing.
  for(int iReason : new int[] { 1000, 1001, 1003, 1002, 999 })
  {
   rListener.onStopped(iReason);
  }
  assertEquals(List.of("CM_ERROR||||1000", "CM_ERROR||||1001", "CM_DISCONNECTED||||-1", "CM_CLOSED||||-1"), drain(rActivity));
 }

 @Test
 public void softApIsChosenWithGroupPlaySession() throws Exception
 {
  WifiManager rWifi = wifi();
  // Wi-Fi is off, so only the soft AP can give Chord an interface.
  rWifi.setWifiEnabled(false);
  // Wraps the WifiManager's binder service in a proxy that changes only getWifiApEnabledState and
  // forwards every other call to the real service.
  Object rService = ReflectionHelpers.getField(rWifi, "mService");
  Class<?> rType = Class.forName("android.net.wifi.IWifiManager");
  // 13: the soft AP is enabled.
  ReflectionHelpers.setField(rWifi, "mService", Proxy.newProxyInstance(rType.getClassLoader(), new Class<?>[] { rType },
   (rProxy, rMethod, vArgs) -> rMethod.getName().equals("getWifiApEnabledState") ? 13 : rMethod.invoke(rService, vArgs)));
  GalacticChordActivity rActivity = start();
  rActivity.InitializeChord();
  // The soft AP counts as available only together with a Group Play session; here StartChord
  // succeeds without Wi-Fi.
  assertTrue(rActivity.HasGroupPlaySession() && rActivity.IsWiFiAPAvailable() && !rActivity.IsWiFiAvailable());
  assertTrue(rActivity.StartChord());

  // Resetting Sgp and removing Group Play leaves the next activity without a session, while the
  // proxied soft AP stays on.
  ReflectionHelpers.setStaticField(Sgp.class, "bSgpInit", false);
  shadowOf(m_rApp.getPackageManager()).deletePackage("com.samsung.groupcast");
  GalacticChordActivity rNoSession = start();
  rNoSession.InitializeChord();
  // The soft AP alone is not enough: without a session, StartChord fails.
  assertFalse(rNoSession.StartChord());
 }

 @Test
 public void channelJoinsAndLeavesFillTheNodeMap()
 {
  GalacticChordActivity rFirst = node();
  GalacticChordActivity rSecond = node();
  String strFirst = name(rSecond, rFirst);
  String strSecond = name(rFirst, rSecond);
  // The first node's queue starts with its own CM_INITIALIZED and CM_CONNECTED from node(), so
  // index 2 is the second node's join, carrying its name, the channel and its hash.
  assertEquals(List.of("CHAN_NODEJOINED|" + strSecond + "|" + GalacticChordActivity.m_strCHANNEL + "||" + rSecond.GetNodeHashName()), drain(rFirst).subList(2, 3));
  // contains is used because the second node's queue also holds its own start events before the
  // first node's join.
  assertTrue(drain(rSecond).contains("CHAN_NODEJOINED|" + strFirst + "|" + GalacticChordActivity.m_strCHANNEL + "||" + rFirst.GetNodeHashName()));
  rFirst.LeaveMainChannel();
  // Leaving queues a single NODELEFT on the remaining node, carrying the leaver's name and hash.
  assertEquals(List.of("CHAN_NODELEFT|" + strFirst + "|" + GalacticChordActivity.m_strCHANNEL + "||" + rFirst.GetNodeHashName()), drain(rSecond));
  // The leaver's map entry is removed, and with only two nodes the map is then empty.
  assertTrue(rSecond.m_mapNodesInChannel.isEmpty());
  // After leaving, the first node has no channel, so a broadcast send fails.
  assertFalse(rFirst.SendDataToAll("T", new byte[] { 1 }));
 }

 @Test
 public void dataReachesTheOtherNodes()
 {
  GalacticChordActivity rFirst = node();
  GalacticChordActivity rSecond = node();
  // Draining both queues removes start and join events, so the later checks see only data events.
  drain(rFirst);
  drain(rSecond);
  String strEvent = "CHAN_DATARECEIVED|" + name(rSecond, rFirst) + "|" + GalacticChordActivity.m_strCHANNEL + "|SCORE|" + rFirst.GetNodeHashName();
  // SendData addresses the receiver by its node name as the sender's own channel map holds it.
  assertTrue(rFirst.SendData(name(rFirst, rSecond), "SCORE", new byte[] { 7, 8 }));
  idle();
  assertTrue(rSecond.ProcessNextStateTransition());
  // The getter gives the first payload chunk exactly as sent.
  assertArrayEquals(new byte[] { 7, 8 }, rSecond.CurrentTransitionPayload());
  assertTrue(rFirst.SendDataToAll("SCORE", new byte[] { 9 }));
  // The broadcast arrives once at the other node, with the payload type in string 3 and the
  // sender's hash as the int.
  assertEquals(List.of(strEvent), drain(rSecond));
  // The sender receives nothing back from its own broadcast.
  assertTrue(drain(rFirst).isEmpty());
 }

 @Test
 public void sendsAndJoinFailWithoutManagerOrChannel()
 {
  GalacticChordActivity rActivity = start();
  // No manager exists before InitializeChord, so joining fails.
  assertFalse(rActivity.JoinMainChannel());
  rActivity.InitializeChord();
  // After initialize but before StartChord, joining still fails.
  assertFalse(rActivity.JoinMainChannel());
  // Without a joined channel both send methods return false, whatever the node name.
  assertFalse(rActivity.SendData("Node", "T", new byte[1]));
  assertFalse(rActivity.SendDataToAll("T", new byte[1]));
 }

 @Test
 public void customSkinIsStoredUnderTheSenderHash() throws Exception
 {
  GalacticChordActivity rFirst = node();
  GalacticChordActivity rSecond = node();
  drain(rSecond);
  File rSkin = new File(rFirst.getExternalFilesDir(null), "tex_dress_custom_edited.png");
  // The sender's skin is the un-suffixed edited file in its external files dir, written here with
  // three known bytes.
  Files.write(rSkin.toPath(), new byte[] { 1, 2, 3 });
  // A hash that matches no node in the sender's map sends nothing, and the receiver's queue stays
  // empty.
  rFirst.SendCustomSkinToNode(12345);
  assertTrue(drain(rSecond).isEmpty());
  rFirst.SendCustomSkinToNode(rSecond.GetNodeHashName());
  // A received skin is reported as CHAN_DATARECEIVED, with CUSTOM_DRESS in string 3 and the
  // sender's hash as the int.
  assertEquals(List.of("CHAN_DATARECEIVED|" + name(rSecond, rFirst) + "|" + GalacticChordActivity.m_strCHANNEL + "|CUSTOM_DRESS|" + rFirst.GetNodeHashName()), drain(rSecond));
  // The receiver keeps the file under the sender's hash, for example
  // tex_dress_custom_edited_<hash>.png, and the bytes arrive unchanged.
  File rReceived = new File(rSecond.getExternalFilesDir(null), "tex_dress_custom_edited_" + rFirst.GetNodeHashName() + ".png");
  assertArrayEquals(new byte[] { 1, 2, 3 }, Files.readAllBytes(rReceived.toPath()));
 }

 @Test
 public void eventQueueDrainsInOrderThenGivesDefaults()
 {
  GalacticChordActivity rActivity = start();
  rActivity.InitializeChord();
  rActivity.StartChord();
  idle();
  assertTrue(rActivity.ProcessNextStateTransition());
  assertEquals(StateTransition.Transition.TRANSITION_CM_INITIALIZED.ordinal(), rActivity.CurrentTransitionName());
  assertTrue(rActivity.ProcessNextStateTransition());
  assertEquals(StateTransition.Transition.TRANSITION_CM_CONNECTED.ordinal(), rActivity.CurrentTransitionName());
  // Once the queue is empty, polling returns false and resets the current event.
  assertFalse(rActivity.ProcessNextStateTransition());
  // With no current event, the getters give defaults: name and int -1, empty strings and a
  // one-byte payload, so the game can read them without a null check.
  assertEquals(-1, rActivity.CurrentTransitionName());
  assertEquals("", rActivity.CurrentTransitionStringField_1() + rActivity.CurrentTransitionStringField_2() + rActivity.CurrentTransitionStringField_3());
  assertEquals(-1, rActivity.CurrentTransitionIntField_1());
  assertEquals(1, rActivity.CurrentTransitionPayload().length);
 }

 @Test
 public void groupPlaySessionSetsParticipation()
 {
  ActivityController<GalacticChordActivity> rController = Robolectric.buildActivity(GalacticChordActivity.class).setup();
  idle();
  assertTrue(rController.get().m_bGroupPlayInitialized);
  assertTrue(rController.get().HasGroupPlaySession());
  // Clears earlier logs, so index 0 below is the pause's entry.
  ShadowLog.clear();
  // Pausing and resuming logs participation turned off and then on again under the SgpGroupPlay
  // tag, in that order.
  rController.pause();
  rController.resume();
  assertEquals("setParticipantInfo false", ShadowLog.getLogsForTag("SgpGroupPlay").get(0).msg);
  assertEquals("setParticipantInfo true", ShadowLog.getLogsForTag("SgpGroupPlay").get(1).msg);
 }

 @Test
 public void canvasOpensWithPenAndApplyTellsUnity()
 {
  GalacticChordActivity rActivity = start();
  rActivity.OpenSPenCanvas();
  // OpenSPenCanvas starts GalacticSPenActivity for a result.
  Intent rCanvas = shadowOf(rActivity).getNextStartedActivityForResult().intent;
  assertEquals(GalacticSPenActivity.class.getName(), rCanvas.getComponent().getClassName());
  // A cancelled canvas sends no message to Unity.
  shadowOf(rActivity).receiveResult(rCanvas, Activity.RESULT_CANCELED, null);
  assertTrue(ShadowLog.getLogsForTag("Unity").isEmpty());
  // An OK result sends SPenCanvasClosed to the Manager_Game object, which shows up in the Unity
  // log tag.
  shadowOf(rActivity).receiveResult(rCanvas, Activity.RESULT_OK, new Intent());
  assertEquals("UnitySendMessage Manager_Game.SPenCanvasClosed()", ShadowLog.getLogsForTag("Unity").get(0).msg);

  // Without the pen feature, a freshly started activity opens no canvas at all.
  shadowOf(m_rApp.getPackageManager()).setSystemFeature(Spen.FEATURE_PEN, false);
  GalacticChordActivity rNoPen = start();
  // Clears earlier starts, so the null check sees only what rNoPen did.
  shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
  rNoPen.OpenSPenCanvas();
  assertNull(shadowOf(rNoPen).getNextStartedActivity());
 }

 @Test
 public void penTouchesReachUnityAsTouchscreen()
 {
  GalacticChordActivity rActivity = start();
  MotionEvent rTouch = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0);
  rTouch.setSource(InputDevice.SOURCE_STYLUS);
  // After dispatch, the event's source reads as touchscreen, so a stylus touch reaches Unity like
  // a finger.
  rActivity.dispatchTouchEvent(rTouch);
  assertEquals(InputDevice.SOURCE_TOUCHSCREEN, rTouch.getSource());
 }
}
