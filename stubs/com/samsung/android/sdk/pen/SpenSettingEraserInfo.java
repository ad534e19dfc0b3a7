/*
 * Stand-in for the Pen SDK: the eraser's size.
 */
package com.samsung.android.sdk.pen;

public class SpenSettingEraserInfo
{
 public float size;
}
