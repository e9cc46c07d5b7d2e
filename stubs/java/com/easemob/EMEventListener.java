/* Stand-in for the Easemob chat SDK: receives chat events (stubs/, not the real SDK). */
package com.easemob;

public interface EMEventListener {

    void onEvent(EMNotifierEvent event);
}
