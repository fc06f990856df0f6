package com.pelvaro.util;

/**
 * A user name and password given for an HTTP authentication realm.
 */
public class Credentials {
    private final String mUser;
    private final String mPass;
    private final boolean mFromUser;

    /**
     * @param fromUser true when the user typed the pair in (rather than it being read from storage)
     */
    public Credentials(String user, String pass, boolean fromUser) {
        mUser = user;
        mPass = pass;
        mFromUser = fromUser;
    }

    public String getUser() {
        return mUser;
    }

    public String getPass() {
        return mPass;
    }

    public boolean isFromUser() {
        return mFromUser;
    }
}
