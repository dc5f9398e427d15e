/*
 * Stand-in for the emojicon library (EmojiconGridView): the grid of emojis inside
 * EmojiconsPopup; a tap on one hands it to the popup's OnEmojiconClickedListener.
 */
package github.ankushsachdeva.emojicon;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import github.ankushsachdeva.emojicon.emoji.Emojicon;

public class EmojiconGridView {

	public interface OnEmojiconClickedListener {
		void onEmojiconClicked(Emojicon emojicon);
	}

	/** The faces of Unicode's "Emoticons" block, U+1F600 to U+1F64F. */
	static final Emojicon[] PEOPLE = new Emojicon[0x50];

	static {
		// Only these 80 faces are offered, in one grid; the emojicon library's popup instead pages
		// through several emoji categories plus recently used ones, which a tap here doesn't
		// record.
		for (int i = 0; i < PEOPLE.length; i++) {
			PEOPLE[i] = Emojicon.fromCodePoint(0x1F600 + i);
		}
	}

	final GridView rootView;

	EmojiconGridView(Context context, final EmojiconsPopup popup) {
		rootView = new GridView(context);
		rootView.setNumColumns(GridView.AUTO_FIT);
		rootView.setColumnWidth((int) (40 * context.getResources().getDisplayMetrics().density));
		rootView.setAdapter(new BaseAdapter() {
			@Override
			public int getCount() {
				return PEOPLE.length;
			}

			@Override
			public Object getItem(int position) {
				return PEOPLE[position];
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				TextView cell = convertView instanceof TextView ? (TextView) convertView : new TextView(parent.getContext());
				cell.setGravity(Gravity.CENTER);
				cell.setTextSize(24);
				cell.setText(PEOPLE[position].getEmoji());
				return cell;
			}
		});
		rootView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (popup.onEmojiconClickedListener != null) {
					popup.onEmojiconClickedListener.onEmojiconClicked(PEOPLE[position]);
				}
			}
		});
	}
}
