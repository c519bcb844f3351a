/*
 * Part of the small replacement for the RudderStack Android SDK (not served by any registry here):
 * the properties of a track or screen event, a key/value map.
 */
package com.rudderstack.android.sdk.core;

import java.util.LinkedHashMap;

public class RudderProperty extends LinkedHashMap<String, Object> {
}
