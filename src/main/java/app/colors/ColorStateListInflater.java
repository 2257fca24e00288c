/*
 * Builds a ColorStateList from a selector XML resource, with one state set and one color per item.
 * Each item's color comes from its color attribute, which may be another color-list resource
 * inflated recursively for its default color. The color can then get a new alpha, and a new L*
 * lightness found by a two-level bisection that keeps the hue and as much chroma as it can. Items
 * collect in growable parallel arrays that are trimmed into the final list.
 */
package app.colors;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.graphics.Color;
import android.os.Build;
import android.util.AttributeSet;
import android.util.StateSet;
import android.util.TypedValue;
import android.util.Xml;

import com.ralvovia.driver.R;

import java.io.IOException;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public abstract class ColorStateListInflater {

    /**
     * One TypedValue per thread is reused for resource lookups, so inflations running on different
     * threads never share it.
     */
    public static final ThreadLocal<TypedValue> typedValueCache = new ThreadLocal<>();

    public static ColorStateList inflate(Resources r, XmlResourceParser parser, Resources.Theme theme) throws IOException, XmlPullParserException {
        AttributeSet attrs = Xml.asAttributeSet(parser);
        int type;
        while ((type = parser.next()) != XmlPullParser.START_TAG && type != XmlPullParser.END_DOCUMENT) {
            // skip to the first start tag or the end of the document
        }
        // A document with no element fails here.
        if (type != XmlPullParser.START_TAG) {
            throw new XmlPullParserException("No start tag found");
        }
        String name = parser.getName();
        // Only a selector root is accepted; any other tag fails below, and the message includes
        // the parser position.
        if (name.equals("selector")) {
            // Items are expected exactly one level below the selector.
            int innerDepth = parser.getDepth() + 1;
            int[][] stateSpecList = new int[20][];
            int[] colorList = new int[stateSpecList.length];
            int listSize = 0;
            while (true) {
                int eventType = parser.next();
                if (eventType != XmlPullParser.END_DOCUMENT) {
                    int depth = parser.getDepth();
                    // An end tag shallower than the item level is the selector's own closing tag,
                    // which ends the list.
                    if (depth < innerDepth && eventType == XmlPullParser.END_TAG) {
                        break;
                    } else if (eventType == XmlPullParser.START_TAG && depth <= innerDepth && parser.getName().equals("item")) {
                        // With a theme, ?attr references in the item resolve against it; without
                        // one, only plain resource values are read.
                        TypedArray a = theme == null ? r.obtainAttributes(attrs, ColorAttrs.itemAttrs) : theme.obtainStyledAttributes(attrs, ColorAttrs.itemAttrs, 0, 0);

                        // A resource id at index 0 means the color is a reference, which may point
                        // to a color-list file rather than a plain color.
                        int baseColor = a.getResourceId(0, -1);
                        if (baseColor != -1) {
                            TypedValue value = typedValueCache.get();
                            if (value == null) {
                                value = new TypedValue();
                                typedValueCache.set(value);
                            }
                            r.getValue(baseColor, value, true);
                            // Anything outside TypedValue's color-int range is treated as another
                            // color-list XML, inflated with the same theme, and
                            // its default color is used; if that throws, getColor is tried with
                            // magenta as the fallback.
                            if (value.type < TypedValue.TYPE_FIRST_COLOR_INT || value.type > TypedValue.TYPE_LAST_COLOR_INT) {
                                try (XmlResourceParser nested = r.getXml(baseColor)) {
                                    baseColor = inflate(r, nested, theme).getDefaultColor();
                                } catch (Exception e) {
                                    baseColor = a.getColor(0, Color.MAGENTA);
                                }
                            } else {
                                baseColor = a.getColor(0, Color.MAGENTA);
                            }
                        } else {
                            baseColor = a.getColor(0, Color.MAGENTA);
                        }
                        // Alpha multiplier comes from index 1, else index 3, else 1.
                        float alphaMod = a.hasValue(1) ? a.getFloat(1, 1.0f) : a.hasValue(3) ? a.getFloat(3, 1.0f) : 1.0f;
                        // On API 31 and later index 2 wins when present; otherwise index 4 is
                        // read, and -1 means no lightness change.
                        float lStarMod = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && a.hasValue(2) ? a.getFloat(2, -1.0f) : a.getFloat(4, -1.0f);
                        // Recycled before the attribute walk, which reads the raw AttributeSet
                        // rather than the TypedArray.
                        a.recycle();
                        int numAttrs = attrs.getAttributeCount();
                        int[] states = new int[numAttrs];
                        int j = 0;
                        // Every attribute other than color, alpha and lStar is a state: true
                        // stores its id, and false stores the negated id so that state must be
                        // absent. state_pressed="true" state_enabled="false" gives {pressed,
                        // -enabled}.
                        for (int i = 0; i < numAttrs; i++) {
                            int stateResId = attrs.getAttributeNameResource(i);
                            if (stateResId != android.R.attr.color && stateResId != android.R.attr.alpha && stateResId != R.attr.alpha && stateResId != R.attr.lStar) {
                                states[j] = attrs.getAttributeBooleanValue(i, false) ? stateResId : -stateResId;
                                j++;
                            }
                        }
                        // Cuts the array down to the j states actually written.
                        int[] stateSet = StateSet.trimStateSet(states, j);
                        // Only a target L* within [0, 100] changes the color.
                        boolean modifiesLstar = lStarMod >= 0.0f && lStarMod <= 100.0f;
                        if (alphaMod != 1.0f || modifiesLstar) {
                            // Scales and rounds the existing alpha: 200 × 0.5 + 0.5 gives 100,
                            // then the value is clamped to 0..255.
                            int baseAlpha = (int) ((Color.alpha(baseColor) * alphaMod) + 0.5f);
                            baseAlpha = baseAlpha < 0 ? 0 : baseAlpha > 255 ? 255 : baseAlpha;
                            if (modifiesLstar) {
                                CamColor camColor = CamColor.fromInt(baseColor);
                                float hue = camColor.hue;
                                float chroma = camColor.chroma;
                                ViewingConditions viewingConditions = ViewingConditions.DEFAULT;
                                // Near-gray colors, or targets that round to 0 or 100, skip the
                                // search and take the neutral color of that lightness.
                                if (chroma < 1.0d || Math.round(lStarMod) <= 0.0d || Math.round(lStarMod) >= 100.0d) {
                                    baseColor = ColorUtils.argbFromLstar(lStarMod);
                                } else {
                                    float clampedHue = hue < 0.0f ? 0.0f : Math.min(360.0f, hue);
                                    float high = chroma;
                                    float mid = chroma;
                                    float low = 0.0f;
                                    boolean isFirstBinarySearch = true;
                                    CamColor answer = null;
                                    // Outer search over chroma. The first pass tries the color's
                                    // own chroma and stops on success; otherwise chroma is
                                    // bisected between 0 and the original, keeping the highest
                                    // value that still matches, until the bounds are less than 0.4
                                    // apart.
                                    while (Math.abs(low - high) >= 0.4f) {
                                        CamColor outputColor = null;
                                        float highestDiffSeen = 1000.0f;
                                        float possibleAnswerDiff = 1000.0f;
                                        float lowJ = 0.0f;
                                        float highJ = 100.0f;
                                        // Inner search bisects the lightness J over [0, 100]
                                        // until the window is 0.01 wide.
                                        while (Math.abs(lowJ - highJ) > 0.01f) {
                                            float bisectedJ = ((highJ - lowJ) / 2.0f) + lowJ;
                                            int candidate = CamColor.fromJch(bisectedJ, mid, clampedHue).toArgb(viewingConditions);
                                            float redL = ColorUtils.linearize(Color.red(candidate));
                                            float greenL = ColorUtils.linearize(Color.green(candidate));
                                            float blueL = ColorUtils.linearize(Color.blue(candidate));
                                            float[] matrixRow = ColorUtils.SRGB_TO_XYZ[1];
                                            // relative luminance Y scaled to [0, 1]
                                            float luminance = (redL * matrixRow[0] + greenL * matrixRow[1] + blueL * matrixRow[2]) / 100.0f;
                                            // CIE L* from Y is linear below the 0.008856452
                                            // threshold and uses a cube root above it; Y = 0.18
                                            // gives about 116 × 0.5646 − 16 ≈ 49.5.
                                            float currentLStar = luminance <= 0.008856452f ? 903.2963f * luminance : ((float) Math.cbrt(luminance)) * 116.0f - 16.0f;
                                            float lStarDiff = Math.abs(lStarMod - currentLStar);
                                            // A candidate within 0.2 of the target L* is then
                                            // checked for hue drift.
                                            if (lStarDiff < 0.2f) {
                                                CamColor actualColor = CamColor.fromInt(candidate);
                                                CamColor actualColorFromJch = CamColor.fromJch(actualColor.j, actualColor.chroma, clampedHue);
                                                float deltaJ = actualColor.jstar - actualColorFromJch.jstar;
                                                float deltaA = actualColor.astar - actualColorFromJch.astar;
                                                float deltaB = actualColor.bstar - actualColorFromJch.bstar;
                                                // Distance between the rendered color and the same J
                                                // and chroma at the requested hue, compressed by the
                                                // 0.63 power and scaled by 1.41; a value of 1 or
                                                // less counts as a match.
                                                float deltaE = (float) (Math.pow(Math.sqrt((deltaJ * deltaJ) + (deltaA * deltaA) + (deltaB * deltaB)), 0.63d) * 1.41d);
                                                if (deltaE <= 1.0f) {
                                                    outputColor = actualColor;
                                                    possibleAnswerDiff = deltaE;
                                                    highestDiffSeen = lStarDiff;
                                                }
                                            }
                                            // Only a match with zero difference on both measures
                                            // ends the inner search early.
                                            if (highestDiffSeen != 0.0f || possibleAnswerDiff != 0.0f) {
                                                // A candidate darker than the target raises the
                                                // lower bound; otherwise the upper bound falls.
                                                if (currentLStar < lStarMod) {
                                                    lowJ = bisectedJ;
                                                } else {
                                                    highJ = bisectedJ;
                                                }
                                            } else {
                                                break;
                                            }
                                        }
                                        if (isFirstBinarySearch) {
                                            if (outputColor != null) {
                                                answer = outputColor;
                                                break;
                                            }
                                            isFirstBinarySearch = false;
                                            // The first pass failed, so chroma bisection starts at
                                            // half the original chroma.
                                            mid = ((high - low) / 2.0f) + low;
                                        } else {
                                            // No match at this chroma lowers the ceiling; a match
                                            // is kept and raises the floor, so the answer keeps
                                            // the most chroma found.
                                            if (outputColor == null) {
                                                high = mid;
                                            } else {
                                                answer = outputColor;
                                                low = mid;
                                            }
                                            mid = ((high - low) / 2.0f) + low;
                                        }
                                    }
                                    // If no chroma produced a match, fall back to the neutral
                                    // color of the target lightness.
                                    if (answer == null) {
                                        baseColor = ColorUtils.argbFromLstar(lStarMod);
                                    } else {
                                        baseColor = answer.toArgb(viewingConditions);
                                    }
                                }
                            }
                            // Places the adjusted alpha over the low 24 RGB bits of the possibly
                            // changed color.
                            baseColor = (baseAlpha << 24) | (baseColor & 0xFFFFFF);
                        }
                        int newSize = listSize + 1;
                        // Both arrays start at 20 slots and grow together when full: the new size
                        // is 8 for four or fewer items and twice the count otherwise, so the 21st
                        // item makes them 40 long.
                        if (newSize > colorList.length) {
                            int[] grownColors = new int[(listSize <= 4 ? 8 : listSize * 2)];
                            System.arraycopy(colorList, 0, grownColors, 0, listSize);
                            colorList = grownColors;
                        }
                        colorList[listSize] = baseColor;
                        if (newSize > stateSpecList.length) {
                            int[][] grownStateSpecs = new int[(listSize <= 4 ? 8 : listSize * 2)][];
                            System.arraycopy(stateSpecList, 0, grownStateSpecs, 0, listSize);
                            stateSpecList = grownStateSpecs;
                        }
                        stateSpecList[listSize] = stateSet;
                        listSize = newSize;
                    }
                } else {
                    // End of document also ends the list, even inside a selector that was
                    // never closed.
                    break;
                }
            }
            // Copies out exactly listSize entries so no unused slots reach the ColorStateList; a
            // selector with no items yields empty arrays.
            int[] colors = new int[listSize];
            int[][] stateSpecs = new int[listSize][];
            System.arraycopy(colorList, 0, colors, 0, listSize);
            System.arraycopy(stateSpecList, 0, stateSpecs, 0, listSize);
            return new ColorStateList(stateSpecs, colors);
        } else {
            throw new XmlPullParserException(parser.getPositionDescription() + ": invalid color state list tag " + name);
        }
    }
}
