/*
 * Screen that adds nothing to BaseActivity's own setup; its query hook always returns null.
 */
package com.pelrefen.Activity.func.feedback;

import android.os.Bundle;

import com.pelrefen.Activity.BaseActivity;

public class FeedbackActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	public String doQuery() {

		return null;
		
	}

}
