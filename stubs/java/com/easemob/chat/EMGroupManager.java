/* Stand-in for the Easemob chat SDK: group manager (stubs/, not the real SDK). */
package com.easemob.chat;

public class EMGroupManager {

    private static final EMGroupManager instance = new EMGroupManager();

    public static EMGroupManager getInstance() {
        return instance;
    }

    /** Groups are not kept on the device here: nothing to load. */
    public void loadAllGroups() {
    }
}
