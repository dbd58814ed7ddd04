package com.quarolor.android;

import android.text.Html;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.quarolor.android.ui.fragments.HomeFragment;
import com.quarolor.android.utils.Tools;

import org.junit.Test;

import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class HomeSlidesTest extends AppTestBase {

    private HomeFragment home;

    private ViewPager pager() {
        home = (HomeFragment) destination(launchMain());
        return home.getView().findViewById(R.id.pager);
    }

    private String title() {
        return ((TextView) home.getView().findViewById(R.id.title)).getText().toString();
    }

    /** The index of the one filled dot, checking there is one dot a slide. */
    private int filledDot(int slides) {
        LinearLayout dots = home.getView().findViewById(R.id.layout_dots);
        assertEquals(slides, dots.getChildCount());
        int filled = -1;
        for (int i = 0; i < slides; i++) {
            ImageView dot = (ImageView) dots.getChildAt(i);
            if (shadowOf(dot.getDrawable()).getCreatedFromResId() == R.drawable.shape_circle) {
                assertEquals(-1, filled);
                filled = i;
            }
        }
        return filled;
    }

    /** Three slides read from the asset files, titled, with a dot each that follows the page. */
    @Test
    public void homeShowsThreeSlidesFromAssetsWithDots() {
        ViewPager pager = pager();
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals("Search by clue", title());
        assertEquals(0, filledDot(3));
        TextView text = pager.getChildAt(0).findViewById(R.id.slideText);
        assertEquals(Html.fromHtml(Tools.getFileContent(app, "home_slide1.html")).toString(), text.getText().toString());

        pager.setCurrentItem(2);
        assertEquals("Propose answers", title());
        assertEquals(2, filledDot(3));
    }

    /** Slip (b): the pager moves to the next slide every 3 s and wraps after the last. */
    @Test
    public void pagerAdvancesEveryThreeSeconds() {
        ViewPager pager = pager();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(1, pager.getCurrentItem());
        assertEquals("Search by pattern", title());
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(0, pager.getCurrentItem());
    }
}
