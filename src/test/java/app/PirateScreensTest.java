/*
 * Checks that both pirate screens, the app's own ActivityPirate and the library's PirateActivity,
 * show their HTML message resources. html() renders a string resource through Html.fromHtml and
 * keeps only its text, so the expected value is the text the TextView displays without markup.
 */
package app;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.text.Html;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import bratania.android.uyenkha.PirateActivity;
import bratania.android.uyenkha.ResourceIds;

import group.pals.android.lib.ui.lockpattern.demo.R;

@RunWith(RobolectricTestRunner.class)
public class PirateScreensTest {

    private static String html(int resId) {
        return Html.fromHtml(RuntimeEnvironment.getApplication().getString(resId)).toString();
    }

    @Test
    public void bothPirateScreensShowTheirMessages() {
        Activity pirate = Robolectric.buildActivity(ActivityPirate.class,
                ActivityPirate.newIntent(RuntimeEnvironment.getApplication())).setup().get();
        assertEquals(html(R.string.html_msg_pirate_info),
                ((TextView) pirate.findViewById(R.id.text_msg)).getText().toString());

        // Built with the default intent, whereas ActivityPirate is built from the intent that its
        // own newIntent makes.
        Activity uk = Robolectric.buildActivity(PirateActivity.class).setup().get();
        assertEquals(html(ResourceIds.HtmlRes.uk_633e9b67__html__msg_pirate_info),
                ((TextView) uk.findViewById(ResourceIds.TextRes.uk_633e9b67__text__info)).getText().toString());
    }
}
