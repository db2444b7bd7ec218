/*
 * Shows a mixed list of tracked users, ad rows and a city-filter row in one RecyclerView. Items
 * are stored as plain objects: VKUser instances become user rows, while the ITEM_AD and
 * ITEM_CITY_FILTER marker strings become ad and filter rows, each mapped to a view type that picks
 * its holder. User rows show photo, name and, when online, a platform icon. Taps on the row or the
 * icon, and the filter button, are forwarded to the callback given at construction.
 */
package com.zalteria.app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.onlinenotifier.R;
import com.zalteria.app.classes.Platform;
import com.zalteria.app.classes.VKUser;
import com.zalteria.app.utils.ImgLoader;

import java.util.ArrayList;
import java.util.List;

public class VKUsersAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Markers placed in the item list in place of data, matched with equals against list entries.
     */
    public static final String ITEM_AD = "ITEM_AD";
    public static final String ITEM_CITY_FILTER = "ITEM_CITY_FILTER";


/**
 * Holds users and marker strings together; replaced wholesale by setItems.
 */
final ArrayList<Object> items = new ArrayList<>();
final LayoutInflater inflater;
final VKUsersAdapterCallback callback;

public VKUsersAdapter(Context context, VKUsersAdapterCallback callback) {
        inflater = LayoutInflater.from(context);
        this.callback = callback;
        }


/**
 * Returns false, rather than throwing, for an out-of-range position.
 */
public boolean isAd(int position) {
    try {
        return ITEM_AD.equals(items.get(position));
    } catch (Exception e) {

    }
    return false;
}

/**
 * Copies the given list's entries, so later changes to the caller's list don't show until the next
 * call; every row is redrawn.
 */
public void setItems(List<?> items) {
        this.items.clear();
        this.items.addAll(items);
        notifyDataSetChanged();
        }

@Override
public int getItemViewType(int position) {
        // View types are 1 for a user, 2 for an ad, 3 for the city filter and 0 for anything else;
        // onCreateViewHolder must use the same numbers.
        Object o = items.get(position);
        if (o instanceof VKUser) {
            return 1;
        } else if (ITEM_AD.equals(o)) {
            return 2;
        } else if (ITEM_CITY_FILTER.equals(o)) {
            return 3;
        }
        return 0;
        }

@Override
public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if(viewType == 1) {
            return new VkUserHolder(inflater.inflate(R.layout.item_vkuser,parent,false));
        } else if(viewType == 2) {
            return new AdHolder(parent);
        } else if(viewType == 3) {
            return new CityFilterHolder(parent, callback, ITEM_CITY_FILTER);
        }
        return null;
        }

@Override
public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
       if(holder instanceof VkUserHolder) {
           final VKUser user = (VKUser) items.get(position);
           VkUserHolder vkUserHolder = (VkUserHolder) holder;
           // Resets to the blank image before loading, so a recycled row doesn't show the previous
           // user's photo while the new one loads.
           vkUserHolder.photo.setImageResource(R.drawable.img_blank);
           ImgLoader.get().displayImage(user.photo, vkUserHolder.photo);
           vkUserHolder.name.setText(user.name);

           // Offline users get no platform icon; online ones get an icon chosen by platform, and a
           // platform without a matching icon hides it.
           if(!user.online) {
               vkUserHolder.platform.setVisibility(View.GONE);
           } else {
               vkUserHolder.platform.setVisibility(View.VISIBLE);
               // The listener is rebuilt on every bind so it refers to the user now shown in this
               // row.
               vkUserHolder.platform.setOnClickListener(new OnPlatformClickListener(user));
               if(user.platform == Platform.android)
                   vkUserHolder.platform.setImageResource(R.drawable.ic_android);
               else if (user.platform == Platform.ipad)
                   vkUserHolder.platform.setImageResource(R.drawable.ic_ipad);
               else if (user.platform == Platform.iphone)
                   vkUserHolder.platform.setImageResource(R.drawable.ic_iphone);
               else if (user.platform == Platform.web)
                   vkUserHolder.platform.setImageResource(R.drawable.ic_web);
               else if (user.platform == Platform.windows)
                   vkUserHolder.platform.setImageResource(R.drawable.ic_windows);
               else if (user.platform == Platform.wphone)
                   vkUserHolder.platform.setImageResource(R.drawable.ic_wphone);
               else if (user.platform == Platform.mobile)
                   vkUserHolder.platform.setImageResource(R.drawable.ic_mobile);
               else if (user.platform == Platform.undefined)
                   vkUserHolder.platform.setImageResource(R.drawable.ic_undefined);
               else vkUserHolder.platform.setVisibility(View.GONE);
           }
           vkUserHolder.itemView.setOnClickListener(new OnUserClickListener(user));
       }
        }

/**
 * Inner (non-static) so it can reach the adapter's callback; with a null callback a tap does
 * nothing.
 */
class OnUserClickListener implements View.OnClickListener {
    final VKUser user;

    public OnUserClickListener(VKUser user) {
        this.user = user;
    }

    @Override
    public void onClick(View view) {
        if (callback != null) {
            callback.onUserClickListener(user);
        }
    }
}

class OnPlatformClickListener implements View.OnClickListener {
    final VKUser user;

    public OnPlatformClickListener(VKUser user) {
        this.user = user;
    }

    @Override
    public void onClick(View view) {
        if (callback != null) {
            callback.onPlatformClickListener(user);
        }
    }
}

@Override
public int getItemCount() {
        return items.size();
        }
        }
