package cz.telsavan.storage;

import android.content.Context;

import cz.telsavan.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

/**
 * Wraps one root directory chosen by StorageMode, and relative names resolve against it. Most
 * methods signal failure with null, false or -1 instead of throwing.
 */
public class ApplicationStorage {
	
	public static final String LOGTAG = "ApplicationStorage";

	public static interface WriteFileListener {
		
		/***
		 * Called just after new data was written on disk to file on given path. 
		 * This means, that fullSize of this file grew.
		 * 
		 * @param fullPath - full path of the file
		 * @param fullSize - full filesize
		 */
		public void onFileDataWritten(String fullPath, long fullSize);
	}

	public static enum SizeUnit {
		SU_B,
		SU_kB,
		SU_MB,
		SU_GB
	}
	
	public static enum StorageMode {
		SM_Internal,
		SM_External,
		SM_InternalCache,
		SM_ExternalCache,
		SM_Own
	}

	private StorageMode mStorageMode = StorageMode.SM_External;
	private Context mContext;
	private String mRootDirectory;

	private File mStorageFile;
	private static final int FILE_BUFFER_SIZE = 1024 * 100;

	private static void closeQuietly(FileOutputStream fos) {
		if (fos != null) {
			try {
				fos.close();
			} catch (IOException e) {
				Log.w(LOGTAG, "Can't close file output stream: " + e.toString());
			}
		}
	}

	public ApplicationStorage(final Context context) {
		this(context, StorageMode.SM_External);
	}

	public ApplicationStorage(final Context context, StorageMode storageMode) {
		this.mContext = context;
		this.mStorageMode = storageMode;
		this.mStorageFile = getStorage();
	}
	
	public ApplicationStorage(final Context context, String rootDirectory) {
		this.mContext = context;
		this.mStorageMode = StorageMode.SM_Own;
		this.mRootDirectory = rootDirectory;
		this.mStorageFile = getStorage();
		// Only an own root directory is created here. Directories returned by Context for the
		// other modes are used as they are.
		this.mStorageFile.mkdirs();
	}
	
	/***
	 * Get accordingly by storage mode file object of storage
	 * 
	 * @return
	 */
	private File getStorage() {
		File storageFile;
		switch (this.mStorageMode) {
			case SM_Internal:
				storageFile = this.mContext.getFilesDir();
				break;
		
			case SM_ExternalCache:
				File externalCacheDir = this.mContext.getExternalCacheDir();
				storageFile = externalCacheDir;
				break;
				
			case SM_InternalCache:
				File internalCacheDir = this.mContext.getCacheDir();
				storageFile = internalCacheDir;
				break;
				
			case SM_Own:
				storageFile = new File(this.mRootDirectory);
				break;
				
			case SM_External:
			default:
				// getExternalFilesDir and getExternalCacheDir return null when external storage is
				// unavailable. In that case isAvailable() becomes false.
				File externalFilesDir = this.mContext.getExternalFilesDir(null);
				storageFile = externalFilesDir;
		}

		return storageFile;
	}

	/***
	 * Returns path to storage root file
	 * @return
	 */
	public String getStoragePath() {
		return mStorageFile.getAbsolutePath();
	}
	
	/***
	 * Return the total size of the file system containing this abstract pathname, in bytes.
	 * @return
	 */
	public long getTotalSpace() {
		return mStorageFile.getTotalSpace();
	}
	
	/***
	 * The number of bytes available to this application in the partition named by this abstract path name.
	 * @return
	 */
	public long getFreeSpace() {
		// Usable space accounts for restrictions on this app and can be lower than the raw free
		// space of the partition.
		return mStorageFile.getUsableSpace();
	}

	/***
	 * True if root directory exists, and we have permission to write
	 * @return
	 */
    public boolean isWritable()
    {
        // Like the other File accessors and toString, this dereferences mStorageFile, so check
        // isAvailable() first.
        return mStorageFile.canWrite();
    }

    public boolean isReadable()
    {
        return mStorageFile.canRead();
    }

	/***
	 * True if storage was successfully opened
	 * @return
	 */
	public boolean isAvailable()
	{
		return this.mStorageFile != null;
	}

	/***
	 * Create directory (including missing parents) if it doesn't exist. Return the directory,
	 * or null if a file with that name already exists
	 * @param dirName
	 * @return
	 */
	public File createDirectory(String dirName)
	{
		File result = new File(this.mStorageFile, dirName);
		if (!result.exists())
		{
			result.mkdirs();
		}
		else
		{
			// was loooking for directory, but there is already file 
			if (result.isFile()) {
				result = null;
			}
		}
		return result;
	}

	
	/***
	 * Get list of all files inside given directory
	 * @param dirname
	 * @return
	 */
	public File[] listFiles(String dirname)
	{
		File direcotry = new File(this.mStorageFile, dirname);
		
		// If direcotry don't exists, or directory is file -> Null
		File[] result = direcotry.exists() && !direcotry.isFile() ? direcotry.listFiles() : null;
		return result;
	}

	
	/***
	 * True if directory with given name exists in root
	 * 
	 * @param dirname
	 * @return
	 */
	public boolean hasDirectory(String dirname) {
		File d = new File(this.mStorageFile, dirname);
		return d.exists() && d.isDirectory();
	}
	public boolean hasFile(String filename) {
		File d = new File(this.mStorageFile, filename);
		return d.exists() && d.isFile();
	}

	public File getFile(final String filename) {
		File d = new File(this.mStorageFile, filename);
		
		// Directories are treated as absent, so the result is null.
		if (d.exists() && d.isFile()) {
			return d;
		} else {
			return null;
		}
	}
	
	/***
	 * Test if file with given absolute path exists
	 * @param absoluteFilePath
	 * @return
	 */
	public boolean filesExists(String absoluteFilePath) {
		// The path is taken as given, without resolving it against the storage root.
		File d = new File(absoluteFilePath);
		return d.exists() && d.isFile();
	}

	
	/***
	 * Open file input stream to file with given name
	 * @param filename
	 * @return Null, if cant open file stream
	 */
	public FileInputStream openFileInputStream(String filename) {
		File f = new File(this.mStorageFile, filename);
	    FileInputStream fis = null;
	    
	    try {
			fis = new FileInputStream(f);
		} catch (FileNotFoundException e) {
			fis = null;
			Log.e(LOGTAG, "Can't open file input stream: " + e.toString());
		}

	    return fis;
	}
	
	

	/***
	 * Open file output stream to file with given name
	 * @param filename
	 * @return Null, if cant open file stream
	 */
	public FileOutputStream openFileOutputStream(String filename) {
		File f = new File(this.mStorageFile, filename);
	    FileOutputStream fos = null;
	    
	    try {
			// An existing file is truncated, and the caller must close the returned stream.
			fos = new FileOutputStream(f);
		} catch (FileNotFoundException e) {
			fos = null;
			Log.e(LOGTAG, "Can't open file input stream: " + e.toString());
		}
	    
	    return fos;
	}
	

	/***
	 * Write content of input stream to file on given path
	 * @param filename
	 * @param inputStream
	 * @return Number of wrote bytes, -1 on fail
	 */
	public long writeFileStream(String filename, InputStream inputStream) {
	    FileOutputStream fos = null;
	    File outputFile = new File(this.mStorageFile, filename);

	    // Returns -1 on any I/O error and 0 for an empty stream. An existing file is truncated.
	    long writeSize = -1;
	    try {
			 fos = new FileOutputStream(outputFile);
			 
	         // Transfer bytes from in to out
		     byte[] buffer = new byte[FILE_BUFFER_SIZE];
		     int len = 0;
		     writeSize = 0;
		     while ((len = inputStream.read(buffer)) != -1) {
		         fos.write(buffer, 0, len);
		         writeSize += len;
		     }
			 
			fos.close();
		} catch (IOException e) {
			Log.w(LOGTAG, "Error when trying to write into file: %s", e.toString());
			writeSize = -1;
			closeQuietly(fos);
		}
	    
	    return writeSize;
	}
	
	public long writeFileStreamAbs(String path, InputStream inputStream) {
	    FileOutputStream fos = null;
	    File outputFile = new File(path);

	    long writeSize = -1;
	    try {
			 fos = new FileOutputStream(outputFile);
			 
	         // Transfer bytes from in to out
		     byte[] buffer = new byte[FILE_BUFFER_SIZE];
		     int len = 0;
		     writeSize = 0;
		     while ((len = inputStream.read(buffer)) != -1) {
		         fos.write(buffer, 0, len);
		         writeSize += len;
		     }
			 
			fos.close();
		} catch (IOException e) {
			Log.w(LOGTAG, "Error when trying to write into file: %s", e.toString());
			writeSize = -1;
			closeQuietly(fos);
		}
	    
	    return writeSize;
	}
	
	/***
	 * Write given bytes to file on given path
	 * @param filename
	 * @param data
	 * @return
	 */
	public boolean writeFile(final String filename, byte[] data) {
		
		boolean result = true;
	    FileOutputStream fos = null;
	    File outputFile = new File(this.mStorageFile, filename);

	    try {
			 fos = new FileOutputStream(outputFile);
	        fos.write(data);
			 fos.close();
		} catch (IOException e) {
			Log.w(LOGTAG, "Error when trying to write into file: %s", e.toString());
			result = false;
			closeQuietly(fos);
		}
	    
	    return result;
	}
	
	/***
	 * Open file stream to write to file with name 'filename' in directory 'dirname'
	 * @param filename
	 * @param dirname
	 * @param inputStream
	 * @return
	 */
	public long writeFileStream(final String filename, final String dirname, InputStream inputStream) {
		return writeFileStream(filename, dirname, inputStream, null);
	}

	/***
	 * Open file stream to write to file with name 'filename' in directory 'dirname'
	 * @param filename
	 * @param dirname
	 * @param inputStream
	 * @return
	 */
	public long writeFileStream(final String filename, final String dirname, InputStream inputStream, WriteFileListener listener) {
	    // The listener gets the running total after every chunk, not the chunk size. Each call
	    // adds at most FILE_BUFFER_SIZE (102400) bytes, and calls run on the writing thread.
	    File outputDir = createDirectory(dirname);
	    File outputFile = new File(outputDir, filename);

	    FileOutputStream fos = null;
	    long localCounterOfWritenData = 0;
	    try {
			 fos = new FileOutputStream(outputFile);
			 
	         // Transfer bytes from in to out
		     byte[] buffer = new byte[FILE_BUFFER_SIZE];
		     int len = 0;
		     // The input stream is never closed here, so closing it stays with the caller. An
		     // empty stream yields a 0-byte file and a return of 0.
		     while ((len = inputStream.read(buffer)) != -1) {
		         fos.write(buffer, 0, len);
		         
		         localCounterOfWritenData += len;
		         if (listener != null) {
		        	 listener.onFileDataWritten(outputFile.getAbsolutePath(), localCounterOfWritenData);
		         }
		     }
			 fos.close();
		} catch (IOException e) {
			Log.w(LOGTAG, "Error when trying to write into file: %s", e.toString());
			localCounterOfWritenData = -1;
			closeQuietly(fos);
		}

		return localCounterOfWritenData;
	}
	
	/***
	 * Write given bytes into file with name 'filename' in directory 'dirname'
	 * @param filename
	 * @param dirname
	 * @param data
	 * @return
	 */
	public boolean writeFile(final String filename, final String dirname, byte[] data) {
		
		boolean result = true;
		
		File outputDir = createDirectory(dirname);
	    File outputFile = new File(outputDir, filename);
	    FileOutputStream fos = null;
	    try {
			 fos = new FileOutputStream(outputFile);
	        fos.write(data);
			 fos.close();
		} catch (IOException e) {
			Log.w(LOGTAG, "Error when trying to write into file: %s", e.toString());
			result = false;
			closeQuietly(fos);
		}

		return result;
	}
	
	/***
	 * Delete file with given name from root directory
	 * @param filename
	 * @return
	 */
	public boolean deleteFile(String filename) {
		File f = new File(this.mStorageFile, filename);
		return f.delete();
	}
	
	/***
	 * Delete file with given name from given directory
	 * @param filename
	 * @param dirname
	 * @return
	 */
	public boolean deleteFile(String filename, String dirname) {
		// getStoragePath resolves to the same root as mStorageFile. delete fails on a non-empty
		// directory.
		File directory = new File(this.getStoragePath(), dirname);
		File f = new File(directory, filename);
		return f.delete();
	}

	/***
	 * Simple file/dir deletion
	 * @return
	 */
	private boolean deleteDirectoryImplementation(String path) {
		File dir = new File(path);
		
		boolean result = false;
		if (dir.exists() && !dir.isFile()) {
			result = true;
			
			// Children go first because File.delete only removes empty directories. A missing path
			// or a plain file returns false.
			File[] files = dir.listFiles();
			for (File file : files) {
				if(file.isFile()) {
					result &= file.delete();
				} else {
					result &= deleteDirectoryImplementation(file.getAbsolutePath());
				}
			}
			
			result &= dir.delete();
		}
		return result;
	}

	
	/***
	 * Delete directory by executing shell command
	 * @param path
	 * @return
	 */
	private boolean deleteDirectoryByCmd(String path) {
		StringBuilder log = new StringBuilder();
		boolean result = true;
		try {
			String[] args = new String[] { "rm", "-R", path };

			ProcessBuilder cmd = new ProcessBuilder(args);
			Process process = cmd.start();
			
			byte[] buff = new byte[1024];

			// The error stream is drained into log so the child process does not block on a full
			// pipe. The collected text is not used afterwards.
			InputStream is = process.getErrorStream();
			while (is.read(buff) != -1) {
				log.append(new String(buff));
			}

			is.close();

		} catch (IOException ex) {
			ex.printStackTrace();
			result = false;
		}

		// The exit status is not consulted. If the directory still exists after rm, the result of
		// the recursive fallback below is returned.
		File dir = new File(path);
		String[] children = dir.list();
		// If the directory can still be listed after rm, the Java recursive deletion runs as a
		// second pass.
		if (children != null) {
			result = deleteDirectoryImplementation(path);
		}
		return result;
	}
	
	/***
	 * Delete given directory
	 * @param dirname
	 * @return
	 */
	public boolean deleteDirectory(String dirname) {
		File direcotry = new File(this.mStorageFile, dirname);
		return deleteDirectoryByCmd(direcotry.getAbsolutePath());
	}
	
	/***
	 * Delete all files and directories inside given directory
	 * @param dirname
	 * @return
	 */
	public boolean clearDirectory(final String dirname) {
		File direcotry = new File(this.mStorageFile, dirname);
		
		boolean result = false;
		// The directory itself is kept. A missing directory or a plain file gives false, and an
		// empty directory gives true.
		if (direcotry.exists() && !direcotry.isFile()) {
			result = true;
			for (File file : direcotry.listFiles()) {
				if(file.isFile()) {
					result &= file.delete();
				} else {
					result &= deleteDirectoryByCmd(file.getAbsolutePath());
				}
			}
		}
		return result;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("ApplicationStorage (\n")
			.append("\tmode = ").append(this.mStorageMode).append(";\n")
			.append("\tpath = ").append(this.getStoragePath()).append(";\n")
			.append("\treadable = ").append(this.isReadable()).append("; writable = ").append(this.isWritable()).append(";\n")
			.append("\ttotal space = ").append(sizeToString(this.getTotalSpace())).append(";\n")
			.append("\tfree space = ").append(sizeToString(this.getFreeSpace())).append(";\n")
			.append(")");
		return builder.toString();
	}
	
	/***
	 * Convert bytes to size-unit string (GB, MB, kB, B)
	 * @param bytes
	 * @return
	 */
	public static String sizeToString(long bytes) {
		String natural;
		
		if (bytes >= 1024L * 1024L * 1024L) {
			double bytesInGB = (double) bytes / (1024.0 * 1024.0 * 1024.0);
			natural = String.format(Locale.getDefault(), "%.2f GB", bytesInGB);
		} else if (bytes >= 1024L * 1024L) {
			double bytesInMB = (double) bytes / (1024.0 * 1024.0);
			natural = String.format(Locale.getDefault(), "%.2f MB", bytesInMB);
		} else if (bytes >= 1024L) {
			// kB values are truncated to whole numbers, while MB and GB keep two decimals. For
			// example, 1536 gives "1 kB" and 1572864 gives "1.50 MB". The decimal separator
			// follows the default locale.
			int bytesInkB = (int) ((double) bytes / (1024.0));
			natural = String.format(Locale.getDefault(), "%d kB", bytesInkB);
		} else {
			natural = String.format(Locale.getDefault(), "%d B", (int) bytes);
		}
		
		return natural;
	}

	/***
	 * Convert bytes to size-unit string (GB, MB, kB, B)
	 * @param bytes
	 * @return
	 */
	public static String sizeToString(long bytes, SizeUnit unit) {
		String natural;
		
		// The number is formatted without a unit suffix. The thresholds in
		// getRecomandedSizeUnitRepresentation match sizeToString(long), so pairing the two gives
		// the same unit choice.
		if (unit == SizeUnit.SU_GB) {
			double bytesInGB = (double) bytes / (1024.0 * 1024.0 * 1024.0);
			natural = String.format(Locale.getDefault(), "%.2f", bytesInGB);
		} 
		
		else if (unit == SizeUnit.SU_MB) {
			double bytesInMB = (double) bytes / (1024.0 * 1024.0);
			natural = String.format(Locale.getDefault(), "%.2f", bytesInMB);
		} 
		
		else if (unit == SizeUnit.SU_kB) {
			double bytesInkB = (double) bytes / (1024.0);
			natural = String.format(Locale.getDefault(), "%.2f", bytesInkB);
		} 
		
		else {
			natural = String.format(Locale.getDefault(), "%d", (int) bytes);
		}
		
		return natural;
	}

	
	/***
	 * Get size-unit which is recommended for representation
	 * @param bytes
	 * @return
	 */	
	public static SizeUnit getRecomandedSizeUnitRepresentation(long bytes) {
		SizeUnit result;
		
		if (bytes >= 1024L * 1024L * 1024L) {
			result = SizeUnit.SU_GB;
		} else if (bytes >= 1024L * 1024L) {
			result = SizeUnit.SU_MB;
		} else if (bytes >= 1024L) {
			result = SizeUnit.SU_kB;
		} else {
			result = SizeUnit.SU_B;
		}
		
		return result;
	}

	/***
	 * Try to move all files from given source direcotry to destination
	 * @param sourceDirectory
	 * @param destinationDirectory
	 * @param ignoreZeroFiles
	 * @return
	 */
	public boolean moveDirectoryContent(String sourceDirectory, String destinationDirectory, boolean ignoreZeroFiles) {
		File source = new File(this.mStorageFile, sourceDirectory);
		
		boolean result;
		if (!(source.exists() && !source.isFile())) {
			result = false;
			Log.w(LOGTAG, "Given path isn't direcotry, can't move (%s)", source.exists() ? source.getAbsolutePath() : "null");
		} else {
			
			File destination = new File(this.mStorageFile, destinationDirectory);
			destination.mkdirs();

			result = true;
			File[] files = source.listFiles();
			
			// An unreadable source directory counts as success with nothing moved.
			if (files == null) {
				return result;
			}
			
			// A failure in any entry makes the whole call return false, but the remaining entries
			// are still attempted.
			for (File file : files) {
				
				if (file.isFile()) {
					File sourceFile = file;
					File destinationFile = new File(destination, sourceFile.getName());
					
					// With ignoreZeroFiles, an empty source file is left in place. Any file with
					// the same name at the destination is deleted instead of being overwritten.
					if(ignoreZeroFiles && sourceFile.length() == 0) {
						destinationFile.delete();
					}
					else{

						// renameTo does not copy data, so moves can fail across file systems. Each
						// file's outcome is folded into result.
						boolean actualResult = sourceFile.renameTo(destinationFile);
						result &= actualResult;
					}
				}
	
				else {
					String newSourceDir = sourceDirectory + "/" + file.getName();
					String newDestinationDir = destinationDirectory + "/" + file.getName();
					
					result &= moveDirectoryContent(newSourceDir, newDestinationDir, ignoreZeroFiles);
					
					// result covers all earlier siblings too, so one earlier failure stops every
					// later emptied subdirectory from being removed. File.delete also removes only
					// empty directories.
					if (result){
						file.delete();
					}
				}
			}
		}
		return result;
	}
	

	/***
	 * Try to move file from given source path to destination path
	 * @param source source name
	 * @param destination destination path
	 * @return
	 */
	public boolean moveFile(String source, String destination) {
		File sourceFile = new File(this.mStorageFile, source);
		
		boolean result;
		if(!sourceFile.exists()){
			result = false;
			
		}
		else{
			
			File destinationFile = new File(this.mStorageFile, destination);
			// renameTo does not create missing parent directories of the destination. A missing
			// source returns false without attempting the rename.
			result = sourceFile.renameTo(destinationFile);
			
		}

		return result;
	}
	
	
	/***
	 * Get size of given file or directory
	 */
	public long getFileSize(final String path) {
		File f = new File(this.mStorageFile, path);
		long filesize;
		// A missing path reports 0, just like an empty file.
		if (!f.exists()) {
			filesize = 0;
		} else {
			if (f.isFile()) {
				filesize = f.length();
			} else {
				filesize = computeDirectorySize(f);
			}
		}
		
		return filesize;
	}
	
	/***
	 * Compute size of given direcotry
	 */
	private long computeDirectorySize(final File directory) {
		
		long result = 0;
		File[] files = directory.listFiles();
		// listFiles returns null for an unreadable directory, which then counts as 0 bytes.
		if (files != null) {
			for (File file : files) {
				if (file.isFile()) {
					result += file.length();
				} else {
					result += computeDirectorySize(file);
				}
			}
		}
		
		return result;
	}
	
	/***
	 * Add .nomedia in to root, so image scanner doesn't crawl around android::media
	 */
	public void preventFromMediaScan() {
		// mStorageFile is the root for every storage mode.
		File nomedia = new File(this.mStorageFile, ".nomedia");
		if (!nomedia.exists()) {
			try {
				nomedia.createNewFile();
			} catch (IOException e) {
				Log.w(LOGTAG, "Can't create nomedia! " + e);
			}
		}
	}

}
