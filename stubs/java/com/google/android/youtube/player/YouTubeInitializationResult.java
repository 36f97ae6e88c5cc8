// Stand-in for com.google.android.youtube.player.YouTubeInitializationResult of the YouTube Android Player API,
// which is not served here. The stand-in player never fails to start, so it hands none of these out.
package com.google.android.youtube.player;

/**
 * The library's enum has many more results and error-dialog helpers.
 */
public enum YouTubeInitializationResult {
    SERVICE_MISSING
}
