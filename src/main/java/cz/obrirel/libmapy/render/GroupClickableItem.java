/*
 * A clickable item that contains other items. The native group reports how many items it holds,
 * and getItems wraps the native handle at each index in a new AbstractClickableItem, building a
 * fresh list on each call.
 */
package cz.obrirel.libmapy.render;

import cz.telsavan.util.Log;

import java.util.ArrayList;
import java.util.List;

public class GroupClickableItem extends AbstractClickableItem {

	public GroupClickableItem(AbstractClickableItem item) {
		super(item);
	}

	public GroupClickableItem(long nativeHandle) {
		super(nativeHandle);
	}

	public List<AbstractClickableItem> getItems(){
		Log.d("GroupItem", "Getting items");
		int size = getGroupedSize();
		List<AbstractClickableItem> list = new ArrayList<AbstractClickableItem>();
		for(int i = 0; i < size; i++){
			// Each wrapper destroys its handle when it is released or finalized. An empty group
			// gives an empty list.
			AbstractClickableItem item = new AbstractClickableItem(getItemNativeHandle(i));
			list.add(item);
		}
		return list;
	}

	public int getGroupedSize(){
		Log.d("GroupItem", "Getting size");
		return nativeGetGroupSize(mNativeHandle);
	}

	private long getItemNativeHandle(int i){
		Log.d("GroupItem", "Getting native handle");
		return nativeGetItemNativeHandle(mNativeHandle, i);
	}

	native int nativeGetGroupSize(long nativeHandle);

	native long nativeGetItemNativeHandle(long nativeHandle, int i);
}
