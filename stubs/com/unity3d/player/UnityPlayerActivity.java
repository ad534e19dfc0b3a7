/*
 * Stand-in for the Unity player's activity (the Unity engine is not part of this project): it only
 * creates the UnityPlayer view and shows it, so that the game's Android side can run without Unity.
 */
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerActivity extends Activity
{
 protected UnityPlayer mUnityPlayer;

 @Override
 protected void onCreate(Bundle savedInstanceState)
 {
  super.onCreate(savedInstanceState);
  mUnityPlayer = new UnityPlayer(this);
  setContentView(mUnityPlayer);
 }
}
