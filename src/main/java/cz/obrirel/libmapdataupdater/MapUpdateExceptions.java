package cz.obrirel.libmapdataupdater;

/**
 * Container for the service's exceptions. All of them extend MapUpdateException, so callers can
 * catch that single type.
 */
public class MapUpdateExceptions {

	/**
	 * Base class for MapUpdateService exceptions.
	 */
	public static class MapUpdateException extends Exception {
		private static final long serialVersionUID = 1L;
		
		public MapUpdateException(String mesage, Throwable source) {
			super(mesage, source);
		}
	}
	
	/**
	 * This exception is thrown when check of available updates is running.
	 */
	public static class CheckAvailableUpdatesRunningException extends MapUpdateException{
		private static final long serialVersionUID = 1L;
		public CheckAvailableUpdatesRunningException() {
			// No cause is attached; the type alone identifies the condition.
			super("Available updates check is running!", null);
		}
	}

	/**
	 * This exception is thrown when some update process is in process.
	 */
	public static class ProcessingUpdateException extends MapUpdateException{
		private static final long serialVersionUID = 1L;
		public ProcessingUpdateException() {
			super("Has running updates!", null);
		}
	}
}
