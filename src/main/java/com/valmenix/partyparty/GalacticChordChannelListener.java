/*
 * Turns Chord channel callbacks into StateTransition events on the activity's queue. Joins and
 * leaves keep the activity's node map (key: node name hashCode) up to date; received data is queued
 * as it is; a received custom dress file is moved to the external files dir as
 * tex_dress_custom_edited_<node hash>.png so that Unity loads it by the sender's hash.
 */
package com.valmenix.partyparty;

import android.util.Log;

import com.samsung.android.sdk.chord.SchordChannel;

import java.io.File;

public class GalacticChordChannelListener implements SchordChannel.StatusListener
{
 GalacticChordActivity m_rChordActivity;

 public GalacticChordChannelListener(GalacticChordActivity rChordActivity)
 {
  m_rChordActivity = rChordActivity;
 }

 public void onNodeJoined(String fromNode, String fromChannel)
 {
  m_rChordActivity.m_mapNodesInChannel.put(fromNode.hashCode(), fromNode);
  m_rChordActivity.AddStateTransition(StateTransition.Transition.TRANSITION_CHAN_NODEJOINED, fromNode, fromChannel, "", fromNode.hashCode(), new byte[1]);
  Log.d(GalacticChordActivity.m_strTAG, "GalacticChordChannelListener - [onNodeJoined] " + fromNode);
 }

 public void onNodeLeft(String fromNode, String fromChannel)
 {
  m_rChordActivity.m_mapNodesInChannel.remove(fromNode.hashCode());
  m_rChordActivity.AddStateTransition(StateTransition.Transition.TRANSITION_CHAN_NODELEFT, fromNode, fromChannel, "", fromNode.hashCode(), new byte[1]);
  Log.d(GalacticChordActivity.m_strTAG, "GalacticChordChannelListener - [onNodeLeft] " + fromNode);
 }

 public void onDataReceived(String fromNode, String fromChannel, String payloadType, byte[][] payload)
 {
  m_rChordActivity.AddStateTransition(StateTransition.Transition.TRANSITION_CHAN_DATARECEIVED, fromNode, fromChannel, payloadType, fromNode.hashCode(), payload[0]);
 }

 public void onFileReceived(String fromNode, String fromChannel, String fileName, String fileType, String tmpFilePath)
 {
  if(GalacticChordActivity.m_strMESSAGE_TYPE.equals(fileType))
  {
   File rTarget = new File(m_rChordActivity.getExternalFilesDir(null), GalacticChordActivity.m_strFILENAME_EDITED + "_" + fromNode.hashCode() + GalacticChordActivity.m_strEXTENSION);
   rTarget.delete();
   if(new File(tmpFilePath).renameTo(rTarget))
   {
    m_rChordActivity.AddStateTransition(StateTransition.Transition.TRANSITION_CHAN_DATARECEIVED, fromNode, fromChannel, fileType, fromNode.hashCode(), new byte[1]);
   }
   Log.d(GalacticChordActivity.m_strTAG, "GalacticChordChannelListener - [onFileReceived] " + rTarget);
  }
 }
}//GalacticChordChannelListener
