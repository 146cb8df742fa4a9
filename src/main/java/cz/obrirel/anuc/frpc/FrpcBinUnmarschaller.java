/*
 * Turns a binary FRPC stream into plain Java objects by running FrpcBinCallbackUnmarschaller with
 * a TreeBuilder listener and returning the tree it built. TreeBuilder keeps a stack of Slots.
 * Value events fill the top slot, struct-member and array-item start events push a new slot, and
 * the matching end events pop it and store its value into the parent map or array. The bottom slot
 * is the root, and its value is the result.
 */
package cz.obrirel.anuc.frpc;

import cz.obrirel.anuc.AnucDataException;
import cz.obrirel.anuc.unmarschaller.AbstractDataUnmarschaller;
import cz.obrirel.anuc.unmarschaller.OnFrpcUnmarschallerListener;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;

/**
 * Unmarschaller binarnich frpc dat do stromu objektu:
 * struct - HashMap, array - Object[], int - Integer (Long mimo rozsah int),
 * double - Double, bool - Boolean, string - String, datetime - GregorianCalendar,
 * binary - byte[], null - null, fault - HashMap {status, statusMessage}.
 * Samotne cteni dat provadi FrpcBinCallbackUnmarschaller, zde se z jeho udalosti stavi strom.
 */
public class FrpcBinUnmarschaller extends AbstractDataUnmarschaller {

	public FrpcBinUnmarschaller() {
		super();
	}

	@Override
	public Object unmarschallData(InputStream in) throws AnucDataException {
		TreeBuilder builder = new TreeBuilder();
		new FrpcBinCallbackUnmarschaller(builder).unmarschallData(in);
		return builder.getResult();
	}

	/**
	 * Misto pro jednu hodnotu: koren, clen struktury nebo polozka pole.
	 * Misto, ktere se uzavre bez hodnoty, drzelo prazdnou strukturu.
	 */
	private static class Slot {
		Object value;
		boolean isSet;
		HashMap<String, Object> parentStruct;
		String name;
		Object[] parentArray;
		int index;

		Object getValue() {
			// Structs are announced only through their members, so a struct without members never
			// sets its slot; this is why an unset slot stands for an empty map.
			return isSet ? value : new HashMap<String, Object>();
		}
	}

	private static class TreeBuilder implements OnFrpcUnmarschallerListener {

		private final ArrayList<Slot> mStack = new ArrayList<Slot>();

		TreeBuilder() {
			// The root slot sits at index 0 beneath all pushed slots; when no value event arrives,
			// the result is an empty map.
			mStack.add(new Slot());
		}

		Object getResult() {
			return mStack.get(0).getValue();
		}

		private Slot top() {
			return mStack.get(mStack.size() - 1);
		}

		private void setValue(Object value) {
			Slot slot = top();
			slot.value = value;
			slot.isSet = true;
		}

		@SuppressWarnings("unchecked")
		private void startMember(String name) {
			Slot slot = top();
			// The first member creates the map; later members find it already set and reuse it, so
			// all members of one struct land in the same map.
			if (!slot.isSet || !(slot.value instanceof HashMap)) {
				setValue(new HashMap<String, Object>());
			}
			Slot member = new Slot();
			member.parentStruct = (HashMap<String, Object>) slot.value;
			member.name = name;
			mStack.add(member);
		}

		private void endMember() {
			Slot member = mStack.remove(mStack.size() - 1);
			member.parentStruct.put(member.name, member.getValue());
		}

		@Override
		public void onStringUnmarschall(String value) {
			setValue(value);
		}

		@Override
		public void onDoubleUnmarschall(double value) {
			setValue(Double.valueOf(value));
		}

		@Override
		public void onIntUnmarschall(long value) {
			// E.g. 42 becomes Integer 42, while 3000000000 exceeds Integer.MAX_VALUE and stays a
			// Long.
			if (value >= Integer.MIN_VALUE && value <= Integer.MAX_VALUE) {
				setValue(Integer.valueOf((int) value));
			} else {
				setValue(Long.valueOf(value));
			}
		}

		@Override
		public void onBooleanUnmarschall(boolean value) {
			setValue(Boolean.valueOf(value));
		}

		@Override
		public void onNullUnmarschall() {
			setValue(null);
		}

		@Override
		public void onDateTimeUnmarschall(GregorianCalendar value) {
			setValue(value);
		}

		@Override
		public void onBinaryUnmarschall(ByteBuffer value) {
			if (value == null) {
				setValue(new byte[0]);
			} else {
				// pozice bufferu je na konci dat
				byte[] data = new byte[value.position()];
				// Copies from the start of the backing array up to the position, so the buffer
				// must be array-backed.
				System.arraycopy(value.array(), value.arrayOffset(), data, 0, data.length);
				setValue(data);
			}
		}

		@Override
		public void onArrayUnmarschall(int length) {
			setValue(new Object[length]);
		}

		@Override
		public void onArrayItemUnmarschall(int index) {
			Slot item = new Slot();
			// The enclosing slot must already hold the Object[] created by onArrayUnmarschall,
			// which is sized from the announced length so each item's index can be filled in.
			item.parentArray = (Object[]) top().value;
			item.index = index;
			mStack.add(item);
		}

		@Override
		public void onArrayItemUnmarschallEnd(int index) {
			Slot item = mStack.remove(mStack.size() - 1);
			item.parentArray[item.index] = item.getValue();
		}

		/**
		 * Each item was already stored when it ended, so nothing is left to do here.
		 */
		@Override
		public void onArrayUnmarschallEnd(int length) {
		}

		@Override
		public void onStructUnmarschall(String name) {
			startMember(name);
		}

		@Override
		public void onStructUnmarschallEnd(String name) {
			endMember();
		}

		@Override
		public void onFaulUnmarschall(String name) {
			startMember(name);
		}

		@Override
		public void onFaulUnmarschallEnd(String name) {
			endMember();
		}
	}

}
