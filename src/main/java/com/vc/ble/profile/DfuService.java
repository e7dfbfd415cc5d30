/*
 * Hooks the library's firmware-update service into the app, with no notification target activity.
 */
package com.vc.ble.profile;

import android.app.Activity;

import no.nordicsemi.android.dfu.DfuBaseService;

public class DfuService extends DfuBaseService {
    @Override
    protected Class<? extends Activity> getNotificationTarget() {
        return null;
    }
}
