/*
 * The module's settings menu as a user reaches it: its entry in the host's "Me" tab opens the host
 * settings screen, which the module fills with its own menu, and its category opens the
 * sub-category screen, whose controls write to Config. The host's own calls are made through the
 * stand-in framework, so the module's hooks run on them.
 */
package io.github.gartetra.zaloxposed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zing.zalo.activity.ZaloActivity;
import com.zing.zalo.ui.maintab.me.SettingData;
import com.zing.zalo.ui.maintab.me.SettingDivider;
import com.zing.zalo.ui.maintab.me.TabMeItemClickListener;
import com.zing.zalo.ui.maintab.me.TabMeView;
import com.zing.zalo.ui.settings.SettingPrivateV2View;
import com.zing.zalo.ui.settings.SettingV2View;
import com.zing.zalo.zdesign.component.ListItemSetting;
import com.zing.zalo.zview.ZaloView;

import io.github.gartetra.zaloxposed.hooks.custommenu.BottomSheetListSelectionHelper;
import io.github.gartetra.zaloxposed.utilities.Config;
import io.github.libxposed.api.StandInFramework;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Every test gets a new framework from ModuleStartExample.start() and a newly set-up ZaloActivity.
 * Config values a test depends on are set by that test before it opens any screen.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsMenuTest {
    private StandInFramework framework;
    private ZaloActivity activity;

    @Before
    public void setUp() throws Exception {
        // The module is loaded before the activity is built. The setUp runs before each test, so
        // each test also gets its own list of hooked members.
        framework = ModuleStartExample.start();
        activity = Robolectric.buildActivity(ZaloActivity.class).setup().get();
    }

    /**
     * Looks up the module's own R strings through the application's resources. Those resources
     * also hold the host's, which start() added as an asset path.
     */
    private String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /**
     * The last entry of the view manager's list is the screen opened most recently. With no screen
     * open, the index asked for is -1.
     */
    private ZaloView top() {
        return activity.viewManager.views.get(activity.viewManager.views.size() - 1);
    }

    /** Shows a host screen the way the host does: inflate, then fill, then title. */
    private LinearLayout show(ZaloView view) throws Exception {
        LinearLayout root = new LinearLayout(activity);
        // The root is a new LinearLayout that is not attached to the window. Each step is looked
        // up with getMethod, so it must be public on the screen's class, or NoSuchMethodException
        // is thrown. Each step is called through framework.invoke so that the hooks on it run. The
        // null Bundle stands for no saved state; SettingPrivateV2View, for example, then shows
        // seen setting 0.
        framework.invoke(view.getClass().getMethod("inflate", LayoutInflater.class, LinearLayout.class, Bundle.class), view, LayoutInflater.from(activity), root, null);
        framework.invoke(view.getClass().getMethod("initUI"), view);
        framework.invoke(view.getClass().getMethod("setActionBarTitle"), view);
        return root;
    }

    /**
     * This is a depth-first walk. A view that is not VISIBLE ends the walk for its whole subtree.
     * Only non-empty texts are kept, so in a fresh ListItemSetting only the title is collected:
     * the state is empty, and the tick and chevron are GONE.
     */
    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup group)
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), out);
    }

    private static List<String> shown(View root) {
        List<String> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    /**
     * Checks the view itself before its children, and returns the first row found. The match is
     * exact because List.contains compares whole strings, so "Storage" would not match a row
     * reading "Storage usage". The result is null when no visible row carries the title, and the
     * sheet checks below rely on that.
     */
    private static ListItemSetting row(View view, String title) {
        if (view instanceof ListItemSetting && shown(view).contains(title)) return (ListItemSetting) view;
        if (view instanceof ViewGroup group)
            for (int i = 0; i < group.getChildCount(); i++) {
                ListItemSetting found = row(group.getChildAt(i), title);
                if (found != null) return found;
            }
        return null;
    }

    /**
     * Gives the first CompoundButton in depth-first order. In a ListItemSetting that is the switch
     * or check box added to the row's end group.
     */
    private static CompoundButton control(View view) {
        if (view instanceof CompoundButton) return (CompoundButton) view;
        if (view instanceof ViewGroup group)
            for (int i = 0; i < group.getChildCount(); i++) {
                CompoundButton found = control(group.getChildAt(i));
                if (found != null) return found;
            }
        return null;
    }

    /** Opens the module's menu from its entry in the "Me" tab. */
    private LinearLayout openMenu() throws Exception {
        activity.openView(TabMeView.class, null, 1);
        TabMeView tabMe = (TabMeView) top();
        // buildItems is static, so the receiver is null. Called through the framework, it gives
        // the hooked list: index 2 is the module's entry and index 3 is a divider. In the plain
        // host list, index 2 is a divider.
        ArrayList<?> items = (ArrayList<?>) framework.invoke(TabMeView.class.getMethod("buildItems"), null);
        SettingData entry = (SettingData) items.get(2);
        assertEquals(text(R.string.app_name), entry.title);
        assertEquals(SettingDivider.class, items.get(3).getClass());
        // onItemClick is void, so the invoke is expected to give null. An entry whose tracking is
        // neither privacy nor business tools takes the host's last branch, which opens
        // SettingV2View.
        assertNull(framework.invoke(TabMeItemClickListener.class.getMethod("onItemClick", SettingData.class), tabMe.clickListener, entry));
        assertEquals(SettingV2View.class, top().getClass());
        return show(top());
    }

    @Test
    public void meTabEntryOpensMenuListingItsItems() throws Exception {
        // The host gives true only when the stored int is 1. Nothing is stored here, so the
        // expected result is false.
        assertEquals(false, framework.invoke(TabMeView.class.getMethod("isFullZInstantEnabled"), new TabMeView()));
        List<String> menu = shown(openMenu());
        // "Storage" is the row that SettingV2View's own inflate adds. It must not be among the
        // visible texts once the module's menu fills the screen.
        assertFalse(menu.contains("Storage"));
        // The text itself is the assertion message, so a failure names the missing item.
        for (int id : new int[]{R.string.catFeatures, R.string.catFeaturesDesc, R.string.importConfig, R.string.exportConfig, R.string.restartNote})
            assertTrue(text(id), menu.contains(text(id)));
    }

    @Test
    public void hostEntriesOpenTheirOwnScreens() throws Exception {
        activity.openView(TabMeView.class, null, 1);
        TabMeView tabMe = (TabMeView) top();
        SettingData privacy = (SettingData) TabMeView.buildItems().get(1);
        framework.invoke(TabMeItemClickListener.class.getMethod("onItemClick", SettingData.class), tabMe.clickListener, privacy);
        assertEquals(SettingPrivateV2View.class, top().getClass());
    }

    @Test
    public void subCategoryControlsSaveToConfig() throws Exception {
        // Chat head starts off, so the click below must turn it on for the later assertion to
        // pass.
        Config.set(Config.ENABLE_CHAT_HEAD, false);
        LinearLayout menu = openMenu();
        // Clicking the category row opens the sub-category screen, which becomes top().
        row(menu, text(R.string.catFeatures)).performClick();
        List<String> sub = shown(show(top()));
        assertTrue(sub.contains(text(R.string.subChatHead)));
        assertTrue(sub.contains(text(R.string.enableMicroG)));
        LinearLayout root = (LinearLayout) top().getViewLifecycleOwner();

        // performClick on the CompoundButton toggles it, and that toggle is what must write
        // Config.
        control(row(root, text(R.string.enableChatHead))).performClick();
        assertTrue(Config.getEnableChatHead());

        // The selection sheet is added to the window's decor view, not to root. For that reason
        // its rows are searched from decor.
        ListItemSetting variant = row(root, text(R.string.microGVariant));
        variant.performClick();
        View decor = activity.getWindow().getDecorView();
        row(decor, "MicroG (Reseam)").performClick();
        assertEquals("microg_reseam", Config.getSelectedMicroGVariantID());
        assertTrue(shown(variant).contains("MicroG (Reseam)"));

        // A sheet whose setter or closing animation fails is not left over the screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        // The 250 ms idle before this lets the previous sheet finish closing. On each pass, one
        // static field of the helper is set to null, so its call fails while the sheet is open or
        // closing. The field is restored before the assertion so that the next pass and later code
        // see the real value. The choice is clicked only if the sheet showed it.
        for (String setter : new String[]{"setEnableScrollY", "setMinimizedWithAnimation"}) {
            Field field = BottomSheetListSelectionHelper.class.getDeclaredField(setter);
            field.setAccessible(true);
            Object method = field.get(null);
            field.set(null, null);
            variant.performClick();
            ListItemSetting choice = row(decor, "MicroG (Vanced)");
            if (choice != null) choice.performClick();
            field.set(null, method);
            assertNull(row(decor, "MicroG (Reseam)"));
        }
    }

    @Test
    public void exportedConfigImportsBackThroughFilePicker() throws Exception {
        // The exported file then holds MicroG on. After it is switched off, a bad import must
        // leave it off and the good import must turn it back on.
        Config.set(Config.ENABLE_MICROG, true);
        LinearLayout menu = openMenu();
        row(menu, text(R.string.importConfig)).performClick();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());

        View export = null;
        // Only direct children of the menu are checked. The last host Button found wins.
        for (int i = 0; i < menu.getChildCount(); i++)
            if (menu.getChildAt(i) instanceof com.zing.zalo.zdesign.component.Button) export = menu.getChildAt(i);
        assertNotNull(export);
        ByteArrayOutputStream exported = new ByteArrayOutputStream();
        // The next insert is given id 1, and writes to the Downloads entry with that id go into
        // the exported buffer instead of a real file.
        shadowOf(activity.getContentResolver()).setNextDatabaseIdForInserts(1);
        shadowOf(activity.getContentResolver()).registerOutputStream(ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, 1), exported);
        export.performClick();
        // Runs the work posted to the main looper, so the export completes and its toast is shown
        // before it is checked.
        shadowOf(Looper.getMainLooper()).idle();
        // startsWith allows the toast to carry more text after the success message.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(text(R.string.exportSuccess)));
        File file = File.createTempFile("config", ".json");
        Files.write(file.toPath(), exported.toByteArray());

        Config.set(Config.ENABLE_MICROG, false);
        File bad = File.createTempFile("bad", ".json");
        Files.writeString(bad.toPath(), "not json");
        // A file that is not JSON must leave Config unchanged. An exception coming out of invoke
        // would fail the test.
        pick(bad);
        assertFalse(Config.getEnableMicroG());
        pick(file);
        assertTrue(Config.getEnableMicroG());
    }

    private void pick(File file) throws Exception {
        // onActivityResult is protected, so getDeclaredMethod on Activity finds it where getMethod
        // would not. The picker's result is passed as request code 3636 and RESULT_OK, with the
        // file's file: Uri as its data.
        framework.invoke(Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class), activity, 3636, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }
}
