/*
 * Exports the module config as JSON to the public Downloads folder and imports it back through a
 * document picker. On API 29 and newer, export writes through MediaStore, and it falls back to a
 * direct file write when that path yields no URI or stream. Import launches the picker with a
 * fixed request code. The hook on Activity.onActivityResult catches that code in any activity,
 * passes the chosen URI to Config and reports the outcome with a toast posted to the main thread.
 */
package io.github.gartetra.zaloxposed.hooks.functional;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.Toast;

import io.github.gartetra.zaloxposed.hooks.BaseHook;
import io.github.gartetra.zaloxposed.utilities.Config;
import io.github.gartetra.zaloxposed.utilities.Logger;
import io.github.gartetra.zaloxposed.utilities.S;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class ConfigImportExportHook extends BaseHook {
    /**
     * Links the picker launch to the onActivityResult hook; results that carry any other request
     * code go to the original method.
     */
    private static final int REQUEST_CODE_IMPORT_CONFIG = 3636;

    @Override
    public void installHooks() throws NoSuchMethodException {
        doHook(Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class), 10, chain -> {
            if ((int) chain.getArg(0) != REQUEST_CODE_IMPORT_CONFIG) return chain.proceed();

            int resultCode = (int) chain.getArg(1);
            Intent data = (Intent) chain.getArg(2);
            Activity activity = (Activity) chain.getThisObject();

            // A cancelled picker or a missing URI does nothing, but the result is still consumed
            // because the hook returns null below.
            if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null)
                handleImportUri(activity, data.getData());

            return null;
        });
    }

    /**
     * Export Config to the public Download folder.
     *
     * @param context Context for ContentResolver
     */
    public static void ExportToDownloadFolder(final Context context) {
        try {
            String jsonContent = Config.getConfigJsonString();
            boolean success = false;
            // Stays empty unless a write succeeds, and is appended to the success toast text.
            String filePath = "";

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Android 10+ (API 29+): Use MediaStore to write directly to Download folder
                ContentResolver resolver = context.getContentResolver();
                Uri collection = MediaStore.Downloads.EXTERNAL_CONTENT_URI;
                String relativePath = Environment.DIRECTORY_DOWNLOADS + "/ZaloXposed/";

                // Delete existing file if present
                String dest = "zaloxposed_config.json";
                // Deletes any earlier entry with the same display name before inserting; a failure
                // here is ignored and the insert still runs.
                try {
                    resolver.delete(collection, MediaStore.MediaColumns.DISPLAY_NAME + " = ?", new String[]{dest});
                } catch (Exception ignored) {
                }

                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, dest);
                values.put(MediaStore.MediaColumns.MIME_TYPE, "application/json");
                values.put(MediaStore.Downloads.RELATIVE_PATH, relativePath);

                try {
                    Uri uri = resolver.insert(collection, values);
                    if (uri != null) {
                        // Mode "rwt" truncates any existing content before the JSON is written.
                        try (OutputStream os = resolver.openOutputStream(uri, "rwt")) {
                            if (os != null) {
                                os.write(jsonContent.getBytes(StandardCharsets.UTF_8));
                                os.flush();
                                success = true;
                                filePath = "Download/ZaloXposed/" + dest;
                            }
                        }
                    }
                } catch (Exception e) {
                    Logger.e(e);
                }
            }

            // Also reached on API 29 and newer when insert returns null, no stream opens, or
            // either of them throws.
            if (!success) {
                // Fallback method for Android 9 and below, or if MediaStore insert fails
                File downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                File moduleDir = new File(downloadDir, "ZaloXposed");
                if (!moduleDir.exists())
                    moduleDir.mkdirs();

                File file = new File(moduleDir, "zaloxposed_config.json");
                success = Config.exportToFile(file);
                if (success)
                    filePath = file.getAbsolutePath();
            }

            final String finalPath = filePath;
            final boolean finalSuccess = success;

            // Toasts are posted to the main looper, so this method can be called from a background
            // thread.
            new Handler(Looper.getMainLooper()).post(() -> {
                if (finalSuccess) {
                    Toast.makeText(context, S.tr("exportSuccess") + finalPath, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(context, S.tr("exportFailed"), Toast.LENGTH_SHORT).show();
                }
            });
        } catch (Exception ex) {
            Logger.e(ex);
        }
    }

    public static void ImportUsingFilePicker(Context context) {
        try {
            Context ctx = context;
            Activity activity = null;
            // Unwraps ContextWrapper layers until an Activity is found, because
            // startActivityForResult needs one. A context that is not a wrapper ends the loop with
            // activity still null.
            while (ctx instanceof ContextWrapper) {
                if (ctx instanceof Activity) {
                    activity = (Activity) ctx;
                    break;
                }
                ctx = ((ContextWrapper) ctx).getBaseContext();
            }

            if (activity == null) {
                new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context, S.tr("openFilePickerFailed"), Toast.LENGTH_SHORT).show());
                return;
            }

            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("*/*");
            intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"application/json", "text/*"});
            activity.startActivityForResult(intent, REQUEST_CODE_IMPORT_CONFIG);
        } catch (Exception ex) {
            Logger.e(ex);
            // Fallback
            try {
                // The fallback uses ACTION_GET_CONTENT and runs only when the given context is
                // itself an Activity.
                if (context instanceof Activity) {
                    Intent fileAppIntent = new Intent(Intent.ACTION_GET_CONTENT);
                    fileAppIntent.setType("*/*");
                    ((Activity) context).startActivityForResult(fileAppIntent, REQUEST_CODE_IMPORT_CONFIG);
                }
            } catch (Exception fallbackEx) {
                Logger.e(fallbackEx);
            }
        }
    }

    /**
     * Config.importFromStream decides whether the import succeeded, and a null stream counts as
     * failure. An exception instead produces a toast that carries its message.
     */
    private static void handleImportUri(Context context, Uri uri) {
        try {
            boolean success = false;
            try (InputStream is = context.getContentResolver().openInputStream(uri)) {
                if (is != null)
                    success = Config.importFromStream(is);
            }

            final boolean finalSuccess = success;
            new Handler(Looper.getMainLooper()).post(() -> {
                if (finalSuccess) {
                    Toast.makeText(context, S.tr("importSuccess"), Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(context, S.tr("importFailed"), Toast.LENGTH_SHORT).show();
                }
            });
        } catch (Exception ex) {
            Logger.e(ex);
            new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context, S.tr("importErrorFormatted", ex.getMessage()), Toast.LENGTH_SHORT).show());
        }
    }
}
