// Stand-in for the Google Mobile Ads AdView (an ad service, not rebuilt). The app keeps a field of
// this type and calls none of its members.
package com.google.android.gms.ads;

/**
 * Unlike the SDK's AdView, a ViewGroup, this is a plain object with no members.
 */
public class AdView {
}
