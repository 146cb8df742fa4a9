/*
 * Wraps one array of gallery items in two adapters that share a single ImageViewLoader: a list
 * adapter that fills a grid with thumbnails from each item's thumbnailPath, and a pager adapter
 * that builds one full-size page per item from its path. The scaling flags are read each time a
 * page is instantiated, so setting them changes only pages created afterward. Both adapters index
 * the same array, so a thumbnail's grid position equals the pager page of its photo.
 */
package cz.telsavan.imagegallery;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import cz.telsavan.imageviewloader.ImageViewLoader;
import cz.telsavan.widget.AnuImageView;
import cz.telsavan.widget.AnuPagerAdapter;

public class ImageGalleryAdapter {


	private ImageViewLoader				mImageViewLoader;
	
	private PhotoGalleryDetailAdapter	mDetailAdapter;
	private ImageGalleryItem[]					mPhotos;
	
	private PhotoGalleryThumbAdapter	mThumbnailAdapter;
	
	private boolean mScaleImageToFit = true;
	private boolean mImageScalingEnabled = true;
	
	public ImageGalleryAdapter(Context con, ImageGalleryItem[] photos, int backgroundColor) {
		mPhotos = photos;
		// Casting 5 to long first makes the whole multiplication long; the second argument is
		// 5,242,880.
		mImageViewLoader = new ImageViewLoader(3, (long)5*1024*1024);
		mThumbnailAdapter = new PhotoGalleryThumbAdapter(con, photos);
		mDetailAdapter = new PhotoGalleryDetailAdapter( con);
	}
	public void setScaleImageToFit(boolean scale) {
		this.mScaleImageToFit = scale;
	}
	
	public void setImageScalingEnabled(boolean enabled) {
		this.mImageScalingEnabled = enabled;
	}
	
	public PhotoGalleryThumbAdapter getThumbnailAdapter() {
		return mThumbnailAdapter;
	}
	
	public PhotoGalleryDetailAdapter getDetailAdapter() {
		return mDetailAdapter;
	}
	
	class PhotoGalleryDetailAdapter extends AnuPagerAdapter implements ImageViewLoader.ImageViewLoadedCallback {
		private LayoutInflater mInflater;
		private Context			mContext;
		private ImageGalleryFragment4.OnPhotoTouchListener mPhotoTouchListener;

		private PhotoGalleryDetailAdapter( Context context) {
			super();
			mContext = context;
			mInflater = LayoutInflater.from(mContext);
		}
		
		void setOnPhotoTouchListener( ImageGalleryFragment4.OnPhotoTouchListener listener) {
			this.mPhotoTouchListener = listener;
		}
		
		@Override 
		public int getPageCount() { 
			return mPhotos.length; 
		} 

		@Override 
		public Object anuInstantiateItem(ViewGroup container, int position) { 
			
			// The position comes from the pager and must lie between 0 and mPhotos.length - 1, the
			// count reported by getPageCount.
			ImageGalleryItem photo = mPhotos[position];

			// Inflated without a parent and then added to the container by hand below; the
			// progress view stays visible until the loader reports success in onImageViewLoaded.
			View photoDetailView = mInflater.inflate(R.layout.list_gallerydetail, null);
			
			photoDetailView.findViewById(R.id.galleryDetailProgress).setVisibility(View.VISIBLE);
			
			AnuImageView imageV = (AnuImageView) photoDetailView.findViewById(R.id.galleryDetailImage);
			
			imageV.enableScaleMode(mImageScalingEnabled);
			imageV.setScaleFitView(mScaleImageToFit);
			imageV.setOnImageViewTouchActionListener(mPhotoTouchListener);
			
			mImageViewLoader.loadImageAtUrl(photo.path, imageV, this, 0, ImageView.ScaleType.FIT_CENTER, ImageView.ScaleType.FIT_CENTER);

			container.addView(photoDetailView); 

			return photoDetailView; 
		} 

		@Override 
		public void anuDestroyItem(ViewGroup container, int position, Object object) { 
			View photoDetailView = (View) object; 
			container.removeView(photoDetailView); 
		} 

		@Override 
		public boolean isViewFromObject(View v, Object o) { 
			// Each page object handed to the pager is the inflated root view itself, so an
			// identity comparison is enough.
			return v == o; 
		} 
		
		@Override
		public void onImageViewLoaded(String urlString, ImageView v, boolean loadedFromFile) {
			// The progress view is found through the image view's parent, so the layout must keep
			// both under one group; a view already detached from its page has no parent and is
			// skipped.
			ViewGroup viewGroup = (ViewGroup)v.getParent();
			if (viewGroup != null) {
				viewGroup.findViewById(R.id.galleryDetailProgress).setVisibility(View.GONE);
			}
		}
		
		@Override
		public void onImageViewLoadFailed(String urlString, ImageView v) {
		}

	}

	class PhotoGalleryThumbAdapter extends ArrayAdapter<ImageGalleryItem> implements ImageViewLoader.ImageViewLoadedCallback {
		private PhotoGalleryThumbAdapter(Context context, ImageGalleryItem[] photos) {
			// Resource id 0 is never inflated, because getView is overridden and builds its views
			// itself.
			super(context, 0, photos);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			ImageGalleryItem photo = getItem(position);

			AnuImageView imageView;
			// A recycled view is cast directly, so the grid must hand back only views that this
			// adapter created.
			if ( convertView != null ) {
				imageView = (AnuImageView)convertView;
			} else {
				imageView = new AnuImageView(getContext());
			}

			imageView.setAspectRatio(1);

			imageView.setBackgroundColor(Color.parseColor("#EBEBEB"));

			// Clears a recycled view's previous bitmap so the old thumbnail does not show while
			// the new one loads.
			imageView.setImageBitmap(null);
			
			mImageViewLoader.loadImageAtUrl(photo.thumbnailPath, imageView, this, 0, ImageView.ScaleType.CENTER_CROP, ImageView.ScaleType.CENTER_CROP);

			return imageView;
		}
		
		@Override
		public void onImageViewLoaded(String urlString, ImageView v, boolean loadedFromFile) {
	
		}
		
		@Override
		public void onImageViewLoadFailed(String urlString, ImageView v) {
		}

	}
	
}
