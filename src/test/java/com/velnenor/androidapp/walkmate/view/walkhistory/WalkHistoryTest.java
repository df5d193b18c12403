/*
 * Tests of the walking history, both through the screens and directly on the month data. The first
 * test stores steps for last month and for today. It then opens the classic history through the
 * HistoryScreens helpers and checks the month pager, the current month's figures and a day without
 * steps. Last, it switches to the training history. The second test calls DailyData alone to check
 * how days at month edges are grouped into months. FreshDatabase is opened before each test and
 * closed after it.
 */
package com.velnenor.androidapp.walkmate.view.walkhistory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.velnenor.androidapp.walkmate.R;
import com.velnenor.androidapp.walkmate.model.calendar.MonthData;
import com.velnenor.androidapp.walkmate.persistence.DailyData;
import com.velnenor.androidapp.walkmate.persistence.FreshDatabase;
import com.velnenor.androidapp.walkmate.utils.DateTimeUtils;
import com.velnenor.androidapp.walkmate.view.HistoryScreens;
import com.velnenor.androidapp.walkmate.view.components.BigDataTile;
import com.velnenor.androidapp.walkmate.view.dialog.HistoryPickDialogFragment;
import com.velnenor.androidapp.walkmate.view.main.MainActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WalkHistoryTest {

    @Before
    public void freshDatabase() {
        FreshDatabase.open();
    }

    @After
    public void closeDatabase() {
        FreshDatabase.close();
    }

    @Test
    public void showsEachMonthWithItsStepsAndTheDayPicked() throws Exception {
        Calendar today = GregorianCalendar.getInstance();
        long todayMillis = DateTimeUtils.getMillisToday();
        // GregorianCalendar is lenient, so month minus one wraps into the previous year. For
        // example, a today in January 2025 gives (2025, -1, 10), which is 10 December 2024.
        Calendar lastMonth = new GregorianCalendar(today.get(Calendar.YEAR),
                today.get(Calendar.MONTH) - 1, 10);
        // steps as the step counter stores them: one row a day
        DailyData.setStepsForDate(4000, 1800000f, 3000f, lastMonth.getTimeInMillis());
        DailyData.setStepsForDate(6500, 3600000f, 5000f, todayMillis);

        MainActivity activity = HistoryScreens.startApp();
        HistoryScreens.openHistory(activity, HistoryPickDialogFragment.OPTION_CLASSIC);

        assertTrue(HistoryScreens.content(activity) instanceof BaseWalkHistoryFragment);
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        // Two months hold rows, so the pager has two pages. Index 1, the later one, is the current
        // month.
        assertEquals("a page a month", 2, pager.getAdapter().getCount());
        assertEquals("the current month is shown", 1, pager.getCurrentItem());
        FactoryWalkHistory month = null;
        // The support fragment manager can hold several page fragments at once. Only one attached
        // to a view whose parameter equals page 1's title is taken. If none matches, month stays
        // null and the next lookup fails.
        for (android.support.v4.app.Fragment page : activity.getSupportFragmentManager()
                .getFragments()) {
            if (page instanceof FactoryWalkHistory && page.getView() != null
                    && page.getView().getParent() != null
                    && ((FactoryWalkHistory) page).getParameter().equals(
                            pager.getAdapter().getPageTitle(1))) {
                month = (FactoryWalkHistory) page;
            }
        }
        String monthSteps = ((TextView) month.getView().findViewById(R.id.value_steps_count))
                .getText().toString();
        // Steps are expected with comma grouping, so 6500 reads "6,500".
        assertTrue(monthSteps, monthSteps.contains("6,500"));
        assertEquals("6,500",
                ((BigDataTile) month.getView().findViewById(R.id.stepsTileD)).getStringValue());

        // a day without steps shows zeros
        int otherDay = today.get(Calendar.DAY_OF_MONTH) == 1 ? 2 : 1;
        month.dayChanged(otherDay);
        assertEquals("0",
                ((BigDataTile) month.getView().findViewById(R.id.stepsTileD)).getStringValue());

        // the pager goes over to another history
        HistoryScreens.openHistory(activity, HistoryPickDialogFragment.OPTION_TRAINING);
        assertTrue(HistoryScreens.content(activity)
                instanceof com.velnenor.androidapp.walkmate.view.traininghistory.BaseTrainingHistory);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.listTrainingHistory).getVisibility());
    }

    @Test
    public void keepsEachDayInItsOwnMonthAndEmptyMonthsAtZero() {
        // the last day of January and the first of February, at midnight as days are stored
        DailyData.setStepsForDate(3000, 0f, 2000f, new GregorianCalendar(2025, 0, 31).getTimeInMillis());
        DailyData.setStepsForDate(5000, 0f, 4000f, new GregorianCalendar(2025, 1, 1).getTimeInMillis());
        DailyData.setStepsForDate(700, 0f, 500f, new GregorianCalendar(2025, 1, 28).getTimeInMillis());

        MonthData january = DailyData.getHistoryDataByMonth(2025, 0);
        assertEquals(3000, january.getTotalSteps());
        assertEquals(1, january.getDayData().size());
        MonthData february = DailyData.getHistoryDataByMonth(2025, 1);
        // February holds two rows, 5000 + 700 = 5700, and its day map is keyed by day of month,
        // here 28.
        assertEquals(5700, february.getTotalSteps());
        assertTrue(february.getDayData().containsKey(28));

        // March has no rows at all.
        MonthData march = DailyData.getHistoryDataByMonth(2025, 2);
        assertEquals(0, march.getTotalSteps());
        assertEquals("no goal for a month without steps", 0, march.getMonthlyGoalSteps());

        // the pager's months: one entry a month, oldest first
        ArrayList<MonthData> months = new ArrayList<MonthData>(DailyData.getAllMonthHistoryData());
        assertEquals(2, months.size());
        assertEquals(0, months.get(0).getMonth());
        assertEquals(1, months.get(1).getMonth());
    }
}
