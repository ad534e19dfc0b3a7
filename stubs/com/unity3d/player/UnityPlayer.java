/*
 * Stand-in for the Unity player view (the Unity engine is not part of this project): an empty
 * FrameLayout, and UnitySendMessage, which logs each message the game would receive (tag "Unity").
 */
package com.unity3d.player;

import android.content.Context;
import android.util.Log;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout
{
 public UnityPlayer(Context rContext)
 {
  super(rContext);
 }

 public static void UnitySendMessage(String strGameObject, String strMethod, String strMessage)
 {
  Log.i("Unity", "UnitySendMessage " + strGameObject + "." + strMethod + "(" + strMessage + ")");
 }
}
