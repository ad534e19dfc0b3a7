/*
 * Stand-in for the Pen SDK: the pen's colour and size.
 */
package com.samsung.android.sdk.pen;

public class SpenSettingPenInfo
{
 public int color;
 public float size;
}
