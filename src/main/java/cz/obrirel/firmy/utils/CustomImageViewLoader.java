/*
 * Loads bitmaps for image views through an external ImageViewLoader base, using two fetchers that
 * share one static memory cache and one static Context. The constructor stores that Context, so a
 * loader must be created before either fetcher runs. FrpcBitmapImageFetcher treats its key as an
 * icon id: it checks the cache, then a file in the private "icons" directory, then asks the
 * mobile.getCategoryIcons remote call. UriBitmapImageFetcher treats its key as an HTTP URL: it
 * checks the cache, then a file named after the URL's last path segment, then downloads the image
 * while feeding it through an MD5 digest. Both fetchers store a fetched bitmap as a PNG file and
 * in the cache, so later requests are served locally.
 */
package cz.obrirel.firmy.utils;

import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.widget.ImageView;

import cz.telsavan.imageviewloader.ImageViewLoader;
import cz.obrirel.anuc.AnucArray;
import cz.obrirel.anuc.AnucClient;
import cz.obrirel.anuc.AnucStruct;
import cz.obrirel.anuc.CallResult;
import cz.obrirel.firmy.net.AnucDefines;
import cz.obrirel.firmy.net.Icon;
import cz.obrirel.firmy.net.SimpleHttpClient;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class CustomImageViewLoader extends ImageViewLoader {
    /**
     * Static, so one map is shared by every loader instance and both fetcher types, keyed by the
     * full key string. It is wrapped as synchronized because fetchers can run on several loader
     * threads. Nothing here removes entries.
     */
    private static Map<String, Bitmap> mCache = Collections.synchronizedMap(new HashMap<String, Bitmap>());
    /**
     * Static and overwritten by each new loader. The fetchers take the application context from it
     * to reach the "icons" directory.
     */
    private static Context mContext;

    public CustomImageViewLoader(int defaultLoaderThreadSize, Context context) {
        super(defaultLoaderThreadSize, 2097152L);    // 2MB
        mContext = context;
    }

    /**
     * Start loading an image via its URL.
     * @param icon The icon whose URL the image is loaded with.
     * @param imageView The imageView to load the image into.
     * @param resID int - resource ID of the image to be shown when no image was obtained from URL.
     */
    public void loadImageAtUrl(Icon icon, ImageView imageView, int resID) {
        // Here the icon's url field is the key, and FrpcBitmapImageFetcher is passed as the
        // fetcher type. That makes this method the remote-icon path, not the HTTP download path.
        super.loadImage(icon.url, imageView, resID, FrpcBitmapImageFetcher.class);
    }


    public static class FrpcBitmapImageFetcher extends ImageViewLoader.ImageFetcherInterface {

        /**
         * Set to the key only when the cache misses. A cache hit returns the bitmap without
         * changing the tag.
         */
        private String mImageTag;

        /**
         * Lookup order is the memory cache, then a file in the private "icons" directory named by
         * imgUrl itself, then the mobile.getCategoryIcons call. A fetched icon is saved and
         * cached. Any failure returns null; exceptions from the icon request are printed.
         */
        @Override
        public Bitmap loadDrawable(String imgUrl) {
            Bitmap icon = mCache.get(imgUrl);
            if (icon==null) {
                mImageTag = imgUrl;

                // The whole key becomes the file name, so a key containing "/" maps to a nested
                // path under "icons". saveToInternalSorage creates that path.
                String filenameStr = imgUrl;
                if (filenameStr != null) icon = readIconFromFile(mContext, filenameStr);
                if (icon != null) {
                    mCache.put(imgUrl, icon);
                } else {
            
                    // get icon
                    AnucClient anucClient = new AnucClient(AnucDefines.getAnucConfig());
                    try {
                        CallResult res = null;
                        // Prepare retrieve data request for anuc call request
                        String method = "mobile.getCategoryIcons";
                        HashMap<String, Object> opts = new HashMap<>();
                        opts.put("version", "1.0");
                        // The key is sent as the single requested icon id. The call parameters are
                        // the options map followed by this id array.
                        Object[] ids = { filenameStr };

                        Object[] params = {opts, ids};
                        res = anucClient.callAsResult(method, params);
                        // Each level of the reply is checked before it is read: call status, a
                        // status field equal to 200, the result struct, a non-empty icons array,
                        // and an "icon" byte buffer. Only the first entry of the array is used.
                        if (res.status == CallResult.CallResultStatus.ResultOk && res.data != null) {
                            if (res.data.getInt("status") == 200) {
                                AnucStruct result = res.data.getStruct("result");
                                if (result != null) {
                                    AnucArray iconsArray = result.getArray("icons");
                                    if (iconsArray != null && iconsArray.getLength() > 0) {
                                        AnucStruct iconStruct = iconsArray.getStruct(0);
                                        if (iconStruct != null) {
                                            ByteBuffer iconBuff = iconStruct.containsKey("icon") ? iconStruct.getByteBuffer("icon") : null;
                                            if (iconBuff != null) {
                                                // The whole backing array of the buffer is decoded,
                                                // starting at index 0.
                                                icon = BitmapFactory.decodeByteArray(iconBuff.array(), 0, iconBuff.array().length);

                                                // Writes the PNG file before caching, so the next
                                                // cache miss, for example after a restart, finds the
                                                // icon on disk instead of calling the server.
                                                String saved = saveToInternalSorage(filenameStr, icon);
                                                mCache.put(imgUrl, icon);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            return icon;

        }

        @Override
        public String getImageTag() {
            return mImageTag;
        }

         // use this method to save bitmap to internal storage
        private static String saveToInternalSorage(String filename, Bitmap bitmapImage) {
            // The file is written to the icons directory joined with the key. The parent path is
            // cut at the last "/". Because getDir returns an absolute path, the joined path always
            // contains one, so path is the file's parent. For example, the key "cat/food" creates
            // the subdirectory "cat" first.
            ContextWrapper cw = new ContextWrapper(mContext.getApplicationContext());

            File directory = cw.getDir("icons", Context.MODE_PRIVATE);
            File mypath = new File(directory, filename);
            int lastSlash = mypath.getPath().lastIndexOf("/");
            String path = null;
            if (lastSlash != -1) {
                path = mypath.getPath().substring(0, lastSlash);
            }
            File subdir = new File(path);
            if (!subdir.exists()) {
                subdir.mkdirs();
            }
            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(mypath);
                // PNG is lossless, so the quality argument 100 does not change the output. Errors
                // are printed and swallowed, so callers cannot tell whether the file was written.
                bitmapImage.compress(Bitmap.CompressFormat.PNG, 100, fos);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (fos != null) try { fos.close(); } catch (IOException e) { e.printStackTrace(); }
            }
            // Returns the icons directory, not the path of the file that was written.
            return directory.getAbsolutePath();
        }

        /**
         * The context argument is ignored; the static mContext is used instead. A missing file or
         * any decode error gives null, which the caller treats as "fetch from the server".
         */
        public Bitmap readIconFromFile(Context context, String iconName) {
            Bitmap icon = null;

            // read icon
            if (iconName != null && !iconName.isEmpty()) {

                try {
                    ContextWrapper cw = new ContextWrapper(mContext.getApplicationContext());
                    File directory = cw.getDir("icons", Context.MODE_PRIVATE);
                    File mypath = new File(directory, iconName);
                    FileInputStream fis = new FileInputStream(mypath);
                    icon = BitmapFactory.decodeStream(fis);
                    fis.close();
                } catch (Exception e) {
                    icon = null;
                }

            }
            return icon;
        }
    }

    public static class UriBitmapImageFetcher extends ImageViewLoader.ImageFetcherInterface {

        private String mImageTag;

        @Override
        public Bitmap loadDrawable(String imgUrl) {
            Bitmap bmp = mCache.get(imgUrl);
            if (bmp==null) {
                mImageTag = imgUrl;

                // Only the last path segment names the file. A URL whose path ends in
                // /img/logo.png is stored as logo.png, so two URLs that end in the same segment
                // share one file on disk.
                String filenameStr = Uri.parse(imgUrl).getLastPathSegment();
                if (filenameStr != null) bmp = readIconFromFile(mContext, filenameStr);
                if (bmp != null) {
                    mCache.put(imgUrl, bmp);
                } else {

                    SimpleHttpClient client = new SimpleHttpClient();
                    try {
                        InputStream is = client.get(imgUrl);
                        if (is != null) {
                            DigestInputStream dis = null;
                            MessageDigest md = null;
                            try {
                                // If MD5 is unavailable, md and dis stay null and the else branch
                                // decodes straight from the raw stream.
                                md = MessageDigest.getInstance("MD5");
                                dis = new DigestInputStream(is,md);
                            } catch (NoSuchAlgorithmException e) {
                                e.printStackTrace();
                            }

                            if (md != null) {
                                // Decoding through the DigestInputStream updates md with every
                                // byte the decoder reads. md.digest() is therefore taken only
                                // after decoding.
                                bmp = BitmapFactory.decodeStream(dis);
                                byte[] digest = md.digest();
                                String checksum = new BigInteger(1, digest).toString(16);
                            } else {
                                bmp = BitmapFactory.decodeStream(is);
                            }

                            try {
                                String filename = Uri.parse(imgUrl).getLastPathSegment();

                                try {
                                    // The file name here is a single path segment, so this version
                                    // writes directly into "icons" without creating
                                    // subdirectories.
                                    saveToInternalSorage(filename, bmp);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }


                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // The bitmap is cached even if the save failed. Only then is the
                            // response stream closed.
                            mCache.put(imgUrl, bmp);
                            is.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            return bmp;
        }

        @Override
        public String getImageTag() {
            return mImageTag;
        }

        // use this method to save bitmap to internal storage
        private static String saveToInternalSorage(String filename, Bitmap bitmapImage) {
            ContextWrapper cw = new ContextWrapper(mContext.getApplicationContext());

            File directory = cw.getDir("icons", Context.MODE_PRIVATE);
            File mypath = new File(directory, filename);
            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(mypath);
                bitmapImage.compress(Bitmap.CompressFormat.PNG, 100, fos);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (fos != null) try { fos.close(); } catch (IOException e) { e.printStackTrace(); }
            }
            return directory.getAbsolutePath();
        }

        /**
         * Same lookup as the icon fetcher's version: the static mContext is used instead of the
         * argument, and any failure gives null.
         */
        public Bitmap readIconFromFile(Context context, String iconName) {
            Bitmap icon = null;

            // read icon
            if (iconName != null && !iconName.isEmpty()) {

                try {
                    ContextWrapper cw = new ContextWrapper(mContext.getApplicationContext());
                    File directory = cw.getDir("icons", Context.MODE_PRIVATE);
                    File mypath = new File(directory, iconName);
                    FileInputStream fis = new FileInputStream(mypath);
                    icon = BitmapFactory.decodeStream(fis);
                    fis.close();
                } catch (Exception e) {
                    icon = null;
                }

            }
            return icon;
        }

    }
}
