package com.miberen.mapapp.task;

import android.graphics.Bitmap;
import androidx.fragment.app.FragmentActivity;
import androidx.print.PrintHelper;

import com.miberen.mapapp.MapView;
import com.miberen.mapapp.R;

/**
 * Async print task capable of printing the current MapView.
 * 
 */
public class PrintTask extends ProgressTask {
	
	private final MapView bitmapSource;

	public PrintTask(FragmentActivity activity, MapView bitmapSource) {
		super(activity, R.string.print, false, true);
		this.bitmapSource = bitmapSource;
	}

	/**
	 * The bitmap matches the view's current size; it is recycled in finally only if drawing or
	 * printing throws, since the print job draws it after printBitmap has returned.
	 */
	protected Boolean printPage(Void... params) {
		Bitmap bitmap = null;
		try {
			bitmap = Bitmap.createBitmap(bitmapSource.getWidth(), bitmapSource.getHeight(), Bitmap.Config.ARGB_8888);
			bitmapSource.drawBitmap(bitmap);

			PrintHelper ph = new PrintHelper(activity);
			ph.setScaleMode(PrintHelper.SCALE_MODE_FIT);
			ph.printBitmap(activity.getString(R.string.app_name), bitmap);
			bitmap = null;
		} 
		finally {
			if (bitmap != null) {
				bitmap.recycle();
			}
		}
		// Reached only when nothing threw; exceptions reach the caller instead of returning false.
		return Boolean.TRUE;
	}
	
	@Override
	protected Object doInBackground(Object[] params) {
		return printPage();
	}
}
