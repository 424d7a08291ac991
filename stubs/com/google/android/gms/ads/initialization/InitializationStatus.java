/*
 * Stand-in for the Google Mobile Ads SDK, which is an ad service and is not rebuilt here: it only
 * lets the app's own ad code run, as if every ad loaded and the user watched it to the end.
 */
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {
}
