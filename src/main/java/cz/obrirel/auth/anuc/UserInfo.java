/*
 * Immutable holder for the login data kept after authentication: username, domain, numeric user
 * id, session and password. Each value is set once in the constructor and only read afterwards.
 */
package cz.obrirel.auth.anuc;

/**
 *
 * V této třídě jsou zapouzdřeny data o uživateli, které máme potřebu ukládat v okamžiku přihlášení
 */
public class UserInfo {

    private final String mUsername;
    private final String mDomain;
    private final int mUserId;
    private final String mSession;
    private final String mPasswd;

    /**
     * The password argument comes before the session, unlike the field order, so callers must keep
     * this order.
     */
    public UserInfo(String username, String domain, int userId, String passwd, String session) {
        mUsername = username;
        mDomain = domain;
        mUserId = userId;
        mSession = session;
        mPasswd = passwd;
    }

    public String getUsername() {
        return mUsername;
    }

    public String getDomain() {
        return mDomain;
    }

    public int getUserId() {
        return mUserId;
    }

    public String getSession() {
        return mSession;
    }

    public String getPasswd() {
        return mPasswd;
    }
}
