/*
 * Turns on the options menu when the screen is created and sets the activity title from getTitle()
 * each time the screen resumes. Subclasses supply the title and may override onClick, which does
 * nothing here. Each navigate overload hands a nav-graph action and optional arguments to this
 * fragment's NavController.
 */
package com.zalteria.app.fragments;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.navigation.NavOptions;
import androidx.navigation.fragment.NavHostFragment;

/**
 * A screen of MainActivity's nav host: it names its action bar title and moves by the nav graph's
 * actions.
 */
public abstract class BaseFragment extends Fragment implements View.OnClickListener {

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        requireActivity().setTitle(getTitle());
    }

    public abstract String getTitle();

    /**
     * Defaults to the class's simple name; a subclass MainFragment, for example, reports
     * "MainFragment".
     */
    public String getAnalyticsTitle() {
        return getClass().getSimpleName();
    }

    @Override
    public void onClick(View v) {
    }

    public void navigate(int action) {
        navigate(action, null);
    }

    public void navigate(int action, Bundle args) {
        NavHostFragment.findNavController(this).navigate(action, args);
    }

    public void navigate(int action, Bundle args, int popUpTo, boolean inclusive) {
        // Pops the back stack back to the popUpTo destination before navigating; with inclusive
        // set to true, that destination is removed as well.
        NavOptions options = new NavOptions.Builder().setPopUpTo(popUpTo, inclusive).build();
        NavHostFragment.findNavController(this).navigate(action, args, options);
    }
}
