/*
 * A popup menu of text rows. addActionItem adds a TextView for each ActionItem to a LinearLayout
 * held in a PopupWindow, and a click on a row dismisses the popup before it passes the row's index
 * to the listener.
 */
package info.ixtetia.carprc;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

public class QuickAction {

	public interface OnActionItemClickListener {
		void onItemClick(QuickAction source, int pos, int actionId);
	}

	private LinearLayout layout;
	private PopupWindow window;
	private OnActionItemClickListener listener;

	// orientation is a LinearLayout orientation (1 - vertical).
	public QuickAction(Context context, int orientation) {
		layout = new LinearLayout(context);
		layout.setOrientation(orientation);
		// The final true makes the window focusable, so the back key dismisses it.
		window = new PopupWindow(layout, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);
	}

	public void addActionItem(ActionItem action) {
		// The index is the child count before the row is added, so the first item is 0. The same
		// value is passed as both pos and actionId.
		final int pos = layout.getChildCount();
		TextView tv = new TextView(layout.getContext());
		tv.setText(action.getTitle());
		tv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				window.dismiss();
				if (listener != null) {
					listener.onItemClick(QuickAction.this, pos, pos);
				}
			}
		});
		layout.addView(tv);
	}

	public void setOnActionItemClickListener(OnActionItemClickListener listener) {
		this.listener = listener;
	}

	public void show(View anchor) {
		window.showAsDropDown(anchor);
	}
}
