package com.solrano.base.ui.window;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.talnotor.soft.R;

/**
 * Dialog built on dialog_simple: a title, a content text, a content area (main) that the setters
 * fill with edits, a check box, a list or any view, and OK / Cancel buttons. The setters return
 * the dialog so calls can be chained.
 */
public class SimpleDialog extends Dialog {

	/**
	 * isOk is true for the OK button. Returning false keeps the dialog open.
	 */
	public interface DialogClickListener {
		public boolean OnButtonClick(boolean isOk);
	}

	public EditText mEdit;
	public EditText mEdit2;
	public CheckBox mCheck;
	private TextView mTitle;
	private TextView mContent;
	private ViewGroup mMain;
	private View mBottom;
	private View mOk;
	private View mCancel;
	private DialogClickListener mListener;

	public SimpleDialog(Context context) {
		super(context, R.style.dialogStyle);
		setContentView(R.layout.dialog_simple);
		mTitle = (TextView) findViewById(R.id.dialog_title);
		mContent = (TextView) findViewById(R.id.dialog_content);
		mMain = (ViewGroup) findViewById(R.id.main);
		mBottom = findViewById(R.id.dialog_bottom);
		mOk = findViewById(R.id.dialog_ok);
		mCancel = findViewById(R.id.dialog_cancel);
		mTitle.setVisibility(View.GONE);
		mContent.setVisibility(View.GONE);
		mOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mListener == null || mListener.OnButtonClick(true)) {
					dismiss();
				}
			}
		});
		mCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mListener == null || mListener.OnButtonClick(false)) {
					dismiss();
				}
			}
		});
	}

	public SimpleDialog setTitle(String title) {
		mTitle.setText(title);
		mTitle.setVisibility(View.VISIBLE);
		return this;
	}

	/**
	 * The callers pass -1 as textColor: the layout's colour stays. An icon of -1 keeps the layout's
	 * icon, 0 removes it.
	 */
	public SimpleDialog setTitle(String title, int textColor, int iconRes) {
		setTitle(title);
		if (iconRes != -1) {
			mTitle.setCompoundDrawablesWithIntrinsicBounds(iconRes, 0, 0, 0);
		}
		return this;
	}

	public SimpleDialog setContentText(String text) {
		mContent.setText(text);
		mContent.setVisibility(View.VISIBLE);
		return this;
	}

	public SimpleDialog setEdit(String label, String text) {
		mEdit = addEditText(label, text);
		return this;
	}

	public SimpleDialog addEdit(String label, String text) {
		mEdit2 = addEditText(label, text);
		return this;
	}

	/**
	 * A null label adds no label above the edit.
	 */
	EditText addEditText(String label, String text) {
		if (label != null) {
			TextView tv = new TextView(getContext(), null, R.attr.textAppearanceSecondary);
			tv.setText(label);
			mMain.addView(tv);
		}
		EditText edit = new EditText(getContext());
		edit.setText(text);
		mMain.addView(edit, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		return edit;
	}

	public SimpleDialog setCheck(boolean checked, String text) {
		mCheck = new CheckBox(getContext(), null, R.attr.checkboxStyle);
		mCheck.setChecked(checked);
		mCheck.setText(text);
		mMain.addView(mCheck);
		return this;
	}

	public SimpleDialog addContentView(View view) {
		mMain.addView(view);
		return this;
	}

	public SimpleDialog setTABState(boolean showOk, boolean showCancel) {
		mOk.setVisibility(showOk ? View.VISIBLE : View.GONE);
		mCancel.setVisibility(showCancel ? View.VISIBLE : View.GONE);
		mBottom.setVisibility((showOk || showCancel) ? View.VISIBLE : View.GONE);
		return this;
	}

	/**
	 * true leaves only the Cancel button.
	 */
	public SimpleDialog setSingleCancel(boolean single) {
		return setTABState(!single, true);
	}

	public SimpleDialog setItems(String[] items, AdapterView.OnItemClickListener listener) {
		addList(items, listener, android.R.layout.simple_list_item_1);
		return this;
	}

	/**
	 * The item at checkedIndex shows as picked.
	 */
	public SimpleDialog setItems(String[] items, AdapterView.OnItemClickListener listener,
			int checkedIndex) {
		ListView lv = addList(items, listener, android.R.layout.simple_list_item_single_choice);
		lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		lv.setItemChecked(checkedIndex, true);
		return this;
	}

	/**
	 * A pick runs the listener and closes the dialog.
	 */
	ListView addList(String[] items, final AdapterView.OnItemClickListener listener, int itemLayout) {
		ListView lv = new ListView(getContext());
		lv.setAdapter(new ArrayAdapter<String>(getContext(), itemLayout, items));
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				listener.onItemClick(parent, view, position, id);
				dismiss();
			}
		});
		mMain.addView(lv, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		return lv;
	}

	public SimpleDialog setDialogOnClickListener(DialogClickListener listener) {
		mListener = listener;
		return this;
	}
}
