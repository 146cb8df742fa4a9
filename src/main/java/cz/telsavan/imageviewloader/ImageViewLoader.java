package cz.telsavan.imageviewloader;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.v4.util.LruCache;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

import cz.telsavan.storage.AnuFileCache;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Load Bitmap image in background thread and cache them for later use.<br>
 * Loading can happen in background thread, because the {@code ImageViewLoader} extends the
 * {@link java.util.concurrent.ThreadPoolExecutor ThreadPoolExecutor}<br>
 * Loaded Bitmap do not have to be cached, in case the cache is disabled.
 */
public class ImageViewLoader extends ThreadPoolExecutor {
    /**
     * KEEP_ALIVE serves as both the core pool size (zero) and the keep-alive time (0 ms) in the
     * constructor calls.
     */
    private static final int MAX_POOL_SIZE = 1;
    private static final int KEEP_ALIVE = 0;

    /**
     * 2 MB
     */
    private final static int DEFAULT_CACHE_SIZE = 1024 * 1024 * 2;

    private boolean mBitmapCacheEnabled = true;
    private BitmapLruCache mBitmapCache;
    private ImageLoaderHandler mHandler;

    private static String sFileCachePath;
    private static long sFileCacheSize;

    private static ImageViewLoader myself;

    private AnuFileCache mFileCache;


    /**
     * Set custom file cache to hard drive.
     *
     * @param filePath String of the path to the cache location. This should be CacheDir
     * @param fileCacheSize in bytes
     */
    public static void setFileCache(String filePath, long fileCacheSize) {
        // These values are read only by the constructor. Set them before an instance is created;
        // they affect only instances created afterwards.
        ImageViewLoader.sFileCachePath = filePath;
        ImageViewLoader.sFileCacheSize = fileCacheSize;
    }


    /**
     * Default constructor
     *
     * @param corePoolSize Core number of threads
     * @param maximumPoolSize Maximum number of threads
     * @param bitmapCacheSize Size of the memory cache
     */
    private ImageViewLoader(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit, BlockingQueue<Runnable> workQueue, long bitmapCacheSize) {
        super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue);
        // The long size is cast to int, so values above Integer.MAX_VALUE wrap.
        this.mBitmapCache = new BitmapLruCache((int) bitmapCacheSize);
        // The handler is built with the no-argument Handler constructor, so it runs on the Looper
        // of the thread that creates the loader. Create the loader on the UI thread, because
        // handleMessage touches views.
        this.mHandler = new ImageLoaderHandler(mBitmapCache);
        if(ImageViewLoader.sFileCachePath != null) {
            this.mFileCache = new AnuFileCache(ImageViewLoader.sFileCachePath, ImageViewLoader.sFileCacheSize);
        }
    }

    /**
     * Default constructor
     *
     * @param workerCount Maximum number of threads
     * @param bitmapCacheSize Size of the memory cache
     */
    public ImageViewLoader(int workerCount, long bitmapCacheSize) {
        // Core size equals workerCount, so up to workerCount fetchers run in parallel. Core
        // workers may time out, so no worker thread stays alive once the queue drains, and the
        // next submit starts a new one. The time-out must be above zero for that. The queue is
        // unbounded, so fetchers are never rejected while the pool is running.
        this (workerCount, workerCount, 1, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(), bitmapCacheSize);
        allowCoreThreadTimeOut(true);
    }

    /**
     * Enable bitmap cache. By default bitmap cache is enabled.
     *
     * @param enabled
     */
    public void enableBitmapCache(boolean enabled) {
        // Disabling stops both lookups and puts, but entries already cached stay in memory.
        this.mBitmapCacheEnabled = enabled;
        this.mHandler.enableDrawableCache(this.mBitmapCacheEnabled);
    }

    /**
     * Enable file cache. By default is disabled.
     *
     * @param fileCacheDirectory where to save downloaded files
     * @param fileCacheSize max size of the file cache aka how much space of sd is using to save files
     */
    public void enableFileCache(String fileCacheDirectory, long fileCacheSize) {
        // This applies only to fetchers created from now on, because each fetcher copies the cache
        // reference when it is created.
        this.mFileCache = new AnuFileCache(fileCacheDirectory, fileCacheSize);
    }

    /**
     * Load new Bitmap. When loaded, bitmap is presented on {@code imageView}.<br>
     * If specified {@code identifier} is already loaded, no new process is initialized.
     *
     * @param identifier Unique identifier of the Bitmap.
     * @param imageView ImageView to set Bitmap to after is loaded.
     * @param placeholderImage Placeholder image to show before is Bitmap loaded.
     * @param bitmapFetcherClass Bitmap fetcher class.
     */
    public void loadImage(final String identifier, ImageView imageView, Drawable placeholderImage, final Class<? extends ImageFetcherInterface> bitmapFetcherClass) {
        BitmapCacheItem drawable = null;
        if (this.mBitmapCacheEnabled) {
            drawable = this.mBitmapCache.get(identifier);
        }
        // A cache hit restores the tag stored with the bitmap. On a miss, a fetch starts only when
        // the view shows nothing or carries another tag, so repeating the call for an identifier
        // that is loading or has failed queues nothing. A null placeholder leaves the drawable
        // null, so every call then queues again.
        if (drawable != null) {
            imageView.setImageBitmap(drawable.bitmap);
            imageView.setTag(drawable.tag);
        } else if (imageView.getDrawable() == null || !identifier.equals(imageView.getTag())) {
            imageView.setTag(identifier);
            imageView.setImageDrawable(placeholderImage);

            ImageFetcherInterface imageFetcherInterface;
            try {
                imageFetcherInterface = bitmapFetcherClass.newInstance();
            } catch (InstantiationException | IllegalAccessException e) {
                // Fetcher classes need an accessible no-argument constructor. If instantiation
                // fails, the view keeps the placeholder and the new tag, and no callback runs.
                return;
            }
            ImageFetcher fetcher = new ImageFetcher(identifier, imageFetcherInterface, imageView, this.mHandler);
            fetcher.setFileCache(mFileCache);
            submit(fetcher);
        }
    }


    /**
     * Load new Bitmap. When loaded, bitmap is presented on {@code imageView}.<br>
     * If specified {@code identifier} is already loaded, no new process is initialized.
     *
     * @param identifier Unique identifier of the Bitmap.
     * @param placeholderImageRes Resource ID of the placeholder drawable to show while Bitmap is loading.
     * @param bitmapFetcherClass Bitmap fetcher class.
     */
    public void loadImage(final String identifier, ImageView imageView, int placeholderImageRes, final Class<? extends ImageFetcherInterface> bitmapFetcherClass) {
        BitmapCacheItem drawable = null;
        if (this.mBitmapCacheEnabled) {
            drawable = this.mBitmapCache.get(identifier);
        }
        if (drawable != null) {
            imageView.setImageBitmap(drawable.bitmap);
            imageView.setTag(drawable.tag);
        } else if (imageView.getDrawable() == null || !identifier.equals(imageView.getTag())) {
            imageView.setImageResource(placeholderImageRes);
            imageView.setTag(identifier);

            ImageFetcherInterface imageFetcherInterface;
            try {
                imageFetcherInterface = bitmapFetcherClass.newInstance();
            } catch (InstantiationException | IllegalAccessException e) {
                return;
            }
            ImageFetcher fetcher = new ImageFetcher(identifier, imageFetcherInterface, imageView, this.mHandler);
            fetcher.setFileCache(mFileCache);
            submit(fetcher);
        }
    }

    /**
     * Load new Bitmap. When loaded, bitmap is presented on {@code imageView}.<br>
     * If specified {@code uri} is already loaded, no new process is initialized.
     *
     * @param uri Unique identifier of the Bitmap.
     * @param placeholderImageRes Resource ID of the placeholder drawable to show while Bitmap is loading.
     * @param bitmapFetcherClass Bitmap fetcher class.
     */
    public void loadImage(final String uri, ImageView imageView, int placeholderImageRes, final Class<? extends ImageFetcherInterface> bitmapFetcherClass, ImageViewLoadedCallback callback, ScaleType loadedImageScaleType, ScaleType placeholderScaleType) {
        BitmapCacheItem drawable = null;
        if (this.mBitmapCacheEnabled) {
            drawable = this.mBitmapCache.get(uri);
        }
        if (drawable != null) {
            imageView.setImageBitmap(drawable.bitmap);
            imageView.setTag(drawable.tag);
            imageView.setScaleType(loadedImageScaleType);

            // On a cache hit the callback runs synchronously on the calling thread, with fromCache
            // true, before loadImage returns.
            if (callback != null) {
                callback.onImageViewLoaded(uri, imageView, true);
            }
        } else if (imageView.getDrawable() == null || !uri.equals(imageView.getTag())) {
            imageView.setImageResource(placeholderImageRes);
            imageView.setTag(uri);
            imageView.setScaleType(placeholderScaleType);

            ImageFetcherInterface imageFetcherInterface;
            try {
                imageFetcherInterface = bitmapFetcherClass.newInstance();
            } catch (InstantiationException | IllegalAccessException e) {
                return;
            }
            ImageFetcher fetcher = new ImageFetcher(uri, imageFetcherInterface, imageView, this.mHandler);
            fetcher.setPlaceholderScaleType(placeholderScaleType);
            fetcher.setLoadedImageScaleType(loadedImageScaleType);
            fetcher.setImageViewLoadedCallback(callback);
            fetcher.setFileCache(mFileCache);
            submit(fetcher);
        }
    }

    /**
     * Load new Bitmap. When loaded, bitmap is presented on {@code imageView}.<br>
     * If specified {@code uri} is already loaded, no new process is initialized.
     *
     * @param uri Unique identifier of the Bitmap.
     * @param placeholderImageRes Resource ID of the placeholder drawable to show while Bitmap is loading.
     * @param imageFetcherInterface Instance which interface {@link cz.telsavan.imageviewloader.ImageViewLoader.ImageFetcherInterface ImageFetcherInterface} implements
     */
    public void loadImage(final String uri, ImageView imageView, int placeholderImageRes, ImageFetcherInterface imageFetcherInterface) {
        BitmapCacheItem drawable = null;
        if (this.mBitmapCacheEnabled) {
            drawable = this.mBitmapCache.get(uri);
        }
        // This overload has no drawable or tag check, so every cache miss queues a new fetch, even
        // for an identifier that is already loading.
        if (drawable != null) {
            imageView.setImageBitmap(drawable.bitmap);
            imageView.setTag(drawable.tag);
        } else {
            imageView.setImageResource(placeholderImageRes);
            imageView.setTag(uri);

            ImageFetcher fetcher = new ImageFetcher(uri, imageFetcherInterface, imageView, this.mHandler);
            fetcher.setFileCache(mFileCache);
            submit(fetcher);
        }
    }


    /**
     * Load new Bitmap. When loaded, bitmap is presented on {@code imageView}.<br>
     * If specified {@code uri} is already loaded, no new process is initialized.
     *
     * @param uri Unique identifier of the Bitmap.
     * @param placeholderImageRes Resource ID of the placeholder drawable to show while Bitmap is loading.
     * @param imageFetcherInterface Instance which interface {@link cz.telsavan.imageviewloader.ImageViewLoader.ImageFetcherInterface ImageFetcherInterface} implements
     */
    public void loadImage(final String uri, ImageView imageView, int placeholderImageRes, ImageFetcherInterface imageFetcherInterface, ImageViewLoadedCallback callback, ScaleType loadedImageScaleType, ScaleType placeholderScaleType) {
        BitmapCacheItem drawable = null;
        if (this.mBitmapCacheEnabled) {
            drawable = this.mBitmapCache.get(uri);
        }
        if (drawable != null) {
            imageView.setImageBitmap(drawable.bitmap);
            imageView.setTag(drawable.tag);
            imageView.setScaleType(loadedImageScaleType);

            if (callback != null) {
                callback.onImageViewLoaded(uri, imageView, true);
            }
        } else if (imageView.getDrawable() == null || !uri.equals(imageView.getTag())) {

            imageView.setScaleType(placeholderScaleType);
            imageView.setImageResource(placeholderImageRes);
            imageView.setTag(uri);

            ImageFetcher fetcher = new ImageFetcher(uri, imageFetcherInterface, imageView, this.mHandler);
            fetcher.setLoadedImageScaleType(loadedImageScaleType);
            fetcher.setPlaceholderScaleType(placeholderScaleType);
            fetcher.setImageViewLoadedCallback(callback);
            fetcher.setFileCache(mFileCache);
            submit(fetcher);
        }
    }

    /**
     * Load new Bitmap. When loaded, bitmap is presented on {@code imageView}.<br>
     * If specified {@code uri} is already loaded, no new process is initialized.
     *
     * @param uri Unique identifier of the Bitmap.
     * @param placeholderImageRes Resource ID of the placeholder drawable to show while Bitmap is loading.
     * @param interfaceInstance Instance which interface {@link cz.telsavan.imageviewloader.ImageViewLoader.ImageFetcherInterface ImageViewLoader.ImageFetcherInterface} implements or {@link cz.telsavan.imageviewloader.ImageViewLoader.UriImageFetcher ImageViewLoader.UriImageFetcher}
     */
    public void loadImage(final String uri, ImageView imageView, int placeholderImageRes,
                          ImageFetcherInterface interfaceInstance,
                          ScaleType loadedImageScaleType,
                          ScaleType placeholderScaleType) {
        BitmapCacheItem drawable = null;
        if (this.mBitmapCacheEnabled) {
            drawable = this.mBitmapCache.get(uri);
        }
        if (drawable != null) {
            imageView.setImageBitmap(drawable.bitmap);
            imageView.setTag(drawable.tag);
            imageView.setScaleType(loadedImageScaleType);

        } else if (imageView.getDrawable() == null || !uri.equals(imageView.getTag())) {

            imageView.setScaleType(placeholderScaleType);
            imageView.setImageResource(placeholderImageRes);
            imageView.setTag(uri);

            ImageFetcher fetcher = new ImageFetcher(uri, interfaceInstance, imageView, this.mHandler);
            fetcher.setLoadedImageScaleType(loadedImageScaleType);
            fetcher.setPlaceholderScaleType(placeholderScaleType);
            fetcher.setFileCache(mFileCache);
            submit(fetcher);
        }
    }

    /**
     * Load new Bitmap from specified URI. When loaded, bitmap is presented on {@code imageView}.<br>
     * If specified {@code uri} is already loaded, no new process is initialized.
     *
     * @param uri Bitmap uri.
     * @param imageView ImageView to set Bitmap to after is loaded.
     * @param placeholderImage Placeholder image to show before is Bitmap loaded.
     */
    public void loadImageAtUrl(String uri, ImageView imageView, Drawable placeholderImage) {
        this.loadImage(uri, imageView, placeholderImage, UriImageFetcher.class);
    }

    /**
     * Load new Bitmap from specified URI. When loaded, bitmap is presented on {@code imageView}.<br>
     * If specified {@code uri} is already loaded, no new process is initialized.
     *
     * @param uri Bitmap uri.
     * @param imageView ImageView to set Bitmap to after is loaded.
     * @param placeholderImageResId Resource ID of placeholder image to show before is Bitmap loaded.
     */
    public void loadImageAtUrl(String uri, ImageView imageView, int placeholderImageResId) {
        this.loadImage(uri, imageView, placeholderImageResId, UriImageFetcher.class);
    }

    /**
     * Load new Bitmap from specified URI. When loaded, bitmap is presented on {@code imageView}.<br>
     * If specified {@code uri} is already loaded, no new process is initialized.
     *
     * @param uri Bitmap uri.
     * @param imageView ImageView to set Bitmap to after is loaded.
     * @param placeholderImageResId Resource ID of placeholder image to show before is Bitmap loaded.
     */
    public void loadImageAtUrl(String uri, ImageView imageView, int placeholderImageResId, ScaleType loadedImageScaleType, ScaleType placeholderScaleType) {
        this.loadImage(uri, imageView, placeholderImageResId, UriImageFetcher.class, null, loadedImageScaleType, placeholderScaleType);
    }

    /**
     * Load new Bitmap from specified URI. When loaded, bitmap is presented on {@code imageView}.<br>
     * If specified {@code uri} is already loaded, no new process is initialized.
     *
     * @param uri Bitmap uri.
     * @param imageView ImageView to set Bitmap to after is loaded.
     * @param placeholderImageResId Resource ID of placeholder image to show before is Bitmap loaded.
     */
    public void loadImageAtUrl(String uri, ImageView imageView, ImageViewLoadedCallback callback, int placeholderImageResId, ScaleType loadedImageScaleType, ScaleType placeholderScaleType) {
        this.loadImage(uri, imageView, placeholderImageResId, UriImageFetcher.class, callback, loadedImageScaleType, placeholderScaleType);
    }


    /**
     * Load new Bitmap from specified file. When loaded, bitmap is presented on {@code imageView}.<br>
     * If specified {@code filePath} is already loaded, no new process is initialized.
     *
     * @param filePath Bitmap file path.
     * @param imageView ImageView to set Bitmap to after is loaded.
     * @param placeholderImageResId Resource ID of placeholder image to show before is Bitmap loaded.
     */
    public void loadImageFile(String filePath, ImageView imageView, int placeholderImageResId, ScaleType loadedImageScaleType, ScaleType placeholderScaleType) {
        this.loadImage(filePath, imageView, placeholderImageResId, FileImageFetcher.class, null, loadedImageScaleType, placeholderScaleType);
    }

    /**
     * Load Bitmap from byte array.
     *
     * @param uri passed to {@link cz.telsavan.imageviewloader.ImageViewLoader.ImageFetcherInterface#getImageTag() ()} for {@link android.widget.ImageView#getTag() }. By this you can check and recognize, if current ImageView is loading same image.
     * @param imageData raw image data
     */
    public void loadImageFromRawData(String uri, byte[] imageData, ImageView imageView, int placeholderImageRes) {
        BitmapCacheItem drawable = null;
        if (this.mBitmapCacheEnabled) {
            drawable = this.mBitmapCache.get(uri);
        }
        if (drawable != null) {
            imageView.setImageBitmap(drawable.bitmap);
            imageView.setTag(uri);
        } else if (imageView.getDrawable() == null || !uri.equals(imageView.getTag())) {
            imageView.setImageResource(placeholderImageRes);
            imageView.setTag(uri);

            final DataDecodeImageFetcher imageFetcherInterface = new DataDecodeImageFetcher();
            imageFetcherInterface.setImageData(imageData);

            // No file cache is set here, because the data is decoded directly from memory.
            ImageFetcher fetcher = new ImageFetcher(uri, imageFetcherInterface, imageView, this.mHandler);
            submit(fetcher);
        }
    }

    /**
     * Shutdown thread pool and clear memory cache.
     */
    public void destroy() {
        // shutdown() does not cancel queued fetchers. They still run and post results, which can
        // refill the cache after evictAll(). Later submits are rejected with
        // RejectedExecutionException under the default policy.
        shutdown();
        mBitmapCache.evictAll();
    }

    /**
     * Interface to get Bitmap from user defined source.<br>
     * For loading from URI use {@link cz.telsavan.imageviewloader.ImageViewLoader.UriImageFetcher UriImageFetcher}.
     */
    public static abstract class ImageFetcherInterface {
        protected AnuFileCache mFileCache;

        protected AnuFileCache getFileCache() {
            return this.mFileCache;
        }

        protected void setFileCache(AnuFileCache fileCache) {
            this.mFileCache = fileCache;
        }

        public abstract Bitmap loadDrawable(String identifier);

        /**
         * Returns tag of the ImageView and of the loaded Bitmap. Allows you to check, if other same {@link cz.telsavan.imageviewloader.ImageViewLoader ImageViewLoader} is already loading this Bitmap.
         *
         * @return Tag instance of the Bitmap
         */
        public abstract String getImageTag();
    }

    public static interface ImageViewLoadedCallback {
        public void onImageViewLoaded(String uri, ImageView imageView, boolean fromCache);
        public void onImageViewLoadFailed(String uri, ImageView imageView);
    }

    /**
     * Possibly runs on UI thread
     */
    private static class ImageLoaderHandler extends Handler {
        private LruCache<String, BitmapCacheItem> mDrawableCache;
        private boolean mDrawableCacheEnabled = true;

        public ImageLoaderHandler(LruCache<String, BitmapCacheItem> drawableCache) {
            this.mDrawableCache = drawableCache;
        }

        /**
         * Bitmap caching.<br>
         * When {@code enabled} is {@code false}, this object does not save Bitmap to memory cache.
         *
         * @param enabled
         */
        public void enableDrawableCache(boolean enabled) {
            this.mDrawableCacheEnabled = enabled;
        }

        @Override
        public void handleMessage(Message msg) {

            // msg.obj is the fetcher itself, so the bitmap written on the worker thread is read
            // here after the message hand-off.
            ImageFetcher fetcher = (ImageFetcher) msg.obj;
            ImageView imageView = fetcher.getImageView();
            String identifier = fetcher.getIdentifier();
            Bitmap drawable = fetcher.getDrawable();

            if (imageView != null) {
                // A recycled ImageView may have been retagged for another image while this fetch
                // ran. Only a view still tagged with this identifier is updated; otherwise the
                // result is dropped with no caching and no callback.
                if (identifier.equals(imageView.getTag())) { // out of date check
                    if (drawable != null) {
                        BitmapCacheItem item = new BitmapCacheItem();
                        item.bitmap = drawable;
                        // The fetcher's tag is stored with the bitmap so that a later cache hit
                        // sets the same tag. If a fetcher's tag differs from the identifier, a
                        // later call for that identifier sees a mismatched tag and fetches again
                        // on a cache miss.
                        item.tag = fetcher.getImageTag();


                        if (this.mDrawableCacheEnabled) {
                            this.mDrawableCache.put(identifier, item);
                        }
                        imageView.setScaleType(fetcher.getLoadedImageScaleType());
                        imageView.setImageBitmap(drawable);
                        imageView.setTag(fetcher.getImageTag());

                        ImageViewLoadedCallback callback = fetcher.getImageViewLoadedCallback();
                        if (callback != null) {
                            callback.onImageViewLoaded(identifier, imageView, false);
                        }
                    } else {
                        ImageViewLoadedCallback callback = fetcher.getImageViewLoadedCallback();
                        if (callback != null) {
                            callback.onImageViewLoadFailed(identifier, imageView);
                        }
                    }
                }
            }
        }
    }

    /**
     * Runs on worker thread
     */
    private class ImageFetcher implements Runnable {
        /**
         * The view is held weakly so that a queued fetch does not keep a discarded view, or
         * whatever it references, from being collected.
         */
        private WeakReference<ImageView> mImageView;
        private ImageFetcherInterface mImageFetcherInterface;
        private String mKey;
        private ScaleType mLoadedImageScaleType;
        private ScaleType mPlaceholderScaleType;
        private ImageViewLoadedCallback mImageViewLoadedCallback;
        private Handler mHandler;
        private Bitmap mBitmap;
        private AnuFileCache mFileCache;

        public ImageFetcher(String identifier, ImageFetcherInterface imageFetcherInterface, ImageView imageView, Handler handler) {
            this.mKey = identifier;
            this.mImageView = new WeakReference<ImageView>(imageView);
            this.mHandler = handler;
            this.mImageFetcherInterface = imageFetcherInterface;

            // default values
            this.mLoadedImageScaleType = imageView.getScaleType();
            this.mPlaceholderScaleType = this.mLoadedImageScaleType;
        }

        public Bitmap getDrawable() {
            return mBitmap;
        }

        public String getIdentifier() {
            return this.mKey;
        }
        public String getImageTag() {
            return this.mImageFetcherInterface.getImageTag();
        }

        public ImageView getImageView() {
            return this.mImageView.get();
        }

        public ImageViewLoadedCallback getImageViewLoadedCallback() {
            return mImageViewLoadedCallback;
        }

        public ScaleType getLoadedImageScaleType() {
            return mLoadedImageScaleType;
        }

        @Override
        public void run() {
            ImageView imageView = getImageView();
            String identifier = getIdentifier();
            // The same check runs before loading, so no work is done for a view that was collected
            // or retagged while the fetcher waited in the queue. The message is still sent, and
            // with a null bitmap the handler reports a failure only if the view has been tagged
            // with this identifier again by then.
            if (imageView != null && identifier.equals(imageView.getTag())) {
                // The file cache is handed to the fetcher interface just before loading.
                // UriImageFetcher takes the cached path only when it is non-null.
                this.mImageFetcherInterface.setFileCache(this.mFileCache);
                this.mBitmap = this.mImageFetcherInterface.loadDrawable(this.mKey);
            }
            Message msg = this.mHandler.obtainMessage();
            msg.obj = this;
            this.mHandler.sendMessage(msg);
        }

        public void setImageViewLoadedCallback(
                ImageViewLoadedCallback imageViewLoadedCallback) {
            this.mImageViewLoadedCallback = imageViewLoadedCallback;
        }

        public void setLoadedImageScaleType(ScaleType imageScaleType) {
            this.mLoadedImageScaleType = imageScaleType;
        }

        public void setPlaceholderScaleType(ScaleType placeholderScaleType) {
            this.mPlaceholderScaleType = placeholderScaleType;
        }

        public void setFileCache(AnuFileCache fileCache) {
            this.mFileCache = fileCache;
        }
    }

    private static class BitmapCacheItem
    {
        Bitmap bitmap;
        String tag;
    }

    /**
     * Custom cache {@code sizeOf} method.
     */
    private class BitmapLruCache extends LruCache<String, BitmapCacheItem> {

        public BitmapLruCache(int maxSize) {
            super(maxSize);
        }

        @Override
        protected void entryRemoved(boolean evicted, String key,
                                    BitmapCacheItem oldValue, BitmapCacheItem newValue) {
            super.entryRemoved(evicted, key, oldValue, newValue);
        }

        @SuppressLint("NewApi")
        @Override
        protected int sizeOf(String key, BitmapCacheItem value) {
            // Sizes are counted in bytes, so the cache's max size is a byte budget.
            if (value.bitmap != null) {
                // getByteCount is not available before API 12. Example: a 100x50 ARGB_8888 bitmap
                // has 400 row bytes, and 400 * 50 = 20000 bytes. A 512x512 one takes 1048576
                // bytes, so two of them fill the 2 MB default.
                if (Build.VERSION.SDK_INT < 12) {
                    return value.bitmap.getRowBytes() * value.bitmap.getHeight();
                } else {
                    return value.bitmap.getByteCount();
                }
            } else {
                // An item without a bitmap counts as 102400 bytes. The handler only caches
                // non-null bitmaps.
                return 1024 * 100;
            }
        }

    }

    /**
     * Universal {@link ImageFetcherInterface} implementation for URI image loading.
     */
    public static class UriImageFetcher extends ImageFetcherInterface {

        private String mImageTag;
        /**
         * This field shadows the inherited mFileCache and is the one that setFileCache and
         * loadDrawable use here. This class never sets the inherited field.
         */
        private AnuFileCache mFileCache;

        /**
         * Returns image URI
         */
        @Override
        public String getImageTag() {
            return this.mImageTag;
        }

        /**
         * Loads Bitmap from the specified URL address
         */
        @Override
        public Bitmap loadDrawable(String uri) {
            mImageTag = uri;

            return mFileCache == null ? loadBitmapFromNet(uri) : loadBitmapThroughCache(uri);
        }

        private Bitmap loadBitmapFromNet(String uri) {
            Bitmap drawable = null;
            try {
                InputStream is = openStream(uri);
                if (is != null) {
                    drawable = BitmapFactory.decodeStream(is);
                    is.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            return drawable;
        }

        private Bitmap loadBitmapThroughCache(String uri) {
            // Slashes become underscores so the URI forms one flat file name in the cache
            // directory.
            String cacheFileName = uri.replace("/", "_");
            File file = mFileCache.getFile(cacheFileName);
            InputStream is;
            Bitmap bitmap = null;
            try {
                if (file == null) {
                    // load from net
                    is = openStream(uri);
                    if (is != null) {
                        // A load counts as stored only when putFile returns a positive result.
                        // Otherwise file stays null, nothing is decoded, and null is returned. The
                        // network stream is closed either way.
                        if (mFileCache.putFile(cacheFileName, is) > 0) {
                            file = mFileCache.getFile(cacheFileName);
                        }
                        is.close();
                    }
                }
                if (file != null) {
                    is = new FileInputStream(file);
                    bitmap = BitmapFactory.decodeStream(is);
                    is.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            return bitmap;
        }

        @Override
        public void setFileCache(AnuFileCache fileCache) {
            this.mFileCache = fileCache;
        }

        private InputStream openStream(String fileUrl) {
            // The tag is the requested URI whether or not the load succeeds.
            this.mImageTag = fileUrl;
            URL url = null;
            InputStream inputStream = null;
            try {
                url = new URL(fileUrl);
                HttpURLConnection conn = (HttpURLConnection) url .openConnection();  
                // Connect and read timeouts are 2000 ms each. Any IOException, including one
                // thrown by getInputStream for an error status, yields null, which the callers
                // treat as a failed load.
                conn.setConnectTimeout(2000);
                conn.setReadTimeout(2000);
                conn.setRequestMethod("GET");
                // HttpURLConnection follows redirects only within the same protocol.
                conn.setInstanceFollowRedirects(true);
                conn.setUseCaches(false);
                inputStream = conn.getInputStream();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return inputStream;
        }
    }

    public static class FileImageFetcher extends ImageFetcherInterface {

        private String mImageTag;

        /**
         * Returns image file path
         */
        @Override
        public String getImageTag() {
            return mImageTag;
        }

        @Override
        public Bitmap loadDrawable(String path) {
            this.mImageTag = path;
            // decodeFile returns null for a missing or undecodable file, and the handler reports
            // that through onImageViewLoadFailed.
            final Bitmap drawable = BitmapFactory.decodeFile(path);
            return drawable;
        }
    }

    public static class DataDecodeImageFetcher extends ImageFetcherInterface {

        byte[] mImageData;
        private String mImageTag;

        /**
         * Returns identifier, which was passed to {@link ImageViewLoader#loadImageFromRawData(String, byte[], ImageView, int)}
         */
        @Override
        public String getImageTag() {
            return mImageTag;
        }

        /**
         * Decodes Bitmap from byte array.
         */
        @Override
        public Bitmap loadDrawable(String identifier) {
            this.mImageTag = identifier;
            // Null data throws a NullPointerException on the worker thread. submit() keeps that
            // exception in the returned Future, so no message reaches the handler and the view
            // keeps its placeholder.
            final Bitmap bitmap = BitmapFactory.decodeByteArray(this.mImageData, 0, this.mImageData.length);
            return bitmap;
        }

        /**
         * Set raw image data.
         */
        public void setImageData(byte[] data) {
            this.mImageData = data;
        }
    }


    /**
     * Create instance of the ImageViewLoader.<br>
     * Remember to call method {@link cz.telsavan.imageviewloader.ImageViewLoader#destroy() destroy()} on this object, when it's not needed anymore.
     *
     * @return New instance of the {@link cz.telsavan.imageviewloader.ImageViewLoader ImageViewLoader} with thread pool size 1 and bitmap cache size 2 MB
     */
    public static ImageViewLoader createInstance() {
        return new ImageViewLoader(KEEP_ALIVE, MAX_POOL_SIZE, KEEP_ALIVE, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(), DEFAULT_CACHE_SIZE);
    }

    /**
     * Shared instance. Use {@link #createInstance()} instead.
     */
    @Deprecated
    public static ImageViewLoader getInstance() {
        // The instance is created lazily and never cleared, so after destroy() this returns the
        // shut-down loader.
        if (ImageViewLoader.myself == null) {
            ImageViewLoader.myself = new ImageViewLoader(KEEP_ALIVE, MAX_POOL_SIZE, KEEP_ALIVE, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(), DEFAULT_CACHE_SIZE);
        }
        return ImageViewLoader.myself;
    }
}
