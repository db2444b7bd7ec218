/*
 * Shows the detail screen for one tracked user: a header with photo, name and current platform
 * icon, then a RecyclerView whose rows are driven by the string list items. In items, fixed marker
 * strings pick the row type and any other string is a date key into grouppedHistory. On resume an
 * AsyncTaskLoader fetches the history off the main thread, and its callback rebuilds history,
 * grouppedHistory and items together before refreshing the adapter. Two AsyncTasks update the
 * notification bits and remove the user; each is held in a field while it runs, so a second start
 * is refused, and each clears that field in onPostExecute. The three background jobs read the
 * token from Prefs, and removal and loading create and save one when none is stored.
 */
package com.zalteria.app.fragments;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;
import androidx.navigation.Navigation;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.onlinenotifier.R;
import com.zalteria.app.App;
import com.zalteria.app.Prefs;
import com.zalteria.app.adapters.AdHolder;
import com.zalteria.app.api.API;
import com.zalteria.app.classes.HistoryRecord;
import com.zalteria.app.classes.Platform;
import com.zalteria.app.classes.VKUser;
import com.zalteria.app.utils.ImgLoader;
import com.zalteria.app.utils.ToastUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

public class VKUserDetailsFragment extends BaseFragment {
    /**
     * Key for the parcelable VKUser in the fragment arguments; without it the fragment shows an
     * empty view and does nothing further.
     */
    public static final String EXTRA_USER = "EXTRA_USER";

    VKUser vkUser;
    LayoutInflater inflater;

    ImageView photo;
    TextView name;
    ImageView platform;
    RecyclerView recycler;

    /**
     * history keeps the loaded records in the order the server returns them, grouppedHistory maps
     * a formatted day string to that day's records, and items lists the row keys in display order,
     * so each day key in items is also a key in grouppedHistory.
     */
    final ArrayList<HistoryRecord> history = new ArrayList<>();
    final ArrayList<String> items = new ArrayList<>();
    final HashMap<String, ArrayList<HistoryRecord>> grouppedHistory = new HashMap<>();

    /**
     * Marker keys placed in items; getItemViewType turns each one into view types 1 to 4.
     */
    static final String ITEM_SETTINGS = "ITEM_SETTINGS";
    static final String ITEM_LOADER = "ITEM_LOADER";
    static final String ITEM_AD = "ITEM_AD";
    static final String ITEM_EMPTY = "ITEM_EMPTY";

    /**
     * Non-null exactly while the matching task runs; this is checked before another task is
     * started and is cleared in onPostExecute.
     */
    RemoveUser removeUser;
    SetNotificationStatus setNotificationStatus;
    /**
     * Set once the view exists and cleared when the first load finishes, so only resumes between
     * those two points start the loader.
     */
    LoaderManager dataLoader = null;

    /**
     * Shared by all instances of the fragment; FORMAT_DATE strings double as grouping keys, so two
     * records on the same local calendar day land in one row.
     */
    static final SimpleDateFormat FORMAT_DATE = new SimpleDateFormat("dd MMMM yyyy", Locale.getDefault());
    static final SimpleDateFormat FORMAT_TIME = new SimpleDateFormat("HH:mm", Locale.getDefault());

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) vkUser = args.getParcelable(EXTRA_USER);
        // The list starts with the settings row and a loading row, which stays until history
        // arrives.
        items.add(ITEM_SETTINGS);
        items.add(ITEM_LOADER);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without a user an empty view is returned and onViewCreated returns early, so dataLoader
        // stays null and no history is requested.
        if (vkUser == null) return new View(getContext());
        // Kept for the adapter, which inflates its rows and its visit views with it.
        this.inflater = inflater;
        return inflater.inflate(R.layout.fragment_details, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        if (vkUser == null) return;

        photo = view.findViewById(R.id.photo);
        ImgLoader.get().displayImage(vkUser.photo, photo);

        name = view.findViewById(R.id.name);
        name.setText(vkUser.name);

        platform = view.findViewById(R.id.platform);
        platform.setColorFilter(App.CONTEXT.getResources().getColor(R.color.primary));
        // The header icon shows only when the user is online and the platform is one of the listed
        // values, and is hidden otherwise; its listener passes null as the history platform, which
        // marks the current state rather than a past visit.
        if (vkUser.online) {
            platform.setVisibility(View.VISIBLE);
            platform.setOnClickListener(new OnPlatformClickListener(vkUser, null));
            if (vkUser.platform == Platform.android) platform.setImageResource(R.drawable.ic_android);
            else if (vkUser.platform == Platform.ipad) platform.setImageResource(R.drawable.ic_ipad);
            else if (vkUser.platform == Platform.iphone) platform.setImageResource(R.drawable.ic_iphone);
            else if (vkUser.platform == Platform.web) platform.setImageResource(R.drawable.ic_web);
            else if (vkUser.platform == Platform.windows) platform.setImageResource(R.drawable.ic_windows);
            else if (vkUser.platform == Platform.wphone) platform.setImageResource(R.drawable.ic_wphone);
            else if (vkUser.platform == Platform.mobile) platform.setImageResource(R.drawable.ic_mobile);
            else platform.setVisibility(View.GONE);
        } else {
            platform.setVisibility(View.GONE);
        }

        recycler = view.findViewById(R.id.recycler);
        // With no item animator, the notifyItemChanged that follows a settings request rebinds the
        // row in place without a change animation.
        recycler.setItemAnimator(null);
        recycler.setLayoutManager(new LinearLayoutManager(getContext()));
        recycler.setAdapter(historyAdapter);

        dataLoader = LoaderManager.getInstance(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The formats are pointed at the current default time zone on each resume, so times and
        // day keys produced after this use the zone in effect now.
        FORMAT_DATE.setTimeZone(TimeZone.getDefault());
        FORMAT_TIME.setTimeZone(TimeZone.getDefault());

        // dataLoader is null once the first load has finished, so later resumes do not reload;
        // initLoader with id 0 reuses an existing loader of this fragment instead of making
        // another.
        if (dataLoader != null) {
            dataLoader.initLoader(0, null, historyLoaderCallback);
        }
    }

    @Override
    public String getTitle() {
        return vkUser.name;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Item id 1 is the id onOptionsItemSelected checks before starting removal.
        MenuItem delete = menu.add(1, 1, 1, "\u0423\u0434\u0430\u043b\u0438\u0442\u044c");
        delete.setIcon(R.drawable.ic_delete_v);
        delete.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (super.onOptionsItemSelected(item))
            return true;
        // This only opens the confirmation dialog; removal itself starts from the dialog.
        if (item.getItemId() == 1) queryDelete();
        return false;
    }

    void queryDelete() {

        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity(), androidx.appcompat.R.style.Theme_AppCompat_Light_Dialog);
        dialog.setMessage("\u041f\u0435\u0440\u0435\u0441\u0442\u0430\u0442\u044c \u043d\u0430\u0431\u043b\u044e\u0434\u0430\u0442\u044c \u0437\u0430 \u043f\u043e\u043b\u044c\u0437\u043e\u0432\u0430\u0442\u0435\u043b\u0435\u043c\n" + vkUser.name + "?");
        // The positive button has no listener and only closes the dialog; the negative button is
        // the one that starts removal.
        dialog.setPositiveButton("\u041d\u0435\u0442", null);
        dialog.setNegativeButton("\u0414\u0430", (dialog1, which) -> confirmDelete());
        dialog.show();
    }

    void confirmDelete() {
        // A confirmation while a removal is still running is ignored, so only one request runs at
        // a time.
        if (removeUser == null) {
            removeUser = new RemoveUser();
            removeUser.execute();
        }
    }

    class RemoveUser extends AsyncTask<Void, Void, Boolean> {

        Exception e;

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // When no token is stored, one is created and saved before the call; any
                // exception, including one from creating the token, gives false.
                String token = Prefs.getToken();
                if (token == null) {
                    token = API.createToken();
                    Prefs.setToken(token);
                }
                return API.removeVKUser(vkUser.id, token);
            } catch (Exception e) {
                this.e = e;
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Cleared first, even when the screen is gone, so that a later confirmation can start
            // a new task.
            removeUser = null;
            if (!isResumed()) return;
            // A failed removal keeps the screen open and says so; a done one pops the screen, once
            // the fragment is resumed. If it is not resumed, it stays open.
            if (!result) {
                ToastUtils.showSimpleToast(getContext(), R.string.messages_no_internet, Toast.LENGTH_SHORT);
                return;
            }
            Navigation.findNavController(getView()).popBackStack();
        }
    }

    class SetNotificationStatus extends AsyncTask<Void, Void, Boolean> {

        Exception e;
        /**
         * The full bit set to send: bit 0x1 for the online switch and bit 0x2 for the offline
         * switch.
         */
        final int status;

        SetNotificationStatus(int status) {
            this.status = status;
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                String token = Prefs.getToken();
                // Unlike removal and loading, this task does not create a token; with none stored
                // it reports failure.
                if (token == null) return false;
                return API.setNotificationStatus(token, vkUser.id, status);
            } catch (Exception e) {
                this.e = e;
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            setNotificationStatus = null;
            // Local state and Prefs change only on success. On failure vkUser.notifications keeps
            // its old bits, so the rebind below flips the switch back to match.
            if (result) {
                vkUser.notifications = status;
                Prefs.setNotificationsSettings(vkUser.id, status);
            }
            if (!isResumed()) return;
            // Rebinding the settings row also re-enables both switches, since
            // setNotificationStatus is now null.
            int itemSettingsIndex = items.indexOf(ITEM_SETTINGS);
            if (itemSettingsIndex != -1) {
                historyAdapter.notifyItemChanged(itemSettingsIndex);
            }
        }
    }

    final LoaderManager.LoaderCallbacks<Object> historyLoaderCallback = new LoaderManager.LoaderCallbacks<Object>() {
        @Override
        public Loader<Object> onCreateLoader(int id, Bundle args) {
            // vkUser.id is read when the loader is created, and the loader keeps that id.
            return new HistoryLoader(getActivity(), vkUser.id);
        }

        @Override
        public void onLoadFinished(Loader<Object> loader, Object data) {
            // Clearing dataLoader here stops onResume from calling initLoader again for this
            // fragment instance.
            dataLoader = null;
            // On an exception the list is left as it was, so the loading row stays on screen.
            if (data instanceof Exception) return;
            if (data instanceof Collection) {
                // The loading row is dropped here, because clearHistoryData rebuilds items with
                // only the settings row.
                clearHistoryData();
                history.addAll((Collection<? extends HistoryRecord>) data);
                // Days enter items in the order their first record appears. For example, records
                // dated the 3rd, 3rd and 2nd give two day rows, the 3rd first with two visits,
                // then the 2nd with one.
                for (HistoryRecord item: history) {
                    String date = FORMAT_DATE.format(new Date(item.start));
                    ArrayList<HistoryRecord> dayItems = grouppedHistory.get(date);
                    if (dayItems == null) {
                        items.add(date);
                        dayItems = new ArrayList<>();
                        grouppedHistory.put(date, dayItems);
                    }
                    dayItems.add(item);
                }
                // With no records the list becomes the settings row plus an empty-state row.
                if (history.size() == 0) {
                    items.add(ITEM_EMPTY);
                }
                // The data is stored even when the fragment is not resumed, but the adapter is
                // told about it only when it is resumed.
                if (!isResumed()) return;
                historyAdapter.notifyDataSetChanged();
            }
        }

        @Override
        public void onLoaderReset(Loader loader) {

        }
    };

    /**
     * Resets all three collections together and leaves only the settings row, so items and
     * grouppedHistory stay in step.
     */
    void clearHistoryData() {
        history.clear();
        grouppedHistory.clear();
        items.clear();
        items.add(ITEM_SETTINGS);
    }

    final RecyclerView.Adapter<RecyclerView.ViewHolder> historyAdapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Day rows rebuild their visit views on every bind: the container is emptied and one
            // view is inflated per record, each with its own duration, and the row also gets a day
            // total.
            if (holder instanceof HistoryDayHolder) {
                HistoryDayHolder historyHolder = (HistoryDayHolder) holder;
                String date = items.get(position);
                ArrayList<HistoryRecord> dayItems = grouppedHistory.get(date);

                historyHolder.date.setText(date);

                long totalTime = 0;
                if (dayItems != null && dayItems.size() > 0) {
                    historyHolder.visits.setVisibility(View.VISIBLE);
                    historyHolder.visits.removeAllViews();
                    for (HistoryRecord item: dayItems) {
                        // Duration in whole minutes, truncated and then raised to at least 1; a
                        // 30-second visit counts as 1 minute and a visit of 2 min 59 s counts as
                        // 2.
                        long length = (item.end - item.start) / 1000 / 60;
                        if (length < 1) length = 1;
                        // The day total sums the per-visit minutes after that rounding and before
                        // each visit's hours split.
                        totalTime += length;
                        long hours = 0;
                        // This splits minutes into hours and remainder. For example, 95 becomes
                        // hours = 1 and length = 35, shown with the hours string; 35 alone uses
                        // the minutes string.
                        if (length / 60 > 0) {
                            hours = length / 60;
                            length = length % 60;
                        }
                        HistoryVisitHolder visitHolder = new HistoryVisitHolder(inflater.inflate(R.layout.item_history_visit, historyHolder.visits, false));
                        visitHolder.time.setText(FORMAT_TIME.format(new Date(item.start)));
                        if (hours > 0) {
                            visitHolder.length.setText(getString(R.string.user_history_time_h, hours, length));
                        } else {
                            visitHolder.length.setText(getString(R.string.user_history_time_m, length));
                        }
                        visitHolder.platform.setVisibility(View.VISIBLE);
                        visitHolder.platform.setOnClickListener(new OnPlatformClickListener(vkUser, item.platform));
                        if (item.platform == Platform.android) visitHolder.platform.setImageResource(R.drawable.ic_android);
                        else if (item.platform == Platform.ipad) visitHolder.platform.setImageResource(R.drawable.ic_ipad);
                        else if (item.platform == Platform.iphone) visitHolder.platform.setImageResource(R.drawable.ic_iphone);
                        else if (item.platform == Platform.web) visitHolder.platform.setImageResource(R.drawable.ic_web);
                        else if (item.platform == Platform.windows) visitHolder.platform.setImageResource(R.drawable.ic_windows);
                        else if (item.platform == Platform.wphone) visitHolder.platform.setImageResource(R.drawable.ic_wphone);
                        else if (item.platform == Platform.mobile) visitHolder.platform.setImageResource(R.drawable.ic_mobile);
                        else visitHolder.platform.setVisibility(View.GONE);
                        historyHolder.visits.addView(visitHolder.itemView);
                    }
                } else {
                    historyHolder.visits.setVisibility(View.GONE);
                }
                // Same hours split as for a single visit: visits of 50 and 30 minutes total 80,
                // shown as 1 hour and 20 minutes with the hours string.
                if (totalTime > 0) {
                    historyHolder.length.setVisibility(View.VISIBLE);
                    long totalHours = 0;
                    if (totalTime / 60 > 0) {
                        totalHours = totalTime / 60;
                        totalTime = totalTime % 60;
                    }
                    if (totalHours > 0) {
                        historyHolder.length.setText(getString(R.string.user_history_time_h, totalHours, totalTime));
                    } else {
                        historyHolder.length.setText(getString(R.string.user_history_time_m, totalTime));
                    }
                } else {
                    historyHolder.length.setVisibility(View.GONE);
                }
            } else if (holder instanceof SettingsHolder) {
                SettingsHolder settingsHolder = (SettingsHolder) holder;
                // Each listener is detached before setChecked, so a rebind is not taken as a user
                // toggle that sends a request; the switches are disabled while a request runs.
                settingsHolder.notifyOnline.setOnCheckedChangeListener(null);
                // Bit 0x1 sets the online switch and bit 0x2 sets the offline switch.
                settingsHolder.notifyOnline.setChecked((vkUser.notifications & 0x1) != 0);
                settingsHolder.notifyOnline.setEnabled(setNotificationStatus == null);
                settingsHolder.notifyOnline.setOnCheckedChangeListener(onNotificationOnlineChanged);
                settingsHolder.notifyOffline.setOnCheckedChangeListener(null);
                settingsHolder.notifyOffline.setChecked((vkUser.notifications & 0x2) != 0);
                settingsHolder.notifyOffline.setEnabled(setNotificationStatus == null);
                settingsHolder.notifyOffline.setOnCheckedChangeListener(onNotificationOfflineChanged);
                settingsHolder.profile.setOnClickListener(new OpenProfileOnClick(vkUser.id));
                settingsHolder.messages.setOnClickListener(new OpenMessagesOnClick(vkUser.id));
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Types 2 and 4 get a plain ViewHolder that onBindViewHolder never fills; any type
            // other than 1 to 4 becomes a day row.
            if (viewType == 1) {
                return new SettingsHolder(inflater.inflate(R.layout.item_history_settings, parent, false));
            } else if (viewType == 2) {
                return new ViewHolder(inflater.inflate(R.layout.item_history_loader, parent, false));
            } else if (viewType == 3) {
                return new AdHolder(parent);
            } else if (viewType == 4) {
                return new ViewHolder(inflater.inflate(R.layout.item_history_empty, parent, false));
            } else {
                return new HistoryDayHolder(inflater.inflate(R.layout.item_history_day, parent, false));
            }
        }

        @Override
        public int getItemViewType(int position) {
            // Marker strings map to types 1 to 4, and every other entry, which is a date key, maps
            // to type 5.
            Object item = items.get(position);
            if (ITEM_SETTINGS.equals(item)) {
                return 1;
            } else if (ITEM_LOADER.equals(item)) {
                return 2;
            } else if (ITEM_AD.equals(item)) {
                return 3;
            } else if (ITEM_EMPTY.equals(item)) {
                return 4;
            } else {
                return 5;
            }
        }
    };

    /**
     * Runs the history request off the main thread and creates and saves a token if none is
     * stored. It returns either the records or the caught Exception as one Object, and
     * onLoadFinished tells the two apart with instanceof.
     */
    static class HistoryLoader extends AsyncTaskLoader<Object> {

        final String userId;

        public HistoryLoader(Context context, String userId) {
            super(context);
            this.userId = userId;
        }

        @Override
        public Object loadInBackground() {
            try {
                String token = Prefs.getToken();
                if (token == null) {
                    token = API.createToken();
                    Prefs.setToken(token);
                }
                return API.getHistory(userId, token);
            } catch (Exception e) {
                return e;
            }
        }

        // Called when there is new data to deliver to the client.  The
        // superclass will deliver it to the registered listener (i.e. the
        // LoaderManager), which will forward the results to the client
        // through a call to onLoadFinished.
        @Override
        public void deliverResult(Object data) {
            if (isReset()) {
                // An async query came in while the loader is reset.  We
                // don't need the result.
                return;
            }

            if (isStarted()) {
                super.deliverResult(data);
            }
        }

        @Override
        protected void onStartLoading() {
            // Each start forces a fresh request, so no earlier result is cached and delivered
            // again.
            forceLoad();
        }
    }

    /**
     * Holder for the loading and empty rows, which show a fixed layout and need no binding.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        public ViewHolder(View itemView) {
            super(itemView);
        }
    }

    static class SettingsHolder extends RecyclerView.ViewHolder {
        final SwitchCompat notifyOnline;
        final SwitchCompat notifyOffline;
        final View profile;
        final View messages;

        public SettingsHolder(View itemView) {
            super(itemView);
            notifyOnline = itemView.findViewById(R.id.notify_online);
            notifyOffline = itemView.findViewById(R.id.notify_offline);
            profile = itemView.findViewById(R.id.profile);
            messages = itemView.findViewById(R.id.messages);
        }
    }

    final CompoundButton.OnCheckedChangeListener onNotificationOnlineChanged = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // A toggle while a request is running sends nothing; the switch is brought back in
            // line when that request's row is rebound.
            if (setNotificationStatus != null) {
                return;
            }
            // The base bits come from Prefs, not from vkUser, and only the online bit is changed.
            int status = Prefs.getNotificationsSettings(vkUser.id);
            if (isChecked) {
                status |= 0x1;
            } else {
                status &= ~0x1;
            }
            setNotificationStatus = new SetNotificationStatus(status);
            setNotificationStatus.execute();
        }
    };

    final CompoundButton.OnCheckedChangeListener onNotificationOfflineChanged = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (setNotificationStatus != null) {
                return;
            }
            // The base bits come from Prefs, and only the offline bit is changed.
            int status = Prefs.getNotificationsSettings(vkUser.id);
            if (isChecked) {
                status |= 0x2;
            } else {
                status &= ~0x2;
            }
            setNotificationStatus = new SetNotificationStatus(status);
            setNotificationStatus.execute();

            // The notice is shown as soon as the request starts, whatever its result.
            if (isChecked) {
                AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity(),
                        androidx.appcompat.R.style.Theme_AppCompat_Light_Dialog);
                builder.setMessage("\u0423\u0432\u0435\u0434\u043e\u043c\u043b\u0435\u043d\u0438\u0435 \u043e \u0432\u044b\u0445\u043e\u0434\u0435 \u0438\u0437 \u0441\u0435\u0442\u0438 \u0431\u0443\u0434\u0435\u0442 \u043f\u0440\u0438\u0445\u043e\u0434\u0438\u0442\u044c \u0441 \u0437\u0430\u0434\u0435\u0440\u0436\u043a\u043e\u0439. \u0412\u041a \u043d\u0435 \u0441\u0440\u0430\u0437\u0443 \u043f\u043e\u043d\u0438\u043c\u0430\u0435\u0442, \u0447\u0442\u043e \u043f\u043e\u043b\u044c\u0437\u043e\u0432\u0430\u0442\u0435\u043b\u044c \u0432\u044b\u0448\u0435\u043b.");
                builder.setNegativeButton("\u041e\u041a", null);
                builder.show();
            }
        }
    };

    static class HistoryDayHolder extends RecyclerView.ViewHolder {
        final TextView date;
        final TextView length;
        final ViewGroup visits;

        public HistoryDayHolder(View itemView) {
            super(itemView);
            date = itemView.findViewById(R.id.date);
            length = itemView.findViewById(R.id.length);
            visits = itemView.findViewById(R.id.visits);
        }
    }

    /**
     * Not a RecyclerView holder: it only wraps one inflated visit view, which is added by hand to
     * a day row's container.
     */
    static class HistoryVisitHolder {
        final View itemView;
        final TextView time;
        final TextView length;
        final ImageView platform;

        public HistoryVisitHolder(View itemView) {
            this.itemView = itemView;
            time = itemView.findViewById(R.id.time);
            length = itemView.findViewById(R.id.length);
            platform = itemView.findViewById(R.id.platform);
        }
    }

    class OnPlatformClickListener implements View.OnClickListener {

        final VKUser user;
        /**
         * Null when the click comes from the header, which reflects the user's current state;
         * otherwise the platform of one past visit.
         */
        final Platform historyPlatform;

        public OnPlatformClickListener(VKUser user, Platform historyPlatform) {
            this.user = user;
            this.historyPlatform = historyPlatform;
        }

        @Override
        public void onClick(View v) {
            // The created fragment is shown through the manager that holds this fragment.
            PlatformInfoFragment.Companion.create(user, historyPlatform).show(getParentFragmentManager(), null);
        }
    }

    class OpenProfileOnClick implements View.OnClickListener {

        final String id;

        OpenProfileOnClick(String id) {
            this.id = id;
        }

        @Override
        public void onClick(View v) {
            // Builds a web address from the user id and hands it to any app that handles
            // ACTION_VIEW; when none does, startActivity throws and a toast is shown instead.
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://vk.com/id" + id)));
            } catch (Exception e) {
                ToastUtils.showSimpleToast(getContext(), R.string.error_no_browser, Toast.LENGTH_LONG);
            }
        }
    }

    class OpenMessagesOnClick implements View.OnClickListener {

        final String id;

        OpenMessagesOnClick(String id) {
            this.id = id;
        }

        @Override
        public void onClick(View v) {
            // Works like the profile link, but opens the conversation page for this id.
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://vk.com/im?sel=" + id)));
            } catch (Exception e) {
                ToastUtils.showSimpleToast(getContext(), R.string.error_no_browser, Toast.LENGTH_LONG);
            }
        }
    }
}
