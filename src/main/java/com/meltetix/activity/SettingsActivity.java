/*
 * Settings screen that overrides completeSetup with an empty body.
 */
package com.meltetix.activity;

public class SettingsActivity extends SettingsActivityParent {

    @Override
    protected void completeSetup() {

    }
}
