/*
 * Describes the fixed set of supported MicroG builds and resolves the one chosen in config. Each
 * entry carries an id matched against config, a display name used in dialogs, the package and
 * account type used for provider queries, and a download link. The constructor is private, so the
 * entries in this array are the only instances.
 */
package io.github.gartetra.zaloxposed.microg;

import android.text.TextUtils;

import io.github.gartetra.zaloxposed.utilities.Config;

import java.util.Objects;

public final class MicroGVariant {
    /**
     * Ids must stay unique, because GetSelectedVariant returns the first entry whose id matches.
     */
    public static final MicroGVariant[] availableVariants = new MicroGVariant[]{
            new MicroGVariant("microg_morphe", "MicroG RE (Morphe)", "app.revanced.android.gms", "app.revanced", "https://morphe.software/microg"),
            new MicroGVariant("microg_reseam", "MicroG (Reseam)", "app.reseam.android.gms", "app.reseam", "https://reseam.app/download/#gmscore"),
            new MicroGVariant("microg_vanced", "MicroG (Vanced)", "com.mgoogle.android.gms", "com.mgoogle", "https://github.com/TeamVanced/VancedMicroG/releases/latest/"),
    };

    public final String id;
    public final String displayName;
    public final String packageName;
    public final String accountType;
    public final String downloadUrl;

    private MicroGVariant(String id, String displayName, String packageName, String accountType, String downloadUrl) {
        this.id = id;
        this.displayName = displayName;
        this.packageName = packageName;
        this.accountType = accountType;
        this.downloadUrl = downloadUrl;
    }

    /**
     * @return
     *  - <b>NULL</b> if no selected variant
     *  - Selected variant
     */
    public static MicroGVariant GetSelectedVariant() {
        // A null or empty stored id, or an id that matches no entry, yields null.
        var id = Config.getSelectedMicroGVariantID();
        if (TextUtils.isEmpty(id)) return null;

        for (var variant : availableVariants)
            if (Objects.equals(variant.id, id))
                return variant;

        return null;
    }

}
