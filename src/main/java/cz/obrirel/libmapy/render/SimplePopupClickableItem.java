package cz.obrirel.libmapy.render;

public class SimplePopupClickableItem extends AbstractClickableItem {

	protected SimplePopupClickableItem(long nativeHandle) {
		super(nativeHandle);
	}

	/**
     * Vrati wrapper natavniho kontextu popup okna.
     * @return  Wrapper pro kontextovy objekt ve popup okne nebo 'null'.
     */
    public AbstractClickableItem getPopupNativeContext(){
    	// A zero or negative handle gives null. The native call runs twice, and the second result
    	// is the one wrapped.
    	return nativeGetPopupNativeContext(mNativeHandle) > 0 ? new AbstractClickableItem(nativeGetPopupNativeContext(mNativeHandle)) : null;
    }
    
    private native long nativeGetPopupNativeContext(long nativeHandle);
}
