package com.vc.ble.csc;

import java.util.UUID;

import com.vc.ble.profile.BleProfileServiceReadyActivity;

/**
 * The settings screen of a CSC sensor: its scanner looks for the CSC service.
 */
public abstract class CSCActivity extends BleProfileServiceReadyActivity<CSCService.CSCBinder> {

	@Override
	protected UUID getFilterUUID() {
		return CSCService.CSC_SERVICE;
	}

	@Override
	protected void onServiceUnbinded() {
	}

	@Override
	public void onServicesDiscovered(boolean optionalServicesFound) {
		resetGui();
	}
}
