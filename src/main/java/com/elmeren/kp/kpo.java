/*
 * Runs a full-screen finger-painting screen. The inner MyView turns touches into smoothed Path
 * strokes and previews them in onDraw. When the finger lifts, it commits each stroke to the static
 * offscreen mBitmap through mCanvas, counts it in nombreImages and passes bitmap and count to
 * Tool.SaveLastCanvas. The menu key toggles a width seek bar, a banner and an icon overlay. Icon
 * taps open a colour dialog whose answer comes back through colorChanged, switch brush, erase or
 * clear, while the back key reloads the previous numbered snapshot. The Send menu item exports the
 * bitmap as a PNG through MediaStore to a share intent.
 */
package com.elmeren.kp;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.google.ads.InterstitialAd;
import com.elmeren.lib.Network;
import com.elmeren.lib.Update;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;
import com.mopub.mobileads.MoPubView;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Acts as the listener for both the colour dialog and the interstitial ad, so both kinds of
 * callback run against the paint and bitmap fields below.
 */
public class kpo extends Activity implements ColorPickerDialog.OnColorChangedListener, MoPubInterstitial.InterstitialAdListener  {
	public static final String TAG="kpo";
	public static final boolean D=false;
	
	RelativeLayout layout;
	SeekBar seek;
	private Context context;
	
	private Paint paintTrait;
	private Paint paintBlur;
    private Paint paintPoint;
    private Canvas mCanvas;
    /**
     * Static, so it outlives this instance; MyView's constructor replaces it with a screen-sized
     * bitmap, and back-key undo swaps it for a loaded snapshot.
     */
    private static Bitmap mBitmap;
    
    private View mView;
    
	//Liste des borsh supportées
    public static final int BRUSH_NORMAL = 1;
    /**
     * Two-pass stroke: paintBlur's blurred halo is drawn first, then paintTrait on top of it.
     */
    public static final int BRUSH_NEON = 2;
    
    //variable qui sauvegarde la brush
    public static int BRUSH_TYPE=BRUSH_NORMAL;
    
    /**
     * Set when an ACTION_DOWN lands on a menu icon, so the following moves are ignored and the
     * matching ACTION_UP only clears it instead of committing a stroke.
     */
    private boolean isClickMenu=false;
    /**
     * Toggled by the menu key; while true, the icons are drawn and ACTION_DOWN is hit-tested
     * against them before drawing.
     */
    private boolean displayMenu=false;
    
    /**
     * Filled from the display metrics in MyView's constructor; they size both mBitmap and the icon
     * layout.
     */
    private int largeurCanvas, hauteurCanvas;
    
    int xBrush1, yBrush1;
    int xBrush2, yBrush2;
    
    int xPalette, yPalette;
    int xGomme, yGomme;
    int xBgcolor, yBgcolor;
    int xBgclean, yBgclean;
    
    /**
     * Stroke width in pixels, kept between 2 and 30 by the seek bar; the neon halo uses twice this
     * and the end dot half of it.
     */
    int largeurTrait=2;
    /**
     * Top offset of the first icon in both icon columns.
     */
    int hauteurDepart=50;
    
    private static Bitmap brush1Scaled;
    private static Bitmap brush2Scaled;
    private static Bitmap paletteScaled;
    private static Bitmap gommeScaled;
    private static Bitmap bgcolorScaled;
    private static Bitmap bgcleanScaled;
    
    //le nombre d'image fait par l'utilisateur et sauvegardé dans le fichier
    int nombreImages=0; 
    
    //la couleur choisi pour la palette
    private int bgColor=Color.BLACK;
    /**
     * Last chosen stroke colour, kept apart from paintTrait because the neon brush and the eraser
     * overwrite paintTrait's colour.
     */
    private int inkColor=Color.WHITE;
    
    private MoPubView mAdView;	//banniere mopub
    private boolean isFullScreenShow=false;
    private InterstitialAd interstitial;
    private MoPubInterstitial mMoPubInterstitial;
    private static final String ELMEREN_DRAWIT_INTER = "YOUR_MOPUB_INTERSTITIAL_AD_UNIT_ID";
    private static final String ELMEREN_DRAWIT = "YOUR_MOPUB_BANNER_AD_UNIT_ID";
    
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        
        //Recuperation de l'etat de l'affichage plein ecran
        global gv = (global) getApplicationContext();
		// The application context must be the app's global class, or this cast throws
		// ClassCastException.
		isFullScreenShow = gv.getFirstTime();
        
	    // Create a new interstitial ad
	    mMoPubInterstitial = new MoPubInterstitial(this, ELMEREN_DRAWIT_INTER);
    	// The listener is attached before load, so the loaded callback, which shows the ad at
    	// once, has somewhere to go.
    	mMoPubInterstitial.setInterstitialAdListener(this);
    	mMoPubInterstitial.load();
    	
        // MyView's constructor reads the window manager through this field, so it has to be set
        // before mView is built below.
        context=this;
      
        // create a Paint that we use to draw the line
        paintTrait = new Paint();
        // Round joins and caps keep corners and stroke ends smooth; the STROKE style makes
        // drawPath outline the path rather than fill it.
        paintTrait.setAntiAlias(true);
        paintTrait.setDither(true);
        paintTrait.setColor(inkColor);
        paintTrait.setStyle(Paint.Style.STROKE);
        paintTrait.setStrokeJoin(Paint.Join.ROUND);
        paintTrait.setStrokeCap(Paint.Cap.ROUND);        
        paintTrait.setStrokeWidth(largeurTrait);
 
        //initialisation du neon
        paintBlur = new Paint();
        paintBlur.set(paintTrait); // set all attributes of the current paint
        paintBlur.setStrokeWidth(largeurTrait*2); // set the stroke width
        // The blur radius is taken once from the starting width of 2; the seek bar later changes
        // only the stroke widths, not this filter.
        paintBlur.setMaskFilter(new BlurMaskFilter(largeurTrait, BlurMaskFilter.Blur.NORMAL)); // set the blur filter
        
        // create a Paint that we use to draw the dot
        paintPoint = new Paint();
        // Filled paint for the round dot drawn at the end of normal-brush strokes.
        paintPoint.setAntiAlias(true);
        paintPoint.setDither(true);
        paintPoint.setColor(inkColor);
        paintPoint.setStyle(Paint.Style.FILL);
        paintPoint.setAntiAlias(true);  
                
        // create the layout
        layout = new RelativeLayout(this);
        
        // mView existe explicitement juste pour gerer l'ecoute des mouvements du user sur l'ecran
        mView = new MyView(this);
        mView.setId(12345);
        layout.addView(mView);
        
        // create the seekbar for tool width
        RelativeLayout.LayoutParams seek_params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        seek_params.addRule(RelativeLayout.CENTER_HORIZONTAL);

        seek = new SeekBar(this);
        seek.setLayoutParams(seek_params);
        // Hidden until the menu key shows it together with the banner.
        seek.setVisibility(View.GONE);        
        seek.setProgress(largeurTrait);
        // The progress is set before the max; the starting value 2 fits both the default range and
        // 0 to 30.
        seek.setMax(30);
        seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Values of 0 or 1 are refused by snapping the bar back. For example, dragging to
				// 1 with width 6 calls setProgress(6), which re-enters this method with 6 and
				// keeps the width unchanged.
				if (seek.getProgress()>1) {
        			largeurTrait = seek.getProgress();
        			paintTrait.setStrokeWidth(largeurTrait);
        			// The neon halo stays twice as wide as the core stroke.
        			paintBlur.setStrokeWidth(largeurTrait*2);
        		}
        		else
        			seek.setProgress(largeurTrait);
			}
		});
        
        // Added after mView, so RelativeLayout draws the bar above the drawing view.
        layout.addView(seek);
        
        // create the mopub banner, insert into the top of the layout 
        mAdView = new MoPubView(this);
        mAdView.setAdUnitId(ELMEREN_DRAWIT);
        
        RelativeLayout.LayoutParams rl_params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        rl_params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        // The banner is centred at the top, over the canvas, once the menu key makes it visible.
        rl_params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        
        mAdView.setLayoutParams(rl_params);
        mAdView.setVisibility(View.GONE);        
        layout.addView(mAdView);
        
      //Show AD
        mAdView.loadAd();
        
        
  
        setContentView(layout);
           
    }
    
    @Override
	public void onStart() {
	    super.onStart();

	    Network n = new Network();
	    // The update check runs only when Network reports the device online.
	    if (n.isOnline(getApplicationContext())){
	    
	    	// startCheck runs on a worker thread that gets its own Looper, so the code it calls
	    	// can create handlers; Looper.loop() then runs what they queued and ends the thread.
	    	Thread t = new Thread(new Runnable() {public void run() {
	    		Looper.prepare(); //For Preparing Message Pool for the child Thread
	    		Update u = new Update();
	    		u.startCheck(kpo.this,"Drawit","apk","Drawit","jdownloads/Applications");
	    		// With quitSafely, only messages already due are delivered; any posted with a
	    		// future delay are dropped when the loop ends.
	    		Looper.myLooper().quitSafely();
	    		Looper.loop(); //Loop in the message queue
	    	}});    
	    	t.start();
	    }
	}
    
    @Override
    protected void onResume() {
        super.onResume();

        Log.d(TAG, "onResume");
        Log.d(TAG, "onResume seek.getHeight(:"+seek.getHeight());
    }
    
    @Override
    protected void onRestart() {
        super.onRestart();
        Log.d(TAG, "onRestart");
    }
    
    @Override
    protected void onPause() {
        super.onPause();    
    }
    
    /**
     * Receives the dialog's result. inkChosen, set when the dialog was opened, decides whether the
     * ink paints change or the whole bitmap is repainted in the new background.
     */
    @Override 
	public void colorChanged(int color) { 
    	Log.d(TAG, "colorChanged to:"+color+" inkChosen:"+inkChosen);
    	if (inkChosen) {
    		//choix de la couleur du trait
    		
    		//appliquer le bon my modele de brush
    		switch (BRUSH_TYPE){
	    		// Neon keeps the chosen colour in the halo and draws the core in translucent white
	    		// (alpha 200 of 255).
	    		case BRUSH_NEON:
	    			paintBlur.setColor(color);
	    			paintTrait.setColor(Color.argb(200, 255, 255, 255));
	    			break;
	    			
	    		// Both paints take the colour, so a later switch to neon keeps the halo in this
	    		// colour.
	    		case BRUSH_NORMAL:
	    			paintTrait.setColor(color);
	    			paintBlur.setColor(color);
	    			break;
	        	}
    		// The end dot follows the ink under either brush.
    		paintPoint.setColor(color);
    		
    		inkColor = color;
    			
    	}
    	else {
    		//choix du background
    		mBitmap.eraseColor(color);
    		// The eraseColor above fills every pixel, so choosing a background also removes all
    		// strokes; bgColor is kept for clearScreen, the eraser and onDraw.
    		bgColor=color;
        	
        	//on applique la couleur primaire page comme couleur encre
        	paintTrait.setColor(BRUSH_TYPE==BRUSH_NEON ? Color.argb(200, 255, 255, 255) : inkColor);
        	paintPoint.setColor(inkColor);
        	paintBlur.setColor(inkColor);
    		
    	}
    	//Afficher le bitmap	
    	mView.invalidate();
	}
    
    /**
     * True while the open colour dialog picks ink, false while it picks the background.
     */
    private boolean inkChosen=false;
    /**
     * show() does not block, so the flag is set before the user can pick; the dialog opens on
     * paintTrait's current colour.
     */
    public void changeBackgroundColor() {
    	 new ColorPickerDialog(this, this, paintTrait.getColor()).show();   	
    	 inkChosen=false;
    }
    
    /**
     * inkColor is read from paintTrait, which holds the translucent white core under neon and
     * bgColor after the eraser; colorChanged replaces it once a colour is picked.
     */
    public void callPalette(){
    	Log.d(TAG, "callPalette");
    	 new ColorPickerDialog(this, this, paintTrait.getColor()).show();
    	 
    	 //il regarde l'ancienne couleur de la brush
    	 inkColor = paintTrait.getColor();
    	 // Snapshot numbering restarts at 1 after this, so back-key undo only steps through
    	 // strokes made since the palette opened.
    	 inkChosen=true;
    	 
    	 //on reinitialise le nombre d'images a chaque changement de couleur de brush
    	 nombreImages=0;
    }
    
    /**
     * Also the back key's fallback once one or no snapshot is left. It wipes to bgColor, restarts
     * numbering and passes this activity to Tool.removeEveryLastCanvas.
     */
    public void clearScreen() {
    	Log.d(TAG, "clearScreen avec paintPoint:"+bgColor);
    	mBitmap.eraseColor(bgColor);
    	mView.invalidate();
    	nombreImages=0;
    	Tool.removeEveryLastCanvas(this);
	}
    
	/**
	 * Erasing paints in the background colour with the normal brush, so no neon halo is drawn.
	 * inkColor is left untouched, so choosing brush1 can restore it.
	 */
	public void callGomme() {
		Log.d(TAG, "callGomme avec paintPoint:"+bgColor);

		BRUSH_TYPE=BRUSH_NORMAL;
		paintTrait.setColor(bgColor);
        paintPoint.setColor(bgColor);
	}
	
	/**
	 * Writes the bitmap as a full-quality PNG to a private file, decodes it back and inserts that
	 * copy into MediaStore to get a URL for an ACTION_SEND intent. An IOException while writing
	 * returns before anything is shared, still reporting true.
	 */
	public boolean sendBy() {
		paintTrait.setXfermode(null);
		paintTrait.setAlpha(0xFF);
		
		FileInputStream ifs;
		try { 
			//Store in internal storage enable to share by mail/bluetooth
			FileOutputStream fs = openFileOutput("message_image", Context.MODE_PRIVATE);
			mBitmap.compress(Bitmap.CompressFormat.PNG, 100, fs);
			fs.close();
			ifs = openFileInput("message_image");
		} catch (IOException e) {
			e.printStackTrace();
			return true;
		}
		
		 ContentResolver cr = getContentResolver();
		 Bitmap bitmap = BitmapFactory.decodeStream(ifs);        
		 try { ifs.close(); } catch (IOException e) { e.printStackTrace(); }
		 // insertImage returns the new image's content URL as a string, which is parsed into the
		 // stream extra below.
		 String url = MediaStore.Images.Media.insertImage(cr, bitmap, "Message image1", "Message image");

		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.putExtra("sms_body", "Message created using FingerText");
		sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(url));
		sendIntent.setType("image/png");	
		startActivity(sendIntent);      

		//Remettre ca comme avant
		bgColor=Color.BLACK;
		inkColor=Color.WHITE;
		mBitmap.eraseColor(bgColor);
		
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add("Send");
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Send is the only item added, so any selection exports the drawing.
		return sendBy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)     {
		if (keyCode == KeyEvent.KEYCODE_BACK)
			 {
			 Log.d(TAG, "Back is pressed");
			 // With the counter at 3, back lowers it to 2 and loads snapshot 2; at 1 or 0 the
			 // screen is cleared instead.
			 if (nombreImages>1){
				 nombreImages-=1;
				 // The bitmap is replaced by the loaded snapshot, so mCanvas has to be rebuilt;
				 // otherwise new strokes would still go to the old bitmap. A snapshot that can't be
				 // read leaves the drawing as it is.
				 Bitmap last=Tool.LoadLastCanvas(kpo.this,nombreImages);
				 if (last!=null) mBitmap=last;
				 mCanvas = new Canvas(mBitmap);
				 mView.invalidate();
			 }				 
			 else
				 clearScreen();
			 }
		 if (keyCode == KeyEvent.KEYCODE_MENU)
			 {
			 Log.d(TAG, "Menu is pressed");
			 // The banner, seek bar and icon overlay all appear and disappear together.
			 if (displayMenu==true){
				 displayMenu=false;
				 mAdView.setVisibility(View.GONE);
				 seek.setVisibility(View.GONE);
			 }
			 else {
				 displayMenu=true;
				 mAdView.setVisibility(View.VISIBLE);
				 seek.setVisibility(View.VISIBLE);

			 }
			 mView.invalidate();
			 }
		// Returning false reports the key as unhandled.
		return false;
	}
	
	@Override
	public void onInterstitialLoaded(MoPubInterstitial interstitial) {
		Log.d(TAG,"Interstitial loaded successfully.");
        // The ad is shown as soon as it finishes loading, with no further trigger needed.
        if (interstitial.isReady()) {
        	interstitial.show();
        }
	}

	@Override
	public void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode) {
		Log.d(TAG,"Interstitial failed to load with error: " + errorCode.toString());
	}

	@Override
	public void onInterstitialShown(MoPubInterstitial interstitial) {
		Log.d(TAG,"Interstitial shown.");
	}

	@Override
	public void onInterstitialDismissed(MoPubInterstitial interstitial) {
		Log.d(TAG,"Interstitial dismissed.");
	}
	
	
	/**
	 * Draws the shared bitmap and the live stroke, and routes touches either to the menu icons or
	 * to the touch_start, touch_move and touch_up stroke steps.
	 */
	public class MyView extends View {

		

		private Paint paintOption;
		
		
		private Path mPath;

	    
	    private float mX, mY;
	   /**
	    * Zero means the check in touch_move always passes, so every move sample extends the path.
	    */
	   private static final float TOUCH_TOLERANCE = 0;
	   	    
		public MyView(Context c) {
			super(c);
			Log.d(TAG, "MyView");
			
			
			//gettin the screen width and heig´ht in width and hegt   
			DisplayMetrics metrics = new DisplayMetrics();
			// Uses the outer context field, which onCreate sets before building this view.
			WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			wm.getDefaultDisplay().getMetrics(metrics);
			
			largeurCanvas=metrics.widthPixels;
			hauteurCanvas=metrics.heightPixels;
			Log.d(TAG, "h:"+hauteurCanvas+" l:"+largeurCanvas);
			
						
			//Create Bitmap
			mBitmap = Bitmap.createBitmap(largeurCanvas, hauteurCanvas, Bitmap.Config.ARGB_8888);
    	    
            Log.d(TAG, "onStart les bitmaps");
    	    // Icons are a tenth of the screen height. On a 1280-pixel-high screen they are 128 px
    	    // squares, and the right column stacks palette at y 50, eraser at 188, background at
    	    // 326 and clear at 464, each 10 px from the right edge. The two brushes sit 10 px from
    	    // the left edge.
    	    int iconSize = hauteurCanvas/10;
    	    paletteScaled = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.palette),iconSize,iconSize,true);
    	    xPalette = largeurCanvas-paletteScaled.getWidth()-10;
    	    yPalette = hauteurDepart;
	 
    	    gommeScaled = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.gomme),iconSize,iconSize,true);
    	    xGomme = largeurCanvas-gommeScaled.getWidth()-10;
    	    yGomme = yPalette+paletteScaled.getHeight()+10;
    	
    	    bgcolorScaled = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.bgcolor),iconSize,iconSize,true);
    	    xBgcolor = largeurCanvas-bgcolorScaled.getWidth()-10;
    	    yBgcolor = yGomme+gommeScaled.getHeight()+10;

    	    bgcleanScaled = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.bgclear),iconSize,iconSize,true);
    	    xBgclean = largeurCanvas-bgcleanScaled.getWidth()-10;
    	    yBgclean = yBgcolor+bgcolorScaled.getHeight()+10;

    	    brush1Scaled = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.brush1),iconSize,iconSize,true);
    	    xBrush1 = 10;
    	    yBrush1 = hauteurDepart;
    	    
    	    brush2Scaled = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.brush2),iconSize,iconSize,true);
    	    xBrush2 = 10;
    	    yBrush2 = yBrush1+brush1Scaled.getHeight()+10;
    	    
    	    
    	  
			
			//Afficher du bitmap au backgroung sinon il va noircir
			
			mBitmap.eraseColor(bgColor);
    	    
			 mCanvas = new Canvas(mBitmap);
			 mPath = new Path();
			 // Dithered paint used only to copy mBitmap onto the screen.
			 paintOption= new Paint(Paint.DITHER_FLAG);
		}
		
		// override this to draw
		public void redraw(){
			invalidate();
		}

		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
	        super.onSizeChanged(w, h, oldw, oldh);
	    }

		@Override
	    protected void onDraw(Canvas canvas) {
			//Afficher background
			canvas.drawColor(bgColor);
			// Committed strokes come from mBitmap; the live path is drawn on top of them every
			// frame until touch_up writes it into the bitmap.
			canvas.drawBitmap( mBitmap, 0, 0, paintOption);
	        
	        // Integer division sets the dot radius, so width 5 gives a radius of 2.
	        if (!mPath.isEmpty()){
	        	if (BRUSH_TYPE==BRUSH_NORMAL){
	        		float radius = largeurTrait/2;
	        		canvas.drawCircle(mX, mY, radius, paintPoint);
	        	}
	        }
	        switch(BRUSH_TYPE) {
		        case BRUSH_NORMAL:
		            canvas.drawPath(mPath, paintTrait);
		            break;
		        case BRUSH_NEON:
		            canvas.drawPath(mPath, paintBlur);
		            canvas.drawPath(mPath, paintTrait);
		            break; 
	        }
	  
	        //draw menu
	        if (displayMenu)  {
	        	canvas.drawBitmap(paletteScaled, xPalette, yPalette, null);
	        	canvas.drawBitmap(gommeScaled, xGomme, yGomme, null);
	        	canvas.drawBitmap(bgcolorScaled, xBgcolor, yBgcolor, null);
	        	canvas.drawBitmap(bgcleanScaled, xBgclean, yBgclean, null);
	        	canvas.drawBitmap(brush1Scaled, xBrush1, yBrush1, null);
	        	canvas.drawBitmap(brush2Scaled, xBrush2, yBrush2, null);
	        }
		        
	    }

	    
	    
	    private void touch_start(float x, float y) {
	    	//Clear a path in case (maybe) the same user clicked on the screen without moving. 
	    	//On down, we won't draw anything for now
	        mPath.reset();
	        //Apply the position of the user on x and y
	        mPath.moveTo(x, y);
	        // The start point is also the control point of the first curve added by touch_move.
	        mX = x;
	        mY = y;
	    }
	    /**
	     * Each move adds a quadratic curve controlled by the previous point and ending halfway to
	     * the new one. From (0,0) to (10,20), for example, the curve ends at (5,10), which smooths
	     * the chain of samples.
	     */
	    private void touch_move(float x, float y) {
	        float dx = Math.abs(x - mX);
	        float dy = Math.abs(y - mY);
	        if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
	            mPath.quadTo(mX, mY, (x + mX)/2, (y + mY)/2);
	            mX = x;
	            mY = y;
	        }
	    }
	    /**
	     * Finishes the path at the last point and draws it into mBitmap with the same paints
	     * onDraw previews with. Then it raises nombreImages and passes the bitmap and new number
	     * to Tool.SaveLastCanvas.
	     */
	    private void touch_up() {
	        mPath.lineTo(mX, mY);
	        //draw a little point at the end of the path
	        if (!mPath.isEmpty()){
	        	if (BRUSH_TYPE==BRUSH_NORMAL){
	        		float radius = largeurTrait/2;
	        		mCanvas.drawCircle(mX, mY, radius, paintPoint);
	        	}
	        }
	        switch(BRUSH_TYPE) {
		    	case BRUSH_NORMAL:
		    		//saving this iamge
		    		mCanvas.drawPath(mPath, paintTrait);
		    		nombreImages+=1;
		    		Tool.SaveLastCanvas(kpo.this,mBitmap,nombreImages);
		    		break;
		    	case BRUSH_NEON:
		    		//neon
		    		mCanvas.drawPath(mPath, paintBlur);
		    		mCanvas.drawPath(mPath, paintTrait);
		    	    nombreImages+=1;
		    		Tool.SaveLastCanvas(kpo.this,mBitmap,nombreImages);
		    		break;
	        }
	        // kill this so we don't double draw. reset path so no more is drawn from it 
	        mPath.reset();
	    }

	    @Override
	    public boolean onTouchEvent(MotionEvent event) {
	        //User's coordinates of click
	        float x = event.getX();
	        float y = event.getY();

	        switch (event.getAction()) {
	            case MotionEvent.ACTION_DOWN:
	            	// Bounds are inclusive, and the icons are checked in a fixed order; a tap
	            	// outside all of them starts a stroke even while the menu is shown.
	            	if (displayMenu==true)  {
	            		if (x >= xPalette && x <= xPalette+paletteScaled.getWidth() && y >=yPalette && y <= yPalette+paletteScaled.getHeight()){
	            			Log.d(TAG, "on est sur la palette");
	            			isClickMenu=true;
	            			callPalette();
	            		}
	            		else if (x >= xGomme && x <= xGomme+gommeScaled.getWidth() && y >=yGomme && y <= yGomme+gommeScaled.getHeight()) {
	            			Log.d(TAG, "on est sur la gomme");
	            			isClickMenu=true;
	            			callGomme();
	            		}
	            		else if (x >= xBgcolor && x <= xBgcolor+bgcolorScaled.getWidth() && y >=yBgcolor && y <= yBgcolor+bgcolorScaled.getHeight()) {
	            			Log.d(TAG, "on est sur la feuille bgcolor");
	            			isClickMenu=true;
	            			changeBackgroundColor();
	            		}
	            		else if (x >= xBgclean && x <= xBgclean+bgcleanScaled.getWidth() && y >=yBgclean && y <= yBgclean+bgcleanScaled.getHeight()) {
	            			Log.d(TAG, "on est sur la feuille bgclean");
	            			isClickMenu=true;
	            			clearScreen();
	            		}
	            		else if (x >= xBrush1 && x <= xBrush1+brush1Scaled.getWidth() && y >=yBrush1 && y <= yBrush1+brush1Scaled.getHeight()) {
	            			Log.d(TAG, "on est sur brush1");
	            			isClickMenu=true;
	            			BRUSH_TYPE=BRUSH_NORMAL;
	            			// Restores the saved ink to the stroke paint, which ends the eraser
	            			// mode.
	            			paintTrait.setColor(inkColor);         	
	            		}
	            		else if (x >= xBrush2 && x <= xBrush2+brush2Scaled.getWidth() && y >=yBrush2 && y <= yBrush2+brush2Scaled.getHeight()) {
	            			Log.d(TAG, "on est sur brush2");
	            			isClickMenu=true;
	            			BRUSH_TYPE=BRUSH_NEON;
	            			// The neon core is translucent white; the chosen colour stays in
	            			// paintBlur.
	            			paintTrait.setColor(Color.argb(200,255, 255, 255));         	
	            		}
	            		else {
		            		Log.d(TAG, "on est pas sur un menu mais bien le canvas");
		            		touch_start(x, y);
		                    invalidate(); 
	            		}
	            		
	            		
	            	}
	            	else {
	            		Log.d(TAG, "on a pas de menu donc click sur le canvas");
                		touch_start(x, y);
                        invalidate();
	            	}
	                break;
	            case MotionEvent.ACTION_MOVE:
	            	//just to make sure the "touch_mode do not do anything if tehre is a click"
	                if (!isClickMenu){
	                	touch_move(x, y); 
	                    invalidate();
	                }
	                break;
	            case MotionEvent.ACTION_UP:
	            	// An ACTION_UP after an icon tap only clears the flag, so no stroke is
	            	// committed or saved.
	            	if(isClickMenu==true){
	            		isClickMenu=false;
	            	}
	                else {
	                	touch_up(); 
	                	invalidate();
	                }
	                break;
	        }
	        // Returning true for ACTION_DOWN is what keeps the view receiving the gesture's MOVE
	        // and UP events.
	        return true;
	    }
	    
	  
	}
}
