/*
 * Stand-in for the Pen SDK's page: its strokes, its background image and the undo / redo history
 * of the strokes. Every change is one history step, reported to the history listener.
 */
package com.samsung.android.sdk.pen.document;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Path;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

public class SpenPageDoc
{
 public interface HistoryListener
 {
  void onCommit(SpenPageDoc page);

  void onUndoable(SpenPageDoc page, boolean bUndoable);

  void onRedoable(SpenPageDoc page, boolean bRedoable);
 }

 public static class HistoryUpdateInfo
 {
 }

 /** One pen stroke: its colour, size and points (x, y pairs in page coordinates). */
 public static class Stroke
 {
  public final int color;
  public final float size;
  public final List<Float> points = new ArrayList<Float>();

  public Stroke(int iColor, float fSize)
  {
   color = iColor;
   size = fSize;
  }

  public Path toPath()
  {
   Path rPath = new Path();
   for(int iPoint = 0; iPoint + 1 < points.size(); iPoint += 2)
   {
    if(iPoint == 0)
    {
     rPath.moveTo(points.get(0), points.get(1));
    }
    rPath.lineTo(points.get(iPoint), points.get(iPoint + 1));
   }
   return rPath;
  }
 }

 private final int m_iWidth;
 private final int m_iHeight;
 private List<Stroke> m_vObjects = new ArrayList<Stroke>();
 private final Deque<List<Stroke>> m_vUndo = new ArrayDeque<List<Stroke>>();
 private final Deque<List<Stroke>> m_vRedo = new ArrayDeque<List<Stroke>>();
 private HistoryListener m_rListener;
 private Bitmap m_rBackground;
 private int m_iBackgroundMode;

 SpenPageDoc(int iWidth, int iHeight)
 {
  m_iWidth = iWidth;
  m_iHeight = iHeight;
 }

 public int getWidth()
 {
  return m_iWidth;
 }

 public int getHeight()
 {
  return m_iHeight;
 }

 public List<Stroke> getObjects()
 {
  return m_vObjects;
 }

 public Bitmap getBackgroundImage()
 {
  return m_rBackground;
 }

 public int getBackgroundImageMode()
 {
  return m_iBackgroundMode;
 }

 /** Decoded from the file; a missing or unreadable file leaves no background. */
 public void setBackgroundImage(String strPath)
 {
  m_rBackground = BitmapFactory.decodeFile(strPath);
 }

 public void setBackgroundImageMode(int iMode)
 {
  m_iBackgroundMode = iMode;
 }

 public void setHistoryListener(HistoryListener rListener)
 {
  m_rListener = rListener;
 }

 public void appendObject(Stroke rStroke)
 {
  List<Stroke> vNext = new ArrayList<Stroke>(m_vObjects);
  vNext.add(rStroke);
  commit(vNext);
 }

 public void removeObjects(List<Stroke> vRemoved)
 {
  List<Stroke> vNext = new ArrayList<Stroke>(m_vObjects);
  vNext.removeAll(vRemoved);
  commit(vNext);
 }

 public void removeAllObject()
 {
  commit(new ArrayList<Stroke>());
 }

 private void commit(List<Stroke> vNext)
 {
  m_vUndo.push(m_vObjects);
  m_vRedo.clear();
  m_vObjects = vNext;
  if(m_rListener != null)
  {
   m_rListener.onCommit(this);
  }
  notifyHistory();
 }

 private void notifyHistory()
 {
  if(m_rListener != null)
  {
   m_rListener.onUndoable(this, isUndoable());
   m_rListener.onRedoable(this, isRedoable());
  }
 }

 public boolean isUndoable()
 {
  return !m_vUndo.isEmpty();
 }

 public boolean isRedoable()
 {
  return !m_vRedo.isEmpty();
 }

 public HistoryUpdateInfo[] undo()
 {
  m_vRedo.push(m_vObjects);
  m_vObjects = m_vUndo.pop();
  notifyHistory();
  // This stub returns one empty entry, whereas the Pen SDK's history update entries describe what
  // the step changed.
  return new HistoryUpdateInfo[] { new HistoryUpdateInfo() };
 }

 public HistoryUpdateInfo[] redo()
 {
  m_vUndo.push(m_vObjects);
  m_vObjects = m_vRedo.pop();
  notifyHistory();
  // As with undo, the single entry returned here carries nothing about the change.
  return new HistoryUpdateInfo[] { new HistoryUpdateInfo() };
 }

 public void clearHistory()
 {
  m_vUndo.clear();
  m_vRedo.clear();
 }
}
