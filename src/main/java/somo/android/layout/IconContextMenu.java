/*
 * Builds an AlertDialog list from three parallel lists filled by addItem, so a row's position
 * indexes its text, icon and action tag alike. A tapped row gives its action tag to the listener,
 * or does nothing if none is set.
 */
package somo.android.layout;

import java.util.ArrayList;
import java.util.List;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

/**
 * A context menu dialog of rows with an icon and a text; a tapped row hands its action to the
 * listener.
 */
public class IconContextMenu {

	public interface IconContextMenuOnClickListener {
		void onClick(int menuId);
	}

	private final Activity parent;
	private final List<CharSequence> texts = new ArrayList<CharSequence>();
	private final List<Drawable> icons = new ArrayList<Drawable>();
	private final List<Integer> actions = new ArrayList<Integer>();
	private IconContextMenuOnClickListener listener;

	public IconContextMenu(Activity parent, int id) {
		this.parent = parent;
	}

	public void addItem(Resources res, int textResourceId, int imageResourceId, int actionTag) {
		texts.add(res.getText(textResourceId));
		icons.add(res.getDrawable(imageResourceId, null));
		actions.add(actionTag);
	}

	public void setOnClickListener(IconContextMenuOnClickListener listener) {
		this.listener = listener;
	}

	public AlertDialog createMenu(CharSequence title) {
		// The adapter shows texts as row text; getView adds the icon of the same position.
		ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(parent, android.R.layout.select_dialog_item, android.R.id.text1, texts) {
			@Override
			public View getView(int position, View convertView, ViewGroup group) {
				TextView v = (TextView) super.getView(position, convertView, group);
				Drawable icon = icons.get(position);
				// setCompoundDrawables draws with the drawable's own bounds, so they are set here
				// to 48 by 48 pixels; without bounds the icon would not show.
				icon.setBounds(0, 0, 48, 48);
				v.setCompoundDrawables(icon, null, null, null);
				v.setCompoundDrawablePadding(12);
				return v;
			}
		};
		return new AlertDialog.Builder(parent).setTitle(title).setAdapter(adapter, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (listener != null) {
					listener.onClick(actions.get(which));
				}
			}
		}).create();
	}
}
