/*
 * Finds classes in the loaded app that have the shape of compiled `R` classes, and looks up
 * integer resource IDs in them by field name through reflection. Init runs a DexKit query for
 * method-less direct subclasses of Object outside the androidx., org., com. and kotlinx. prefixes
 * that declare a static int field. It filters each candidate with IsResourceClass and keeps the
 * survivors in a shared static list. GetResourceIdByName only searches that list, so Init must run
 * first; until then, and on any failure, it logs and returns 0.
 */
package io.github.gartetra.zaloxposed.utilities;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;

import org.luckypray.dexkit.DexKitBridge;
import org.luckypray.dexkit.query.FindClass;
import org.luckypray.dexkit.query.enums.StringMatchType;
import org.luckypray.dexkit.query.matchers.ClassMatcher;
import org.luckypray.dexkit.query.matchers.FieldMatcher;
import org.luckypray.dexkit.query.matchers.FieldsMatcher;

public final class ResourceHelper {
    private static final ArrayList<Class<?>> resourceClasses = new ArrayList<>();

    private ResourceHelper() {}

    public static void Init(DexKitBridge bridge, ClassLoader classLoader) {
      // Clearing first means a repeated Init replaces the list instead of appending duplicate
      // classes.
      resourceClasses.clear();
      try {
          // The query runs inside the supplier lambda, and its result is fetched through
          // DexKitCache under this key together with the class loader.
          for (Class<?> clazz : DexKitCache.GetClasses("ResourceHelper_Candidates", () -> bridge.findClass(FindClass.create()
            .matcher(ClassMatcher.create().superClass("java.lang.Object").methodCount(0)
              .not(ClassMatcher.create().className("androidx.", StringMatchType.StartsWith))
              .not(ClassMatcher.create().className("org.", StringMatchType.StartsWith))
              .not(ClassMatcher.create().className("com.", StringMatchType.StartsWith))
              .not(ClassMatcher.create().className("kotlinx.", StringMatchType.StartsWith))
              .fields(FieldsMatcher.create().add(FieldMatcher.create()
                .modifiers(Modifier.STATIC)
                .type(int.class))))), classLoader)) {
              // The DexKit match is coarse, so each candidate is checked reflectively before it is
              // kept.
              if (!IsResourceClass(clazz)) continue;
              resourceClasses.add(clazz);
          }
      } catch (Throwable t) {
          // A throw part-way through leaves in the list whatever classes were added before it.
          Logger.e(t);
      }
    }

    public static int GetResourceIdByName(String name) {
        try {
            if (resourceClasses.isEmpty()) {
              Logger.e("Resource classes not found");
              return 0;
            }

            Field resourceField = null;
            // Classes are tried in list order, and the first one with an int field of this name
            // wins; the same name in later classes is ignored.
            for (Class<?> resClazz : resourceClasses) {
                try {
                    resourceField = resClazz.getDeclaredField(name);
                    if (resourceField.getType() == Integer.TYPE) {
                        resourceField.setAccessible(true);
                        break;
                    }
                    // A field of the right name but another type, such as an int[] styleable, is
                    // dropped so the search goes on to the next class.
                    resourceField = null;
                } catch (NoSuchFieldException ignored) {
                }
            }

            if (resourceField == null) {
              Logger.e("Target resource field not found");
              return 0;
            }

            // The field is static, so the receiver is null.
            return resourceField.getInt(null);
        } catch (Exception e) {
            Logger.e(e);
            return 0;
        }
    }

    /** Checks whether a class matches the shape the compiler emits for `R` classes. */
    private static boolean IsResourceClass(Class<?> clazz) {
      if (clazz.isInterface() || clazz.isEnum() || clazz.isArray() || clazz.isPrimitive()
        || clazz.getSuperclass() != Object.class
        || clazz.getInterfaces().length != 0) return false;

      Field[] fields = clazz.getDeclaredFields();
      if (fields.length == 0) return false;
      if (clazz.getDeclaredMethods().length != 0) return false;
      // At most one constructor is allowed, matching the single implicit constructor of such a
      // class.
      if (clazz.getDeclaredConstructors().length > 1) return false;

      boolean hasResourceField = false;
      for (Field field : fields) {
        if (!Modifier.isStatic(field.getModifiers())) return false;
        Class<?> fieldType = field.getType();

        // int[] fields are accepted without reading their values.
        if (fieldType == int[].class) continue; // styleable
        if (fieldType != int.class) return false;

        field.setAccessible(true);
        int resourceKey;
        try {
          resourceKey = field.getInt(null);
        } catch (Throwable t) {
          return false;
        }

        // For example 0x7f0a0012 >>> 24 is 0x7f, so the field counts as an app resource ID; a
        // value of 5 passes the else-branch check as a small index, while 0x01010000 rejects the
        // whole class.
        if (resourceKey >>> 24 == 0x7f) { // APK resource
          hasResourceField = true;
        } else if (resourceKey < 0 || resourceKey >= 0x10000) { // small index
          return false;
        }
      }

      // A class holding only small indices and arrays is rejected; it needs at least one 0x7f ID.
      return hasResourceField;
    }
}
