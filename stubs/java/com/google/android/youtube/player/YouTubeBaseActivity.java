// Stand-in for com.google.android.youtube.player.YouTubeBaseActivity of the YouTube Android Player API, which
// is not served here. The activity a YouTubePlayerView lives in; nothing of its own in the stand-in.
package com.google.android.youtube.player;

import android.app.Activity;

public class YouTubeBaseActivity extends Activity {
}
