/*
 * Stand-in for the Pen SDK: told the page colour at a picked point.
 */
package com.samsung.android.sdk.pen.engine;

public interface SpenColorPickerListener
{
 void onChanged(int color, int x, int y);
}
