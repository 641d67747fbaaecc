package io.dcloud.feature.uniapp.common;

import io.dcloud.feature.uniapp.UniSDKInstance;

/**
 * Stand-in for the uni-app SDK's module base class: the runtime sets mUniSDKInstance after creating the module.
 */
public class UniModule {

    public UniSDKInstance mUniSDKInstance;
}
