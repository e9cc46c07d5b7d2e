/* Stand-in for Xiaomi push's message: content and extra fields (stubs/, not the real SDK). */
package com.xiaomi.mipush.sdk;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class MiPushMessage implements Serializable {

    private String content;
    private Map<String, String> extra = new HashMap<String, String>();
}
