/*
 * Adds banner ads to the shared SmileyPopsActivity game screen. onCreateAds places a
 * bottom-centred AdMob banner. onResume switches the shown network to AdMob and onPause switches
 * it to none, both through changeAdNetwork, which records the choice in currentAdNetwork and
 * ignores a request for the network already recorded. All ad work is gated by ADS_ENABLED and
 * isLdpiDevice and wrapped in catch blocks, so exceptions from ad code are logged or dropped
 * rather than thrown. The remaining methods return fixed or empty values for InMobi settings and
 * targeting, and the AdMob listener callbacks are empty.
 */
package com.nordano.smileypops;

import android.location.Location;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.nordano.smileypops.lib.Settings;
import com.nordano.smileypops.lib.SmileyPopsActivity;
import com.nordano.utils.StatUtils;
import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.inmobi.androidsdk.EducationType;
import com.inmobi.androidsdk.EthnicityType;
import com.inmobi.androidsdk.GenderType;
import com.inmobi.androidsdk.InMobiAdRenderer;
import com.scoreloop.client.android.ui.OnScoreSubmitObserver;

import java.util.Date;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

public class SmileyPopsActivity_Free extends SmileyPopsActivity implements OnScoreSubmitObserver, AdListener {
	
	/**
	 * Copied from Settings.ADS_ENABLED when the activity is constructed; when false, onCreateAds,
	 * onResume and onPause skip all ad work.
	 */
	public final boolean ADS_ENABLED = Settings.ADS_ENABLED;
	/**
	 * AD Settings for all networks
	 */
	private static final String ADNETWORKS_KEYWORDS = "android games,game,casual games,entertainment,play games," + 
		"free online games,gaming,applications,fun games,arcade games, smiley, smile, pop,kids";

	/**
	 * AdMob relevant objects
	 */
	private AdView adMobView;
	private AdRequest adMobRequest;
	
	/**
	 * Indices stored in currentAdNetwork and passed to changeAdNetwork; NONE hides both networks.
	 */
	public static final int AD_NETWORK_INMOBI = 0;
	public static final int AD_NETWORK_ADMOB = 1;
	public static final int AD_NETWORK_NONE = -1;
	
	// admob ad
	private final String AD_KEYWORDS = "online games gaming puzzle brain fun smart logic money rich kids children business auto cars drinks";
	/**
	 * AD_KEYWORDS is added as one keyword string, not split on spaces, and test mode follows
	 * AD_TESTING, which is false.
	 */
	public AdRequest buildAdMobRequest() {
		AdRequest adRequest = new AdRequest(); // Create an ad request.
		adRequest.addKeyword(AD_KEYWORDS);
		
		adRequest.setTesting(AD_TESTING);
		return adRequest;
	}
	
	private final boolean AD_TESTING = false;
	
		
	private final int IN_MOBI_AD_REFRESH_INTERVAL_MS =  30000; // milliseconds
	/**
	 * In-Mobi Ad objects
	 */
	private InMobiAdRenderer adRenderer;
	/**
	 * Checked next to ADS_ENABLED in onCreateAds, onResume and onPause; while true, none of them
	 * touches ads.
	 */
	private boolean isLdpiDevice = false;
	private volatile boolean execute;
	private View inMobiView = null;
	private Thread adRefresher;
	// consts
	private final boolean IN_MOBI_AD_TEST_MODE = false;
	

		
	private FrameLayout parentView;



	
	/**
	 * Starts at the InMobi index, so the first onResume, which asks for AdMob, differs from it and
	 * runs the AdMob branch of changeAdNetwork.
	 */
	private int currentAdNetwork = AD_NETWORK_INMOBI;
	@Override
	protected void onCreateAds(FrameLayout parentView) {
		if (ADS_ENABLED && !isLdpiDevice) {
			try {
				// Create and initialize the adView
				adMobView = new AdView(this, AdSize.BANNER, "YOUR_ADMOB_PUBLISHER_ID");

				// Set the AdListener
				adMobView.setAdListener(this);
				
				adMobRequest = buildAdMobRequest();
				adMobView.loadAd(adMobRequest);
				
				// The banner is 320 by 50 dip converted to pixels and pinned to bottom centre of
				// the layout passed in; a failure anywhere in this block leaves the activity
				// without an AdMob banner.
				android.widget.FrameLayout.LayoutParams adLayoutParams = new android.widget.FrameLayout.LayoutParams(StatUtils.dipToPixel_X(320), StatUtils.dipToPixel_Y(50));
				adLayoutParams.gravity = Gravity.CENTER | Gravity.BOTTOM;
				parentView.addView(adMobView, adLayoutParams);

			} catch (Exception e) {
			}
		}
	}


	@Override
	public void onRestart() {
		super.onRestart();

		Log.d("SmileyPops", "onRestart called");
	}

	@Override
	public void onStart() {
		super.onStart();
		
		Log.d("SmileyPops", "onStart called");
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (ADS_ENABLED && !isLdpiDevice) {
			try {
				// execute is raised before the switch; asking for AdMob makes the banner from
				// onCreateAds visible and drops any InMobi view.
				execute = true;
				changeAdNetwork(AD_NETWORK_ADMOB);
			} catch (Exception e) {
				Log.e("inMobi Error", e.getStackTrace().toString());
			}
		}
	}

	@Override
	protected void onPause() {
		if (ADS_ENABLED && !isLdpiDevice) {
			try {
				// Ads are hidden before super.onPause runs; switching to NONE hides the AdMob
				// banner on the UI thread and drops the InMobi view, so the next onResume, asking
				// for AdMob, differs from NONE and shows the banner again.
				Log.d("InMobiSampleApp", "In OnPause");
				adRefresher = null;			
				changeAdNetwork(AD_NETWORK_NONE);

				execute = false;
			} catch (Exception e) {
				Log.e("inMobi Error", e.getStackTrace().toString());
			}
		}

		super.onPause();
	}

	
	/**
	 * InMobi Implementation(s)
	 */
	
	// InMobi siteId
	public String siteId() {
		return "YOUR_INMOBI_SITE_ID";
	}

	// Location Implementations
	public boolean isLocationInquiryAllowed() {
		return true;
	}

	public Location currentLocation() {
		return null;
	}

	public boolean isPublisherProvidingLocation() {
		return false;
	}

	public boolean testMode() {
		if (IN_MOBI_AD_TEST_MODE)
			return true;
		else
			return false;
	}

	public String postalCode() {
		return null;
	}

	public String areaCode() {
		return null;
	}

	// User Attributes implementations
	public Date dateOfBirth() {
		// Like the location methods above, these supply no targeting data: null, -1 or the None
		// constants.
		return null;
	}

	public GenderType gender() {
		return GenderType.G_None;
	}

	public String keywords() {
		return null;
	}

	public String searchString() {
		return null;
	}

	public int income() {
		return -1;
	}

	public EducationType education() {
		return EducationType.Edu_None;
	}

	public EthnicityType ethnicity() {
		return EthnicityType.Eth_None;
	}

	public int age() {
		return -1;
	}

	public String interests() {
		return null;
	}
	
	

/**
 * Reads a Future without blocking: if it is not done, or get throws, the result is false, and only
 * a completed true result gives true.
 */
private static boolean retrievePreviousAdLoadResult(Future<Boolean> adLoadResult) {
	boolean status = false;
	try {
		if(adLoadResult.isDone()) {
			status = adLoadResult.get();
			Log.d("inMobi Ad Result", "status = " + status);
		}
	} catch (ExecutionException e) {
		Log.d("inMobi Ad Result", "ExecutionException");
		e.printStackTrace();
	} catch (InterruptedException e) {
		Log.d("inMobi Ad Result", "InterruptedException");
		e.printStackTrace();
	}
	return status;
}

	/**
	 * Change from a specified ad network index to another.
	 * @param networkToShow 
	 */
	private void changeAdNetwork(int networkToShow) {	
		try{
			// The new network is recorded before the switch, so if a branch throws, the catch
			// below logs it while the field keeps the new value, and a repeat call for that
			// network then does nothing.
			if (currentAdNetwork != networkToShow) {
				currentAdNetwork = networkToShow;
				switch (networkToShow) {
				case AD_NETWORK_ADMOB:
					if(adMobView != null) {
						adMobView.setVisibility(View.VISIBLE);
					}
					if(parentView != null && inMobiView != null) {
						parentView.removeView(inMobiView);
					}
					inMobiView = null;
					break;
				case AD_NETWORK_INMOBI:
					final android.widget.FrameLayout.LayoutParams adLayoutParams = new android.widget.FrameLayout.LayoutParams(StatUtils.dipToPixel_X(320), StatUtils.dipToPixel_Y(48));
					adLayoutParams.gravity = Gravity.CENTER | Gravity.BOTTOM;
					
					if(adRenderer != null) {
						// The InMobi view is fetched and added on the UI thread, so inMobiView is
						// set later, not by the time this method returns; removals in the other
						// branches run on the calling thread.
						runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								try {
									inMobiView = adRenderer.getViewArea();
									parentView.addView(inMobiView, adLayoutParams);
								} catch (Exception e) {
									Log.w("Ads Error", e);
								}
							}
						});
					}
					if(adMobView != null) {
						runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								try {
									
									adMobView.setVisibility(View.GONE);	
								} catch (Exception e) {
									Log.w("Ads Error", e);
								}
							}
						});
					}
						
					break;
				case AD_NETWORK_NONE:
					// Hide all ads
					if(adMobView != null) {
						runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								try {
									adMobView.setVisibility(View.GONE);	
								} catch (Exception e) {
									Log.w("Ads Error", e);
								}
							}
						});
					}
					if(parentView != null && inMobiView != null) {
						parentView.removeView(inMobiView);
					}
					inMobiView = null;
					break;
				}
			}
		} catch(Exception e) {
			Log.w("Ads Error", e);
		}
	}
	
	
	/**
	 * AdMob listener callbacks; all are empty, so loads, failures and full-screen events change
	 * nothing here.
	 */
	@Override
	public void onDismissScreen(Ad ad) {
	}

	
	@Override
	public void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode error) {
	}

	
	@Override
	public void onLeaveApplication(Ad ad) {
	}

	
	@Override
	public void onPresentScreen(Ad ad) {
	}

	
	@Override
	public void onReceiveAd(Ad ad) {
	}
	
}
