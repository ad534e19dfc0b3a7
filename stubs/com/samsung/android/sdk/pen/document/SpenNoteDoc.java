/*
 * Stand-in for the Pen SDK's note document: a list of pages of one size; save writes their strokes
 * as text, one stroke a line (colour, size, then the points).
 */
package com.samsung.android.sdk.pen.document;

import android.content.Context;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class SpenNoteDoc
{
 private final int m_iWidth;
 private final int m_iHeight;
 private final List<SpenPageDoc> m_vPages = new ArrayList<SpenPageDoc>();

 public SpenNoteDoc(Context rContext, int iWidth, int iHeight) throws IOException
 {
  if(iWidth <= 0 || iHeight <= 0)
  {
   throw new IOException("Invalid page size " + iWidth + "x" + iHeight);
  }
  m_iWidth = iWidth;
  m_iHeight = iHeight;
 }

 public SpenPageDoc appendPage()
 {
  SpenPageDoc rPage = new SpenPageDoc(m_iWidth, m_iHeight);
  m_vPages.add(rPage);
  return rPage;
 }

 public void save(OutputStream rOut) throws IOException
 {
  StringBuilder rText = new StringBuilder();
  for(SpenPageDoc rPage : m_vPages)
  {
   for(SpenPageDoc.Stroke rStroke : rPage.getObjects())
   {
    rText.append(Integer.toHexString(rStroke.color)).append(' ').append(rStroke.size);
    for(int iPoint = 0; iPoint < rStroke.points.size(); iPoint++)
    {
     rText.append(iPoint % 2 == 0 ? ' ' : ',').append(rStroke.points.get(iPoint));
    }
    rText.append('\n');
   }
  }
  rOut.write(rText.toString().getBytes(StandardCharsets.UTF_8));
 }

 public void close()
 {
  m_vPages.clear();
 }
}
