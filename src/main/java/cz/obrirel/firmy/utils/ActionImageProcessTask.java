/*
 * Decodes a camera image (a JPEG byte array or an InputStream) on a background thread, scales it
 * to a target width, re-encodes it as JPEG and hands the bytes to a listener on the main thread.
 * Call setSize and setMinHeight before execute, since doInBackground reads both. If scaling to
 * that width would leave the image shorter than the minimum height, it is center-cropped to that
 * width and height instead. Decode failures, unsupported input and OutOfMemoryError all end in
 * onImageProcessTaskFail rather than an exception.
 */
package cz.obrirel.firmy.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.Serializable;

public class ActionImageProcessTask extends AsyncTask<Object, Void, ActionImageProcessTask.DataContainer> {
	
	@SuppressWarnings("unused")
	private static final String TAG = "CameraActivity";

	private Context mContext;

	/**
	 * Target output width in pixels. It stays 0 unless setSize is called before the task runs.
	 */
	private int mSize;
	/**
	 * Smallest acceptable output height. If plain width scaling would give less than this,
	 * doInBackground switches to scaleCenterCrop.
	 */
	private int mMinHeight;
	private OnActionImageProcessListener mOnActionImageProcessListener;

	public static final int JPEG_QUALITY = 90;
	
	/**
	 * When a listener is set, exactly one of these methods is called per run, from onPostExecute
	 * on the main thread.
	 */
	public interface OnActionImageProcessListener {
		void onImageProcessTaskFinish(DataContainer dc);
		void onImageProcessTaskFail();
	}
	
	/**
	 * doInBackground fills only image; preview stays null.
	 */
	public class DataContainer implements Serializable  {
		public byte[] image;
		public byte[] preview;
	}
	
	public ActionImageProcessTask(Context context, OnActionImageProcessListener imageProcessTaskCallback) {
		this.mContext = context;
		mOnActionImageProcessListener = imageProcessTaskCallback;
	}
	
	public void setSize(int size) {
		mSize = size;
	}
	
	public void setMinHeight(int minHeight) {
		mMinHeight = minHeight;
	}
	
	@Override
	protected void onPreExecute() {}
	
	@Override
	protected DataContainer doInBackground(Object... params) {
		// Only the first argument is used. A null, an undecodable image or any type other than
		// byte[] or InputStream returns null, which becomes the fail callback.
		Object data = params[0];
		DataContainer dc = new DataContainer();
		
		if (data == null) return null;
		
		Bitmap bmp;
		try {
			bmp = null;
			if (data instanceof byte[]) {
				data = (byte[]) data;
				if (data != null) bmp = BitmapFactory.decodeByteArray((byte[]) data, 0, ((byte[]) data).length);
			} else {
				if (data instanceof InputStream) {
					data = (InputStream) data;
					bmp = BitmapFactory.decodeStream((InputStream) data);
				} else {
					return null;
				}
			}
				
			if (bmp == null) return null;
			
			int origWidth = bmp.getWidth();
			int origHeight = bmp.getHeight();
			float aspect = (float) bmp.getWidth() / bmp.getHeight();
			// The result times origHeight is the height the image would have at width mSize. For
			// example, 4000x3000 with mSize 1000 gives aspect 1.333, scale 0.25 and height 750.
			float scale = (float) mSize / aspect / origHeight;
			// With mMinHeight 800, that 750 fails the test, so the image is cropped and scaled to
			// 1000x800 rather than 1000x750.
			if (origHeight * scale >= mMinHeight) {
				bmp = getResizedBitmap(bmp, mSize,  aspect);
			} else {
				bmp = scaleCenterCrop(bmp, mMinHeight, mSize);
			}
			
			dc.image = bitmap2ByteArray(bmp);
			
			
			return dc;
			
		} catch (OutOfMemoryError e) {
			return null;
		}
	}
	
	@Override
	protected void onPostExecute(DataContainer result) {
		if (mOnActionImageProcessListener != null) {
			if (result!=null) {
				mOnActionImageProcessListener.onImageProcessTaskFinish(result);
			} else {
				mOnActionImageProcessListener.onImageProcessTaskFail();
			}
		}
	}
	
	
    /**
     * Cuts the largest centered region of source that has the aspect newWidth/newHeight, then
     * scales it to newWidth. Example: a 4000x3000 source with a target of 1000x800 (asp 1.25)
     * keeps 3750x3000 starting at x 125, then scales by 0.2667 to 1000x800.
     */
    public Bitmap scaleCenterCrop(Bitmap source, int newHeight, int newWidth) {
    	
    	float asp = (float) newWidth/newHeight;
        int sourceWidth = source.getWidth();
        int sourceHeight = source.getHeight();

        // Compute the scaling factors to fit the new height and width, respectively.
        // To cover the final image, the final scaling will be the bigger 
        // of these two.
        float xScale = (float) newWidth / sourceWidth;
        float yScale = (float) newHeight / sourceHeight;
        float scale = Math.max(xScale, yScale);

        // Now get the size of the source bitmap when scaled
        float scaledWidth = scale * sourceWidth;
        float scaledHeight = scale * sourceHeight;

        // Let's find out the upper left coordinates if the scaled bitmap
        // should be centered in the new size give by the parameters
        float left = (newWidth - scaledWidth)/2;
        float top = (newHeight - scaledHeight)/2;

        Bitmap dest;
        int nx1 = 0;
        int nx2 = sourceWidth;
        int ny1 = 0;
        int ny2 = sourceHeight;
        

		int height = source.getHeight();
		int width = source.getWidth(); 
        int croppedWidth = (int) (height * asp);
        
        // Crop the source to the target aspect ratio, centered
        if (croppedWidth > width) {
            int prevHeight = height;
            croppedWidth = width;
            height = (int) (croppedWidth / asp);
            int y = (int) ((prevHeight - height) / 2);
            ny1 = y;
            ny2 = height;
        } else {
            int x = (width - croppedWidth) / 2;
            nx1 = x;
            nx2 = croppedWidth;
        }
    	
        float scaleX = (float) newWidth  / nx2;
        float scaleY = (float) newHeight / ny2;
        
        Matrix matrix = new Matrix();
        // One factor is used for both axes. The crop already has the target aspect, so height
        // times newWidth/nx2 comes out at about newHeight.
        matrix.postScale(scaleX, scaleX);
        
        dest = Bitmap.createBitmap(source, nx1, ny1, nx2, ny2, matrix, false);

        return dest;
    }
	
	private void saveBitmap(Bitmap bitmap, String name) {
		try {

			File root = Environment.getExternalStorageDirectory();
			FileOutputStream fout = new FileOutputStream(new File(root, name));
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fout);

		} catch (Exception e) {
		}
	}
	
	/**
	 * Since aspect is width/height, scaleHeight equals scaleWidth, so the bitmap is scaled
	 * uniformly to newWidth. For example, 3000x4000 with newWidth 1000 becomes 1000x1333.
	 */
	private Bitmap getResizedBitmap(Bitmap bm ,
			int newWidth, float aspect) {

		int width = bm.getWidth();
		int height = bm.getHeight();


		float scaleWidth = ((float) newWidth) / width;
		float scaleHeight = ((float) newWidth / aspect) / height;

		// CREATE A MATRIX FOR THE MANIPULATION
		Matrix matrix = new Matrix();
		// RESIZE THE BIT MAP
		matrix.postScale(scaleWidth, scaleHeight);

		// "RECREATE" THE NEW BITMAP
		Bitmap resizedBitmap = Bitmap.createBitmap(bm, 0, 0, width, height, matrix,
				false);
		return resizedBitmap;
	}

	/**
	 * Encodes the bitmap as a JPEG at quality 90 into memory. The resulting array is what the
	 * listener receives in DataContainer.image.
	 */
	private byte[] bitmap2ByteArray(Bitmap bitmap) {
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, stream);
		byte[] byteArray = stream.toByteArray();
		return byteArray;
	}
}
