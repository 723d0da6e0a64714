/*
 * STAND-IN for the native conversion engine libatok, which can't be had. Each native method of
 * com.taltero.mobile.core.AtokEngine is forwarded to the static Java method of the same name and
 * signature in engine.stub.AtokStandIn (stubs/java), which does the work. nativeUpdatePredictions
 * calls back AtokEngine.suggestionUpdatedFromNative as the engine does.
 * Built by build/android.sh into target/jni/libatok.so.
 */
#include <jni.h>

static jclass K(JNIEnv *e) { return (*e)->FindClass(e, "engine/stub/AtokStandIn"); }

static jmethodID M(JNIEnv *e, jclass k, const char *name, const char *sig) {
  return (*e)->GetStaticMethodID(e, k, name, sig);
}

JNIEXPORT jboolean JNICALL Java_com_taltero_mobile_core_AtokEngine_nativeActivate(JNIEnv *e, jclass c) {
  jclass k = K(e);
  return (*e)->CallStaticBooleanMethod(e, k, M(e, k, "nativeActivate", "()Z"));
}

JNIEXPORT jboolean JNICALL Java_com_taltero_mobile_core_AtokEngine_nativeAppendAtohenkanCandidate(JNIEnv *e, jclass c, jint a0) {
  jclass k = K(e);
  return (*e)->CallStaticBooleanMethod(e, k, M(e, k, "nativeAppendAtohenkanCandidate", "(I)Z"), a0);
}

JNIEXPORT jboolean JNICALL Java_com_taltero_mobile_core_AtokEngine_nativeAuxDeleteRegistration__II(JNIEnv *e, jclass c, jint a0, jint a1) {
  jclass k = K(e);
  return (*e)->CallStaticBooleanMethod(e, k, M(e, k, "nativeAuxDeleteRegistration", "(II)Z"), a0, a1);
}

JNIEXPORT jboolean JNICALL Java_com_taltero_mobile_core_AtokEngine_nativeAuxDeleteRegistration__I_3BLjava_lang_String_2I(JNIEnv *e, jclass c, jint a0, jbyteArray a1, jstring a2, jint a3) {
  jclass k = K(e);
  return (*e)->CallStaticBooleanMethod(e, k, M(e, k, "nativeAuxDeleteRegistration", "(I[BLjava/lang/String;I)Z"), a0, a1, a2, a3);
}

JNIEXPORT jboolean JNICALL Java_com_taltero_mobile_core_AtokEngine_nativeAuxDeleteRegistrationWithWinHinshi(JNIEnv *e, jclass c, jint a0, jbyteArray a1, jstring a2, jint a3) {
  jclass k = K(e);
  return (*e)->CallStaticBooleanMethod(e, k, M(e, k, "nativeAuxDeleteRegistrationWithWinHinshi", "(I[BLjava/lang/String;I)Z"), a0, a1, a2, a3);
}

JNIEXPORT jobject JNICALL Java_com_taltero_mobile_core_AtokEngine_nativeAuxGetRegistration(JNIEnv *e, jclass c, jint a0, jint a1) {
  jclass k = K(e);
  return (jobject) (*e)->CallStaticObjectMethod(e, k, M(e, k, "nativeAuxGetRegistration", "(II)Lcom/taltero/mobile/core/Word;"), a0, a1);
}

JNIEXPORT jint JNICALL Java_com_taltero_mobile_core_AtokEngine_nativeAuxGetRegistrationCount(JNIEnv *e, jclass c, jint a0) {
  jclass k = K(e);
  return (*e)->CallStaticIntMethod(e, k, M(e, k, "nativeAuxGetRegistrationCount", "(I)I"), a0);
}

JNIEXPORT jobject JNICALL Java_com_taltero_mobile_core_AtokEngine_nativeAuxGetRegistrationWithWinHinshi(JNIEnv *e, jclass c, jint a0, jint a1) {
  jclass k = K(e);
  return (jobject) (*e)->CallStaticObjectMethod(e, k, M(e, k, "nativeAuxGetRegistrationWithWinHinshi", "(II)Lcom/taltero/mobile/core/Word;"), a0, a1);
}

JNIEXPORT jboolean JNICALL Java_com_taltero_mobile_core_AtokEngine_nativeAuxMakeDic(JNIEnv *e, jclass c, jint a0, jstring a1) {
  jclass k = K(e);
  return (*e)->CallStaticBooleanMethod(e, k, M(e, k, "nativeAuxMakeDic", "(ILjava/lang/String;)Z"), a0, a1);
}

JNIEXPORT jboolean JNICALL Java_com_taltero_mobile_core_AtokEngine_nativeAuxMakeInit(JNIEnv *e, jclass c, jint a0, jstring a1) {
  jclass k = K(e);
  return (*e)->CallStaticBooleanMethod(e, k, M(e, k, "nativeAuxMakeInit", "(ILjava/lang/String;)Z"), a0, a1);
}

JNIEXPORT jint JNICALL Java_com_taltero_mobile_core_AtokEngine_nativeAuxRegisterWord(JNIEnv *e, jclass c, jint a0, jbyteArray a1, jstring a2, jint a3) {
  jclass k = K(e);
  return (*e)->CallStaticIntMethod(e, k, M(e, k, "nativeAuxRegisterWord", "(I[BLjava/lang/String;I)I"), a0, a1, a2, a3);
}

JNIEXPORT jint JNICALL Java_com_taltero_mobile_core_AtokEngine_nativeAuxRegisterWordWithWinHinshi(JNIEnv *e, jclass c, jint a0, jbyteArray a1, jstring a2, jint a3) {
  jclass k = K(e);
  return (*e)->CallStaticIntMethod(e, k, M(e, k, "nativeAuxRegisterWordWithWinHinshi", "(I[BLjava/lang/String;I)I"), a0, a1, a2, a3);
}

JNIEXPORT jboolean JNICALL Java_com_taltero_mobile_core_AtokEngine_nativeBeginGenreDarMerge(JNIEnv *e, jclass c) {
  jclass k = K(e);
  return (*e)->CallStaticBooleanMethod(e, k, M(e, k, "nativeBeginGenreDarMerge", "()Z"));
}

JNIEXPORT jboolean JNICALL Java_com_taltero_mobile_core_AtokEngine_nativeBeginGenreDicMerge(JNIEnv *e, jclass c) {
  jclass k = K(e);
  return (*e)->CallStaticBooleanMethod(e, k, M(e, k, "nativeBeginGenreDicMerge", "()Z"));
}

JNIEXPORT jboolean JNICALL Java_com_taltero_mobile_core_AtokEngine_nativeCancelAllConversion(JNIEnv *e, jclass c) {
  jclass k = K(e);
  return (*e)->CallStaticBooleanMethod(e, k, M(e, k, "nativeCancelAllConversion", "()Z"));
}

JNIEXPORT jboolean JNICALL Java_com_taltero_mobile_core_AtokEngine_nativeCancelConversion(JNIEnv *e, jclass c) {
  jclass k = K(e);
  return (*e)->CallStaticBooleanMethod(e, k, M(e, k, "nativeCancelConversion", "()Z"));
}

JNIEXPORT jboolean JNICALL Java_com_taltero_mobile_core_AtokEngine_nativeChangeAuxDic(JNIEnv *e, jclass c, jint a0, jstring a1, jint a2, jint a3) {
  jclass k = K(e);
  return (*e)->CallStaticBooleanMethod(e, k, M(e, k, "nativeChangeAuxDic", "(ILjava/lang/String;II)Z"), a0, a1, a2, a3);
}

JNIEXPORT jboolean JNICALL Java_com_taltero_mobile_core_AtokEngine_nativeChangeOperator(JNIEnv *e, jclass c, jint a0, jboolean a1) {
  jclass k = K(e);
  return (*e)->CallStaticBooleanMethod(e, k, M(e, k, "nativeChangeOperator", "(IZ)Z"), a0, a1);
}

JNIEXPORT jboolean JNICALL Java_com_taltero_mobile_core_AtokEngine_nativeChangePredictMode(JNIEnv *e, jclass c, jint a0) {
  jclass k = K(e);
  return (*e)->CallStaticBooleanMethod(e, k, M(e, k, "nativeChangePredictMode", "(I)Z"), a0);
}

JNIEXPORT jboolean JNICALL Java_com_taltero_mobile_core_AtokEngine_nativeCheckAuxDictionaryInfo(JNIEnv *e, jclass c, jstring a0, jint a1, jint a2) {
  jclass k = K(e);
  return (*e)->CallStaticBooleanMethod(e, k, M(e, k, "nativeCheckAuxDictionaryInfo", "(Ljava/lang/String;II)Z"), a0, a1, a2);
}

JNIEXPORT void JNICALL Java_com_taltero_mobile_core_AtokEngine_nativeClearCandidatesWithSuffix(JNIEnv *e, jclass c) {
  jclass k = K(e);
  (*e)->CallStaticVoidMethod(e, k, M(e, k, "nativeClearCandidatesWithSuffix", "()V"));
}

JNIEXPORT void JNICALL Java_com_taltero_mobile_core_AtokEngine_nativeClearLearningData(JNIEnv *e, jclass c) {
  jclass k = K(e);
  (*e)->CallStaticVoidMethod(e, k, M(e, k, "nativeClearLearningData", "()V"));
}

JNIEXPORT void JNICALL Java_com_taltero_mobile_core_AtokEngine_nativeClose(JNIEnv *e, jclass c) {
  jclass k = K(e);
  (*e)->CallStaticVoidMethod(e, k, M(e, k, "nativeClose", "()V"));
}

JNIEXPORT jboolean JNICALL Java_com_taltero_mobile_core_AtokEngine_nativeCommitAll(JNIEnv *e, jclass c) {
  jclass k = K(e);
  return (*e)->CallStaticBooleanMethod(e, k, M(e, k, "nativeCommitAll", "()Z"));
}

JNIEXPORT jboolean JNICALL Java_com_taltero_mobile_core_AtokEngine_nativeCommitEisuKanaCandidate(JNIEnv *e, jclass c, jint a0) {
  jclass k = K(e);
  return (*e)->CallStaticBooleanMethod(e, k, M(e, k, "nativeCommitEisuKanaCandidate", "(I)Z"), a0);
}

JNIEXPORT jboolean JNICALL Java_com_taltero_mobile_core_AtokEngine_nativeCommitOutsidePrediction(JNIEnv *e, jclass c, jbyteArray a0, jstring a1, jint a2) {
  jclass k = K(e);
  return (*e)->CallStaticBooleanMethod(e, k, M(e, k, "nativeCommitOutsidePrediction", "([BLjava/lang/String;I)Z"), a0, a1, a2);
}

JNIEXPORT jboolean JNICALL Java_com_taltero_mobile_core_AtokEngine_nativeCommitPartly(JNIEnv *e, jclass c) {
  jclass k = K(e);
  return (*e)->CallStaticBooleanMethod(e, k, M(e, k, "nativeCommitPartly", "()Z"));
}

JNIEXPORT jint JNICALL Java_com_taltero_mobile_core_AtokEngine_nativeCommitPrediction(JNIEnv *e, jclass c, jint a0) {
  jclass k = K(e);
  return (*e)->CallStaticIntMethod(e, k, M(e, k, "nativeCommitPrediction", "(I)I"), a0);
}

JNIEXPORT jboolean JNICALL Java_com_taltero_mobile_core_AtokEngine_nativeConvertBackward(JNIEnv *e, jclass c) {
  jclass k = K(e);
  return (*e)->CallStaticBooleanMethod(e, k, M(e, k, "nativeConvertBackward", "()Z"));
}

JNIEXPORT jboolean JNICALL Java_com_taltero_mobile_core_AtokEngine_nativeConvertForward(JNIEnv *e, jclass c) {
  jclass k = K(e);
  return (*e)->CallStaticBooleanMethod(e, k, M(e, k, "nativeConvertForward", "()Z"));
}

JNIEXPORT jboolean JNICALL Java_com_taltero_mobile_core_AtokEngine_nativeConvertToHalfwidth(JNIEnv *e, jclass c) {
  jclass k = K(e);
  return (*e)->CallStaticBooleanMethod(e, k, M(e, k, "nativeConvertToHalfwidth", "()Z"));
}

JNIEXPORT jboolean JNICALL Java_com_taltero_mobile_core_AtokEngine_nativeConvertToHiragana(JNIEnv *e, jclass c) {
  jclass k = K(e);
  return (*e)->CallStaticBooleanMethod(e, k, M(e, k, "nativeConvertToHiragana", "()Z"));
}

JNIEXPORT jboolean JNICALL Java_com_taltero_mobile_core_AtokEngine_nativeConvertToKatakana(JNIEnv *e, jclass c) {
  jclass k = K(e);
  return (*e)->CallStaticBooleanMethod(e, k, M(e, k, "nativeConvertToKatakana", "()Z"));
}

JNIEXPORT jboolean JNICALL Java_com_taltero_mobile_core_AtokEngine_nativeConvertToRawInput(JNIEnv *e, jclass c) {
  jclass k = K(e);
  return (*e)->CallStaticBooleanMethod(e, k, M(e, k, "nativeConvertToRawInput", "()Z"));
}

JNIEXPORT jboolean JNICALL Java_com_taltero_mobile_core_AtokEngine_nativeDeactivate(JNIEnv *e, jclass c) {
  jclass k = K(e);
  return (*e)->CallStaticBooleanMethod(e, k, M(e, k, "nativeDeactivate", "()Z"));
}

JNIEXPORT jboolean JNICALL Java_com_taltero_mobile_core_AtokEngine_nativeDeleteAll(JNIEnv *e, jclass c) {
  jclass k = K(e);
  return (*e)->CallStaticBooleanMethod(e, k, M(e, k, "nativeDeleteAll", "()Z"));
}

JNIEXPORT jboolean JNICALL Java_com_taltero_mobile_core_AtokEngine_nativeDeleteAuxDic(JNIEnv *e, jclass c, jint a0) {
  jclass k = K(e);
  return (*e)->CallStaticBooleanMethod(e, k, M(e, k, "nativeDeleteAuxDic", "(I)Z"), a0);
}

JNIEXPORT jboolean JNICALL Java_com_taltero_mobile_core_AtokEngine_nativeDeleteLeft(JNIEnv *e, jclass c) {
  jclass k = K(e);
  return (*e)->CallStaticBooleanMethod(e, k, M(e, k, "nativeDeleteLeft", "()Z"));
}

JNIEXPORT jboolean JNICALL Java_com_taltero_mobile_core_AtokEngine_nativeDeletePrediction(JNIEnv *e, jclass c, jint a0) {
  jclass k = K(e);
  return (*e)->CallStaticBooleanMethod(e, k, M(e, k, "nativeDeletePrediction", "(I)Z"), a0);
}

JNIEXPORT jboolean JNICALL Java_com_taltero_mobile_core_AtokEngine_nativeDeleteRight(JNIEnv *e, jclass c) {
  jclass k = K(e);
  return (*e)->CallStaticBooleanMethod(e, k, M(e, k, "nativeDeleteRight", "()Z"));
}

JNIEXPORT jboolean JNICALL Java_com_taltero_mobile_core_AtokEngine_nativeEndGenreDarMerge(JNIEnv *e, jclass c) {
  jclass k = K(e);
  return (*e)->CallStaticBooleanMethod(e, k, M(e, k, "nativeEndGenreDarMerge", "()Z"));
}

JNIEXPORT jboolean JNICALL Java_com_taltero_mobile_core_AtokEngine_nativeEndGenreDicMerge(JNIEnv *e, jclass c) {
  jclass k = K(e);
  return (*e)->CallStaticBooleanMethod(e, k, M(e, k, "nativeEndGenreDicMerge", "()Z"));
}

JNIEXPORT jboolean JNICALL Java_com_taltero_mobile_core_AtokEngine_nativeFlush(JNIEnv *e, jclass c, jboolean a0) {
  jclass k = K(e);
  return (*e)->CallStaticBooleanMethod(e, k, M(e, k, "nativeFlush", "(Z)Z"), a0);
}

JNIEXPORT jboolean JNICALL Java_com_taltero_mobile_core_AtokEngine_nativeFocusEndClause(JNIEnv *e, jclass c) {
  jclass k = K(e);
  return (*e)->CallStaticBooleanMethod(e, k, M(e, k, "nativeFocusEndClause", "()Z"));
}

JNIEXPORT jboolean JNICALL Java_com_taltero_mobile_core_AtokEngine_nativeFocusLeftClause(JNIEnv *e, jclass c) {
  jclass k = K(e);
  return (*e)->CallStaticBooleanMethod(e, k, M(e, k, "nativeFocusLeftClause", "()Z"));
}

JNIEXPORT jboolean JNICALL Java_com_taltero_mobile_core_AtokEngine_nativeFocusRightClause(JNIEnv *e, jclass c) {
  jclass k = K(e);
  return (*e)->CallStaticBooleanMethod(e, k, M(e, k, "nativeFocusRightClause", "()Z"));
}

JNIEXPORT jboolean JNICALL Java_com_taltero_mobile_core_AtokEngine_nativeFocusTopClause(JNIEnv *e, jclass c) {
  jclass k = K(e);
  return (*e)->CallStaticBooleanMethod(e, k, M(e, k, "nativeFocusTopClause", "()Z"));
}

JNIEXPORT jobjectArray JNICALL Java_com_taltero_mobile_core_AtokEngine_nativeGetCandidates2(JNIEnv *e, jclass c) {
  jclass k = K(e);
  return (jobjectArray) (*e)->CallStaticObjectMethod(e, k, M(e, k, "nativeGetCandidates2", "()[Ljava/lang/String;"));
}

JNIEXPORT jstring JNICALL Java_com_taltero_mobile_core_AtokEngine_nativeGetCommitted(JNIEnv *e, jclass c) {
  jclass k = K(e);
  return (jstring) (*e)->CallStaticObjectMethod(e, k, M(e, k, "nativeGetCommitted", "()Ljava/lang/String;"));
}

JNIEXPORT jstring JNICALL Java_com_taltero_mobile_core_AtokEngine_nativeGetCommittedReading(JNIEnv *e, jclass c) {
  jclass k = K(e);
  return (jstring) (*e)->CallStaticObjectMethod(e, k, M(e, k, "nativeGetCommittedReading", "()Ljava/lang/String;"));
}

JNIEXPORT jint JNICALL Java_com_taltero_mobile_core_AtokEngine_nativeGetCurrentCandidateIndex(JNIEnv *e, jclass c) {
  jclass k = K(e);
  return (*e)->CallStaticIntMethod(e, k, M(e, k, "nativeGetCurrentCandidateIndex", "()I"));
}

JNIEXPORT jobjectArray JNICALL Java_com_taltero_mobile_core_AtokEngine_nativeGetEisuKanaCandidates(JNIEnv *e, jclass c) {
  jclass k = K(e);
  return (jobjectArray) (*e)->CallStaticObjectMethod(e, k, M(e, k, "nativeGetEisuKanaCandidates", "()[Ljava/lang/String;"));
}

JNIEXPORT jobjectArray JNICALL Java_com_taltero_mobile_core_AtokEngine_nativeGetExplain(JNIEnv *e, jclass c, jint a0) {
  jclass k = K(e);
  return (jobjectArray) (*e)->CallStaticObjectMethod(e, k, M(e, k, "nativeGetExplain", "(I)[Ljava/lang/String;"), a0);
}

JNIEXPORT jint JNICALL Java_com_taltero_mobile_core_AtokEngine_nativeGetFocusLength(JNIEnv *e, jclass c) {
  jclass k = K(e);
  return (*e)->CallStaticIntMethod(e, k, M(e, k, "nativeGetFocusLength", "()I"));
}

JNIEXPORT jint JNICALL Java_com_taltero_mobile_core_AtokEngine_nativeGetFocusTop(JNIEnv *e, jclass c) {
  jclass k = K(e);
  return (*e)->CallStaticIntMethod(e, k, M(e, k, "nativeGetFocusTop", "()I"));
}

JNIEXPORT jint JNICALL Java_com_taltero_mobile_core_AtokEngine_nativeGetInputState(JNIEnv *e, jclass c) {
  jclass k = K(e);
  return (*e)->CallStaticIntMethod(e, k, M(e, k, "nativeGetInputState", "()I"));
}

JNIEXPORT jstring JNICALL Java_com_taltero_mobile_core_AtokEngine_nativeGetInputed(JNIEnv *e, jclass c, jboolean a0) {
  jclass k = K(e);
  return (jstring) (*e)->CallStaticObjectMethod(e, k, M(e, k, "nativeGetInputed", "(Z)Ljava/lang/String;"), a0);
}

JNIEXPORT jobjectArray JNICALL Java_com_taltero_mobile_core_AtokEngine_nativeGetPredictions(JNIEnv *e, jclass c, jint a0, jlong a1) {
  jclass k = K(e);
  return (jobjectArray) (*e)->CallStaticObjectMethod(e, k, M(e, k, "nativeGetPredictions", "(IJ)[Ljava/lang/String;"), a0, a1);
}

JNIEXPORT jstring JNICALL Java_com_taltero_mobile_core_AtokEngine_nativeGetPreedit(JNIEnv *e, jclass c) {
  jclass k = K(e);
  return (jstring) (*e)->CallStaticObjectMethod(e, k, M(e, k, "nativeGetPreedit", "()Ljava/lang/String;"));
}

JNIEXPORT jstring JNICALL Java_com_taltero_mobile_core_AtokEngine_nativeGetReading(JNIEnv *e, jclass c) {
  jclass k = K(e);
  return (jstring) (*e)->CallStaticObjectMethod(e, k, M(e, k, "nativeGetReading", "()Ljava/lang/String;"));
}

JNIEXPORT jstring JNICALL Java_com_taltero_mobile_core_AtokEngine_nativeGetReadingOfFocusCls(JNIEnv *e, jclass c, jboolean a0) {
  jclass k = K(e);
  return (jstring) (*e)->CallStaticObjectMethod(e, k, M(e, k, "nativeGetReadingOfFocusCls", "(Z)Ljava/lang/String;"), a0);
}

JNIEXPORT jobjectArray JNICALL Java_com_taltero_mobile_core_AtokEngine_nativeGetRecommendGenres(JNIEnv *e, jclass c, jstring a0, jlong a1) {
  jclass k = K(e);
  return (jobjectArray) (*e)->CallStaticObjectMethod(e, k, M(e, k, "nativeGetRecommendGenres", "(Ljava/lang/String;J)[Lcom/taltero/mobile/core/RecommendGenre;"), a0, a1);
}

JNIEXPORT jintArray JNICALL Java_com_taltero_mobile_core_AtokEngine_nativeGetSuffixOffsets(JNIEnv *e, jclass c) {
  jclass k = K(e);
  return (jintArray) (*e)->CallStaticObjectMethod(e, k, M(e, k, "nativeGetSuffixOffsets", "()[I"));
}

JNIEXPORT jobjectArray JNICALL Java_com_taltero_mobile_core_AtokEngine_nativeGetYoureiComment(JNIEnv *e, jclass c, jint a0) {
  jclass k = K(e);
  return (jobjectArray) (*e)->CallStaticObjectMethod(e, k, M(e, k, "nativeGetYoureiComment", "(I)[Ljava/lang/String;"), a0);
}

JNIEXPORT jboolean JNICALL Java_com_taltero_mobile_core_AtokEngine_nativeInitOperator(JNIEnv *e, jclass c, jint a0) {
  jclass k = K(e);
  return (*e)->CallStaticBooleanMethod(e, k, M(e, k, "nativeInitOperator", "(I)Z"), a0);
}

JNIEXPORT void JNICALL Java_com_taltero_mobile_core_AtokEngine_nativeInitialize(JNIEnv *e, jclass c) {
  jclass k = K(e);
  (*e)->CallStaticVoidMethod(e, k, M(e, k, "nativeInitialize", "()V"));
}

JNIEXPORT jboolean JNICALL Java_com_taltero_mobile_core_AtokEngine_nativeInputString(JNIEnv *e, jclass c, jbyteArray a0) {
  jclass k = K(e);
  return (*e)->CallStaticBooleanMethod(e, k, M(e, k, "nativeInputString", "([B)Z"), a0);
}

JNIEXPORT jboolean JNICALL Java_com_taltero_mobile_core_AtokEngine_nativeIsPredictionDeletable(JNIEnv *e, jclass c, jint a0) {
  jclass k = K(e);
  return (*e)->CallStaticBooleanMethod(e, k, M(e, k, "nativeIsPredictionDeletable", "(I)Z"), a0);
}

JNIEXPORT jboolean JNICALL Java_com_taltero_mobile_core_AtokEngine_nativeIsSpaceNeeded(JNIEnv *e, jclass c) {
  jclass k = K(e);
  return (*e)->CallStaticBooleanMethod(e, k, M(e, k, "nativeIsSpaceNeeded", "()Z"));
}

JNIEXPORT void JNICALL Java_com_taltero_mobile_core_AtokEngine_nativeLoadlearningData(JNIEnv *e, jclass c) {
  jclass k = K(e);
  (*e)->CallStaticVoidMethod(e, k, M(e, k, "nativeLoadlearningData", "()V"));
}

JNIEXPORT jboolean JNICALL Java_com_taltero_mobile_core_AtokEngine_nativeMakeTangoFileOfUserDicWords(JNIEnv *e, jclass c, jstring a0) {
  jclass k = K(e);
  return (*e)->CallStaticBooleanMethod(e, k, M(e, k, "nativeMakeTangoFileOfUserDicWords", "(Ljava/lang/String;)Z"), a0);
}

JNIEXPORT jboolean JNICALL Java_com_taltero_mobile_core_AtokEngine_nativeMergeGenreDar(JNIEnv *e, jclass c, jstring a0, jboolean a1) {
  jclass k = K(e);
  return (*e)->CallStaticBooleanMethod(e, k, M(e, k, "nativeMergeGenreDar", "(Ljava/lang/String;Z)Z"), a0, a1);
}

JNIEXPORT jboolean JNICALL Java_com_taltero_mobile_core_AtokEngine_nativeMergeGenreDic(JNIEnv *e, jclass c, jstring a0, jboolean a1) {
  jclass k = K(e);
  return (*e)->CallStaticBooleanMethod(e, k, M(e, k, "nativeMergeGenreDic", "(Ljava/lang/String;Z)Z"), a0, a1);
}

JNIEXPORT jboolean JNICALL Java_com_taltero_mobile_core_AtokEngine_nativeModifyCharacter(JNIEnv *e, jclass c, jint a0) {
  jclass k = K(e);
  return (*e)->CallStaticBooleanMethod(e, k, M(e, k, "nativeModifyCharacter", "(I)Z"), a0);
}

JNIEXPORT jboolean JNICALL Java_com_taltero_mobile_core_AtokEngine_nativeMoveBoundaryLeft(JNIEnv *e, jclass c) {
  jclass k = K(e);
  return (*e)->CallStaticBooleanMethod(e, k, M(e, k, "nativeMoveBoundaryLeft", "()Z"));
}

JNIEXPORT jboolean JNICALL Java_com_taltero_mobile_core_AtokEngine_nativeMoveBoundaryRight(JNIEnv *e, jclass c) {
  jclass k = K(e);
  return (*e)->CallStaticBooleanMethod(e, k, M(e, k, "nativeMoveBoundaryRight", "()Z"));
}

JNIEXPORT jboolean JNICALL Java_com_taltero_mobile_core_AtokEngine_nativeMoveCursorLeft(JNIEnv *e, jclass c) {
  jclass k = K(e);
  return (*e)->CallStaticBooleanMethod(e, k, M(e, k, "nativeMoveCursorLeft", "()Z"));
}

JNIEXPORT jboolean JNICALL Java_com_taltero_mobile_core_AtokEngine_nativeMoveCursorRight(JNIEnv *e, jclass c) {
  jclass k = K(e);
  return (*e)->CallStaticBooleanMethod(e, k, M(e, k, "nativeMoveCursorRight", "()Z"));
}

JNIEXPORT jboolean JNICALL Java_com_taltero_mobile_core_AtokEngine_nativeOpen(JNIEnv *e, jclass c, jint a0, jobjectArray a1, jlongArray a2, jlongArray a3, jstring a4, jstring a5, jstring a6, jint a7) {
  jclass k = K(e);
  return (*e)->CallStaticBooleanMethod(e, k, M(e, k, "nativeOpen", "(I[Ljava/io/FileDescriptor;[J[JLjava/lang/String;Ljava/lang/String;Ljava/lang/String;I)Z"), a0, a1, a2, a3, a4, a5, a6, a7);
}

JNIEXPORT void JNICALL Java_com_taltero_mobile_core_AtokEngine_nativePrepareCandidatesWithSuffix(JNIEnv *e, jclass c) {
  jclass k = K(e);
  (*e)->CallStaticVoidMethod(e, k, M(e, k, "nativePrepareCandidatesWithSuffix", "()V"));
}

JNIEXPORT jboolean JNICALL Java_com_taltero_mobile_core_AtokEngine_nativeReflectSynchronizedWordsToUserDic(JNIEnv *e, jclass c, jstring a0, jstring a1) {
  jclass k = K(e);
  return (*e)->CallStaticBooleanMethod(e, k, M(e, k, "nativeReflectSynchronizedWordsToUserDic", "(Ljava/lang/String;Ljava/lang/String;)Z"), a0, a1);
}

JNIEXPORT jboolean JNICALL Java_com_taltero_mobile_core_AtokEngine_nativeResetRelation(JNIEnv *e, jclass c) {
  jclass k = K(e);
  return (*e)->CallStaticBooleanMethod(e, k, M(e, k, "nativeResetRelation", "()Z"));
}

JNIEXPORT jboolean JNICALL Java_com_taltero_mobile_core_AtokEngine_nativeRestrictKanaeisuCand(JNIEnv *e, jclass c, jboolean a0) {
  jclass k = K(e);
  return (*e)->CallStaticBooleanMethod(e, k, M(e, k, "nativeRestrictKanaeisuCand", "(Z)Z"), a0);
}

JNIEXPORT void JNICALL Java_com_taltero_mobile_core_AtokEngine_nativeSaveLearningData(JNIEnv *e, jclass c) {
  jclass k = K(e);
  (*e)->CallStaticVoidMethod(e, k, M(e, k, "nativeSaveLearningData", "()V"));
}

JNIEXPORT void JNICALL Java_com_taltero_mobile_core_AtokEngine_nativeSaveUserwordData(JNIEnv *e, jclass c) {
  jclass k = K(e);
  (*e)->CallStaticVoidMethod(e, k, M(e, k, "nativeSaveUserwordData", "()V"));
}

JNIEXPORT jboolean JNICALL Java_com_taltero_mobile_core_AtokEngine_nativeSelectCandidate(JNIEnv *e, jclass c, jint a0) {
  jclass k = K(e);
  return (*e)->CallStaticBooleanMethod(e, k, M(e, k, "nativeSelectCandidate", "(I)Z"), a0);
}

JNIEXPORT void JNICALL Java_com_taltero_mobile_core_AtokEngine_nativeSetCapitalizeMode(JNIEnv *e, jclass c, jint a0) {
  jclass k = K(e);
  (*e)->CallStaticVoidMethod(e, k, M(e, k, "nativeSetCapitalizeMode", "(I)V"), a0);
}

JNIEXPORT void JNICALL Java_com_taltero_mobile_core_AtokEngine_nativeSetConfiguration__II(JNIEnv *e, jclass c, jint a0, jint a1) {
  jclass k = K(e);
  (*e)->CallStaticVoidMethod(e, k, M(e, k, "nativeSetConfiguration", "(II)V"), a0, a1);
}

JNIEXPORT void JNICALL Java_com_taltero_mobile_core_AtokEngine_nativeSetConfiguration__ILjava_lang_String_2(JNIEnv *e, jclass c, jint a0, jstring a1) {
  jclass k = K(e);
  (*e)->CallStaticVoidMethod(e, k, M(e, k, "nativeSetConfiguration", "(ILjava/lang/String;)V"), a0, a1);
}

JNIEXPORT void JNICALL Java_com_taltero_mobile_core_AtokEngine_nativeSetCustomConfig(JNIEnv *e, jclass c, jint a0, jint a1) {
  jclass k = K(e);
  (*e)->CallStaticVoidMethod(e, k, M(e, k, "nativeSetCustomConfig", "(II)V"), a0, a1);
}

JNIEXPORT jboolean JNICALL Java_com_taltero_mobile_core_AtokEngine_nativeSetDisplayCharacterType(JNIEnv *e, jclass c, jint a0) {
  jclass k = K(e);
  return (*e)->CallStaticBooleanMethod(e, k, M(e, k, "nativeSetDisplayCharacterType", "(I)Z"), a0);
}

JNIEXPORT jboolean JNICALL Java_com_taltero_mobile_core_AtokEngine_nativeSetEmojiConvertList(JNIEnv *e, jclass c, jobjectArray a0) {
  jclass k = K(e);
  return (*e)->CallStaticBooleanMethod(e, k, M(e, k, "nativeSetEmojiConvertList", "([Ljava/lang/String;)Z"), a0);
}

JNIEXPORT jboolean JNICALL Java_com_taltero_mobile_core_AtokEngine_nativeSetExpressionMode(JNIEnv *e, jclass c, jint a0) {
  jclass k = K(e);
  return (*e)->CallStaticBooleanMethod(e, k, M(e, k, "nativeSetExpressionMode", "(I)Z"), a0);
}

JNIEXPORT jboolean JNICALL Java_com_taltero_mobile_core_AtokEngine_nativeSetFixedInputMode(JNIEnv *e, jclass c, jint a0) {
  jclass k = K(e);
  return (*e)->CallStaticBooleanMethod(e, k, M(e, k, "nativeSetFixedInputMode", "(I)Z"), a0);
}

JNIEXPORT jboolean JNICALL Java_com_taltero_mobile_core_AtokEngine_nativeSetKanjiMode(JNIEnv *e, jclass c, jint a0) {
  jclass k = K(e);
  return (*e)->CallStaticBooleanMethod(e, k, M(e, k, "nativeSetKanjiMode", "(I)Z"), a0);
}

JNIEXPORT jboolean JNICALL Java_com_taltero_mobile_core_AtokEngine_nativeSetKeyboardType(JNIEnv *e, jclass c, jint a0) {
  jclass k = K(e);
  return (*e)->CallStaticBooleanMethod(e, k, M(e, k, "nativeSetKeyboardType", "(I)Z"), a0);
}

JNIEXPORT jboolean JNICALL Java_com_taltero_mobile_core_AtokEngine_nativeSetKutoMode(JNIEnv *e, jclass c, jint a0) {
  jclass k = K(e);
  return (*e)->CallStaticBooleanMethod(e, k, M(e, k, "nativeSetKutoMode", "(I)Z"), a0);
}

JNIEXPORT jboolean JNICALL Java_com_taltero_mobile_core_AtokEngine_nativeSetLearningMode(JNIEnv *e, jclass c, jboolean a0) {
  jclass k = K(e);
  return (*e)->CallStaticBooleanMethod(e, k, M(e, k, "nativeSetLearningMode", "(Z)Z"), a0);
}

JNIEXPORT jboolean JNICALL Java_com_taltero_mobile_core_AtokEngine_nativeSetPredictLimit(JNIEnv *e, jclass c, jint a0) {
  jclass k = K(e);
  return (*e)->CallStaticBooleanMethod(e, k, M(e, k, "nativeSetPredictLimit", "(I)Z"), a0);
}

JNIEXPORT jboolean JNICALL Java_com_taltero_mobile_core_AtokEngine_nativeSetPriorityMode(JNIEnv *e, jclass c, jint a0) {
  jclass k = K(e);
  return (*e)->CallStaticBooleanMethod(e, k, M(e, k, "nativeSetPriorityMode", "(I)Z"), a0);
}

JNIEXPORT jboolean JNICALL Java_com_taltero_mobile_core_AtokEngine_nativeSetUnfitCharacterFilter(JNIEnv *e, jclass c, jint a0) {
  jclass k = K(e);
  return (*e)->CallStaticBooleanMethod(e, k, M(e, k, "nativeSetUnfitCharacterFilter", "(I)Z"), a0);
}

JNIEXPORT jboolean JNICALL Java_com_taltero_mobile_core_AtokEngine_nativeTransferRegWordsToNewUserDic(JNIEnv *e, jclass c, jstring a0) {
  jclass k = K(e);
  return (*e)->CallStaticBooleanMethod(e, k, M(e, k, "nativeTransferRegWordsToNewUserDic", "(Ljava/lang/String;)Z"), a0);
}

JNIEXPORT jboolean JNICALL Java_com_taltero_mobile_core_AtokEngine_nativeUndoCommitment(JNIEnv *e, jclass c) {
  jclass k = K(e);
  return (*e)->CallStaticBooleanMethod(e, k, M(e, k, "nativeUndoCommitment", "()Z"));
}

JNIEXPORT void JNICALL Java_com_taltero_mobile_core_AtokEngine_nativeUpdatePredictions(JNIEnv *e, jclass c) {
  jclass k = K(e);
  jlong seq = (*e)->CallStaticLongMethod(e, k, M(e, k, "nativeUpdatePredictions", "()J"));
  if (!(*e)->ExceptionCheck(e))
    (*e)->CallStaticVoidMethod(e, c, (*e)->GetStaticMethodID(e, c, "suggestionUpdatedFromNative", "(J)V"), seq);
}

JNIEXPORT void JNICALL Java_com_taltero_mobile_core_AtokEngine_nativeUpdateSettings(JNIEnv *e, jclass c, jboolean a0, jboolean a1, jboolean a2, jboolean a3) {
  jclass k = K(e);
  (*e)->CallStaticVoidMethod(e, k, M(e, k, "nativeUpdateSettings", "(ZZZZ)V"), a0, a1, a2, a3);
}
