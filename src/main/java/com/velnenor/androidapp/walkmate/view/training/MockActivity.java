/*
 * An activity that closes itself as soon as it is created and shows nothing.
 */
package com.velnenor.androidapp.walkmate.view.training;

import android.app.Activity;
import android.os.Bundle;

public class MockActivity extends Activity {

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		finish();
	}
}
