/*
 * Wraps one editable idea row: init inflates a layout holding a text label and a delete button,
 * and callers read or set the label and toggle the button. The word and idea id are plain fields
 * kept apart from the label's text, so HorizontalIdea uses getIdeaID and getWord for its server
 * and cache calls rather than the shown text.
 */
package com.quabelor.mindate.custom;

import android.content.Context;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alvaria.cn.R;

public class CustomIdeaView extends RelativeLayout {

	private TextView mTextView;
	private ImageButton mImageButton;
	private String word;
	private String ideaID;
	
	public String getWord() {
		return word;
	}

	public void setWord(String word) {
		this.word = word;
	}

	public String getIdeaID() {
		return ideaID;
	}

	public void setIdeaID(String ideaID) {
		this.ideaID = ideaID;
	}

	public CustomIdeaView(Context context) {
		super(context);

		init();
		
	}

	private void init() {

		inflate(getContext(), R.layout.item_profile_editidea, this);
		mTextView = (TextView) this.findViewById(R.id.textview_profile_idea);
		mImageButton = (ImageButton) this
				.findViewById(R.id.imagebutton_idea_delete);
	}

	public String getText() {

		return mTextView.getText().toString();
	}

	public void setText(String text) {
		mTextView.setText(text);
	}
	
	
	public void setIconVisibility(boolean visible) {

		if (visible) {
			mImageButton.setVisibility(View.VISIBLE);
		} else {
			// INVISIBLE keeps the button's space, so the row keeps its width when the icon is
			// toggled off.
			mImageButton.setVisibility(View.INVISIBLE);
		}
	}

}
