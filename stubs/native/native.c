/*
 * Stand-in for the renderer library libnative, the JNI side of com.pelderen.livewallpaper.Native.
 * It draws nothing and keeps what it is given: the shared settings, the particle scale, how many
 * images each particle system was given (by the names in Texture.psNames), the size of the
 * background last changed to, the quad batches, and per engine the renderer whose draw callbacks
 * onSurfaceDraw calls, its flags, the touches it got and the quads drawn with its batches.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

#define MAX_ENGINES 32
#define MAX_SYSTEMS 16
#define MAX_NAME 64

/* Shared settings, as last sent. */
static struct {
    int hue, shape_size, shape_nr, shape_speed, color_speed, fps;
    int autodrop_nr, water, autodrop, touch, color_change, scroll;
    int hour, minute, second;
} settings;

static float particle_scale = 1.0f;

/* Size of the background last changed to (its first texture). */
static int background_width, background_height;

/* Images per particle system, by system name. */
static struct {
    char name[MAX_NAME];
    int images;
} systems[MAX_SYSTEMS];
static int system_count;

struct engine {
    int created;
    jobject renderer; /* global ref kept by setRenderCB */
    int width, height, visible, hpotter, water_touch, autodrop, water_override_disabled;
    float offset;
    int in_preview;
    int touches, quads;
};
static struct engine engines[MAX_ENGINES];

/* A quad batch: what batchNew was given and the quads added since the last draw. */
struct batch {
    int engine, program, max_vertices, max_indices;
    int quads;
};

static struct engine *engine_at(int id)
{
    return (id >= 0 && id < MAX_ENGINES) ? &engines[id] : NULL;
}

static int system_index(const char *name, int add)
{
    int i;
    for (i = 0; i < system_count; i++)
        if (strcmp(systems[i].name, name) == 0)
            return i;
    if (!add || system_count == MAX_SYSTEMS)
        return -1;
    strncpy(systems[system_count].name, name, MAX_NAME - 1);
    systems[system_count].images = 0;
    return system_count++;
}

static void add_systems(JNIEnv *env, jobjectArray particle_systems)
{
    jsize i, n;
    if (particle_systems == NULL)
        return;
    n = (*env)->GetArrayLength(env, particle_systems);
    for (i = 0; i < n; i++) {
        jobject ps = (*env)->GetObjectArrayElement(env, particle_systems, i);
        jfieldID fid;
        jstring name;
        if (ps == NULL)
            continue;
        fid = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, ps), "name", "Ljava/lang/String;");
        name = (jstring) (*env)->GetObjectField(env, ps, fid);
        if (name != NULL) {
            const char *s = (*env)->GetStringUTFChars(env, name, NULL);
            system_index(s, 1);
            (*env)->ReleaseStringUTFChars(env, name, s);
            (*env)->DeleteLocalRef(env, name);
        }
        (*env)->DeleteLocalRef(env, ps);
    }
}

/* Adds to given[i] one for each non-null texture whose psNames holds the name of system i. */
static void count_images(JNIEnv *env, jobjectArray textures, int *given)
{
    jsize i, j, n;
    if (textures == NULL)
        return;
    n = (*env)->GetArrayLength(env, textures);
    for (i = 0; i < n; i++) {
        jobject tx = (*env)->GetObjectArrayElement(env, textures, i);
        jfieldID fid;
        jobjectArray names;
        if (tx == NULL)
            continue;
        fid = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, tx), "psNames", "[Ljava/lang/String;");
        names = (jobjectArray) (*env)->GetObjectField(env, tx, fid);
        (*env)->DeleteLocalRef(env, tx);
        if (names == NULL)
            continue;
        for (j = 0; j < (*env)->GetArrayLength(env, names); j++) {
            jstring name = (jstring) (*env)->GetObjectArrayElement(env, names, j);
            if (name != NULL) {
                const char *s = (*env)->GetStringUTFChars(env, name, NULL);
                int k = system_index(s, 1);
                if (k >= 0)
                    given[k]++;
                (*env)->ReleaseStringUTFChars(env, name, s);
                (*env)->DeleteLocalRef(env, name);
            }
        }
        (*env)->DeleteLocalRef(env, names);
    }
}

JNIEXPORT void JNICALL Java_com_pelderen_livewallpaper_Native_sendHue(JNIEnv *env, jclass cls, jint hue)
{
    settings.hue = hue;
}

JNIEXPORT void JNICALL Java_com_pelderen_livewallpaper_Native_createEngine(JNIEnv *env, jclass cls, jint engineId)
{
    struct engine *e = engine_at(engineId);
    if (e != NULL)
        e->created = 1;
}

JNIEXPORT void JNICALL Java_com_pelderen_livewallpaper_Native_releaseGL(JNIEnv *env, jclass cls, jint engineId)
{
}

JNIEXPORT void JNICALL Java_com_pelderen_livewallpaper_Native_setShapeSize(JNIEnv *env, jclass cls, jint v)
{
    settings.shape_size = v;
}

JNIEXPORT void JNICALL Java_com_pelderen_livewallpaper_Native_setShapeNr(JNIEnv *env, jclass cls, jint v)
{
    settings.shape_nr = v;
}

JNIEXPORT void JNICALL Java_com_pelderen_livewallpaper_Native_setShapeSpeed(JNIEnv *env, jclass cls, jint v)
{
    settings.shape_speed = v;
}

JNIEXPORT void JNICALL Java_com_pelderen_livewallpaper_Native_setColorChangeSpeed(JNIEnv *env, jclass cls, jint v)
{
    settings.color_speed = v;
}

JNIEXPORT void JNICALL Java_com_pelderen_livewallpaper_Native_setFPS(JNIEnv *env, jclass cls, jint v)
{
    settings.fps = v;
}

JNIEXPORT void JNICALL Java_com_pelderen_livewallpaper_Native_setParticleScale(JNIEnv *env, jclass cls, jfloat scale)
{
    particle_scale = scale;
}

JNIEXPORT jfloat JNICALL Java_com_pelderen_livewallpaper_Native_getParticleScale(JNIEnv *env, jclass cls)
{
    return particle_scale;
}

JNIEXPORT jint JNICALL Java_com_pelderen_livewallpaper_Native_getParticleImagesCount(JNIEnv *env, jclass cls, jstring path)
{
    const char *s = (*env)->GetStringUTFChars(env, path, NULL);
    int k = system_index(s, 0);
    (*env)->ReleaseStringUTFChars(env, path, s);
    return k >= 0 ? systems[k].images : 0;
}

JNIEXPORT void JNICALL Java_com_pelderen_livewallpaper_Native_destroyEngine(JNIEnv *env, jclass cls, jint engineId)
{
    struct engine *e = engine_at(engineId);
    if (e == NULL)
        return;
    if (e->renderer != NULL)
        (*env)->DeleteGlobalRef(env, e->renderer);
    memset(e, 0, sizeof(*e));
}

/* Starts over: the systems named by both lists, each with the images the textures give it. */
JNIEXPORT void JNICALL Java_com_pelderen_livewallpaper_Native_initialize(JNIEnv *env, jclass cls, jobject ctx, jstring pack,
        jobjectArray textures, jobjectArray wallpapers, jobjectArray fPart, jobjectArray mPart)
{
    int given[MAX_SYSTEMS] = {0};
    int i;
    system_count = 0;
    add_systems(env, fPart);
    add_systems(env, mPart);
    count_images(env, textures, given);
    count_images(env, wallpapers, given);
    for (i = 0; i < system_count; i++)
        systems[i].images = given[i];
}

JNIEXPORT void JNICALL Java_com_pelderen_livewallpaper_Native_onSurfaceCreated(JNIEnv *env, jclass cls, jint engineId)
{
}

JNIEXPORT void JNICALL Java_com_pelderen_livewallpaper_Native_onSurfaceChanged(JNIEnv *env, jclass cls, jint engineId, jint width, jint height)
{
    struct engine *e = engine_at(engineId);
    if (e != NULL) {
        e->width = width;
        e->height = height;
    }
}

/* A system that some texture names gets those images; a null slot leaves its system's as they were. */
JNIEXPORT void JNICALL Java_com_pelderen_livewallpaper_Native_changeParticleImages(JNIEnv *env, jclass cls, jobjectArray textures, jint index)
{
    int given[MAX_SYSTEMS] = {0};
    int i;
    count_images(env, textures, given);
    for (i = 0; i < system_count; i++)
        if (given[i] > 0)
            systems[i].images = given[i];
}

JNIEXPORT void JNICALL Java_com_pelderen_livewallpaper_Native_changeBackground(JNIEnv *env, jclass cls, jobjectArray textures)
{
    jobject tx = (textures != NULL && (*env)->GetArrayLength(env, textures) > 0)
            ? (*env)->GetObjectArrayElement(env, textures, 0) : NULL;
    jclass c;
    if (tx == NULL)
        return;
    c = (*env)->GetObjectClass(env, tx);
    background_width = (*env)->GetIntField(env, tx, (*env)->GetFieldID(env, c, "w", "I"));
    background_height = (*env)->GetIntField(env, tx, (*env)->GetFieldID(env, c, "h", "I"));
    (*env)->DeleteLocalRef(env, tx);
}

JNIEXPORT void JNICALL Java_com_pelderen_livewallpaper_Native_changeClock(JNIEnv *env, jclass cls, jobject clockWidget)
{
}

JNIEXPORT void JNICALL Java_com_pelderen_livewallpaper_Native_addClock(JNIEnv *env, jclass cls, jobject clockWidget)
{
}

JNIEXPORT void JNICALL Java_com_pelderen_livewallpaper_Native_addHueChangerData(JNIEnv *env, jclass cls, jobject hcd)
{
}

static int call_void(JNIEnv *env, jobject obj, const char *name)
{
    jmethodID mid = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, obj), name, "()V");
    if (mid == NULL)
        return 0;
    (*env)->CallVoidMethod(env, obj, mid);
    return !(*env)->ExceptionCheck(env);
}

/* Calls the engine's renderer (the one given here when setRenderCB gave none) around the passes. */
JNIEXPORT void JNICALL Java_com_pelderen_livewallpaper_Native_onSurfaceDraw(JNIEnv *env, jclass cls, jint engineId, jobject gl)
{
    struct engine *e = engine_at(engineId);
    jobject renderer = (e != NULL && e->renderer != NULL) ? e->renderer : gl;
    if (renderer == NULL)
        return;
    if (call_void(env, renderer, "drawAfterBkg") && call_void(env, renderer, "drawBeforeWater"))
        call_void(env, renderer, "drawAfterWater");
}

static void count_touch(int engineId)
{
    struct engine *e = engine_at(engineId);
    if (e != NULL)
        e->touches++;
}

JNIEXPORT void JNICALL Java_com_pelderen_livewallpaper_Native_onSurfaceActionMove(JNIEnv *env, jclass cls, jint engineId, jint index, jfloat x, jfloat y)
{
    count_touch(engineId);
}

JNIEXPORT void JNICALL Java_com_pelderen_livewallpaper_Native_onSurfaceActionUp(JNIEnv *env, jclass cls, jint engineId, jint index, jfloat x, jfloat y)
{
    count_touch(engineId);
}

JNIEXPORT void JNICALL Java_com_pelderen_livewallpaper_Native_onSurfaceTap(JNIEnv *env, jclass cls, jint engineId, jint type, jfloat x, jfloat y)
{
    count_touch(engineId);
}

JNIEXPORT void JNICALL Java_com_pelderen_livewallpaper_Native_setCurrentTime(JNIEnv *env, jclass cls, jint hour, jint minute, jint second)
{
    settings.hour = hour;
    settings.minute = minute;
    settings.second = second;
}

JNIEXPORT void JNICALL Java_com_pelderen_livewallpaper_Native_sendWaterToggle(JNIEnv *env, jclass cls, jboolean enabled)
{
    settings.water = enabled;
}

JNIEXPORT void JNICALL Java_com_pelderen_livewallpaper_Native_addWater(JNIEnv *env, jclass cls, jobject water)
{
}

JNIEXPORT void JNICALL Java_com_pelderen_livewallpaper_Native_sendAutodropToggle(JNIEnv *env, jclass cls, jboolean enabled)
{
    settings.autodrop = enabled;
}

JNIEXPORT void JNICALL Java_com_pelderen_livewallpaper_Native_sendAutodropNr(JNIEnv *env, jclass cls, jint nr)
{
    settings.autodrop_nr = nr;
}

JNIEXPORT void JNICALL Java_com_pelderen_livewallpaper_Native_toggleTouch(JNIEnv *env, jclass cls, jboolean enabled)
{
    settings.touch = enabled;
}

JNIEXPORT void JNICALL Java_com_pelderen_livewallpaper_Native_setRenderCB(JNIEnv *env, jclass cls, jint engineId, jobject gl)
{
    struct engine *e = engine_at(engineId);
    if (e == NULL)
        return;
    if (e->renderer != NULL)
        (*env)->DeleteGlobalRef(env, e->renderer);
    e->renderer = gl != NULL ? (*env)->NewGlobalRef(env, gl) : NULL;
}

JNIEXPORT void JNICALL Java_com_pelderen_livewallpaper_Native_enableHPotter(JNIEnv *env, jclass cls, jint engineId, jboolean enabled)
{
    struct engine *e = engine_at(engineId);
    if (e != NULL)
        e->hpotter = enabled;
}

JNIEXPORT void JNICALL Java_com_pelderen_livewallpaper_Native_onVisibilityChanged(JNIEnv *env, jclass cls, jint engineId, jboolean isVisible)
{
    struct engine *e = engine_at(engineId);
    if (e != NULL)
        e->visible = isVisible;
}

JNIEXPORT void JNICALL Java_com_pelderen_livewallpaper_Native_onOffsetsChanged(JNIEnv *env, jclass cls, jint engineId, jfloat increased, jboolean isInPreview)
{
    struct engine *e = engine_at(engineId);
    if (e != NULL) {
        e->offset = increased;
        e->in_preview = isInPreview;
    }
}

JNIEXPORT void JNICALL Java_com_pelderen_livewallpaper_Native_setWaterTouch(JNIEnv *env, jclass cls, jint engineId, jboolean toggle)
{
    struct engine *e = engine_at(engineId);
    if (e != NULL)
        e->water_touch = toggle;
}

JNIEXPORT void JNICALL Java_com_pelderen_livewallpaper_Native_setAutodropToggle(JNIEnv *env, jclass cls, jint engineId, jboolean toggle)
{
    struct engine *e = engine_at(engineId);
    if (e != NULL)
        e->autodrop = toggle;
}

JNIEXPORT jlong JNICALL Java_com_pelderen_livewallpaper_Native_batchNew(JNIEnv *env, jclass cls, jint x, jint y, jint z, jint textureId)
{
    struct batch *b = calloc(1, sizeof(*b));
    if (b == NULL)
        return 0;
    b->engine = x;
    b->program = y;
    b->max_vertices = z;
    b->max_indices = textureId;
    return (jlong) (intptr_t) b;
}

JNIEXPORT void JNICALL Java_com_pelderen_livewallpaper_Native_addQuad(JNIEnv *env, jclass cls, jlong batchId,
        jfloat x1, jfloat y1, jfloat x2, jfloat y2, jfloat x3, jfloat y3, jfloat x4, jfloat y4, jint color)
{
    ((struct batch *) (intptr_t) batchId)->quads++;
}

JNIEXPORT void JNICALL Java_com_pelderen_livewallpaper_Native_addAxisQuad(JNIEnv *env, jclass cls, jlong batchId,
        jfloat xMin, jfloat xMax, jfloat yMin, jfloat yMax, jfloat uMin, jfloat vMin, jfloat uMax, jfloat vMax,
        jfloat rotation, jfloat flip, jfloat pivotX, jfloat pivotY, jint color)
{
    ((struct batch *) (intptr_t) batchId)->quads++;
}

JNIEXPORT void JNICALL Java_com_pelderen_livewallpaper_Native_batchDraw(JNIEnv *env, jclass cls, jlong batchId, jint x, jint y, jint z,
        jfloat angle, jboolean scrollBG, jint flip, jint centerX, jint centerY, jint centerZ, jint offsetX, jint offsetY, jint offsetZ)
{
    struct batch *b = (struct batch *) (intptr_t) batchId;
    struct engine *e = engine_at(b->engine);
    if (e != NULL)
        e->quads += b->quads;
    b->quads = 0;
}

JNIEXPORT void JNICALL Java_com_pelderen_livewallpaper_Native_batchDelete(JNIEnv *env, jclass cls, jlong batch)
{
    free((struct batch *) (intptr_t) batch);
}

JNIEXPORT void JNICALL Java_com_pelderen_livewallpaper_Native_disableWaterOverride(JNIEnv *env, jclass cls, jint engineId, jboolean enable)
{
    struct engine *e = engine_at(engineId);
    if (e != NULL)
        e->water_override_disabled = enable;
}

JNIEXPORT void JNICALL Java_com_pelderen_livewallpaper_Native_loadHPotterTexures(JNIEnv *env, jclass cls, jobjectArray maps)
{
}

JNIEXPORT void JNICALL Java_com_pelderen_livewallpaper_Native_toggleColorChange(JNIEnv *env, jclass cls, jboolean state)
{
    settings.color_change = state;
}

JNIEXPORT void JNICALL Java_com_pelderen_livewallpaper_Native_toggleScroll(JNIEnv *env, jclass cls, jboolean state)
{
    settings.scroll = state;
}

JNIEXPORT void JNICALL Java_com_pelderen_livewallpaper_Native_staticInit(JNIEnv *env, jclass cls)
{
}

/* Read back by the tests (RendererState): the hue, the water toggle and the time last sent, the
 * background's size, and what is kept per engine. */
JNIEXPORT jint JNICALL Java_com_pelderen_livewallpaper_RendererState_hue(JNIEnv *env, jclass cls)
{
    return settings.hue;
}

JNIEXPORT jboolean JNICALL Java_com_pelderen_livewallpaper_RendererState_water(JNIEnv *env, jclass cls)
{
    return settings.water;
}

JNIEXPORT jint JNICALL Java_com_pelderen_livewallpaper_RendererState_second(JNIEnv *env, jclass cls)
{
    return settings.second;
}

JNIEXPORT jint JNICALL Java_com_pelderen_livewallpaper_RendererState_backgroundWidth(JNIEnv *env, jclass cls)
{
    return background_width;
}

JNIEXPORT jint JNICALL Java_com_pelderen_livewallpaper_RendererState_backgroundHeight(JNIEnv *env, jclass cls)
{
    return background_height;
}

/* One value kept for an engine, by the name of its field. */
JNIEXPORT jfloat JNICALL Java_com_pelderen_livewallpaper_RendererState_engineValue(JNIEnv *env, jclass cls, jint engineId, jstring field)
{
    struct engine *e = engine_at(engineId);
    const char *s = (*env)->GetStringUTFChars(env, field, NULL);
    jfloat v = 0;
    if (e != NULL) {
        if (strcmp(s, "visible") == 0) v = e->visible;
        else if (strcmp(s, "offset") == 0) v = e->offset;
        else if (strcmp(s, "hpotter") == 0) v = e->hpotter;
        else if (strcmp(s, "touches") == 0) v = e->touches;
        else if (strcmp(s, "quads") == 0) v = e->quads;
    }
    (*env)->ReleaseStringUTFChars(env, field, s);
    return v;
}
