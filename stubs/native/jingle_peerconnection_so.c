/*
 * Stand-in for WebRTC's native noise suppressor (libjingle_peerconnection_so), which no package
 * serves for a JVM: the instance always exists and each frame passes through unchanged.
 */
#include <jni.h>

JNIEXPORT jboolean JNICALL Java_org_webrtc_NoiseSuppressor_nativeCreateNsInstance(JNIEnv *env, jclass cls, jint frequency, jint mode)
{
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_org_webrtc_NoiseSuppressor_nativeFreeNsInstance(JNIEnv *env, jclass cls)
{
    return JNI_TRUE;
}

JNIEXPORT jlong JNICALL Java_org_webrtc_NoiseSuppressor_nativeNsProcess(JNIEnv *env, jclass cls, jshortArray in, jshortArray out, jshort samples)
{
    if (in == NULL)
        return -2;
    if (out == NULL)
        return -3;
    jshort *frame = (*env)->GetShortArrayElements(env, in, NULL);
    (*env)->SetShortArrayRegion(env, out, 0, samples, frame);
    (*env)->ReleaseShortArrayElements(env, in, frame, JNI_ABORT);
    return 0;
}
