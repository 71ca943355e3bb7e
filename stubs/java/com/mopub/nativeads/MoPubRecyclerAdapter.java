package com.mopub.nativeads;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the MoPub SDK's MoPubRecyclerAdapter. It wraps the app's adapter and shows its
 * rows unchanged: the stand-in serves no ads, so no ad row is inserted and every position is the
 * wrapped adapter's own position. Changes the wrapped adapter announces are passed on.
 */
public class MoPubRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final RecyclerView.Adapter originalAdapter;
    private final List<MoPubAdRenderer> adRenderers = new ArrayList<>();

    private final RecyclerView.AdapterDataObserver observer = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onChanged() {
            notifyDataSetChanged();
        }

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount) {
            notifyItemRangeChanged(positionStart, itemCount);
        }

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount, Object payload) {
            notifyItemRangeChanged(positionStart, itemCount, payload);
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            notifyItemRangeInserted(positionStart, itemCount);
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            notifyItemRangeRemoved(positionStart, itemCount);
        }

        @Override
        public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
            notifyItemMoved(fromPosition, toPosition);
        }
    };

    public MoPubRecyclerAdapter(Activity activity, RecyclerView.Adapter originalAdapter,
                                MoPubNativeAdPositioning.MoPubServerPositioning adPositioning) {
        this.originalAdapter = originalAdapter;
        setHasStableIds(originalAdapter.hasStableIds());
        originalAdapter.registerAdapterDataObserver(observer);
    }

    public void registerAdRenderer(MoPubAdRenderer adRenderer) {
        adRenderers.add(adRenderer);
    }

    /** No ad is served, so loading puts no ad row into the list. */
    public void loadAds(String adUnitId) {
    }

    public void loadAds(String adUnitId, RequestParameters requestParameters) {
    }

    /** With no ad rows in the list, there is nothing to refresh. */
    public void refreshAds(String adUnitId) {
    }

    public void refreshAds(String adUnitId, RequestParameters requestParameters) {
    }

    /** With no ad rows, a position in the list is the wrapped adapter's own position and back. */
    public int getAdjustedPosition(int originalPosition) {
        return originalPosition;
    }

    public int getOriginalPosition(int position) {
        return position;
    }

    public void destroy() {
        originalAdapter.unregisterAdapterDataObserver(observer);
        adRenderers.clear();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return originalAdapter.onCreateViewHolder(parent, viewType);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        originalAdapter.onBindViewHolder(holder, position);
    }

    @Override
    public int getItemCount() {
        return originalAdapter.getItemCount();
    }

    @Override
    public int getItemViewType(int position) {
        return originalAdapter.getItemViewType(position);
    }

    @Override
    public long getItemId(int position) {
        return originalAdapter.getItemId(position);
    }
}
