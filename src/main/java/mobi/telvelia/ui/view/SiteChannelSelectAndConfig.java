/*
 * Lets the user reorder the current site's categories by drag and drop and pick one, then reopens
 * SiteChannel with a "selectedCategoryIndex" extra. A drop moves the row in the adapter and marks
 * orderChanged. The config button always saves and returns to the previously selected category at
 * its new index. Tapping a row saves only if the order changed, and returns with that row's
 * position. saveCategoryOrder replaces the shared SiteData.channelList and stores its encoded form
 * for the site.
 */
package mobi.telvelia.ui.view;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import mobi.telvelia.R;
import mobi.telvelia.ui.android.DragDropListView;

import unnamed.CategoryEncoder;
import unnamed.SiteData;
import unnamed.DataService;
import unnamed.CategoryConfigAdapter;

public class SiteChannelSelectAndConfig extends TelveLiaActivity {
	private DragDropListView channelList;
	private CategoryConfigAdapter categoryAdapter;
	private boolean orderChanged = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		
		setContentView(R.layout.channel_config_layout);
		
		Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
		if (toolbar != null) {
		    setSupportActionBar(toolbar);
		    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
		
		TextView headerName = (TextView)findViewById(R.id.headerName);
		headerName.setText(SiteData.getSiteNameById(SiteData.topNewsIndex));
		channelList = (DragDropListView)findViewById(R.id.siteCategoryConfig);
		categoryAdapter = new CategoryConfigAdapter(this, SiteData.channelList);
		channelList.setAdapter(categoryAdapter);
		
		channelList.setDropListener(new DragDropListView.OnDropListener() {		
			public void onDrop(int from, int to) {	
				// Row 0 holds the default category. A drop onto it lands at 1 instead, so dragging
				// row 3 to the top places it second.
				if (to == 0) to = 1; //Ignore default category at top
				categoryAdapter.moveItem(from, to);
				categoryAdapter.notifyDataSetChanged();					
				channelList.invalidate();
				orderChanged = true;
			}
		});
		
		
		findViewById(R.id.configCategory).setOnClickListener(new View.OnClickListener() {					
			
			public void onClick(View v) {
				// The category already selected, taken before the new order replaces the old one.
				CategoryEncoder selected = SiteData.channelList.get(SiteData.channelPosition);
				//Store channel list.
				saveCategoryOrder();
				
				Intent intent = new Intent();				
				intent.setClass(currentActivity, SiteChannel.class);
				// The button always saves, then returns to the category that was already selected,
				// wherever the drag moved it.
				intent.putExtra("selectedCategoryIndex", SiteData.channelList.indexOf(selected));
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				finish();
				overridePendingTransition(R.anim.scale_big, R.anim.slide_out);
			}
		});		
		
		channelList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Without a drag, nothing is written, and the tapped position refers to the
				// unchanged list.
				if (orderChanged) {
					//Store channel list.
					saveCategoryOrder();
				}

				Intent intent = new Intent();								
				intent.setClass(currentActivity, SiteChannel.class);
				// After a save, the tapped position matches the order just stored in
				// SiteData.channelList.
				intent.putExtra("selectedCategoryIndex", position);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				finish();
				
				overridePendingTransition(R.anim.scale_big, R.anim.slide_out);
			}
		});
		
	}
	
	@Override
	protected void handleBroadcast(Intent intent) {
	}
	
	/**
	 * Both the in-memory list used by SiteChannel and the stored copy, kept under channelListKey
	 * for the current site, take the adapter's order.
	 */
	private void saveCategoryOrder() {
		//Set back to site channel.
		SiteData.channelList = categoryAdapter.getItems();

		//Save into file.
		DataService.saveSiteData(SiteData.topNewsIndex, SiteData.channelListKey
				, CategoryEncoder.encode(SiteData.channelList));
	}		

	@Override
	public void onBackPressed() {
	    super.onBackPressed();
	    
	    overridePendingTransition(R.anim.scale_big, R.anim.slide_out);
	}	
	
}
