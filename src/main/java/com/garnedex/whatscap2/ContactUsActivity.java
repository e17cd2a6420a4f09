/*
 * Shows the contact screen from a layout, with an action bar title and icon; it loads no data, and
 * the home button simply finishes it.
 */
package com.garnedex.whatscap2;

import android.os.Bundle;
import android.view.MenuItem;

public class ContactUsActivity extends _AbstractMenuActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		buildLayout();
	} // End of public void onCreate(Bundle savedInstanceState)

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result = true;
		if (item.getItemId() == android.R.id.home)
		{
			finish();
		} else
		{
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	@Override
	protected void buildLayout()
	{
		setContentView(R.layout.activity_contactus);
		// The action bar may be absent, so it is configured only when present.
		if (actionBar != null)
		{
			actionBar.show();
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);
			actionBar.setIcon(R.drawable.whatscap_icon_green);

			actionBar.setTitle(R.string.adoroption);
		}
	} // buildLayout

	@Override
	protected void initData()
	{

	}

	@Override
	protected void checkCompleted()
	{

	}
}
