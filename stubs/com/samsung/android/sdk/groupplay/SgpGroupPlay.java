/*
 * Stand-in for the Group Play connection (the Group Play service is not part of this project). A
 * session exists once Sgp has initialized, that is Group Play is installed at a supported version;
 * start() then reports onConnected on the main looper, as the service callback would, and stop()
 * ends the session.
 */
package com.samsung.android.sdk.groupplay;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class SgpGroupPlay
{
 public interface SgpConnectionStatusListener
 {
  void onConnected(SgpGroupPlay groupPlayHandle);

  void onDisconnected();
 }

 private final SgpConnectionStatusListener m_rListener;
 private boolean m_bParticipant = false;
 private boolean m_bStopped = false;

 public SgpGroupPlay(SgpConnectionStatusListener rListener)
 {
  m_rListener = rListener;
 }

 public void start()
 {
  if(Sgp.bSgpInit)
  {
   new Handler(Looper.getMainLooper()).post(() -> m_rListener.onConnected(this));
  }
 }

 public boolean hasSession()
 {
  return Sgp.bSgpInit && !m_bStopped;
 }

 public void stop()
 {
  // Ends this handle's session: it reports no session afterwards, and a connected listener hears
  // onDisconnected.
  if(hasSession())
  {
   m_bStopped = true;
   m_rListener.onDisconnected();
  }
 }

 public void setParticipantInfo(boolean bParticipant)
 {
  m_bParticipant = bParticipant;
  Log.d("SgpGroupPlay", "setParticipantInfo " + m_bParticipant);
 }
}
