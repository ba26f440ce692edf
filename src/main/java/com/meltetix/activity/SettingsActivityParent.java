/*
 * Backs a settings screen whose only handled setting is a usage-sharing switch. On create it
 * resolves the current user's id, reads the stored flag off the main thread, shows it on the
 * switch, and only then starts listening for taps. Each tap flips the in-memory flag, redraws the
 * switch, stores the new value in the background and sends an analytics event for the chosen side.
 * Subclasses finish their own setup through completeSetup, which runs right after the load task is
 * started and may run before the stored flag arrives.
 */
package com.meltetix.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;

import com.meltetix.GSApplication;
import com.meltetix.R;
import com.meltetix.data.dao.SettingsDao;
import com.meltetix.utils.FlurryHelper;
import com.meltetix.view.SwitchView;

public abstract class SettingsActivityParent extends ActivityParent implements View.OnClickListener {
    protected long userId;
    /**
     * Found in the shared activity_settings layout, so every subclass screen must contain a view
     * with this id.
     */
    SwitchView usageSwitch;
    /**
     * In-memory copy of the stored flag; onClick flips it, so it must be loaded before taps are
     * accepted.
     */
    protected boolean shareUsage;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        if (GSApplication.getCurrentUser() != null && GSApplication.getCurrentUser().getUserId() != null) {
            userId = GSApplication.getCurrentUser().getUserId();
        } else {
            // Without a current user or user id, -1 is used as the id for both reading and saving
            // the flag.
            userId = -1L;
        }
        usageSwitch = (SwitchView) findViewById(R.id.usage_sharing_switch);

        new AsyncTask<Void, Void, Boolean[]>() {
            @Override
            protected Boolean[] doInBackground(Void... voids) {
                Boolean[] result = new Boolean[2];
                SettingsDao dao = new SettingsDao(SettingsActivityParent.this);
                result[0] = dao.getAllowUsageSharing(userId);
                return result;
            }

            @Override
            protected void onPostExecute(Boolean[] result) {
                // The value is unboxed here, so the DAO must return a non-null Boolean.
                shareUsage = result[0];
                // The no-animate setter shows the stored state without animating a change the user
                // did not make.
                usageSwitch.setSelectedNoAnimate(shareUsage);
                // Taps count only from here, so each one toggles the stored value.
                usageSwitch.setOnClickListener(SettingsActivityParent.this);
            }
        }.execute();
        // Runs right after execute, before onPostExecute, so subclasses cannot count on shareUsage
        // holding the stored value yet.
        completeSetup();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_settings, menu);
        return true;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.usage_sharing_switch:
                shareUsage = !shareUsage;
                // The animated setter is used here because this change comes from the user's tap.
                usageSwitch.setSelected(shareUsage);
                saveShareUsage(shareUsage);

                if (shareUsage) {
                    FlurryHelper.sendFlurryEvent(this, "SettingsSendData");
                } else {
                    FlurryHelper.sendFlurryEvent(this, "SettingsDontSendData");
                }
                break;
        }
    }

    private void saveShareUsage(boolean allowUsage) {
        // The default serial executor runs the saves one at a time in the order of the taps, so
        // the last tap's value is the one stored.
        new AsyncTask<Boolean, Void, Void>() {
            @Override
            protected Void doInBackground(Boolean... params) {
                boolean allow = params[0];
                SettingsDao dao = new SettingsDao(SettingsActivityParent.this);
                dao.setAllowUsageSharing(userId, allow);
                // Runs after the DAO write on the background thread, so the app-wide flag and the
                // stored value are set together.
                GSApplication.setUsageSharingAllowed(allow);
                return null;
            }
        }.execute(allowUsage);
    }

    /**
     * Hook each subclass must supply; onCreate calls it once after the layout is set and the load
     * task is started.
     */
    protected abstract void completeSetup();

}
