/*
 * Attribute index table read by the color state list inflater for each selector item: color,
 * framework alpha, framework lStar, then the app's own alpha and lStar attributes.
 */
package app.colors;

import com.ralvovia.driver.R;

public final class ColorAttrs {

    /** Indexes 0 to 4 are the ones the inflater reads from the obtained TypedArray. */
    public static final int[] itemAttrs = {
        android.R.attr.color,
        android.R.attr.alpha,
        android.R.attr.lStar,
        R.attr.alpha,
        R.attr.lStar,
    };

    private ColorAttrs() {
    }
}
