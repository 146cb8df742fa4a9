/*
 * Callbacks fired while a binary FRPC value is read: one call per scalar, and start and end pairs
 * around array items and named struct or fault members, nested in the order the data appears.
 * Integers arrive as long whatever their encoded width.
 */
package cz.obrirel.anuc.unmarschaller;

import java.nio.ByteBuffer;
import java.util.GregorianCalendar;

/**
 * Udalosti FrpcBinCallbackUnmarschalleru pri cteni jednotlivych frpc hodnot.
 */
public interface OnFrpcUnmarschallerListener {

	void onStringUnmarschall(String value);

	void onDoubleUnmarschall(double value);

	void onIntUnmarschall(long value);

	void onBooleanUnmarschall(boolean value);

	void onNullUnmarschall();

	void onDateTimeUnmarschall(GregorianCalendar value);

	void onBinaryUnmarschall(ByteBuffer value);

	void onArrayUnmarschall(int length);

	void onArrayItemUnmarschall(int index);

	void onArrayItemUnmarschallEnd(int index);

	void onArrayUnmarschallEnd(int length);

	void onStructUnmarschall(String name);

	void onStructUnmarschallEnd(String name);

	void onFaulUnmarschall(String name);

	void onFaulUnmarschallEnd(String name);

}
