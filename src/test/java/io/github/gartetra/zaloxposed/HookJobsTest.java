/*
 * One test for each job of the module's hooks that runs outside its settings menu, each through the
 * entry class as the stand-in framework starts it. The host's own calls are made through the
 * framework, so the module's hooks run on them.
 */
package io.github.gartetra.zaloxposed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Resources;
import android.graphics.Insets;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowInsets;
import android.widget.LinearLayout;

import com.zing.zalo.activity.ZaloActivity;
import com.zing.zalo.comm.chathead.minichat.ui.container.HostFrameLayout;
import com.zing.zalo.theme.ThemeController;
import com.zing.zalo.ui.chat.ChatFrameLayout;
import com.zing.zalo.ui.settings.SettingThemeV2View;
import com.zing.zalo.ui.settings.SettingV2View;
import com.zing.zalo.utils.KeyboardMetrics;

import io.github.gartetra.zaloxposed.microg.MicroGUtils;
import io.github.gartetra.zaloxposed.utilities.Config;
import io.github.gartetra.zaloxposed.utilities.ResourceHelper;
import io.github.gartetra.zaloxposed.utilities.ZaloViewLauncher;
import io.github.libxposed.api.StandInFramework;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HookJobsTest {
    private StandInFramework framework;

    @Before
    public void setUp() throws Exception {
        // Each test starts the module afresh through its entry path. It gets back the framework
        // object used to call host methods with the module's hooks applied.
        framework = ModuleStartExample.start();
    }

    @Test
    public void amoledSwitchOnThemeScreenBlackensSurfacesInDarkThemeOnly() throws Exception {
        ZaloActivity activity = Robolectric.buildActivity(ZaloActivity.class).setup().get();
        LinearLayout root = new LinearLayout(activity);
        // Inflating through the framework lets the module's hook on inflate add its row to root.
        framework.invoke(SettingThemeV2View.class.getMethod("inflate", LayoutInflater.class, LinearLayout.class, Bundle.class), new SettingThemeV2View(), LayoutInflater.from(activity), root, null);
        ArrayList<View> titles = new ArrayList<>();
        root.findViewsWithText(titles, "AMOLED theme", View.FIND_VIEWS_WITH_TEXT);
        // The title text sits two levels below the clickable row, so the row is the title's
        // grandparent.
        View row = (View) titles.get(0).getParent().getParent();
        Constructor<ColorDrawable> colorDrawable = ColorDrawable.class.getConstructor(int.class);
        ThemeController.applyTheme(2, 1, new ArrayList<>(), false);
        row.performClick();
        // With the switch on under applyTheme(2, 1, ...), a ColorDrawable built with 0xFF171717
        // comes out as 0xFF000000. One built with 0xFF123456 is left as it is.
        assertEquals(0xFF000000, ((ColorDrawable) framework.invoke(colorDrawable, null, 0xFF171717)).getColor());
        assertEquals(0xFF123456, ((ColorDrawable) framework.invoke(colorDrawable, null, 0xFF123456)).getColor());
        ThemeController.applyTheme(1, 2, new ArrayList<>(), false);
        // Under applyTheme(1, 2, ...) the same color is no longer replaced, even though the switch
        // is still on.
        assertEquals(0xFF171717, ((ColorDrawable) framework.invoke(colorDrawable, null, 0xFF171717)).getColor());
        ThemeController.applyTheme(2, 1, new ArrayList<>(), false);
        // The second click turns the switch off, so the color is kept even under applyTheme(2, 1,
        // ...).
        row.performClick();
        assertEquals(0xFF171717, ((ColorDrawable) framework.invoke(colorDrawable, null, 0xFF171717)).getColor());
    }

    @Test
    public void viewLauncherOpensViewInResumedActivity() throws Exception {
        ZaloActivity activity = Robolectric.buildActivity(ZaloActivity.class).setup().get();
        // onResume must run through the framework so the launcher's hook can record this activity
        // as the one to open views in.
        framework.invoke(ZaloActivity.class.getDeclaredMethod("onResume"), activity);
        ZaloViewLauncher.Open(SettingV2View.class, null);
        // Open pushes a new SettingV2View onto this activity's view manager.
        assertEquals(SettingV2View.class, activity.viewManager.views.get(0).getClass());
        framework.invoke(ZaloActivity.class.getDeclaredMethod("onDestroy"), activity);
        ZaloViewLauncher.Open(SettingV2View.class, null);
        // After onDestroy has run through the hooks, Open adds nothing, so the list still holds
        // only the one view.
        assertEquals(1, activity.viewManager.views.size());
    }

    @Test
    public void chatHeadDropsAppKeyboardOffsetWhileImeShows() throws Exception {
        ZaloActivity activity = Robolectric.buildActivity(ZaloActivity.class).setup().get();
        HostFrameLayout host = new HostFrameLayout(activity);
        ChatFrameLayout chat = new ChatFrameLayout(activity);
        host.addView(chat);
        activity.setContentView(host);
        // Running the queued main-thread work finishes attaching the content view before any
        // insets are dispatched.
        shadowOf(Looper.getMainLooper()).idle();
        Method offset = ChatFrameLayout.class.getDeclaredMethod("getRealOffsetBottom");
        // These insets report a visible IME 600 px tall at the bottom.
        WindowInsets ime = new WindowInsets.Builder().setInsets(WindowInsets.Type.ime(), Insets.of(0, 0, 0, 600)).setVisible(WindowInsets.Type.ime(), true).build();
        java.lang.reflect.Field height = KeyboardMetrics.class.getDeclaredField("height");
        height.setAccessible(true);
        // The app's own keyboard height is set to 300 by writing the private field directly.
        height.setInt(chat.keyboardMetrics, 300);

        Config.set(Config.ENABLE_CHAT_HEAD, false);
        framework.invoke(View.class.getDeclaredMethod("dispatchApplyWindowInsets", WindowInsets.class), host, ime);
        // With chat head off, the offset is the app's keyboard height, 300.
        assertEquals(300, framework.invoke(offset, chat));
        Config.set(Config.ENABLE_CHAT_HEAD, true);
        framework.invoke(View.class.getDeclaredMethod("dispatchApplyWindowInsets", WindowInsets.class), host, ime);
        // With chat head on and the IME visible, the offset drops to 0. The changed setting takes
        // effect without starting the module again.
        assertEquals(0, framework.invoke(offset, chat));
    }

    @Test
    public void hostResourcesAreFoundByNameAndMapped() throws Exception {
        // Lookup by name returns the host's R.drawable value, and an unknown name gives 0.
        assertEquals(hostres.R.drawable.extension_24px, ResourceHelper.GetResourceIdByName("extension_24px"));
        assertEquals(0, ResourceHelper.GetResourceIdByName("no_such_resource"));
        Method getDrawable = Resources.class.getMethod("getDrawable", int.class, Resources.Theme.class);
        int[] requested = new int[1];
        // At priority -100 this hook runs after the module's resource hook, which uses the default
        // priority, so it sees the id only after it has been rewritten. It records that id and
        // returns null instead of loading anything.
        framework.hook(getDrawable, -100, chain -> {
            requested[0] = (int) chain.getArg(0);
            return null;
        });
        // The assertion expects -239491 to reach the lower hook as the id of extension_24px.
        assertNull(framework.invoke(getDrawable, RuntimeEnvironment.getApplication().getResources(), -239491, null));
        assertEquals(hostres.R.drawable.extension_24px, requested[0]);
    }

    @Test
    public void microGVariantFollowsConfig() {
        Config.set(Config.SELECTED_MICROG_VARIANT_ID, "microg_vanced");
        Config.set(Config.ENABLE_MICROG, false);
        // A selected variant id alone is not enough: with MicroG disabled, no variant is returned.
        assertNull(MicroGUtils.GetEnabledVariant());
        Config.set(Config.ENABLE_MICROG, true);
        // Once MicroG is enabled, the returned variant is the one whose id matches the stored
        // selection.
        assertEquals("microg_vanced", MicroGUtils.GetEnabledVariant().id);
    }
}
