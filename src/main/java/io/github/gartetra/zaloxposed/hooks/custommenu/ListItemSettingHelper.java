/*
 * Builds and drives the host's setting row view (ListItemSetting) through reflection, so the
 * module's rows look like the host's own.
 */
package io.github.gartetra.zaloxposed.hooks.custommenu;

import android.content.Context;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;

import io.github.gartetra.zaloxposed.utilities.Utils;

import java.lang.reflect.InvocationTargetException;
import java.util.function.Consumer;

/**
 * Every method takes the row as a RelativeLayout and calls the host's setters by name, so a
 * renamed or retyped setter shows up as a NoSuchMethodException when it is called, not at build
 * time.
 */
public final class ListItemSettingHelper {
    private static final String CLASS_NAME = "com.zing.zalo.zdesign.component.ListItemSetting";

    private ListItemSettingHelper() {}

    /**
     * Loads the class without initializing it, then builds it with its one-Context constructor,
     * which initializes it. A missing class becomes an InstantiationException carrying the class
     * name; other reflective failures propagate as declared.
     */
    public static RelativeLayout CreateNew(Context context) throws InstantiationException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        try {
            return (RelativeLayout) Class.forName(CLASS_NAME, false, Utils.GetClassLoader()).getConstructor(Context.class).newInstance(context);
        } catch (ClassNotFoundException e) {
            throw new InstantiationException(CLASS_NAME);
        }
    }

    /**
     * getMethod finds only public methods, inherited ones included, and matches the parameter type
     * exactly. The boolean setters are therefore found only if they take primitive boolean, and
     * invoke unboxes the value. An exception thrown by the setter arrives wrapped in an
     * InvocationTargetException.
     */
    private static void call(RelativeLayout item, String name, Class<?> type, Object value) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        item.getClass().getMethod(name, type).invoke(item, value);
    }

    public static void SetTitle(RelativeLayout item, String title) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        call(item, "setTitle", CharSequence.class, title);
    }

    public static void SetSubtitle(RelativeLayout item, String subtitle) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        call(item, "setSubtitle", CharSequence.class, subtitle);
    }

    public static void HideDivider(RelativeLayout item) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        // HideDivider and ShowDivider both go through setShowDivider, passing false and true.
        call(item, "setShowDivider", boolean.class, false);
    }

    public static void ShowDivider(RelativeLayout item) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        call(item, "setShowDivider", boolean.class, true);
    }

    public static void SetSwitch(RelativeLayout item, boolean checked) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        call(item, "setSwitch", boolean.class, checked);
    }

    public static void SetCheckBox(RelativeLayout item, boolean checked) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        call(item, "setCheckBox", boolean.class, checked);
    }

    public static void SetTick(RelativeLayout item, boolean ticked) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        call(item, "setTick", boolean.class, ticked);
    }

    public static void SetShowChevronRight(RelativeLayout item, boolean show) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        call(item, "setShowChevronRight", boolean.class, show);
    }

    public static void SetStateSetting(RelativeLayout item, String state) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        call(item, "setStateSetting", CharSequence.class, state);
    }

    public static void SetCheckedChangeListener(RelativeLayout item, Consumer<Boolean> listener) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        // The host's setter takes the platform's CompoundButton.OnCheckedChangeListener. The
        // wrapper drops the button and passes only the new checked state to the consumer.
        call(item, "setCheckedChangeListener", CompoundButton.OnCheckedChangeListener.class,
                (CompoundButton.OnCheckedChangeListener) (button, checked) -> listener.accept(checked));
    }

    /**
     * This uses the plain View method, so there is no reflection and no checked exception here.
     */
    public static void SetOnClickListener(RelativeLayout item, View.OnClickListener listener) {
        item.setOnClickListener(listener);
    }
}
