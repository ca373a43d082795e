/*
 * Declares only the callback interface through which the favourites page asks its host screen for
 * toasts, a progress indicator and inflated views.
 */
package com.velreto.view.fragment;

import android.support.v4.app.Fragment;
import android.view.View;

/**
 * The user's favourite threads, a page of the user's forum screen.
 */
public class UserFavoriteFragment extends Fragment {

    /** What the fragment asks of the screen that holds it. */
    public interface FavoriteCallBack {
        void showToast(String msg);

        void showProgress();

        void dismissProgress();

        View inflateView(int id);
    }
}
