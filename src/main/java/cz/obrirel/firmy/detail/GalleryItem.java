/*
 * Pairs the address of an image's thumbnail with the address of the full image.
 */
package cz.obrirel.firmy.detail;

public class GalleryItem
{
	public String mThumbUrl;
	public String mImgUrl;
	
	public GalleryItem(String thumbUrl, String imgUrl)
	{
		mThumbUrl = thumbUrl;
		mImgUrl = imgUrl;
	}

}
