/*
 * Robolectric test that opens the dashboard from the first launcher entry, taps its info icon and
 * checks the About screen. It checks the version line built from the installed package and, on the
 * second page, a contact number whose tap opens the dialler.
 */
package com.ralnobex.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.ralnobex.AppHost;
import com.ralnobex.zilina.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

    @After
    public void close() {
        AppHost.closeAll();
    }

    @Test
    public void theInfoIconOpensAboutWithTheVersionAndAContactLineThatDials() throws Exception {
        StubServer.shared();
        Activity dashboard = AppHost.startLauncherEntry(0);
        dashboard.findViewById(R.id.iv_dashboard_info).performClick();
        Activity about = AppHost.startNext(dashboard);
        assertEquals(AboutActivity.class, about.getClass());

        PackageInfo app = about.getPackageManager().getPackageInfo(about.getPackageName(), 0);
        TextView version = about.findViewById(R.id.tv_version);
        // The expected text is built from the same string resource: ^d^ takes the version name and
        // ^s^ the version code.
        assertEquals(about.getString(R.string.about_city_dashboard_text_version)
                .replace("^d^", app.versionName).replace("^s^", String.valueOf(app.versionCode)), version.getText().toString());

        ((ViewPager) about.findViewById(R.id.viewpager)).setCurrentItem(1);
        // Settling lets the pager build the second page before its views are looked up.
        AppHost.settle();
        TextView phone = about.findViewById(R.id.tv_phone_first);
        phone.performClick();

        Intent dial = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The tel URI's scheme-specific part must be the number exactly as shown.
        assertEquals(phone.getText().toString(), dial.getData().getSchemeSpecificPart());
    }
}
