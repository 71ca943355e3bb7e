package com.mopub.nativeads;

/**
 * Stand-in for the MoPub SDK's MoPubAdRenderer: what MoPubRecyclerAdapter would draw native ad
 * rows with. The stand-in serves no ads, so no renderer is ever asked to draw.
 */
public interface MoPubAdRenderer {
}
