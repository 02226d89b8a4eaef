/*
 * libhubstreaming: HubEventManager's link to the streaming service (the PC link) and HubLog's log
 * level. The streaming service listens on localhost, STREAMING_PORT; messages are JSON, one per
 * line, both ways. A received command {"cmd_id":N,"cmd_content":"NAME"} goes to
 * HubEventManager.submitHubCmdEvent; while the link is up, fresh metrics are asked for every second
 * with submitHubEvent(EVENT_UPDATE_METRICS_TO_STREAM_SERVICE).
 */
#include <jni.h>
#include <arpa/inet.h>
#include <errno.h>
#include <netinet/in.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <time.h>
#include <unistd.h>

#include <sys/system_properties.h>

#define STREAMING_PORT 28300
#define EVENT_UPDATE_METRICS_TO_STREAM_SERVICE 3
#define LOG_TAG "HubStreaming"

static JavaVM *java_vm;
static jclass hub_log_class;
static jmethodID hub_log_i;
static jmethodID hub_log_w;
static jmethodID submit_hub_event;
static jmethodID submit_hub_cmd_event;
static jobject event_manager;

static pthread_mutex_t link_lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t link_changed = PTHREAD_COND_INITIALIZER;
static int link_socket = -1;
static int link_up;
static int threads_started;
static pthread_t reader_thread;
static pthread_t ticker_thread;

static const struct {
    const char *name;
    int event;
} commands[] = {
        {"screenshot", 4},
        {"start_screen_record", 5},
        {"stop_screen_record", 6},
        {"clean_capture_files", 7},
        {"screen_always_on_enable", 10},
        {"screen_always_on_disable", 11},
        {"get_screen_always_on_status", 12},
        {"get_screen_casting_status", 13},
        {"get_screen_casting_url", 14},
};

static void hub_log(JNIEnv *env, jmethodID level, const char *message) {
    jstring tag = (*env)->NewStringUTF(env, LOG_TAG);
    jstring text = (*env)->NewStringUTF(env, message);
    (*env)->CallStaticVoidMethod(env, hub_log_class, level, tag, text);
    (*env)->DeleteLocalRef(env, tag);
    (*env)->DeleteLocalRef(env, text);
}

/* ---- HubLog ---- */

JNIEXPORT jint JNICALL
Java_com_cyvarel_developerhubservice_HubLog_getLogLevel(JNIEnv *env, jclass clazz) {
    char value[PROP_VALUE_MAX];
    char *end;
    __system_property_get("debug.hub.log.level", value);
    long level = strtol(value, &end, 10);
    if (end == value || *end != '\0' || level < 1 || level > 4) {
        return 2;
    }
    return (jint) level;
}

/* ---- commands ---- */

/* Reads {"cmd_id":N,"cmd_content":"NAME"}; 0 when the line is no such object. */
static int parse_command(const char *line, int *id, char *name, size_t size) {
    const char *p = strstr(line, "\"cmd_id\"");
    char *end;
    if (p == NULL) {
        return 0;
    }
    p += strlen("\"cmd_id\"");
    while (*p == ' ' || *p == ':') {
        p++;
    }
    long number = strtol(p, &end, 10);
    if (end == p) {
        return 0;
    }
    p = strstr(line, "\"cmd_content\"");
    if (p == NULL) {
        return 0;
    }
    p += strlen("\"cmd_content\"");
    while (*p == ' ' || *p == ':') {
        p++;
    }
    if (*p++ != '"') {
        return 0;
    }
    const char *close = strchr(p, '"');
    if (close == NULL || (size_t) (close - p) >= size) {
        return 0;
    }
    memcpy(name, p, close - p);
    name[close - p] = '\0';
    *id = (int) number;
    return 1;
}

static void handle_command(JNIEnv *env, jobject manager, const char *line) {
    char name[64];
    char message[512];
    int id;
    if (parse_command(line, &id, name, sizeof(name))) {
        for (size_t i = 0; i < sizeof(commands) / sizeof(commands[0]); i++) {
            if (strcmp(name, commands[i].name) == 0) {
                (*env)->CallVoidMethod(env, manager, submit_hub_cmd_event, commands[i].event, id);
                return;
            }
        }
    }
    snprintf(message, sizeof(message), "dropped: %.400s", line);
    hub_log(env, hub_log_w, message);
}

/* ---- the link ---- */

static void send_line(JNIEnv *env, jstring json) {
    const char *text = (*env)->GetStringUTFChars(env, json, NULL);
    if (text == NULL) {
        return;
    }
    size_t length = strlen(text);
    char *line = malloc(length + 1);
    memcpy(line, text, length);
    line[length] = '\n';
    (*env)->ReleaseStringUTFChars(env, json, text);
    pthread_mutex_lock(&link_lock);
    for (size_t sent = 0; link_up && sent <= length;) {
        ssize_t n = send(link_socket, line + sent, length + 1 - sent, MSG_NOSIGNAL);
        if (n <= 0) {
            break;
        }
        sent += n;
    }
    pthread_mutex_unlock(&link_lock);
    free(line);
}

static void *reader_main(void *unused) {
    JNIEnv *env;
    JavaVMAttachArgs args = {JNI_VERSION_1_6, "Hub_Stream_Reader", NULL};
    char buffer[4096];
    size_t used = 0;
    (*java_vm)->AttachCurrentThread(java_vm, (void **) &env, &args);
    for (;;) {
        ssize_t n = recv(link_socket, buffer + used, sizeof(buffer) - 1 - used, 0);
        if (n <= 0) {
            break;
        }
        used += n;
        buffer[used] = '\0';
        char *start = buffer;
        char *newline;
        while ((newline = strchr(start, '\n')) != NULL) {
            *newline = '\0';
            if (newline > start && newline[-1] == '\r') {
                newline[-1] = '\0';
            }
            if (*start != '\0') {
                handle_command(env, event_manager, start);
            }
            start = newline + 1;
        }
        used = strlen(start);
        memmove(buffer, start, used);
        if (used == sizeof(buffer) - 1) {
            used = 0;   /* a line longer than the buffer is no command */
        }
    }
    hub_log(env, hub_log_i, "streaming service closed the link");
    pthread_mutex_lock(&link_lock);
    link_up = 0;
    pthread_cond_broadcast(&link_changed);
    pthread_mutex_unlock(&link_lock);
    (*java_vm)->DetachCurrentThread(java_vm);
    return NULL;
}

static void *ticker_main(void *unused) {
    JNIEnv *env;
    JavaVMAttachArgs args = {JNI_VERSION_1_6, "Hub_Stream_Metrics", NULL};
    (*java_vm)->AttachCurrentThread(java_vm, (void **) &env, &args);
    pthread_mutex_lock(&link_lock);
    while (link_up) {
        struct timespec until;
        clock_gettime(CLOCK_REALTIME, &until);
        until.tv_sec += 1;
        pthread_cond_timedwait(&link_changed, &link_lock, &until);
        if (!link_up) {
            break;
        }
        pthread_mutex_unlock(&link_lock);
        (*env)->CallVoidMethod(env, event_manager, submit_hub_event, EVENT_UPDATE_METRICS_TO_STREAM_SERVICE);
        pthread_mutex_lock(&link_lock);
    }
    pthread_mutex_unlock(&link_lock);
    (*java_vm)->DetachCurrentThread(java_vm);
    return NULL;
}

/* Ends the threads of a link that is down and closes its socket. */
static void end_link(void) {
    if (threads_started) {
        pthread_join(reader_thread, NULL);
        pthread_join(ticker_thread, NULL);
        threads_started = 0;
    }
    pthread_mutex_lock(&link_lock);
    if (link_socket >= 0) {
        close(link_socket);
        link_socket = -1;
    }
    pthread_mutex_unlock(&link_lock);
}

/* Called while no link thread runs: they use the manager that started them. */
static void keep_manager(JNIEnv *env, jobject thiz) {
    if (event_manager == NULL || !(*env)->IsSameObject(env, event_manager, thiz)) {
        if (event_manager != NULL) {
            (*env)->DeleteGlobalRef(env, event_manager);
        }
        event_manager = (*env)->NewGlobalRef(env, thiz);
    }
}

JNIEXPORT jint JNICALL
Java_com_cyvarel_developerhubservice_HubEventManager_nConnectStreamingService(JNIEnv *env, jobject thiz) {
    struct sockaddr_in address;
    char message[128];
    pthread_mutex_lock(&link_lock);
    int up = link_up;
    pthread_mutex_unlock(&link_lock);
    if (up) {
        return 0;
    }
    end_link();
    keep_manager(env, thiz);

    int fd = socket(AF_INET, SOCK_STREAM, 0);
    if (fd < 0) {
        return -errno;
    }
    memset(&address, 0, sizeof(address));
    address.sin_family = AF_INET;
    address.sin_port = htons(STREAMING_PORT);
    address.sin_addr.s_addr = htonl(INADDR_LOOPBACK);
    if (connect(fd, (struct sockaddr *) &address, sizeof(address)) != 0) {
        int error = errno;
        close(fd);
        snprintf(message, sizeof(message), "no streaming service on localhost:%d (%s)", STREAMING_PORT,
                 strerror(error));
        hub_log(env, hub_log_w, message);
        return -error;
    }
    pthread_mutex_lock(&link_lock);
    link_socket = fd;
    link_up = 1;
    pthread_mutex_unlock(&link_lock);
    pthread_create(&reader_thread, NULL, reader_main, NULL);
    pthread_create(&ticker_thread, NULL, ticker_main, NULL);
    threads_started = 1;
    return 0;
}

JNIEXPORT jint JNICALL
Java_com_cyvarel_developerhubservice_HubEventManager_nDisconnectStreamingService(JNIEnv *env, jobject thiz) {
    pthread_mutex_lock(&link_lock);
    int was_up = link_up;
    link_up = 0;
    if (link_socket >= 0) {
        shutdown(link_socket, SHUT_RDWR);
    }
    pthread_cond_broadcast(&link_changed);
    pthread_mutex_unlock(&link_lock);
    end_link();
    return was_up ? 0 : -1;
}

JNIEXPORT void JNICALL
Java_com_cyvarel_developerhubservice_HubEventManager_nTransferJsonDataToNative(JNIEnv *env, jclass clazz,
                                                                             jstring data) {
    send_line(env, data);
}

JNIEXPORT void JNICALL
Java_com_cyvarel_developerhubservice_HubEventManager_nSendEventResult(JNIEnv *env, jclass clazz,
                                                                    jstring result) {
    send_line(env, result);
}

JNIEXPORT void JNICALL
Java_com_cyvarel_developerhubservice_HubEventManager_nSimulateNotifyReceiveCommandMsg(JNIEnv *env, jobject thiz,
                                                                                    jstring message) {
    const char *line = (*env)->GetStringUTFChars(env, message, NULL);
    if (line == NULL) {
        return;
    }
    handle_command(env, thiz, line);
    (*env)->ReleaseStringUTFChars(env, message, line);
}

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    JNIEnv *env;
    java_vm = vm;
    if ((*vm)->GetEnv(vm, (void **) &env, JNI_VERSION_1_6) != JNI_OK) {
        return JNI_ERR;
    }
    /* Looked up here, with the app's class loader: the link's own threads only see the system one. */
    jclass log = (*env)->FindClass(env, "com/cyvarel/developerhubservice/HubLog");
    jclass manager = (*env)->FindClass(env, "com/cyvarel/developerhubservice/HubEventManager");
    if (log == NULL || manager == NULL) {
        return JNI_ERR;
    }
    hub_log_class = (*env)->NewGlobalRef(env, log);
    hub_log_i = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)V");
    hub_log_w = (*env)->GetStaticMethodID(env, log, "w", "(Ljava/lang/String;Ljava/lang/String;)V");
    submit_hub_event = (*env)->GetMethodID(env, manager, "submitHubEvent", "(I)V");
    submit_hub_cmd_event = (*env)->GetMethodID(env, manager, "submitHubCmdEvent", "(II)V");
    return JNI_VERSION_1_6;
}
