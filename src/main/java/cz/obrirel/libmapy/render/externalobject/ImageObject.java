package cz.obrirel.libmapy.render.externalobject;

/**
 * Immutable description of one image for ExternalObjectRenderModule. Its ID is the key for later
 * move and remove calls.
 */
public class ImageObject {
    private final int mId;
    private final int mWidth;
    private final int mHeight;
    private final String mPath;
    private final String mTitle;
    private final String mSubtitle;
    private final String mSubtitle2;


    /**
     *
     * @param id ID of the object
     * @param width Width on the map (corresponding to icon_scale 1)
     * @param height Height on the map (corresponding to icon_scale 1)
     * @param filePath URI of the image in application assets
     *
     */
    public ImageObject(int id, int width, int height, String filePath, String title, String SubTitle, String SubTitle2) {
        // No argument is checked. Null strings are stored as given and reach addImageObject's
        // native call unchanged.
        mId = id;
        mWidth = width;
        mHeight = height;
        mPath = filePath;
        mTitle = title;
        mSubtitle = SubTitle;
        mSubtitle2 = SubTitle2;
    }

    public int getId() {
        return mId;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    public String getFilePath(){
        return mPath;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getSubtitle() {
        return mSubtitle;
    }
    public String getSubtitle2() {
        return mSubtitle2;
    }
}
