/*
 * Shows the users passed in the arguments as a list with thin dividers, optionally followed by a
 * city-filter item. Tapping a user starts one add task at a time; a single success moves to the
 * main screen, and leaving the screen cancels the task. A platform tap opens an info dialog, and
 * the city-filter action returns to the search screen with the original query so the form comes
 * back prefilled.
 */
package com.zalteria.app.fragments;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.onlinenotifier.R;
import com.zalteria.app.Analytics;
import com.zalteria.app.adapters.VKUsersAdapter;
import com.zalteria.app.adapters.VKUsersAdapterCallback;
import com.zalteria.app.classes.VKUser;

import java.util.ArrayList;

public class SearchResultFragment extends BaseFragment implements
        VKUsersAdapterCallback {
    public static final String EXTRA_USERS = "users";
    public static final String EXTRA_QUERY = "q";
    /**
     * When true, the city-filter marker is appended after the users.
     */
    public static final String EXTRA_FOOTER  = "footer";

    String searchQuery;

    /**
     * Non-null while an add runs; cleared by the callback's onHideProgress or by onPause.
     */
    AddByIdTask addByIdTask;

    /**
     * Holds 1 dp until onAttach converts it to pixels.
     */
    float dividerHeight = 1f;

    int dividerColor;

    final RecyclerView.ItemDecoration itemDecoration = new RecyclerView.ItemDecoration() {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        @Override
        public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
            // Each item reserves a bottom gap rounded up to whole pixels, for example 2.75 px
            // becomes 3.
            outRect.set(0, 0, 0, (int) Math.ceil(dividerHeight));
        }

        @Override
        public void onDraw(@NonNull Canvas c, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
            final int childCount = parent.getChildCount();

            for (int i = 0; i < childCount; i++) {
                final View view = parent.getChildAt(i);
                paint.setColor(dividerColor);
                // Fills the reserved gap under each visible child across the full width of the
                // list.
                c.drawRect(0, view.getBottom(), parent.getWidth(), view.getBottom() + dividerHeight, paint);
            }
        }
    };

    AddByIdTaskCallback taskCallback = new AddByIdTaskCallback(this) {
        @Override
        public void onHideProgress() {
            super.onHideProgress();
            addByIdTask = null;
        }

        @Override
        public void onSuccessSingle() {
            navigate(R.id.action_searchResultFragment_to_mainFragment, null, R.id.mainFragment, true);
        }

        @Override
        public void onSuccessList(ArrayList<VKUser> users, String title) {

        }
    };

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // At density 2.75 this turns 1 dp into 2.75 px; the max keeps it at least 1 px on low
        // densities, for example 0.75 becomes 1.
        dividerHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dividerHeight, getResources().getDisplayMetrics());
        dividerHeight = Math.max(dividerHeight, 1);
        dividerColor = getResources().getColor(R.color.divider);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_searchresult, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        searchQuery = getArguments().getString(EXTRA_QUERY);

        VKUsersAdapter adapter = new VKUsersAdapter(getActivity(), this);
        // Holds users plus, optionally, the city filter footer marker
        ArrayList items = new ArrayList<>(getArguments().getParcelableArrayList(EXTRA_USERS));
        boolean footer = getArguments().getBoolean(EXTRA_FOOTER);
        if (footer) {
            items.add(VKUsersAdapter.ITEM_CITY_FILTER);
        }
        adapter.setItems(items);

        RecyclerView recyclerView = view.findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);

        recyclerView.addItemDecoration(itemDecoration);
    }

    @Override
    public void onPause() {
        // Cancels an add in progress when the screen pauses and clears the field, so a later tap
        // can start a new one.
        if (addByIdTask != null) {
            addByIdTask.cancel();
            addByIdTask = null;

        }
        super.onPause();
    }

    @Override
    public String getTitle() {
        return getString(R.string.user_search_title);
    }

    @Override
    public void onUserClickListener(VKUser user) {
        // Tracked on every tap, even when an add already runs and the tap starts nothing.
        Analytics.trackAddSearch();
        if (addByIdTask == null) {
            addByIdTask = new AddByIdTask(taskCallback, user.id);
            addByIdTask.execute();
        }
    }

    @Override
    public void onPlatformClickListener(VKUser user) {
        // The dialog is shown only while attached, since getParentFragmentManager needs a host.
        if (isAdded()) {
            PlatformInfoFragment.Companion.create(user, null).show(getParentFragmentManager(), null);
        }
    }

    @Override
    public void doAction(String action) {
        // Only the city-filter action is handled; it sends the original query back so the search
        // form is prefilled.
        if (VKUsersAdapter.ITEM_CITY_FILTER.equals(action)) {
            Bundle args = new Bundle();
            args.putString(SearchFragment.EXTRA_QUERY, searchQuery);
            navigate(R.id.action_searchResultFragment_to_searchFragment, args);
        }
    }

    @Override
    public String getAnalyticsTitle() {
        return "SearchResults";
    }
}
