package com.ralnobex;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import stubserver.StubServer;

/**
 * The start (README): runs the stub server and the app under Robolectric, from its manifest, with
 * the endpoint settings pointing at the server. It opens the manifest's first MAIN/LAUNCHER entry,
 * or the one -Dstart.entry names by its number, lets the first load finish, prints the screen's
 * visible text and writes the screen to target/start-<activity>.png. Not a test: Surefire's
 * default run leaves it out, and `mvn -B test -Dtest=AppStart` runs it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        StubServer server = StubServer.start(0);
        server.setSystemProperties();
        try {
            Activity activity = AppHost.startLauncherEntry(Integer.parseInt(System.getProperty("start.entry", "1")) - 1);

            View screen = activity.getWindow().getDecorView();
            System.out.println("== " + activity.getClass().getName() + " (stub server " + server.url() + ")");
            for (String text : AppHost.visibleTexts(screen)) {
                System.out.println(text);
            }

            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            File png = new File("target", "start-" + activity.getClass().getSimpleName() + ".png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("== screen written to " + png.getPath());
        } finally {
            server.stop();
        }
    }
}
