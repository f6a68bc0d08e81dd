/* Stand-in for the native media identification library behind MFMediaIDJNI, written from its
 * Java callers. No server, microphone or licence: a media ID's in-memory local database stands
 * in for the server. Error numbers: see mfGetDescription. */
#define _GNU_SOURCE
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <time.h>

#define JNI(type, name, ...) JNIEXPORT type JNICALL Java_com_TelleDor_MFMediaIDJNI_MFMediaIDJNI_##name(JNIEnv *env, jobject self, ##__VA_ARGS__)
#define PTR(p) ((jlong)(intptr_t)(p))

/* A local database file, or a request (no path). */
typedef struct File { char *path, *data; long len; struct File *next; } File;
typedef struct Media { jlong id; int listening, idCallback, statusCallback; double analysis, roundTrip; File *db; struct Media *next; } Media;
typedef struct { int status; char *text; } Response;

static Media *medias;
static jlong nextID = 1;
static int errorCallback;

static double now(void) { struct timespec t; clock_gettime(CLOCK_MONOTONIC, &t); return t.tv_sec + t.tv_nsec / 1e9; }

static Media *find(jlong id) { Media *m = medias; while (m && m->id != id) m = m->next; return m; }

static char *utf(JNIEnv *env, jstring s)
{
	if (!s) return NULL;
	const char *c = (*env)->GetStringUTFChars(env, s, NULL);
	char *copy = strdup(c);
	(*env)->ReleaseStringUTFChars(env, s, c);
	return copy;
}

static char *readFile(const char *path, long *len)
{
	struct stat st; FILE *f; char *data;
	if (!path || stat(path, &st) || !S_ISREG(st.st_mode) || !(f = fopen(path, "rb"))) return NULL;
	data = malloc(st.st_size + 1);
	*len = fread(data, 1, st.st_size, f);
	fclose(f);
	return data;
}

static void call(JNIEnv *env, jobject self, const char *name, jlong a, jlong b)
{
	jclass c = (*env)->GetObjectClass(env, self);
	(*env)->CallStaticVoidMethod(env, c, (*env)->GetStaticMethodID(env, c, name, "(JJ)V"), a, b);
}

static jlong fail(JNIEnv *env, jobject self, jlong number, jlong id)
{
	if (errorCallback) call(env, self, "ErrorCallBack", number, id);
	return number;
}

static void status(JNIEnv *env, jobject self, Media *m, jlong code) { if (m->statusCallback) call(env, self, "StatusCallBack", code, m->id); }

static jlong create(JNIEnv *env, jobject self, int ok, jlong error)
{
	if (!ok) return fail(env, self, error, 0), 0;
	Media *m = calloc(1, sizeof *m);
	m->id = nextID++; m->next = medias; medias = m;
	return m->id;
}

static File *keep(Media *m, double start, char *data, long len)
{
	File *r = calloc(1, sizeof *r);
	r->data = data; r->len = len;
	m->analysis = now() - start;
	return r;
}

static File *fromFile(JNIEnv *env, jobject self, jlong id, jstring file, jlong *error)
{
	Media *m = find(id); double start = now(); long len; char *path, *data;
	if (!m) { *error = fail(env, self, 1, id); return NULL; }
	data = readFile(path = utf(env, file), &len);
	free(path);
	if (!data) { *error = fail(env, self, 2, id); return NULL; }
	return keep(m, start, data, len);
}

static File *fromSamples(JNIEnv *env, jobject self, jlong id, jbyteArray pcm, jint frames, jint channels, jint format, jlong *error)
{
	Media *m = find(id); double start = now(); long need = (long)frames * channels * 2;
	if (!m) { *error = fail(env, self, 1, id); return NULL; }
	if (format != 0 || need < 0 || !pcm || (*env)->GetArrayLength(env, pcm) < need) { *error = fail(env, self, 3, id); return NULL; }
	char *data = malloc(need + 1);
	(*env)->GetByteArrayRegion(env, pcm, 0, need, (jbyte *)data);
	return keep(m, start, data, need);
}

static Response *identify(Media *m, File *r)
{
	Response *response = malloc(sizeof *response); File *f = m->db;
	while (f && !memmem(f->data, f->len, r->data, r->len)) f = f->next;
	response->status = f ? 2 : 1; /* MF_MEDIAID_RESPONSE_FOUND : MF_MEDIAID_RESPONSE_NOT_FOUND */
	response->text = strdup(f ? f->path : "");
	return response;
}

static void freeFile(File *f) { free(f->path); free(f->data); free(f); }

static void freeResponse(Response *r) { free(r->text); free(r); }

static void deliver(JNIEnv *env, jobject self, Media *m, Response *r) { if (m->idCallback) call(env, self, "CallBack", m->id, PTR(r)); else freeResponse(r); }

static jlong post(JNIEnv *env, jobject self, jlong id, File *r)
{
	Media *m = find(id); double start = now();
	if (!m) return fail(env, self, 1, id);
	if (!r) return fail(env, self, 6, id);
	Response *response = identify(m, r);
	m->roundTrip = now() - start;
	deliver(env, self, m, response);
	return 0;
}

static jlong postAndFree(JNIEnv *env, jobject self, jlong id, File *r, jlong *error)
{
	if (!r) return *error;
	*error = post(env, self, id, r);
	freeFile(r);
	return *error;
}

static jlong listen(JNIEnv *env, jobject self, jbyteArray pcm, jint frames, jint channels, jint format)
{
	jlong id = (*env)->GetLongField(env, self, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, self), "firstMediaID", "J")), error = 0;
	Media *m = find(id);
	if (!m || !m->listening) return fail(env, self, 5, id);
	File *r = fromSamples(env, self, id, pcm, frames, channels, format, &error);
	if (!r) return error;
	Response *response = identify(m, r);
	freeFile(r);
	if (response->status != 2) { freeResponse(response); return 0; }
	deliver(env, self, m, response);
	status(env, self, m, 5); /* MF_MEDIAID_IDENTIFIED_NOW */
	return 0;
}

static jlong setListening(JNIEnv *env, jobject self, jlong id, int on)
{
	Media *m = find(id);
	if (!m) return fail(env, self, 1, id);
	m->listening = on;
	status(env, self, m, on ? 3 : 4); /* MF_MEDIAID_NOW_LISTENING : MF_MEDIAID_NOW_STOPPED_LISTENING */
	return 0;
}

JNI(jstring, mfVersion) { return (*env)->NewStringUTF(env, "1.0 (stand-in)"); }

JNI(jint, mfInterfaceVersion) { return 1; }

JNI(jlong, mfMediaIDSetPrivateDataFolder, jstring folder)
{
	struct stat st; char *path = utf(env, folder);
	int ok = path && !stat(path, &st) && S_ISDIR(st.st_mode);
	free(path);
	return ok ? 0 : fail(env, self, 2, 0);
}

JNI(jlong, mfMediaIDCreate, jstring config)
{
	long len; char *path = utf(env, config), *data = readFile(path, &len);
	int ok = data != NULL;
	free(path); free(data);
	return create(env, self, ok, 2);
}

JNI(jlong, mfMediaIDCreateUsingXMLString, jstring xml) { return create(env, self, xml && (*env)->GetStringLength(env, xml) > 0, 2); }

JNI(jlong, mfMediaIDCreateUsingLicenseKey, jstring key) { return create(env, self, 0, 4); }

JNI(jint, mfMediaIDDestroy, jlong id)
{
	Media **link = &medias, *m;
	while (*link && (*link)->id != id) link = &(*link)->next;
	if (!(m = *link)) return fail(env, self, 1, id);
	status(env, self, m, 6); /* MF_MEDIAID_IS_DESTROYED */
	*link = m->next;
	for (File *f = m->db, *next; f; f = next) { next = f->next; freeFile(f); }
	free(m);
	return 0;
}

JNI(jlong, mfAddFileToLocalDatabase, jlong id, jstring file)
{
	Media *m = find(id); File *f;
	if (!m) return fail(env, self, 1, id);
	f = calloc(1, sizeof *f);
	f->path = utf(env, file);
	if (!(f->data = readFile(f->path, &f->len))) { freeFile(f); return fail(env, self, 2, id); }
	f->next = m->db; m->db = f;
	status(env, self, m, 2); /* MF_MEDIAID_DB_NOW_LOADED */
	return 0;
}

JNI(jlong, mfGenerateRequest, jlong id, jstring file, jstring parameters) { jlong error; return PTR(fromFile(env, self, id, file, &error)); }

JNI(jlong, mfGenerateRequestFromSamples, jlong id, jbyteArray pcm, jint frames, jfloat rate, jint channels, jint format, jstring parameters)
{
	jlong error;
	return PTR(fromSamples(env, self, id, pcm, frames, channels, format, &error));
}

JNI(jlong, mfPostRequest, jlong id, jlong request) { return post(env, self, id, (File *)(intptr_t)request); }

JNI(jlong, mfGenerateAndPostRequest, jlong id, jstring file, jstring parameters)
{
	jlong error;
	return postAndFree(env, self, id, fromFile(env, self, id, file, &error), &error);
}

JNI(jlong, mfGenerateAndPostRequestFromSamples, jlong id, jbyteArray pcm, jint frames, jfloat rate, jint channels, jint format, jstring parameters)
{
	jlong error;
	return postAndFree(env, self, id, fromSamples(env, self, id, pcm, frames, channels, format, &error), &error);
}

JNI(jint, mfRequestDestroy, jlong request)
{
	if (!request) return fail(env, self, 6, 0);
	freeFile((File *)(intptr_t)request);
	return 0;
}

JNI(jint, mfResponseGetIDStatus, jlong response) { return response ? ((Response *)(intptr_t)response)->status : fail(env, self, 6, 0); }

JNI(jstring, mfResponseGetAsString, jlong response)
{
	if (!response) return fail(env, self, 6, 0), NULL;
	return (*env)->NewStringUTF(env, ((Response *)(intptr_t)response)->text);
}

JNI(jint, mfResponseDestroy, jlong response)
{
	if (!response) return fail(env, self, 6, 0);
	freeResponse((Response *)(intptr_t)response);
	return 0;
}

JNI(jdouble, mfGetAnalysisTime, jlong id) { Media *m = find(id); return m ? m->analysis : 0; }

JNI(jdouble, mfGetRequestAndResponseTime, jlong id) { Media *m = find(id); return m ? m->roundTrip : 0; }

JNI(jlong, mfRegisterIDResponseCallback, jlong id) { Media *m = find(id); return m ? (m->idCallback = 1, 0) : fail(env, self, 1, id); }

JNI(jlong, mfRegisterErrorCallback) { errorCallback = 1; return 0; }

JNI(jlong, mfRegisterStatusCallback, jlong id) { Media *m = find(id); return m ? (m->statusCallback = 1, 0) : fail(env, self, 1, id); }

JNI(jlong, mfStartListening, jlong id) { return setListening(env, self, id, 1); }

JNI(jlong, mfStopListening, jlong id) { return setListening(env, self, id, 0); }

JNI(jlong, mfListenToSamples, jbyteArray pcm, jint frames, jfloat rate, jint channels, jint format) { return listen(env, self, pcm, frames, channels, format); }

JNI(jlong, mfListenToSamplesInternal, jbyteArray pcm, jint frames, jfloat rate, jint channels, jint format) { return listen(env, self, pcm, frames, channels, format); }

JNI(jlong, mfTestCallback, jlong id, jlong response) { call(env, self, "CallBack", id, response); return 0; }

JNI(jstring, mfGetDescription, jlong number)
{
	static const char *texts[] = { "No error", "Unknown media ID", "File, folder or configuration can't be read",
		"Bad samples: unsupported sample format or too few bytes", "Licence key refused", "No media ID is listening", "Null request or response" };
	return (*env)->NewStringUTF(env, number >= 0 && number <= 6 ? texts[number] : "Unknown error number");
}
