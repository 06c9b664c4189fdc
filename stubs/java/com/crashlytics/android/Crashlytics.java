package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

/*
 * Stand-in for Crashlytics (com.crashlytics.android.Crashlytics): the crash-reporting kit given to
 * Fabric; it reports nothing.
 */
public class Crashlytics extends Kit {
}
