/*
 * Shadows the hidden SDK check that decides whether an intent targets an SDK sandbox activity,
 * answering no for every intent.
 */
package de.mirorix.test;

import android.content.Context;
import android.content.Intent;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Host set-up: lets LocalActivityManager launch child activities on SDK 35. */
@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
public class ShadowSdkSandboxActivityAuthority {
    @Implementation
    protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
        // With false, LocalActivityManager takes its ordinary launch path for every child
        // activity.
        return false;
    }
}
