/*
 * Loads a company detail through the remote method "detail.getDetail" and passes the raw "result"
 * struct to a listener. The public static helpers read typed values from such a struct: opening
 * hours, string and int arrays, gallery photos, GPS position, e-mails and phones. Most helpers
 * catch the library's missing-key and wrong-type exceptions and return null instead.
 * getGalleryItem is the exception: it returns an array that may be empty.
 */
package cz.obrirel.firmy.net;

import cz.telsavan.location.AnuLocation;
import cz.obrirel.anuc.AnucArray;
import cz.obrirel.anuc.AnucAsyncTask;
import cz.obrirel.anuc.AnucConfig;
import cz.obrirel.anuc.AnucExceptions;
import cz.obrirel.anuc.AnucStruct;
import cz.obrirel.anuc.CallResult;
import cz.obrirel.firmy.detail.GalleryItem;
import cz.obrirel.firmy.detail.OpenHours;

import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;

public class GetCompanyDetailTask extends AnucAsyncTask<AnucStruct> {

    public interface OnGetDetailListener {
        public void onGetDetailSuccess(AnucStruct detail);

        public void onGetDetailFail();
    }

    private OnGetDetailListener mListener = null;

    @Override
    protected AnucStruct handleResult(CallResult result) {
        // Stays null for a missing response or a non-200 status; onPostExecute reports null as
        // failure.
        AnucStruct detail = null;
        if (result != null && result.data != null) {
            AnucStruct data = result.data;
            int status = 500;
            if (data.containsKey("status"))
                status = data.getInt("status");
            String statusMessage = null;
            if (data.containsKey("statusMessage"))
                statusMessage = data.getString("statusMessage");
            if (status == 200) {
                // The whole "result" struct is passed on unchanged; callers then pull fields out
                // of it with the static helpers below.
                detail = data.getStruct("result");
            }
        }
        return detail;
    }

    @Override
    protected void onPostExecute(AnucStruct detail) {
        if (mListener != null) {
            if (detail != null)
                mListener.onGetDetailSuccess(detail);
            else
                mListener.onGetDetailFail();
        }
    }

    @Override
    protected String getMethod() {
        return "detail.getDetail";
    }

    @Override
    protected AnucConfig getConfig() {
        return AnucDefines.getAnucConfig();
    }

    public void setOnGetDetailListener(final OnGetDetailListener listener) {
        mListener = listener;
    }

    public static OpenHours getOpenHours(AnucStruct detail) {
        // A missing "opening_time_visible" counts as false, and then the method returns null
        // rather than an OpenHours.
        boolean open_time_visible = (detail.containsKey("opening_time_visible")) ? detail
                .getBoolean("opening_time_visible") : false;
        OpenHours openHours;
        if (!open_time_visible)
            openHours = null;
        else {
            AnucArray opening = (detail.containsKey("opening_time")) ? detail
                    .getArray("opening_time") : null;
            String open_time_additional_info = (detail.containsKey("opening_time_additional_info")) ? detail
                    .getString("opening_time_additional_info") : null;
            String[] opening_times = null;
            // Calendar.getInstance uses the current time in the default time zone and locale.
            Calendar calendar = Calendar.getInstance();
            calendar.setFirstDayOfWeek(Calendar.MONDAY);
            // day index with Monday as 0 and Sunday as 6
            int dow = calendar.get(Calendar.DAY_OF_WEEK);
            // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday) and MONDAY is 2. Tuesday therefore
            // gives 3 - 2 = 1, Saturday 5, and Sunday is mapped to 6 separately.
            if (dow == Calendar.SUNDAY)
                dow = 6;
            else
                dow -= Calendar.MONDAY;
            if (opening != null) {
                // There are always seven slots, whatever the array length; days with no entry stay
                // null, while entries with no usable times become an empty string.
                opening_times = new String[7];
                for (int i = 0; i < opening.getLength(); i++) {
                    // Each entry is a comma-separated string. A first field of "1" means nonstop;
                    // fields 1-2 and 3-4 are from/to pairs. For example,
                    // "0,08:00,12:00,13:00,17:00" becomes "08:00 - 12:00, 13:00 - 17:00", and
                    // "0,09:00,17:00" becomes "09:00 - 17:00".
                    String[] hours_shortly = opening.getString(i).split(",");
                    if (hours_shortly[0].equals("1")) {
                        opening_times[i] = "nonstop";
                    } else {
                        opening_times[i] = "";
                        // A pair is used only if both of its fields exist and are non-empty.
                        // String.split drops trailing empty fields, so the length checks guard
                        // against short entries.
                        if (hours_shortly.length > 2 && hours_shortly[1].length() > 0
                                && hours_shortly[2].length() > 0)
                            opening_times[i] += hours_shortly[1] + " - " + hours_shortly[2];
                        if (hours_shortly.length > 4 && hours_shortly[3].length() > 0
                                && hours_shortly[4].length() > 0) {
                            opening_times[i] += ", ";
                            opening_times[i] += hours_shortly[3] + " - " + hours_shortly[4];
                        }
                    }
                }
            }
            // Built even when "opening_time" is missing; the times array is then null, but the day
            // index and the extra info are still passed on.
            openHours = new OpenHours(opening_times, dow, open_time_additional_info);
        }
        return openHours;
    }

    public static String[] getStringArray(AnucStruct detail, String key) {
        AnucArray arr = null;
        // A missing key or a non-array value leaves arr null, so the method returns null rather
        // than an empty array.
        try {
            arr = detail.getArray(key);
        } catch (AnucExceptions.NoElementOfTypeWithName e1) {
        } catch (AnucExceptions.NoElementWithName e1) {
        }
        String[] result = null;
        if (arr != null) {
            int length = arr.getLength();
            result = new String[length];
            for (int i = 0; i < length; i++)
                result[i] = arr.getString(i);
        }
        return result;
    }

    public static String getString(AnucStruct detail, String key) {
        String result = null;
        // A null detail returns null without any lookup.
        if (detail != null) {
            try {
                result = detail.getString(key);
                // An empty string becomes null, so callers need to test only for null.
                if (result.length() == 0) {
                    result = null;
                }
            } catch (AnucExceptions.NoElementOfTypeWithName e) {
            } catch (AnucExceptions.NoElementWithName e) {
            }
        }
        return result;
    }

    public static int[] getIntArray(AnucStruct detail, String key) {
        int[] result = null;
        try {
            // Returns null on a missing key or a wrong type; otherwise it returns one int per
            // element.
            AnucArray arr = detail.getArray(key);
            if (arr != null) {
                result = new int[arr.getLength()];
                for (int i = 0; i < arr.getLength(); i++)
                    result[i] = arr.getInt(i);
            }
        } catch (AnucExceptions.NoElementOfTypeWithName e) {
        } catch (AnucExceptions.NoElementWithName e) {
        }
        return result;
    }

    /**
     * Premise photos come first, then the other photos. Non-struct entries add null items. A
     * missing "photos_premise_url" adds no premise photos. The result is never null, only possibly
     * empty.
     */
    public static GalleryItem[] getGalleryItem(AnucStruct detail) {
        List<GalleryItem> logoItems = new LinkedList<>();
        try {
            // The two-argument getArray returns the default null instead of throwing. If reading
            // "photos_url" below throws one of the caught exceptions, the premise photos already
            // collected are kept.
            AnucArray logos = detail.getArray("photos_premise_url", null);
            if (logos != null) {
                for (int i = 0; i < logos.getLength(); i++) {
                    AnucStruct logoStruct = logos.getStruct(i);
                    GalleryItem item = null;
                    if (logoStruct != null) {
                        item = new GalleryItem(logoStruct.getString("custom"),
                                logoStruct.getString("full"));
                    }
                    logoItems.add(item);
                }
            }
            logos = detail.getArray("photos_url");
            if (logos != null) {
                for (int i = 0; i < logos.getLength(); i++) {
                    AnucStruct logoStruct = logos.getStruct(i);
                    GalleryItem item = null;
                    if (logoStruct != null) {
                        item = new GalleryItem(logoStruct.getString("custom"),
                                logoStruct.getString("full"));
                    }
                    logoItems.add(item);
                }
            }
        } catch (AnucExceptions.NoElementOfTypeWithName e) {
        } catch (AnucExceptions.NoElementWithName e) {
        }
        // convert a list to array
        GalleryItem[] galleryItems = logoItems.toArray(new GalleryItem[logoItems.size()]);
        // Premise photos are copied first and other photos after them, in array order, including
        // any null items.
        return galleryItems;
    }

    public static AnuLocation getGpsPosition(AnucStruct detail) {
        AnuLocation result = null;
        try {
            // Both coordinates must be present as doubles, or the method returns null; the
            // location is created with altitude 0.
            double latitude = detail.getDouble("gps_latitude");
            double longitude = detail.getDouble("gps_longitude");
            result = AnuLocation.createLocationFromWGS(latitude, longitude, 0.0F);
        } catch (AnucExceptions.NoElementOfTypeWithName e) {
        } catch (AnucExceptions.NoElementWithName e) {
        }
        return result;
    }

    public static String[] getEmails(AnucStruct detail, String key) {
        AnucArray emails = null;
        try {
            // Only a missing key is caught here; the wrong-type exception caught by the helpers
            // above is not caught in this method.
            emails = detail.getArray(key);
        } catch (AnucExceptions.NoElementWithName e) {
        }
        String[] result = null;
        // Returns null for a missing or empty array. Entries without a non-empty "email" are
        // dropped, so the result can be an empty array.
        if (emails != null && emails.getLength() > 0) {
            List<String> emailsAL = new LinkedList<String>();
            for (int i = 0; i < emails.getLength(); i++) {
                AnucStruct emailStruct = emails.getStruct(i);
                String email = null;
                if (emailStruct != null) {
                    email = (emailStruct.containsKey("email")) ? emailStruct.getString("email")
                            : null;
                    if (email != null && email.length() > 0) {
                        emailsAL.add(email);
                    }
                }

            }
            result = emailsAL.toArray(new String[emailsAL.size()]);
        }
        return result;
    }

    public static String[] getPhones(AnucStruct detail, String key) {
        AnucArray phones = null;
        try {
            phones = detail.getArray(key);
        } catch (AnucExceptions.NoElementWithName e) {
        }
        String[] result = null;
        // Same rules as getEmails: null for a missing or empty array, and entries without a
        // non-empty "number" are skipped.
        if (phones != null && phones.getLength() > 0) {
            List<String> phonesAL = new LinkedList<String>();
            for (int i = 0; i < phones.getLength(); i++) {
                AnucStruct phoneStruct = phones.getStruct(i);
                String phone = null;
                if (phoneStruct != null) {
                    String countryCode = (phoneStruct.containsKey("country_code")) ? phoneStruct
                            .getString("country_code") : null;
                    phone = (phoneStruct.containsKey("number")) ? phoneStruct
                            .getString("number") : null;
                    if (phone != null && phone.length() > 0) {
                        // The country code goes in front with a plus sign: country_code "420" and
                        // number "123456789" give "+420123456789". Without a code, the bare number
                        // is used.
                        if (countryCode != null && countryCode.length() > 0)
                            phonesAL.add("+" + countryCode + phone);
                        else
                            phonesAL.add(phone);
                    }
                }
            }
            result = phonesAL.toArray(new String[phonesAL.size()]);
        }
        return result;
    }
}
