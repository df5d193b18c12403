package com.velnenor.androidapp.walkmate.view.main;

import android.app.Fragment;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.velnenor.androidapp.walkmate.R;

/**
 * Test host: MainActivity's toolbar and content frame, without its drawer; {@link #show} puts a
 * fragment in the frame the way MainActivity.replaceFragment does.
 */
public class MainLikeHostActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        Toolbar toolbar = new Toolbar(this);
        toolbar.setId(R.id.toolbar);
        root.addView(toolbar);
        FrameLayout content = new FrameLayout(this);
        content.setId(R.id.content);
        root.addView(content, new LinearLayout.LayoutParams(-1, -1));
        setContentView(root);
        setSupportActionBar(toolbar);
    }

    public Fragment show(Fragment fragment) {
        getFragmentManager().beginTransaction()
                .replace(R.id.content, fragment, fragment.getClass().getSimpleName())
                .commitAllowingStateLoss();
        getFragmentManager().executePendingTransactions();
        return fragment;
    }
}
