package com.alvaria.cn;

public final class Manifest {
    /**
     * Permission names scoped under the application package com.alvaria.cn.
     */
    public static final class permission {
        public static final String JPUSH_MESSAGE="com.alvaria.cn.permission.JPUSH_MESSAGE";
        public static final String MIPUSH_RECEIVE="com.alvaria.cn.permission.MIPUSH_RECEIVE";
    }
}
