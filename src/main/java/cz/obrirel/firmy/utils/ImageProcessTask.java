/*
 * Decodes a camera image (a JPEG byte array or an InputStream) on a background thread, brings it
 * to a 3:2 shape, scales it, optionally rotates it, and returns JPEG bytes to a callback on the
 * main thread. The setters only record values and flags, so they must be called before execute.
 * Any image whose long-to-short side ratio is not exactly 1.5 is first center-cropped to 1280x1920
 * or 1920x1280. Byte arrays then take the rotating resize, and streams take the orientation-aware
 * resize. Failures, including OutOfMemoryError, reach onImageProcessTaskFail.
 */
package cz.obrirel.firmy.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.Serializable;

public class ImageProcessTask extends AsyncTask<Object, Void, ImageProcessTask.DataContainer> {
	
	@SuppressWarnings("unused")
	private static final String TAG = "CameraActivity";

	private Context mContext;
	private boolean mMakePreview = false;
	private boolean mResize = false;
	/**
	 * Set only by setRotation. Without it, the byte-array path never rotates.
	 */
	private boolean mHandleRotation = false;
	
	private int mRatioOriginal2Preview;
	/**
	 * Width-to-height ratio of the output. The resize methods divide the target size by it, so
	 * scaling takes effect only after setSizeAndAspect has also set mResize.
	 */
	private double mAspectX2Y;
	/**
	 * For landscape images this is the output width; for portrait images on the stream path it is
	 * the output height.
	 */
	private int mSize;
	private ImageProcessTaskCallback mImageProcessTaskCallback;
	/**
	 * A rotation in degrees. getResizedBitmap maps 0, 90, 180 and 270 to 90, 0, 270 and 180; any
	 * other value gives no rotation.
	 */
	private int mRotation;

	public static final int JPEG_QUALITY = 90;
	
	public interface ImageProcessTaskCallback {
		void onImageProcessTaskFinish(DataContainer dc);
		void onImageProcessTaskFail();
	}
	
	public ImageProcessTask(Context context, ImageProcessTaskCallback imageProcessTaskCallback) {
		this.mContext = context;
		mImageProcessTaskCallback = imageProcessTaskCallback;
	}
	
	public void setRotation(int rotation) {
		mHandleRotation = true;
		mRotation = rotation;
	}
	
	public void setRatioOriginal2Preview(int ratio) {
		mRatioOriginal2Preview = ratio;
		mMakePreview = true;
	}
	
	public void setSizeAndAspect(int size, double aspect) {
		mSize = size;
		mAspectX2Y = aspect;
		mResize = true;
	}

	public static class DataContainer implements Serializable  {
		public byte[] image;
		public byte[] preview;
	}
	
	@Override
	protected void onPreExecute() {}
	
	@Override
	protected DataContainer doInBackground(Object... params) {
		// Only the first argument is used. A null, an undecodable image or any type other than
		// byte[] or InputStream returns null, which ends in the fail callback.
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
			
			// Orientation is taken before cropping. A square image counts as landscape.
			int w = bmp.getWidth(); int h = bmp.getHeight(); boolean isPortrait = w<h;
			float aspect=(float) Math.max(bmp.getWidth(),bmp.getHeight()) / Math.min(bmp.getWidth(),bmp.getHeight());
			
			// The comparison is exact, so 4000x3000 (1.333) is cropped to 1920x1280 while a true
			// 3:2 image skips this step. Note that scaleCenterCrop takes height before width.
			if (aspect != 1.5) {
				if (w < h) { // default aspect
					w = 1280; h = 1920;
				} else {
					w = 1920; h = 1280;
				}
				bmp = scaleCenterCrop(bmp, h, w);
			}
			
			// data still holds the original input, so the branch depends on its type. Only the
			// byte-array branch can rotate.
			if (data instanceof InputStream) {
				bmp = getResizedBitmap(bmp, mSize, false, isPortrait);
			} else {
				bmp = getResizedBitmap(bmp, mSize, false);
			}
			
			dc.image = bitmap2ByteArray(bmp);
			
			return dc;
			
		} catch (OutOfMemoryError e) {
			return null;
		}
	}
	
	@Override
	protected void onPostExecute(DataContainer result) {
		if (mImageProcessTaskCallback != null) {
			if (result!=null) {
				mImageProcessTaskCallback.onImageProcessTaskFinish(result);
			} else {
				mImageProcessTaskCallback.onImageProcessTaskFail();
			}
		}
	}
	
	private Bitmap cropBitmap(Bitmap bmp) {
		
		int height = bmp.getHeight();
		int width = bmp.getWidth(); 
   	    boolean landscape = width > height;
   	    double targetAsp = landscape ? 1 : 0;
   	    mSize = (mSize == 0) ? Math.max(width, height) : mSize;
   	    
   	 
   	    int x=0;
   	    int h=height;
   	    
   	    if (mResize) {
	   	    int croppedWidth = (int) (height * targetAsp);
	        
	        if (croppedWidth > width) {
	            h = (int) (width / targetAsp);
	        } else {
	            x = (width - croppedWidth) / 2;
	        }
   	    }
   	    
   	    Bitmap cropped = Bitmap.createBitmap(bmp, x, 1, 1, h);
    	
		return cropped;
	}
	
    /**
     * Keeps the largest centered region of source with aspect newWidth/newHeight and scales it
     * uniformly to newWidth. Example: 4000x3000 to 1920x1280 (asp 1.5) gives a crop width of 4500,
     * which is too wide. The full 4000 width is kept with height 2666 from y 167, then scaled by
     * 0.48 to about 1920x1280.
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

        // The target rectangle for the new, scaled version of the source bitmap will now
        // be
        RectF targetRect = new RectF(left, top, left + scaledWidth, top + scaledHeight);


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
        // The same factor is used on both axes. The crop already has the target aspect, so its
        // height scales to about newHeight.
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
	
	private Bitmap getResizedBitmap(Bitmap bm ,
			int newWidth, boolean aspect) {

		// This method is used for byte-array input. The mapping turns the stored rotation into the
		// angle applied to the bitmap.
		int rotation = 0;
		switch (mRotation) {
		case 0: rotation = 90; break;
		case 90: rotation = 0; break;
		case 180: rotation = 270; break;
		case 270: rotation = 180; break;
		}

		int width = bm.getWidth();
		int height = bm.getHeight();

		float scaleWidth = ((float) newWidth) / width;
		// Sets the width to newWidth and the height to newWidth/mAspectX2Y. For example, mSize
		// 1200 with aspect 1.5 maps 1920x1280 to 1200x800.
		float scaleHeight = (float) (newWidth/mAspectX2Y) / height;

		// CREATE A MATRIX FOR THE MANIPULATION
		Matrix matrix = new Matrix();
		// ROTATE AND RESIZE THE BIT MAP
		if (mHandleRotation) matrix.preRotate(rotation);
		// The rotation was added first, so the scale factors act on the axes of the rotated image.
		// Both callers pass false for aspect, so scaling happens only when mResize is set.
		if (mResize || aspect) matrix.postScale(scaleWidth, scaleHeight);

		// "RECREATE" THE NEW BITMAP
		Bitmap resizedBitmap = Bitmap.createBitmap(bm, 0, 0, width, height, matrix,
				false);
		return resizedBitmap;
	}

	private Bitmap getResizedBitmap(Bitmap bm ,
			int newSize, boolean aspect, boolean portrait) {

		int width = bm.getWidth();
		int height = bm.getHeight();
		
		float scaleHeight;
		float scaleWidth;
		
		// Portrait images get the long side, the height, set to newSize. For example, 1280x1920
		// with mSize 1200 and aspect 1.5 gives scales of 0.625 on both axes, producing 800x1200.
		// Landscape images get newSize as the width instead.
		if (portrait) {
			scaleHeight = (float) newSize/height;
			scaleWidth = (float) (newSize/mAspectX2Y)/width;
		} else {
			scaleWidth = (float) newSize/width;
			scaleHeight = (float) (newSize/mAspectX2Y)/height;
		}

		// CREATE A MATRIX FOR THE MANIPULATION
		Matrix matrix = new Matrix();
		// RESIZE THE BIT MAP
		if (mResize || aspect) matrix.postScale(scaleWidth, scaleHeight);

		// "RECREATE" THE NEW BITMAP
		Bitmap resizedBitmap = Bitmap.createBitmap(bm, 0, 0, width, height, matrix,
				false);
		return resizedBitmap;
	}

	/**
	 * Encodes the bitmap as a JPEG at quality 90 into memory. The result becomes
	 * DataContainer.image.
	 */
	private byte[] bitmap2ByteArray(Bitmap bitmap) {
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, stream);
		byte[] byteArray = stream.toByteArray();
		return byteArray;
	}
}
