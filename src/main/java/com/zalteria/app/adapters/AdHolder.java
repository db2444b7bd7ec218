/*
 * Inflates the ad row layout for a recycler list and hands the new row to AdViewWrapper, which
 * fills it with a banner.
 */
package com.zalteria.app.adapters;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.onlinenotifier.R;

public class AdHolder extends RecyclerView.ViewHolder {
    public AdHolder(ViewGroup root) {
        super(LayoutInflater.from(root.getContext()).inflate(R.layout.item_ad, root, false));
        new AdViewWrapper(itemView);
    }
}
