/*
 * Hosts a square drawing canvas from the Spen SDK where the user paints over a dress texture, then
 * saves the result as a PNG, either to app storage as the edited texture or to a shared pictures
 * folder for sharing. onCreate loads the mask bitmap, snapshots the shared preferences and builds
 * the reset, exit and load dialogs. The first window focus sets up the SDK, the setting panels,
 * the surface view, the note and page documents and the buttons. Button listeners and dialogs then
 * act on the shared page document and surface view, and onDestroy closes them.
 */
package com.valmenix.partyparty;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.samsung.android.sdk.SsdkUnsupportedException;
import com.samsung.android.sdk.pen.Spen;
import com.samsung.android.sdk.pen.SpenSettingEraserInfo;
import com.samsung.android.sdk.pen.SpenSettingPenInfo;
import com.samsung.android.sdk.pen.document.SpenNoteDoc;
import com.samsung.android.sdk.pen.document.SpenPageDoc;
import com.samsung.android.sdk.pen.engine.SpenColorPickerListener;
import com.samsung.android.sdk.pen.engine.SpenDrawListener;
import com.samsung.android.sdk.pen.engine.SpenSurfaceView;
import com.samsung.android.sdk.pen.settingui.SpenSettingEraserLayout;
import com.samsung.android.sdk.pen.settingui.SpenSettingPenLayout;
import com.valmenix.partyparty.tools.GalacticSPenUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Any layout, string or drawable is looked up by name through getIdentifier at run time rather
 * than through generated resource constants, so the names used here must exist in the package's
 * resources.
 */
public class GalacticSPenActivity extends Activity {
	
	// Master views and objects
	private Context m_rContext = null;
    /**
     * Parent of the surface view; its measured height sets the canvas size, so it is only usable
     * once the window has been laid out.
     */
    private RelativeLayout        m_rCanvasLayout = null;
    private SpenNoteDoc           m_rNoteDoc = null;
    private SpenPageDoc           m_rPageDoc = null;
    private SpenSurfaceView       m_rSurfaceView = null;
    /**
     * Side length in pixels of the square canvas; stays -1 until the first focus-driven setup
     * reads the layout height.
     */
    private int 				  m_iCanvasSize = -1;
    /**
     * Destination rectangle covering the whole square canvas, into which the mask is stretched on
     * every post-draw.
     */
    private Rect				  m_rCanvasRect = null;
    private Rect				  m_rCanvasMaskRect = null;
    /**
     * Overlay drawn on top of the strokes on screen and written again pixel by pixel into every
     * saved image.
     */
    private Bitmap				  m_rCanvasMaskBitmap = null;
    
    // Controls
    private SpenSettingPenLayout 	 m_rPenSettingView = null;
    private SpenSettingEraserLayout  m_rEraserSettingView = null;
    private ImageView m_rPenBtn = null;
    private ImageView m_rEraserBtn = null;
    private ImageView m_rUndoBtn = null;
    private ImageView m_rRedoBtn = null;
    private ImageView m_rLoadBtn = null;
    private ImageView m_rSaveBtn = null;
    private ImageView m_rShareBtn = null;
    private ImageView m_rApplyBtn = null;
    private ImageView m_rResetBtn = null;
    
    // Helper vars
    // Tool type whose action is configured (2 = S pen, 1 = finger)
    private int m_iToolType = MotionEvent.TOOL_TYPE_STYLUS;
    private Resources m_rResources = null;
 	/**
 	 * Snapshot of every preference entry taken in onCreate, used later to write back any key that
 	 * has gone missing by the time setup runs.
 	 */
 	private Map<String,Object> m_rSharedPrefsMap = null;
 	/**
 	 * Result intent returned to the caller by SaveAndClose; it is created during setup, so it is
 	 * null before the window first gets focus.
 	 */
 	private Intent m_rReturnIntent = null;
    /**
     * Set at the end of the focus-driven setup so that later focus changes, which happen
     * repeatedly during the activity's life, do not build everything a second time.
     */
    private boolean m_bInitialized = false;
    
    // Dialog
    private AlertDialog.Builder m_rResetBuilder = null;
    private AlertDialog.Builder m_rExitBuilder = null;
    private AlertDialog.Builder m_rLoadBuilder = null;

    // Action 2 = stroke
    private final View.OnClickListener m_rPenBtnClickListener = new View.OnClickListener() {
        // The first tap switches the configured tool type to stroke action 2 and selects the
        // button; a later tap while already in stroke mode toggles the pen settings panel instead.
        public void onClick(View v) {
            if (m_rSurfaceView.getToolTypeAction(m_iToolType) == SpenSurfaceView.ACTION_STROKE) {
                if (m_rPenSettingView.isShown()) {
                    m_rPenSettingView.setVisibility(View.GONE);
                } else {
                    m_rPenSettingView.setViewMode(2);
                    m_rPenSettingView.setVisibility(View.VISIBLE);
                }
            } else {
                // selectButton also hides both setting panels, so switching tools never leaves a
                // panel open.
                selectButton(m_rPenBtn);
                m_rSurfaceView.setToolTypeAction(m_iToolType,
                        SpenSurfaceView.ACTION_STROKE);
            }
        }
    };
    
    // Action 3 = eraser
    private final View.OnClickListener m_rEraserBtnClickListener = new View.OnClickListener() {
        // Mirrors the pen button: the first tap switches to eraser action 3, and a later tap
        // toggles the eraser settings panel.
        public void onClick(View v) {
            if (m_rSurfaceView.getToolTypeAction(m_iToolType) == SpenSurfaceView.ACTION_ERASER) {
                if (m_rEraserSettingView.isShown()) {
                    m_rEraserSettingView.setVisibility(View.GONE);
                } else {
                    m_rEraserSettingView.setViewMode(0);
                    m_rEraserSettingView.setVisibility(View.VISIBLE);
                }
            } else {
                selectButton(m_rEraserBtn);
                m_rSurfaceView.setToolTypeAction(m_iToolType,
                        SpenSurfaceView.ACTION_ERASER);
            }
        }
    };
    
    private final View.OnClickListener m_rApplyBtnClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            // The apply button saves the edited texture and finishes without asking, unlike the
            // back key, which asks through the exit dialog first.
            SaveAndClose();
        }
    };
    
    private final View.OnClickListener m_rUndoNredoBtnClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (m_rPageDoc != null) {
                // One listener serves both buttons, telling them apart by the view clicked; the
                // page null check covers clicks that arrive before setup has created the page.
                if (v.equals(m_rUndoBtn)) {
                    if (m_rPageDoc.isUndoable()) {
                    	// undo returns what changed, and the surface view needs that info to
                    	// redraw only the affected areas; redo follows the same pattern.
                    	SpenPageDoc.HistoryUpdateInfo[] userData = m_rPageDoc.undo();
                        m_rSurfaceView.updateUndo(userData);
                    }
                } else if (v.equals(m_rRedoBtn)) {
                    if (m_rPageDoc.isRedoable()) {
                    	SpenPageDoc.HistoryUpdateInfo[] userData = m_rPageDoc.redo();
                        m_rSurfaceView.updateRedo(userData);
                    }
                }
            }
        }
    };
    
    private final View.OnClickListener m_rLoadBtnClickListener = new View.OnClickListener() {	   
	    @Override
		public void onClick(View v) {
	    	// A new dialog is built from the shared builder on each tap, so the load confirmation
	    	// can be shown any number of times.
	    	m_rLoadBuilder.create().show();
	    }
	};
	
    private final View.OnClickListener m_rSaveBtnClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            // Writes a new numbered PNG to the pictures folder and ignores the returned path.
            saveInPictures();
        }
    };

    private final View.OnClickListener m_rShareBtnClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            // Saves a new numbered copy first; saveInPictures returns the empty string on failure,
            // and only otherwise is the saved file offered to other apps through a chooser.
            String strFileName = saveInPictures();
            if(strFileName != "") {
            	File imgFile = new File(strFileName);
            	Intent sharingIntent = new Intent(Intent.ACTION_SEND);
				// The image is shared as a file URI pointing into the public pictures folder.
				Uri imgURI = Uri.fromFile(imgFile);
				sharingIntent.setType("image/png");
				sharingIntent.putExtra(android.content.Intent.EXTRA_STREAM, imgURI);
				startActivity(Intent.createChooser(sharingIntent, "Share image using"));
            }
        }
    };
    
    private SpenColorPickerListener m_rColorPickerListener = new SpenColorPickerListener() {

        @Override
        public void onChanged(int color, int x, int y) {
            // When a color is picked from the canvas, it is copied into the pen settings so the
            // next strokes use it; before setup the pen panel is null and the pick is ignored.
            if (m_rPenSettingView != null) {

                SpenSettingPenInfo penInfo = m_rPenSettingView.getInfo();
                penInfo.color = color;
                m_rPenSettingView.setInfo(penInfo);
            }
        }
    };
    
    private SpenSettingEraserLayout.EventListener m_rEraserListener = new SpenSettingEraserLayout.EventListener() {

        @Override
        public void onClearAll() {
            // Clearing from the eraser panel removes every drawn object but leaves the background
            // image and does not clear the undo history, unlike ClearAll.
            m_rPageDoc.removeAllObject();
            m_rSurfaceView.update();
        }
    };
    
    
    private final View.OnClickListener m_rResetBtnClickListener = new View.OnClickListener() {
	    @Override
		public void onClick(View v) {
	    	// Reset only asks for confirmation here; the actual work runs in the dialog's positive
	    	// button.
	    	m_rResetBuilder.create().show();
	    }
	};
    
    private SpenPageDoc.HistoryListener m_rHistoryListener = new SpenPageDoc.HistoryListener() {
        @Override
        public void onCommit(SpenPageDoc page) {
        	
        }
    
        @Override
        public void onUndoable(SpenPageDoc page, boolean bUndoable) {
            // The page reports changes in undo availability, which keeps the undo and redo buttons
            // enabled only while there is something to undo or redo.
            m_rUndoBtn.setEnabled(bUndoable);
        }
    
        @Override
        public void onRedoable(SpenPageDoc page, boolean bRedoable) {
            m_rRedoBtn.setEnabled(bRedoable);
        }
    };
    
    private SpenDrawListener m_rPostDrawListener = new SpenDrawListener() {

        @Override
        public void onDraw(Canvas canvas, float zoomRatio, float offsetX, float offsetY,
                float zoomCenterX, float zoomCenterY, RectF invalidatedRect) {
            // After each redraw the mask is stretched from its own full size onto the square
            // canvas, so it always covers the strokes regardless of zoom or offset.
            canvas.drawBitmap(m_rCanvasMaskBitmap, m_rCanvasMaskRect, m_rCanvasRect, null);
        }
    };

    /**
     * Called when the activity is first created. 
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        m_rResources = getResources();
        // The layout is resolved by name, so a renamed layout makes getIdentifier return 0 and the
        // content view cannot be set.
        setContentView( m_rResources.getIdentifier( "activity_background", "layout", "com.valmenix.partyparty" ) );
        m_rContext = this;
        
        // The mask comes from a drawable resource; its full-size rectangle is the source side of
        // the post-draw stretch.
        m_rCanvasMaskBitmap = ((BitmapDrawable)getResources().getDrawable(m_rResources.getIdentifier( "tex_dress_custom_mask", "drawable", "com.valmenix.partyparty" ))).getBitmap();
        m_rCanvasMaskRect = new Rect(0,0,m_rCanvasMaskBitmap.getWidth(),m_rCanvasMaskBitmap.getHeight());
        
        // Add the current shared prefs to a Map
		SharedPreferences rSharedPrefs = getSharedPreferences( "com.valmenix.partyparty", MODE_PRIVATE );
		// The map is copied from getAll so that later preference edits do not change the snapshot
		// restored during setup.
		m_rSharedPrefsMap = new HashMap<String,Object>(rSharedPrefs.getAll());
        
        // Runs on every creation, but only writes template files that are not already present.
        copyCustomSkins();
        
        // Initialize the AlertDialogs
        m_rResetBuilder = new AlertDialog.Builder(this);
        m_rResetBuilder.setTitle(m_rResources.getIdentifier( "dialog_title", "string", "com.valmenix.partyparty" ));
        m_rResetBuilder.setMessage(m_rResources.getIdentifier( "dialog_reset", "string", "com.valmenix.partyparty" ));
        // Reset reloads the default background before clearing strokes and history, so the canvas
        // goes back to the unedited texture.
        m_rResetBuilder.setPositiveButton(m_rResources.getIdentifier( "dialog_yes", "string", "com.valmenix.partyparty" ), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int which) {
					LoadResetBackground();
					ClearAll();
					dialog.dismiss();
				}
			});
        m_rResetBuilder.setNegativeButton(m_rResources.getIdentifier( "dialog_no", "string", "com.valmenix.partyparty" ), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int which) {
					dialog.dismiss();
				}
			});
        
        m_rExitBuilder = new AlertDialog.Builder(this);
        m_rExitBuilder.setTitle(m_rResources.getIdentifier( "dialog_title", "string", "com.valmenix.partyparty" ));
        m_rExitBuilder.setMessage(m_rResources.getIdentifier( "dialog_exit", "string", "com.valmenix.partyparty" ));
        // Confirming exit saves and finishes exactly like the apply button.
        m_rExitBuilder.setPositiveButton(m_rResources.getIdentifier( "dialog_yes", "string", "com.valmenix.partyparty" ), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int which) {
					SaveAndClose();
					dialog.dismiss();
				}
			});
        m_rExitBuilder.setNegativeButton(m_rResources.getIdentifier( "dialog_no", "string", "com.valmenix.partyparty" ), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int which) {
					dialog.dismiss();
				}
			});
        m_rLoadBuilder = new AlertDialog.Builder(this);
        m_rLoadBuilder.setTitle(m_rResources.getIdentifier( "dialog_title", "string", "com.valmenix.partyparty" ));
        m_rLoadBuilder.setMessage(m_rResources.getIdentifier( "dialog_load", "string", "com.valmenix.partyparty" ));
        m_rLoadBuilder.setPositiveButton(m_rResources.getIdentifier( "dialog_yes", "string", "com.valmenix.partyparty" ), new DialogInterface.OnClickListener() {
				// Panels are hidden before the picker opens; the request code 100 is the one
				// onActivityResult checks before using the picked image.
				public void onClick(DialogInterface dialog,int which) {
					closeSettingView();
	                Intent rGalleryIntent = new Intent(Intent.ACTION_GET_CONTENT);
	                rGalleryIntent.setType("image/*");
	                startActivityForResult(rGalleryIntent, GalacticChordActivity.m_iLOAD_IMAGE_CODE);
					dialog.dismiss();
				}
			});
        m_rLoadBuilder.setNegativeButton(m_rResources.getIdentifier( "dialog_no", "string", "com.valmenix.partyparty" ), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int which) {
					dialog.dismiss();
				}
			});
    }

    @Override
    public void onWindowFocusChanged(boolean bHasFocus) {
        super.onWindowFocusChanged(bHasFocus);
        
        // Setup waits for window focus rather than running in onCreate because the canvas size
        // comes from getHeight, which stays zero until the layout has been measured.
        if(! m_bInitialized) {
        
	        boolean isSpenFeatureEnabled = false;
	        Spen spenPackage = new Spen();
	        try {
	            // If the SDK cannot be initialised or the pen feature is off, setup still
	            // continues, and finger drawing is turned on further down.
	            spenPackage.initialize(this);
	            isSpenFeatureEnabled = spenPackage.isFeatureEnabled(0);
	        } catch (SsdkUnsupportedException e) {
	            isSpenFeatureEnabled = false;
	            // Unsupported devices are passed to the shared utility, which handles the
	            // exception, while the flag falls back to finger input.
	            GalacticSPenUtils.processUnsupportedException(this, e);
	        } catch (Exception e1) {
	            Toast.makeText(this, "Cannot initialize Spen.", Toast.LENGTH_SHORT).show();
	            e1.printStackTrace();
	            isSpenFeatureEnabled = false;
	        }
	
	        FrameLayout rCanvasContainer =
	                (FrameLayout) findViewById(m_rResources.getIdentifier( "canvasContainer", "id", "com.valmenix.partyparty" ));
	        m_rCanvasLayout = (RelativeLayout) findViewById(m_rResources.getIdentifier( "canvasLayout", "id", "com.valmenix.partyparty" ));
	        
	        TextView rTextView = (TextView) findViewById(m_rResources.getIdentifier( "textView", "id", "com.valmenix.partyparty" ));
	        Typeface rFont = Typeface.createFromAsset(getAssets(), "fonts/BAUHAUSB.TTF");    
	        rTextView.setTypeface(rFont);
	
	        // Create PenSettingView
	        m_rPenSettingView = new SpenSettingPenLayout(m_rContext, new String(), m_rCanvasLayout);
	        if (m_rPenSettingView == null) {
	            Toast.makeText(m_rContext, "Cannot create new PenSettingView.",
	                    Toast.LENGTH_SHORT).show();
	            finish();
	        }
	        m_rPenSettingView.setViewMode(2);
	        
	        // Create EraserSettingView
	        m_rEraserSettingView = new SpenSettingEraserLayout(m_rContext, new String(), m_rCanvasLayout);
	        if (m_rEraserSettingView == null) {
	            Toast.makeText(m_rContext, "Cannot create new EraserSettingView.",
	                    Toast.LENGTH_SHORT).show();
	            finish();
	        }
	
	        rCanvasContainer.addView(m_rPenSettingView);
	        rCanvasContainer.addView(m_rEraserSettingView);
	        
	        m_rSurfaceView = new SpenSurfaceView(m_rContext);
	        if (m_rSurfaceView == null) {
	            Toast.makeText(m_rContext, "Cannot create new SpenSurfaceView.",
	                    Toast.LENGTH_SHORT).show();
	            finish();
	        }
	        // Both width and height come from the layout's height, which makes the surface view
	        // square; a 900 pixel tall layout gives a 900 by 900 canvas.
	        m_rCanvasLayout.addView(m_rSurfaceView,
	                new ViewGroup.LayoutParams(
	                m_rCanvasLayout.getHeight(),
	                m_rCanvasLayout.getHeight()));
	        
	        m_rSurfaceView.setPostDrawListener(m_rPostDrawListener);
	        // Fixing both the maximum and the minimum zoom ratio at 1 keeps the canvas at
	        // one-to-one scale, so the mask rectangle stays aligned with the strokes.
	        m_rSurfaceView.setMaxZoomRatio(1);
	        m_rSurfaceView.setMinZoomRatio(1);
	
	        m_rPenSettingView.setCanvasView(m_rSurfaceView);
	        m_rEraserSettingView.setCanvasView(m_rSurfaceView);
	
	        try {
	        	// Create NoteDoc
	        	m_iCanvasSize = m_rCanvasLayout.getHeight();
	        	m_rCanvasRect = new Rect(0,0,m_iCanvasSize,m_iCanvasSize);
	            m_rNoteDoc = new SpenNoteDoc(m_rContext, m_iCanvasSize,
	            		m_iCanvasSize);
	        } catch (IOException e) {
	            Toast.makeText(m_rContext, "Cannot create new NoteDoc",
	                    Toast.LENGTH_SHORT).show();
	            e.printStackTrace();
	            finish();
	        } catch (Exception e) {
	            e.printStackTrace();
	            finish();
	        }
	        
	        
	        // Create a page in the NoteDoc...
	        m_rPageDoc = m_rNoteDoc.appendPage();
	        
	        // check if we should start with a previously edited file or default
	        String strFilePath = this.getExternalFilesDir(null) + "/tex_dress_custom_edited.png";
	        // A previously edited texture is preferred; without one, the default texture in the
	        // app's external files directory is used as the starting background.
	        File rFile = new File(strFilePath);
	    	if(!rFile.exists())
	    	{
	    		strFilePath = this.getExternalFilesDir(null) + "/tex_dress_custom.png";
	    	}
	    	
	        // Setting the background may be recorded as an edit, so the history is cleared
	        // afterwards and undo starts empty.
	        m_rPageDoc.setBackgroundImage(strFilePath);
	        m_rPageDoc.setBackgroundImageMode(1);
	        m_rPageDoc.clearHistory();
	        
	        // ... and show it on the surface view
	        m_rSurfaceView.setPageDoc(m_rPageDoc, true);
	
	
	        initSettingInfo();
	
	        m_rSurfaceView.setColorPickerListener(m_rColorPickerListener);
	        m_rPageDoc.setHistoryListener(m_rHistoryListener);
	
	        m_rEraserSettingView.setEraserListener(m_rEraserListener);
	
	        // Set button controls
	        m_rPenBtn = (ImageView) findViewById( m_rResources.getIdentifier( "penBtn", "id", "com.valmenix.partyparty" ) );
	        m_rPenBtn.setOnClickListener(m_rPenBtnClickListener);
	        m_rEraserBtn = (ImageView) findViewById(m_rResources.getIdentifier( "eraserBtn","id","com.valmenix.partyparty" ));
	        m_rEraserBtn.setOnClickListener(m_rEraserBtnClickListener);
	        m_rUndoBtn = (ImageView) findViewById(m_rResources.getIdentifier( "undoBtn","id","com.valmenix.partyparty" ));
	        m_rUndoBtn.setOnClickListener(m_rUndoNredoBtnClickListener);
	        // Both buttons start from the page's current state, which is empty after clearHistory,
	        // and afterwards the history listener keeps them updated.
	        m_rUndoBtn.setEnabled(m_rPageDoc.isUndoable());
	        m_rRedoBtn = (ImageView) findViewById(m_rResources.getIdentifier( "redoBtn","id","com.valmenix.partyparty" ));
	        m_rRedoBtn.setOnClickListener(m_rUndoNredoBtnClickListener);
	        m_rRedoBtn.setEnabled(m_rPageDoc.isRedoable());
	        m_rLoadBtn = (ImageView) findViewById(m_rResources.getIdentifier( "loadBtn","id","com.valmenix.partyparty" ));
	        m_rLoadBtn.setOnClickListener(m_rLoadBtnClickListener);
	        m_rSaveBtn = (ImageView) findViewById(m_rResources.getIdentifier( "saveBtn","id","com.valmenix.partyparty" ));
	        m_rSaveBtn.setOnClickListener(m_rSaveBtnClickListener);
	        m_rShareBtn = (ImageView) findViewById(m_rResources.getIdentifier( "shareBtn","id","com.valmenix.partyparty" ));
	        m_rShareBtn.setOnClickListener(m_rShareBtnClickListener);
	        m_rApplyBtn = (ImageView) findViewById(m_rResources.getIdentifier( "backBtn","id","com.valmenix.partyparty" ));
	        m_rApplyBtn.setOnClickListener(m_rApplyBtnClickListener);
	        m_rResetBtn = (ImageView) findViewById(m_rResources.getIdentifier( "resetBtn","id","com.valmenix.partyparty" ));
	        m_rResetBtn.setOnClickListener(m_rResetBtnClickListener);
	        
	        // The pen is the starting tool, and this also hides both setting panels.
	        selectButton(m_rPenBtn);
	        
	        // Restore the previous sharedprefs after stopping the activity
	        restoreSharedPreferencesDump();
	        
	        // restoreSharedPreferencesDump, called just above, runs once per setup and only adds
	        // keys missing from the current preferences.
	        m_rReturnIntent = new Intent();
	        // With no pen support, tool type 1 (finger) becomes the configured type and is given
	        // stroke action 2, so the pen and eraser buttons then act on finger input.
	        if (isSpenFeatureEnabled == false) {
	            // Fall back to drawing strokes with the finger
	            m_iToolType = MotionEvent.TOOL_TYPE_FINGER;
	            m_rSurfaceView.setToolTypeAction(m_iToolType, SpenSurfaceView.ACTION_STROKE);
	            Toast.makeText(m_rContext,
	                    "Device does not support Spen. \n You can draw stroke by finger",
	                    Toast.LENGTH_SHORT).show();
	        }
	        // Set only after every step so far has run; the flag is what keeps the setup from
	        // running again.
	        m_bInitialized = true;
        }
    }
    
    @Override
	public void onBackPressed() {
		// Back does not finish directly; the exit dialog lets the user save and close or stay.
		m_rExitBuilder.create().show();
	}

    @Override
    public void onActivityResult(int iRequestCode, int iResultCode, Intent rData) {
    	super.onActivityResult(iRequestCode, iResultCode, rData);
    	// Only successful results are handled; cancelled picks and other request codes are ignored
    	// and leave the canvas as it was.
    	switch(iResultCode) {
	    	case(RESULT_OK):
	    		if(iRequestCode==GalacticChordActivity.m_iLOAD_IMAGE_CODE) {
	    			if(rData==null) {
	    				Toast.makeText(this, "Cannot find the image", Toast.LENGTH_SHORT).show();
	    			} else {
	    				Uri rImageFileUri = rData.getData();
		    			// The picked content URI is resolved to a file path through the media
		    			// store's DATA column of the first row; a provider without that column or
		    			// row gives the same toast as a missing result.
		    			Cursor rCursor = getContentResolver().query(rImageFileUri, null, null, null, null);
		    			String strImagePath = null;
		    			if(rCursor != null) {
		    				int iDataColumn = rCursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
		    				if(iDataColumn >= 0 && rCursor.moveToNext()) {
		    					strImagePath = rCursor.getString(iDataColumn);
		    				}
		    				rCursor.close();
		    			}
		    			if(strImagePath == null) {
		    				Toast.makeText(this, "Cannot find the image", Toast.LENGTH_SHORT).show();
		    				break;
		    			}
		    			// The extension is the text after the last dot, so a path like photo.jpg
		    			// splits into photo and jpg.
		    			String[] strParts = strImagePath.split("\\.");
		    			if(!strParts[strParts.length-1].equals("png")) {
		    				// The picked image is decoded with ARGB_8888 and written as a PNG to a
		    				// temporary file in app storage, which is then set as the page
		    				// background.
		    				String strTempFilename = this.getExternalFilesDir(null) + "/temp_background.png";
		    				File rOutputFile = new File(strTempFilename);
		    				OutputStream out = null;
		    				try {		    			  
		    				  out = new FileOutputStream(rOutputFile);		    				  
		    				  BitmapFactory.Options rOptions = new BitmapFactory.Options();
		    				  rOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
		    				  Bitmap rNewBackground = BitmapFactory.decodeFile(strImagePath, rOptions);
		    				  rNewBackground.compress(Bitmap.CompressFormat.PNG,100, out);
		    				  out.close();
		    				  m_rPageDoc.setBackgroundImage(strTempFilename);
		    				  ClearAll();
		    				  // Strokes and history are cleared before the temporary file is
		    				  // deleted, so the old drawing never sits over the new background.
		    				  rOutputFile.delete();
		    				} catch (Exception e) {  
		    				  // On any failure a partly written temporary file is removed and an
		    				  // error toast is shown; the background and strokes stay unchanged
		    				  // when the failure comes before setBackgroundImage.
		    				  deletePartialFile(out, rOutputFile);
		    				  Toast.makeText(m_rContext, m_rResources.getIdentifier( "error_loading", "string", "com.valmenix.partyparty" ), Toast.LENGTH_SHORT).show();
		    				  e.printStackTrace();
		    				}
		    			} else {
		    				// This branch uses the picked file directly as the background without
		    				// making a copy.
		    				m_rPageDoc.setBackgroundImage(strImagePath);
		    				ClearAll();
		    			}
	    			}
	    		}
	    }
    }
    
    /**
     * Gives the surface view and both panels the same starting values (black pen of size 10,
     * eraser of size 30), so the panels show what the canvas will actually use.
     */
    private void initSettingInfo() {

        SpenSettingPenInfo penInfo = new SpenSettingPenInfo();
        penInfo.color = Color.BLACK;
        penInfo.size = 10;
        m_rSurfaceView.setPenSettingInfo(penInfo);
        m_rPenSettingView.setInfo(penInfo);

        SpenSettingEraserInfo eraserInfo = new SpenSettingEraserInfo();
        eraserInfo.size = 30;
        m_rSurfaceView.setEraserSettingInfo(eraserInfo);
        m_rEraserSettingView.setInfo(eraserInfo);
    }

    /**
     * Exactly one of the pen and eraser buttons ends up selected.
     */
    private void selectButton(View v) {
        m_rPenBtn.setSelected(false);
        m_rEraserBtn.setSelected(false);

        v.setSelected(true);
        closeSettingView();
    }
    
    /**
     * Hides both panels whether or not they are shown; it is used before tool switches and before
     * the gallery opens.
     */
    private void closeSettingView() {
    	m_rEraserSettingView.setVisibility(View.GONE);
    	m_rPenSettingView.setVisibility(View.GONE);
    }
    
	private void copyCustomSkins() {
		// Exports the three template drawables, numbered 1 to 3, into the public pictures folder
		// so the user can find and edit them outside the app.
		for(int iIndex=1; iIndex <= 3; iIndex++) {
			String strPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/PartyParty/";
			String strFilename = "tex_dress_template_" + iIndex;
			String strDestFile = strPath + strFilename +".png";
			File rDirectory = new File(strPath);
			if(!rDirectory.exists()) {
				rDirectory.mkdirs();
			}
	    	File rTargetFile = new File(strDestFile);
	    	// Existing files are never overwritten, so a template the user has replaced is kept.
	    	if(!rTargetFile.exists()) {
	    		try {
	    			Bitmap rExample = ((BitmapDrawable)getResources().getDrawable( m_rResources.getIdentifier( strFilename, "drawable", "com.valmenix.partyparty" ))).getBitmap();
					OutputStream rOut = new FileOutputStream(rTargetFile);
					rExample.compress(Bitmap.CompressFormat.PNG,100,rOut);
					rOut.close();
				} catch (Exception e) {
					// A failed write removes the partial file so the next launch tries again
					// instead of skipping it.
					if(rTargetFile.exists()) {
				    	rTargetFile.delete();
				    }
				    e.printStackTrace();
				}
	    	}
		}
        // The media-scan broadcast for external storage asks for storage to be rescanned, so
        // the exported files show up in gallery apps.
        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + Environment.getExternalStorageDirectory())));
	}
	
	/**
	 * Picks the first free name partyparty_dress_N.png in the pictures folder and saves there; it
	 * returns the full path, or the empty string if saving failed.
	 */
	private String saveInPictures() {
		String strRVal = "";
		int iIndex=0;
		String strPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/PartyParty/";
		String strFilename = "partyparty_dress_" + iIndex + ".png";
		File rDirectory = new File(strPath);
		if(!rDirectory.exists()) {
			rDirectory.mkdirs();
		}
		File rTargetFile = new File(strPath,strFilename);
		// The index counts up from 0 until a name is free; with files 0 and 1 present, the new
		// file is partyparty_dress_2.png.
		while(rTargetFile.exists()) {
			iIndex++;
			strFilename = "partyparty_dress_" + iIndex + ".png";
			rTargetFile = new File(strPath,strFilename);
		}
		if(saveChanges(strPath + strFilename)) {
			strRVal = strPath + strFilename;
		}
		return strRVal;
	}

    /**
     * Captures the page, scales it to 512 pixels wide, stamps the mask's opaque pixels on top and
     * writes the result as a PNG; it returns true only if writing finished without an exception.
     */
    private boolean saveChanges(String strFileName) {
    	
    	boolean bRVal = false;
        Bitmap rCapture = m_rSurfaceView.capturePage(1);
        
        // The scale makes the width 512, so a 1024 pixel canvas gives a factor of 0.5 and a 512 by
        // 512 image, because the canvas is square.
        float fScale = 512.0f/rCapture.getWidth();
   		Matrix rSaveTransform = new Matrix();
   		rSaveTransform.postScale(fScale, fScale);
        // The capture is filtered while scaling; rCapture is still needed until the copy exists,
        // and both bitmaps are recycled after writing.
        Bitmap rSaveBitmap = Bitmap.createBitmap(rCapture, 0, 0, rCapture.getWidth(),rCapture.getHeight(), rSaveTransform, true );
        // The mask is drawn on the surface view by the post-draw listener but is not part of the capture,
        // so it is applied again here before saving.
        for(int iRow=0; iRow < m_rCanvasMaskBitmap.getHeight(); iRow++ ) {
        	for(int iCol=0; iCol < m_rCanvasMaskBitmap.getWidth(); iCol++ ) {
        		int iMaskColor = m_rCanvasMaskBitmap.getPixel(iCol,iRow);
        		// Mask pixels with any alpha replace the scaled capture pixel at the same
        		// coordinates, and fully transparent ones leave the drawing visible; the mask is
        		// applied unscaled, starting from the top left.
        		if(Color.alpha(iMaskColor) != 0) {
        			rSaveBitmap.setPixel(iCol, iRow, iMaskColor);
        		}
        	}
        }
        
        File rOutputFile = new File(strFileName);
		OutputStream out = null;
		try {		    			  
		  out = new FileOutputStream(rOutputFile);
		  rSaveBitmap.compress(Bitmap.CompressFormat.PNG,100, out);
		  // The note document's saved data goes to the same stream, after the PNG bytes.
		  m_rNoteDoc.save(out);
		  out.close();
		  bRVal = true;
		} catch (Exception e) {  
			// A partly written file is removed on failure, and false is returned so callers can
			// tell the save failed.
			deletePartialFile(out, rOutputFile);
			Toast.makeText(m_rContext, m_rResources.getIdentifier( "error_saving", "string", "com.valmenix.partyparty" ), Toast.LENGTH_SHORT).show();
		    e.printStackTrace();
		}

        // Both bitmaps are recycled whatever the outcome, so neither can be used after this method
        // returns.
        rCapture.recycle();
        rSaveBitmap.recycle();
        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + Environment.getExternalStorageDirectory())));
        
        return bRVal;
    }

	/**
	 * Closes the stream of a failed write, if it was opened, and removes the partly written file.
	 */
	private void deletePartialFile(OutputStream out, File rFile) {
		if(out != null) {
			try {
				out.close();
			} catch (IOException eClose) {
				eClose.printStackTrace();
			}
		}
		if(rFile.exists()) {
			rFile.delete();
		}
	}

	/**
	 * Restores the default texture as the background without touching strokes; callers pair it
	 * with ClearAll.
	 */
	public void LoadResetBackground() {
		String strFilePath = this.getExternalFilesDir(null) + "/tex_dress_custom.png";
        m_rPageDoc.setBackgroundImage(strFilePath);
        m_rPageDoc.setBackgroundImageMode(1);
	}

    /**
     * Removes every stroke and empties the undo history, and disables both buttons directly
     * because the history listener may not report the cleared state.
     */
    public void ClearAll() {
    	m_rPageDoc.removeAllObject();
    	m_rPageDoc.clearHistory();
        m_rUndoBtn.setEnabled(false);
        m_rRedoBtn.setEnabled(false);
        m_rSurfaceView.update();
    }
    
    /**
     * Saves to the edited-texture path that setup prefers on the next launch, then finishes; the
     * result code is RESULT_OK only if the save worked, and RESULT_CANCELED otherwise.
     */
    private void SaveAndClose(){
    	int iResult = RESULT_CANCELED;
    	if(saveChanges(this.getExternalFilesDir(null) + "/tex_dress_custom_edited.png")) {
    		iResult = RESULT_OK;
    	}
    	// DRAW_RESULT is true whether or not the save worked; callers must check the result code
    	// to know if the file was written.
    	m_rReturnIntent.putExtra("DRAW_RESULT",true);
        setResult(iResult, m_rReturnIntent);
        finish();
    }
    
    /**
     * Writes back each snapshot entry whose key is missing from the current preferences; keys that
     * are present keep their current value.
     */
    private void restoreSharedPreferencesDump() {
		// Set all the key-value pairs to the SharedPrefs
		Set<String> rKeySet = m_rSharedPrefsMap.keySet();
		Iterator<String> rIter = rKeySet.iterator();
		while(rIter.hasNext()) {
			String strKey = rIter.next();
			Object rValue = m_rSharedPrefsMap.get(strKey);
			SharedPreferences rPrefs = this.getSharedPreferences("com.valmenix.partyparty",MODE_PRIVATE);
			SharedPreferences.Editor rEditor = rPrefs.edit();
			
    		// Only the five types handled below are restored; a value of any other type, such as a
    		// string set, is skipped.
    		if(!rPrefs.contains(strKey)) {
	    		if(rValue.getClass()==Boolean.class) {
	    			rEditor.putBoolean(strKey, (Boolean)rValue);
	    		} else if(rValue.getClass()==Float.class) {
	    			rEditor.putFloat(strKey, (Float)rValue);
	    		} else if(rValue.getClass()==Integer.class) {
	    			rEditor.putInt(strKey, (Integer)rValue);
	    		} else if(rValue.getClass()==Long.class) {
	    			rEditor.putLong(strKey, (Long)rValue);
	    		} else if(rValue.getClass()==String.class) {
	    			rEditor.putString(strKey, (String)rValue);
	    		}
    		}
    		// A separate editor is committed for each key, synchronously, including for keys where
    		// nothing was put.
    		rEditor.commit();
		}
	}
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Each object is checked for null because setup may never have run, for example if the
        // window never gained focus, or may have finished early.
        if (m_rPenSettingView != null) {
            m_rPenSettingView.close();
        }
        if (m_rEraserSettingView != null) {
        	m_rEraserSettingView.close();
        }
        if (m_rSurfaceView != null) {
            m_rSurfaceView.close();
            m_rSurfaceView = null;
        }

        if (m_rNoteDoc != null) {
            try {
            	m_rNoteDoc.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            m_rNoteDoc = null;
        }
    }
}
