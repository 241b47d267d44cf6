/*
 * Stand-in for the native DRM library libxsync_server.so, which the SWIG wrapper
 * com.talsara.drm.xsync.xsyncmoduleJNI loads and which cannot be had.
 *
 * It exports only the JNI natives the app reaches: swig_module_init, new DRMServer, Start,
 * OpenSession, the DRMServer/DRMSession upcasts, DRMSession.GetUrl and IsDRMFile, CloseSession
 * and delete_DRMServer. It decrypts nothing and runs no local server.
 *
 * DRM file rule: a file is a DRM file when its first 8 bytes are the ASCII "XSYNCDRM"
 * (the header the server stand-in writes at the start of the DRM files it hands out).
 * OpenSession opens a session only on such a file; for any other file, an unreadable
 * path, or a server not started, it returns 0 (a null session). A session's URL is
 * "file://" + the path it was opened on; the media framework reads the content from it.
 *
 * C++ objects are plain malloc'd structs; their pointers travel as jlong. DRMServer and
 * DRMSession have no base data of their own, so the upcasts return the pointer unchanged.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define DRM_MAGIC "XSYNCDRM"
#define DRM_MAGIC_LEN 8
#define FN(ret, name) JNIEXPORT ret JNICALL Java_com_talsara_drm_xsync_xsyncmoduleJNI_##name

typedef struct { int started; } Server;
typedef struct { char *url; } Session;

#define SERVER(p) ((Server *)(intptr_t)(p))
#define SESSION(p) ((Session *)(intptr_t)(p))

static int is_drm_file(const char *path) {
    char head[DRM_MAGIC_LEN];
    FILE *f = fopen(path, "rb");
    if (f == NULL) return 0;
    size_t n = fread(head, 1, DRM_MAGIC_LEN, f);
    fclose(f);
    return n == DRM_MAGIC_LEN && memcmp(head, DRM_MAGIC, DRM_MAGIC_LEN) == 0;
}

/* swig_module_init(), called once when the class loads the library. The real library looks up
 * the class's SwigDirector_ upcall methods here; the stand-in makes no upcalls, so it has
 * nothing to set up. */
FN(void, swig_1module_1init)(JNIEnv *env, jclass cls) {
}

/* new DRMServer(String WebHardID, String PrivateKey) */
FN(jlong, new_1DRMServer_1_1SWIG_10)(JNIEnv *env, jclass cls, jstring id, jstring key) {
    return (jlong)(intptr_t)calloc(1, sizeof(Server));
}

/* new DRMServer(String WebHardID) */
FN(jlong, new_1DRMServer_1_1SWIG_11)(JNIEnv *env, jclass cls, jstring id) {
    return (jlong)(intptr_t)calloc(1, sizeof(Server));
}

FN(void, delete_1DRMServer)(JNIEnv *env, jclass cls, jlong server) {
    free(SERVER(server));
}

FN(jlong, DRMServer_1SWIGUpcast)(JNIEnv *env, jclass cls, jlong p) { return p; }

FN(jlong, DRMSession_1SWIGUpcast)(JNIEnv *env, jclass cls, jlong p) { return p; }

/* DRMServer.Start() */
FN(jboolean, DRMServer_1Start_1_1SWIG_11)(JNIEnv *env, jclass cls, jlong server, jobject self) {
    if (server == 0) return JNI_FALSE;
    SERVER(server)->started = 1;
    return JNI_TRUE;
}

/* DRMServer.OpenSession(String Path, String DrmToken) */
FN(jlong, DRMServer_1OpenSession_1_1SWIG_10)(JNIEnv *env, jclass cls, jlong server, jobject self,
                                             jstring jpath, jstring token) {
    if (server == 0 || !SERVER(server)->started || jpath == NULL) return 0;
    const char *path = (*env)->GetStringUTFChars(env, jpath, NULL);
    if (path == NULL) return 0;
    Session *s = NULL;
    if (is_drm_file(path)) {
        s = malloc(sizeof(Session));
        s->url = malloc(strlen("file://") + strlen(path) + 1);
        strcpy(s->url, "file://");
        strcat(s->url, path);
    }
    (*env)->ReleaseStringUTFChars(env, jpath, path);
    return (jlong)(intptr_t)s;
}

/* DRMServer.CloseSession(DRMSession) */
FN(void, DRMServer_1CloseSession_1_1SWIG_10)(JNIEnv *env, jclass cls, jlong server, jobject self,
                                             jlong session, jobject jsession) {
    if (session == 0) return;
    free(SESSION(session)->url);
    free(SESSION(session));
}

FN(jstring, DRMSession_1GetUrl)(JNIEnv *env, jclass cls, jlong session, jobject self) {
    return session == 0 ? NULL : (*env)->NewStringUTF(env, SESSION(session)->url);
}

/* Only DRM files get a session, so an open session is always on a DRM file. */
FN(jboolean, DRMSession_1IsDRMFile)(JNIEnv *env, jclass cls, jlong session, jobject self) {
    return session != 0 ? JNI_TRUE : JNI_FALSE;
}
