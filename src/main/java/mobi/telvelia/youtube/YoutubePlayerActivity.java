/*
 * Reads the current news item from SiteData when the activity is created and cuts a video id out
 * of its URL. If an id is found, it is handed to the YouTube player view once the player reports
 * it is ready. With no id, or when the player fails to start, the activity logs the problem and
 * finishes.
 */
package mobi.telvelia.youtube;

import android.os.Bundle;

import com.google.android.youtube.player.YouTubeBaseActivity;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerView;

import unnamed.NewsItem;
import unnamed.SiteData;
import unnamed.TelveLiaController;
import unnamed.TelveLiaLog;

/**
 * Plays the video of the current news item (SiteData.itemPosition) in the YouTube player. It is
 * started without extras.
 */
public class YoutubePlayerActivity extends YouTubeBaseActivity implements YouTubePlayer.OnInitializedListener {
    private static final String TAG = "YoutubePlayerActivity";

    private String videoId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // SiteData.itemPosition must already index a valid entry of newsItemList when the activity
        // starts.
        NewsItem newsItem = SiteData.newsItemList.get(SiteData.itemPosition);
        videoId = getVideoId(newsItem.videoUrl);
        if (videoId == null) {
            TelveLiaLog.error(TAG, "No video id in " + newsItem.videoUrl);
            finish();
            return;
        }

        YouTubePlayerView playerView = new YouTubePlayerView(this);
        setContentView(playerView);
        // Initialization is asynchronous; the result arrives through the two listener methods
        // below.
        playerView.initialize(TelveLiaController.youtubeKey, this);
    }

    @Override
    public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer player, boolean wasRestored) {
        // A restored player already has its video, so the video is loaded only on a fresh start.
        if (!wasRestored) {
            player.loadVideo(videoId);
        }
    }

    @Override
    public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult result) {
        TelveLiaLog.error(TAG, "Player failed: " + result);
        finish();
    }

    /**
     * The id is cut as NewsDetailsAdapter.playVideo does: after the last '/' of an embed URL, else
     * after the last '=', up to a '?'. Null when the cut point is at index 10 or lower.
     */
    private static String getVideoId(String videoUrl) {
        int startPosition;
        // For "…/embed/abc?x=1" the cut comes after the last '/', giving "abc" once the '?' part
        // is dropped. Otherwise "…watch?v=abc" is cut after the '=', also giving "abc".
        if (videoUrl.lastIndexOf("embed/") > 0) {
            startPosition = videoUrl.lastIndexOf('/');
        } else {
            startPosition = videoUrl.lastIndexOf('=');
        }
        // This also covers URLs with no '=' at all, where lastIndexOf returns -1.
        if (startPosition <= 10) {
            return null;
        }
        String id = videoUrl.substring(startPosition + 1);
        if (id.indexOf('?') > 0) {
            id = id.substring(0, id.indexOf('?'));
        }
        return id;
    }
}
