/*
 * Part of the small replacement for the RudderStack Android SDK (not served by any registry here):
 * the traits of a user or a group, a key/value map.
 */
package com.rudderstack.android.sdk.core;

import java.util.LinkedHashMap;

public class RudderTraits extends LinkedHashMap<String, Object> {
}
