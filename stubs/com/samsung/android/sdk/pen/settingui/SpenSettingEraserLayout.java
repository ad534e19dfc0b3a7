/*
 * Stand-in for the Pen SDK's eraser settings panel: a "Clear all" control that calls the eraser
 * listener. The eraser info is applied to the canvas given by setCanvasView.
 */
package com.samsung.android.sdk.pen.settingui;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.samsung.android.sdk.pen.SpenSettingEraserInfo;
import com.samsung.android.sdk.pen.engine.SpenSurfaceView;

public class SpenSettingEraserLayout extends LinearLayout
{
 public interface EventListener
 {
  void onClearAll();
 }

 private SpenSurfaceView m_rCanvasView;
 private EventListener m_rListener;

 public SpenSettingEraserLayout(Context context, String strCustomImagePath, RelativeLayout rCanvasLayout)
 {
  super(context);
  Button rClearAll = new Button(context);
  rClearAll.setText("Clear all");
  rClearAll.setOnClickListener(new View.OnClickListener()
  {
   public void onClick(View v)
   {
    if(m_rListener != null)
    {
     m_rListener.onClearAll();
    }
   }
  });
  addView(rClearAll);
 }

 /** The stand-in has one view mode. */
 public void setViewMode(int iMode)
 {
 }

 public void setCanvasView(SpenSurfaceView rCanvasView)
 {
  m_rCanvasView = rCanvasView;
 }

 public void setEraserListener(EventListener rListener)
 {
  m_rListener = rListener;
 }

 public void setInfo(SpenSettingEraserInfo rInfo)
 {
  if(m_rCanvasView != null)
  {
   m_rCanvasView.setEraserSettingInfo(rInfo);
  }
 }

 public void close()
 {
  m_rCanvasView = null;
  m_rListener = null;
 }
}
