/*
 * Shows the credits screen with the app's version, a back button and three buttons that open
 * outside pages. The rate and more-apps buttons make the same three-way choice on the package that
 * installed the app: a match with AMAZON_PACKAGE, a match with PLAY_STORE_PACKAGE, or a web page
 * for any other or unknown installer. Every target opens through an ACTION_VIEW intent, so the
 * system picks the app that handles it.
 */
package com.cydazo.onetplay;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

public class CreditActivity extends BaseActivity {

	private static String AMAZON_PACKAGE = "com.amazon.venezia";
	private static String PLAY_STORE_PACKAGE = "com.android.vending";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.credit);
 
		// If the package info lookup fails, the version view keeps whatever text the layout gives
		// it.
		try {
			PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
			((TextView) findViewById(R.id.version)).setText("v" + pi.versionName);
		}
		catch(PackageManager.NameNotFoundException e) {
		}

		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		findViewById(R.id.rate_app).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final String packageName = getPackageName();
				// The installer can be null when none was recorded; calling equals on the
				// constants sends that case to the web fallback instead of throwing.
				final String installer = getPackageManager().getInstallerPackageName(packageName);
				final String uri;
				if (AMAZON_PACKAGE.equals(installer)) {
					// This store identifies the app by the p parameter, while the next branch uses
					// id; both take the running package name.
					uri = "amzn://apps/android?p=" + packageName;
				}
				else if (PLAY_STORE_PACKAGE.equals(installer)) {
					uri = "market://details?id=" + packageName;
				}
				else {
					uri = "http://examplesoft.example/onet";
				}
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
			}
		});

		findViewById(R.id.more_apps).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final String packageName = getPackageName();
				// Same installer test as the rate button, but the targets list the developer's
				// apps instead of this app's page.
				final String installer = getPackageManager().getInstallerPackageName(packageName);
				final String uri;
				if (AMAZON_PACKAGE.equals(installer)) {
					uri = "amzn://apps/android?s=Examplesoft";
				}
				else if (PLAY_STORE_PACKAGE.equals(installer)) {
					uri = "market://search?q=Examplesoft";
				}
				else {
					uri = "http://examplesoft.example/products";
				}
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
			}
		});
		
		findViewById(R.id.visit_us).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String uri = "http://examplesoft.example";
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
			}
		});
	}
}
