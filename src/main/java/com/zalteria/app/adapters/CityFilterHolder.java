/*
 * Row holding a search button; a click passes the action string given at construction to the
 * adapter callback, so the list's owner decides what the button does.
 */
package com.zalteria.app.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.onlinenotifier.R;

public class CityFilterHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    final String action;
    final VKUsersAdapterCallback callback;

    public CityFilterHolder(ViewGroup root, VKUsersAdapterCallback callback, String action) {
        super(LayoutInflater.from(root.getContext()).inflate(R.layout.item_city_filter, root, false));
        itemView.findViewById(R.id.btn_search).setOnClickListener(this);
        this.callback = callback;
        this.action = action;
    }

    @Override
    public void onClick(View view) {
        // Only the search button has this listener, so other ids are ignored.
        if (view.getId() == R.id.btn_search) {
            callback.doAction(action);
        }
    }
}
