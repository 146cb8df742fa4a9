package cz.obrirel.libmapy.render;

public class PoiClickableItem extends AbstractClickableItem {

	public PoiClickableItem(long nativeHandle) {
		super(nativeHandle);
	}
	
	/**
	 * Views an existing clicked item as a POI; this constructor creates no native object.
	 */
	public PoiClickableItem(AbstractClickableItem item) {
		super(item);
	}
	
    /**
     * Vrati telefonne cislo bodu zajmu.
     * @return  Telefonne cislo bodu zajmu nebo 'null'.
     */
    public String getPhoneNumber(){
    	// Whatever native code returns is passed through unchanged.
    	return nativeGetPhoneNumber(mNativeHandle);
    }
    
    private native String nativeGetPhoneNumber(long nativeHandle);

    
}
