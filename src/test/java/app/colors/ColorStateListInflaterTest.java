/*
 * Tests for ColorStateListInflater: item state sets and colors, alpha scaling, L* changes that keep
 * the hue, references to other color lists, and rejected documents.
 */
package app.colors;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Color;

import com.ralvovia.driver.R;

import java.lang.reflect.Proxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Runs under Robolectric so that res.getXml can load the compiled color resources these tests
 * inflate.
 */
@RunWith(RobolectricTestRunner.class)
public class ColorStateListInflaterTest {

    private final Resources res = RuntimeEnvironment.getApplication().getResources();

    private ColorStateList inflate(int id) throws Exception {
        return ColorStateListInflater.inflate(res, res.getXml(id), null);
    }

    /**
     * Computes the CIE L* of an opaque color. Luminance Y is the sum of the linearized channels
     * weighted by the middle row of SRGB_TO_XYZ, then divided by 100 to reach the 0..1 scale the
     * formula takes. For example, Y = 1 gives 116 - 16 = 100, while Y = 0.008 takes the linear
     * branch and gives about 7.23.
     */
    private static float lstar(int argb) {
        float y = ColorUtils.linearize(Color.green(argb)) * ColorUtils.SRGB_TO_XYZ[1][1]
                + ColorUtils.linearize(Color.red(argb)) * ColorUtils.SRGB_TO_XYZ[1][0]
                + ColorUtils.linearize(Color.blue(argb)) * ColorUtils.SRGB_TO_XYZ[1][2];
        y /= 100f;
        return y <= 0.008856452f ? 903.2963f * y : (float) Math.cbrt(y) * 116f - 16f;
    }

    /**
     * Distance on the hue circle: 350 and 10 give d = 340, and min(340, 20) returns 20.
     */
    private static float hueDistance(float a, float b) {
        float d = Math.abs(a - b) % 360f;
        return Math.min(d, 360f - d);
    }

    @Test
    public void itemsGiveStateSetsAndScaledColors() throws Exception {
        ColorStateList list = inflate(R.color.csl_states);
        int pressed = android.R.attr.state_pressed;
        int enabled = android.R.attr.state_enabled;
        // Compiled attributes come in resource id order, so enabled precedes pressed.
        assertArrayEquals(new int[][] {
            {-enabled, pressed}, {android.R.attr.state_checked}, {-android.R.attr.state_focused}, {},
        }, list.getStates());
        // 200 * 0.5 rounds to 100, 255 * 0.25 to 64, and 200 * 2 clamps to 255.
        assertArrayEquals(new int[] {0x64FF0000, 0x4000FF00, 0xFF0000FF, 0xFF123456},
                list.getColors());
        // A state set holding only pressed matches the first item, because that item needs pressed
        // and forbids enabled.
        assertEquals(0x64FF0000, list.getColorForState(new int[] {pressed}, 0));
        // The item with an empty state set matches any state, and its color becomes the default.
        assertEquals(0xFF123456, list.getDefaultColor());
    }

    @Test
    public void lstarMovesLightnessAndKeepsHue() throws Exception {
        ColorStateList list = inflate(R.color.csl_lstar);
        // Each row holds the state to query, the color whose hue the result is compared against,
        // and the L* the result should have.
        int[][] cases = {
            {android.R.attr.state_pressed, 0xFF2196F3, 30},
            {android.R.attr.state_checked, 0xFF8A8279, 80},
        };
        for (int[] c : cases) {
            int color = list.getColorForState(new int[] {c[0]}, 0);
            // Moving L* must leave alpha at full.
            assertEquals(0xFF, Color.alpha(color));
            assertEquals(c[2], lstar(color), 1f);
            CamColor before = CamColor.fromInt(c[1]);
            CamColor after = CamColor.fromInt(color);
            // Both colors need some chroma, since the hue of a near-gray color carries no meaning.
            assertTrue(before.chroma >= 1f && after.chroma >= 1f);
            // The circular distance makes hues of 359 and 1 count as 2 degrees apart.
            assertTrue("hue " + before.hue + " -> " + after.hue,
                    hueDistance(before.hue, after.hue) < 5f);
        }
    }

    @Test
    public void colorReferenceTakesDefaultOfReferencedList() throws Exception {
        ColorStateList list = inflate(R.color.csl_ref);
        int[] pressed = {android.R.attr.state_pressed};
        // The pressed item resolves to 0xFF123456, the default of the list it references, while
        // this list's own default is black.
        assertEquals(0xFF123456, list.getColorForState(pressed, 0));
        assertEquals(0xFF000000, list.getDefaultColor());
    }

    @Test
    public void wrongRootOrNoElementThrows() {
        // A document whose root element is not the one the inflater accepts fails to parse.
        assertThrows(XmlPullParserException.class, () -> inflate(R.xml.csl_wrong_root));
        // This proxy parser returns END_DOCUMENT on its first next call, so the document holds no
        // element at all; every other method returns null.
        XmlResourceParser empty = (XmlResourceParser) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {XmlResourceParser.class},
                (proxy, method, args) -> method.getName().equals("next")
                        ? XmlPullParser.END_DOCUMENT : null);
        assertThrows(XmlPullParserException.class,
                () -> ColorStateListInflater.inflate(res, empty, null));
    }
}
