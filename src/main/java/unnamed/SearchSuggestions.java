/*
 * Builds autocomplete suggestions as comma-separated HTML links and filters search items, ranking
 * text where the query starts a word ahead of text that only contains it. Each suggest method has
 * its own incremental cache: the last query, the matches found for it and how far the source list
 * was scanned. Typing more characters therefore rechecks the cached matches and resumes the scan
 * instead of starting over. A query that does not extend the previous one, or any call after
 * clear(), restarts from index 0. Resuming by index assumes the same list is passed on successive
 * calls.
 */
package unnamed;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class SearchSuggestions {
    
    public SearchSuggestions(Context context) {
    	this.context = context;
    }
    
	Context context;
	
	/**
	 * Next unscanned position in the list given to suggestPrefixes; entries before it were already
	 * tested against an earlier query.
	 */
	int scanIndex;
	
	String lastPrefix;
	/**
	 * Matches kept from the last suggestPrefixes call, strong ones first and then weak; null means
	 * there is no cache.
	 */
	List<String> prefixMatches;
	
	int queryScanIndex;
	
	String lastQuery;
	List<String> queryMatches;
	
	List<SearchItem> newsMatches;
	
	/**
	 * Setting the caches to null makes the next suggest call take its reset branch and rescan from
	 * index 0.
	 */
	public void clear() {
		if (prefixMatches != null) {
			prefixMatches.clear(); 
			prefixMatches = null;
		}
		
		if (queryMatches != null) {
			queryMatches.clear(); 
			queryMatches = null;
		}
		
		if (newsMatches != null) {
			
			newsMatches.clear();
			newsMatches = null;
		}
	}
	
	public String suggestPrefixes(List<String> prefixes, String query, int limit) {
	
		if (prefixes == null)
			return "";
		
		// Resets unless the query extends the last one. If it does and the cache is empty, the
		// earlier scan found nothing: it stops early only once it has reached the limit, so here
		// it ran to the end. Any entry containing the longer query would also contain the shorter
		// one, so returning "" at once is correct.
		if (lastPrefix == null || query == null || !query.startsWith(lastPrefix) || prefixMatches == null) {
			if (prefixMatches != null) {
				prefixMatches.clear();
				prefixMatches = null;
			}

			scanIndex = 0;
		}
		else if (prefixMatches.size() == 0)
			return "";

		lastPrefix = query;
		
		List<String> weak = new ArrayList<String>();
		List<String> strong = new ArrayList<String>(limit);
		
		int count = 0;
		
		if (prefixMatches != null) {
			for (String s : prefixMatches) {
				
				// Every candidate is rechecked; strong ones past the limit are kept as weak, so a
				// longer query still finds them.
				int indexOf = s.indexOf(query);
				
				if (indexOf != -1) {
					// Word-start test on the first occurrence only. With query "an", "an giang"
					// (index 0) is strong, while "tan an" is weak because its first hit at index 1
					// follows 't'.
					if (count < limit && (indexOf == 0 || s.charAt(indexOf - 1) == ' ')) {
						strong.add(s); count++;
					}
					else
						weak.add(s);
				}
			}
		
			prefixMatches.clear(); prefixMatches = null;
		}
		
		// Runs up to size inclusive so scanIndex can reach size. It stops as soon as limit strong
		// matches exist, leaving scanIndex on the first unscanned entry for the next call.
		for (int i = scanIndex; i <= prefixes.size(); i++) {
			
			scanIndex = i;
			
			// At the end the index is left past the last entry, which is not scanned again.
			if (count >= limit || i == prefixes.size())
				break;
			
			String s = prefixes.get(i);
			
			int indexOf = s.indexOf(query);
				
			if (indexOf != -1) {
				if ((indexOf == 0 || s.charAt(indexOf - 1) == ' ')) {
					strong.add(s); count++;
				}
				else
					weak.add(s);
			}
		}
		
		 
		// The new cache holds every strong and weak match collected in this call, including weak
		// ones that will not be shown.
		prefixMatches = new ArrayList<String>(strong);
		
		for (String s : weak) prefixMatches.add(s);
		
		// Weak matches only fill slots the strong ones left. For example, limit 5 with 3 strong
		// matches adds the first 2 weak ones.
		if (count < limit && weak.size() > 0) {
			for (String s : weak) {
				if (count >= limit)
					break;
					
				strong.add(s); count++;
			}
		}
		
		StringBuffer sb = new StringBuffer("");
		
		for (String s : strong) {
			// Each entry must contain '|'. The link text is everything before the character that
			// precedes it, so "ha noi |7" (bar at index 7) gives "ha noi". Every link, the last
			// included, is followed by ", ".
			int endIndex = s.indexOf('|');
				
			String news = s.substring(0, endIndex - 1);
			
			sb.append("<a href=\"mobi.telvelia.searchnews:#news=" + news + "\">" + news + "</a>, ");
		}
		
		strong.clear();
		weak.clear();
		
		return sb.toString();
	}
	
	/**
	 * Same algorithm as suggestPrefixes, but with separate cache fields, so the two can be called
	 * in turn without disturbing each other; only the link scheme differs.
	 */
	public String suggestQueries(List<String> queries, String query, int limit) {
		
		if (queries == null)
			return "";
		
		if (lastQuery == null || query == null || !query.startsWith(lastQuery) || queryMatches == null) {
			if (queryMatches != null) {
				queryMatches.clear();
				queryMatches = null;
			}

			queryScanIndex = 0;
		}
		else if (queryMatches.size() == 0)
			return "";
		
		lastQuery = query;
		
		List<String> weak = new ArrayList<String>();
		List<String> strong = new ArrayList<String>(limit);
		
		int count = 0;
		
		if (queryMatches != null) {
			for (String s : queryMatches) {
				
				// Every candidate is rechecked; strong ones past the limit are kept as weak, so a
				// longer query still finds them.
				int indexOf = s.indexOf(query);
				
				if (indexOf != -1) {
					if (count < limit && (indexOf == 0 || s.charAt(indexOf - 1) == ' ')) {
						strong.add(s); count++;
					}
					else
						weak.add(s);
				}
			}
		
			queryMatches.clear(); queryMatches = null;
		}
		
		for (int i = queryScanIndex; i <= queries.size(); i++) {
			
			queryScanIndex = i;
			
			if (count >= limit || i == queries.size())
				break;
			
			String s = queries.get(i);
			
			int indexOf = s.indexOf(query);
				
			if (indexOf != -1) {
				if ((indexOf == 0 || s.charAt(indexOf - 1) == ' ')) {
					strong.add(s); count++;
				}
				else
					weak.add(s);
			}
		}
		
		 
		queryMatches = new ArrayList<String>(strong);
		
		for (String s : weak) queryMatches.add(s);
		
		if (count < limit && weak.size() > 0) {
			for (String s : weak) {
				if (count >= limit)
					break;
					
				strong.add(s); count++;
			}
		}
		
		StringBuffer sb = new StringBuffer("");
		
		for (String s : strong) {
			int endIndex = s.indexOf('|');
				
			String news = s.substring(0, endIndex - 1);
			
			// Classifieds keywords link to the classifieds search screen (RaovatSearch).
			sb.append("<a href=\"mobi.telvelia.searchraovat:#raovat=" + news + "\">" + news + "</a>, ");
		}
		
		strong.clear();
		weak.clear();
		
		return sb.toString();
	}
	
	
	/**
	 * With a null or empty query, returns the first strongLimit strong items and then the first
	 * weakLimit weak items, unfiltered. Otherwise each list is filtered separately on
	 * getSearchText: word-start hits come first, hits inside a word fill the remaining slots, and
	 * items without the query are dropped. Strong results always precede weak ones.
	 */
	public List<SearchItem> selectNews(String query, List<SearchItem> strongMatches, int strongLimit, List<SearchItem> weakMatches, int weakLimit) {
		
		int count = 0;
		List<SearchItem> result = new ArrayList<SearchItem>();
		
		if (query == null || query.length() == 0) {
			for (count = 0; count < strongLimit; count++) {
				if (count < strongMatches.size() && count < strongLimit)
					result.add(strongMatches.get(count));
			}
			
			for (count = 0; count < weakLimit; count++) {
				if (count < weakMatches.size() && count < weakLimit)
					result.add(weakMatches.get(count));
			}
			
			return result;
		}

		List<SearchItem> other = new ArrayList<SearchItem>();
		
	    count = 0;
	    
	    for (SearchItem searchItem : strongMatches) {
	    	
	    	// Scanning stops once strongLimit word-start hits are found, so items later in the
	    	// list are never examined, even if they would rank the same.
	    	if (count >= strongLimit) break;
	    	
			int indexOf = searchItem.getSearchText().indexOf(query);
			
			if (indexOf != -1) {
				if ((indexOf == 0 || searchItem.getSearchText().charAt(indexOf - 1) == ' ')) {
					result.add(searchItem);
					count++;
				}
				else
					other.add(searchItem);
			}
		}
		
	    if (count < strongLimit) {
		    for (SearchItem searchItem : other) {
		    	if (count >= strongLimit) break;
		    	
				result.add(searchItem);
				count++;
			}
	    }

	    other.clear(); 
	    	    
	    count = 0;
	    
	    for (SearchItem searchItem : weakMatches) {
	    	
	    	if (count >= weakLimit) break;
	    	
			int indexOf = searchItem.getSearchText().indexOf(query);
			
			if (indexOf != -1) {
				if ((indexOf == 0 || searchItem.getSearchText().charAt(indexOf - 1) == ' ')) {
					result.add(searchItem);
					count++;
				}
				else
					other.add(searchItem);
			}
		}
		
	    if (count < weakLimit) {
		    for (SearchItem searchItem : other) {
		    	if (count >= weakLimit) break;
		    	
				result.add(searchItem);
				count++;
			}
	    }
		
	    other.clear();
	    
	    
		return result;
	}
}
