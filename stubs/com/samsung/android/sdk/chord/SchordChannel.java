/*
 * Stand-in for a Chord channel (the Chord SDK is not served by any registry): one node's membership
 * of a named channel. Data goes to the other members' listeners; a file is copied into the
 * receiver's temp directory.
 */
package com.samsung.android.sdk.chord;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public class SchordChannel
{
 public interface StatusListener
 {
  void onNodeJoined(String fromNode, String fromChannel);

  void onNodeLeft(String fromNode, String fromChannel);

  void onDataReceived(String fromNode, String fromChannel, String payloadType, byte[][] payload);

  void onFileReceived(String fromNode, String fromChannel, String fileName, String fileType, String tmpFilePath);
 }

 final SchordManager m_rManager;
 private final String m_strName;
 private final StatusListener m_rListener;

 SchordChannel(SchordManager rManager, String strName, StatusListener rListener)
 {
  m_rManager = rManager;
  m_strName = strName;
  m_rListener = rListener;
 }

 public String getName()
 {
  return m_strName;
 }

 /** The channels of the same name joined by the other nodes. */
 List<SchordChannel> others()
 {
  List<SchordChannel> vOthers = new ArrayList<SchordChannel>();
  for(SchordChannel rChannel : SchordManager.s_vChannels)
  {
   if(rChannel.m_rManager != m_rManager && rChannel.m_strName.equals(m_strName))
   {
    vOthers.add(rChannel);
   }
  }
  return vOthers;
 }

 void post(Consumer<StatusListener> rCall)
 {
  m_rManager.m_rHandler.post(() -> rCall.accept(m_rListener));
 }

 public boolean sendData(String toNode, String payloadType, byte[][] payload)
 {
  final String strFrom = m_rManager.getName();
  for(SchordChannel rOther : others())
  {
   if(toNode.equals(rOther.m_rManager.getName()))
   {
    rOther.post(l -> l.onDataReceived(strFrom, m_strName, payloadType, payload));
   }
  }
  return true;
 }

 public boolean sendDataToAll(String payloadType, byte[][] payload)
 {
  final String strFrom = m_rManager.getName();
  for(SchordChannel rOther : others())
  {
   rOther.post(l -> l.onDataReceived(strFrom, m_strName, payloadType, payload));
  }
  return true;
 }

 /**
  * This stub ignores timeoutMsec and delivers the copied file straight to onFileReceived, unlike
  * the Chord SDK, where the receiver is first offered the file and must accept it before it
  * arrives.
  */
 public String sendFile(String toNode, String fileType, String filePath, int timeoutMsec) throws FileNotFoundException
 {
  File rFile = new File(filePath);
  if(!rFile.isFile())
  {
   throw new FileNotFoundException(filePath);
  }
  final String strFrom = m_rManager.getName();
  for(SchordChannel rOther : others())
  {
   if(toNode.equals(rOther.m_rManager.getName()))
   {
    try
    {
     File rDir = new File(rOther.m_rManager.m_strTempDirectory);
     rDir.mkdirs();
     File rTmp = File.createTempFile("chord", ".tmp", rDir);
     Files.copy(rFile.toPath(), rTmp.toPath(), StandardCopyOption.REPLACE_EXISTING);
     rOther.post(l -> l.onFileReceived(strFrom, m_strName, rFile.getName(), fileType, rTmp.getAbsolutePath()));
    }
    catch(IOException e)
    {
     e.printStackTrace();
    }
   }
  }
  // This stub returns the file's name, whereas the Chord SDK's sendFile returns an exchange ID for
  // the transfer.
  return rFile.getName();
 }
}
