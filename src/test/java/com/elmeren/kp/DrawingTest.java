/*
 * Drives the launched kpo activity under Robolectric with made-up touches and key presses, then
 * checks pixels of its static mBitmap, which is read by reflection, or of views drawn into
 * offscreen bitmaps. Each test starts from the brush reset in start() and a fresh launch, so it
 * begins on an all-black canvas. The icon helpers turn a column and row into screen points using
 * the icon grid assumed here: squares a tenth of the display height, 10 px apart, starting 50 px
 * from the top. Tests that rely on saved snapshots or undo history sleep first, giving the
 * activity time to write its snapshot files.
 */
package com.elmeren.kp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.SeekBar;

import com.mopub.mobileads.MoPubView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class DrawingTest {
	/**
	 * Colours are packed ARGB ints, and both are fully opaque, so getPixel must match them
	 * exactly, alpha included.
	 */
	private static final int BLACK = Color.BLACK, WHITE = Color.WHITE;

	private kpo activity;
	private View view;
	/**
	 * Display size in pixels; the first test expects the canvas to have exactly this size.
	 */
	private int width, height, iconSize;

	/** Starts the activity that the manifest's MAIN/LAUNCHER intent names, as the launcher does. */
	static kpo launch() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		// Looks up the activity that answers MAIN/LAUNCHER in this package only. The explicit
		// class name set next makes the intent handed to buildActivity name that same class.
		ResolveInfo info = app.getPackageManager().resolveActivity(main, 0);
		main.setClassName(app, info.activityInfo.name);
		Class<? extends Activity> type = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
		// setup() takes the activity through create, start and resume. The cast throws
		// ClassCastException if the launcher activity is not a kpo. The method is static so
		// UpdateTest can launch the same way.
		return (kpo) Robolectric.buildActivity(type, main).setup().get();
	}

	@Before
	public void start() throws Exception {
		kpo.BRUSH_TYPE = kpo.BRUSH_NORMAL; // a new process starts with the normal brush
		activity = launch();
		// The drawing view is found by the fixed id 12345. If no view carries that id, view stays
		// null and every helper that dispatches to it fails.
		view = activity.findViewById(12345);
		DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
		width = metrics.widthPixels;
		height = metrics.heightPixels;
		// With a display height of 800 this gives 80-px icons.
		iconSize = height / 10;
	}

	private Bitmap canvas() throws Exception {
		Field field = kpo.class.getDeclaredField("mBitmap");
		field.setAccessible(true);
		// get(null) works only because mBitmap is static. Reading the field on each call means a
		// bitmap the activity swaps in, for example on undo, is the one checked.
		return (Bitmap) field.get(null);
	}

	private static MotionEvent event(int action, float x, float y) {
		// Down time 0, event time now and meta state 0. Only the action and position matter to the
		// code under test.
		return MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0);
	}

	/**
	 * Draws a horizontal line from x 80 to 240: a DOWN, 16 MOVEs every 10 px from 90 to 240, then
	 * an UP at 240. Tests probe x 160 for the middle and x 239 for the end.
	 */
	private void stroke(float y) {
		view.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 80, y));
		for (int x = 90; x <= 240; x += 10) view.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, x, y));
		view.dispatchTouchEvent(event(MotionEvent.ACTION_UP, 240, y));
	}

	/**
	 * Sends DOWN and UP at one point, which is enough for the colour grid, since it acts only on
	 * ACTION_UP.
	 */
	private static void tap(View target, float x, float y) {
		target.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, x, y));
		target.dispatchTouchEvent(event(MotionEvent.ACTION_UP, x, y));
	}

	/** Taps the icon in the given row of the right-hand or the left-hand column. */
	private void tapIcon(boolean right, int row) {
		// Worked case: with iconSize 80, the right column's centre is at width - 50. Row 1 is
		// centred at 50 + 90 + 40 = 180.
		float x = right ? width - 10 - iconSize / 2f : 10 + iconSize / 2f;
		tap(view, x, 50 + row * (iconSize + 10) + iconSize / 2f);
	}

	/**
	 * Both halves of the key go through the activity, so a handler on either the down or the up
	 * event sees the key.
	 */
	private void press(int keyCode) {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
	}

	private View picker() {
		// Runs queued main-thread work first, so the dialog's show has happened before it is
		// looked up.
		shadowOf(Looper.getMainLooper()).idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		// The content frame's first child is the view passed to setContentView, here
		// ColorPickerDialog's ColorGridView.
		return ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
	}

	/** Touches the picker at the given fractions of its size; returns the colour shown there. */
	private int pick(float fx, float fy) {
		View grid = picker();
		// The grid is drawn before the tap because the tap dismisses the dialog.
		Bitmap shown = Bitmap.createBitmap(grid.getWidth(), grid.getHeight(), Bitmap.Config.ARGB_8888);
		grid.draw(new Canvas(shown));
		// At a density of 1 the grid is 224 by 196: four 56-px columns, a 28-px band and three
		// rows. fx 0.125 and fy 0.55 give x 28 and y 107, so column 0 and row (107 - 28) / 56 = 1,
		// which is COLORS index 4. fx 0.625 gives column 2, so index 6. fy 0.8 gives y 156 and row
		// 2, so index 10.
		int x = (int) (grid.getWidth() * fx), y = (int) (grid.getHeight() * fy);
		tap(grid, x, y);
		shadowOf(Looper.getMainLooper()).idle();
		// The dialog closes only when the tap falls inside the 4-by-3 grid, so this also checks
		// the fractions hit a cell.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		return shown.getPixel(x, y);
	}

	/**
	 * Visits every pixel and needs an exact ARGB match; one stray pixel fails it.
	 */
	private static boolean allOf(Bitmap bitmap, int color) {
		for (int y = 0; y < bitmap.getHeight(); y++)
			for (int x = 0; x < bitmap.getWidth(); x++)
				if (bitmap.getPixel(x, y) != color) return false;
		return true;
	}

	private File snapshot(int number) {
		// The name comes from getCacheDir() followed directly by "canvas" and the number, with no
		// separator. Number 1 is the snapshot the first stroke leaves.
		return new File(activity.getCacheDir() + "canvas" + number);
	}

	@Test
	public void startShowsBlackCanvasOfDisplaySizeWithBannerHidden() throws Exception {
		assertEquals(width, canvas().getWidth());
		assertEquals(height, canvas().getHeight());
		assertTrue(allOf(canvas(), BLACK));
		assertTrue(activity.getApplication() instanceof global);
		ViewGroup layout = (ViewGroup) view.getParent();
		// Child 2 of the drawing view's parent is the banner view, hidden at start. Other tests
		// rely on child 1 being the stroke-width SeekBar.
		assertTrue(layout.getChildAt(2) instanceof MoPubView);
		assertEquals(View.GONE, layout.getChildAt(2).getVisibility());
	}

	@Test
	public void strokeDrawsWhiteLineWithEndDotAndSavesSnapshot() throws Exception {
		stroke(100);
		assertEquals(WHITE, canvas().getPixel(160, 100));
		assertEquals(WHITE, canvas().getPixel(239, 100));
		// Ten pixels off the line is still black, so the default stroke is narrower than that.
		assertEquals(BLACK, canvas().getPixel(160, 110));
		Thread.sleep(500);
		// decodeFile returns null if the file is missing or not yet written, and the next line
		// would then throw.
		Bitmap saved = BitmapFactory.decodeFile(snapshot(1).getPath());
		assertEquals(WHITE, saved.getPixel(160, 100));
	}

	@Test
	public void backUndoesToPreviousStrokeThenClears() throws Exception {
		stroke(100);
		Thread.sleep(300);
		stroke(200);
		Thread.sleep(300);
		// Two strokes, then Back: the canvas returns to the state after the first stroke only.
		press(KeyEvent.KEYCODE_BACK);
		assertEquals(WHITE, canvas().getPixel(160, 100));
		assertEquals(BLACK, canvas().getPixel(160, 200));
		stroke(300); // drawn into the restored picture
		assertEquals(WHITE, canvas().getPixel(160, 300));

		// The second Back undoes the stroke at 300 and the third clears the canvas. The activity
		// must still be running afterwards, so Back on an empty history does not close it, and
		// snapshot 1 is gone.
		press(KeyEvent.KEYCODE_BACK);
		press(KeyEvent.KEYCODE_BACK);
		assertTrue(allOf(canvas(), BLACK));
		assertFalse(activity.isFinishing());
		Thread.sleep(300);
		assertFalse(snapshot(1).exists());
	}

	@Test
	public void backOverUnreadableSnapshotKeepsDrawing() throws Exception {
		stroke(100);
		stroke(200);
		Thread.sleep(300);
		// Replaces snapshot 1 with only the four opening bytes of a PNG, so it cannot be decoded.
		Files.write(snapshot(1).toPath(), new byte[] {(byte) 0x89, 'P', 'N', 'G'}); // cut short
		press(KeyEvent.KEYCODE_BACK);
		// With the earlier snapshot unreadable, Back leaves the current picture, stroke at 200
		// included, and drawing goes on.
		assertEquals(WHITE, canvas().getPixel(160, 200));
		stroke(300);
		assertEquals(WHITE, canvas().getPixel(160, 300));
	}

	@Test
	public void menuKeyShowsAndHidesIconsWidthBarAndBanner() throws Exception {
		ViewGroup layout = (ViewGroup) view.getParent();
		Bitmap screen = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		// Centre of the first icon in the right column. The probe 10 px below it expects the icon
		// colour while the icons are shown and black once they are hidden.
		int paletteX = width - 10 - iconSize / 2, paletteY = 50 + iconSize / 2;

		// Each Menu press toggles the icons, the width bar and the banner together.
		press(KeyEvent.KEYCODE_MENU);
		view.draw(new Canvas(screen));
		assertEquals(Color.rgb(230, 60, 60), screen.getPixel(paletteX, paletteY + 10));
		assertEquals(View.VISIBLE, layout.getChildAt(1).getVisibility());
		assertEquals(View.VISIBLE, layout.getChildAt(2).getVisibility());

		press(KeyEvent.KEYCODE_MENU);
		view.draw(new Canvas(screen));
		assertEquals(BLACK, screen.getPixel(paletteX, paletteY + 10));
		assertEquals(View.GONE, layout.getChildAt(1).getVisibility());
		assertEquals(View.GONE, layout.getChildAt(2).getVisibility());
	}

	@Test
	public void widthBarSetsStrokeWidthAndRejectsZeroAndOne() throws Exception {
		press(KeyEvent.KEYCODE_MENU);
		SeekBar seek = (SeekBar) ((ViewGroup) view.getParent()).getChildAt(1);
		seek.setProgress(12);
		// Progress values 1 and 0 are pushed back to the last accepted value, 12, so widths below
		// 2 are refused.
		seek.setProgress(1);
		assertEquals(12, seek.getProgress());
		seek.setProgress(0);
		assertEquals(12, seek.getProgress());
		stroke(200);
		int lit = 0;
		// Counts pixels with red above half in column 160 across y 180 to 219. Accepting 11 to 13
		// for width 12 leaves room for anti-aliased edges.
		for (int y = 180; y < 220; y++) if (Color.red(canvas().getPixel(160, y)) > 127) lit++;
		assertTrue("width " + lit, lit >= 11 && lit <= 13);
	}

	@Test
	public void eraserDrawsInBackgroundColour() throws Exception {
		stroke(200);
		press(KeyEvent.KEYCODE_MENU);
		// Right column row 1 selects the eraser. The second stroke over the first must leave
		// background black at both the middle and the end.
		tapIcon(true, 1);
		stroke(200);
		assertEquals(BLACK, canvas().getPixel(160, 200));
		assertEquals(BLACK, canvas().getPixel(239, 200));
	}

	@Test
	public void clearEmptiesCanvasAndUndoHistory() throws Exception {
		stroke(200);
		Thread.sleep(300);
		press(KeyEvent.KEYCODE_MENU);
		// Right column row 3 clears the canvas.
		tapIcon(true, 3);
		assertTrue(allOf(canvas(), BLACK));
		Thread.sleep(300);
		stroke(300);
		Thread.sleep(300);
		// If the clear had kept the history, this Back would bring back the stroke at 200 rather
		// than an empty canvas.
		press(KeyEvent.KEYCODE_BACK); // the only stroke since the clear: back to an empty canvas
		assertTrue(allOf(canvas(), BLACK));
	}

	@Test
	public void neonBrushDrawsHaloAroundCoreAndNormalBrushComesBack() throws Exception {
		press(KeyEvent.KEYCODE_MENU);
		// Left column row 1 selects the neon brush and row 0 the normal one.
		tapIcon(false, 1);
		stroke(200);
		assertTrue(Color.red(canvas().getPixel(160, 200)) > 200);
		// Three pixels off the line the neon stroke is partly lit, while the normal stroke below
		// is black at the same offset.
		int halo = canvas().getPixel(160, 203);
		assertTrue(Color.red(halo) > 0 && Color.red(halo) < 200);

		tapIcon(false, 0);
		stroke(300);
		assertEquals(WHITE, canvas().getPixel(160, 300));
		assertEquals(BLACK, canvas().getPixel(160, 303));
	}

	@Test
	public void paletteColourInksNextStrokesAndNeonHalo() throws Exception {
		press(KeyEvent.KEYCODE_MENU);
		// Right column row 0 opens the picker. Index 4 is picked for ink.
		tapIcon(true, 0);
		int ink = pick(0.125f, 0.55f);
		assertNotEquals(WHITE, ink);
		stroke(200);
		assertEquals(ink, canvas().getPixel(160, 200));

		tapIcon(false, 1);
		tapIcon(true, 0);
		// With neon on, picks index 10.
		int neonInk = pick(0.625f, 0.8f);
		stroke(300);
		int halo = canvas().getPixel(160, 303);
		assertTrue(Color.alpha(halo) == 255 && halo != BLACK);
		// the halo takes the picked colour: no channel lit where that colour has none
		for (int shift = 0; shift < 24; shift += 8)
			if ((neonInk >> shift & 0xFF) == 0) assertEquals(0, halo >> shift & 0xFF);
	}

	@Test
	public void paperColourFillsCanvasAndStrokesKeepInk() throws Exception {
		press(KeyEvent.KEYCODE_MENU);
		// Right column row 2 picks a paper colour, here index 6. It refills the whole canvas and
		// leaves the stroke ink white.
		tapIcon(true, 2);
		int paper = pick(0.625f, 0.55f);
		assertNotEquals(BLACK, paper);
		assertTrue(allOf(canvas(), paper));
		stroke(200);
		assertEquals(WHITE, canvas().getPixel(160, 200));
		assertEquals(paper, canvas().getPixel(160, 220));
	}

	@Test
	public void backOutOfPickerChangesNothing() throws Exception {
		press(KeyEvent.KEYCODE_MENU);
		tapIcon(true, 0);
		// The dialog is captured before picker(), which idles the looper and asserts that it is
		// showing.
		Dialog dialog = ShadowDialog.getLatestDialog();
		picker();
		dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
		// Closing the picker with Back leaves both the paper and the ink as they were.
		assertTrue(allOf(canvas(), BLACK));
		stroke(200);
		assertEquals(WHITE, canvas().getPixel(160, 200));
	}

	/** Stands in for Android's media provider, which Robolectric lacks: keeps images in files. */
	public static class MediaProvider extends ContentProvider {
		/**
		 * Each provider gets its own folder under the temp directory, named with nanoTime, so runs
		 * do not share files.
		 */
		final File folder = new File(System.getProperty("java.io.tmpdir"), "media" + System.nanoTime());

		@Override public boolean onCreate() { return folder.mkdirs(); }
		/**
		 * Every insert returns the same item "1", so every image written goes to one file in
		 * folder. update reports one row changed and query returns no cursor.
		 */
		@Override public Uri insert(Uri uri, ContentValues values) { return Uri.withAppendedPath(uri, "1"); }
		@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 1; }
		@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
		@Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }
		@Override public String getType(Uri uri) { return null; }

		@Override
		public ParcelFileDescriptor openFile(Uri uri, String mode) {
			try {
				// The file is named by the URI's last segment and opened in the requested mode.
				// FileNotFoundException is rethrown unchecked, as this override declares no
				// checked exception.
				return ParcelFileDescriptor.open(new File(folder, uri.getLastPathSegment()), ParcelFileDescriptor.parseMode(mode));
			} catch (java.io.FileNotFoundException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	@Test
	public void sendMenuItemSharesDrawingAndResetsCanvas() throws Exception {
		// Registers the provider under the authority "media".
		MediaProvider media = Robolectric.setupContentProvider(MediaProvider.class, "media");
		stroke(200);
		Menu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		// The first options item is expected to be the send action, and onMenuItemSelected must
		// report it handled.
		assertTrue(activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.getItem(0)));

		Intent sent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("image/png", sent.getType());
		Uri stream = sent.getParcelableExtra(Intent.EXTRA_STREAM);
		// The shared image is read back from the provider's folder through the stream URI's last
		// segment. It should be lit on the stroke and dark 30 px below. Afterwards the live canvas
		// is all black again.
		Bitmap shared = BitmapFactory.decodeFile(new File(media.folder, stream.getLastPathSegment()).getPath());
		assertTrue(Color.red(shared.getPixel(160, 200)) > 200);
		assertTrue(Color.red(shared.getPixel(160, 230)) < 50);
		assertTrue(allOf(canvas(), BLACK));
	}
}
