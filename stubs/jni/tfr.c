/*
 * STAND-IN for the handwriting recognition library libtfr, which can't be had. Each native method
 * of com.selletor.lib.tfr.TfrLib is forwarded to the static Java method of the same name and
 * signature in engine.stub.TfrStandIn (stubs/java), which recognises from the strokes.
 * Built by build/android.sh into target/jni/libtfr.so.
 */
#include <jni.h>

static jclass K(JNIEnv *e) { return (*e)->FindClass(e, "engine/stub/TfrStandIn"); }

static jmethodID M(JNIEnv *e, jclass k, const char *name, const char *sig) {
  return (*e)->GetStaticMethodID(e, k, name, sig);
}

JNIEXPORT jstring JNICALL Java_com_selletor_lib_tfr_TfrLib_TfrRecogVersion(JNIEnv *e, jobject self) {
  jclass k = K(e);
  return (jstring) (*e)->CallStaticObjectMethod(e, k, M(e, k, "TfrRecogVersion", "()Ljava/lang/String;"));
}

JNIEXPORT jint JNICALL Java_com_selletor_lib_tfr_TfrLib_TfrInitRecogCodeList(JNIEnv *e, jobject self, jobject a0) {
  jclass k = K(e);
  return (*e)->CallStaticIntMethod(e, k, M(e, k, "TfrInitRecogCodeList", "(Ljava/nio/ByteBuffer;)I"), a0);
}

JNIEXPORT jint JNICALL Java_com_selletor_lib_tfr_TfrLib_TfrAddRecogCodeList(JNIEnv *e, jobject self, jobject a0, jintArray a1, jint a2) {
  jclass k = K(e);
  return (*e)->CallStaticIntMethod(e, k, M(e, k, "TfrAddRecogCodeList", "(Ljava/nio/ByteBuffer;[II)I"), a0, a1, a2);
}

JNIEXPORT jint JNICALL Java_com_selletor_lib_tfr_TfrLib_TfrInitUnrecogCodeList(JNIEnv *e, jobject self, jobject a0) {
  jclass k = K(e);
  return (*e)->CallStaticIntMethod(e, k, M(e, k, "TfrInitUnrecogCodeList", "(Ljava/nio/ByteBuffer;)I"), a0);
}

JNIEXPORT jint JNICALL Java_com_selletor_lib_tfr_TfrLib_TfrAddUnrecogCodeList(JNIEnv *e, jobject self, jobject a0, jintArray a1, jint a2) {
  jclass k = K(e);
  return (*e)->CallStaticIntMethod(e, k, M(e, k, "TfrAddUnrecogCodeList", "(Ljava/nio/ByteBuffer;[II)I"), a0, a1, a2);
}

JNIEXPORT jint JNICALL Java_com_selletor_lib_tfr_TfrLib_TfrUserDicLoad(JNIEnv *e, jobject self, jobject a0, jstring a1) {
  jclass k = K(e);
  return (*e)->CallStaticIntMethod(e, k, M(e, k, "TfrUserDicLoad", "(Ljava/nio/ByteBuffer;Ljava/lang/String;)I"), a0, a1);
}

JNIEXPORT jint JNICALL Java_com_selletor_lib_tfr_TfrLib_TfrUserDicSave(JNIEnv *e, jobject self, jobject a0, jstring a1) {
  jclass k = K(e);
  return (*e)->CallStaticIntMethod(e, k, M(e, k, "TfrUserDicSave", "(Ljava/nio/ByteBuffer;Ljava/lang/String;)I"), a0, a1);
}

JNIEXPORT jint JNICALL Java_com_selletor_lib_tfr_TfrLib_TfrUserDicUnload(JNIEnv *e, jobject self, jobject a0) {
  jclass k = K(e);
  return (*e)->CallStaticIntMethod(e, k, M(e, k, "TfrUserDicUnload", "(Ljava/nio/ByteBuffer;)I"), a0);
}

JNIEXPORT jint JNICALL Java_com_selletor_lib_tfr_TfrLib_TfrCandGet(JNIEnv *e, jobject self, jobject a0, jshort a1, jshort a2, jshort a3, jobject a4, jintArray a5, jintArray a6) {
  jclass k = K(e);
  return (*e)->CallStaticIntMethod(e, k, M(e, k, "TfrCandGet", "(Ljava/nio/ByteBuffer;SSSLcom/selletor/lib/tfr/TfrCand;[I[I)I"), a0, a1, a2, a3, a4, a5, a6);
}

JNIEXPORT jint JNICALL Java_com_selletor_lib_tfr_TfrLib_TfrFreeRecog(JNIEnv *e, jobject self, jobject a0, jobject a1, jobject a2) {
  jclass k = K(e);
  return (*e)->CallStaticIntMethod(e, k, M(e, k, "TfrFreeRecog", "(Ljava/nio/ByteBuffer;Ljava/util/ArrayList;Lcom/selletor/lib/tfr/TfrCand;)I"), a0, a1, a2);
}

JNIEXPORT jint JNICALL Java_com_selletor_lib_tfr_TfrLib_TfrFreeStart(JNIEnv *e, jobject self, jobject a0) {
  jclass k = K(e);
  return (*e)->CallStaticIntMethod(e, k, M(e, k, "TfrFreeStart", "(Ljava/nio/ByteBuffer;)I"), a0);
}

JNIEXPORT jchar JNICALL Java_com_selletor_lib_tfr_TfrLib_TfrGetGestureCode(JNIEnv *e, jobject self, jobject a0, jobject a1) {
  jclass k = K(e);
  return (*e)->CallStaticCharMethod(e, k, M(e, k, "TfrGetGestureCode", "(Ljava/nio/ByteBuffer;Ljava/util/ArrayList;)C"), a0, a1);
}

JNIEXPORT jint JNICALL Java_com_selletor_lib_tfr_TfrLib_TfrFreeEnd(JNIEnv *e, jobject self, jobject a0) {
  jclass k = K(e);
  return (*e)->CallStaticIntMethod(e, k, M(e, k, "TfrFreeEnd", "(Ljava/nio/ByteBuffer;)I"), a0);
}

JNIEXPORT jint JNICALL Java_com_selletor_lib_tfr_TfrLib_TfrSegmentGet(JNIEnv *e, jobject self, jobject a0, jintArray a1, jintArray a2) {
  jclass k = K(e);
  return (*e)->CallStaticIntMethod(e, k, M(e, k, "TfrSegmentGet", "(Ljava/nio/ByteBuffer;[I[I)I"), a0, a1, a2);
}

JNIEXPORT jint JNICALL Java_com_selletor_lib_tfr_TfrLib_TfrWordDicLoad(JNIEnv *e, jobject self, jobject a0, jobject a1) {
  jclass k = K(e);
  return (*e)->CallStaticIntMethod(e, k, M(e, k, "TfrWordDicLoad", "(Ljava/nio/ByteBuffer;Lcom/selletor/lib/tfr/TfrDictionary;)I"), a0, a1);
}

JNIEXPORT jint JNICALL Java_com_selletor_lib_tfr_TfrLib_TfrWordDicUnload(JNIEnv *e, jobject self, jobject a0, jobject a1) {
  jclass k = K(e);
  return (*e)->CallStaticIntMethod(e, k, M(e, k, "TfrWordDicUnload", "(Ljava/nio/ByteBuffer;Lcom/selletor/lib/tfr/TfrDictionary;)I"), a0, a1);
}

JNIEXPORT jint JNICALL Java_com_selletor_lib_tfr_TfrLib_TfrMultiCharRecog(JNIEnv *e, jobject self, jobject a0, jobject a1, jobject a2, jchar a3, jobject a4) {
  jclass k = K(e);
  return (*e)->CallStaticIntMethod(e, k, M(e, k, "TfrMultiCharRecog", "(Ljava/nio/ByteBuffer;Ljava/util/ArrayList;Ljava/util/ArrayList;CLcom/selletor/lib/tfr/TfrCand;)I"), a0, a1, a2, a3, a4);
}

JNIEXPORT jint JNICALL Java_com_selletor_lib_tfr_TfrLib_TfrOneLineRecog(JNIEnv *e, jobject self, jobject a0, jobject a1, jobject a2) {
  jclass k = K(e);
  return (*e)->CallStaticIntMethod(e, k, M(e, k, "TfrOneLineRecog", "(Ljava/nio/ByteBuffer;Ljava/util/ArrayList;Lcom/selletor/lib/tfr/TfrCand;)I"), a0, a1, a2);
}

JNIEXPORT jint JNICALL Java_com_selletor_lib_tfr_TfrLib_TfrOneLineRecogWithFrame(JNIEnv *e, jobject self, jobject a0, jobject a1, jshort a2, jshort a3, jshort a4, jchar a5, jobject a6) {
  jclass k = K(e);
  return (*e)->CallStaticIntMethod(e, k, M(e, k, "TfrOneLineRecogWithFrame", "(Ljava/nio/ByteBuffer;Ljava/util/ArrayList;SSSCLcom/selletor/lib/tfr/TfrCand;)I"), a0, a1, a2, a3, a4, a5, a6);
}

JNIEXPORT jint JNICALL Java_com_selletor_lib_tfr_TfrLib_TfrOneCharRecog(JNIEnv *e, jobject self, jobject a0, jobject a1, jobject a2, jobject a3) {
  jclass k = K(e);
  return (*e)->CallStaticIntMethod(e, k, M(e, k, "TfrOneCharRecog", "(Ljava/nio/ByteBuffer;Ljava/util/ArrayList;Lcom/selletor/lib/tfr/TfrRecParameter;Lcom/selletor/lib/tfr/TfrCand;)I"), a0, a1, a2, a3);
}

JNIEXPORT jint JNICALL Java_com_selletor_lib_tfr_TfrLib_TfrRecDicLoad(JNIEnv *e, jobject self, jobject a0, jobject a1) {
  jclass k = K(e);
  return (*e)->CallStaticIntMethod(e, k, M(e, k, "TfrRecDicLoad", "(Ljava/nio/ByteBuffer;Lcom/selletor/lib/tfr/TfrDictionary;)I"), a0, a1);
}

JNIEXPORT jint JNICALL Java_com_selletor_lib_tfr_TfrLib_TfrOneVerticalLineRecog(JNIEnv *e, jobject self, jobject a0, jobject a1, jobject a2) {
  jclass k = K(e);
  return (*e)->CallStaticIntMethod(e, k, M(e, k, "TfrOneVerticalLineRecog", "(Ljava/nio/ByteBuffer;Ljava/util/ArrayList;Lcom/selletor/lib/tfr/TfrCand;)I"), a0, a1, a2);
}

JNIEXPORT jint JNICALL Java_com_selletor_lib_tfr_TfrLib_TfrOneCharUserRegist(JNIEnv *e, jobject self, jobject a0, jobject a1, jobject a2, jchar a3) {
  jclass k = K(e);
  return (*e)->CallStaticIntMethod(e, k, M(e, k, "TfrOneCharUserRegist", "(Ljava/nio/ByteBuffer;Ljava/util/ArrayList;Lcom/selletor/lib/tfr/TfrRecParameter;C)I"), a0, a1, a2, a3);
}

JNIEXPORT jint JNICALL Java_com_selletor_lib_tfr_TfrLib_TfrRecDicUnload(JNIEnv *e, jobject self, jobject a0, jobject a1) {
  jclass k = K(e);
  return (*e)->CallStaticIntMethod(e, k, M(e, k, "TfrRecDicUnload", "(Ljava/nio/ByteBuffer;Lcom/selletor/lib/tfr/TfrDictionary;)I"), a0, a1);
}

JNIEXPORT jint JNICALL Java_com_selletor_lib_tfr_TfrLib_TfrLangDicLoad(JNIEnv *e, jobject self, jobject a0, jobject a1) {
  jclass k = K(e);
  return (*e)->CallStaticIntMethod(e, k, M(e, k, "TfrLangDicLoad", "(Ljava/nio/ByteBuffer;Lcom/selletor/lib/tfr/TfrDictionary;)I"), a0, a1);
}

JNIEXPORT jint JNICALL Java_com_selletor_lib_tfr_TfrLib_TfrLangDicUnload(JNIEnv *e, jobject self, jobject a0, jobject a1) {
  jclass k = K(e);
  return (*e)->CallStaticIntMethod(e, k, M(e, k, "TfrLangDicUnload", "(Ljava/nio/ByteBuffer;Lcom/selletor/lib/tfr/TfrDictionary;)I"), a0, a1);
}

JNIEXPORT jint JNICALL Java_com_selletor_lib_tfr_TfrLib_TfrCharSizeSet(JNIEnv *e, jobject self, jobject a0, jint a1) {
  jclass k = K(e);
  return (*e)->CallStaticIntMethod(e, k, M(e, k, "TfrCharSizeSet", "(Ljava/nio/ByteBuffer;I)I"), a0, a1);
}

JNIEXPORT jint JNICALL Java_com_selletor_lib_tfr_TfrLib_TfrRecCharKindSet(JNIEnv *e, jobject self, jobject a0, jint a1) {
  jclass k = K(e);
  return (*e)->CallStaticIntMethod(e, k, M(e, k, "TfrRecCharKindSet", "(Ljava/nio/ByteBuffer;I)I"), a0, a1);
}

JNIEXPORT jint JNICALL Java_com_selletor_lib_tfr_TfrLib_TfrGetMemArraySize(JNIEnv *e, jobject self, jint a0, jint a1) {
  jclass k = K(e);
  return (*e)->CallStaticIntMethod(e, k, M(e, k, "TfrGetMemArraySize", "(II)I"), a0, a1);
}

JNIEXPORT jint JNICALL Java_com_selletor_lib_tfr_TfrLib_TfrGetMaxSegment(JNIEnv *e, jobject self) {
  jclass k = K(e);
  return (*e)->CallStaticIntMethod(e, k, M(e, k, "TfrGetMaxSegment", "()I"));
}

JNIEXPORT jint JNICALL Java_com_selletor_lib_tfr_TfrLib_TfrOneLineRecogWithSpace(JNIEnv *e, jobject self, jobject a0, jobject a1, jobject a2) {
  jclass k = K(e);
  return (*e)->CallStaticIntMethod(e, k, M(e, k, "TfrOneLineRecogWithSpace", "(Ljava/nio/ByteBuffer;Ljava/util/ArrayList;Lcom/selletor/lib/tfr/TfrCand;)I"), a0, a1, a2);
}
