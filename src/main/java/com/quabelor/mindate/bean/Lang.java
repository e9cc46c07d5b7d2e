/*
 * Enum of the two supported language codes, with the active language fixed to Chinese.
 */
package com.quabelor.mindate.bean;

import com.quabelor.mindate.util.StringUtils;

public enum Lang {
    EN("en"), ZH("zh");

    private String type;

    Lang(String str) {
        this.type = str;
    }

    /**
     * Matches the code without regard to case; any input that matches neither code falls back to
     * ZH.
     */
    public static Lang find(String str) {
        for (Lang e : values()) {
            if (StringUtils.equalsIgnoreCase(e.getType(), str)) {
                return e;
            }
        }
        return ZH;
    }

    /**
     * Hard-wired to ZH no matter what find returns, just as isNational always returns false.
     */
    public static Lang current() {
        return ZH;
    }
    
    public static boolean isNational() {
        return false;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return "Lang{type='" + type + '\'' + '}';
    }
}
