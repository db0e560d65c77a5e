/*
 * STAND-IN for libims_jni, the maker's native IMS/SIP stack, which cannot be had.
 *
 * It implements the JNI functions that NativeInterface declares and does no SIP at all: every
 * call prints one line to stdout, and the calls that the real stack answers get a plain answer
 * through NativeInterface.postImsEventFromNative / callbackImsFunctionFromNative:
 *   init                      -> returns 1; MSISDN "000000" means limited mode
 *   register (network event, register on IMS init, ISIM answer for register)
 *                             -> event 102 (116 in limited mode), then a re-registration alarm
 *                                request (callback 20); that alarm's expiry registers again
 *   ISIM answer for deregister, power off -> event 106
 *   send SMS                  -> SMS result event 12 with SIP 202 for the message id given
 * The lines go to stdout, or to the file that the environment variable IMS_JNI_LOG names.
 * Answers come from one event thread of the stand-in, ANSWER_DELAY_MS after the call and in call
 * order, as the real stack's own thread sends them: an answer on the calling thread would arrive
 * before the caller has recorded that it asked (IMSServiceStub sets REG_INPROGRESS after the
 * register call returns). Once the framework's method has returned for an answer, the thread
 * prints "answer handled", so that the answers queued and those the framework has finished can be
 * counted.
 */
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define FN(name) Java_com_sec_android_internal_ims_external_NativeInterface_##name

#define APP_SMS 5
#define EVENT_REGISTERED 102
#define EVENT_REGISTERED_LIMITED 116
#define EVENT_DEREGISTERED 106
#define EVENT_SMS_RESULT 12
#define FUNC_START_ALARM 20
#define REREG_TIMER_ID 1
#define REREG_MILLIS 600000
#define ANSWER_DELAY_MS 200

typedef struct answer {
    int callback; /* 0: postImsEventFromNative, 1: callbackImsFunctionFromNative */
    int a, b, c, d;
    struct timespec due;
    struct answer *next;
} answer;

static JavaVM *g_vm;
static jclass g_class;
static jmethodID g_post, g_callback;
static pthread_mutex_t g_lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t g_wake = PTHREAD_COND_INITIALIZER;
static answer *g_head, *g_tail;
static int g_started, g_limited, g_registered;

static void say(const char *fmt, ...) __attribute__((format(printf, 1, 2)));
static void say(const char *fmt, ...) {
    static FILE *out;
    char line[1024];
    va_list ap;
    if (out == NULL) {
        const char *path = getenv("IMS_JNI_LOG");
        out = path ? fopen(path, "a") : NULL;
        if (out == NULL)
            out = stdout;
    }
    va_start(ap, fmt);
    vsnprintf(line, sizeof line, fmt, ap);
    va_end(ap);
    fprintf(out, "[ims_jni stand-in] %s\n", line);
    fflush(out);
}

static void *answer_loop(void *unused) {
    JNIEnv *env;
    (void) unused;
    (*g_vm)->AttachCurrentThreadAsDaemon(g_vm, (void **) &env, NULL);
    for (;;) {
        pthread_mutex_lock(&g_lock);
        while (g_head == NULL)
            pthread_cond_wait(&g_wake, &g_lock);
        answer *next = g_head;
        pthread_mutex_unlock(&g_lock);
        struct timespec now;
        clock_gettime(CLOCK_MONOTONIC, &now);
        if (now.tv_sec < next->due.tv_sec || (now.tv_sec == next->due.tv_sec && now.tv_nsec < next->due.tv_nsec))
            clock_nanosleep(CLOCK_MONOTONIC, TIMER_ABSTIME, &next->due, NULL);
        pthread_mutex_lock(&g_lock);
        g_head = next->next;
        if (g_head == NULL)
            g_tail = NULL;
        pthread_mutex_unlock(&g_lock);
        if (next->callback)
            (*env)->CallStaticVoidMethod(env, g_class, g_callback, next->a, next->b, next->c, NULL);
        else
            (*env)->CallStaticVoidMethod(env, g_class, g_post, next->a, next->b, next->c, next->d, NULL);
        if ((*env)->ExceptionCheck(env)) {
            (*env)->ExceptionDescribe(env);
            (*env)->ExceptionClear(env);
        }
        say("answer handled");
        free(next);
    }
    return NULL;
}

static void queue_answer(int callback, int a, int b, int c, int d) {
    answer *item = calloc(1, sizeof(answer));
    item->callback = callback;
    item->a = a;
    item->b = b;
    item->c = c;
    item->d = d;
    clock_gettime(CLOCK_MONOTONIC, &item->due);
    item->due.tv_nsec += ANSWER_DELAY_MS * 1000000L;
    item->due.tv_sec += item->due.tv_nsec / 1000000000L;
    item->due.tv_nsec %= 1000000000L;
    pthread_mutex_lock(&g_lock);
    if (g_tail)
        g_tail->next = item;
    else
        g_head = item;
    g_tail = item;
    pthread_cond_signal(&g_wake);
    pthread_mutex_unlock(&g_lock);
}

static void post_event(int event, int arg1, int arg2) {
    say("answers event %d (arg1 %d, arg2 %d)", event, arg1, arg2);
    queue_answer(0, APP_SMS, event, arg1, arg2);
}

static void do_register(void) {
    g_registered = 1;
    post_event(g_limited ? EVENT_REGISTERED_LIMITED : EVENT_REGISTERED, 0, 0);
    say("asks for the re-registration alarm: timer %d in %d ms", REREG_TIMER_ID, REREG_MILLIS);
    queue_answer(1, FUNC_START_ALARM, REREG_MILLIS, REREG_TIMER_ID, 0);
}

static void do_deregister(void) {
    g_registered = 0;
    post_event(EVENT_DEREGISTERED, 0, 0);
}

/* Copies a Java string for printing; "(null)" for null. Free with free(). */
static char *text(JNIEnv *env, jstring s) {
    if (s == NULL)
        return strdup("(null)");
    const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
    char *copy = strdup(chars);
    (*env)->ReleaseStringUTFChars(env, s, chars);
    return copy;
}

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    (void) reserved;
    g_vm = vm;
    say("loaded");
    return JNI_VERSION_1_6;
}

JNIEXPORT jint JNICALL FN(native_1IMS_1native_1setup)(JNIEnv *env, jclass clazz, jobject self) {
    (void) self;
    say("native_setup");
    g_class = (*env)->NewGlobalRef(env, clazz);
    g_post = (*env)->GetStaticMethodID(env, clazz, "postImsEventFromNative", "(IIIILjava/lang/Object;)V");
    g_callback = (*env)->GetStaticMethodID(env, clazz, "callbackImsFunctionFromNative", "(IIILjava/lang/Object;)V");
    if (!g_started) {
        pthread_t thread;
        g_started = 1;
        pthread_create(&thread, NULL, answer_loop, NULL);
        pthread_detach(thread);
    }
    return 0;
}

JNIEXPORT void JNICALL FN(initProc)(JNIEnv *env, jobject self) {
    (void) env; (void) self;
    say("initProc");
}

JNIEXPORT jint JNICALL FN(native_1XAN_1IMS_1Framework_1Init)(JNIEnv *env, jclass clazz, jstring domain,
        jstring msisdnUri, jstring imsiUri, jstring privateUri) {
    (void) clazz;
    char *d = text(env, domain), *m = text(env, msisdnUri), *i = text(env, imsiUri), *p = text(env, privateUri);
    g_limited = strcmp(m, "000000") == 0;
    say("init domain=%s msisdn=%s imsi=%s impi=%s (%s mode)", d, m, i, p, g_limited ? "limited" : "global");
    free(d); free(m); free(i); free(p);
    return 1;
}

JNIEXPORT jint JNICALL FN(native_1XAN_1IMS_1Framework_1Deinit)(JNIEnv *env, jclass clazz) {
    (void) env; (void) clazz;
    say("deinit");
    return 0;
}

JNIEXPORT jint JNICALL FN(native_1XAN_1IMS_1Framework_1softReset)(JNIEnv *env, jobject self) {
    (void) env; (void) self;
    say("soft reset");
    g_registered = 0;
    return 0;
}

JNIEXPORT jint JNICALL FN(native_1XAN_1IMS_1Handle_1NetworkEvent)(JNIEnv *env, jclass clazz, jstring p0,
        jstring p1, jstring p2) {
    (void) clazz;
    char *a = text(env, p0), *b = text(env, p1), *c = text(env, p2);
    say("network event: register with P-CSCF %s %s %s", a, b, c);
    free(a); free(b); free(c);
    do_register();
    return 0;
}

JNIEXPORT jint JNICALL FN(native_1XAN_1IMS_1Handle_1NetworkEvent_1ISIM_1Response)(JNIEnv *env, jclass clazz,
        jbyteArray response, jint length, jint eventType) {
    (void) env; (void) clazz; (void) response;
    say("ISIM answer of %d bytes for %s", length, eventType == 0 ? "register" : "deregister");
    if (eventType == 0)
        do_register();
    else
        do_deregister();
    return 0;
}

JNIEXPORT jint JNICALL FN(native_1XAN_1IMS_1Framework_1Poweroff)(JNIEnv *env, jobject self) {
    (void) env; (void) self;
    say("power off");
    do_deregister();
    return 0;
}

JNIEXPORT jint JNICALL FN(native_1XAN_1IMS_1Handle_1NetworkEventLoss)(JNIEnv *env, jclass clazz) {
    (void) env; (void) clazz;
    say("network loss");
    g_registered = 0;
    return 0;
}

JNIEXPORT jint JNICALL FN(native_1XAN_1IMS_1SendSMS)(JNIEnv *env, jobject self, jstring remote, jbyteArray msg,
        jint messageId, jstring smsc) {
    (void) self;
    char *r = text(env, remote), *s = text(env, smsc);
    jsize length = msg ? (*env)->GetArrayLength(env, msg) : 0;
    char hex[2 * 200 + 1] = "";
    if (length > 0) {
        jbyte *bytes = (*env)->GetByteArrayElements(env, msg, NULL);
        for (jsize i = 0; i < length && i < 200; i++)
            sprintf(hex + 2 * i, "%02X", (unsigned char) bytes[i]);
        (*env)->ReleaseByteArrayElements(env, msg, bytes, JNI_ABORT);
    }
    say("send SMS id %d to %s (smsc %s): %s", messageId, r, s, hex);
    free(r); free(s);
    post_event(EVENT_SMS_RESULT, messageId, 202);
    return 0;
}

JNIEXPORT jint JNICALL FN(native_1XAN_1IMS_1SendSMSResponse)(JNIEnv *env, jobject self, jint messageId,
        jint responseCode, jstring reason) {
    (void) self;
    char *r = text(env, reason);
    say("SMS response %d %s for message %d", responseCode, r, messageId);
    free(r);
    return 0;
}

JNIEXPORT void JNICALL FN(native_1XAN_1IMS_1Phone_1State_1Change)(JNIEnv *env, jobject self, jint state) {
    (void) env; (void) self;
    say("phone state %d", state);
}

JNIEXPORT jint JNICALL FN(native_1XAN_1IMS_1Set_1Port)(JNIEnv *env, jobject self, jint port) {
    (void) env; (void) self;
    say("P-CSCF port %d", port);
    return 0;
}

JNIEXPORT void JNICALL FN(native_1XAN_1Set_1Content_1Type)(JNIEnv *env, jobject self, jstring type) {
    (void) self;
    char *t = text(env, type);
    say("content type %s", t);
    free(t);
}

JNIEXPORT jint JNICALL FN(native_1Xan_1Register_1On_1IMS_1Init)(JNIEnv *env, jclass clazz, jstring p0,
        jstring p1, jstring p2, jstring domain, jstring imsi, jstring imei, jstring realm) {
    (void) clazz; (void) p0; (void) p1; (void) p2; (void) imei; (void) realm;
    char *d = text(env, domain), *i = text(env, imsi);
    say("register on IMS init, domain %s msisdn %s", d, i);
    g_limited = strcmp(i, "000000") == 0;
    free(d); free(i);
    do_register();
    return 0;
}

JNIEXPORT jint JNICALL FN(native_1XAN_1IMS_1set_1SMS_1Over_1IMS_1flag)(JNIEnv *env, jobject self, jint value) {
    (void) env; (void) self;
    say("SMS over IMS flag %d", value);
    return 0;
}

JNIEXPORT void JNICALL FN(native_1XAN_1Set_1SIP_1Timers_1JNI)(JNIEnv *env, jobject self, jint t1, jint t2, jint tf) {
    (void) env; (void) self;
    say("SIP timers T1=%d T2=%d TF=%d", t1, t2, tf);
}

JNIEXPORT jint JNICALL FN(native_1xan_1timer_1expiry_1cb)(JNIEnv *env, jclass clazz, jint timerId) {
    (void) env; (void) clazz;
    say("timer %d expired", timerId);
    if (timerId == REREG_TIMER_ID && g_registered)
        do_register();
    return 0;
}

JNIEXPORT jint JNICALL FN(native_1XAN_1IMS_1Unregister_1JNI)(JNIEnv *env, jclass clazz) {
    (void) env; (void) clazz;
    say("unregister");
    return 0;
}

JNIEXPORT jint JNICALL FN(native_1XAN_1IMS_1WifiSvcEvt)(JNIEnv *env, jclass clazz, jint state, jint address) {
    (void) env; (void) clazz;
    say("wifi state %d address %d", state, address);
    return 0;
}
