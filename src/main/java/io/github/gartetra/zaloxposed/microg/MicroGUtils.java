/*
 * Helpers for using a MicroG account provider: they resolve the selected variant, check whether a
 * package is installed and whether the accounts permission is granted, read accounts from the
 * variant's content provider, and offer a download dialog when the provider is missing. Most
 * helpers fall back to the application context from CoreUtilityHelper when given null. They
 * swallow failures and return false, null or 0 instead of throwing. Positive install checks are
 * cached for the life of the process in a concurrent map.
 */
package io.github.gartetra.zaloxposed.microg;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorDescription;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Parcelable;
import android.text.TextUtils;

import io.github.gartetra.zaloxposed.MorpheConstants;
import io.github.gartetra.zaloxposed.utilities.CoreUtilityHelper;
import io.github.gartetra.zaloxposed.utilities.Logger;
import io.github.gartetra.zaloxposed.utilities.S;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class MicroGUtils {
    public static final String ACCOUNTS_PERMISSION = "android.permission.GET_ACCOUNTS";

    /**
     * Only true is ever stored, so a package that was not found is looked up again on the next
     * call and a later install is noticed.
     */
    private static final Map<String, Boolean> installedPackages = new ConcurrentHashMap<>();

    private MicroGUtils() {
    }

    /**
     * Does nothing when no variant is selected, and ignores any runtime failure while building or
     * showing the dialog.
     */
    public static void ShowAlertDialogMicroGMissing(Activity activity) {
        var variant =  MicroGVariant.GetSelectedVariant();
        if (variant == null) return;

        try {
            new AlertDialog.Builder(activity)
                    .setTitle(S.tr("microGMissingTitle", variant.displayName))
                    .setMessage(S.tr("microGMissingDesc", variant.displayName))
                    .setNegativeButton(S.tr("cancel"), null)
                    .setPositiveButton(S.tr("gotoDownload"), (dialog, which) -> {
                        // If no app can open the download link, the tap is silently ignored.
                        try {
                            var intent = new Intent(Intent.ACTION_VIEW, Uri.parse(variant.downloadUrl));
                            activity.startActivity(intent);
                        } catch (ActivityNotFoundException ex) { }
                    })
                    .show();
        } catch (RuntimeException ignored) { }
    }

    /**
     * Returns the package's version code, or 0 when the package is not installed.
     */
    public static int GetMicroGVersionCode(Context context, String packageName) {
        try {
            // On Android P and later the 64-bit long version code is masked to its low 32 bits
            // before the cast, e.g. 0x100000005 becomes 5.
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                    ? (int) (context.getPackageManager().getPackageInfo(packageName, 0).getLongVersionCode() & 0xFFFFFFFFL)
                    : context.getPackageManager().getPackageInfo(packageName, 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    /**
     * @return
     *  - <b>NULL</b> if <b>MicroG</b> is <b>disabled</b>
     *  - <b>NULL</b> if no selected variant
     *  - Selected variant
     */
    public static MicroGVariant GetEnabledVariant() {
        return !MorpheConstants.isEnableMicroG() ? null : MicroGVariant.GetSelectedVariant();
    }

    /**
     * An empty name is false. Otherwise the package must be present and enabled, or it must
     * register an account authenticator when the package manager lookup throws.
     */
    public static boolean IsPackageInstalled(Context context, String packageName) {
        if (TextUtils.isEmpty(packageName)) return false;

        Boolean cachedValue = installedPackages.get(packageName);
        // A cached entry can only be true, so a hit returns at once without touching the context.
        if (cachedValue != null) return cachedValue;

        if (context == null) context = CoreUtilityHelper.GetAppContext();
        if (context == null) return false;

        boolean hasPackage = false;

        try {
            var applicationInfo = context.getPackageManager().getPackageInfo(packageName, 0).applicationInfo;
            // A package that is found but disabled yields false and skips the authenticator
            // fallback. A null applicationInfo is turned into an exception so that it takes the
            // fallback path.
            if (applicationInfo != null) hasPackage = applicationInfo.enabled;
            else throw new NullPointerException();
        } catch (Throwable packageEx) {
            // A package counts as installed if it supplies an account authenticator, even when the
            // package manager lookup failed.
            try {
                for (AuthenticatorDescription acctType : AccountManager.get(context).getAuthenticatorTypes()) {
                    if (packageName.equals(acctType.packageName)) {
                        hasPackage = true;
                        break;
                    }
                }
            } catch (Throwable ignored) { }
        }

        if (hasPackage) installedPackages.put(packageName, true);
        return hasPackage;
    }

    /**
     * Returns true only when GET_ACCOUNTS is granted to the given context or the application
     * context; any error counts as not granted.
     */
    public static boolean HasGetAccountsPermission(Context context) {
        if (context == null) context = CoreUtilityHelper.GetAppContext();
        if (context == null) return false;

        try {
            if (context.checkSelfPermission(ACCOUNTS_PERMISSION) == PackageManager.PERMISSION_GRANTED)
                return true;
        } catch (Throwable ignored) { }

        return false;
    }

    /**
     * Asks the variant's accounts provider for accounts of the variant's account type. Returns
     * null when there is no variant, no context, no reply or an error, and an empty array when the
     * reply has no accounts entry.
     */
    public static Account[] QueryAccounts(Context context, MicroGVariant variant) {
        if (variant == null) return null;
        if (context == null) context = CoreUtilityHelper.GetAppContext();
        if (context == null) return null;

        try {
            var uri = Uri.parse("content://" + variant.packageName + ".auth.accounts");

            var result = context.getContentResolver().call(uri,"get_accounts", variant.accountType, null);
            if (result == null) return null;

            Parcelable[] parcels;
            // The typed overload exists from Android 13; older releases use the untyped call.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                parcels = result.getParcelableArray("accounts", Account.class);
            else
                parcels = result.getParcelableArray("accounts");

            if (parcels == null) return new Account[0];

            var accounts = new ArrayList<Account>(parcels.length);
            // Entries that are not Account instances are dropped instead of failing the whole
            // result.
            for (var parcel : parcels)
                if (parcel instanceof Account acct)
                    accounts.add(acct);

            return accounts.toArray(new Account[0]);
        } catch (Throwable t) {
            // Errors are logged and then reported to the caller as null, the same as having no
            // reply.
            Logger.e(t);
            return null;
        }
    }

    /**
     * Returns the object itself if it is a Context. Otherwise returns the first non-null
     * Context-typed field found by reflection, or null when there is none.
     */
    public static Context FindContext(Object object) {
        if (object instanceof Context) return (Context) object;

        if (object == null) return null;

        Class<?> clazz;
        // Walks from the runtime class up to, but not including, Object, so a field declared in a
        // subclass is found before a field in its superclass.
        for (clazz = object.getClass(); clazz != null && clazz != Object.class; clazz = clazz.getSuperclass()) {
            for (Field field : clazz.getDeclaredFields()) {
                if (Context.class.isAssignableFrom(field.getType())) {
                    try {
                        // A field that cannot be made accessible or read is skipped, and the
                        // search goes on.
                        field.setAccessible(true);
                        var ctx = field.get(object);
                        if (ctx instanceof Context)
                            return (Context) ctx;
                    } catch (Throwable ignored) { }
                }
            }
        }

        return null;
    }
}
