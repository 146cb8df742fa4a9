/*
 * Holds one reply's author first name, surname, email, text and creation date as plain strings.
 * fromAnucStruct builds a Reply from a struct's fields, and the getters return them unchanged.
 */
package cz.obrirel.firmy.review;

import cz.obrirel.anuc.AnucStruct;

public class Reply {
    private String mFirstName, mSurname, mText, mEmail, mCreateDate;

    public Reply(String firstname, String surname, String email, String text, String createdate) {
        mFirstName = firstname;
        mSurname = surname;
        mEmail = email;
        mText = text;
        mCreateDate = createdate;
    }

    /**
     * Returns null for a null struct or one with no keys. Otherwise it returns a Reply in which
     * each missing key becomes a null field.
     */
    public static Reply fromAnucStruct(AnucStruct s) {

        Reply re = null;

        // The empty-key check keeps an empty struct from producing a Reply whose fields are all
        // null.
        if(s != null && s.getKeys().size() != 0) {
            String firstname = s.getString("firstName", null);
            String surname = s.getString("surname", null);
            String text = s.getString("text", null);
            String email = s.getString("email", null);
            String createdate = s.getString("createDate", null);
            re = new Reply(firstname, surname, email, text, createdate);
        }

        return re;
    }

    public String getFirstname() {
        return mFirstName;
    }

    public String getText() {
        return mText;
    }

    public String getSurname() {
        return mSurname;
    }

    public String getEmail() {
        return mEmail;
    }

    public String getCreateDate() {
        return mCreateDate;
    }
}
