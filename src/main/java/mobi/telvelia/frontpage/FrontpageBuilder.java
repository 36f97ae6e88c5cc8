/*
 * Shows every site's name in a simple list. A tap opens the front page for that site and closes
 * this screen. The adapter rows and SiteData.siteList share positions, so the tapped position
 * indexes straight back into the site list.
 */
package mobi.telvelia.frontpage;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

import mobi.telvelia.ui.view.TelveLiaActivity;

import unnamed.SiteData;
import unnamed.SiteInfo;

/**
 * Lists the sites to pick from for the front page. A tap opens TelveLiaFrontpage in setting mode 2
 * with the site's id, where a tap on an icon slot puts that site there.
 */
public class FrontpageBuilder extends TelveLiaActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Names are copied in list order, so row i is SiteData.siteList entry i, which the click
		// handler relies on.
		final ArrayList<String> names = new ArrayList<String>();
		for (SiteInfo site : SiteData.siteList) {
			names.add(site.name);
		}
		ListView siteList = new ListView(this);
		siteList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
		siteList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(currentActivity, TelveLiaFrontpage.class);
				intent.putExtra("setting", 2);
				intent.putExtra("id", SiteData.siteList.get(position).id);
				startActivity(intent);
				// Finishing takes the picker off the back stack, so going back from the front page
				// does not return here.
				finish();
			}
		});
		setContentView(siteList);
	}

	@Override
	protected void handleBroadcast(Intent intent) {
	}
}
