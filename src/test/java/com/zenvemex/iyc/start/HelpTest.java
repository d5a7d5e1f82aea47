/*
 * Exercises the help screens without a server. The five-page tutorial ends on a left swipe at its
 * last page and starts the first-login screen. The tutorial picture is checked after the activity
 * is rebuilt. The FAQ list closes the open answer when another one opens, and the terms and
 * privacy screens show their titles. Activities are built with Robolectric and read through the
 * shared next and text helpers.
 */
package com.zenvemex.iyc.start;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.zenvemex.iyc.R;
import com.zenvemex.iyc.activity.FirstLoginActivity;
import com.zenvemex.iyc.activity.help.FAQActivity;
import com.zenvemex.iyc.activity.help.HowActivity;
import com.zenvemex.iyc.activity.help.PrivacityActivity;
import com.zenvemex.iyc.activity.help.TermsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import static com.zenvemex.iyc.start.AppStartTest.next;
import static com.zenvemex.iyc.start.AppStartTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HelpTest {

    @Test
    public void tutorialPagesThroughToTheFirstLogin() {
        HowActivity how = Robolectric.buildActivity(HowActivity.class,
                new Intent().putExtra("skipMustShowFirstLogin", true)).setup().get();
        ViewPager pager = (ViewPager) how.findViewById(R.id.content_pager);
        assertEquals(5, pager.getAdapter().getCount());
        // Index 4 is the last of the five pages. Without smooth scrolling that page becomes
        // current at once.
        pager.setCurrentItem(4, false);
        // A swipe to the left on the last page ends the tutorial.
        how.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 400, 300, 0));
        how.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_MOVE, 300, 300, 0));
        how.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, 200, 300, 0));
        assertTrue(how.isFinishing());
        assertEquals(FirstLoginActivity.class.getName(), next(how).getComponent().getClassName());
    }

    @Test
    public void tutorialPageKeepsItsPictureWhenTheScreenTurns() {
        ActivityController<HowActivity> controller = Robolectric.buildActivity(HowActivity.class).setup();
        // recreate destroys and rebuilds the activity, as happens when the screen turns.
        controller.recreate();
        // Idling lets work posted during the rebuild set the picture.
        ShadowLooper.idleMainLooper();
        ViewPager pager = (ViewPager) controller.get().findViewById(R.id.content_pager);
        ImageView picture = (ImageView) pager.getChildAt(0).findViewById(R.id.image);
        assertTrue(picture.getDrawable() != null);
    }

    @Test
    public void faqOpensOneAnswerAtATime() {
        FAQActivity faq = Robolectric.buildActivity(FAQActivity.class).setup().get();
        ListView list = (ListView) faq.findViewById(R.id.listViewFaq);
        assertEquals(11, list.getAdapter().getCount());
        // Both views come straight from the adapter with no view to reuse. The first one
        // collapsing when the second's toggle is clicked shows the adapter tracks the open entry
        // across views.
        View first = list.getAdapter().getView(0, null, list);
        View second = list.getAdapter().getView(1, null, list);
        first.findViewById(R.id.toggle).performClick();
        assertEquals(View.VISIBLE, first.findViewById(R.id.expandable).getVisibility());
        second.findViewById(R.id.toggle).performClick();
        assertEquals(View.GONE, first.findViewById(R.id.expandable).getVisibility());
        assertEquals(View.VISIBLE, second.findViewById(R.id.expandable).getVisibility());
    }

    @Test
    public void termsAndPrivacyShowTheirTexts() {
        TermsActivity terms = Robolectric.buildActivity(TermsActivity.class).setup().get();
        assertEquals(terms.getString(R.string.title_tac), text(terms, R.id.toolBarTitleTextView));
        // The toolbar's own title is a single space, so only the custom title view shows text.
        assertEquals(" ", ((Toolbar) terms.findViewById(R.id.toolbar_actionbar)).getTitle());
        PrivacityActivity privacy = Robolectric.buildActivity(PrivacityActivity.class).setup().get();
        assertEquals(privacy.getString(R.string.title_privacity), text(privacy, R.id.toolBarTitleTextView));
    }
}
