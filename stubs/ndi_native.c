/*
 * Stand-in for the two native libraries that MainActivity loads: "ndi" (the NDI runtime) and
 * "ndihandler" (its JNI bridge). Neither exists for this host, so the build compiles this one file
 * into libndi.so and libndihandler.so, only so that System.loadLibrary finds them. The NDI work
 * itself is done in Java by the stand-in under stubs/ (see README.md).
 */
#include <jni.h>

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    (void) vm;
    (void) reserved;
    return JNI_VERSION_1_6;
}
