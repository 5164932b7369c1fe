/*
 * Checks that the top bar's centre shows exactly one of three things at a time: a text title, an
 * image title or a custom view. It also checks that each new setter for the left or right slot
 * replaces the button already there instead of adding another.
 */
package com.peldelia.manage.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.peldelia.manage.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TopBarTest {
    private final Activity activity = Robolectric.setupActivity(Activity.class);
    private final TopBar topBar = new TopBar(activity);

    @Test
    public void centreShowsOneOfTitleImageOrView() {
        View title = topBar.setTitle("Books");
        assertEquals(View.VISIBLE, title.getVisibility());
        assertEquals("Books", ((TextView) title).getText().toString());

        // Showing the image title must hide the text title.
        View image = topBar.setImageTitle(R.drawable.ic_logo);
        assertEquals(View.VISIBLE, image.getVisibility());
        assertEquals(View.GONE, title.getVisibility());

        View custom = new View(activity);
        topBar.setCenterView(custom);
        // The custom view must be the last child of the centre container, and both built-in title
        // views must be hidden.
        assertSame(custom, topBar.getCenter().getChildAt(topBar.getCenter().getChildCount() - 1));
        assertEquals(View.GONE, title.getVisibility());
        assertEquals(View.GONE, image.getVisibility());

        topBar.setTitle("Again");
        // Setting a text title again hides the custom view rather than removing it.
        assertEquals(View.GONE, custom.getVisibility());
        assertEquals(View.VISIBLE, title.getVisibility());
    }

    @Test
    public void buttonsReplaceTheirSlot() {
        topBar.setLeftButton("Back", 0);
        // The icon-only setter replaces the earlier text button. The slot holds one child with
        // text size 0 and a top compound drawable, which is index 1.
        TextView left = topBar.setLeftButton(R.drawable.ic_logo);
        assertEquals(1, topBar.getLeftLayout().getChildCount());
        assertSame(left, topBar.getLeftLayout().getChildAt(0));
        assertEquals(0f, left.getTextSize(), 0f);
        assertNotNull(left.getCompoundDrawables()[1]);

        topBar.setRightButton("Save");
        // setTextRightButton replaces the view from setRightButton and carries no top drawable.
        TextView right = topBar.setTextRightButton("Done");
        assertEquals(1, topBar.getRightLayout().getChildCount());
        assertEquals("Done", right.getText().toString());
        assertEquals(null, right.getCompoundDrawables()[1]);
    }
}
