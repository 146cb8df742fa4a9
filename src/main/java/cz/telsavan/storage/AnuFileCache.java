/*
 * Keeps files in one flat directory within a byte limit. A running total is computed once from the
 * directory listing and then adjusted on each write. Before a write, any excess over the limit is
 * freed by deleting the files with the oldest modification times. Reading a file touches its
 * modification time, so the eviction order follows last use. Every public method is synchronized
 * so the total and the directory change together.
 */
package cz.telsavan.storage;

import cz.telsavan.util.Log;

import java.io.File;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Neprohledava se rekrzivne struktura slozek.
 */
public class AnuFileCache {

    private static final String LOGTAG = "AnuFileCache";

    private ApplicationStorage mCacheStorage;
    private long mMaxCacheSize;
    /**
     * A value of -1 means the total has not been computed yet, and getCacheSize fills it in.
     */
    private long mCurrentCacheSize = -1;

    public AnuFileCache(String cacheDirectory, long maxCacheSize) {
        mMaxCacheSize = maxCacheSize;
        mCacheStorage = new ApplicationStorage(null, cacheDirectory);

        mCurrentCacheSize = getCacheSize();
    }

    public synchronized File getFile(String fileName) {
        File file = mCacheStorage.getFile(fileName);

        // Touching the file keeps it from being evicted soon. A failed touch is only logged, and
        // the file is still returned.
        if (file != null && !file.setLastModified(System.currentTimeMillis()))
            Log.w(LOGTAG, "Error setting last modification date for file: " + file.getAbsolutePath());

        return file;
    }

    public synchronized long putFile(String fileName, InputStream inuptStream) {
        // Trimming happens before the write and only for existing excess: with a limit of 100 and
        // a total of 130, 30 bytes are freed. The new file can then push the total past the limit
        // until the next put.
        if (mCurrentCacheSize > mMaxCacheSize)
            freeSpace(mCurrentCacheSize - mMaxCacheSize);

        File oldFile = mCacheStorage.getFile(fileName);
        // Subtracting the old size counts only the difference on overwrite: replacing a 40-byte
        // file with 60 bytes adds 20.
        long oldSize = (oldFile != null && oldFile.isFile()) ? oldFile.length() : 0;

        long fileSize = mCacheStorage.writeFileStream(fileName, inuptStream);

        // A negative size is returned unchanged as failure and leaves the total as it was.
        if (fileSize >= 0)
            mCurrentCacheSize += fileSize - oldSize;

        return fileSize;
    }

    public synchronized long putFile(String fileName, byte[] data) {
        if (mCurrentCacheSize > mMaxCacheSize)
            freeSpace(mCurrentCacheSize - mMaxCacheSize);

        long written = -1;

        File oldFile = mCacheStorage.getFile(fileName);
        long oldSize = (oldFile != null && oldFile.isFile()) ? oldFile.length() : 0;

        // When the write fails, -1 is returned and the total is left as it was.
        if (mCacheStorage.writeFile(fileName, data)) {
            mCurrentCacheSize += data.length - oldSize;
            written = data.length;
        }

        return written;
    }

    public synchronized long getCacheSize() {
        // Computed only on first use, summing the regular files at the top level. A null listing
        // counts as 0 bytes.
        if (mCurrentCacheSize == -1) {
            mCurrentCacheSize = 0;

            File[] files = mCacheStorage.listFiles("");

            if (files != null) {
                for (File file : files) {
                    if (file.isFile())
                        mCurrentCacheSize += file.length();
                }
            }
        }

        return mCurrentCacheSize;
    }

    public synchronized void freeSpace(long spaceToFree) {
        File[] cachedFiles = mCacheStorage.listFiles("");
        if (cachedFiles == null)
            return;
        // Oldest modification time first, so the least recently used files go first.
        Arrays.sort(cachedFiles, new FileTimeComparator());

        long freedSpace = 0;

        for (File file : cachedFiles) {
            long fileSize = file.length();

            if (!file.delete())
                Log.w(LOGTAG, "Error when removing file!!");

            freedSpace += fileSize;
            mCurrentCacheSize -= fileSize;

            // The check follows the deletion, so at least one file is removed even when
            // spaceToFree is zero or less.
            if (freedSpace >= spaceToFree)
                break;
        }
    }

    private static class FileTimeComparator implements Comparator<File> {

        @Override
        public int compare(File lhs, File rhs) {
            long lhsTime = lhs.lastModified();
            long rhsTime = rhs.lastModified();
            // Compares explicitly instead of subtracting, which avoids overflow when the
            // difference of two long values is cast to int.
            return lhsTime < rhsTime ? -1 : (lhsTime == rhsTime ? 0 : 1);
        }
    }
}
