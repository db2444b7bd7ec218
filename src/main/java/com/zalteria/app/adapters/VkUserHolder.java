/*
 * Holds one list row's photo, name and platform views, looked up by id once when the holder is
 * built, so binding a row needs no further lookups.
 */
package com.zalteria.app.adapters;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.onlinenotifier.R;

public class VkUserHolder extends RecyclerView.ViewHolder {
    final ImageView photo;
    final TextView name;
    final ImageView platform;

    public VkUserHolder(View itemView) {
        super(itemView);
        photo = itemView.findViewById(R.id.photo);
        name = itemView.findViewById(R.id.name);
        platform = itemView.findViewById(R.id.platform);
    }
}
