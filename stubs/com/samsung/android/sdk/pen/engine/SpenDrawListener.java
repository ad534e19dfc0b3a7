/*
 * Stand-in for the Pen SDK: called after the surface view has drawn the page.
 */
package com.samsung.android.sdk.pen.engine;

import android.graphics.Canvas;
import android.graphics.RectF;

public interface SpenDrawListener
{
 void onDraw(Canvas canvas, float zoomRatio, float offsetX, float offsetY, float zoomCenterX, float zoomCenterY, RectF invalidatedRect);
}
