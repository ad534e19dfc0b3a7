/*
 * Stand-in for the Chord node manager (the Chord SDK is not served by any registry). Every manager
 * started in one process is a node of one local network: nodes in the same channel see each
 * other's joins and leaves and exchange data and files. Every callback is posted to the looper
 * given by setLooper.
 */
package com.samsung.android.sdk.chord;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Handler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class SchordManager
{
 public interface StatusListener
 {
  void onStarted(String strName, int iReason);

  void onStopped(int iReason);
 }

 /** The channels joined by every started node of this process. */
 static final List<SchordChannel> s_vChannels = new CopyOnWriteArrayList<SchordChannel>();
 private static final AtomicInteger s_iNodeCount = new AtomicInteger();

 private final Context m_rContext;
 Handler m_rHandler;
 String m_strTempDirectory;
 private String m_strName;
 private StatusListener m_rListener;

 public SchordManager(Context rContext)
 {
  m_rContext = rContext;
 }

 public void setLooper(android.os.Looper rLooper)
 {
  m_rHandler = new Handler(rLooper);
 }

 public void setTempDirectory(String strPath)
 {
  m_strTempDirectory = strPath;
 }

 /** 0 while Wi-Fi is enabled, 2 while the Wi-Fi soft AP is on. */
 public List<Integer> getAvailableInterfaceTypes()
 {
  List<Integer> vTypes = new ArrayList<Integer>();
  WifiManager rWifi = (WifiManager) m_rContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
  if(rWifi.isWifiEnabled())
  {
   vTypes.add(0);
  }
  if(rWifi.isWifiApEnabled())
  {
   vTypes.add(2);
  }
  return vTypes;
 }

 public void start(int iInterfaceType, StatusListener rListener) throws InvalidInterfaceException
 {
  if(!getAvailableInterfaceTypes().contains(iInterfaceType))
  {
   throw new InvalidInterfaceException("Interface " + iInterfaceType + " is not available");
  }
  m_rListener = rListener;
  m_strName = "Node-" + s_iNodeCount.incrementAndGet();
  final String strName = m_strName;
  m_rHandler.post(() -> rListener.onStarted(strName, 0));
 }

 public void stop()
 {
  for(SchordChannel rChannel : s_vChannels)
  {
   if(rChannel.m_rManager == this)
   {
    leaveChannel(rChannel.getName());
   }
  }
  if(m_rListener != null)
  {
   final StatusListener rListener = m_rListener;
   m_rHandler.post(() -> rListener.onStopped(1002));
  }
  m_strName = null;
 }

 public void close()
 {
  m_rListener = null;
 }

 public String getName()
 {
  return m_strName;
 }

 /** Returns null when this node has not started. */
 public SchordChannel joinChannel(String strChannel, SchordChannel.StatusListener rListener)
 {
  if(m_strName == null)
  {
   return null;
  }
  SchordChannel rJoined = new SchordChannel(this, strChannel, rListener);
  for(SchordChannel rOther : rJoined.others())
  {
   rOther.post(l -> l.onNodeJoined(m_strName, strChannel));
   final String strOther = rOther.m_rManager.getName();
   rJoined.post(l -> l.onNodeJoined(strOther, strChannel));
  }
  s_vChannels.add(rJoined);
  return rJoined;
 }

 public void leaveChannel(String strChannel)
 {
  for(SchordChannel rChannel : s_vChannels)
  {
   if(rChannel.m_rManager == this && rChannel.getName().equals(strChannel))
   {
    s_vChannels.remove(rChannel);
    final String strName = m_strName;
    for(SchordChannel rOther : rChannel.others())
    {
     rOther.post(l -> l.onNodeLeft(strName, strChannel));
    }
   }
  }
 }
}
