// Stand-in for the Getui push SDK, which no registry here serves: only what the app calls.
package com.igexin.sdk.message;

/**
 * Passed to a callback that the app leaves empty, so it carries nothing.
 */
public class GTNotificationMessage {
}
