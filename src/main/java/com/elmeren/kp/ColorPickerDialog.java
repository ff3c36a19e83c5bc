package com.elmeren.kp;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

/**
 * Dialog that offers a grid of colours under a band showing the current one. A touch on a colour
 * hands it to the listener and closes the dialog; Back closes it without a choice.
 */
public class ColorPickerDialog extends Dialog {

	public interface OnColorChangedListener {
		void colorChanged(int color);
	}

	/**
	 * Keep the length a multiple of COLUMNS. onMeasure counts rows as COLORS.length / COLUMNS, so
	 * a partial last row would fall outside the view.
	 */
	private static final int[] COLORS = {
		0xFFFFFFFF, 0xFF808080, 0xFF000000, 0xFF8B4513,
		0xFFFF0000, 0xFFFF8000, 0xFFFFFF00, 0xFF00FF00,
		0xFF00FFFF, 0xFF0000FF, 0xFF8000FF, 0xFFFF00FF };
	private static final int COLUMNS = 4;

	private final OnColorChangedListener mListener;
	private final int mInitialColor;

	public ColorPickerDialog(Context context, OnColorChangedListener listener, int initialColor) {
		super(context);
		mListener = listener;
		mInitialColor = initialColor;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("Pick a color");
		setContentView(new ColorGridView(getContext()));
	}

	private class ColorGridView extends View {
		private final Paint paint = new Paint();
		private final int cell;

		ColorGridView(Context c) {
			super(c);
			// Each cell is 56 dp. At density 2 that is 112 px, which makes the grid 448 px wide.
			cell = (int) (56 * c.getResources().getDisplayMetrics().density);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			// the band of the current colour is half a cell high, above the rows of the grid
			setMeasuredDimension(cell * COLUMNS, cell / 2 + cell * (COLORS.length / COLUMNS));
		}

		@Override
		protected void onDraw(Canvas canvas) {
			// The band shows the colour passed in, and a pick never changes it, because a pick
			// closes the dialog.
			paint.setColor(mInitialColor);
			canvas.drawRect(0, 0, cell * COLUMNS, cell / 2, paint);
			for (int i = 0; i < COLORS.length; i++) {
				int x = (i % COLUMNS) * cell;
				int y = cell / 2 + (i / COLUMNS) * cell;
				paint.setColor(COLORS[i]);
				// Insetting by 2 px on each side leaves a 4 px gap between neighbouring swatches.
				canvas.drawRect(x + 2, y + 2, x + cell - 2, y + cell - 2, paint);
			}
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			// A colour is picked only on lift. Touches in the band pick nothing, which also keeps
			// the row arithmetic below from going negative.
			if (event.getAction() == MotionEvent.ACTION_UP && event.getY() >= cell / 2) {
				int column = (int) event.getX() / cell;
				int index = ((int) event.getY() - cell / 2) / cell * COLUMNS + column;
				// Touches right of the grid fail the column test, and touches below the last row
				// fail the index test. With a cell of 112, a touch at x 300, y 200 gives row (200
				// - 56) / 112 = 1 and column 2, so index 6.
				if (column < COLUMNS && index < COLORS.length) {
					mListener.colorChanged(COLORS[index]);
					dismiss();
				}
			}
			// Consuming ACTION_DOWN is what makes the matching ACTION_UP arrive here.
			return true;
		}
	}
}
