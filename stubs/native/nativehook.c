/*
 * Stand-in for the module's native library (libzaloxposed), whose source is not part of this
 * project. It exports only what the Java side calls: NativeHook.installHooks, which here installs
 * no native hooks and returns, so that the module starts on a machine without the real library.
 */
#include <jni.h>

JNIEXPORT void JNICALL Java_io_github_gartetra_zaloxposed_hooks_nativehook_NativeHook_installHooks(JNIEnv *env, jobject self) {
    (void) env;
    (void) self;
}
