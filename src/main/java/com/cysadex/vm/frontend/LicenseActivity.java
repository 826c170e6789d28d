/*
 * Shows the license attribution page: inflates a layout holding a WebView, loads into it the URL
 * that AssetUtils builds for the "license" asset, and draws its scroll bars over the content.
 */
package com.cysadex.vm.frontend;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.cysadex.cp.R;
import com.cysadex.vm.common.AssetUtils;

/**
 * Display the license attribution page
 */
public class LicenseActivity extends EnhancedActivity
{
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.license);
    WebView wv=(WebView)findViewById(R.id.LicenseWebView);
    String url = AssetUtils.getFileUrl("license", this);
    wv.loadUrl(url);

    // Scroll-bars overlay the content
    wv.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
  }
}
