/*
 * Builds the host's design-system button through reflection.
 */
package io.github.gartetra.zaloxposed.hooks.custommenu;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import io.github.gartetra.zaloxposed.utilities.Utils;

import java.lang.reflect.InvocationTargetException;

public final class ZButtonHelper {
    private static final String CLASS_NAME = "com.zing.zalo.zdesign.component.Button";

    private ZButtonHelper() {}

    /**
     * Loading follows the same rules as the row helper: a missing class is reported as an
     * InstantiationException naming it. The result is typed Object, and the setters below cast it.
     */
    public static Object CreateNew(Context context) throws InstantiationException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        try {
            return Class.forName(CLASS_NAME, false, Utils.GetClassLoader()).getConstructor(Context.class).newInstance(context);
        } catch (ClassNotFoundException e) {
            throw new InstantiationException(CLASS_NAME);
        }
    }

    /**
     * The cast requires the host's Button to be a TextView; any other object throws a
     * ClassCastException.
     */
    public static void SetText(Object button, String text) {
        ((TextView) button).setText(text);
    }

    public static void SetOnClickListener(Object button, View.OnClickListener listener) {
        ((View) button).setOnClickListener(listener);
    }
}
