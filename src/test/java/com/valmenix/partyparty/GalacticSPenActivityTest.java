/*
 * The canvas screen's tasks, through GalacticSPenActivity as Android starts it
 * and the touches and button taps a user makes.
 */
package com.valmenix.partyparty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.samsung.android.sdk.pen.Spen;
import com.samsung.android.sdk.pen.SpenSettingPenInfo;
import com.samsung.android.sdk.pen.document.SpenPageDoc;
import com.samsung.android.sdk.pen.engine.SpenSurfaceView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * NATIVE graphics gives real bitmap pixels, which the capturePage and getPixel checks depend on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GalacticSPenActivityTest
{
 /**
  * Colour of the default dress texture; it stands apart from black ink and from the blue and red
  * used in the load and reset tests, so a pixel shows which image is on the canvas.
  */
 private static final int BACKGROUND = Color.rgb(40, 160, 90);

 private Context m_rApp;
 private File m_rPictures;

 @Before
 public void setUp() throws Exception
 {
  m_rApp = RuntimeEnvironment.getApplication();
  ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "samsung");
  // A Samsung device with a pen, so finger touches do not draw unless a test turns the pen feature
  // off.
  shadowOf(m_rApp.getPackageManager()).setSystemFeature(Spen.FEATURE_PEN, true);
  // Written fresh before each test, so reset and canvas loading start from the known background.
  writePng(new File(m_rApp.getExternalFilesDir(null), "tex_dress_custom.png"), BACKGROUND);
  // Folder where the tests expect templates and saved dresses to appear.
  m_rPictures = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "PartyParty");
 }

 private static void writePng(File rFile, int iColor) throws Exception
 {
  // A 64 by 64 image of one colour, scaled to the canvas, so any pixel not touched by ink shows
  // iColor.
  Bitmap rBitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
  rBitmap.eraseColor(iColor);
  try(FileOutputStream rOut = new FileOutputStream(rFile))
  {
   // PNG is lossless, so the quality argument is ignored and the colour is kept exactly.
   rBitmap.compress(Bitmap.CompressFormat.PNG, 100, rOut);
  }
 }

 private static GalacticSPenActivity open(ActivityController<GalacticSPenActivity> rController)
 {
  // Makes the activity visible and focused, then runs posted work, so a test meets the canvas the
  // way a user would after launch.
  rController.visible().windowFocusChanged(true);
  shadowOf(Looper.getMainLooper()).idle();
  return rController.get();
 }

 private static GalacticSPenActivity open()
 {
  return open(Robolectric.buildActivity(GalacticSPenActivity.class).setup());
 }

 private static View view(Activity rActivity, String strId)
 {
  // Views are found by resource name in the app package; an unknown name yields no view.
  return rActivity.findViewById(rActivity.getResources().getIdentifier(strId, "id", "com.valmenix.partyparty"));
 }

 private static SpenSurfaceView canvas(Activity rActivity)
 {
  // The drawing surface is the first child of canvasLayout.
  return (SpenSurfaceView) ((ViewGroup) view(rActivity, "canvasLayout")).getChildAt(0);
 }

 private static SpenPageDoc page(Activity rActivity)
 {
  // The page document, read by reflection, is what the object counts, undo state and stroke colour
  // checks inspect.
  return ReflectionHelpers.getField(rActivity, "m_rPageDoc");
 }

 /** A touch down, move and up of the given tool type from (x, y) to (x + 40, y). */
 private static void stroke(View rView, int iToolType, float fX, float fY)
 {
  MotionEvent.PointerProperties[] vProps = { new MotionEvent.PointerProperties() };
  // Tool type is set on the pointer, so the same gesture can be a finger or a stylus.
  vProps[0].toolType = iToolType;
  long lNow = SystemClock.uptimeMillis();
  int[] vActions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP };
  for(int iStep = 0; iStep < 3; iStep++)
  {
   MotionEvent.PointerCoords[] vCoords = { new MotionEvent.PointerCoords() };
   // x moves by 20 per step, so a stroke from (50, 50) runs through (70, 50) to (90, 50).
   vCoords[0].x = fX + 20 * iStep;
   vCoords[0].y = fY;
   // One pointer, no meta or button state, precision 1, and zero device, edge flags, source and
   // flags; all three events share one down time.
   rView.dispatchTouchEvent(MotionEvent.obtain(lNow, lNow, vActions[iStep], 1, vProps, vCoords, 0, 0, 1, 1, 0, 0, 0, 0));
  }
 }

 private static void tap(Activity rActivity, String strId)
 {
  view(rActivity, strId).performClick();
  // Idles after the click, so any dialog or posted work it started exists before the next check.
  shadowOf(Looper.getMainLooper()).idle();
 }

 private static void confirmLatestDialog()
 {
  // Confirms by clicking the positive button of the newest dialog, whichever action opened it.
  ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
  shadowOf(Looper.getMainLooper()).idle();
 }

 @Test
 public void opensCanvasWithBackgroundAndTemplates()
 {
  GalacticSPenActivity rActivity = open();
  SpenSurfaceView rCanvas = canvas(rActivity);
  assertTrue(rCanvas.getHeight() > 0);
  Bitmap rCapture = rCanvas.capturePage(1);
  // The page centre still shows the background, so the default texture was loaded.
  assertEquals(BACKGROUND, rCapture.getPixel(rCapture.getWidth() / 2, rCapture.getHeight() / 2));
  for(int iIndex = 1; iIndex <= 3; iIndex++)
  {
   // Opening the canvas leaves three dress templates, numbered 1 to 3, in the pictures folder.
   assertTrue(new File(m_rPictures, "tex_dress_template_" + iIndex + ".png").exists());
  }
  assertTrue(view(rActivity, "penBtn").isSelected());
  // Undo starts disabled because the page has no history yet.
  assertFalse(view(rActivity, "undoBtn").isEnabled());
 }

 @Test
 public void fingerDrawsWhenDeviceHasNoPen()
 {
  shadowOf(m_rApp.getPackageManager()).setSystemFeature(Spen.FEATURE_PEN, false);
  GalacticSPenActivity rActivity = open();
  stroke(canvas(rActivity), MotionEvent.TOOL_TYPE_FINGER, 50, 50);
  // Without a pen, a finger stroke adds one object to the page.
  assertEquals(1, page(rActivity).getObjects().size());
 }

 @Test
 public void penStrokesEraserAndClearAll()
 {
  GalacticSPenActivity rActivity = open();
  SpenSurfaceView rCanvas = canvas(rActivity);
  stroke(rCanvas, MotionEvent.TOOL_TYPE_FINGER, 50, 50);
  // On a pen device, the finger stroke adds nothing.
  assertEquals(0, page(rActivity).getObjects().size());
  stroke(rCanvas, MotionEvent.TOOL_TYPE_STYLUS, 50, 50);
  stroke(rCanvas, MotionEvent.TOOL_TYPE_STYLUS, 50, 200);
  assertEquals(2, page(rActivity).getObjects().size());
  // (70, 50) lies on the first stroke, so it shows black ink.
  assertEquals(Color.BLACK, rCanvas.capturePage(1).getPixel(70, 50));

  tap(rActivity, "penBtn");
  // Tapping the pen button shows the pen settings panel; tapping the eraser hides it again.
  assertTrue(ReflectionHelpers.<View>getField(rActivity, "m_rPenSettingView").isShown());
  tap(rActivity, "eraserBtn");
  assertFalse(ReflectionHelpers.<View>getField(rActivity, "m_rPenSettingView").isShown());
  // This stroke, from 60 to 100 at y 50, crosses only the first stroke, and one of the two objects
  // is removed.
  stroke(rCanvas, MotionEvent.TOOL_TYPE_STYLUS, 60, 50);
  assertEquals(1, page(rActivity).getObjects().size());

  // A second tap on the eraser button opens the eraser panel, whose first child clears every
  // object.
  tap(rActivity, "eraserBtn");
  ViewGroup rEraserPanel = ReflectionHelpers.getField(rActivity, "m_rEraserSettingView");
  assertTrue(rEraserPanel.isShown());
  rEraserPanel.getChildAt(0).performClick();
  assertEquals(0, page(rActivity).getObjects().size());
 }

 @Test
 public void colourPickCopiesPageColourIntoPen()
 {
  GalacticSPenActivity rActivity = open();
  tap(rActivity, "penBtn");
  ViewGroup rPenPanel = ReflectionHelpers.getField(rActivity, "m_rPenSettingView");
  // The pen panel's last child arms the colour pick, so the next stroke samples the page colour
  // instead of drawing.
  rPenPanel.getChildAt(rPenPanel.getChildCount() - 1).performClick();
  stroke(canvas(rActivity), MotionEvent.TOOL_TYPE_STYLUS, 100, 100);
  SpenSettingPenInfo rInfo = ReflectionHelpers.<com.samsung.android.sdk.pen.settingui.SpenSettingPenLayout>getField(rActivity, "m_rPenSettingView").getInfo();
  // The point sampled at (100, 100) has no ink, so the pen takes the background colour.
  assertEquals(BACKGROUND, rInfo.color);
  stroke(canvas(rActivity), MotionEvent.TOOL_TYPE_STYLUS, 100, 100);
  // The next stroke draws in the picked colour, and it is the only object, since the pick stroke
  // added none.
  assertEquals(BACKGROUND, page(rActivity).getObjects().get(0).color);
 }

 @Test
 public void undoAndRedoFollowTheHistory()
 {
  GalacticSPenActivity rActivity = open();
  stroke(canvas(rActivity), MotionEvent.TOOL_TYPE_STYLUS, 50, 50);
  assertTrue(view(rActivity, "undoBtn").isEnabled());
  tap(rActivity, "undoBtn");
  assertEquals(0, page(rActivity).getObjects().size());
  // After one undo, no history is left, so undo is disabled and redo is enabled; redo then
  // restores the stroke and disables itself.
  assertFalse(view(rActivity, "undoBtn").isEnabled());
  assertTrue(view(rActivity, "redoBtn").isEnabled());
  tap(rActivity, "redoBtn");
  assertEquals(1, page(rActivity).getObjects().size());
  assertFalse(view(rActivity, "redoBtn").isEnabled());
 }

 /** The gallery: one picked image, whose file path is in the media store's DATA column. */
 public static class Gallery extends ContentProvider
 {
  /**
   * Path returned for every query, set before the provider is registered.
   */
  static String s_strPath;

  public boolean onCreate() { return true; }

  /**
   * Ignores the uri and projection, answering with one row whose DATA column holds s_strPath.
   */
  public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
  {
   MatrixCursor rCursor = new MatrixCursor(new String[] { MediaStore.Images.ImageColumns.DATA });
   rCursor.addRow(new Object[] { s_strPath });
   return rCursor;
  }

  public String getType(Uri uri) { return "image/png"; }

  /**
   * Writes are refused or do nothing; the load path only reads.
   */
  public Uri insert(Uri uri, ContentValues values) { return null; }

  public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }

  public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }
 }

 @Test
 public void loadSetsPickedImageAndClearsStrokes() throws Exception
 {
  GalacticSPenActivity rActivity = open();
  stroke(canvas(rActivity), MotionEvent.TOOL_TYPE_STYLUS, 50, 50);
  tap(rActivity, "loadBtn");
  // The page already has a stroke, so loading asks first, and confirming opens the picker.
  confirmLatestDialog();
  Intent rGallery = shadowOf(rActivity).getNextStartedActivityForResult().intent;
  assertEquals(Intent.ACTION_GET_CONTENT, rGallery.getAction());

  File rPicked = new File(m_rApp.getCacheDir(), "picked.jpg");
  // A PNG is written under a .jpg name; the loader decodes it by content.
  writePng(rPicked, Color.BLUE);
  Gallery.s_strPath = rPicked.getPath();
  // Registers the provider under the authority "gallery", so the result uri below resolves to
  // s_strPath.
  Robolectric.setupContentProvider(Gallery.class, "gallery");
  shadowOf(rActivity).receiveResult(rGallery, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://gallery/images/1")));
  // Loading clears the strokes and makes the picked image the background.
  assertEquals(0, page(rActivity).getObjects().size());
  assertEquals(Color.BLUE, canvas(rActivity).capturePage(1).getPixel(10, 10));

  // Data that is null, and a uri no provider answers, both end in the same toast.
  rActivity.onActivityResult(100, Activity.RESULT_OK, null);
  assertEquals("Cannot find the image", ShadowToast.getTextOfLatestToast());
  ShadowToast.reset();
  rActivity.onActivityResult(100, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://nowhere/images/1")));
  assertEquals("Cannot find the image", ShadowToast.getTextOfLatestToast());
  // A failed load leaves the previous background unchanged.
  assertEquals(Color.BLUE, canvas(rActivity).capturePage(1).getPixel(10, 10));
 }

 @Test
 public void saveTakesFirstFreeNumberAndStampsMask() throws Exception
 {
  GalacticSPenActivity rActivity = open();
  stroke(canvas(rActivity), MotionEvent.TOOL_TYPE_STYLUS, 50, 200);
  // partyparty_dress_0.png already exists, so saving takes the next free number, 1.
  new File(m_rPictures, "partyparty_dress_0.png").createNewFile();
  tap(rActivity, "saveBtn");
  Bitmap rSaved = BitmapFactory.decodeFile(new File(m_rPictures, "partyparty_dress_1.png").getPath());
  // The saved image is 512 pixels wide, whatever the size of the background file.
  assertEquals(512, rSaved.getWidth());
  Bitmap rMask = BitmapFactory.decodeResource(rActivity.getResources(), rActivity.getResources().getIdentifier("tex_dress_custom_mask", "drawable", "com.valmenix.partyparty"));
  // The mask resource is stamped over the image: at (5, 5) the saved pixel matches the mask, while
  // at (400, 400) the background shows through.
  assertEquals(rMask.getPixel(5, 5), rSaved.getPixel(5, 5));
  assertEquals(BACKGROUND, rSaved.getPixel(400, 400));
  List<Intent> rBroadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
  // The last broadcast asks the media scanner to scan the new file, so it shows up in galleries.
  assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, rBroadcasts.get(rBroadcasts.size() - 1).getAction());
 }

 @Test
 public void shareOffersSavedFileAsPng()
 {
  GalacticSPenActivity rActivity = open();
  tap(rActivity, "shareBtn");
  Intent rChooser = shadowOf(rActivity).getNextStartedActivity();
  // The chooser wraps a PNG send intent, whose stream uri points to a file that exists on disk.
  Intent rSend = rChooser.getParcelableExtra(Intent.EXTRA_INTENT);
  assertEquals("image/png", rSend.getType());
  Uri rStream = rSend.getParcelableExtra(Intent.EXTRA_STREAM);
  assertTrue(new File(rStream.getPath()).exists());
 }

 @Test
 public void applySavesEditedTextureAndBackAsksFirst()
 {
  GalacticSPenActivity rActivity = open();
  File rEdited = new File(rActivity.getExternalFilesDir(null), "tex_dress_custom_edited.png");
  // Back without a choice does not finish; the activity stays open.
  rActivity.onBackPressed();
  assertFalse(rActivity.isFinishing());
  tap(rActivity, "backBtn");
  // The back button applies: it writes the edited texture, sets RESULT_OK and finishes.
  assertTrue(rEdited.exists());
  assertEquals(Activity.RESULT_OK, shadowOf(rActivity).getResultCode());
  assertTrue(rActivity.isFinishing());

  GalacticSPenActivity rReopened = open();
  // The edited file is a decodable image.
  assertNotNull(BitmapFactory.decodeFile(rEdited.getPath()));
  rReopened.onBackPressed();
  // On a reopened canvas, back shows a dialog, and confirming it finishes.
  confirmLatestDialog();
  assertTrue(rReopened.isFinishing());
 }

 @Test
 public void resetRestoresDefaultBackgroundAndClears() throws Exception
 {
  GalacticSPenActivity rActivity = open();
  stroke(canvas(rActivity), MotionEvent.TOOL_TYPE_STYLUS, 50, 50);
  // The default texture is rewritten after opening, so the red in the check can only come from
  // reset reading the file again.
  writePng(new File(m_rApp.getExternalFilesDir(null), "tex_dress_custom.png"), Color.RED);
  tap(rActivity, "resetBtn");
  confirmLatestDialog();
  assertEquals(0, page(rActivity).getObjects().size());
  // Reset also clears the undo history, not just the objects.
  assertFalse(page(rActivity).isUndoable());
  assertEquals(Color.RED, canvas(rActivity).capturePage(1).getPixel(60, 50));
 }

 @Test
 public void preferencesRemovedDuringCanvasAreWrittenBack()
 {
  m_rApp.getSharedPreferences("com.valmenix.partyparty", 0).edit().putInt("level", 3).putString("name", "Ann").commit();
  // Prefs are written first, then the activity is created, started and resumed without becoming
  // visible or focused.
  ActivityController<GalacticSPenActivity> rController = Robolectric.buildActivity(GalacticSPenActivity.class).create().start().resume();
  // While the canvas runs, one key is removed and another is changed.
  m_rApp.getSharedPreferences("com.valmenix.partyparty", 0).edit().remove("level").putString("name", "Bea").commit();
  open(rController);
  // After open, the removed level comes back as 3, while the changed name stays Bea, so only
  // removed keys are written back.
  assertEquals(3, m_rApp.getSharedPreferences("com.valmenix.partyparty", 0).getInt("level", 0));
  assertEquals("Bea", m_rApp.getSharedPreferences("com.valmenix.partyparty", 0).getString("name", ""));
 }
}
