/*
 * Turns the keyboard's done action on a text field into one call of the given ActivityFunction,
 * and leaves every other editor action to the field.
 */
package autolaunch;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import de.blinkt.openvpn.activities.AutoLaunchActivity;

/**
 * The done key of a timer field runs its save function.
 */
public final class EditorDoneListener implements TextView.OnEditorActionListener {
    private final ActivityFunction action;
    private final AutoLaunchActivity activity;

    public EditorDoneListener(ActivityFunction action, AutoLaunchActivity activity) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        // Returning true consumes the done action. Returning false for any other action id lets
        // the field apply its default handling.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            action.invoke();
            return true;
        }
        return false;
    }
}
