/*
 * Stand-in for the billing service's launch-count trial, which no registry serves. It counts
 * launches in a record store of its own and always answers unpaid: once FREE_LAUNCHES launches are
 * used up, the trial is over and a plain notice replaces the game on the display.
 */
package com.fourthpass.billing.midp;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class TrialOnLaunches {

	static final int FREE_LAUNCHES = 10;
	private static boolean checked;

	/**
	 * Counts this launch; true when the trial is over.
	 */
	public static boolean expirationOnLaunches(MIDlet midlet) {
		int launches = FREE_LAUNCHES + 1;
		try {
			RecordStore store = RecordStore.openRecordStore("trial", true);
			byte[] count = new byte[]{0};
			if (store.getNumRecords() == 0) {
				store.addRecord(count, 0, 1);
			} else {
				count = store.getRecord(1);
			}
			launches = (count[0] & 0xFF) + 1;
			if (launches <= FREE_LAUNCHES + 1) {
				count[0] = (byte) launches;
				store.setRecord(1, count, 0, 1);
			}
			store.closeRecordStore();
		} catch (Exception e) {
			// A store that cannot be read counts as a used-up trial.
		}
		if (launches > FREE_LAUNCHES) {
			Form notice = new Form("Trial");
			notice.append("The trial is over: " + FREE_LAUNCHES + " launches were used.");
			Display.getDisplay(midlet).setCurrent(notice);
			return true;
		}
		return false;
	}

	public static void setIsCheckedExpiration() {
		checked = true;
	}
}
