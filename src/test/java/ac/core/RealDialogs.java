package ac.core;

import java.util.HashMap;
import java.util.Map;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Managed dialogs as the platform shows them: a dialog is created once and built (onCreate)
 * before onPrepareDialog, which runs before every show. Robolectric's own shadow prepares a new
 * dialog before building it, and never again.
 */
@Implements(Activity.class)
public class RealDialogs extends ShadowActivity {

	@RealObject
	private Activity activity;
	private final Map<Integer, Dialog> dialogs = new HashMap<Integer, Dialog>();

	@Implementation
	protected boolean showDialog(int id, Bundle args) {
		Dialog d = dialogs.get(id);
		if (d == null) {
			d = ReflectionHelpers.callInstanceMethod(activity, "onCreateDialog", ClassParameter.from(int.class, id), ClassParameter.from(Bundle.class, args));
			if (d == null) {
				return false;
			}
			ReflectionHelpers.callInstanceMethod(d, "dispatchOnCreate", ClassParameter.from(Bundle.class, null));
			dialogs.put(id, d);
		}
		ReflectionHelpers.callInstanceMethod(activity, "onPrepareDialog", ClassParameter.from(int.class, id), ClassParameter.from(Dialog.class, d),
				ClassParameter.from(Bundle.class, args));
		d.show();
		return true;
	}

	@Implementation
	protected void dismissDialog(int id) {
		Dialog d = dialogs.get(id);
		if (d == null) {
			throw new IllegalArgumentException("no dialog " + id);
		}
		d.dismiss();
	}

	@Implementation
	protected void removeDialog(int id) {
		Dialog d = dialogs.remove(id);
		if (d != null) {
			d.dismiss();
		}
	}
}
