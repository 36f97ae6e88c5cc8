/*
 * Feeds a ViewPager with one scrollable page per news item. Each page is inflated from
 * news_details_item. wrapNewsContent fills it with the title, date and author, the source chips,
 * the action buttons, a body split into paragraphs and inline images, native ads, a thumbnail
 * table and a preview of the next item. Pages carry the news id as view id and "PAGE-n" as tag,
 * and inline images carry their ImageCache path as tag, so updateNews and updateAllImages can find
 * live views again when content or bitmaps arrive. Screen metrics, preload limits, font choices
 * and the current item position come from static fields of TelveLiaController and SiteData. The
 * inner listeners drive a toolbar with a brightness bar, the slide show, video playback and source
 * switching, and they share lastClickTime to detect double taps.
 */
package unnamed;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Parcelable;
import android.provider.Settings;
import android.provider.Settings.SettingNotFoundException;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import mobi.telvelia.R;
import mobi.telvelia.app.TelveLiaApp;
import mobi.telvelia.ui.android.FixedAspectRatioImageView;
import mobi.telvelia.ui.android.NewsDetailsScroll;
import mobi.telvelia.ui.view.SiteImageSlideShow;
import mobi.telvelia.ui.view.SiteNewsDetails;
import mobi.telvelia.ui.view.WebViewActivity;
import mobi.telvelia.youtube.YoutubePlayerActivity;

/**
 * Uses the View-based PagerAdapter callbacks (instantiateItem, destroyItem, startUpdate,
 * finishUpdate), and the key for each page is the inflated view itself, which isViewFromObject
 * relies on.
 */
public class NewsDetailsAdapter extends PagerAdapter {

    private static final String TAG = NewsDetailsAdapter.class.getSimpleName();

    /**
     * The adapter's own copy of the items: the constructor and updateNewsList copy element by
     * element, so later changes to the caller's list do not reach the pager, while updateNews
     * replaces entries here in place.
     */
    ArrayList<NewsItem> newsList;

    LayoutInflater inflater;

    /**
     * Mirrors newsList.size() and is what getCount reports; it is reset only where the list is
     * rebuilt.
     */
    int count;

    SiteNewsDetails activity;

    /**
     * Widest size in pixels that fitImageView lets an inline image take when density is above 160;
     * it is set once in the constructor.
     */
    int imageWidth;


    /**
     * Must run after the activity's layout is set, because it looks up R.id.setting in the
     * activity and attaches the single-tap toolbar toggle there.
     */
    public NewsDetailsAdapter(final SiteNewsDetails activity, ArrayList<NewsItem> newsList) {
        super();

        this.activity = activity;
        this.count = newsList.size();
        this.newsList = new ArrayList<NewsItem>(count);
        for (int i = 0; i < count; i++) {
            this.newsList.add(newsList.get(i));
        }

        inflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

        TelveLiaLog.debug(getClass().getSimpleName(), "Create news details adapter done.");

        // Example: screenWidth 720 with padding 16 px caps imageWidth at 720 - 32 = 688, whatever
        // listItemWidth gives.
        int padding = activity.getResources().getDimensionPixelSize(R.dimen.container_padding_default);

        // Above density 160 listItemWidth is treated as dp and converted; at 160 or below it is
        // used as pixels directly.
        if (TelveLiaController.screenDensity > 160) {
            imageWidth = AppHelper.dpToPx(TelveLiaController.listItemWidth);
        } else {
            imageWidth = TelveLiaController.listItemWidth;
        }

        /* All details content is limits inside the padding width */
        if (imageWidth > (TelveLiaController.screenWidth - 2 * padding)) {
            imageWidth = (TelveLiaController.screenWidth - 2 * padding);
        }

        activity.findViewById(R.id.setting).setOnClickListener(
                new ToolbarClickListener());
    }


    /**
     * Undoes the addView done in instantiateItem; the object passed in is the page view returned
     * there.
     */
    public void destroyItem(View collection, int position, Object view) {
        ((ViewPager) collection).removeView((View) view);
    }


    public void finishUpdate(View arg0) {
    }


    /**
     * Falls back to PagerAdapter's default, which reports POSITION_UNCHANGED, so existing pages
     * are kept on a data change and updateNews rewrites their views in place instead.
     */
    public int getItemPosition(Object object) {
        return super.getItemPosition(object);
    }


    public int getCount() {
        return this.count;
    }


    /**
     * Builds the page for newsList[position], attaches it to the pager and returns the view as the
     * page key.
     */
    public Object instantiateItem(View collection, int position) {
        final NewsItem newsItem = newsList.get(position);
        TelveLiaLog.info(TAG, "instantiateItem at: " + position);
        View rowDetails = inflater.inflate(R.layout.news_details_item, null);
        // The news id as view id lets updateNews find this page with findViewById(newsId).
        rowDetails.setId(newsItem.newsId);
        // The position tag lets updateNews and updateAllImages look this page up by pager index.
        rowDetails.setTag(pageTag(position));
        rowDetails.requestFocus();

        // Uncached inline pictures are requested only on a fast, unpaused connection. Otherwise
        // cached bitmaps still show, but nothing new is fetched for inline images.
        if (TelveLiaController.isFastNetwork() && !TelveLiaController.isPaused()) {
            /*  Load image content for show news details */
            wrapNewsContent(rowDetails, newsItem, true);
        } else {
            TelveLiaLog.warn(TAG, "Connection is slow, not request image for hidden view: " + position);
            /* Slow connection, don't load image for news details */
            wrapNewsContent(rowDetails, newsItem, false);
        }

        /* Show Google Admob Ads on This Page */
        LinearLayout layoutAdViewInlineBottom = (LinearLayout) rowDetails.findViewById(R.id.adViewNewsDetailInline);
        // Both ad slots are cleared first, and only the second gets the BANNER_50 slot, and only
        // when not offline.
        layoutAdViewInlineBottom.removeAllViews();
        LinearLayout layoutAdViewInline2 = (LinearLayout) rowDetails.findViewById(R.id.adViewNewsDetailInline2);
        layoutAdViewInline2.removeAllViews();
        if (!TelveLiaController.isOfflineMode()) {
            AdManager adManager = AdManager.getInstance(activity);
            adManager.showNative(SiteData.findSiteById(SiteData.topNewsIndex), layoutAdViewInline2, AdManager.AdSlotSize.BANNER_50, AdManager.AdPosition.Detail);
        }

        View newsNext = rowDetails.findViewById(R.id.nextNews);
        // The last page has no following item, so its preview block is hidden.
        if (position < newsList.size() - 1) {
            newsNext.setVisibility(View.VISIBLE);
            bindListItem(newsNext, position + 1);
        } else {
            newsNext.setVisibility(View.GONE);
        }

        /*
         * Add WebView into ViewPager
         * */
        WebView mWebView = (WebView) rowDetails.findViewById(R.id.webview);
        // These settings are applied to every page's WebView before it loads, and
        // setLayerTypeCompat below forces a software layer.
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.getSettings().setBuiltInZoomControls(false);
        mWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
        mWebView.getSettings().setAllowFileAccess(false);
        mWebView.getSettings().setAppCacheMaxSize(8 * 1024);
        mWebView.getSettings().setAppCacheEnabled(true);
        mWebView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        mWebView.getSettings().setUseWideViewPort(false);
        setLayerTypeCompat(mWebView, false);
        // Returning true cancels the navigation, so any URL whose first four characters are not
        // "http" is swallowed, while http and https URLs load in the WebView.
        mWebView.setWebViewClient(new WebViewClient() {
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (!url.substring(0, 4).equals("http")) {
                    return true;
                }
                return false;
            }
        });

        mWebView.loadUrl("http://portal.example");

        ((NewsDetailsScroll) rowDetails).setScrollViewListener(activity);
        ((ViewPager) collection).addView(rowDetails);
        // The returned view is also the key that isViewFromObject compares by identity.
        return rowDetails;
    }

    /*
     * Set hardware or software layer type on API 11 and above.
     */
    @TargetApi(11)
    private void setLayerTypeCompat(View view, boolean useHardware) {
        // setLayerType does not exist below API 11, so nothing happens there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            view.setLayerType(useHardware ? View.LAYER_TYPE_HARDWARE : View.LAYER_TYPE_SOFTWARE, null);
        }
    }

    /*
     * Bind the next news item preview at the bottom of the page.
     * */
    private void bindListItem(View v, int position) {
        // The preview reuses list-row sizing: the thumb is sized from the default thumb bitmap and
        // clamped between two title lines plus 8dp and that height plus one time line.
        NewsItem newsItem = newsList.get(position);

        int width = TelveLiaController.thumbBitmap.getWidth();
        int height = TelveLiaController.thumbBitmap.getHeight();
        final int maxLines = 2;

        int marginLeftRight = activity.getResources().getDimensionPixelSize(R.dimen.newslist_padding_leftright);
        int marginTopBottom = activity.getResources().getDimensionPixelSize(R.dimen.newslist_padding_topbottom);

        // These TextViews are never added to a layout; they exist only to read the line heights of
        // the two text styles.
        TextView tvTitle = new TextView(activity);
        tvTitle.setText(activity.getText(R.string.app_name));
        tvTitle.setTextAppearance(activity, R.style.ChannelNewsListTitle);

        TextView tvTime = new TextView(activity);
        tvTime.setText(activity.getText(R.string.app_name));
        tvTime.setTextAppearance(activity, R.style.ChannelNewsListTime);

        // Example: a title line height of 30 and dpToPx(8) = 16 give a minimum of 76, and a time
        // line height of 20 gives a maximum of 96. A 120x90 default thumb keeps its size, while a
        // 160x60 one grows to 202x76 and keeps its aspect ratio.
        int minimumHeight = tvTitle.getLineHeight() * maxLines + AppHelper.dpToPx(8);
        int maximumHeight = minimumHeight + tvTime.getLineHeight();

        // A thumb that is too tall only has its height cut, and CENTER_CROP below trims the
        // picture to fit.
        if (height > maximumHeight) {
            height = maximumHeight;
        } else if (height < minimumHeight) {
            width = minimumHeight * TelveLiaController.thumbBitmap.getWidth() / TelveLiaController.thumbBitmap.getHeight();
            height = minimumHeight;
        }

        ImageView ivThumb = ((ImageView) v.findViewById(R.id.newsPhoto));
        /*
         * Fix image size on ListView
         */
        ivThumb.getLayoutParams().width = width;
        ivThumb.getLayoutParams().height = height;
        ivThumb.setScaleType(ScaleType.CENTER_CROP);
        // The tag switches to "loading" when a cache request is sent instead of a bitmap being
        // shown.
        ivThumb.setTag("done");

        /* Image is available */
        if (newsItem.imageCount > 0) {
            // Only the first image is used, looked up by the site name and the article id at
            // medium size.
            String newsImagePath = SiteData.getSiteName(newsItem.siteId);
            /* Get first image with matched list screen size */
            newsImagePath = ImageCache.getMediumImagePath(newsImagePath, newsItem.getArticleId());
            Bitmap bitmap = ImageCache.loadBitmap(newsImagePath, true);
            if (bitmap != null) {
                ivThumb.setImageBitmap(bitmap);
            } else {
                ImageCache.requestImage(newsImagePath);
                ivThumb.setTag("loading");
                /* Set default image for the news in list view */
                ivThumb.setImageBitmap(TelveLiaController.thumbBitmap);
            }
        } else {
            /* Set default image for the news in list view */
            ivThumb.setImageBitmap(TelveLiaController.thumbBitmap);
        }

        /*
         * Add Video Button on Thumb can be click
         * ============================================
         */
        if (newsItem.isVideo()) {
            /*
             * Reposition video icon based screen size
             */
            ImageView ivVideo = (ImageView) v.findViewById(R.id.newsVideo);
            /*
             * Set icon size = 2/5 size of image
             */
            int iconSize = height * 2 / 5;
            // Example: height 90 gives iconSize 36, and with width 120 the icon's margins become
            // marginLeftRight + 42 and marginTopBottom + 27, which centres it over the thumb that
            // sits inside those paddings.
            RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) ivVideo.getLayoutParams();
            param.width = iconSize;
            param.height = iconSize;
            param.setMargins(marginLeftRight + (width - iconSize) / 2,
                    marginTopBottom + (height - iconSize) / 2, 0, 0);
            ivVideo.setScaleType(ScaleType.CENTER_INSIDE);
            ivVideo.setVisibility(View.VISIBLE);
        } else {
            ImageView ivVideo = (ImageView) v.findViewById(R.id.newsVideo);
            ivVideo.setVisibility(View.GONE);
        }
        /*
         * ============================================
         */

        String strTitle = newsItem.getTitle();
        ((TextView) v.findViewById(R.id.newsTitle)).setText(strTitle);
    }

    /**
     * Tag format shared by instantiateItem, updateNews and updateAllImages; position 3 gives
     * "PAGE-3".
     */
    private String pageTag(int position) {
        return new StringBuffer("PAGE-").append(position).toString();
    }


    public void startUpdate(View arg0) {
    }


    /**
     * Pages are their own keys, so an identity comparison is enough.
     */
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    public void restoreState(Parcelable state, ClassLoader loader) {

    }


    /**
     * No pager state is saved or restored; pages are rebuilt from newsList.
     */
    public Parcelable saveState() {
        return null;
    }


    /**
     * Replaces the item list and count only; pages already attached to the pager keep their views.
     */
    public void updateNewsList(List<NewsItem> newsList) {
        this.newsList.clear();
        this.count = newsList.size();
        this.newsList = new ArrayList<NewsItem>(count);
        for (int i = 0; i < count; i++) {
            this.newsList.add(newsList.get(i));
        }

        TelveLiaLog.info(TAG, new StringBuffer("Update news list done. Total news: ").append(count));
    }


    /**
     * This acts only when isContentMissing() is false. It returns true only when the page whose id
     * equals the news id is attached with its details views. Otherwise it replaces the item at the
     * current pager position and rewrites that page, returning false. wrapNewsContent just logs if
     * that page is not attached.
     */
    public boolean updateNews(ViewPager viewPager, NewsItem newsItem) {
        boolean success = false;
        if (!newsItem.isContentMissing()) {
            /* Find current content details that match current news id */
            View detailsView = viewPager.findViewById(newsItem.newsId);
            /*
             * Use findViewById to check current news detail is on current displaying news
             * */
            if (detailsView != null && detailsView.findViewById(R.id.newsDetailsTitle) != null) {
                /* Update news item in current list */
                for (int i = 0; i < newsList.size(); i++) {
                    NewsItem temp = newsList.get(i);
                    // Only the first item with the same id is replaced.
                    if (newsItem.newsId == temp.newsId) {
                        newsList.set(i, newsItem);
                        break;
                    }
                }

                /* Update news content of SiteNewsDetail screen */
                wrapNewsContent(detailsView, newsItem, true);
                success = true;
            } else {
                // The item at the current pager index is overwritten with the new one even when
                // its id differs from the id stored there.
                newsList.set(viewPager.getCurrentItem(), newsItem);
                TelveLiaLog.debug(TAG, "Update news content from other source for current page: "
                        + viewPager.getCurrentItem());
                /* Update current news item at current displaying page / news item */
                View pageView = viewPager.findViewWithTag(pageTag(viewPager.getCurrentItem()));
                // A null pageView is tolerated, since wrapNewsContent then only logs.
                wrapNewsContent(pageView, newsItem, true);
            }
        }
        return success;
    }


    /**
     * Fills views that wrapNewsContent already created, found by their path tags, with bitmaps
     * that have since reached the cache. Nothing happens if the page at that position is not
     * attached.
     */
    public void updateAllImages(ViewPager viewPager, int position) {
        NewsItem news = newsList.get(position);
        View pageView = viewPager.findViewWithTag(pageTag(position));
        if (pageView != null) {
            TelveLiaLog.info(TAG, "updateAllImages: Start update images for news: " + position);
            String siteName = SiteData.getSiteName(news.siteId);
            String newsImagePath;

            /* Update image thumbs while the thumb table is hidden */
            if (pageView.findViewById(R.id.newsImageTable).getVisibility() != View.VISIBLE) {
                // Counts thumbs filled from memory; at 5 or more the hidden table is shown, the
                // same threshold wrapNewsContent uses.
                int success = 0;
                // Items with six or more images are the only ones that get a thumb table, matching
                // wrapNewsContent.
                if (news.imageCount > 5) {
                    for (int i = 1; i <= news.imageCount; i++) {
                        newsImagePath = ImageCache.getThumbImagePath(siteName, news.newsId, i);
                        // Thumbs dropped from the table's last short row have no view, so their
                        // paths end in the error branch.
                        ImageView imageThumbView = (ImageView) pageView.findViewWithTag(newsImagePath);
                        if (imageThumbView != null) {
                            Bitmap bitmap = ImageCache.getCachedBitmap(newsImagePath);
                            if (bitmap != null) {
                                imageThumbView.setImageBitmap(bitmap);
                                success++;
                                TelveLiaLog.debug(TAG, new StringBuffer("updateAllImages: Show image thumb: ").append(newsImagePath));
                            } else {
                                // A missing bitmap is queued so a later call can show it.
                                ImageCache.requestImage(newsImagePath);
                            }
                        } else {
                            TelveLiaLog.error(TAG, new StringBuffer("updateAllImages: Image view thumb not found for : ")
                                    .append(newsImagePath));
                        }
                    }
                }

                if (success >= 5) {
                    pageView.findViewById(R.id.newsImageTable).setVisibility(View.VISIBLE);
                }
            }

            /* Update images for ImageView inside news content */
            int imageCount = (news.imageCount < TelveLiaController.preloadImageCount) ? news.imageCount : TelveLiaController.preloadImageCount;
            // Only as many inline images as the preload limit were created, so the loop stops at
            // min(imageCount, preloadImageCount); for example, 7 images with a limit of 3 visit 1
            // to 3.
            for (int imageIndex = 1; imageIndex <= imageCount; imageIndex++) {
                /* Get image for first page with width = screen width */
                if (imageIndex == 1) {
                    // This path choice must match wrapNewsContent exactly, because the view is
                    // looked up by the path as its tag: the full-width image comes first, with a
                    // fallback to the plain image path when cacheImage reports no match.
                    newsImagePath = ImageCache.getFullImagePath(siteName, news.newsId, news.getImageSize());
                    boolean cacheNow = ImageCache.cacheImage(newsImagePath, false);
                    /* No match image with width */
                    if (!cacheNow) {
                        newsImagePath = ImageCache.getImagePath(siteName, news.newsId, imageIndex);
                    }
                } else {
                    newsImagePath = ImageCache.getImagePath(siteName, news.newsId, imageIndex);
                }

                ImageView imageView = (ImageView) pageView.findViewWithTag(newsImagePath);
                if (imageView != null) {
                    Bitmap bitmap = ImageCache.getCachedBitmap(newsImagePath);
                    if (bitmap != null) {
                        fitImageView(imageView, bitmap);
                        TelveLiaLog.debug(TAG, "Show image: " + newsImagePath);
                    }
                } else {
                    TelveLiaLog.error(TAG, "updateAllImages: Image view not found for : " + newsImagePath);
                }
            }
        }
    }

    /*
     * Fill the page view with title, date, author, sources and actions,
     * then split the news content into paragraphs, images and inline ads
     * and add the image thumb table.
     * @param: imageRequired - request images that are not cached yet
     */
    private void wrapNewsContent(final View pageView, final NewsItem news, boolean imageRequired) {

        // Parsing cursors: indexStart and indexEnd bound the current {n} marker, startPosition is
        // where pending text begins, and endPosition is just past the last marker handled.
        int totalImages = 0;
        int startPosition = 0;
        int endPosition = 0;
        int indexStart = -1;
        int indexEnd = -1;
        int index = 0;

        TelveLiaLog.debug(TAG, "Start wrap news content.. with total image = " + news.imageCount);

        /*
         * Check if the current view has been instantiate or not
         * Else jump out for avoid against crashing
         */
        if (pageView != null && pageView.findViewById(R.id.newsDetailsTitle) != null) {
            /* Update news details title, etc */
            TextView tvTitle = (TextView) pageView.findViewById(R.id.newsDetailsTitle);
            TextView tvDate = (TextView) pageView.findViewById(R.id.newsDetailsDate);
            TextView tvAuthor = (TextView) pageView.findViewById(R.id.newsDetailsAuthor);

            /* Apply title, date and author for this news content details */
            tvTitle.setText(news.getTitle());
            tvDate.setText(news.getDate());
            tvAuthor.setText(news.getAuthor());

            bindSourceList(pageView, news);

            /* Bind actions for news or raovat items */
            bindActions(pageView, news);

            // When content is missing, the header, sources and actions are still filled, but the
            // body, images and thumb table stay as they were.
            if (!news.isContentMissing()) {
                String newsContent = news.getContent();
                /* Site name used to build image paths */
                String siteName = SiteData.getSiteName(news.siteId);
                /* Remove all view for reuse */
                LinearLayout layoutContent = (LinearLayout) pageView.findViewById(R.id.newsDetailsContent);

                // Clearing first lets updateNews rewrite the same page without duplicating
                // paragraphs.
                layoutContent.removeAllViews();

                /*
                 * Handle user click on content to show change text size toolbar
                 */
                layoutContent.setOnClickListener(new ToolbarDoubleTapListener());

                // Paragraph counter used to place one native ad just before the second paragraph.
                int numInternalParagraph = 0;
                boolean adsAdded = false;

                /* Split text and images from this news content */
                while ((indexStart = newsContent.indexOf('{', ++indexStart)) >= 0) {   /* Start position */
                    // Example: "Intro{1}Body{2}End" yields paragraph "Intro", image 1, an ad,
                    // paragraph "Body", image 2, then the trailing paragraph "End", and imageCount
                    // becomes 2.
                    indexEnd = newsContent.indexOf('}', indexStart); /* End position */
                    // A '{' with no '}' after it is text: the trailing step below keeps it.
                    if (indexEnd < 0) break;

                    /* String content before start image index */
                    if (indexStart > startPosition && indexStart > 0) {
                        // A stray '}' in the text turns into a line break, and text that is only
                        // whitespace adds nothing and does not count as a paragraph.
                        String newsItemText = newsContent.substring(startPosition, indexStart)
                                .replace('}', '\n').trim();
                        /* If have any other character in this string content */
                        if (newsItemText.length() > 0) {
                            numInternalParagraph++;
                            // Only the second paragraph gets the ad, and adsAdded tells the
                            // trailing step whether one was already placed.
                            if (numInternalParagraph == 2) {
                                adsAdded = true;
                                LinearLayout layoutAdViewInline = (LinearLayout) inflater.inflate(R.layout.news_details_ads, null);
                                AdManager adManager = AdManager.getInstance(activity);
                                adManager.showNative(SiteData.findSiteById(SiteData.topNewsIndex), layoutAdViewInline, AdManager.AdSlotSize.NATIVE_300, AdManager.AdPosition.Detail);
                                layoutContent.addView(layoutAdViewInline);
                            }
                            TextView textView = (TextView) inflater.inflate(R.layout.news_details_paragraph, null);
                            textView.setText(newsItemText);
                            applyReadingStyle(textView);
                            // Adds the user's extra size in pixels on top of the size that
                            // applyReadingStyle set.
                            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textView.getTextSize() + TelveLiaController.fontSizeAdjust);
                            layoutContent.addView(textView);
                        }
                        startPosition = indexEnd + 1;
                    }

                    // Only markers with one or two characters between the braces are images. A
                    // wider brace group such as {abc} adds no view, and its text is dropped
                    // because startPosition moves past it.
                    if (indexEnd > indexStart && indexEnd - indexStart < 4) {
                        // The marker text is read as the image number, and totalImages counts
                        // markers, not loaded images.
                        int imagePosition = Integer.parseInt(newsContent.substring(indexStart + 1, indexEnd));
                        totalImages++;

                        /* Must load at least first image on screen */
                        if ((totalImages == 1 && TelveLiaController.preloadImageCount != 0)
                                || (!TelveLiaController.isPaused() && totalImages <= TelveLiaController.preloadImageCount)) {
                            // Reached for the first marker when preloadImageCount is not 0, and
                            // for markers up to preloadImageCount when not paused. For example, a
                            // limit of 3 unpaused gives views for the first three markers, while
                            // paused only the first gets one.
                            String newsImagePath;
                            // Image 1 prefers the full-width version at the item's image size and
                            // falls back to the plain path when cacheImage reports no match;
                            // updateAllImages and showSlideShow repeat this choice.
                            if (imagePosition == 1) {
                                newsImagePath = ImageCache.getFullImagePath(siteName,
                                        news.newsId, news.getImageSize());
                                boolean cacheDone = ImageCache.cacheImage(newsImagePath, false);
                                /* No match image with width */
                                if (!cacheDone) {
                                    newsImagePath = ImageCache.getImagePath(siteName,
                                            news.newsId, imagePosition);
                                }
                            } else {
                                newsImagePath = ImageCache.getImagePath(siteName,
                                        news.newsId, imagePosition);
                            }
                            ImageView imageDetails = new ImageView(activity);
                            /* Setup image for details news */
                            imageDetails.setTag(newsImagePath);
                            imageDetails.setAdjustViewBounds(true);
                            imageDetails.setScaleType(ScaleType.FIT_CENTER);
                            imageDetails.setPadding(8, 15, 8, 15);
                            /* Apply default image to reduce request */
                            imageDetails.setImageResource(R.drawable.telvelia_thumb);

                            imageDetails.setOnClickListener(new ImageClickListener(imagePosition, false, news));

                            /*
                             * Add Video Button on image can be click
                             * ===========================================
                             */
                            /* Make sure that video link is added, it is video. */
                            if (news.isVideo() && imagePosition == 1) {
                                // The first image of a video item is wrapped in a RelativeLayout
                                // so that a play button can sit centred over it, and a tap on that
                                // button runs playVideo.
                                RelativeLayout videoFrame = new RelativeLayout(activity);

                                /* Match wrap parent */
                                LinearLayout.LayoutParams parentLp = new LinearLayout.LayoutParams(
                                        LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                                parentLp.gravity = Gravity.CENTER_HORIZONTAL;
                                videoFrame.setLayoutParams(parentLp);

                                /* Center image ImageView */
                                RelativeLayout.LayoutParams imageLP = new RelativeLayout.LayoutParams(
                                        LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                                imageLP.addRule(RelativeLayout.CENTER_HORIZONTAL);
                                imageLP.addRule(RelativeLayout.CENTER_VERTICAL);
                                imageDetails.setLayoutParams(imageLP);

                                videoFrame.addView(imageDetails);

                                /* Add Video Button float on the image detail */
                                int iconSize = activity.getResources().getDimensionPixelSize(R.dimen.action_icon_video);
                                ImageView ivVideo = new ImageView(activity);
                                ivVideo.setImageResource(R.drawable.ic_play_over_video_large);
                                RelativeLayout.LayoutParams iconLP = new RelativeLayout.LayoutParams(
                                        LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                                iconLP.addRule(RelativeLayout.CENTER_IN_PARENT);
                                ivVideo.setLayoutParams(iconLP);
                                // The icon size is fixed from a dimension here, unlike the list
                                // preview, where it scales with the thumb.
                                ivVideo.getLayoutParams().width = iconSize;
                                ivVideo.getLayoutParams().height = iconSize;
                                ivVideo.setScaleType(ScaleType.CENTER_INSIDE);
                                ivVideo.setOnClickListener(new OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        playVideo();
                                    }
                                });

                                videoFrame.addView(ivVideo);

                                layoutContent.addView(videoFrame);
                            } else {
                                LayoutParams imageLP = new LinearLayout.LayoutParams(
                                        LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                                imageDetails.setLayoutParams(imageLP);

                                layoutContent.addView(imageDetails);
                            }
                            /*
                             * ===========================================
                             */

                            Bitmap bitmap = ImageCache.loadBitmap(newsImagePath, true);
                            // A cached bitmap is shown and sized at once; otherwise the view keeps
                            // the default thumb until updateAllImages fills it.
                            if (bitmap != null) {
                                fitImageView(imageDetails, bitmap);
                            } else if (imageRequired) {
                                /* Fast network connection, request image */
                                if (TelveLiaController.isFastNetwork()) {
                                    // On a slow connection only image 1 is requested, and nothing
                                    // is requested when imageRequired is false.
                                    ImageCache.requestImage(newsImagePath);
                                } else if (imagePosition == 1) {
                                    /* Slow connection, only load first image on content screen */
                                    ImageCache.requestImage(newsImagePath);
                                }
                            }
                        }
                    }

                    // Both cursors move past the marker even when it was not an image.
                    endPosition = indexEnd + 1;
                    startPosition = endPosition;
                }

                /* Save this total images number */
                news.imageCount = totalImages;

                // imageCount was just overwritten with the number of markers found, which the
                // thumb table below and updateAllImages read. Text after the last marker becomes a
                // final paragraph, preceded by an ad when no second paragraph got one; with no
                // markers at all, the whole content becomes this paragraph.
                if (endPosition < newsContent.length()) {
                    String newsItemText = newsContent.substring(endPosition).replace('}', '\n').trim();
                    if (newsItemText.length() > 0) {
                        if (!adsAdded) {
                            LinearLayout layoutAdViewInline = (LinearLayout) inflater.inflate(R.layout.news_details_ads, null);
                            AdManager adManager = AdManager.getInstance(activity);
                            adManager.showNative(SiteData.findSiteById(SiteData.topNewsIndex), layoutAdViewInline, AdManager.AdSlotSize.NATIVE_300, AdManager.AdPosition.Detail);
                            layoutContent.addView(layoutAdViewInline);
                        }
                        TextView textView = (TextView) inflater.inflate(R.layout.news_details_paragraph, null);
                        textView.setText(newsItemText);
                        applyReadingStyle(textView);
                        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textView.getTextSize() + TelveLiaController.fontSizeAdjust);
                        layoutContent.addView(textView);
                    }
                }

                /*
                 * ==================================================
                 * Add thumb for image here in table layout
                 * */
                TableLayout imageTable = (TableLayout) pageView.findViewById(R.id.newsImageTable);
                // The thumb table is built only when the app is neither paused nor offline;
                // otherwise it is hidden.
                if (!TelveLiaController.isPaused() && !TelveLiaController.isOfflineMode()) {
                    /*
                     * Start add thumb for all images.
                     */
                    imageTable.removeAllViews();
                    index = 0;
                    int success = 0;
                    /* Bind images here */
                    if (news.imageCount > 5) {
                        // Column choice, traced: 9 images gives 3 and 12 gives 4. 10 gives 5 only
                        // outside the default display mode on a screen wider than 500, else 4.
                        // Because && binds tighter than ||, the default display mode forces 4
                        // whenever the 3-column case does not apply.
                        int columns = 4;

                        if (news.imageCount % 3 == 0 && news.imageCount < 10) {
                            columns = 3;
                        } else if (news.imageCount % 4 == 0 && news.imageCount < 20 || TelveLiaController.displayMode == TelveLiaController.defaultDisplayMode) {
                            columns = 4;
                        } else if ((news.imageCount % 5 == 0 || news.imageCount > 20) && TelveLiaController.screenWidth > 500) {
                            columns = 5;
                        } else {
                            columns = 4;
                        }
                        int totalRealImages = news.imageCount;

                        /* Drop the last row when it would hold fewer than 3 images */
                        if (totalRealImages % columns < 3) {
                            // Example: 10 images in 4 columns leave 2 over, so 8 thumbs show; 7
                            // images in 4 columns leave 3, so all 7 show; an exact fit leaves 0
                            // and keeps every image.
                            totalRealImages = (news.imageCount / columns) * columns;
                        }

                        int padding = AppHelper.dpToPx(4);
                        TableRow rowImage = new TableRow(activity);
                        index = 0;
                        // A full row is added to the table just before the first thumb of the next
                        // row, and index is pre-incremented in the path call, so thumbs are
                        // numbered from 1.
                        while (index < totalRealImages) {
                            if (index % columns == 0 && index > 0) {
                                imageTable.addView(rowImage);
                                rowImage = new TableRow(activity);
                            }

                            String imagePath = ImageCache.getThumbImagePath(siteName, news.newsId, ++index);
                            FixedAspectRatioImageView imagePreview = new FixedAspectRatioImageView(activity);
                            imagePreview.setRatio(1, 1);
                            /*
                             * Calculate thumb size
                             */
                            if (TelveLiaController.screenDensity > 240) {
                                // Above density 240 each thumb gets a fixed square of thumbSize
                                // dp; otherwise no layout params are set here.
                                int size = AppHelper.dpToPx(TelveLiaController.thumbSize);
                                imagePreview.setLayoutParams(new TableRow.LayoutParams(size, size));
                            }

                            imagePreview.setTag(imagePath);
                            imagePreview.setScaleType(ImageView.ScaleType.CENTER_CROP);
                            /* Apply padding for separator the thumb */
                            imagePreview.setPadding(padding, padding, padding, padding);
                            /* Add default image here */
                            imagePreview.setImageResource(R.drawable.telvelia_thumb);
                            // A tap on a thumb opens the slide show at this image number.
                            imagePreview.setOnClickListener(new ImageClickListener(index, true, news));

                            /* Add image view that set layout params */
                            rowImage.addView(imagePreview);
                            /* Check and get image from local cache */
                            Bitmap bitmap = ImageCache.loadBitmap(imagePath, true);
                            if (bitmap != null) {
                                fitImageView(imagePreview, bitmap);
                                success++;
                            } else {
                                // Thumbs are requested whatever the value of imageRequired.
                                ImageCache.requestImage(imagePath);
                            }
                        }

                        /* Add last row to table */
                        imageTable.addView(rowImage);
                        TelveLiaLog.debug(getClass().getSimpleName(), "Add thumb for invisible image done for news at: " + news.newsId);
                    }
                    /* Only set visible when at least 5 thumbs are loaded from cache */
                    if (success < 5) {
                        // With five or fewer images success stays 0, so the table is hidden.
                        imageTable.setVisibility(View.GONE);
                    } else {
                        imageTable.setVisibility(View.VISIBLE);
                    }
                } else {
                    imageTable.setVisibility(View.GONE);
                }
                /*
                 * Thumb is added done here
                 * =====================================================
                 */

                /* Load next image in queue */
                ImageCache.checkLoadingList();
                TelveLiaLog.debug(getClass().getSimpleName(), "Wrap news content done.");
            } else {
                Log.e(TAG, "Content details is NULL.");
            }
        } else {
            Log.e(TAG, "View page in NULL or not valid");
        }
    }

    /**
     * A paragraph in the reading size and font the user chose: the size of themeFontSize (0 small
     * to 3 extra large, as TextSizeDialogFragment previews them), and the bundled Roboto while
     * FontChoiceDialogFragment's choice (robotoFont) is on.
     */
    private void applyReadingStyle(TextView textView) {
        // Sizes run from index 0 to 3 in this order, themeFontSize picks one, and the dimension is
        // applied in pixels.
        int[] sizes = {R.dimen.size_text_details_paragraph_small, R.dimen.size_text_details_paragraph_normal,
                R.dimen.size_text_details_paragraph_large, R.dimen.size_text_details_paragraph_xlarge};
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.getResources().getDimensionPixelSize(sizes[TelveLiaController.themeFontSize]));
        if (TelveLiaController.robotoFont) {
            // A new Typeface is created from the assets for each paragraph while robotoFont is
            // set.
            textView.setTypeface(Typeface.createFromAsset(activity.getAssets(), "Roboto-Regular.ttf"));
        }
    }

    /**
     * Set image view base screen
     *
     * @param imageView
     * @param bitmap
     */
    private void fitImageView(ImageView imageView, Bitmap bitmap) {
        // Above density 160 the bitmap width is treated as dp. For example, a 300x200 bitmap where
        // dpToPx(300) is 600, on a 720-wide screen with imageWidth 688, becomes 600x400. A bitmap
        // already wider than the screen in raw pixels is clamped to screenWidth instead.
        if (TelveLiaController.screenDensity > 160) {
            int vWidth = AppHelper.dpToPx(bitmap.getWidth());
            int vHeight;
            if (bitmap.getWidth() > TelveLiaController.screenWidth) {
                vWidth = TelveLiaController.screenWidth;
            } else if (vWidth > imageWidth) {
                vWidth = imageWidth;
            }
            vHeight = vWidth * bitmap.getHeight() / bitmap.getWidth();
            imageView.getLayoutParams().width = vWidth;
            imageView.getLayoutParams().height = vHeight;
        } else {
            // At density 160 or lower the raw width is kept, capped only at screenWidth, and the
            // height follows the aspect ratio.
            int vWidth = bitmap.getWidth();
            if (vWidth > TelveLiaController.screenWidth) {
                vWidth = TelveLiaController.screenWidth;
            }
            int vHeight = vWidth * bitmap.getHeight() / bitmap.getWidth();

            imageView.getLayoutParams().width = vWidth;
            imageView.getLayoutParams().height = vHeight;
        }

        // Only views placed directly in the LinearLayout are centred this way; the image in the
        // video frame has RelativeLayout params.
        if (imageView.getLayoutParams() instanceof LinearLayout.LayoutParams) {
            ((LinearLayout.LayoutParams) imageView.getLayoutParams()).gravity = Gravity.CENTER_HORIZONTAL;
        }

        imageView.setImageBitmap(bitmap);
    }


    /**
     * Change apply and action of news details item based on type of the news.
     *
     * @param newsItem
     */
    private void bindActions(View view, NewsItem newsItem) {
        // Items with siteId 9 swap the news actions for the raovat bar, where both call buttons
        // dial newsItem.link as a phone number.
        if (newsItem.siteId == 9) {
            final String phoneNumber = newsItem.link;
            view.findViewById(R.id.newsDetailsActions).setVisibility(View.GONE);
            /*
             * Apply raovat button
             */
            view.findViewById(R.id.raovatDetailsActions).setVisibility(View.VISIBLE);
            view.findViewById(R.id.callPoster).setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    AppHelper.makePhoneCall(activity, phoneNumber);
                }
            });
            view.findViewById(R.id.call_button).setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    AppHelper.makePhoneCall(activity, phoneNumber);
                }
            });
        } else {
            view.findViewById(R.id.raovatDetailsActions).setVisibility(View.GONE);
            /*
             * Apply news details actions
             */
            view.findViewById(R.id.newsDetailsActions).setVisibility(View.VISIBLE);

            /* Bind news details action */
            view.findViewById(R.id.newsDetailsViewSource).setOnClickListener(new OnClickListener() {

                public void onClick(View v) {
                    // Both action handlers read the item at SiteData.itemPosition rather
                    // than the item bound to this page, so they act on the repository's current
                    // item.
                    NewsItem newsItem = SiteData.newsItemList.get(SiteData.itemPosition);

                    TelveLiaLog.debug(TAG, "Request open link: " + newsItem.link);
                    if (newsItem.link != null) {
                        Intent viewContent = new Intent(activity, WebViewActivity.class);
                        viewContent.putExtra("link", newsItem.link);
                        viewContent.putExtra("title", newsItem.getTitle());
                        activity.startActivity(viewContent);
                        /*
                         * Report the opened source link
                         */
                        TelveLiaApp.trackEvent("ViewSource",
                                SiteData.getSiteName(SiteData.topNewsIndex),
                                newsItem.link);
                    }
                }
            });

            view.findViewById(R.id.newsDetailsShare).setOnClickListener(new OnClickListener() {

                public void onClick(View v) {
                    NewsItem newsItem = SiteData.newsItemList.get(SiteData.itemPosition);

                    TelveLiaLog.debug(TAG, "Share link: " + newsItem.link);
                    if (newsItem.link != null) {
                        // The subject is the site name, then ": ", then the item's brief.
                        String title = new StringBuffer(SiteData.getSiteNameById(newsItem.siteId))
                                .append(": ")
                                .append(newsItem.brief).toString();

                        // Every occurrence of "link" in the template string is replaced by the
                        // URL.
                        String content = activity.getString(R.string.news_share_content)
                                .replace("link", newsItem.link);

                        Intent shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_SUBJECT, title);
                        shareIntent.putExtra(Intent.EXTRA_TEXT, content);

                        /* Share title and content */
                        activity.startActivity(shareIntent);
                    }
                }
            });
        }
    }

    /**
     * This method is responsible to show the correct news source should be selected.
     *
     * @param pageView
     * @param newsItem
     */
    private void bindSourceList(View pageView, NewsItem newsItem) {
        // sourceList is a comma-separated list of "newsId.siteId" entries.
        LinearLayout layoutSource = (LinearLayout) pageView.findViewById(R.id.newsSourceList);
        String[] sourceList = newsItem.sourceList.split(",");
        // With fewer than two entries the chips are not rebuilt. The existing ones are deselected,
        // the one tagged with this news id is selected, and the strip is scrolled to it when it is
        // wider than the screen less 24dp.
        if (sourceList.length < 2) {
            TelveLiaLog.debug("Update source list for item: " + newsItem.newsId);
	        /*
             * Reset source selection and select current source
	         */
            for (int i = 0; i < layoutSource.getChildCount(); i++) {
                layoutSource.getChildAt(i).setSelected(false);
            }
            View view = layoutSource.findViewWithTag(String.valueOf(newsItem.newsId));
            if (view != null) {
                view.setSelected(true);
                if (layoutSource.getWidth() > (activity.screenWidth - AppHelper.dpToPx(24))) {
                    int[] position = new int[2];
                    int leftPosition;
                    view.getLocationInWindow(position);
                    leftPosition = position[0];
                    leftPosition += (view.getWidth() / 2);
                    // Centres the chip: a left edge of 500, width 100 and screen 720 scroll by 500
                    // + 50 - 360 = 190 px.
                    leftPosition -= (activity.screenWidth / 2);

                    ((HorizontalScrollView) pageView.findViewById(R.id.newsSourceScroll)).smoothScrollBy(leftPosition, 0);
                    layoutSource.invalidate();
                }
            }
        } else {
            pageView.findViewById(R.id.newsSourceScroll).setVisibility(View.VISIBLE);
            pageView.findViewById(R.id.newsSourceSeparatorBottom).setVisibility(View.VISIBLE);
            pageView.findViewById(R.id.newsSourceSeparatorBottomSecondLine).setVisibility(View.VISIBLE);

            layoutSource.removeAllViews();
            // At most three sources become chips.
            for (int i = 0; i < sourceList.length && i < 3; i++) {
                String id = sourceList[i];
                int separatorPosition = id.indexOf('.');
                // An entry needs at least two characters before the '.'; for example, "12345.7"
                // gives news id 12345 on site 7.
                if (separatorPosition > 1) {
                    int newsId = 0;
                    int siteId = 0;

                    newsId = Integer.parseInt(id.substring(0, separatorPosition));
                    siteId = Integer.parseInt(id.substring(separatorPosition + 1));
                    String siteName = SiteData.getSiteNameById(siteId);
                    // Sites with no known name get no chip.
                    if (siteName != null) {
                        TextView tv = (TextView) inflater.inflate(R.layout.channel_category_name, null);
                        tv.setText(siteName);

                        tv.setTag(String.valueOf(newsId)); /* Set tag is current content detail item id */
                        tv.setMaxLines(1);
                        if (newsId == newsItem.newsId) {
                            TelveLiaLog.debug("Set selected source at item: " + newsId);
                            tv.setSelected(true);
                        }
                        // Tapping a chip loads that source's details by site and news id.
                        tv.setOnClickListener(new SourceClickListener(siteId, newsId, null));
                        layoutSource.addView(tv);

                        /*
                         * Add vertical separator here.
                         */
                        if (i < sourceList.length - 1) {
                            // Each chip except one for the last entry of the whole list is
                            // followed by a 1px-wide two-tone divider pair, coloured for layout
                            // mode 1 or the dark set otherwise. With more than three sources, the
                            // third chip therefore gets dividers before the "more" item.
                            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(1, LayoutParams.MATCH_PARENT);
                            params.setMargins(0, AppHelper.dpToPx(12), 0, AppHelper.dpToPx(12));

                            View separator = new View(activity);
                            separator.setLayoutParams(params);
                            View separatorRight = new View(activity);
                            separatorRight.setLayoutParams(params);

                            if (TelveLiaController.layoutMode == 1) {
                                separator.setBackgroundColor(activity.getResources().getColor(R.color.color_divider_vertical_left_light));
                                separatorRight.setBackgroundColor(activity.getResources().getColor(R.color.color_divider_vertical_right_light));
                            } else {
                                separator.setBackgroundColor(activity.getResources().getColor(R.color.color_divider_vertical_left_dark));
                                separatorRight.setBackgroundColor(activity.getResources().getColor(R.color.color_divider_vertical_right_dark));
                            }

                            layoutSource.addView(separator);
                            layoutSource.addView(separatorRight);
                        }
                        /*
                         * =======================================
                         */
                    }
                }
            }

            /*
             * Add more sources item here
             */
            if (sourceList.length > 3) {
                // A final chip shows the total count and passes the raw list as url, so
                // SourceClickListener requests the full source list instead of loading one item.
                TextView tvMoreSources = (TextView) inflater.inflate(R.layout.channel_category_name, null);

                tvMoreSources.setText(activity.getResources().getString(R.string.news_source_listall, sourceList.length));
                tvMoreSources.setMaxLines(1);
                tvMoreSources.setOnClickListener(new SourceClickListener(0, 0, newsItem.sourceList));
                layoutSource.addView(tvMoreSources);
            }
        }
    }

    /**
     * Play the video of the current news: in the YouTube player when the
     * YouTube app is installed, else open the watch page in a WebView.
     */
    private void playVideo() {
        // The player activity gets no extras from here.
        if (AppHelper.isPackageInstalled("com.google.android.youtube", activity)) {
            Intent playYoutube = new Intent(activity, YoutubePlayerActivity.class);
            playYoutube.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            activity.startActivity(playYoutube);
        } else {
            try {
                // Reads the current item from SiteData, not the item of the page that was tapped.
                NewsItem newsItem = SiteData.newsItemList.get(SiteData.itemPosition);
                String videoId;
                int startPosition;
                // Example: a videoUrl ending in embed/abc?x=1 is cut after the last '/' and gives
                // abc once the query is stripped, while a watch-style url is cut after the last
                // '='.
                if (newsItem.videoUrl.lastIndexOf("embed/") > 0) {
                    startPosition = newsItem.videoUrl.lastIndexOf('/');
                } else {
                    startPosition = newsItem.videoUrl.lastIndexOf('=');
                }

                // The cut point must lie past index 10; otherwise nothing opens.
                if (startPosition > 10) {
                    videoId = newsItem.videoUrl.substring(startPosition + 1);
                    if (videoId.indexOf('?') > 0) {
                        videoId = videoId.substring(0, videoId.indexOf('?'));
                    }
                } else {
                    return;
                }

                Intent viewVideo = new Intent(activity, WebViewActivity.class);
                viewVideo.putExtra("link", "https://www.youtube.com/watch?v=" + videoId);
                viewVideo.putExtra("title", newsItem.getTitle());
                activity.startActivity(viewVideo);
            } catch (Exception e) {
                // Any exception, such as one from a null videoUrl, is printed and nothing opens.
                e.printStackTrace();
            }
        }
    }

    /**
     * Drives the toolbar's brightness bar; a new instance is made each time the toolbar opens.
     */
    class BrightnessListener implements OnSeekBarChangeListener {

        SeekBar brightnessBar;
        ContentResolver cResolver;
        Window window;


        BrightnessListener() {
            this.brightnessBar = (SeekBar) activity.findViewById(R.id.brightnessBar);
            this.cResolver = activity.getContentResolver();
            this.window = activity.getWindow();

            // The range 0 to 255 matches the system brightness setting, and 85 is used when that
            // setting cannot be read.
            this.brightnessBar.setMax(255);
            this.brightnessBar.setKeyProgressIncrement(1);
            int currentBrightness = 85;
            try {
                /* Get current system screen brightness */
                currentBrightness = Settings.System.getInt(
                        activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
                TelveLiaLog.info(new StringBuffer("Current screen brightness = ").append(currentBrightness));
            } catch (SettingNotFoundException e) {
                TelveLiaLog.errorWithStack(TelveLiaController.class.getSimpleName(), "Cannot access system brightness", e);
            }
            // The caller attaches this listener only after the constructor returns, so this
            // setProgress does not reach this listener's onProgressChanged.
            this.brightnessBar.setProgress(currentBrightness);
        }


        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only records the value, so nothing changes on screen until the touch ends; values 0
            // to 20 all become 20.
            if (progress <= 20) {
                //Set the minimum brightness to 20
                TelveLiaController.screenBrightness = 20;
            } else {
                TelveLiaController.screenBrightness = progress;
            }
        }


        public void onStartTrackingTouch(SeekBar seekBar) {
        }


        /**
         * Writes the value to the system setting and to this window, then restarts the toolbar's
         * auto-hide timer. For example, 128 gives a window brightness of 128/255, about 0.50.
         */
        public void onStopTrackingTouch(SeekBar seekBar) {
            //Set the system brightness using the brightness variable value
            Settings.System.putInt(cResolver, Settings.System.SCREEN_BRIGHTNESS, TelveLiaController.screenBrightness);
            WindowManager.LayoutParams layoutpars = window.getAttributes();
            //Set the brightness of this window
            layoutpars.screenBrightness = TelveLiaController.screenBrightness / 255.0F;
            //Apply attribute changes to this window
            activity.getWindow().setAttributes(layoutpars);
            activity.scheduleAutoHide();
        }

    }

    /**
     * Two taps on the article body within 600 ms toggle the toolbar. When the toolbar is INVISIBLE
     * it slides up with a fresh brightness listener; otherwise it slides down.
     */
    class ToolbarDoubleTapListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            Log.d("NewsDetails", "User click to show text toolbar");
            if (System.currentTimeMillis() - lastClickTime < 600L) {
                View toolBar = activity.findViewById(R.id.changeTextSizeBar);
                if (toolBar.getVisibility() == View.INVISIBLE) {
                    ((SeekBar) toolBar.findViewById(R.id.brightnessBar))
                            .setOnSeekBarChangeListener(new BrightnessListener());

                    Animation anim = AnimationUtils.loadAnimation(activity, R.anim.slide_up);
                    toolBar.startAnimation(anim);
                    toolBar.setVisibility(View.VISIBLE);
                    activity.scheduleAutoHide();
                } else {
                    Animation anim = AnimationUtils.loadAnimation(activity, R.anim.slide_down);
                    toolBar.startAnimation(anim);
                    toolBar.setVisibility(View.INVISIBLE);
                }
                // Reset so that a third quick tap starts a new pair instead of toggling again.
                lastClickTime = 0;
            } else {
                lastClickTime = System.currentTimeMillis();
            }
        }
    }

    /**
     * Shared by the double-tap and image listeners; 0 means no first tap is pending.
     */
    long lastClickTime;

    /**
     * Handle image click action in news details item screen.
     */
    class ImageClickListener implements OnClickListener, OnLongClickListener {

        /**
         * Image number counted from 1; fullSize is true for views in the thumbnail table and false
         * for inline images.
         */
        int position;
        boolean fullSize;
        NewsItem news;


        public ImageClickListener(int position, boolean fullSize, NewsItem news) {
            this.position = position;
            this.fullSize = fullSize;
            this.news = news;
        }


        public void onClick(View view) {
            if (fullSize) {
                showSlideShow();
            } else {
                // An inline first image of a video plays the video instead of opening the slide
                // show.
                if (position == 1 && news.isVideo()) {
                    playVideo();
                } else {
                    showSlideShow();
                }
                // Clears any pending first tap, so a tap on the body right after an inline image
                // does not count as a double tap.
                lastClickTime = 0;
            }
        }


        /**
         * Makes the same choice as a click, for thumbs too, and consumes the event.
         */
        public boolean onLongClick(View v) {
            if (position == 1 && news.isVideo()) {
                playVideo();
            } else {
                showSlideShow();
            }
            return true;
        }


        /*
         * Open the slide show at this image, requesting the image when it is not cached.
         */
        private void showSlideShow() {
            String newsImagePath = null;
            // The path is chosen as in wrapNewsContent, and a missing file is requested before the
            // slide show opens; the path itself is only logged.
            if (position == 1) {
                /* Get first image in screen */
                newsImagePath = ImageCache.getFullImagePath(
                        SiteData.getSiteName(news.siteId), news.newsId, news.getImageSize());
                boolean cacheDone = ImageCache.cacheImage(newsImagePath, false);
                /* No match image with width */
                if (!cacheDone) {
                    newsImagePath = ImageCache.getImagePath(
                            SiteData.getSiteName(news.siteId), news.newsId, position);
                    ImageCache.requestImage(newsImagePath);
                }
            } else {
                newsImagePath = ImageCache.getImagePath(SiteData.getSiteName(
                        news.siteId), news.newsId, position);
                boolean cacheDone = ImageCache.cacheImage(newsImagePath, false);
                if (!cacheDone) {
                    ImageCache.requestImage(newsImagePath);
                }
            }

            TelveLiaLog.info(getClass().getSimpleName(),
                    "User long click in image to show in slide for: " + newsImagePath);

            /* Save current image position to display. */
            SiteData.imagePosition = position - 1;

            // SiteData.imagePosition was just set zero-based, so image 3 becomes 2, for the slide
            // show to start there.
            Intent slideShow = new Intent(activity, SiteImageSlideShow.class);
            slideShow.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            activity.startActivity(slideShow);
        }
    }


    /**
     * Handle source selection in action bar.
     */
    class SourceClickListener implements View.OnClickListener {

        /**
         * A non-null url marks the "more sources" item; otherwise siteId and newsId pick one
         * source.
         */
        int siteId;
        int newsId;
        String url;


        public SourceClickListener(int siteId, int newsId, String url) {
            this.siteId = siteId;
            this.newsId = newsId;
            this.url = url;
        }


        public void onClick(View view) {
            if (url != null) {
                /* Search for the similar news sources. */
                TelveLiaController.requestSourceList(url);
                view.setSelected(true);
            } else {
                TelveLiaController.loadNewsDetails(siteId, newsId);
            }
        }

    }

    /**
     * Single-tap version of the toolbar toggle, attached to the setting button by the constructor;
     * it does not touch lastClickTime.
     */
    class ToolbarClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            Log.d("NewsDetails", "User click to show text toolbar");
            View toolBar = activity.findViewById(R.id.changeTextSizeBar);
            if (toolBar.getVisibility() == View.INVISIBLE) {
                ((SeekBar) toolBar.findViewById(R.id.brightnessBar))
                        .setOnSeekBarChangeListener(new BrightnessListener());

                Animation anim = AnimationUtils.loadAnimation(activity, R.anim.slide_up);
                toolBar.startAnimation(anim);
                toolBar.setVisibility(View.VISIBLE);
                activity.scheduleAutoHide();
            } else {
                Animation anim = AnimationUtils.loadAnimation(activity, R.anim.slide_down);
                toolBar.startAnimation(anim);
                toolBar.setVisibility(View.INVISIBLE);
            }
        }
    }

}
