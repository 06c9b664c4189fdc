package io.fabric.sdk.android;

/*
 * Stand-in for Fabric (io.fabric.sdk.android.Kit): a kit that Fabric starts.
 */
public abstract class Kit {
}
