package com.rennenia.applib.activity;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.ViewGroup;

import com.rennenia.applib.R;

import game.lib.base.util.AppSettings;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

/**
 * Base of every screen: the banner and interstitial ads, and the music that goes on from one
 * screen to the next.
 */
public abstract class AdActivity extends Activity {

	// One player for all screens, so a track goes on across screens without restarting.
	private static MediaPlayer musicPlayer;
	private static int musicResource;

	private static int interstitialCalls;

	/**
	 * Set false by a subclass just before finish() when it moves on to another screen of the app,
	 * so the music is not paused in between. onResume sets it back.
	 */
	protected boolean leavingApp = true;

	protected boolean isAdsEnabled() {
		return false;
	}

	protected void showLoader() {
	}

	protected void hideLoader() {
	}

	/**
	 * Nothing in this app reports values yet; screens that want them override this.
	 */
	public void onValueChanged(int count, int resid) {
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		if (isAdsEnabled()) {
			initAdView();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		leavingApp = true;
		if (this instanceof MusicProvider) {
			playMusic(((MusicProvider) this).getMusicResource());
		} else {
			stopMusic();
		}
	}

	@Override
	protected void onPause() {
		if (leavingApp && musicPlayer != null) {
			musicPlayer.pause();
		}
		super.onPause();
	}

	private void playMusic(int resource) {
		if (musicPlayer == null || musicResource != resource) {
			stopMusic();
			// null where the device or host has no media: then there is no music.
			musicPlayer = MediaPlayer.create(getApplicationContext(), resource);
			if (musicPlayer == null) {
				return;
			}
			musicResource = resource;
			musicPlayer.setLooping(true);
		}
		if (!musicPlayer.isPlaying()) {
			musicPlayer.start();
		}
	}

	private static void stopMusic() {
		if (musicPlayer != null) {
			musicPlayer.release();
			musicPlayer = null;
		}
	}

	/**
	 * Puts a banner into the view layout_advert, unless the ads were bought away.
	 */
	protected void initAdView() {
		ViewGroup layout = (ViewGroup) findViewById(R.id.layout_advert);
		if (layout != null && !AppSettings.isAdFree(this)) {
			AdView adView = new AdView(this);
			layout.addView(adView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
			adView.loadAd(buildBannerRequest());
		}
	}

	protected AdRequest buildBannerRequest() {
		return new AdRequest.Builder().build();
	}

	protected AdRequest buildInterstitialRequest() {
		return new AdRequest.Builder().build();
	}

	/**
	 * Shows an interstitial on every every-th call in the process. Returns false when it shows
	 * none, so the caller runs its next step itself; otherwise listener runs it once the ad has
	 * closed or failed to load.
	 */
	protected boolean showInterstitial(int every, boolean withLoader, final AdListener listener) {
		interstitialCalls++;
		if (!isAdsEnabled() || interstitialCalls % every != 0) {
			return false;
		}
		if (withLoader) {
			showLoader();
		}
		final InterstitialAd interstitial = new InterstitialAd(this);
		interstitial.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
				hideLoader();
				interstitial.show();
			}

			@Override
			public void onAdClosed() {
				listener.onAdClosed();
			}

			@Override
			public void onAdFailedToLoad(int errorCode) {
				hideLoader();
				listener.onAdFailedToLoad(errorCode);
			}
		});
		interstitial.loadAd(buildInterstitialRequest());
		return true;
	}
}
