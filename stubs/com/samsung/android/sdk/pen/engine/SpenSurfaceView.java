/*
 * Stand-in for the Pen SDK's canvas view: it shows one page (background stretched over the page,
 * then the strokes) and turns touches into strokes, erasing or a colour pick, by the action set
 * for the touch's tool type (1 finger, 2 pen). The page is shown one to one, without zoom.
 */
package com.samsung.android.sdk.pen.engine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.SparseIntArray;
import android.view.MotionEvent;
import android.view.View;

import com.samsung.android.sdk.pen.SpenSettingEraserInfo;
import com.samsung.android.sdk.pen.SpenSettingPenInfo;
import com.samsung.android.sdk.pen.document.SpenPageDoc;

import java.util.ArrayList;
import java.util.List;

public class SpenSurfaceView extends View
{
 public static final int ACTION_STROKE = 2;
 public static final int ACTION_ERASER = 3;
 public static final int ACTION_COLOR_PICKER = 5;

 private final SparseIntArray m_vToolTypeActions = new SparseIntArray();
 private SpenPageDoc m_rPageDoc;
 private SpenSettingPenInfo m_rPenInfo = new SpenSettingPenInfo();
 private SpenSettingEraserInfo m_rEraserInfo = new SpenSettingEraserInfo();
 private SpenColorPickerListener m_rColorPickerListener;
 private SpenDrawListener m_rPostDrawListener;
 private SpenPageDoc.Stroke m_rCurrentStroke;
 private final Paint m_rStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

 public SpenSurfaceView(Context context)
 {
  super(context);
  m_rStrokePaint.setStyle(Paint.Style.STROKE);
  m_rStrokePaint.setStrokeCap(Paint.Cap.ROUND);
  m_rStrokePaint.setStrokeJoin(Paint.Join.ROUND);
  m_vToolTypeActions.put(MotionEvent.TOOL_TYPE_STYLUS, ACTION_STROKE);
 }

 public void setPageDoc(SpenPageDoc page, boolean bUpdate)
 {
  m_rPageDoc = page;
  if(bUpdate)
  {
   update();
  }
 }

 public int getToolTypeAction(int iToolType)
 {
  return m_vToolTypeActions.get(iToolType);
 }

 public void setToolTypeAction(int iToolType, int iAction)
 {
  m_vToolTypeActions.put(iToolType, iAction);
 }

 public void setPenSettingInfo(SpenSettingPenInfo rInfo)
 {
  m_rPenInfo = rInfo;
 }

 public void setEraserSettingInfo(SpenSettingEraserInfo rInfo)
 {
  m_rEraserInfo = rInfo;
 }

 public void setColorPickerListener(SpenColorPickerListener rListener)
 {
  m_rColorPickerListener = rListener;
 }

 public void setPostDrawListener(SpenDrawListener rListener)
 {
  m_rPostDrawListener = rListener;
 }

 /**
  * This stub ignores the zoom limits because its view never zooms, unlike the Pen SDK view, which
  * keeps its zoom ratio within them.
  */
 public void setMaxZoomRatio(float fRatio)
 {
 }

 public void setMinZoomRatio(float fRatio)
 {
 }

 @Override
 public boolean onTouchEvent(MotionEvent event)
 {
  if(m_rPageDoc == null)
  {
   return false;
  }
  int iToolType = event.getToolType(0);
  int iAction = getToolTypeAction(iToolType);
  float fX = event.getX();
  float fY = event.getY();
  if(iAction == ACTION_STROKE)
  {
   if(event.getActionMasked() == MotionEvent.ACTION_DOWN)
   {
    m_rCurrentStroke = new SpenPageDoc.Stroke(m_rPenInfo.color, m_rPenInfo.size);
   }
   if(m_rCurrentStroke != null)
   {
    m_rCurrentStroke.points.add(fX);
    m_rCurrentStroke.points.add(fY);
    if(event.getActionMasked() == MotionEvent.ACTION_UP)
    {
     m_rPageDoc.appendObject(m_rCurrentStroke);
     m_rCurrentStroke = null;
    }
   }
  }
  else if(iAction == ACTION_ERASER)
  {
   erase(fX, fY);
  }
  else if(iAction == ACTION_COLOR_PICKER && event.getActionMasked() == MotionEvent.ACTION_UP)
  {
   Bitmap rPage = capturePage(1);
   int iX = Math.min(Math.max((int) fX, 0), rPage.getWidth() - 1);
   int iY = Math.min(Math.max((int) fY, 0), rPage.getHeight() - 1);
   int iColor = rPage.getPixel(iX, iY);
   rPage.recycle();
   // A pick is one touch: the tool goes back to drawing strokes afterwards.
   setToolTypeAction(iToolType, ACTION_STROKE);
   if(m_rColorPickerListener != null)
   {
    m_rColorPickerListener.onChanged(iColor, iX, iY);
   }
  }
  invalidate();
  return true;
 }

 /** Removes, as one history step, every stroke with a point under the eraser. */
 private void erase(float fX, float fY)
 {
  float fRadius = m_rEraserInfo.size / 2;
  List<SpenPageDoc.Stroke> vErased = new ArrayList<SpenPageDoc.Stroke>();
  for(SpenPageDoc.Stroke rStroke : m_rPageDoc.getObjects())
  {
   for(int iPoint = 0; iPoint + 1 < rStroke.points.size(); iPoint += 2)
   {
    if(Math.hypot(rStroke.points.get(iPoint) - fX, rStroke.points.get(iPoint + 1) - fY) <= fRadius + rStroke.size / 2)
    {
     vErased.add(rStroke);
     break;
    }
   }
  }
  if(!vErased.isEmpty())
  {
   m_rPageDoc.removeObjects(vErased);
  }
 }

 private void drawPage(Canvas rCanvas, float fRatio)
 {
  rCanvas.save();
  rCanvas.scale(fRatio, fRatio);
  Bitmap rBackground = m_rPageDoc.getBackgroundImage();
  if(rBackground != null)
  {
   // Mode 1 stretches the background over the page; otherwise it is drawn at its own size.
   Rect rDest = m_rPageDoc.getBackgroundImageMode() == 1 ? new Rect(0, 0, m_rPageDoc.getWidth(), m_rPageDoc.getHeight()) : new Rect(0, 0, rBackground.getWidth(), rBackground.getHeight());
   rCanvas.drawBitmap(rBackground, null, rDest, null);
  }
  for(SpenPageDoc.Stroke rStroke : m_rPageDoc.getObjects())
  {
   drawStroke(rCanvas, rStroke);
  }
  if(m_rCurrentStroke != null)
  {
   drawStroke(rCanvas, m_rCurrentStroke);
  }
  rCanvas.restore();
 }

 private void drawStroke(Canvas rCanvas, SpenPageDoc.Stroke rStroke)
 {
  m_rStrokePaint.setColor(rStroke.color);
  m_rStrokePaint.setStrokeWidth(rStroke.size);
  rCanvas.drawPath(rStroke.toPath(), m_rStrokePaint);
 }

 @Override
 protected void onDraw(Canvas canvas)
 {
  if(m_rPageDoc == null)
  {
   return;
  }
  drawPage(canvas, 1);
  if(m_rPostDrawListener != null)
  {
   m_rPostDrawListener.onDraw(canvas, 1, 0, 0, 0, 0, new RectF(0, 0, getWidth(), getHeight()));
  }
 }

 /** The page, background and strokes, at the given ratio of its size. */
 public Bitmap capturePage(float fRatio)
 {
  Bitmap rCapture = Bitmap.createBitmap(Math.round(m_rPageDoc.getWidth() * fRatio), Math.round(m_rPageDoc.getHeight() * fRatio), Bitmap.Config.ARGB_8888);
  drawPage(new Canvas(rCapture), fRatio);
  return rCapture;
 }

 public void update()
 {
  invalidate();
 }

 /**
  * This stub does not read the update entries; it redraws the whole view.
  */
 public void updateUndo(SpenPageDoc.HistoryUpdateInfo[] vInfo)
 {
  invalidate();
 }

 public void updateRedo(SpenPageDoc.HistoryUpdateInfo[] vInfo)
 {
  invalidate();
 }

 public void close()
 {
  m_rPageDoc = null;
  m_rColorPickerListener = null;
  m_rPostDrawListener = null;
 }
}
