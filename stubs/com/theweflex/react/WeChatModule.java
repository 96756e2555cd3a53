/*
 * Stand-in for WeChat's React Native binding (com.theweflex.react), a sign-in and sharing
 * service that is not rebuilt here. It only keeps the intent it was handed, so a caller can see
 * that it arrived.
 */
package com.theweflex.react;

import android.content.Intent;

public class WeChatModule {
    /** The intent last handed to handleIntent, or null. */
    public static Intent lastIntent;

    public static void handleIntent(Intent intent) {
        lastIntent = intent;
    }
}
