/* Stand-in for a ShareSDK platform: listener, account data and the user-info request (stubs/, not the real SDK). */
package cn.sharesdk.framework;

public abstract class Platform {

    public static final int ACTION_USER_INFOR = 8;

    protected final PlatformDb db = new PlatformDb();
    protected PlatformActionListener listener;

    public void setPlatformActionListener(PlatformActionListener listener) {
        this.listener = listener;
    }

    /** True once an account has been signed in on this platform. */
    public boolean isValid() {
        return db.getUserId() != null;
    }

    public void removeAccount() {
        db.clear();
    }

    /** Asks for the signed-in user; the answer goes to the listener on the main looper. */
    public abstract void showUser(String account);

    /** No client app here, so single sign-on has nothing to change. */
    public void SSOSetting(boolean disabled) {
    }

    public PlatformDb getDb() {
        return db;
    }
}
