/*
 * A dialog with a one-line text field and a Next button, both driving the WebView given by
 * setWebView. Each edit highlights all matches of the whole current text, and Next moves forward
 * to the following match. setWebView has to be called before the user types or presses Next, since
 * both listeners use mWebView.
 */
package org.belroto.wikipedia;

import android.app.Dialog;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * Find in page for platforms whose WebView has no find dialog of its own: the matches of the
 * typed text are highlighted, and Next steps through them.
 */
public class FindDialog extends Dialog {
	private WebView mWebView;

	public FindDialog(Context context) {
		super(context);
		setTitle(R.string.menu_find);
		EditText input = new EditText(context);
		input.setSingleLine(true);
		input.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				mWebView.findAll(s.toString());
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void afterTextChanged(Editable s) {
			}
		});
		Button next = new Button(context);
		next.setText(R.string.find_next);
		next.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mWebView.findNext(true);
			}
		});
		LinearLayout layout = new LinearLayout(context);
		// Width 0 with weight 1 lets the field take whatever width the button leaves.
		layout.addView(input, new LinearLayout.LayoutParams(0,
				LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		layout.addView(next);
		setContentView(layout);
	}

	public void setWebView(WebView webView) {
		mWebView = webView;
	}
}
