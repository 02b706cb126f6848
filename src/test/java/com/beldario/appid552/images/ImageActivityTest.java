/*
 * Robolectric tests of ImageActivity, the screen that shows one image with a title and an optional
 * button. Each test builds the activity through open, which passes the url, click_url and title
 * extras. waitForImage then polls with MapScreen.await until the ImageView holds a bitmap of the
 * expected width, and checks that the progress bar is gone. setUp starts the server through
 * HostHelper before every test so that the image urls can be fetched. The second test depends on
 * call order: the first open must finish loading an image before the open without a url can show
 * it again.
 */
package com.beldario.appid552.images;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import com.beldario.appid552.HostHelper;
import com.beldario.appid552.MapScreen;
import com.beldario.appid552.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ImageActivityTest {
    Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        HostHelper.startServer();
    }

    /**
     * The image as a details page opens it: url, click_url (the point's website) and title.
     */
    ImageActivity open(String url, String clickUrl) {
        Intent intent = new Intent(app, ImageActivity.class).putExtra("url", url).putExtra("click_url", clickUrl).putExtra("title", "River Museum");
        return Robolectric.buildActivity(ImageActivity.class, intent).setup().get();
    }

    /**
     * Succeeds only when the drawable is a BitmapDrawable whose bitmap is exactly width pixels
     * wide, so a placeholder or a different image keeps it waiting. The progress bar is checked
     * only after that, once loading has ended.
     */
    static void waitForImage(ImageActivity activity, int width) throws Exception {
        final ImageView image = (ImageView) activity.findViewById(R.id.image_image);
        MapScreen.await(() -> image.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == width);
        assertEquals(View.GONE, activity.findViewById(R.id.image_progress_bar).getVisibility());
    }

    @Test
    public void loadsTheImageAndItsButtonOpensTheClickUrl() throws Exception {
        ImageActivity activity = open("http://api.maps.example/img/river-museum.png", "http://river-museum.example");
        assertEquals("River Museum", activity.getSupportActionBar().getTitle());
        waitForImage(activity, 120);

        View circle = activity.findViewById(R.id.image_circle);
        assertEquals(View.VISIBLE, circle.getVisibility());
        // The click must start an ACTION_VIEW intent on click_url, and getNextStartedActivity
        // returns the first intent the activity's shadow recorded.
        circle.performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse("http://river-museum.example"), intent.getData());
    }

    @Test
    public void withoutAClickUrlThereIsNoButtonAndWithoutAUrlTheLastImageShowsAgain() throws Exception {
        // The cafe image must finish loading here, 32 pixels wide, so the url-less open below has
        // a last image to show again.
        waitForImage(open("http://api.mt.example/img/cafe.png", null), 32);
        ImageActivity activity = open(null, "");
        // An empty click_url hides the button just as a missing one would.
        assertEquals(View.GONE, activity.findViewById(R.id.image_circle).getVisibility());
        waitForImage(activity, 32);
    }
}
