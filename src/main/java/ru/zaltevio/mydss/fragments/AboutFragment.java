/*
 * Shows an about page in a WebView and returns to the main screen when closed. initInterface loads
 * the active theme's own about HTML when the theme is not the default and that HTML is non-empty.
 * Otherwise it loads an HTML file from the app's assets, named by a string resource. updateUI sets
 * the toolbar title, back arrow, shadow and color.
 */
package ru.zaltevio.mydss.fragments;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import ru.zaltevio.mydss.R;
import ru.zaltevio.mydss.activities.MainActivity;
import ru.zaltevio.mydss.utils.FragmentSystem;

public class AboutFragment extends CPFragment
{
	@Override
	protected void initInterface(View v, Bundle savedInstanceState)
	{
		// The page renders with JavaScript off, no wide viewport and no zoom controls.
		WebView webView = findViewById(R.id.webview, v, WebView.class);
		webView.getSettings().setJavaScriptEnabled(false);
		webView.getSettings().setUseWideViewPort(false);
		webView.getSettings().setBuiltInZoomControls(false);

		// setLayerType exists only from API 11, hence the version check; the page background is
		// then made transparent.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

		webView.setBackgroundColor(Color.TRANSPARENT);

		// Theme HTML is passed in as a string with an empty base URL rather than loaded from a
		// file.
		if (!getThemeHelper().isDefaultTheme() && !getThemeHelper().getCurrentTheme().getAbout().isEmpty())
			webView.loadDataWithBaseURL("", getThemeHelper().getCurrentTheme().getAbout(), "text/html", "UTF-8", "");
		else
			webView.loadUrl("file:///android_asset/" + getString(R.string.about_resource));
	}

	@Override
	protected void click(View v)
	{

	}

	@Override
	protected void setAttr()
	{
        setFragmentLayoutId(R.layout.layout_about);
		setLogTag(AboutFragment.class.getSimpleName());
	}

	@Override
	public void updateUI()
	{
		MainActivity.getActivity().setTitle(R.string.title_about);
		getMainActivity().showToolbarShadow(View.INVISIBLE);
		getMainActivity().backBtn(true, R.drawable.ic_arrow_back);
		getMainActivity().backgroundColorToolbar(this);

	}

	@Override
	public void orientationChanged()
	{

	}

	@Override
	protected void pause()
	{

	}

	@Override
	public boolean close()
	{
		// Back is always reported as handled: this fragment is popped and the main fragment opens
		// with a left animation.
		FragmentSystem.popCurrentFragment(FragmentSystem.TypeClearStack.None);
		FragmentSystem.openMainFragment(getMainActivity().getSupportFragmentManager(), FragmentSystem.TypeOpenFragment.Open, FragmentSystem.TypeAnimateFragment.Left);
		return true;
	}
}
