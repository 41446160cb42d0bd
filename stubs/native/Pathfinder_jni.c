/* Stand-in for Pathfinder's native library Pathfinder_jni: the two native methods of merlin.MerlinApp.
 * The native renderer they configured is itself a stand-in here, so they only record what they are given. */
#include <jni.h>
#include <stdio.h>

static char s_installDir[4096];

JNIEXPORT void JNICALL Java_merlin_MerlinApp_setNativeInstallDir(JNIEnv *env, jclass cls, jstring dir) {
    const char *s = (*env)->GetStringUTFChars(env, dir, NULL);
    snprintf(s_installDir, sizeof(s_installDir), "%s", s);
    (*env)->ReleaseStringUTFChars(env, dir, s);
}

JNIEXPORT void JNICALL Java_merlin_MerlinApp_addNativeResourceDir(JNIEnv *env, jclass cls, jstring resDir) {
}
