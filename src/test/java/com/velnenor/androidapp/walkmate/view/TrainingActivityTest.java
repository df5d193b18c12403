package com.velnenor.androidapp.walkmate.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.wearable.view.GridViewPager;
import android.support.wearable.view.WearableListView;
import android.view.View;

import com.velnenor.androidapp.walkmate.R;
import com.velnenor.androidapp.walkmate.persistence.ApplicationData;
import com.velnenor.androidapp.walkmate.service.BaseTrainingService;
import com.velnenor.androidapp.walkmate.service.IndoorTrainingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** J29: a free training on the watch, chosen from its lists. */
@RunWith(RobolectricTestRunner.class)
public class TrainingActivityTest {

    static void tap(WearableListView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(960, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 320, 960);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void aFreeTrainingStartsTheIndoorServiceAndShowsItsPages() {
        Application app = (Application) ApplicationData.getAppContext();
        TrainingActivity activity = Robolectric.buildActivity(TrainingActivity.class).setup().visible().get();
        // the screen checks for a running training first, then lists free, programmed and ghost
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        WearableListView list = (WearableListView) activity.findViewById(R.id.wearable_list);
        assertEquals(3, list.getAdapter().getItemCount());

        tap(list, 0);
        if (ApplicationData.hasGPS()) {
            // indoor
            tap((WearableListView) activity.findViewById(R.id.wearable_list), 0);
        }
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(IndoorTrainingService.class.getName(), service.getComponent().getClassName());
        assertEquals(BaseTrainingService.TrainingType.FREE, service.getSerializableExtra("training_type_define"));
        ShadowLooper.idleMainLooper();
        GridViewPager pages = (GridViewPager) activity.findViewById(R.id.activity_pager);
        assertNotNull(pages.getAdapter());
    }
}
