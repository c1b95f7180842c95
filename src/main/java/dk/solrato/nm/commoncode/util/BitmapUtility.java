package dk.solrato.nm.commoncode.util;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;

/**
 * Pictures for upload are scaled down so that neither side exceeds MAX_SIZE pixels.
 */
public class BitmapUtility
{
	private static final int MAX_SIZE = 800;
	
	/**
	 * The file path MediaStore holds for a picked image, or null when it holds none.
	 */
	public static String GetRealPathFromURI(Activity activity, Uri uri)
	{
		if (uri == null) {
			return null;
		}
		String[] projection = { MediaStore.Images.Media.DATA };
		Cursor cursor = activity.getContentResolver().query(uri, projection, null, null, null);
		if (cursor == null) {
			return null;
		}
		try {
			int column = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
			return column >= 0 && cursor.moveToFirst() ? cursor.getString(column) : null;
		} finally {
			cursor.close();
		}
	}
	
	/**
	 * Decodes the file with the largest power-of-two sample size that keeps it at least MAX_SIZE
	 * across, then scales it to fit MAX_SIZE.
	 */
	public static Bitmap decodeFile(File f)
	{
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(f.getPath(), bounds);
		
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = 1;
		while (Math.max(bounds.outWidth, bounds.outHeight) / (options.inSampleSize * 2) >= MAX_SIZE) {
			options.inSampleSize *= 2;
		}
		return decodeBitmap(BitmapFactory.decodeFile(f.getPath(), options));
	}
	
	/**
	 * The bitmap itself when it fits MAX_SIZE, else a copy scaled down to fit it.
	 */
	public static Bitmap decodeBitmap(Bitmap b)
	{
		if (b == null) {
			return null;
		}
		int longest = Math.max(b.getWidth(), b.getHeight());
		if (longest <= MAX_SIZE) {
			return b;
		}
		return Bitmap.createScaledBitmap(b, b.getWidth() * MAX_SIZE / longest,
				b.getHeight() * MAX_SIZE / longest, true);
	}
}
