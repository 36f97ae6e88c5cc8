/*
 * Search screen that keeps its query in SiteData.pendingQuery and rebuilds the keyword rows and
 * the suggestion list as the user types. A search starts from the keyboard action, the news button
 * or a list row. Each of these passes a type code (0 news, 9 raovat) and the query to
 * TelveLiaController.requestSearchResults, then opens TelveLiaSearchResults. When the input is
 * empty, the buttons fall back to the text shown in the matching keyword row. needsReset is
 * cleared at the end of onCreate and set in onPause, so only a resume after a pause wipes the
 * query. A left swipe on a list row without an icon deletes that cached keyword.
 */
package mobi.telvelia.ui.view;

import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import mobi.telvelia.R;

import unnamed.TelveLiaController;
import unnamed.TelveLiaLog;
import unnamed.AppHelper;
import unnamed.SiteData;
import unnamed.SearchAdapter;
import unnamed.SearchItem;
import unnamed.SearchSuggestions;
import unnamed.ServerSession;
import unnamed.SwipeGestureListener;

/**
 * Search screen with a text box, separate news and raovat search buttons, and a suggestion list.
 * The current query lives in SiteData.pendingQuery.
 */
public class RaovatSearch extends TelveLiaActivity
{
	EditText			searchInput;
	/**
	 * Keyword rows repeat the typed query; guide rows show suggestion HTML built by
	 * searchProvider. All four get LinkMovementMethod below, so links in that HTML respond to
	 * taps.
	 */
	TextView			newsKeywords;
	TextView			newsGuide;
	TextView			raovatKeywords;
	TextView			raovatGuide;
	

	/**
	 * Builds both the list items (selectNews) and the guide HTML (suggestPrefixes,
	 * suggestQueries); onPause calls its clear().
	 */
	SearchSuggestions	searchProvider;
	ListView			guideList;										// Suggestion list
	SearchAdapter		guideAdapter;									// Adapter for list

	/**
	 * The detector feeds swipeListener, and SwipeTouchListener reads the swipe's start coordinates
	 * back from swipeListener.
	 */
	GestureDetector		gestureDetector;
	SwipeGestureListener	swipeListener;

	/**
	 * Starts true, but onCreate sets it false, so the first onResume after creation keeps any
	 * query a link has set.
	 */
	boolean				needsReset		= true;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.search_layout);

		TelveLiaLog.debug(getClass().getSimpleName(), "TelveLia search activity start...");

		// The query shared with the other screens may be left from a search started elsewhere;
		// the screen starts empty.
		SiteData.pendingQuery = "";
		this.searchProvider = new SearchSuggestions(this);

		this.swipeListener = new SwipeGestureListener();
		this.gestureDetector = new GestureDetector(this, this.swipeListener);

		// Search input
		this.searchInput = (EditText) findViewById(R.id.searchTextInput);
		this.searchInput.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{ }

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{ }

			@Override
			public void afterTextChanged(Editable s)
			{
				// toString() gives "" rather than null for an empty box, and in that case the
				// clear button is hidden and "" is stored as the query.
				String keyword = searchInput.getText().toString();

				if( keyword != null && keyword.length() >= 1 )
					findViewById(R.id.searchTextClear).setVisibility(View.VISIBLE);
				else
				{
					keyword = "";
					findViewById(R.id.searchTextClear).setVisibility(View.GONE);
				}

				TelveLiaLog.info("TelveLiaSearch", new StringBuffer("Text change to: ").append(keyword));
				SiteData.pendingQuery = keyword;

				// For an empty keyword, showSuggestions changes nothing, so the keyword and guide
				// rows keep their earlier text.
				showSuggestions(keyword, true, true);

				// The list is rebuilt on every edit; here the last argument is 11, while the clear
				// button, onCreate and onResume pass 88.
				guideAdapter.setItems(
					searchProvider.selectNews(
						keyword,
						SiteData.topNewsList,
						3,
						SiteData.categoryList, 11)
				);
				guideAdapter.notifyDataSetChanged();

				// While fewer than 100 categories are loaded, every edit schedules loadCategories
				// 111 ms later on the main thread, so fast typing queues several loads.
				if( SiteData.categoryList.size() < 100 )
				{
					(new Handler()).postDelayed(
						new Runnable() {
							@Override
							public void run() {
								SiteData.loadCategories(currentActivity);
							}
						},
						111
					);
				}
			}
		});

		// Handle when user click "Search" on keyboard
		this.searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				boolean result = false;

				// IME actions arrive with a null event and are matched by actionId; a hardware
				// Enter key arrives as a KeyEvent.
				if( (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
				 || (actionId == EditorInfo.IME_ACTION_DONE)
				 || (actionId == EditorInfo.IME_ACTION_SEARCH)
				 || (actionId == EditorInfo.IME_ACTION_GO)
				 )
				{
					// A key comes down, then up: only the down searches
					if( event != null && event.getAction() != KeyEvent.ACTION_DOWN )
						return true;

					// With an empty query, the news keyword row is used instead. If it starts with
					// "VD:", false is returned and nothing is searched.
					if( SiteData.pendingQuery == null
					 || SiteData.pendingQuery.length() < 1 )
					{
						String keywords = newsKeywords.getText().toString();

						if( keywords == null || keywords.startsWith("VD:") )
							return result;
						else
							SiteData.pendingQuery = keywords;
					}

					// Type 0 is the news search, the same code the news button and list items with
					// id 0 use.
					SiteData.pickedSearchType = 0;
					TelveLiaController.requestSearchResults(
						SiteData.pickedSearchType,
						SiteData.pendingQuery
					);

					openActivity(TelveLiaSearchResults.class);

					result = true;
				}
				// Returning false leaves the editor to apply its default handling of the action.
				return result;
			}
		});

		// Clear search input text
		findViewById(R.id.searchTextClear).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// setText fires afterTextChanged, which already stores "" and rebuilds the list
				// with 11; the lines below then rebuild it again with 88.
				searchInput.setText("");
				SiteData.pendingQuery = "";

				showSuggestions(SiteData.pendingQuery, true, true);

				guideAdapter.setItems(
					searchProvider.selectNews(SiteData.pendingQuery,
						SiteData.topNewsList,
						3,
						SiteData.categoryList, 88)
				);
				guideAdapter.notifyDataSetChanged();

				findViewById(R.id.searchTextClear).setVisibility(View.GONE);
			}
		});

		// TelveLia news search views
		this.newsKeywords = (TextView) findViewById(R.id.searchNewsKeywords);
		// Makes links inside the HTML set by showSuggestions respond to taps.
		this.newsKeywords.setMovementMethod(LinkMovementMethod.getInstance());
		this.newsGuide = (TextView) findViewById(R.id.searchNewsGuide);
		this.newsGuide.setMovementMethod(LinkMovementMethod.getInstance());

		// Raovat search views
		this.raovatKeywords = (TextView) findViewById(R.id.searchRaovatKeywords);
		this.raovatKeywords.setMovementMethod(LinkMovementMethod.getInstance());
		this.raovatGuide = (TextView) findViewById(R.id.searchRaovatGuide);
		this.raovatGuide.setMovementMethod(LinkMovementMethod.getInstance());

		// Search news
		findViewById(R.id.searchTelveLiaNews).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if( SiteData.pendingQuery == null
				 || SiteData.pendingQuery.length() < 1 )
				{
					String keywords = newsKeywords.getText().toString();

					if( keywords == null || keywords.startsWith("VD:") )
						return;
					else
						SiteData.pendingQuery = keywords;
				}

				SiteData.pickedSearchType = 0;
				TelveLiaController.requestSearchResults(
					SiteData.pickedSearchType,
					SiteData.pendingQuery
				);

				openActivity(TelveLiaSearchResults.class);
			}
		});

		// Search on raovat
		findViewById(R.id.searchRaovat).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if( SiteData.pendingQuery == null
				 || SiteData.pendingQuery.length() < 1 )
				{
					String keywords = raovatKeywords.getText().toString();

					if( keywords == null || keywords.startsWith("VD:") )
						return;
					else
						SiteData.pendingQuery = keywords;
				}

				// Type 9 is the raovat search; list rows whose item id is 9 use the same code.
				SiteData.pickedSearchType = 9;
				TelveLiaController.requestSearchResults(
					SiteData.pickedSearchType,
					SiteData.pendingQuery
				);

				openActivity(TelveLiaSearchResults.class);
			}
		});

		// Button back
		findViewById(R.id.actionBack).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onBackPressed();
			}
		});

		findViewById(R.id.telveliaSetting).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				openActivity(TelveLiaPreferences.class);
			}
		});

		// TẠO LIST CÁC CHUYÊN MỤC.
		this.guideList = (ListView) findViewById(R.id.searchGuideList);
		// The first list is built for an empty query from the top news and category lists already
		// held in SiteData.
		this.guideAdapter = new SearchAdapter(
			this,
			this.searchProvider.selectNews(
				"",
				SiteData.topNewsList,
				3,
				SiteData.categoryList,
				88
			)
		);
		// Keeps the list at least one row tall even when the adapter is empty.
		this.guideList.setMinimumHeight( this.guideAdapter.getItemHeight() );
		this.guideList.setAdapter(this.guideAdapter);
		this.guideList.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, final View view, int position, long id)
			{
				// Each row's tag holds its SearchItem; a row without one ignores the tap.
				SearchItem item = (SearchItem) view.getTag();

				if( item != null )
				{
					// Ids 0 and 9 mark cached queries and search directly. Any other id is passed
					// to SiteChannel as a site id together with the item's category.
					if( item.getId() == 0 )
					{
						SiteData.pendingQuery = item.getKeyword();
						TelveLiaController.requestSearchResults(0, SiteData.pendingQuery);
						openActivity(TelveLiaSearchResults.class);
					}
					else if( item.getId() == 9 )
					{
						SiteData.pendingQuery = item.getKeyword();
						TelveLiaController.requestSearchResults(9, SiteData.pendingQuery);
						openActivity(TelveLiaSearchResults.class);
					}
					else
					{
						Intent intent = new Intent();

						intent.setClass(currentActivity, SiteChannel.class);
						// CLEAR_TOP brings back a SiteChannel already in the task and closes the
						// screens above it, rather than stacking another copy.
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

						intent.putExtra("siteId", item.getId());
						intent.putExtra("siteName", item.getSiteName());

						intent.putExtra("categoryId", item.getCategoryId());
						intent.putExtra("categoryName", item.getCategoryName());

						startActivity(intent);
					}
				}
			}
		});
		this.guideList.setOnTouchListener(new SwipeTouchListener());

		// Setup for broadcast reception

		IntentFilter filter = new IntentFilter();
		// Only these three actions reach handleBroadcast, and each is matched there by exact
		// string.
		filter.addAction("reciever.searchresult");
		filter.addAction("reciever.image");
		filter.addAction("reciever.channel");
		listenForBroadcasts(filter);

		if( ServerSession.provinceId < 1 )
		{
		}

		// A link that opens the screen fills the query as onNewIntent does.
		if( getIntent().getData() != null )
			handleSearchIntent(getIntent());

		this.needsReset = false;
		TelveLiaLog.debug(getClass().getSimpleName(), "TelveLia search activity created.");
	}

	/**
	 * Dispatches on the action: search results are only logged, image loads redraw the list, and
	 * the channel action opens SiteChannel.
	 */
	@Override
	protected void handleBroadcast(Intent intent)
	{
		if( intent.getAction().equals("reciever.searchresult") )
		{
			TelveLiaLog.info(getClass().getSimpleName(), "Receive INTENT_FILTER_SEARCH_RESULT");

			// An empty result is only logged; this screen shows no results itself.
			if( SiteData.newsItemList == null || SiteData.newsItemList.size() == 0 )
				TelveLiaLog.debug(getClass().getSimpleName(), "Not show news list (response empty).");
		}
		else if( intent.getAction().equals("reciever.image") )
		{
			// Image loaded for search guide list.
			this.guideAdapter.notifyDataSetChanged();
		}
		else if( intent.getAction().equals("reciever.channel") )
		{
		   // Slides the channel screen in while this one scales down.
		   openActivity(SiteChannel.class);
			overridePendingTransition(R.anim.slide_in, R.anim.scale_small);
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// Reset to clear search
		if( this.needsReset )
		{
			SiteData.pendingQuery = "";
			// setText fires the TextWatcher, which rebuilds the list with 11; the call below then
			// replaces it with the 88 variant.
			this.searchInput.setText(SiteData.pendingQuery);

			this.guideAdapter.setItems(
				this.searchProvider.selectNews(
					"",
					SiteData.topNewsList,
					3,
					SiteData.categoryList, 88
				)
			);
			this.guideAdapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// Any pause, including opening results or settings, makes the next resume clear the query
		// and the list.
		this.needsReset = true;
		this.searchProvider.clear();		
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		// handleSearchIntent reads getIntent(), so the new intent must be stored first or the old
		// link would be parsed.
		setIntent(intent);

		handleSearchIntent(intent);
	}

	private void handleSearchIntent(Intent intent)
	{
		final Uri data = getIntent().getData();

		TelveLiaLog.info(getClass().getSimpleName(), new StringBuffer("Got search query from intent: ").append(data.getFragment()));

		String keywords = data.getFragment();

		if( keywords != null && keywords.length() > 0 )
		{
			// For a fragment "news=phone", indexOf gives 4 and the query becomes "phone". Without
			// '=', indexOf returns -1, so the whole fragment is kept.
			SiteData.pendingQuery = keywords.substring(keywords.indexOf('=') + 1);
			this.searchInput.setText(SiteData.pendingQuery);

			// setText has already filled both rows through the TextWatcher; this call refreshes
			// just the row the prefix names.
			if( keywords.startsWith("news") )
				showSuggestions(SiteData.pendingQuery, true, false);
			else if( keywords.startsWith("raovat") )
				showSuggestions(SiteData.pendingQuery, false, true);
		}
	}

	class SwipeTouchListener implements View.OnTouchListener
	{
		private SwipeTouchListener()
		{ }

		@Override
		public boolean onTouch(View v, MotionEvent event)
		{
			try
			{ 
				// A long enough horizontal swipe to the left removes the cached query under it
				if( gestureDetector.onTouchEvent(event) )
				{
					// The swipe counts only if the finger ended more than 48 dp left of where it
					// started and drifted less than 48 dp vertically. For example, start (300,200)
					// and end (150,210) qualifies when 48 dp is under 150 px.
					if( (swipeListener.getStartX() - event.getX()) > AppHelper.dpToPx(48)
					 && Math.abs(swipeListener.getStartY() - event.getY()) < AppHelper.dpToPx(48) )
					{
						// Converts the touch point to an adapter position in the whole list, not
						// an index among visible rows.
						final int position = guideList.pointToPosition(
							(int) event.getX(),
							(int) event.getY()
						);

						TelveLiaLog.info(
							RaovatSearch.class.getSimpleName(),
							new StringBuffer("User swipe to remove cached query at: ").append(position)
						);

						final SearchItem item = (SearchItem) guideAdapter.getItem(position);

						if( item != null )
						{
							// Only items without an icon can be removed; other items still
							// consume the swipe but stay in the list.
							if( item.getIcon() == null )
							{
								Animation animation = AnimationUtils.loadAnimation(currentActivity, android.R.anim.fade_out);
								animation.setDuration(500);
								// getChildAt takes the index among visible rows, so the first
								// visible position is subtracted.
								guideList.getChildAt(position - guideList.getFirstVisiblePosition()).startAnimation(animation);

								// Removal waits for the 500 ms fade so the row disappears after
								// the animation. The position was captured at swipe time, so a
								// list rebuilt meanwhile keeps its rows.
								new Handler().postDelayed(new Runnable()
								{
									@Override
									public void run()
									{
										SiteData.removeKeyword(item.getId(), item.getKeyword());

										// The keyword is removed from SiteData in every case, but
										// the row is dropped only if the same item still sits at
										// that position.
										if( guideAdapter.getItem(position) == item )
											guideAdapter.removeItem(position);
										guideAdapter.notifyDataSetChanged();
									}
								}, animation.getDuration());
							}
							// Consumes the swipe even for icon items, so the ListView does not
							// also treat it as a tap.
							return true;
						}

						TelveLiaLog.error(RaovatSearch.class.getSimpleName(), "Not found selected item to remove.");
					}
				}
			}
			catch(Exception exception)
			{
				// Any error during the swipe check is logged and the touch passes on to the list.
				TelveLiaLog.errorWithStack(RaovatSearch.class.getSimpleName(), "Check user swipe error.", exception);
			}
			// Returning false lets the ListView handle scrolling and item clicks normally.
			return false;
		}
	}

	/**
	 * Does nothing for a null or empty keyword. Otherwise it fills the chosen rows: newsList uses
	 * suggestPrefixes over SiteData.newsKeywords, and raovatList uses suggestQueries over
	 * SiteData.raovatKeywords, each passing 3.
	 */
	private void showSuggestions(String keywords, boolean newsList, boolean raovatList)
	{
		if( keywords != null && keywords.length() >= 1 )
		{
			if( newsList )
			{
				this.newsKeywords.setText(keywords);

				String keywordsHtml = this.searchProvider.suggestPrefixes(
					SiteData.newsKeywords,
					keywords,
					3);
				
				// An empty suggestion string falls back to the fixed guide text from resources.
				if(keywordsHtml.length() > 0)
				{
					this.newsGuide.setText(Html.fromHtml(keywordsHtml));
				}
				else
				{
					this.newsGuide.setText(getString(R.string.main_search_news_guide));
				}
				// Long suggestion HTML is cut to one line ending in an ellipsis.
				this.newsGuide.setEllipsize( TextUtils.TruncateAt.END );
				this.newsGuide.setMaxLines(1);
			}

			if( raovatList )
			{
				this.raovatKeywords.setText(keywords);

				String keywordsHtml = this.searchProvider.suggestQueries(
					SiteData.raovatKeywords,
					keywords,
					3);
					
				if(keywordsHtml.length() > 0)
				{
					this.raovatGuide.setText(Html.fromHtml(keywordsHtml));
				}
				else
				{
					// Same fallback as the news row, using the raovat guide text.
					this.raovatGuide.setText(getString(R.string.main_search_raovat_guide));
				}
				this.raovatGuide.setEllipsize( TextUtils.TruncateAt.END );
				this.raovatGuide.setMaxLines(1);
			}
		}
	}
}
