/*
 * Places one widget, runs the services that placing it starts, waits up to ten seconds for the
 * loading error view to be hidden, then draws the widget into a PNG file.
 */
package com.brinedor.weather.widget;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start: does the home screen's part while the weather server stand-in runs, and writes what
 * the widget shows to target/widget.png. Run: mvn -B test -Dtest=HomeScreen
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeScreen {

    @Test
    public void show() throws Exception {
        HomeScreenShadow home = HomeScreenShadow.get();
        View widget = home.placeWidget();
        home.runStartedServices();
        assertTrue("no forecast came from the weather server",
                HomeScreenShadow.await(() -> widget.findViewById(R.id.loading_error).getVisibility() == View.GONE, 10000));
        // Exactly 320 px wide with a free height, so the saved image has a fixed width and
        // whatever height the layout needs.
        widget.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // Without layout the view is 0 × 0, and createBitmap would throw for a zero size.
        widget.layout(0, 0, widget.getMeasuredWidth(), widget.getMeasuredHeight());
        Bitmap shot = Bitmap.createBitmap(widget.getWidth(), widget.getHeight(), Bitmap.Config.ARGB_8888);
        widget.draw(new Canvas(shot));
        try (FileOutputStream out = new FileOutputStream("target/widget.png")) {
            // The quality value is ignored for PNG, which is lossless.
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
