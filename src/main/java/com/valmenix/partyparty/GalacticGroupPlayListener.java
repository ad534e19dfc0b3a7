/*
 * When a connection reports a session, marks the activity's group play as ready and announces
 * participation; a disconnect changes nothing.
 */
package com.valmenix.partyparty;

import com.samsung.android.sdk.groupplay.SgpGroupPlay;

public class GalacticGroupPlayListener implements  SgpGroupPlay.SgpConnectionStatusListener 
{
 GalacticChordActivity m_rChordActivity;

 public GalacticGroupPlayListener(GalacticChordActivity rChordActivity)
 {
  m_rChordActivity = rChordActivity;
 }

 @Override
 public void onConnected(SgpGroupPlay groupPlayHandle)
 {
  if(groupPlayHandle.hasSession())
  {
   m_rChordActivity.m_bGroupPlayInitialized = true;
   groupPlayHandle.setParticipantInfo(true);
  }
 }

 @Override
 public void onDisconnected()
 {
 }
}
