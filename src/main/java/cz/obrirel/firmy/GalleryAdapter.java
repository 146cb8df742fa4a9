package cz.obrirel.firmy;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import cz.telsavan.imageviewloader.ImageViewLoader;
import cz.telsavan.widget.AnuPagerAdapter;

/**
 * Pager adapter that works in one of two modes, chosen by the constructor. In bitmap mode, bitmaps
 * arrive later through setPhoto. In URL mode, its own ImageViewLoader fetches each page's image. A
 * non-null mPhotos means bitmap mode. Because getItemPosition returns POSITION_NONE, each
 * notifyDataSetChanged rebuilds every page, which is how a bitmap set later becomes visible.
 */
public class GalleryAdapter extends AnuPagerAdapter {

	/**
	 * Set only by the bitmap constructor. getPageCount and anuInstantiateItem check it before
	 * falling back to mPhotoUrls.
	 */
	private Bitmap[] mPhotos;
	private String[] mPhotoUrls;
	private LayoutInflater mLayoutInflater;
    /**
     * Created only by the URL constructor, so bitmap-mode pages never touch it.
     */
    private ImageViewLoader mImageViewLoader;

	public GalleryAdapter(Context context, Bitmap[] photos) {
		mPhotos = photos;
		mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}	
	
	public GalleryAdapter(Context context, String[] photoUrls) {
		mPhotoUrls = photoUrls;
		mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mImageViewLoader = new ImageViewLoader(3, 5 * 1024 * 1024);
	}		
	
	/**
	 * Meant for bitmap mode, and index must lie within the array passed to the constructor.
	 */
	public void setPhoto(int index, Bitmap photo) {
		mPhotos[index] = photo;
		notifyDataSetChanged();
	}	
	
	@Override
	public int getPageCount() {
		return mPhotos != null ? mPhotos.length : mPhotoUrls.length;
	}

	@Override
	public Object anuInstantiateItem(ViewGroup container, int position) {

		ImageView image = (ImageView)mLayoutInflater.inflate(R.layout.detail_image, null);
		// The minimum size is taken from the container's measured size so the image covers the
		// whole page.
		image.setMinimumWidth(container.getMeasuredWidth());
		image.setMinimumHeight(container.getMeasuredHeight());
		
		Bitmap bm = null;
		if (mPhotos != null) {
			bm = mPhotos[position];	
		}
		// A bitmap that is present is shown center-cropped. A bitmap-mode slot still null is
		// cleared. Any other case is URL mode.
		if (bm != null) {
			image.setImageBitmap(bm);
			image.setScaleType(ImageView.ScaleType.CENTER_CROP);
		}
		else if (mPhotos != null) {
			image.setImageBitmap(null);
		}
		else if (bm == null) {
			// In URL mode a placeholder is shown while the loader fetches the image. The load starts
			// after it, so an image already in the cache replaces it at once.
			image.setImageResource(R.drawable.search_placeholder);
			image.setScaleType(ImageView.ScaleType.CENTER_CROP);
			mImageViewLoader.loadImageAtUrl(mPhotoUrls[position], image, R.drawable.search_placeholder);
		}
		
		container.addView(image);
		return image;
	}

	@Override
	public void anuDestroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public int getItemPosition(Object object) {
		// POSITION_NONE makes the pager drop and re-create every page on each data change,
		// including after setPhoto.
		return POSITION_NONE;
	}	
}
