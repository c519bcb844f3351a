/*
 * Part of the small replacement for the RudderStack Android SDK (not served by any registry here):
 * per-event options, which this project only ever passes as null.
 */
package com.rudderstack.android.sdk.core;

public class RudderOption {
}
