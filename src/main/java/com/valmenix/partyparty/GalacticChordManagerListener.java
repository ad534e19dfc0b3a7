/*
 * Turns Chord manager start and stop callbacks into StateTransition events on the activity's
 * queue. onStarted queues CM_CONNECTED with its reason code, whatever that reason is. onStopped
 * maps 1000 and 1001 to CM_ERROR, carrying the code, 1003 to CM_DISCONNECTED and 1002 to
 * CM_CLOSED. Any other stop reason queues nothing and is only logged.
 */
package com.valmenix.partyparty;

import android.util.Log;

import com.samsung.android.sdk.chord.SchordManager;

public class GalacticChordManagerListener implements SchordManager.StatusListener
{
 GalacticChordActivity m_rChordActivity;

 public GalacticChordManagerListener(GalacticChordActivity rChordActivity)
 {
  m_rChordActivity = rChordActivity;
 }

 public void onStarted(String strName, int iReason)
 {
  String strReason = "";

  if(iReason == 1)
  {
   strReason = "STARTED_BY_RECONNECTION";
  }
  else if(iReason == 0)
  {
   strReason = "STARTED_BY_USER";
  }

  // The reason travels in the int field, so Unity reads it through CurrentTransitionIntField_1.
  m_rChordActivity.AddStateTransition(StateTransition.Transition.TRANSITION_CM_CONNECTED, "", "", "", iReason, new byte[1]);
  Log.d(GalacticChordActivity.m_strTAG, "GalacticChordManagerListener - [onStarted] Chord started! -> " + strName + ": " + strReason);
 }

 public void onStopped(int iReason)
 {
  String strReason = "";

  if(iReason == 1000)
  {
   strReason = "ERROR_START_FAIL";
   m_rChordActivity.AddStateTransition(StateTransition.Transition.TRANSITION_CM_ERROR, "", "", "", iReason, new byte[1]);
  }
  else if(iReason == 1001)
  {
   strReason = "ERROR_UNEXPECTED_STOP";
   m_rChordActivity.AddStateTransition(StateTransition.Transition.TRANSITION_CM_ERROR, "", "", "", iReason, new byte[1]);
  }
  else if(iReason == 1003)
  {
   strReason = "NETWORK_DISCONNECTED";
   m_rChordActivity.AddStateTransition(StateTransition.Transition.TRANSITION_CM_DISCONNECTED, "", "", "", -1, new byte[1]);
  }
  else if(iReason == 1002)
  {
   m_rChordActivity.AddStateTransition(StateTransition.Transition.TRANSITION_CM_CLOSED, "", "", "", -1, new byte[1]);
   strReason = "STOPPED_BY_USER";
  }

  Log.d(GalacticChordActivity.m_strTAG, "GalacticChordManagerListener - [onStopped] Chord started! -> " + strReason);
 }

}//GalacticChordManagerListener
