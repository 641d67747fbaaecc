package io.dcloud.feature.uniapp.bridge;

/**
 * Stand-in for the uni-app SDK's callback that hands a module's answer back to the page.
 */
public interface UniJSCallback {

    /**
     * This stub lacks invokeAndKeepAlive, which uni-app's UniJSCallback also has so that a module
     * can answer the page more than once.
     */
    void invoke(Object data);
}
