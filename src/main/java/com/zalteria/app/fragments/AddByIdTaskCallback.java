/*
 * Shared base for AddByIdTask callbacks. It shows one modal search progress dialog while the task
 * runs, and a short toast for an empty result or any error; subclasses supply the success
 * handling.
 */
package com.zalteria.app.fragments;

import android.app.ProgressDialog;
import android.widget.Toast;

import com.onlinenotifier.R;
import com.zalteria.app.utils.ToastUtils;

public abstract class AddByIdTaskCallback implements AddByIdTask.Callback {

    BaseFragment fragment;
    ProgressDialog dialog;

    public AddByIdTaskCallback(BaseFragment fragment) {
        this.fragment = fragment;
    }

    private void showProgressDialog(){
        // Dismisses any dialog still showing first, so repeated onShowProgress calls never stack
        // dialogs.
        hideProgressDialog();
        dialog = ProgressDialog.show(fragment.getActivity(), fragment.getString(R.string.message_search_title), fragment.getString(R.string.message_search_message));
    }

    private void hideProgressDialog(){
        if(dialog != null && dialog.isShowing()){
            dialog.dismiss();
            dialog = null;
        }
    }

    @Override
    public void onShowProgress() {
        showProgressDialog();
    }

    @Override
    public void onHideProgress() {
        hideProgressDialog();
    }

    @Override
    public void onSuccessEmpty() {
        ToastUtils.showSimpleToast(fragment.getContext(), R.string.enter_id_or_name_no_results, Toast.LENGTH_SHORT);
    }

    @Override
    public void onError(Exception e) {
        // Every error, whatever the exception, shows the no-internet message.
        ToastUtils.showSimpleToast(fragment.getContext(), R.string.messages_no_internet, Toast.LENGTH_SHORT);
    }

}
