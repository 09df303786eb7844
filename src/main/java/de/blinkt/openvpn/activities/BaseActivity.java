/*
 * Gives every screen the same toast helpers and a view toggle. showMessage, showTip and showToast
 * all show a short toast through showMessage(Context, String), while showNotice shows a long one.
 */
package de.blinkt.openvpn.activities;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

/**
 * Common base of the app's screens: short messages to the user and the show/hide animation of a view.
 */
public class BaseActivity extends FragmentActivity {

    public void showMessage(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public void showMessage(String message) {
        showMessage(this, message);
    }

    public void showTip(String message) {
        showMessage(this, message);
    }

    public void showNotice(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    public void showToast(String message) {
        showMessage(this, message);
    }

    /** Shows (or hides) the view with the given id, playing the animation when it is shown. */
    public void playViewAnimation(Activity activity, int viewId, int animId, boolean show) {
        View view = activity.findViewById(viewId);
        // A missing view id is ignored rather than failing.
        if (view == null) {
            return;
        }
        // INVISIBLE keeps the view's layout space, so hiding does not shift the views around it;
        // no animation plays on hide.
        view.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
        if (show) {
            view.startAnimation(AnimationUtils.loadAnimation(activity, animId));
        }
    }
}
