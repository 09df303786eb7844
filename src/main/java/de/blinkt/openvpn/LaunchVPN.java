/*
 * Runs one launch of a stored profile as a chain of steps. onCreate loads the profile by UUID.
 * askCredentialsOrPermission shows the credential dialog while a needed field is empty, and
 * otherwise asks Android for VPN permission. onActivityResult then hands the profile to
 * VpnLauncherUtil.startVpn. The dialog's OK button saves the values and re-enters
 * askCredentialsOrPermission, so the check runs again. Every path ends with finish, and cancel or
 * refusal first reports LEVEL_NOTCONNECTED.
 */
package de.blinkt.openvpn;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.VpnService;
import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;

import core.VpnLauncherUtil;
import core.VpnStatusHub;
import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.ProfileManager;

/**
 * Starts the stored profile whose UUID is in EXTRA_KEY (action MAIN): asks for missing
 * credentials, then for the VPN permission, then starts OpenVPNService with the profile.
 */
public class LaunchVPN extends Activity {
    public static final String EXTRA_KEY = "de.blinkt.openvpn.shortcutProfileUUID";
    public static final String EXTRA_START_REASON = "EXTRA_START_REASON";
    /**
     * Request code of the permission activity; onActivityResult ignores other codes, and
     * askCredentialsOrPermission passes this code itself when permission is already held.
     */
    private static final int START_VPN_PROFILE = 70;

    /**
     * Set in onCreate before any other step runs; the dialog fills in credentials and
     * onActivityResult passes it on.
     */
    private VpnProfile profile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // Any other action ends the activity without reporting a state.
        if (!Intent.ACTION_MAIN.equals(intent.getAction())) {
            finish();
            return;
        }
        String uuid = intent.getStringExtra(EXTRA_KEY);
        profile = ProfileManager.getProfile(this, uuid);
        if (profile == null) {
            VpnStatusHub.logInfo("ERROR: no stored profile " + uuid);
            finish();
            return;
        }
        askCredentialsOrPermission();
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    private void askCredentialsOrPermission() {
        // A field counts as missing when it is null or empty, so a saved empty password makes the
        // dialog ask again.
        boolean needUser = profile.needsUserPassword() && (isEmpty(profile.username) || isEmpty(profile.password));
        boolean needKey = profile.requiresKeyPassword() && isEmpty(profile.keyPassword);
        if (needUser || needKey) {
            askCredentials(needUser, needKey);
            return;
        }
        // prepare returns null when this app already holds VPN permission; the result path is then
        // called directly with RESULT_OK, as if the system dialog had been accepted.
        Intent prepare = VpnService.prepare(this);
        if (prepare == null) {
            onActivityResult(START_VPN_PROFILE, RESULT_OK, null);
            return;
        }
        try {
            startActivityForResult(prepare, START_VPN_PROFILE);
        } catch (ActivityNotFoundException e) {
            VpnStatusHub.logException(e);
            permissionRefused();
        }
    }

    private EditText field(LinearLayout form, int hint, boolean secret, String value) {
        EditText edit = new EditText(this);
        edit.setHint(hint);
        edit.setText(value);
        // The password variation masks the typed text; without it the field is plain text.
        edit.setInputType(InputType.TYPE_CLASS_TEXT | (secret ? InputType.TYPE_TEXT_VARIATION_PASSWORD : 0));
        form.addView(edit);
        return edit;
    }

    private void askCredentials(boolean needUser, boolean needKey) {
        VpnStatusHub.updateStateString("USER_VPN_PASSWORD", "", R.string.state_user_input,
                ConnectionStatus.LEVEL_WAITING_FOR_USER_INPUT);
        LinearLayout form = new LinearLayout(this);
        form.setOrientation(LinearLayout.VERTICAL);
        EditText user = needUser ? field(form, R.string.credentials_username, false, profile.username) : null;
        EditText pass = needUser ? field(form, R.string.credentials_password, true, profile.password) : null;
        EditText key = needKey ? field(form, R.string.credentials_key_password, true, profile.keyPassword) : null;
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.credentials_title, profile.name))
                .setView(form)
                .setPositiveButton(android.R.string.ok, (d, w) -> {
                    // user and pass are always created together, so checking user alone is enough
                    // before reading pass.
                    if (user != null) {
                        profile.username = user.getText().toString();
                        profile.password = pass.getText().toString();
                    }
                    if (key != null) profile.keyPassword = key.getText().toString();
                    // Saving writes the entered values to the profile's file, so the next launch
                    // of this profile finds them filled in and skips the dialog.
                    ProfileManager.saveProfile(this, profile);
                    // Re-checks from the start: if a field was left empty, the dialog opens again.
                    askCredentialsOrPermission();
                })
                .setNegativeButton(android.R.string.cancel, (d, w) -> d.cancel())
                .setOnCancelListener(d -> {
                    VpnStatusHub.updateStateString("USER_INPUT_CANCELLED", "", R.string.state_noprocess,
                            ConnectionStatus.LEVEL_NOTCONNECTED);
                    finish();
                })
                .show();
    }

    private void permissionRefused() {
        VpnStatusHub.updateStateString("USER_VPN_PERMISSION_CANCELLED", "", R.string.state_permission_cancelled,
                ConnectionStatus.LEVEL_NOTCONNECTED);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != START_VPN_PROFILE) return;
        if (resultCode != RESULT_OK) {
            permissionRefused();
            return;
        }
        // The start reason is optional; without one the tunnel is started with the reason
        // "LaunchVPN".
        String reason = getIntent().getStringExtra(EXTRA_START_REASON);
        VpnLauncherUtil.startVpn(profile, getBaseContext(), reason != null ? reason : "LaunchVPN", true);
        finish();
    }
}
