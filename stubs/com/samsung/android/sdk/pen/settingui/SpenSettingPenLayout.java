/*
 * Stand-in for the Pen SDK's pen settings panel: a row of colour swatches and a "Pick" control
 * that turns the canvas's stroke tools into colour picking for one touch. The chosen info is
 * applied to the canvas given by setCanvasView.
 */
package com.samsung.android.sdk.pen.settingui;

import android.content.Context;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.samsung.android.sdk.pen.SpenSettingPenInfo;
import com.samsung.android.sdk.pen.engine.SpenSurfaceView;

public class SpenSettingPenLayout extends LinearLayout
{
 private static final int[] SWATCHES = { Color.BLACK, Color.WHITE, Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW };

 private SpenSettingPenInfo m_rInfo = new SpenSettingPenInfo();
 private SpenSurfaceView m_rCanvasView;

 public SpenSettingPenLayout(Context context, String strCustomImagePath, RelativeLayout rCanvasLayout)
 {
  super(context);
  for(final int iColor : SWATCHES)
  {
   View rSwatch = new View(context);
   rSwatch.setBackgroundColor(iColor);
   rSwatch.setOnClickListener(new View.OnClickListener()
   {
    public void onClick(View v)
    {
     m_rInfo.color = iColor;
     setInfo(m_rInfo);
    }
   });
   addView(rSwatch, new LayoutParams(48, 48));
  }
  Button rPick = new Button(context);
  rPick.setText("Pick");
  rPick.setOnClickListener(new View.OnClickListener()
  {
   public void onClick(View v)
   {
    for(int iToolType : new int[] { MotionEvent.TOOL_TYPE_FINGER, MotionEvent.TOOL_TYPE_STYLUS })
    {
     if(m_rCanvasView != null && m_rCanvasView.getToolTypeAction(iToolType) == SpenSurfaceView.ACTION_STROKE)
     {
      m_rCanvasView.setToolTypeAction(iToolType, SpenSurfaceView.ACTION_COLOR_PICKER);
     }
    }
   }
  });
  addView(rPick);
 }

 /** The stand-in has one view mode. */
 public void setViewMode(int iMode)
 {
 }

 public void setCanvasView(SpenSurfaceView rCanvasView)
 {
  m_rCanvasView = rCanvasView;
 }

 public SpenSettingPenInfo getInfo()
 {
  return m_rInfo;
 }

 public void setInfo(SpenSettingPenInfo rInfo)
 {
  m_rInfo = rInfo;
  if(m_rCanvasView != null)
  {
   m_rCanvasView.setPenSettingInfo(rInfo);
  }
 }

 public void close()
 {
  m_rCanvasView = null;
 }
}
