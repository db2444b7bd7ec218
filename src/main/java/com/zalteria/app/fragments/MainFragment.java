/*
 * Shows the tracked users list fed by UsersLiveDataKt. Each time the observer fires, it reads the
 * loading, users and error state and picks between the list, a full-screen spinner, the swipe
 * indicator, an empty view and a retry view. Swipe-to-refresh and the retry button both call
 * update, while the FAB and the start button open the add screen. An item decoration draws
 * dividers and pads the last row clear of the FAB, and image loading pauses while the list
 * scrolls.
 */
package com.zalteria.app.fragments;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.onlinenotifier.R;
import com.zalteria.app.activities.MainActivity;
import com.zalteria.app.adapters.VKUsersAdapter;
import com.zalteria.app.adapters.VKUsersAdapterCallback;
import com.zalteria.app.api.UsersLiveDataKt;
import com.zalteria.app.classes.VKUser;
import com.zalteria.app.utils.ImgLoader;

import java.util.ArrayList;
import java.util.List;

public class MainFragment extends BaseFragment implements VKUsersAdapterCallback, SwipeRefreshLayout.OnRefreshListener {

    RecyclerView recycler;
    VKUsersAdapter adapter;
    SwipeRefreshLayout refresh;

    View empty;
    View retry;
    View progress;

    FloatingActionButton fab;

    /**
     * Starts in dp and is turned into pixels once, in onAttach.
     */
    float dividerHeight = 1f;
    int dividerColor;

    /**
     * Image loading pauses while the list is being dragged or is settling, and resumes when it
     * comes to rest.
     */
    final RecyclerView.OnScrollListener onScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {}

        @Override
        public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
            switch (newState){
                case RecyclerView.SCROLL_STATE_IDLE:{
                    ImgLoader.get().resume();
                    break;
                }
                case RecyclerView.SCROLL_STATE_DRAGGING:
                case RecyclerView.SCROLL_STATE_SETTLING:{
                    ImgLoader.get().pause();
                    break;
                }
            }
        }
    };

    final RecyclerView.ItemDecoration itemDecoration = new RecyclerView.ItemDecoration() {

        final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);

        @Override
        public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
            int position = parent.getChildAdapterPosition(view);
            // The last row gets bottom space equal to the FAB height plus twice its bottom margin,
            // so it can scroll out from under the FAB. Other rows get the divider height rounded
            // up; for example, 2.625 px gives 3.
            if(position == state.getItemCount() - 1){
                // Measuring with unspecified specs yields a measured height even before the FAB
                // has been laid out.
                fab.measure(0, 0);
                outRect.set(0, 0, 0, fab.getMeasuredHeight() + ((ViewGroup.MarginLayoutParams) fab.getLayoutParams()).bottomMargin * 2);
            }else {
                int offset = (int) Math.ceil(dividerHeight);
                outRect.set(0, 0, 0, offset);
            }
        }

        @Override
        public void onDraw(@NonNull Canvas c, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
            p.setColor(dividerColor);
            int count = parent.getChildCount();
            for(int i=0;i<count;i++){
                View view = parent.getChildAt(i);
                int position = parent.getChildAdapterPosition(view);
                // A divider goes under every visible child except the last one when that child is
                // an ad.
                if(!adapter.isAd(position) || i != count - 1){
                    c.drawRect(0, view.getBottom(), parent.getWidth(), view.getBottom() + dividerHeight, p);
                }
            }
        }
    };

    UsersLiveDataKt usersLiveData = new UsersLiveDataKt(this);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        usersLiveData.requestUpdateOnResume();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Turns the 1 dp default into pixels, never below 1 px. At density 0.75 it gives 0.75,
        // which is raised to 1; at density 3 it gives 3.
        dividerHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dividerHeight, getResources().getDisplayMetrics());
        dividerHeight = Math.max(dividerHeight, 1);
        dividerColor = getResources().getColor(R.color.divider);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_main, container, false);

        refresh = view.findViewById(R.id.refresh);
        refresh.setColorSchemeResources(R.color.primary, R.color.primaryDark, R.color.accent);
        refresh.setOnRefreshListener(this);

        recycler = view.findViewById(R.id.recycler);
        recycler.setLayoutManager(new LinearLayoutManager(getContext()));
        recycler.setAdapter(adapter = new VKUsersAdapter(getActivity(), this));
        recycler.addItemDecoration(itemDecoration);
        recycler.addOnScrollListener(onScrollListener);

        empty = view.findViewById(R.id.empty);
        view.findViewById(R.id.start).setOnClickListener(this);
        retry = view.findViewById(R.id.retry);
        retry.findViewById(R.id.retryButton).setOnClickListener(this);
        progress = view.findViewById(R.id.progress);
        fab = view.findViewById(R.id.fab);
        fab.setOnClickListener(this);

        // Bound to the view lifecycle, so updates stop when the view is destroyed; onDestroyView
        // also removes the observer explicitly.
        usersLiveData.observe(getViewLifecycleOwner(), usersObserver);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        MainActivity activity = (MainActivity) requireActivity();
        // A user left pending by the activity is opened once and then reset, so returning to this
        // screen does not reopen it.
        VKUser user = activity.getPendingUser();
        if (user != null) {
            openUserDetails(user);
            activity.resetPendingUser();
        }
    }

    @Override
    public void onDestroyView() {
        usersLiveData.removeObserver(usersObserver);
        super.onDestroyView();
    }

    @Override
    public String getTitle() {
        return getString(R.string.app_name);
    }

    @Override
    public String getAnalyticsTitle() {
        return "Main";
    }

    private void showEmptyView(){
        empty.setVisibility(View.VISIBLE);
    }

    private void hideEmptyView(){
        empty.setVisibility(View.GONE);
    }

    private void showRetryView(){
        retry.setVisibility(View.VISIBLE);
    }

    private void hideRetryView(){
        retry.setVisibility(View.GONE);
    }

    private void showProgressView(){
        // With no rows yet, a full-screen spinner shows; with rows already listed, the swipe
        // indicator is used instead.
        if(adapter.getItemCount() == 0) progress.setVisibility(View.VISIBLE);
        else showRefreshView();
    }

    private void hideProgressView(){
        hideRefreshView();
        progress.setVisibility(View.GONE);
    }

    private void showRefreshView(){
        // Stores the start time so hideRefreshView can keep the indicator up long enough.
        refresh.setTag(R.string.tag_stime, SystemClock.elapsedRealtime());
        refresh.setRefreshing(true);
    }

    private void hideRefreshView(){
        Long startTime = (Long) refresh.getTag(R.string.tag_stime);
        if(startTime == null)startTime = 0L;
        long elapsed = SystemClock.elapsedRealtime() - startTime;
        // Keeps the indicator on screen for at least 1000 ms: one started 300 ms ago gets a 700 ms
        // delay, one started 1500 ms ago gets 0. With no stored start time, elapsed is the whole
        // time since boot, so it hides without delay.
        long wait = elapsed < 1000 ? 1000 - elapsed : 0;
        refresh.postDelayed(()->refresh.setRefreshing(false), wait);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // These are independent checks; the FAB and the start button on the empty view lead to the
        // same add screen.
        if(v.getId() == R.id.retryButton) {
            usersLiveData.update();
        }
        if(v.getId() == R.id.fab) {
            showAddUserFragment();
        }
        if(v.getId() == R.id.start) {
            showAddUserFragment();
        }
    }

    private void showAddUserFragment(){
        navigate(R.id.action_mainFragment_to_addVKUserFragment);
    }

    @Override
    public void onUserClickListener(VKUser user) {
        openUserDetails(user);
    }

    @Override
    public void doAction(String action) {

    }

    private void openUserDetails(@NonNull VKUser user) {
        Bundle args = new Bundle();
        args.putParcelable(VKUserDetailsFragment.EXTRA_USER, user);
        navigate(R.id.action_mainFragment_to_VKUserDetailsFragment, args);
    }

    @Override
    public void onPlatformClickListener(VKUser user) {
        PlatformInfoFragment.Companion.create(user, null).show(getParentFragmentManager(), null);
    }

    @Override
    public void onRefresh() {
        usersLiveData.update();
    }

    /**
     * The emitted value is ignored; the state is read from usersLiveData. With users present, show
     * them, with a toast if the refresh failed. With no users and an error, clear the list and
     * show retry. With no users, no error and no loading, clear the list and show the empty view.
     * With no users while loading, only the progress view shows.
     */
    final Observer<Boolean> usersObserver = v -> {
        hideEmptyView();
        hideRetryView();
        if(usersLiveData.isLoading())showProgressView();
        else hideProgressView();
        if(usersLiveData.hasUsers()) {
            setUsersList(usersLiveData.getUsers());
            if(usersLiveData.hasError())Toast.makeText(getActivity(), "Не удалось обновить список", Toast.LENGTH_SHORT).show();
        }else {
            if(usersLiveData.hasError()){
                clearUserList();
                showRetryView();
            }else if(!usersLiveData.isLoading()){
                clearUserList();
                showEmptyView();
            }
        }
    };

    void setUsersList(List<?> list){
        List<Object> objects = new ArrayList<>(list);
        // Removes one ITEM_AD marker from the copied list before it is given to the adapter; the
        // source list is not changed.
        objects.remove(VKUsersAdapter.ITEM_AD);
        adapter.setItems(objects);
    }

    void clearUserList(){
        // Passes a fresh empty list rather than clearing the adapter's current one.
        adapter.setItems(new ArrayList<>());
    }

}
