/*
 * A Unity activity that connects the game to the Chord networking, pen and group-session SDKs.
 * onCreate probes each SDK and records availability flags; a successful Chord initialize also
 * creates the transition queue and node map. Unity then calls InitializeChord, StartChord,
 * JoinMainChannel and the send methods in that order. The manager, channel and group-play
 * listeners push StateTransition events through AddStateTransition onto a concurrent queue. Unity
 * drains that queue by calling ProcessNextStateTransition and then reading the current event's
 * fields one at a time through the CurrentTransition getters.
 */
package com.valmenix.partyparty;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.widget.Toast;

import com.samsung.android.sdk.SsdkUnsupportedException;
import com.samsung.android.sdk.chord.InvalidInterfaceException;
import com.samsung.android.sdk.chord.Schord;
import com.samsung.android.sdk.chord.SchordChannel;
import com.samsung.android.sdk.chord.SchordManager;
import com.samsung.android.sdk.groupplay.Sgp;
import com.samsung.android.sdk.groupplay.SgpGroupPlay;
import com.samsung.android.sdk.pen.Spen;
import com.valmenix.partyparty.StateTransition.Transition;
import com.valmenix.partyparty.tools.GalacticSPenUtils;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

public class GalacticChordActivity extends UnityPlayerActivity
{
 public static final String m_strTAG = "GalacticChordActivity";

 //Other
 public static final String m_strCLASS = "GalacticChordActivity";
 public static final int m_iOPEN_SPEN_CANVAS_CODE = 200;
 public static final int m_iLOAD_IMAGE_CODE = 100;
 public static final String m_strBUNDLE_NAME = "PartyParty";
 public static final String m_strPACKAGE_NAME = "com.valmenix.partyparty";
 public static final String m_strEXTENSION = ".png";
 public static final String m_strCHANNEL = "com.valmenix.galacticparty.mainchannel";
 public static final String m_strMESSAGE_TYPE = "CUSTOM_DRESS";
 /**
  * 60 * 60 * 1000 = 3,600,000 ms, so a file transfer may take up to one hour.
  */
 public static final int m_iSHARE_FILE_TIMEOUT_MILISECONDS = 60 * 60 * 1000;
 public static final String m_strFILENAME = "tex_dress_custom";
 public static final String m_strFILENAME_EDITED = "tex_dress_custom_edited";
 public static final String m_strFILENAME_SAVED = "partyparty_dress_";
 public static final String m_strFILENAME_EXAMPLE = "tex_dress_template_";
 public static final String m_strTEMP_FILENAME = "temp_background" + m_strEXTENSION;
 

 /**
  * Keyed by the int node hash that Unity passes to SendCustomSkinToNode. It is created only when
  * Chord initializes in onCreate, so it stays null otherwise.
  */
 public ConcurrentHashMap<Integer, String> m_mapNodesInChannel;

 //Chord,
 private SchordManager m_rChord;
 private GalacticChordManagerListener m_rChordManagerListener;
 private GalacticChordChannelListener m_rChordChannelListener;
 public SchordChannel m_rChordChannel;

 //GroupPlay
 private SgpGroupPlay m_rGroupPlay;
 /**
  * Set to true by GalacticGroupPlayListener.onConnected when a session exists; onResume and
  * onPause update participant state only while it is true.
  */
 public boolean m_bGroupPlayInitialized;
 
 /**
  * Null unless Chord initialized in onCreate. AddStateTransition drops events while it is null, so
  * Unity then sees no transitions at all.
  */
 private ConcurrentLinkedQueue<StateTransition> m_qTransitionsQueue;
 /**
  * Holds the event polled most recently; every CurrentTransition getter reads it until the next
  * poll replaces it.
  */
 private StateTransition m_rCurrentStateTransition;
 
 //SDKs availables
 private boolean m_bHasChord;
 private boolean m_bHasGroupPlay;
 private boolean m_bHasPen;  
 

 public GalacticChordActivity()
 {
  m_mapNodesInChannel = null;
  
  //Chord
  m_rChord = null;
  m_rChordManagerListener = null;
  m_rChordChannelListener = null;
  m_rChordChannel = null;
  
  //GroupPlay
  m_rGroupPlay = null;
  m_bGroupPlayInitialized = false;
    
  m_qTransitionsQueue = null;
  m_rCurrentStateTransition = null;
  
  //SDKs availables
  m_bHasChord = false;
  m_bHasGroupPlay = false;
  m_bHasPen = false;  
 }

 @Override
 protected void onCreate(Bundle savedInstanceState)
 {    
  super.onCreate(savedInstanceState);
  
  Log.d(m_strTAG, "GalacticChordActivity - [onCreate] Activity created!");
  
  //Cleanup
  CleanAllCustomSkins();
  
  Schord rChordLib = new Schord();
  try
  {
   rChordLib.initialize(this);
   m_bHasChord = true; 
   
   // The queue and the map exist only on this success path, which makes Chord support a
   // precondition for all event delivery.
   m_qTransitionsQueue = new ConcurrentLinkedQueue<StateTransition>();   
   m_mapNodesInChannel = new ConcurrentHashMap<Integer, String>();
  }
  catch(SsdkUnsupportedException e)
  {
   m_bHasChord = false;
   GalacticSPenUtils.processUnsupportedException(this, e);
  }

  Spen rPenLib = new Spen();
  try
  {
   rPenLib.initialize(this);
   //Pen device feature
   m_bHasPen = rPenLib.isFeatureEnabled(0);
  }
  catch(SsdkUnsupportedException e)
                {
   m_bHasPen = false;
   GalacticSPenUtils.processUnsupportedException(this, e);
  }
  catch(Exception e)
  {
      Toast.makeText(this, "Cannot initialize Spen.", Toast.LENGTH_SHORT).show();
      e.printStackTrace();
                    
      m_bHasPen = false;
                }

  Sgp rGroupPlayLib = new Sgp();
  try
  {      
   // Sgp.initialize throws for an Activity context, so the application context is passed here.
   rGroupPlayLib.initialize(this.getApplicationContext());
   m_bHasGroupPlay = true;
   
   // The listener keeps a reference to this activity so that it can set m_bGroupPlayInitialized
   // once a session connects.
   m_rGroupPlay = new SgpGroupPlay(new GalacticGroupPlayListener(this));
   m_rGroupPlay.start();
  }
  catch(SsdkUnsupportedException e)
  {
   m_bHasGroupPlay = false;
   GalacticSPenUtils.processUnsupportedException(this, e);
  } 
 }

 @Override
 protected void onResume() 
 {
  super.onResume();
      
  // All three checks are needed: m_rGroupPlay is null when group play is unsupported, and the
  // participant update applies only to a connected session.
  if( m_rGroupPlay != null && 
                m_bGroupPlayInitialized == true &&
                m_rGroupPlay.hasSession() )
  {
   m_rGroupPlay.setParticipantInfo(true);
  }
 }

 @Override
 protected void onPause()
 {
  super.onPause();

  Log.d(m_strTAG, "GalacticChordActivity - [onPause] " + m_rGroupPlay);

  if( m_rGroupPlay != null && 
                m_bGroupPlayInitialized == true &&
                m_rGroupPlay.hasSession() )
  {
   m_rGroupPlay.setParticipantInfo(false);
  }
 }
 
 @Override
 protected void onDestroy()
 {
  // The Chord manager and the group play session are released with the activity, whether or not
  // Unity called StopChord first.
  StopChord();

  if(m_rGroupPlay != null)
  {
   m_rGroupPlay.stop();
  }

  super.onDestroy();
 }
 
 @Override
 public boolean dispatchTouchEvent(MotionEvent ev)
 {
  //NEEDED so S-Pen touches are detected by Unity
  ev.setSource(InputDevice.SOURCE_TOUCHSCREEN);

  //Continue with regular processing
  return super.dispatchTouchEvent(ev);
 }
 
 @Override
 public void onActivityResult(int iRequestCode, int iResultCode, Intent rData)
 {
                super.onActivityResult(iRequestCode, iResultCode, rData);

  // Only the pen canvas request is handled; on RESULT_OK, Unity's "Manager_Game" object is told
  // that the canvas closed, and any other result is ignored.
  if(iRequestCode == m_iOPEN_SPEN_CANVAS_CODE)
  {
   switch(iResultCode)
   {
    case RESULT_OK:
     UnityPlayer.UnitySendMessage("Manager_Game", "SPenCanvasClosed", "");
    break;

    //User cancelled
    case RESULT_CANCELED:
    default:
    break;
   }
  }
 }
 
 //Called from Unity
 public void InitializeChord()
 {
  //Chord stuff
  m_rChord = new SchordManager(this);
  m_rChord.setLooper(getMainLooper());
  m_rChord.setTempDirectory(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Chord");
  
  m_rChordManagerListener = new GalacticChordManagerListener(this);
                
                //Init succeeded
  m_rChordChannelListener = new GalacticChordChannelListener(this);
  // The event is queued only if Chord initialized in onCreate; the empty strings, -1 and one-byte
  // payload are the same placeholders StateTransition uses as defaults.
  this.AddStateTransition(Transition.TRANSITION_CM_INITIALIZED, "", "", "", -1, new byte[1]);
  Log.d(m_strTAG, "GalacticChordActivity - [InitializeChord] Chord initialized!");
 }

 //Called from Unity
 public boolean StartChord()
 {
  // Example: with a group session and a soft AP interface available, Chord starts on type 2;
  // otherwise it starts on type 0. A true result only means that start did not throw, and the
  // connection outcome arrives later as a queued transition from GalacticChordManagerListener. If
  // InitializeChord has not run, the generic catch turns the failure into false.
  boolean bRVal = false;

  try
  {
   //Wi-Fi interface
   int iInterfaceType = 0; 
   if( HasGroupPlaySession() &&
                       IsWiFiAPAvailable() )
   {
    //Wi-Fi soft AP interface
    iInterfaceType = 2;
   }
   m_rChord.start(iInterfaceType, m_rChordManagerListener);
   Log.d(m_strTAG, "GalacticChordActivity - [StartChord] Chord started on interfaceType = INTERFACE_TYPE_WIFI");

   //Start succeeded
   bRVal = true;
  }
  catch(IllegalArgumentException e)
  {
   Log.d(m_strTAG, "GalacticChordActivity - [StartChord] Fail to start -" + e.getMessage());
  }
  catch(InvalidInterfaceException e)
  {
   Log.d(m_strTAG, "GalacticChordActivity - [StartChord] There is no such a connection");
   bRVal = false;
  }
  catch(Exception e)
  {
   Log.d(m_strTAG, "GalacticChordActivity - [StartChord] Fail to start -" + e.getMessage());
   bRVal = false;
  }

  return bRVal;
 }

 //Called from Unity
 public void StopChord()
 {
  // The manager is stopped, then closed, then cleared, so later calls to JoinMainChannel, SendData
  // and GetNodeHashName see no manager and return their failure values.
  if(m_rChord != null)
  {
   m_rChord.stop();
   m_rChord.close();
   m_rChord = null;
  }
 }

 //Called from Unity
 public boolean JoinMainChannel()
 {
  boolean bRVal = false;

  if(m_rChord != null)
  {
   // joinChannel returns null on failure, and that null also keeps the send methods from running.
   m_rChordChannel = m_rChord.joinChannel(m_strCHANNEL, m_rChordChannelListener);

   if(m_rChordChannel != null)
   {
    //Join succeeded
    bRVal = true;
   }
   else
   {
    //Join failed
    bRVal = false;
   }
  }

  return bRVal;
 }

 //Called from Unity
 public void LeaveMainChannel()
 {
  if( (m_rChord != null) &&
      (m_rChordChannel != null) )
  {
   m_rChord.leaveChannel(m_strCHANNEL);
   // The channel is cleared so that SendData and SendDataToAll return false until the channel is
   // joined again.
   m_rChordChannel = null;
  }
 }

 //Called from Unity
 public boolean SendData(String strToNode, String strPayloadType, byte[] vPayload)
 {
  boolean bRVal = false;

  if( (m_rChord != null) &&
      (m_rChordChannel != null) )
  {
   // The payload is wrapped as a one-element array of chunks, and the placeholder inner byte[1] is
   // replaced. A 10-byte payload is sent as { payload }. A true result means the send was
   // requested, not that it was delivered.
   byte  vRealPayload[][] = new byte[1][1];
   vRealPayload[0] = vPayload;

   m_rChordChannel.sendData(strToNode, strPayloadType, vRealPayload);

   bRVal = true;
  }

  return bRVal;
 }

 //Called from Unity
 public boolean SendDataToAll(String strPayloadType, byte[] vPayload)
 {
  boolean bRVal = false;

  if( (m_rChord != null) &&
      (m_rChordChannel != null) )
  {
   byte vRealPayload[][] = new byte[1][1];
   vRealPayload[0] = vPayload;

   m_rChordChannel.sendDataToAll(strPayloadType, vRealPayload);

   bRVal = true;
  }

  return bRVal;
 }

 //Called from Unity
 public int GetNodeHashName()
 {
  int iRVal = -1;

  if(m_rChord != null)
  {
   // Returns the String hashCode of this node's Chord name, or -1 when no manager exists.
   iRVal = m_rChord.getName().hashCode();
  }

  return iRVal;
 }

 //Called from Unity
 public void SendCustomSkinToNode(int iNodeHashName)
 {
  if(m_mapNodesInChannel != null)
  {
   // The int key is autoboxed for the lookup; an unknown hash gives null, and nothing is sent.
   String strNode = m_mapNodesInChannel.get(iNodeHashName);
   if(strNode != null)
   {
    try
    {
     // Sends the edited skin, for example <external files dir>/tex_dress_custom_edited.png, under
     // the CUSTOM_DRESS message type.
     String strFilePath = getExternalFilesDir(null) + "/" + m_strFILENAME_EDITED + m_strEXTENSION;
     m_rChordChannel.sendFile(strNode, m_strMESSAGE_TYPE, strFilePath, m_iSHARE_FILE_TIMEOUT_MILISECONDS);
    }
    catch (FileNotFoundException e)
    {
     e.printStackTrace();
    }
   }
  }
 }
 
 private void CleanAllCustomSkins()
 {
  File dir = getExternalFilesDir(null);
  File[] vFiles = dir.listFiles(new FilenameFilter()
  {
   public boolean accept(File dir,
                         String filename)
   {
    // The match requires "tex_dress_custom_edited_" with a trailing underscore, so suffixed copies
    // are deleted while tex_dress_custom_edited.png itself is kept.
    return filename.contains(m_strFILENAME_EDITED + "_");
   }
  });
  
  for(int iFile = 0; iFile < vFiles.length; iFile++)
  {
   vFiles[iFile].delete();   
  }
 }
 
 private boolean IsInterfaceAvailable(int iInterfaceType)
 {
  boolean bRVal = false;

  if( m_rChord != null )
  {
   // The result is true once the requested type appears in the available list; with no manager, it
   // is false.
   List<Integer> vInterfaces = m_rChord.getAvailableInterfaceTypes();

   for(int iInterface = 0;
       iInterface < vInterfaces.size() && bRVal == false;
       iInterface++)
   {
    if(vInterfaces.contains(iInterfaceType))
    {
     bRVal = true;
    }
   }
  }

  return bRVal;
 }

 public boolean IsWiFiAvailable()
 {
  //Wi-Fi interface
  return IsInterfaceAvailable(0);
 }

 public boolean IsWiFiAPAvailable()
 {
  //Wi-Fi soft AP interface
  return IsInterfaceAvailable(2);
 }
 
 public boolean HasGroupPlaySession()
 {
  boolean bRVal = false;
  
  if( m_rGroupPlay != null && 
                m_rGroupPlay.hasSession() )   
  {
   bRVal = true;
  }
  
  return bRVal;
 }
 
 /**
  * Listener callbacks may call this from other threads, so the queue is a ConcurrentLinkedQueue.
  * Events are silently dropped while the queue is null.
  */
 public void AddStateTransition(Transition eTransitionName, String strStringField_1, 
                                String strStringField_2, String strStringField_3, int iIntField_1, byte[] vPayload)
 {
  if(m_qTransitionsQueue != null)
  {
   m_qTransitionsQueue.add(new StateTransition(eTransitionName, strStringField_1, strStringField_2, strStringField_3, iIntField_1, vPayload));
  }
 }
 
 //Called from Unity
 public boolean ProcessNextStateTransition()
 {
  boolean bRVal = false;
  
  // When the queue is empty, the current event is cleared so that the getters return their
  // defaults: -1, "", and a one-byte array.
  if(m_qTransitionsQueue != null &&
     m_qTransitionsQueue.size() > 0)
  {
   m_rCurrentStateTransition = m_qTransitionsQueue.poll();
   if(m_rCurrentStateTransition != null)
   {
    bRVal = true;
   }
  }
  else
  {
   m_rCurrentStateTransition = null;
  }
  
  return bRVal;
 }
 
 //Called from Unity
 public int CurrentTransitionName()
 {
  int iRVal = -1;
  
  if(m_rCurrentStateTransition != null)
  {
   // Unity receives the enum ordinal, so reordering Transition changes what every value means;
   // TRANSITION_CM_INITIALIZED, for example, is 10.
   iRVal = m_rCurrentStateTransition.m_eTransitionName.ordinal();
  }
  
  return iRVal;
 }
 
 //Called from Unity
 public String CurrentTransitionStringField_1()
 {
  String strRVal = "";
  
  if(m_rCurrentStateTransition != null)
  {
   strRVal = m_rCurrentStateTransition.m_strStringField_1;
  }
  
  return strRVal;
 }

 //Called from Unity
 public String CurrentTransitionStringField_2()
 {
  String strRVal = "";
  
  if(m_rCurrentStateTransition != null)
  {
   strRVal = m_rCurrentStateTransition.m_strStringField_2;
  }
  
  return strRVal;
 }

 //Called from Unity
 public String CurrentTransitionStringField_3()
 {
  String strRVal = "";
  
  if(m_rCurrentStateTransition != null)
  {
   strRVal = m_rCurrentStateTransition.m_strStringField_3;
  }
  
  return strRVal;
 }

 //Called from Unity
 public int CurrentTransitionIntField_1()
 {
  int iRVal = -1;
  
  if(m_rCurrentStateTransition != null)
  {
   iRVal = m_rCurrentStateTransition.m_iIntField_1;
  }
  
  return iRVal;
 }

 //Called from Unity
 public byte[] CurrentTransitionPayload()
 {
  // Returned as a one-byte array when no event is current; otherwise the stored array reference is
  // returned.
  byte vRVal[] = new byte[1]; 
  
  if(m_rCurrentStateTransition != null)
  {
   vRVal = m_rCurrentStateTransition.m_vPayload;
  }
  
  return vRVal;
 }
 
 //Called from Unity
 public void OpenSPenCanvas()
 {
  // The canvas opens only when the pen is supported; its result returns through onActivityResult
  // with request code 200.
  if(m_bHasPen)
  {
      Log.v(m_strTAG, "GalacticChordActivity [OpenSPenCanvas]");

   Intent rCanvasIntent = new Intent(this, GalacticSPenActivity.class);
   startActivityForResult(rCanvasIntent, m_iOPEN_SPEN_CANVAS_CODE);
  } 
 }
 
 //Called from Unity
 public boolean HasChord()
 {
  return m_bHasChord;
 }
 
 //Called from Unity
 public boolean HasPen()
 {
  return m_bHasPen;
 } 
 
 //Called from Unity
 public boolean HasGroupPlay()
 {
  return m_bHasGroupPlay;
 }
}//GalacticChordActivity
