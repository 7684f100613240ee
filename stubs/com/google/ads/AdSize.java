// Stand-in for the AdMob ad service's banner sizes, which are not rebuilt here.
package com.google.ads;

public class AdSize {
	public static final AdSize SMART_BANNER = new AdSize();
}
