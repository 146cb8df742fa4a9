/*
 * Decodes one binary frpc value from an InputStream and reports it to an
 * OnFrpcUnmarschallerListener as a series of events instead of building an object.
 * unmarschallData(InputStream) stores the stream in mInput, then the no-argument unmarschallData
 * reads a tag byte and dispatches on its upper five bits to a reader for that type. Arrays,
 * structs, faults and type 112 call back into unmarschallData for their nested values, so nesting
 * depth follows the data. Every byte goes through read(), so mInput must be set before the
 * no-argument method runs.
 */
package cz.obrirel.anuc.frpc;

import cz.obrirel.anuc.AnucDataException;
import cz.obrirel.anuc.unmarschaller.AbstractDataUnmarschaller;
import cz.obrirel.anuc.unmarschaller.OnFrpcUnmarschallerListener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.GregorianCalendar;

/**
 * Trida pro callback unmarschallovani binarnich frpc dat ze vstupniho toku - poskytuje events pri interpretaci jednotlych typu frpc hodnot
 */
public class FrpcBinCallbackUnmarschaller extends AbstractDataUnmarschaller {

    private InputStream mInput;
    private OnFrpcUnmarschallerListener mListener;

    /**
     * The listener receives every event and is not null-checked, so a null listener fails on the
     * first decoded value.
     */
    public FrpcBinCallbackUnmarschaller(OnFrpcUnmarschallerListener poListener) {
        super();
        mListener = poListener;
    }

    /**
     *
     * @return aktualne selectovany byte z mInput
     * @throws AnucDataException
     */
    private int read() throws AnucDataException {
        int liData;
        try {
            liData = mInput.read();
        } catch (IOException e) {
            throw new AnucDataException("Error when reading data for unmarschaller: \n" + e, e);
        }
        // End of stream becomes an exception, so callers always get a value from 0 to 255.
        if (liData == -1)
            throw new AnucDataException("Error when reading data for unmarschaller: No data in input stream\n", null);

        return liData;
    }

    /**
     * Preskoci z mInput liBytesToSkip bytu a vrati nasledujici byte
     *
     * @throws AnucDataException pokud nelze byte precist
     */
    private int read(int liBytesToSkip) throws AnucDataException {
        // Discards the skipped bytes one at a time; a short stream raises the exception from
        // read().
        for (int i = 0; i < liBytesToSkip; i++)
            if (read() == -1)
                throw new AnucDataException("Error when reading data for unmarschaller", null);
        int liData = read();
        if (liData == -1)
            throw new AnucDataException("Error when reading data for unmarschaller", null);
        return liData;
    }

    /**
     * Precte z mInput liDelka bytu, pamet se alokuje postupne podle skutecne prectenych dat
     *
     * @throws AnucDataException pokud je delka zaporna nebo nelze data precist
     */
    private byte[] readBytes(int liDelka) throws AnucDataException {
        // A length field whose most significant byte has its top bit set decodes as a negative
        // int; it is rejected before any byte is read.
        if (liDelka < 0)
            throw new AnucDataException("Error when reading data for unmarschaller: invalid data length " + liDelka, null);
        // The buffer grows as bytes arrive, so a large declared length on a short stream fails at
        // end of stream instead of allocating the whole array first.
        ByteArrayOutputStream loOutput = new ByteArrayOutputStream();
        for (int i = 0; i < liDelka; i++)
            loOutput.write(read());
        return loOutput.toByteArray();
    }

    private void unmarschallFault(int tag) throws AnucDataException {
        // A fault is two nested values, each wrapped in begin and end events named "status" and
        // "statusMessage", in that order.
        mListener.onFaulUnmarschall("status");
        unmarschallData();
        mListener.onFaulUnmarschallEnd("status");
        mListener.onFaulUnmarschall("statusMessage");
        unmarschallData();
        mListener.onFaulUnmarschallEnd("statusMessage");
    }

    private void unmarschallString(int tag) throws AnucDataException {

        // The low three bits give the number of length bytes minus one, least significant byte
        // first; for example tag 0x21 is type 32 with mask 1, and bytes 0x05 0x01 give a length of
        // 0x0105 = 261.
        int liTagMask = tag & 0x07;

        int liDelka = 0;
        for (int i = 0; i <= liTagMask; i++)
            liDelka |= (read() << (i << 3));

        byte[] dataString = readBytes(liDelka);

        // Java must support UTF-8, so the placeholder is only what the catch leaves in place.
        String retval = "Chyba pri enkodovani";
        try {
            retval = new String(dataString, "UTF-8");
        } catch (UnsupportedEncodingException e) { /* ignore */ }

        mListener.onStringUnmarschall(retval);

    }

    private void unmarschallDouble(int tag) throws AnucDataException {

        long llInput = 0;
        // Eight bytes, least significant first, form the IEEE 754 bit pattern; the tag's low bits
        // are not used.
        for (int i = 0; i < 8; i++) {
            long llNextByte = (long) read();
            llInput = llInput | (llNextByte << (i << 3));
        }

        mListener.onDoubleUnmarschall(Double.longBitsToDouble(llInput));

    }

    private void unmarschallInt(int tag, boolean jeNegativni) throws AnucDataException {
        int liTagMask = tag & 0x07;

        long retval = 0;
        // Example: tag 0x39 is type 56 with mask 1, and bytes 0x34 0x12 give 0x1234 = 4660.
        for (int i = 0; i <= liTagMask; i++) {
            int liCurrByte = read();
            retval |= (((long) liCurrByte) << (i << 3));
        }

        // Type 64 carries the magnitude, so the same bytes under tag 0x41 report -4660.
        if (jeNegativni) {
            retval = -retval;
        }

        mListener.onIntUnmarschall(retval);

    }

    private void unmarschallBoolean(int tag) throws AnucDataException {

        // Only bit 0 carries the value: tag 0x11 is true and 0x10 is false.
        int liTagMask = tag & 0x01;

        boolean retval = (liTagMask == 1);

        mListener.onBooleanUnmarschall(retval);

    }

    private void unmarschallArray(int tag) throws AnucDataException {

        int liTagMask = tag & 0x07;

        int liDelka = 0;
        for (int i = 0; i <= liTagMask; i++) {
            liDelka |= (read() << (i << 3));
        }

        // The count is reported before the items, and each item's nested events sit between its
        // index begin and end events.
        mListener.onArrayUnmarschall(liDelka);

        for (int i = 0; i < liDelka; i++) {

            mListener.onArrayItemUnmarschall(i);

            unmarschallData();

            mListener.onArrayItemUnmarschallEnd(i);

        }

        mListener.onArrayUnmarschallEnd(liDelka);

    }

    private void unmarschallStruct(int tag) throws AnucDataException {

        int liTagMask = tag & 0x07;

        int liDelka = 0;
        for (int i = 0; i <= liTagMask; i++)
            liDelka |= (read() << (i << 3));

        // A struct emits no begin or end event of its own; its members appear only as name-wrapped
        // events.
        for (int i = 0; i < liDelka; i++) {

            // Member names have a one-byte length, so a name is 0 to 255 bytes.
            int liDelkaString = read();
            ByteBuffer dataString = ByteBuffer.allocate(liDelkaString);

            for (int j = 0; j < liDelkaString; j++)
                dataString.put((byte) read());

            String nazev = "Chyba pri enkodovani";
            try
            {
                nazev = new String(dataString.array(), "UTF-8");
            } catch (UnsupportedEncodingException e) { /* ignore */ }

            mListener.onStructUnmarschall(nazev);

            unmarschallData();

            mListener.onStructUnmarschallEnd(nazev);

        }

    }

    private void unmarschallDateTime(int tag) throws AnucDataException {

        // datum, cas
        long llDateTime = 0;
        read(); // prvni byte se preskakuje
        // These four bytes are accumulated into llDateTime, but the calendar below is built only
        // from the packed bytes that follow.
        for (int j = 0; j <= 3; j++) {
            int slice = read();
            long llTime = (long) (slice << (j << 3));
            llDateTime |= llTime;
        }

        int firstByte = read();

        // sekundy: horni 5 bitu prvniho bytu + nejnizsi bit druheho bytu
        int i = (firstByte & 0xF8) >> 3;
        // Example: a first byte of 0x50 gives (0x50 & 0xF8) >> 3 = 10; if bit 0 of the next byte
        // is 0, seconds stays 10.
        int seconds = i;

        int second = read();

        i = second & 0x01;
        seconds |= (i << 5);

        // minuty: prostrednich 6 bitu druheho bytu
        i = (second & 0x7E) >> 1;
        int minutes = i;

        // hodiny: nejvyssi bit druheho bytu + spodni 4 bity tretiho bytu
        int thirdByte = read();

        i = (second & 0x80) >> 7;
        int hours = i;

        i = thirdByte & 0x0F;
        hours |= i << 1;

        // dny: horni 4 bity tretiho bytu + nejnizsi bit ctvrteho bytu
        i = (thirdByte & 0xF0) >> 4;
        int days = i;

        int fourthByte = read();

        i = fourthByte & 0x01;
        days |= (i << 4);

        // mesice: bity 1-4 ctvrteho bytu
        i = (fourthByte & 0x1E) >> 1;
        int months = i;

        // roky od 1600: horni 3 bity ctvrteho bytu + dalsi byte
        i = (fourthByte & 0xE0) >> 5;
        int roky = i;

        roky |= (read() << 3);

        int yearsSince1600 = roky;

        // The month field is 1-based, while GregorianCalendar months start at 0, hence months - 1.
        GregorianCalendar djsStud = new GregorianCalendar(yearsSince1600 + 1600, months - 1, days, hours, minutes, seconds);

        mListener.onDateTimeUnmarschall(djsStud);

    }

    private void unmarschallBinary(int tag) throws AnucDataException {

        int liTagMask = tag & 0x07;

        int liDelka = 0;
        for (int i = 0; i <= liTagMask; i++)
            liDelka |= (read() << (i << 3));

        ByteBuffer data = null;
        // A zero length reports null instead of an empty buffer.
        if (liDelka > 0) // pokud je liDelka 0, nevytvarime ByteBuffer
        {
            byte[] laData = readBytes(liDelka);
            data = ByteBuffer.wrap(laData);
            // The position is left at the end of the data, so a listener must flip or rewind the
            // buffer before reading it.
            data.position(laData.length);
        }

        mListener.onBinaryUnmarschall(data);

    }

    public Object unmarschallData() throws AnucDataException {

        // The tag's upper five bits select the type; the lower three bits go to the type reader as
        // a size mask or, for booleans, as the value.
        int i = read();

        // pri bytu 0xCA se preskoci tri dalsi byty a tag se cte az za nimi
        if (i == 0xCA) {
            i = read(3);
        }

        switch (i & 0xF8) {

            case 16:
                unmarschallBoolean(i);
                break;

            case 24:
                unmarschallDouble(i);
                break;

            case 32:
                unmarschallString(i);
                break;

            case 40:
                unmarschallDateTime(i);
                break;

            case 48:
                unmarschallBinary(i);
                break;

            case 56:
                unmarschallInt(i, false);
                break;

            case 64:
                unmarschallInt(i, true);
                break;

            case 80:
                unmarschallStruct(i);
                break;

            case 88:
                unmarschallArray(i);
                break;

            case 96:
                mListener.onNullUnmarschall();
                break;

            case 112:
                // Type 112 carries no data of its own; only the following value's events are
                // reported.
                unmarschallData();
                break;

            case 120:
                unmarschallFault(i);
                break;

            default:
                throw new AnucDataException("Error in unmarschalling: uknown frpc data typnulle! " + (i & 0xF8), null);

        }

        // Results reach the caller only through listener events; this always returns null.
        return null;
    }

    @Override
    public Object unmarschallData(InputStream input) throws AnucDataException {
        // The stream is kept in a field because all the private readers and the recursive calls
        // read from mInput.
        mInput = input;
        return unmarschallData();
    }
}
