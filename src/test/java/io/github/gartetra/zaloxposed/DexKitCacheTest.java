/*
 * DexKitCache runs each query once per key, against the host app's classes, and keeps a failed
 * query as an empty result.
 */
package io.github.gartetra.zaloxposed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import io.github.gartetra.zaloxposed.utilities.DexKitCache;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.luckypray.dexkit.DexKitBridge;
import org.luckypray.dexkit.query.FindClass;
import org.luckypray.dexkit.query.matchers.ClassMatcher;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DexKitCacheTest {
    /**
     * The test's own loader resolves the DexKit results, so the host classes must be on the test
     * classpath.
     */
    private final ClassLoader loader = getClass().getClassLoader();

    @Test
    public void runsEachQueryOncePerKey() {
        // The path of the host APK comes from the host.app system property.
        DexKitBridge bridge = DexKitBridge.create(System.getProperty("host.app"));
        AtomicInteger runs = new AtomicInteger();
        for (int i = 0; i < 2; i++) {
            Class<?> found = DexKitCache.GetClass("Test_ZaloActivity", () -> {
                runs.incrementAndGet();
                return bridge.findClass(FindClass.create().matcher(ClassMatcher.create().className("com.zing.zalo.activity.ZaloActivity")));
            }, loader);
            assertEquals("com.zing.zalo.activity.ZaloActivity", found.getName());
        }
        // The cache is a static map for the whole process, so the second pass is served from it
        // and the supplier counter stays at 1. Each test uses its own key, which keeps their
        // entries apart.
        assertEquals(1, runs.get());
    }

    @Test
    public void failedQueryIsCachedAsNotFound() {
        AtomicInteger runs = new AtomicInteger();
        for (int i = 0; i < 2; i++)
            assertNull(DexKitCache.GetMethod("Test_Failing", () -> {
                runs.incrementAndGet();
                // The cache catches this exception and stores an empty list, which GetMethod turns
                // into null on both passes.
                throw new IllegalStateException("query failed");
            }, loader));
        assertEquals(1, runs.get());
    }
}
