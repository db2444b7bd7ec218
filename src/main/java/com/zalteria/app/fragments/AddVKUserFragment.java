/*
 * Screen where the user types an id or name to add. The add button, or the keyboard action on a
 * non-empty field, starts one AddByIdTask with the text. Its callback sends a single result back
 * to the main list and a list of matches to the search results screen. The task reference is
 * cleared when progress hides and the task is cancelled on pause, so at most one runs while the
 * screen is visible.
 */
package com.zalteria.app.fragments;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.onlinenotifier.R;
import com.zalteria.app.activities.MainActivity;
import com.zalteria.app.classes.VKUser;

import java.util.ArrayList;

public class AddVKUserFragment extends BaseFragment implements TextView.OnEditorActionListener {

    EditText id;
    View btnAdd;
    AddByIdTask addByIdTask;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_adduser, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {

        id = view.findViewById(R.id.id);
        id.setOnEditorActionListener(this);

        btnAdd = view.findViewById(R.id.btn_add);
        btnAdd.setOnClickListener(this);

        view.findViewById(R.id.btn_search).setOnClickListener(this);

    }

    @Override
    public String getTitle() {
        return getString(R.string.enter_id_or_name_screen_title);
    }

    @Override
    public String getAnalyticsTitle() {
        return "Add";
    }

    @Override
    public void onResume() {
        // Opens the keyboard on the field each time the screen resumes; onPause hides it again.
        super.onResume();
        ((MainActivity) getActivity()).showKeyboard(id);
    }

    @Override
    public void onPause() {
        ((MainActivity) getActivity()).hideKeyboard();
        // Cancels a running search when the screen is left and drops the reference, so a new one
        // can start on return.
        if(addByIdTask != null){
            addByIdTask.cancel();
            addByIdTask = null;
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if(v.getId() == R.id.btn_add){
            ((MainActivity) getActivity()).hideKeyboard();
            String q = id.getText().toString();
            if(q.length() == 0) {
                Toast.makeText(getActivity(), getString(R.string.enter_id_or_name_error_no_input), Toast.LENGTH_SHORT).show();
            }else{
                // Taps while a task is running are ignored; the reference goes back to null in
                // onHideProgress.
                if(addByIdTask == null){
                    addByIdTask = new AddByIdTask(taskCallback, q);
                    addByIdTask.execute();
                }
            }
        }else if(v.getId() == R.id.btn_search){
            ((MainActivity) getActivity()).hideKeyboard();
            navigate(R.id.action_addVKUserFragment_to_searchFragment);
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Non-empty input reuses the add button's click path; returning false leaves the editor
        // action unconsumed.
        if(v.getId() == R.id.id && v.length() > 0){
            btnAdd.performClick();
        }
        return false;
    }

    AddByIdTaskCallback taskCallback = new AddByIdTaskCallback(this) {

        @Override
        public void onHideProgress() {
            super.onHideProgress();
            // Clearing the reference here is what lets the next tap start a new task.
            addByIdTask = null;
        }

        @Override
        public void onSuccessSingle() {
            navigate(R.id.action_addVKUserFragment_to_mainFragment, null, R.id.mainFragment, true);
        }

        @Override
        public void onSuccessList(ArrayList<VKUser> users, String q) {
            Bundle args = new Bundle();
            // The matches and the original query are handed over in the navigation arguments.
            args.putParcelableArrayList(SearchResultFragment.EXTRA_USERS, users);
            args.putString(SearchResultFragment.EXTRA_QUERY, q);
            args.putBoolean(SearchResultFragment.EXTRA_FOOTER, true);
            navigate(R.id.action_addVKUserFragment_to_searchResultFragment, args);
        }

    };

}
