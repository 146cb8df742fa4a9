/*
 * Immutable pair of a thumbnail path and a full image path that can travel inside a Parcel or
 * Bundle.
 */
package cz.telsavan.imagegallery;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * model pre polozku galerie
 */
public class ImageGalleryItem implements Parcelable {

	public final String path;
	public final String thumbnailPath;

	/**
	 * The thumbnail path comes first, the reverse of the field order.
	 */
	public ImageGalleryItem( String thumbnailPath, String path) {
		this.thumbnailPath = thumbnailPath;
		this.path = path;
	}
	
	/**
	 * Reads in the same order writeToParcel writes, thumbnail first; changing one order without
	 * the other swaps the two paths.
	 */
	public ImageGalleryItem(Parcel in) {
		thumbnailPath = in.readString();
		path = in.readString();
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(thumbnailPath);
		dest.writeString(path);
	}
	
	public static final Parcelable.Creator<ImageGalleryItem> CREATOR = new Parcelable.Creator<ImageGalleryItem>() {
		@Override
		public ImageGalleryItem createFromParcel(Parcel in) {
			return new ImageGalleryItem(in);
		}

		@Override
		public ImageGalleryItem[] newArray(int size) {
			return new ImageGalleryItem[size];
		}
	};
}
