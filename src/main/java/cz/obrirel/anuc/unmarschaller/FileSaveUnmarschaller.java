package cz.obrirel.anuc.unmarschaller;

import android.util.Log;

import cz.obrirel.anuc.AnucDataException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

/**
 * ENG:
 * Custom unmarschaller for saving binary data to the file
 * 
 * CZ:
 * Unmarschaller pro ulou binrnch dat do souboru
 */
public class FileSaveUnmarschaller extends AbstractDataUnmarschaller {
	private String mFileName;
	private String mDirectory;
	
	/**
	 * ENG:
	 * Constructor
	 * @param directory Directory where file is to be saved. If given directory does not exists, unmarschaller will try to create it
	 * @param fileName File name
	 * 
	 * CZ:
	 * Konstruktor
	 * @param directory Adrese ve kter se m soubor ulit. Pokud neexistuje, pokus se jej vytvoit
	 * @param fileName Nzev souboru
	 */
	public FileSaveUnmarschaller(String directory, String fileName) {
		mFileName = fileName;
		mDirectory = directory;
	}
	
	/**
	 * {@inheritDoc}
	 * Returns file path and size, but only if download was sucessful (HTTP 200). Otherwise returns null as result.
	 * 
	 * @return {@link HashMap} with HTTP status (status), HTTP status message (*statusMessage*) and HashMap with path to saved file and it's size (result[path, size])
	 */
	@Override
	public Object unmarschallData(InputStream in) throws AnucDataException {
		HashMap<String, Object> retObject = null;
		
		if(mStatus == 200) {
			File fileDir = new File(mDirectory);
			if(!fileDir.exists())
				if(!fileDir.mkdirs()) 
					throw new FileSaveDataException(mDirectory, mFileName, "Can't create directory " + mDirectory, null);
			
			
			File file = new File(fileDir, mFileName);
			
			long fSize = 0;
			FileOutputStream fos = null;
			try {
				fos = new FileOutputStream(file);
				
				byte[] buffer = new byte[100*1024];
				int len = 0;
				while ((len = in.read(buffer)) != -1) {
					fos.write(buffer, 0, len);
					fSize += len;
				}
				
				fos.close();
				
			} catch (IOException e) {
				Log.w("FileSaveUnmarschaller", e.toString());
				if (fos != null) {
					try { fos.close(); } catch (IOException ignored) { }
				}
				throw new FileSaveDataException(mDirectory, mFileName, "Error saving file!", e);
			}
			
			HashMap<String, Object> fileDesc = new HashMap<String, Object>(2);
			fileDesc.put("size", Long.valueOf(fSize));
			fileDesc.put("path", file.getAbsolutePath());
			
			retObject = new HashMap<String, Object>(3);
			retObject.put("status", Integer.valueOf(mStatus));
			retObject.put("statusMessage", mStatusMessage);
			retObject.put("result", fileDesc);
		}
		else {
			retObject = new HashMap<String, Object>(3);
			retObject.put("status", Integer.valueOf(mStatus));
			retObject.put("statusMessage", mStatusMessage);
			retObject.put("result", null);
		}
		
		return retObject;
	}

	/**
	 * ENG:
	 * Exception for situations when saving data to file caused error
	 * 
	 * CZ:
	 * Vyjimka pro pøpad, kdy pøi ukldn souboru nastala chyba
	 */
	public static class FileSaveDataException extends AnucDataException {
		private static final long serialVersionUID = 1L;
		private String mFileName;
		private String mDirectory;
		
		/**
		 * Constructor
		 * 
		 * @param directory Directory which was given to unmarschaller as target directory for file
		 * @param fileName File name which was given to unmarschaller as target file name
		 * @param reason Error message
		 * @param cause Original exception which caused error
		 * 
		 * CZ:
		 * Konstruktor
		 * 
		 * @param directory Adresá, kter byla unmarschalleru pødna pro uloen souboru
		 * @param fileName Nzev souboru, kter byl unmarschalleru pedn pro uloen souboru
		 * @param reason Text chyby
		 * @param cause Pvodn vyjimka, kter chybu zpsobila
		 */
		public FileSaveDataException(String directory, String fileName,
				String reason, Throwable cause) {
			super(reason, cause);
			mFileName = fileName;
			mDirectory = directory;
		}
		
		/**
		 * ENG:
		 * @return Directory which was given to unmarschaller as target directory for file
		 * 
		 * CZ:
		 * @return Adresá, kter byla unmarschalleru pødna pro uloen souboru
		 * 
		 */
		public String getDirectory() {
			return mDirectory;
		}
		
		/**
		 * ENG:
		 * @return File name which was given to unmarschaller as target file name
		 * 
		 * CZ:
		 * @return Nzev souboru, kter byl unmarschalleru pedn pro uloen souboru
		 * 
		 */
		public String getFileName() {
			return mFileName;
		}
		
	}
}
