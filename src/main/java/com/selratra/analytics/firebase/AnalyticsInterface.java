/*
 * Static entry point that forwards an event name to the running activity's AnalyticsBean.
 */
package com.selratra.analytics.firebase;

import com.selratra.base.framework.Cocos2dxApp;

public class AnalyticsInterface {
    public static void logEvent(String event){
        Cocos2dxApp.getContext().getAnalyticsBean().logEvent(event);
    }
}
