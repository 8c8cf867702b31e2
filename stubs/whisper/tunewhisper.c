/*
 * Stand-in for "tunewhisper", the native library that com.melbetia.app.lyrics.WhisperEngine
 * loads. Its real form binds whisper.cpp and a 190 MB whisper model that no registry serves;
 * here the same four JNI methods hand the audio to Debian's pocketsphinx (libpocketsphinx-dev)
 * with its general US English model (pocketsphinx-en-us, /usr/share/pocketsphinx/model/en-us)
 * and return the words it hears with their start times. The file at the model path is only
 * checked to exist (runs place a placeholder there); it is never read.
 *
 * Built by stubs/whisper/build.sh (the Maven build runs `bash stubs/whisper/build.sh target/native`):
 *   gcc -shared -fPIC -O2 -o OUT/libtunewhisper.so tunewhisper.c \
 *       $(pkg-config --cflags --libs pocketsphinx sphinxbase) -I$JAVA_HOME/include -I$JAVA_HOME/include/linux
 */
#include <jni.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>
#include <pocketsphinx.h>
#include <sphinxbase/err.h>

#define MODEL "/usr/share/pocketsphinx/model/en-us"
#define BLOCK 8000 /* samples fed per ps_process_raw call: 0.5 s at 16 kHz */

/* Set by nativeCancel from any thread, cleared as each nativeTranscribe starts (WhisperEngine checks its
 * own flag before each call, so a cancel before a run still ends it). */
static volatile int cancelled;
static pthread_once_t quiet_once = PTHREAD_ONCE_INIT;
static pthread_mutex_t init_lock = PTHREAD_MUTEX_INITIALIZER;

static void quiet(void) { err_set_logfp(NULL); }

/** Returns a pocketsphinx decoder as the handle, or 0 when the model file at path is missing. */
JNIEXPORT jlong JNICALL Java_com_melbetia_app_lyrics_WhisperEngine_nativeInit(JNIEnv *env, jobject self, jstring path) {
    (void)self;
    if (path == NULL) return 0;
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    if (p == NULL) return 0;
    int exists = access(p, F_OK) == 0;
    (*env)->ReleaseStringUTFChars(env, path, p);
    if (!exists) return 0;
    pthread_once(&quiet_once, quiet);
    // ps_init and cmd_ln touch shared state, so decoders are made one at a time.
    pthread_mutex_lock(&init_lock);
    cmd_ln_t *config = cmd_ln_init(NULL, ps_args(), TRUE,
                                   "-hmm", MODEL "/en-us",
                                   "-lm", MODEL "/en-us.lm.bin",
                                   "-dict", MODEL "/cmudict-en-us.dict",
                                   "-samprate", "16000",
                                   // Off: its silence filter drops frames before speech, and ps_seg_frames
                                   // then counts from the first kept one (words came ~0.9 s late).
                                   "-remove_silence", "no",
                                   "-logfn", "/dev/null",
                                   NULL);
    ps_decoder_t *ps = config ? ps_init(config) : NULL;
    if (config) cmd_ln_free_r(config); // the decoder keeps its own reference
    pthread_mutex_unlock(&init_lock);
    return (jlong)(intptr_t)ps;
}

/** Frees the decoder behind handle. */
JNIEXPORT void JNICALL Java_com_melbetia_app_lyrics_WhisperEngine_nativeFree(JNIEnv *env, jobject self, jlong handle) {
    (void)env; (void)self;
    if (handle) ps_free((ps_decoder_t *)(intptr_t)handle);
}

/** Makes a running nativeTranscribe return null. */
JNIEXPORT void JNICALL Java_com_melbetia_app_lyrics_WhisperEngine_nativeCancel(JNIEnv *env, jobject self) {
    (void)env; (void)self;
    cancelled = 1;
}

/** Keeps real words only: "<s>", "<sil>", "[NOISE]" are dropped, "read(2)" becomes "read". */
static int word_of(const char *w, char *out, size_t cap) {
    if (w == NULL || *w == '\0' || *w == '<' || *w == '[' || *w == '+') return 0;
    size_t n = strlen(w);
    const char *paren = strchr(w, '(');
    if (paren && paren > w && w[n - 1] == ')') n = (size_t)(paren - w);
    if (n >= cap) n = cap - 1;
    memcpy(out, w, n);
    out[n] = '\0';
    return 1;
}

/** Decodes 16 kHz mono float PCM; returns null when cancelled, else {byte[][] words, float[] startSec}. */
JNIEXPORT jobjectArray JNICALL Java_com_melbetia_app_lyrics_WhisperEngine_nativeTranscribe(
        JNIEnv *env, jobject self, jlong handle, jfloatArray pcm, jint threads, jobject progress) {
    (void)self; (void)threads; // pocketsphinx decodes on the calling thread
    ps_decoder_t *ps = (ps_decoder_t *)(intptr_t)handle;
    if (ps == NULL || pcm == NULL) return NULL;
    jmethodID onProgress = NULL;
    if (progress) {
        jclass pc = (*env)->GetObjectClass(env, progress);
        onProgress = (*env)->GetMethodID(env, pc, "onProgress", "(I)V");
        if (onProgress == NULL) return NULL; // NoSuchMethodError pending
    }
    jsize n = (*env)->GetArrayLength(env, pcm);
    int16 *buf = malloc(sizeof(int16) * (n > 0 ? n : 1));
    if (buf == NULL) return NULL;
    jfloat *f = (*env)->GetFloatArrayElements(env, pcm, NULL);
    if (f == NULL) { free(buf); return NULL; }
    for (jsize i = 0; i < n; i++) {
        // The app's decoder divides by 32768, so this gives its int16 samples back; 1.0 clips to 32767.
        float v = f[i] * 32768.0f;
        buf[i] = (int16)(v > 32767.0f ? 32767 : v < -32768.0f ? -32768 : v);
    }
    (*env)->ReleaseFloatArrayElements(env, pcm, f, JNI_ABORT);

    cancelled = 0;
    ps_start_utt(ps);
    for (jsize at = 0; at < n; at += BLOCK) {
        jsize len = n - at < BLOCK ? n - at : BLOCK;
        ps_process_raw(ps, buf + at, (size_t)len, FALSE, FALSE);
        if (cancelled) { ps_end_utt(ps); free(buf); return NULL; }
        if (onProgress) {
            (*env)->CallVoidMethod(env, progress, onProgress, (jint)((int64_t)(at + len) * 100 / n));
            if ((*env)->ExceptionCheck(env)) { ps_end_utt(ps); free(buf); return NULL; }
        }
    }
    ps_end_utt(ps);
    free(buf);
    if (cancelled) return NULL;

    // First pass counts the kept words, second fills the arrays.
    char word[256];
    jsize count = 0;
    for (ps_seg_t *s = ps_seg_iter(ps); s; s = ps_seg_next(s))
        if (word_of(ps_seg_word(s), word, sizeof word)) count++;
    jclass bytesClass = (*env)->FindClass(env, "[B");
    jclass objClass = (*env)->FindClass(env, "java/lang/Object");
    if (!bytesClass || !objClass) return NULL;
    jobjectArray words = (*env)->NewObjectArray(env, count, bytesClass, NULL);
    jfloatArray times = (*env)->NewFloatArray(env, count);
    jobjectArray out = (*env)->NewObjectArray(env, 2, objClass, NULL);
    if (!words || !times || !out) return NULL;
    jfloat *t = count ? malloc(sizeof(jfloat) * count) : NULL;
    if (count && !t) return NULL;
    jsize k = 0;
    ps_seg_t *s = ps_seg_iter(ps);
    // Without the silence filter, ps_seg_frames counts from the decoder's first utterance, not from
    // this one: the utterance's first segment (its <s>) starts at this call's frame 0.
    int base = 0, sf, ef;
    if (s) ps_seg_frames(s, &base, &ef);
    for (; s && k < count; s = ps_seg_next(s)) {
        if (!word_of(ps_seg_word(s), word, sizeof word)) continue;
        ps_seg_frames(s, &sf, &ef);
        t[k] = (sf - base) / 100.0f; // 100 frames per second: frame 250 starts at 2.5 s
        jsize len = (jsize)strlen(word);
        jbyteArray b = (*env)->NewByteArray(env, len);
        if (b == NULL) { free(t); ps_seg_free(s); return NULL; }
        (*env)->SetByteArrayRegion(env, b, 0, len, (const jbyte *)word);
        (*env)->SetObjectArrayElement(env, words, k++, b);
        (*env)->DeleteLocalRef(env, b);
    }
    if (s) ps_seg_free(s);
    if (count) (*env)->SetFloatArrayRegion(env, times, 0, count, t);
    free(t);
    (*env)->SetObjectArrayElement(env, out, 0, words);
    (*env)->SetObjectArrayElement(env, out, 1, times);
    return out;
}
