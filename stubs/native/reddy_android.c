/*
 * Stand-in for the native core, library reddy_android (the core can't be had here).
 * Each entry of team.reddy.app.Native writes one line naming the call and its arguments to the
 * file named by the environment variable REDDY_CORE_LOG, or to standard error when it is unset,
 * strings in standard UTF-8.
 * The core owns the descriptors it is handed: each one is read from its offset for its length
 * (to the end when the length is unknown), the count of bytes read is logged, and it is closed.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <unistd.h>

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

typedef struct {
    FILE *out;
    char *text;
    size_t size;
} Line;

static void begin(Line *line, const char *call) {
    line->text = NULL;
    line->size = 0;
    line->out = open_memstream(&line->text, &line->size);
    fprintf(line->out, "%s(", call);
}

static void finish(Line *line) {
    fputs(")\n", line->out);
    fclose(line->out);
    const char *path = getenv("REDDY_CORE_LOG");
    pthread_mutex_lock(&lock);
    FILE *log = path != NULL && *path != '\0' ? fopen(path, "a") : stderr;
    if (log != NULL) {
        fputs(line->text, log);
        if (log != stderr) {
            fclose(log);
        } else {
            fflush(log);
        }
    }
    pthread_mutex_unlock(&lock);
    free(line->text);
}

static void separate(Line *line, int first) {
    if (!first) {
        fputs(", ", line->out);
    }
}

static void string(Line *line, JNIEnv *env, jstring value) {
    if (value == NULL) {
        fputs("null", line->out);
        return;
    }
    /* Standard UTF-8 from the UTF-16 chars: a surrogate pair is one character, a lone half U+FFFD. */
    static const int lead[] = {0x00, 0xC0, 0xE0, 0xF0};
    jsize count = (*env)->GetStringLength(env, value);
    const jchar *chars = (*env)->GetStringChars(env, value, NULL);
    fputc('"', line->out);
    for (jsize i = 0; i < count; i++) {
        unsigned long c = chars[i];
        if (c >= 0xD800 && c < 0xDC00 && i + 1 < count
                && chars[i + 1] >= 0xDC00 && chars[i + 1] < 0xE000) {
            c = 0x10000 + ((c - 0xD800) << 10) + (chars[++i] - 0xDC00);
        } else if (c >= 0xD800 && c < 0xE000) {
            c = 0xFFFD;
        }
        /* A lead byte marking how many continuation bytes follow, each carrying six bits. */
        int tail = c < 0x80 ? 0 : c < 0x800 ? 1 : c < 0x10000 ? 2 : 3;
        fputc(lead[tail] | (int) (c >> (6 * tail)), line->out);
        while (tail-- > 0) {
            fputc(0x80 | (int) ((c >> (6 * tail)) & 0x3F), line->out);
        }
    }
    fputc('"', line->out);
    (*env)->ReleaseStringChars(env, value, chars);
}

static void strings(Line *line, JNIEnv *env, jobjectArray values) {
    if (values == NULL) {
        fputs("null", line->out);
        return;
    }
    jsize count = (*env)->GetArrayLength(env, values);
    fputc('[', line->out);
    for (jsize i = 0; i < count; i++) {
        separate(line, i == 0);
        jstring value = (jstring) (*env)->GetObjectArrayElement(env, values, i);
        string(line, env, value);
        (*env)->DeleteLocalRef(env, value);
    }
    fputc(']', line->out);
}

/* Bytes readable from fd at offset, for length bytes or to the end when length is negative. */
static long long drain(int fd, long long offset, long long length) {
    char buffer[65536];
    long long total = 0;
    while (length < 0 || total < length) {
        size_t want = sizeof buffer;
        if (length >= 0 && (long long) want > length - total) {
            want = (size_t) (length - total);
        }
        ssize_t got = pread(fd, buffer, want, (off_t) (offset + total));
        if (got <= 0) {
            break;
        }
        total += got;
    }
    return total;
}

/* The files handed over: name, offset, length and the bytes read, each descriptor closed. */
static void files(Line *line, JNIEnv *env, jintArray fds, jlongArray offsets, jlongArray lengths,
        jobjectArray names) {
    jsize count = fds == NULL ? 0 : (*env)->GetArrayLength(env, fds);
    jint *fd = fds == NULL ? NULL : (*env)->GetIntArrayElements(env, fds, NULL);
    jlong *offset = offsets == NULL ? NULL : (*env)->GetLongArrayElements(env, offsets, NULL);
    jlong *length = lengths == NULL ? NULL : (*env)->GetLongArrayElements(env, lengths, NULL);
    fputc('[', line->out);
    for (jsize i = 0; i < count; i++) {
        separate(line, i == 0);
        jlong from = offset == NULL ? 0 : offset[i];
        jlong size = length == NULL ? -1 : length[i];
        jstring name = names == NULL ? NULL : (jstring) (*env)->GetObjectArrayElement(env, names, i);
        fputc('{', line->out);
        string(line, env, name);
        fprintf(line->out, " at %lld for %lld: %lld bytes}", (long long) from, (long long) size,
                drain(fd[i], from, size));
        close(fd[i]);
        if (name != NULL) {
            (*env)->DeleteLocalRef(env, name);
        }
    }
    fputc(']', line->out);
    if (fd != NULL) {
        (*env)->ReleaseIntArrayElements(env, fds, fd, JNI_ABORT);
    }
    if (offset != NULL) {
        (*env)->ReleaseLongArrayElements(env, offsets, offset, JNI_ABORT);
    }
    if (length != NULL) {
        (*env)->ReleaseLongArrayElements(env, lengths, length, JNI_ABORT);
    }
}

JNIEXPORT void JNICALL Java_team_reddy_app_Native_nativeToken(
        JNIEnv *env, jclass type, jobject context, jstring token, jstring payload) {
    Line line;
    begin(&line, "nativeToken");
    fputs("context, ", line.out);
    string(&line, env, token);
    separate(&line, 0);
    string(&line, env, payload);
    finish(&line);
}

JNIEXPORT void JNICALL Java_team_reddy_app_Native_nativeCoveredEdges(
        JNIEnv *env, jclass type, jint left, jint top, jint right, jint bottom) {
    Line line;
    begin(&line, "nativeCoveredEdges");
    fprintf(line.out, "%d, %d, %d, %d", left, top, right, bottom);
    finish(&line);
}

JNIEXPORT void JNICALL Java_team_reddy_app_Native_nativeRestored(
        JNIEnv *env, jclass type, jboolean restored) {
    Line line;
    begin(&line, "nativeRestored");
    fputs(restored ? "true" : "false", line.out);
    finish(&line);
}

JNIEXPORT void JNICALL Java_team_reddy_app_Native_nativeShadeAction(
        JNIEnv *env, jclass type, jobject context, jstring filesDir, jint kind, jlong chat,
        jlong message, jstring text, jstring notSent) {
    Line line;
    begin(&line, "nativeShadeAction");
    fputs("context, ", line.out);
    string(&line, env, filesDir);
    fprintf(line.out, ", %d, %lld, %lld, ", kind, (long long) chat, (long long) message);
    string(&line, env, text);
    separate(&line, 0);
    string(&line, env, notSent);
    finish(&line);
}

JNIEXPORT void JNICALL Java_team_reddy_app_Native_nativeMessage(
        JNIEnv *env, jclass type, jobject context, jstring chat, jobjectArray keys,
        jobjectArray values) {
    Line line;
    begin(&line, "nativeMessage");
    fputs("context, ", line.out);
    string(&line, env, chat);
    separate(&line, 0);
    strings(&line, env, keys);
    separate(&line, 0);
    strings(&line, env, values);
    finish(&line);
}

JNIEXPORT void JNICALL Java_team_reddy_app_Native_nativeLink(
        JNIEnv *env, jclass type, jstring link) {
    Line line;
    begin(&line, "nativeLink");
    string(&line, env, link);
    finish(&line);
}

JNIEXPORT void JNICALL Java_team_reddy_app_Native_nativeChat(
        JNIEnv *env, jclass type, jlong chat, jlong message) {
    Line line;
    begin(&line, "nativeChat");
    fprintf(line.out, "%lld, %lld", (long long) chat, (long long) message);
    finish(&line);
}

JNIEXPORT void JNICALL Java_team_reddy_app_Native_nativeNetworkChanged(
        JNIEnv *env, jclass type) {
    Line line;
    begin(&line, "nativeNetworkChanged");
    finish(&line);
}

JNIEXPORT void JNICALL Java_team_reddy_app_Native_nativeShared(
        JNIEnv *env, jclass type, jstring cacheDir, jstring text, jintArray fds,
        jlongArray offsets, jlongArray lengths, jobjectArray names) {
    Line line;
    begin(&line, "nativeShared");
    string(&line, env, cacheDir);
    separate(&line, 0);
    string(&line, env, text);
    separate(&line, 0);
    files(&line, env, fds, offsets, lengths, names);
    finish(&line);
}

JNIEXPORT void JNICALL Java_team_reddy_app_Native_nativePicked(
        JNIEnv *env, jclass type, jlong chat, jstring cacheDir, jintArray fds, jlongArray offsets,
        jlongArray lengths, jobjectArray names) {
    Line line;
    begin(&line, "nativePicked");
    fprintf(line.out, "%lld, ", (long long) chat);
    string(&line, env, cacheDir);
    separate(&line, 0);
    files(&line, env, fds, offsets, lengths, names);
    finish(&line);
}
