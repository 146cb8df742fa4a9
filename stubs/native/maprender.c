/*
 * Stand-in for the native map renderer (library maprender) that cz.obrirel.libmapy drives through
 * JNI. The real renderer and the libraries it loads with it are not part of this build; this file
 * holds every JNI function the Java side declares, and empty.c stands in for the other six.
 *
 * It draws nothing. It keeps plain state so that the Java side's calls return consistent values:
 *  - every object gets a non-zero handle, an id into one table that is never reused, so handle 0
 *    and handles of freed objects are accepted and give the default answer (0, false, null);
 *  - the camera keeps its centre (local map space, y growing north), scale and rotation; zoom,
 *    zoom scale and viewport are computed from them and from the viewport size (the surface size,
 *    or the device size until there is a surface). Animations end at once: the camera jumps to the
 *    end state and the registered animation listener hears start and end;
 *  - render modules keep name, enabled flag, priority and their own data (the marker's position,
 *    image size and alignment, the location fix, side-arrow obstacles, search items, route);
 *  - a click is hit-tested against the location module, the marker and the search items;
 *  - a style exists when its file is in the resource path.
 * One recursive lock guards all state, because the UI thread, the GL thread and the render's FPS
 * timer all call in.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <math.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>

/* ------------------------------------------------------------------ handles */

enum Kind {
	K_CONTROLLER = 1, K_RENDER, K_CAMERA, K_DRAWER, K_LISTENER, K_RESOURCES, K_RESOURCE_MANAGER,
	K_MODULE, K_MODULE_REF, K_ITEM, K_ROUTE
};

typedef struct { int kind; } Obj;

static pthread_mutex_t lock = PTHREAD_RECURSIVE_MUTEX_INITIALIZER_NP;
static Obj **table;
static jlong tableCount, tableCapacity;

#define LOCK() pthread_mutex_lock(&lock)
#define UNLOCK() pthread_mutex_unlock(&lock)

static jlong put(void *object) {
	if (tableCount == tableCapacity) {
		tableCapacity = tableCapacity ? tableCapacity * 2 : 256;
		table = realloc(table, tableCapacity * sizeof(Obj *));
	}
	table[tableCount++] = object;
	return tableCount;
}

static void *get(jlong handle, int kind) {
	if (handle <= 0 || handle > tableCount || table[handle - 1] == NULL) {
		return NULL;
	}
	return table[handle - 1]->kind == kind ? table[handle - 1] : NULL;
}

static void drop(jlong handle) {
	free(table[handle - 1]);
	table[handle - 1] = NULL;
}

static void *create(int kind, size_t size, jlong *handle) {
	Obj *object = calloc(1, size);
	object->kind = kind;
	*handle = put(object);
	return object;
}

/* ------------------------------------------------------------------ helpers */

static char *copyString(const char *s) {
	return s ? strdup(s) : NULL;
}

static char *fromJava(JNIEnv *env, jstring s) {
	if (s == NULL) {
		return NULL;
	}
	const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
	char *copy = strdup(chars);
	(*env)->ReleaseStringUTFChars(env, s, chars);
	return copy;
}

static void replaceString(char **field, JNIEnv *env, jstring s) {
	free(*field);
	*field = fromJava(env, s);
}

static jstring toJava(JNIEnv *env, const char *s) {
	return s ? (*env)->NewStringUTF(env, s) : NULL;
}

static void callVoid(JNIEnv *env, jobject object, const char *method) {
	jclass cls = (*env)->GetObjectClass(env, object);
	jmethodID id = (*env)->GetMethodID(env, cls, method, "()V");
	if (id != NULL) {
		(*env)->CallVoidMethod(env, object, id);
	}
	(*env)->DeleteLocalRef(env, cls);
}

/* ------------------------------------------------------------------ objects */

#define MIN_ZOOM 2
#define MAX_ZOOM 18
#define START_ZOOM 15
#define LOCATION_HIT_RADIUS 24.0 /* dp */
#define SEARCH_HIT_RADIUS 16.0 /* dp */

/* Item types the Java side resolves (MapController.resolveClickableItem). */
#define ITEM_POI 0
#define ITEM_LOCATION 2
/* The marker is not one of those types, so it comes back as a plain AbstractClickableItem. */
#define ITEM_IMAGE 4

enum ModuleType { M_TEXT, M_POI, M_MEASURE, M_LOCATION, M_SIDE_ARROW, M_IMAGE, M_SEARCH, M_ROUTE };

static const char *MODULE_NAMES[] = { "Text", "Poi", "MeasureTool", "Location", "SideArrow", "Image", "Search", "Route" };
static const int MODULE_PRIORITIES[] = { 20, 10, 40, 80, 70, 60, 50, 30 };

typedef struct {
	jlong ident;
	char *title, *subtitle, *subtitle2;
	float x, y;
	int hidden;
} SearchItem;

typedef struct {
	int kind;
	int type;
	int enabled;
	int priority;
	jlong owner; /* controller it was added to */
	/* location and side arrow */
	int hasLocation;
	double lon, lat, azimuth, accuracy;
	double lmsX, lmsY;
	int animated, compass;
	float compassAzimuth;
	int (*obstacles)[4];
	int obstacleCount;
	/* image */
	jlong resources;
	int resId, imageWidth, imageHeight;
	int hasPosition, x, y;
	int vAlign, hAlign;
	char *title, *subtitle, *subtitle2;
	int clickableId;
	/* search */
	SearchItem *items;
	int itemCount;
	/* route */
	jlong route;
	int flagPoints[4];
	int activeChangePoint, highlightedSection, routeEnabled;
} Module;

typedef struct { int kind; jlong module; } ModuleRef;

typedef struct {
	int kind;
	int type, id;
	char *title, *subtitle, *subtitle2, *phone;
	float x, y;
	jlong popupContext;
} Item;

typedef struct {
	int kind;
	int id;
	char *title, *subtitle, *subtitle2, *path;
	int minZoom, maxZoom;
	float x, y, w, h;
} ExternalObject;

typedef struct {
	int kind;
	jlong render;
	jlong listener;
	double cx, cy, scale, rotation, incline, closer;
	double width, height; /* viewport in dp */
	int hasSurfaceSize;
} Camera;

typedef struct {
	int kind;
	jlong camera, controller;
	int surfaceCreated, width, height;
	float densityScale;
	jlong frames;
	int dirty;
	ExternalObject *objects;
	int objectCount;
} Render;

typedef struct {
	int kind;
	char *externalPath, *internalPath;
	int deviceWidth, deviceHeight, dpi;
	float renderDensity, uiDensity;
	jlong render, drawer, resourceManager, textModule, poiModule;
	jlong *modules;
	int moduleCount;
	int offline;
	char **countries;
	int countryCount;
	char *mapStyle, *poiStyle;
	int dataVersion, textSceneUpdate, textDebug, textAnimation, networkStatus;
	jlong cacheFree, cacheLimit;
	int popupVisible, popupX, popupY, popupItemId, popupGrouped, popupOffset;
	char *popupTitle, *popupSubtitle, *popupSubtitle2;
	jlong popupContext;
} Controller;

typedef struct { int kind; jobject ref; } JavaPeer; /* scene drawer, animation listener, resources */
typedef struct { int kind; jlong controller; } ResourceManager;

typedef struct { int x, y, changePoint, section, kind; } RoutePoint;
typedef struct { int kind; RoutePoint *points; int count; } Route;

static int httpClientCount = 1;

static void freeJavaPeer(JNIEnv *env, jlong handle, int kind) {
	JavaPeer *peer = get(handle, kind);
	if (peer) {
		(*env)->DeleteGlobalRef(env, peer->ref);
		drop(handle);
	}
}

static jlong newJavaPeer(JNIEnv *env, jobject object, int kind) {
	jlong handle;
	JavaPeer *peer = create(kind, sizeof(JavaPeer), &handle);
	peer->ref = (*env)->NewGlobalRef(env, object);
	return handle;
}

/* ------------------------------------------------------------------ coordinates */

/* WGS84 degrees to local map space, as MapMath.wgs2pp and ppxToLocalMapSpaceX/Y do it. */
static void wgsToLocalMapSpace(double latDeg, double lonDeg, double *lmsX, double *lmsY) {
	const double k = 0.9996, a = 6378137, f = 0.0033528106647474805;
	double b = a * (1 - f);
	double e = (a * a - b * b) / (a * a);
	double lat = latDeg / 180.0 * M_PI, lon = lonDeg / 180.0 * M_PI;
	double w = lon - (33 * 6 - 183) / 180.0 * M_PI;
	double t = tan(lat), s = sin(lat), c = cos(lat);
	double rho = a * (1 - e) / pow(1.0 - e * s * s, 1.5);
	double nu = a / sqrt(1 - e * s * s);
	double psi = nu / rho;
	double mA = 1 - e / 4.0 - 3 * e * e / 64.0 - 5.0 * pow(e, 3) / 256.0;
	double mB = 3 / 8.0 * (e * e / 4.0 + e + 15 * pow(e, 3) / 128);
	double mC = 15 / 256.0 * (e * e + 3 * pow(e, 3) / 4.0);
	double mD = 35 * pow(e, 3) / 3072.0;
	double m = a * (mA * lat - mB * sin(2 * lat) + mC * sin(4 * lat) - mD * sin(6 * lat));
	double nut1 = w * w / 6.0 * c * c * (psi - t * t);
	double nut2 = pow(w, 4) / 120 * pow(c, 4) * (4 * pow(psi, 3) * (1 - 6 * t * t) + psi * psi * (1 + 8 * t * t) - 2 * psi * t * t + pow(t, 4));
	double nut3 = pow(w, 6) / 5040 * pow(c, 6) * (61 - 479 * t * t + 179 * pow(t, 4) - pow(t, 6));
	double easting = 500000 + k * nu * w * c * (1 + nut1 + nut2 + nut3);
	double mut1 = w * w / 2 * nu * s * c;
	double mut2 = pow(w, 4) / 24 * nu * s * pow(c, 3) * (4 * psi * psi + psi - t * t);
	double mut3 = pow(w, 6) / 720 * nu * s * pow(c, 5) * (8 * pow(psi, 4) * (11 - 24 * t * t) - 28 * pow(psi, 3) * (1 - 6 * t * t) + psi * psi * (1 - 32 * t * t) - 2 * psi * t * t + pow(t, 4));
	double mut4 = pow(w, 8) / 40320 * nu * s * pow(c, 7) * (1385 - 3111 * t * t + 543 * pow(t, 4) - pow(t, 6));
	double northing = k * (m + mut1 + mut2 + mut3 + mut4);
	int ppx = (int) ((easting + 3700000.0) * 32);
	int ppy = (int) ((northing - 1300000.0) * 32);
	*lmsX = (ppx >> 4) / 2 - 4128334;
	*lmsY = (ppy >> 4) / 2 - 4239110;
}

static double zoomToScale(int zoom) {
	return pow(2.0, zoom - 15);
}

static int clampZoom(int zoom) {
	return zoom < MIN_ZOOM ? MIN_ZOOM : zoom > MAX_ZOOM ? MAX_ZOOM : zoom;
}

static double clampScale(double scale) {
	return fmin(fmax(scale, zoomToScale(MIN_ZOOM)), zoomToScale(MAX_ZOOM));
}

/* The zoom level whose scale is nearest to the camera's. */
static int cameraZoom(Camera *c) {
	return (int) floor(15.0 + log2(c->scale) + 0.5);
}

/* Screen offsets in dp from the viewport centre (y up) turned into map offsets, and back. */
static void screenToMapOffset(Camera *c, double ox, double oy, double *mx, double *my) {
	double r = c->rotation * M_PI / 180.0;
	*mx = (ox * cos(r) - oy * sin(r)) / c->scale;
	*my = (ox * sin(r) + oy * cos(r)) / c->scale;
}

static void screenToMap(Camera *c, double sx, double sy, double *mx, double *my) {
	screenToMapOffset(c, sx - c->width / 2, c->height / 2 - sy, mx, my);
	*mx += c->cx;
	*my += c->cy;
}

static void mapToScreen(Camera *c, double mx, double my, double *sx, double *sy) {
	double r = c->rotation * M_PI / 180.0;
	double dx = (mx - c->cx) * c->scale, dy = (my - c->cy) * c->scale;
	*sx = c->width / 2 + dx * cos(r) + dy * sin(r);
	*sy = c->height / 2 - (-dx * sin(r) + dy * cos(r));
}

/* Places the centre so that the map point (mx, my) lies under the screen point (sx, sy). */
static void keepUnder(Camera *c, double mx, double my, double sx, double sy) {
	double ox, oy;
	screenToMapOffset(c, sx - c->width / 2, c->height / 2 - sy, &ox, &oy);
	c->cx = mx - ox;
	c->cy = my - oy;
}

static void scaleAround(Camera *c, double scale, double px, double py) {
	double mx, my;
	screenToMap(c, px, py, &mx, &my);
	c->scale = clampScale(scale);
	keepUnder(c, mx, my, px, py);
}

static void rotateAround(Camera *c, double rotation, double px, double py) {
	double mx, my;
	screenToMap(c, px, py, &mx, &my);
	c->rotation = fmod(rotation, 360.0);
	keepUnder(c, mx, my, px, py);
}

/* The map content follows the finger, so the centre moves against it. */
static int moveCamera(Camera *c, double dx, double dy) {
	double mx, my;
	screenToMapOffset(c, dx, -dy, &mx, &my);
	c->cx -= mx;
	c->cy -= my;
	return dx != 0 || dy != 0;
}

/* ------------------------------------------------------------------ state changes */

static void markDirty(Controller *c) {
	Render *render = c ? get(c->render, K_RENDER) : NULL;
	if (render) {
		render->dirty = 1;
	}
}

static void cameraChanged(Camera *c) {
	Render *render = get(c->render, K_RENDER);
	if (render) {
		render->dirty = 1;
	}
}

/* Something on the map changed that the Java side did not ask to draw: ask it through the scene drawer. */
static void sceneChanged(JNIEnv *env, Controller *c) {
	if (c == NULL) {
		return;
	}
	markDirty(c);
	JavaPeer *drawer = get(c->drawer, K_DRAWER);
	if (drawer) {
		callVoid(env, drawer->ref, "requestSceneRedraw");
	}
}

static void moduleChanged(JNIEnv *env, Module *m) {
	sceneChanged(env, get(m->owner, K_CONTROLLER));
}

static void animationStart(JNIEnv *env, Camera *c) {
	JavaPeer *listener = get(c->listener, K_LISTENER);
	if (listener) {
		callVoid(env, listener->ref, "onCameraAnimationStart");
	}
}

static void animationEnd(JNIEnv *env, Camera *c) {
	cameraChanged(c);
	JavaPeer *listener = get(c->listener, K_LISTENER);
	if (listener && !(*env)->ExceptionCheck(env)) {
		callVoid(env, listener->ref, "onCameraAnimationEnd");
	}
}

/* The viewport is the surface size once there is a surface, the device size before. */
static void deviceViewport(Controller *controller, Camera *camera) {
	if (controller && camera && !camera->hasSurfaceSize && controller->renderDensity > 0) {
		camera->width = controller->deviceWidth / controller->renderDensity;
		camera->height = controller->deviceHeight / controller->renderDensity;
	}
}

/* ------------------------------------------------------------------ modules */

static Module *resolveModule(jlong handle) {
	Module *m = get(handle, K_MODULE);
	if (m == NULL) {
		ModuleRef *ref = get(handle, K_MODULE_REF);
		m = ref ? get(ref->module, K_MODULE) : NULL;
	}
	return m;
}

static jlong newModule(int type) {
	jlong handle;
	Module *m = create(K_MODULE, sizeof(Module), &handle);
	m->type = type;
	m->priority = MODULE_PRIORITIES[type];
	m->enabled = 1;
	m->routeEnabled = 1;
	return handle;
}

static void detachModule(jlong handle) {
	Module *m = get(handle, K_MODULE);
	Controller *c = m ? get(m->owner, K_CONTROLLER) : NULL;
	if (c) {
		for (int i = 0; i < c->moduleCount; i++) {
			if (c->modules[i] == handle) {
				memmove(c->modules + i, c->modules + i + 1, (c->moduleCount - i - 1) * sizeof(jlong));
				c->moduleCount--;
				break;
			}
		}
	}
	if (m) {
		m->owner = 0;
	}
}

static void attachModule(Controller *c, jlong controllerHandle, jlong handle) {
	Module *m = get(handle, K_MODULE);
	if (m->owner == controllerHandle) {
		return;
	}
	detachModule(handle);
	c->modules = realloc(c->modules, (c->moduleCount + 1) * sizeof(jlong));
	c->modules[c->moduleCount++] = handle;
	m->owner = controllerHandle;
}

static void freeModule(jlong handle) {
	Module *m = get(handle, K_MODULE);
	if (m == NULL) {
		return;
	}
	detachModule(handle);
	free(m->obstacles);
	free(m->title);
	free(m->subtitle);
	free(m->subtitle2);
	for (int i = 0; i < m->itemCount; i++) {
		free(m->items[i].title);
		free(m->items[i].subtitle);
		free(m->items[i].subtitle2);
	}
	free(m->items);
	drop(handle);
}

/* The controller's modules ordered by priority, lowest (drawn first) to highest. */
static int sortedModules(Controller *c, jlong *out) {
	int n = 0;
	for (int i = 0; i < c->moduleCount; i++) {
		Module *m = get(c->modules[i], K_MODULE);
		int j = n++;
		while (j > 0 && get(out[j - 1], K_MODULE) && ((Module *) get(out[j - 1], K_MODULE))->priority > m->priority) {
			out[j] = out[j - 1];
			j--;
		}
		out[j] = c->modules[i];
	}
	return n;
}

/* ------------------------------------------------------------------ items */

static jlong newItem(int type, int id, const char *title, const char *subtitle, const char *subtitle2, float x, float y) {
	jlong handle;
	Item *item = create(K_ITEM, sizeof(Item), &handle);
	item->type = type;
	item->id = id;
	item->title = copyString(title);
	item->subtitle = copyString(subtitle);
	item->subtitle2 = copyString(subtitle2);
	item->x = x;
	item->y = y;
	return handle;
}

static jlong copyItem(jlong handle) {
	Item *item = get(handle, K_ITEM);
	if (item == NULL) {
		return 0;
	}
	jlong copy = newItem(item->type, item->id, item->title, item->subtitle, item->subtitle2, item->x, item->y);
	Item *c = get(copy, K_ITEM);
	c->phone = copyString(item->phone);
	c->popupContext = copyItem(item->popupContext);
	return copy;
}

static void freeItem(jlong handle) {
	Item *item = get(handle, K_ITEM);
	if (item) {
		freeItem(item->popupContext);
		free(item->title);
		free(item->subtitle);
		free(item->subtitle2);
		free(item->phone);
		drop(handle);
	}
}

/* The marker's rectangle in dp around its screen point, by its alignment (MapFragment uses 0, 0: centred). */
static int hitImage(Camera *cam, Controller *c, Module *m, double sx, double sy) {
	double px, py;
	double density = c->dpi > 0 ? c->dpi / 160.0 : 1.0;
	double w = m->imageWidth / density, h = m->imageHeight / density;
	mapToScreen(cam, m->x, m->y, &px, &py);
	double left = m->hAlign == 3 ? px : m->hAlign == 4 ? px - w : px - w / 2;
	double top = m->vAlign == 1 ? py : m->vAlign == 2 ? py - h : py - h / 2;
	return w > 0 && h > 0 && sx >= left && sx <= left + w && sy >= top && sy <= top + h;
}

static int near(Camera *cam, double mx, double my, double sx, double sy, double radius) {
	double px, py;
	mapToScreen(cam, mx, my, &px, &py);
	return hypot(px - sx, py - sy) <= radius;
}

/* The topmost enabled module item under the screen point (dp), as a new item handle, or 0. */
static jlong hitTest(Controller *c, double sx, double sy) {
	Render *render = get(c->render, K_RENDER);
	Camera *cam = render ? get(render->camera, K_CAMERA) : NULL;
	if (cam == NULL || cam->scale <= 0) {
		return 0;
	}
	jlong *order = malloc((c->moduleCount + 1) * sizeof(jlong));
	int n = sortedModules(c, order);
	jlong hit = 0;
	for (int i = n - 1; i >= 0 && hit == 0; i--) {
		Module *m = get(order[i], K_MODULE);
		if (!m->enabled) {
			continue;
		}
		if (m->type == M_LOCATION && m->hasLocation && near(cam, m->lmsX, m->lmsY, sx, sy, LOCATION_HIT_RADIUS)) {
			hit = newItem(ITEM_LOCATION, 0, NULL, NULL, NULL, m->lmsX, m->lmsY);
		} else if (m->type == M_IMAGE && m->hasPosition && hitImage(cam, c, m, sx, sy)) {
			hit = newItem(ITEM_IMAGE, m->clickableId, m->title, m->subtitle, m->subtitle2, m->x, m->y);
		} else if (m->type == M_SEARCH) {
			for (int j = m->itemCount - 1; j >= 0 && hit == 0; j--) {
				SearchItem *s = &m->items[j];
				if (!s->hidden && near(cam, s->x, s->y, sx, sy, SEARCH_HIT_RADIUS)) {
					hit = newItem(ITEM_POI, (int) s->ident, s->title, s->subtitle, s->subtitle2, s->x, s->y);
				}
			}
		}
	}
	free(order);
	return hit;
}

/* ------------------------------------------------------------------ JNI: MapController */

#define MC(name) JNICALL Java_cz_obrirel_libmapy_render_MapController_##name

JNIEXPORT jlong MC(nativeInit)(JNIEnv *env, jobject self) {
	jlong handle;
	LOCK();
	Controller *c = create(K_CONTROLLER, sizeof(Controller), &handle);
	c->textSceneUpdate = 1;
	UNLOCK();
	return handle;
}

JNIEXPORT jlong MC(nativeInitComponents)(JNIEnv *env, jobject self, jlong handle) {
	jlong result = 0;
	LOCK();
	Controller *c = get(handle, K_CONTROLLER);
	if (c && c->resourceManager == 0) {
		ResourceManager *rm = create(K_RESOURCE_MANAGER, sizeof(ResourceManager), &c->resourceManager);
		rm->controller = handle;
		c->textModule = newModule(M_TEXT);
		c->poiModule = newModule(M_POI);
		attachModule(c, handle, c->textModule);
		attachModule(c, handle, c->poiModule);
	}
	if (c) {
		result = c->resourceManager;
	}
	UNLOCK();
	return result;
}

JNIEXPORT void MC(nativeSetRender)(JNIEnv *env, jobject self, jlong handle, jlong renderHandle) {
	LOCK();
	Controller *c = get(handle, K_CONTROLLER);
	Render *render = get(renderHandle, K_RENDER);
	if (c) {
		c->render = renderHandle;
		if (render) {
			render->controller = handle;
			deviceViewport(c, get(render->camera, K_CAMERA));
			render->dirty = 1;
		}
	}
	UNLOCK();
}

JNIEXPORT void MC(nativeSetSceneDrawer)(JNIEnv *env, jobject self, jlong handle, jlong drawer) {
	LOCK();
	Controller *c = get(handle, K_CONTROLLER);
	if (c) {
		c->drawer = drawer;
	}
	UNLOCK();
}

JNIEXPORT void MC(nativeSetResourcePath)(JNIEnv *env, jobject self, jlong handle, jstring external, jstring internal) {
	LOCK();
	Controller *c = get(handle, K_CONTROLLER);
	if (c) {
		replaceString(&c->externalPath, env, external);
		replaceString(&c->internalPath, env, internal);
	}
	UNLOCK();
}

JNIEXPORT void MC(nativeSetDevice)(JNIEnv *env, jobject self, jlong handle, jint width, jint height, jint dpi, jfloat renderDensity, jfloat uiDensity) {
	LOCK();
	Controller *c = get(handle, K_CONTROLLER);
	if (c) {
		c->deviceWidth = width;
		c->deviceHeight = height;
		c->dpi = dpi;
		c->renderDensity = renderDensity;
		c->uiDensity = uiDensity;
		Render *render = get(c->render, K_RENDER);
		if (render) {
			deviceViewport(c, get(render->camera, K_CAMERA));
		}
	}
	UNLOCK();
}

JNIEXPORT void MC(nativeSetHttpClientCount)(JNIEnv *env, jobject self, jint count) {
	LOCK();
	httpClientCount = count;
	UNLOCK();
}

JNIEXPORT void MC(nativeRequestMapLoad)(JNIEnv *env, jobject self, jlong handle, jboolean blocking) {
	LOCK();
	markDirty(get(handle, K_CONTROLLER));
	UNLOCK();
}

JNIEXPORT void MC(nativeRequestMapUpdate)(JNIEnv *env, jobject self, jlong handle, jboolean updateMap, jboolean updateText, jboolean updateObjects) {
	LOCK();
	if (updateMap || updateText || updateObjects) {
		markDirty(get(handle, K_CONTROLLER));
	}
	UNLOCK();
}

JNIEXPORT void MC(nativeSetTextAnimation)(JNIEnv *env, jobject self, jlong handle, jint percent) {
	LOCK();
	Controller *c = get(handle, K_CONTROLLER);
	if (c) {
		c->textAnimation = percent;
	}
	UNLOCK();
}

static void hidePopup(Controller *c) {
	c->popupVisible = 0;
	free(c->popupTitle);
	free(c->popupSubtitle);
	free(c->popupSubtitle2);
	c->popupTitle = c->popupSubtitle = c->popupSubtitle2 = NULL;
	freeItem(c->popupContext);
	c->popupContext = 0;
}

JNIEXPORT void MC(nativeFree)(JNIEnv *env, jobject self, jlong handle) {
	LOCK();
	Controller *c = get(handle, K_CONTROLLER);
	if (c) {
		hidePopup(c);
		freeModule(c->textModule);
		freeModule(c->poiModule);
		while (c->moduleCount > 0) {
			detachModule(c->modules[0]);
		}
		free(c->modules);
		Render *render = get(c->render, K_RENDER);
		if (render) {
			render->controller = 0;
		}
		if (c->resourceManager) {
			drop(c->resourceManager);
		}
		freeJavaPeer(env, c->drawer, K_DRAWER);
		for (int i = 0; i < c->countryCount; i++) {
			free(c->countries[i]);
		}
		free(c->countries);
		free(c->externalPath);
		free(c->internalPath);
		free(c->mapStyle);
		free(c->poiStyle);
		drop(handle);
	}
	UNLOCK();
}

JNIEXPORT void MC(nativeNetworkStatusChangedTo)(JNIEnv *env, jobject self, jlong handle, jint status) {
	LOCK();
	Controller *c = get(handle, K_CONTROLLER);
	if (c) {
		c->networkStatus = status;
	}
	UNLOCK();
}

/* Nothing is ever loaded, so the caches stay empty. */
JNIEXPORT jint MC(nativeGetTileCacheSizeState)(JNIEnv *env, jobject self, jlong handle) {
	return 0;
}

JNIEXPORT jint MC(nativeGetCacheSize)(JNIEnv *env, jobject self, jlong handle) {
	return 0;
}

JNIEXPORT jint MC(nativeGetCacheItemsCount)(JNIEnv *env, jobject self, jlong handle, jint cacheType) {
	return 0;
}

JNIEXPORT jlong MC(nativeOnClick)(JNIEnv *env, jobject self, jlong handle, jfloat x, jfloat y) {
	jlong hit = 0;
	LOCK();
	Controller *c = get(handle, K_CONTROLLER);
	if (c) {
		hit = hitTest(c, x, y);
	}
	UNLOCK();
	return hit;
}

JNIEXPORT void MC(nativeShowPopup)(JNIEnv *env, jobject self, jlong handle, jint x, jint y, jstring title, jstring subtitle1, jstring subtitle2, jint itemId, jlong context, jboolean grouped, jint pixelOffset) {
	LOCK();
	Controller *c = get(handle, K_CONTROLLER);
	if (c) {
		hidePopup(c);
		c->popupVisible = 1;
		c->popupX = x;
		c->popupY = y;
		c->popupTitle = fromJava(env, title);
		c->popupSubtitle = fromJava(env, subtitle1);
		c->popupSubtitle2 = fromJava(env, subtitle2);
		c->popupItemId = itemId;
		c->popupContext = copyItem(context);
		c->popupGrouped = grouped;
		c->popupOffset = pixelOffset;
		sceneChanged(env, c);
	}
	UNLOCK();
}

JNIEXPORT void MC(nativeHidePopup)(JNIEnv *env, jobject self, jlong handle) {
	LOCK();
	Controller *c = get(handle, K_CONTROLLER);
	if (c && c->popupVisible) {
		hidePopup(c);
		sceneChanged(env, c);
	}
	UNLOCK();
}

JNIEXPORT jboolean MC(nativeIsPopupVisible)(JNIEnv *env, jobject self, jlong handle) {
	LOCK();
	Controller *c = get(handle, K_CONTROLLER);
	jboolean visible = c && c->popupVisible;
	UNLOCK();
	return visible;
}

JNIEXPORT jboolean MC(nativeSetCacheSize)(JNIEnv *env, jobject self, jlong handle, jlong freeSize, jlong limit) {
	LOCK();
	Controller *c = get(handle, K_CONTROLLER);
	if (c) {
		c->cacheFree = freeSize;
		c->cacheLimit = limit;
	}
	UNLOCK();
	return c != NULL;
}

JNIEXPORT jint MC(nativeGetMinZoom)(JNIEnv *env, jobject self) {
	return MIN_ZOOM;
}

JNIEXPORT jint MC(nativeGetMaxZoom)(JNIEnv *env, jobject self) {
	return MAX_ZOOM;
}

/* <internal>/online/map/style/NAME, or <external>/offline/map/style/NAME in offline mode. */
static char *stylePath(Controller *c, const char *name) {
	const char *root = c->offline ? c->externalPath : c->internalPath;
	if (root == NULL || name == NULL || name[0] == '\0') {
		return NULL;
	}
	char *path;
	if (asprintf(&path, "%s%s%s", root, c->offline ? "/offline/map/style/" : "/online/map/style/", name) < 0) {
		return NULL;
	}
	return path;
}

static int styleExists(Controller *c, const char *name) {
	struct stat st;
	char *path = stylePath(c, name);
	int exists = path && stat(path, &st) == 0 && S_ISREG(st.st_mode);
	free(path);
	return exists;
}

JNIEXPORT jboolean MC(nativeSetMapStyle)(JNIEnv *env, jobject self, jlong handle, jstring path) {
	jboolean exists = JNI_FALSE;
	LOCK();
	Controller *c = get(handle, K_CONTROLLER);
	if (c) {
		replaceString(&c->mapStyle, env, path);
		exists = styleExists(c, c->mapStyle);
	}
	UNLOCK();
	return exists;
}

JNIEXPORT jboolean MC(nativeSetPoiStyle)(JNIEnv *env, jobject self, jlong handle, jstring path) {
	jboolean exists = JNI_FALSE;
	LOCK();
	Controller *c = get(handle, K_CONTROLLER);
	if (c) {
		replaceString(&c->poiStyle, env, path);
		exists = styleExists(c, c->poiStyle);
	}
	UNLOCK();
	return exists;
}

JNIEXPORT jboolean MC(nativeReloadMapData)(JNIEnv *env, jobject self, jlong handle) {
	LOCK();
	Controller *c = get(handle, K_CONTROLLER);
	if (c) {
		c->dataVersion++;
		sceneChanged(env, c);
	}
	UNLOCK();
	return c != NULL;
}

JNIEXPORT jlong MC(nativeGetResourceManager)(JNIEnv *env, jobject self, jlong handle) {
	LOCK();
	Controller *c = get(handle, K_CONTROLLER);
	jlong rm = c ? c->resourceManager : 0;
	UNLOCK();
	return rm;
}

static jlong newModuleRef(jlong module) {
	if (get(module, K_MODULE) == NULL) {
		return 0;
	}
	jlong handle;
	ModuleRef *ref = create(K_MODULE_REF, sizeof(ModuleRef), &handle);
	ref->module = module;
	return handle;
}

JNIEXPORT jlong MC(nativeGetTextRenderModule)(JNIEnv *env, jobject self, jlong handle) {
	LOCK();
	Controller *c = get(handle, K_CONTROLLER);
	jlong ref = c ? newModuleRef(c->textModule) : 0;
	UNLOCK();
	return ref;
}

JNIEXPORT jlong MC(nativeGetPoiRenderModule)(JNIEnv *env, jobject self, jlong handle) {
	LOCK();
	Controller *c = get(handle, K_CONTROLLER);
	jlong ref = c ? newModuleRef(c->poiModule) : 0;
	UNLOCK();
	return ref;
}

JNIEXPORT void MC(nativeEnableTextSceneUpdate)(JNIEnv *env, jobject self, jlong handle, jboolean enabled) {
	LOCK();
	Controller *c = get(handle, K_CONTROLLER);
	if (c) {
		c->textSceneUpdate = enabled;
	}
	UNLOCK();
}

JNIEXPORT void MC(nativeEnableTextDebug)(JNIEnv *env, jobject self, jlong handle, jboolean enabled) {
	LOCK();
	Controller *c = get(handle, K_CONTROLLER);
	if (c) {
		c->textDebug = enabled;
	}
	UNLOCK();
}

JNIEXPORT void MC(nativeSetResourceMode)(JNIEnv *env, jobject self, jlong handle, jboolean offline) {
	LOCK();
	Controller *c = get(handle, K_CONTROLLER);
	if (c) {
		c->offline = offline;
	}
	UNLOCK();
}

JNIEXPORT void MC(nativeSetExternalResourcePath)(JNIEnv *env, jobject self, jlong handle, jstring path) {
	LOCK();
	Controller *c = get(handle, K_CONTROLLER);
	if (c) {
		replaceString(&c->externalPath, env, path);
	}
	UNLOCK();
}

JNIEXPORT void MC(nativeAddOfflineCountry)(JNIEnv *env, jobject self, jlong handle, jstring name) {
	LOCK();
	Controller *c = get(handle, K_CONTROLLER);
	if (c && name) {
		c->countries = realloc(c->countries, (c->countryCount + 1) * sizeof(char *));
		c->countries[c->countryCount++] = fromJava(env, name);
	}
	UNLOCK();
}

JNIEXPORT void MC(nativeRemoveOfflineCountry)(JNIEnv *env, jobject self, jlong handle, jstring name) {
	LOCK();
	Controller *c = get(handle, K_CONTROLLER);
	char *code = fromJava(env, name);
	for (int i = 0; c && code && i < c->countryCount; i++) {
		if (strcmp(c->countries[i], code) == 0) {
			free(c->countries[i]);
			memmove(c->countries + i, c->countries + i + 1, (c->countryCount - i - 1) * sizeof(char *));
			c->countryCount--;
			break;
		}
	}
	free(code);
	UNLOCK();
}

JNIEXPORT jlong MC(nativeAddRenderModule)(JNIEnv *env, jobject self, jlong handle, jlong module) {
	jlong added = 0;
	LOCK();
	Controller *c = get(handle, K_CONTROLLER);
	if (c && get(module, K_MODULE)) {
		attachModule(c, handle, module);
		sceneChanged(env, c);
		added = module;
	}
	UNLOCK();
	return added;
}

JNIEXPORT void MC(nativeRemoveRenderModule)(JNIEnv *env, jobject self, jlong handle, jlong module) {
	LOCK();
	Controller *c = get(handle, K_CONTROLLER);
	Module *m = get(module, K_MODULE);
	if (c && m && m->owner == handle) {
		detachModule(module);
		sceneChanged(env, c);
	}
	UNLOCK();
}

/* New references, each freed by its own wrapper, so that releasing a list entry leaves the module. */
JNIEXPORT jlongArray MC(nativeListRenderModules)(JNIEnv *env, jobject self, jlong handle) {
	LOCK();
	Controller *c = get(handle, K_CONTROLLER);
	int n = 0;
	jlong *list = malloc(((c ? c->moduleCount : 0) + 1) * sizeof(jlong));
	if (c) {
		n = sortedModules(c, list);
		for (int i = 0; i < n; i++) {
			list[i] = newModuleRef(list[i]);
		}
	}
	jlongArray array = (*env)->NewLongArray(env, n);
	if (array) {
		(*env)->SetLongArrayRegion(env, array, 0, n, list);
	}
	free(list);
	UNLOCK();
	return array;
}

/* ------------------------------------------------------------------ JNI: Render */

#define RN(name) JNICALL Java_cz_obrirel_libmapy_render_Render_##name

JNIEXPORT jlong RN(nativeInit)(JNIEnv *env, jobject self) {
	jlong handle;
	LOCK();
	Render *render = create(K_RENDER, sizeof(Render), &handle);
	Camera *camera = create(K_CAMERA, sizeof(Camera), &render->camera);
	camera->render = handle;
	camera->scale = zoomToScale(START_ZOOM);
	UNLOCK();
	return handle;
}

JNIEXPORT void RN(nativeOnSurfaceCreated)(JNIEnv *env, jobject self, jlong handle) {
	LOCK();
	Render *render = get(handle, K_RENDER);
	if (render) {
		render->surfaceCreated = 1;
		render->dirty = 1;
	}
	UNLOCK();
}

/* Another frame is wanted only while something changed since the last one. */
JNIEXPORT jboolean RN(nativeOnDrawFrame)(JNIEnv *env, jobject self, jlong handle) {
	jboolean again = JNI_FALSE;
	LOCK();
	Render *render = get(handle, K_RENDER);
	if (render) {
		render->frames++;
		again = render->dirty;
		render->dirty = 0;
	}
	UNLOCK();
	return again;
}

JNIEXPORT void RN(nativeOnSurfaceChanged)(JNIEnv *env, jobject self, jlong handle, jint width, jint height, jfloat densityScale) {
	LOCK();
	Render *render = get(handle, K_RENDER);
	Camera *camera = render ? get(render->camera, K_CAMERA) : NULL;
	if (render) {
		render->width = width;
		render->height = height;
		render->densityScale = densityScale;
		render->dirty = 1;
	}
	if (camera && densityScale > 0) {
		camera->width = width / densityScale;
		camera->height = height / densityScale;
		camera->hasSurfaceSize = 1;
	}
	UNLOCK();
}

JNIEXPORT jlong RN(nativeGetCamera)(JNIEnv *env, jobject self, jlong handle) {
	LOCK();
	Render *render = get(handle, K_RENDER);
	jlong camera = render ? render->camera : 0;
	UNLOCK();
	return camera;
}

/* Nothing is drawn. */
JNIEXPORT jint RN(nativeGetTriangleCount)(JNIEnv *env, jobject self, jlong handle) {
	return 0;
}

JNIEXPORT jint RN(nativeGetRenderObjectCount)(JNIEnv *env, jobject self, jlong handle) {
	return 0;
}

JNIEXPORT void RN(nativeCleanup)(JNIEnv *env, jobject self, jlong handle) {
	LOCK();
	Render *render = get(handle, K_RENDER);
	if (render) {
		Camera *camera = get(render->camera, K_CAMERA);
		if (camera) {
			freeJavaPeer(env, camera->listener, K_LISTENER);
			drop(render->camera);
		}
		Controller *c = get(render->controller, K_CONTROLLER);
		if (c) {
			c->render = 0;
		}
		for (int i = 0; i < render->objectCount; i++) {
			ExternalObject *o = &render->objects[i];
			free(o->title);
			free(o->subtitle);
			free(o->subtitle2);
			free(o->path);
		}
		free(render->objects);
		drop(handle);
	}
	UNLOCK();
}

/* ------------------------------------------------------------------ JNI: Camera */

#define CAM(name) JNICALL Java_cz_obrirel_libmapy_render_Camera_##name

/* A camera of its own, not attached to a render. */
JNIEXPORT jlong CAM(nativeInit)(JNIEnv *env, jobject self) {
	jlong handle;
	LOCK();
	Camera *camera = create(K_CAMERA, sizeof(Camera), &handle);
	camera->scale = zoomToScale(START_ZOOM);
	UNLOCK();
	return handle;
}

JNIEXPORT jboolean CAM(nativeMoveBy)(JNIEnv *env, jobject self, jlong handle, jfloat dx, jfloat dy) {
	jboolean moved = JNI_FALSE;
	LOCK();
	Camera *c = get(handle, K_CAMERA);
	if (c) {
		moved = moveCamera(c, dx, dy);
		cameraChanged(c);
	}
	UNLOCK();
	return moved;
}

/* Left, top, right, bottom of the rotated viewport's bounding box; top is the smaller y. */
JNIEXPORT jfloatArray CAM(nativeGetViewport)(JNIEnv *env, jobject self, jlong handle) {
	jfloat box[4] = { 0, 0, 0, 0 };
	LOCK();
	Camera *c = get(handle, K_CAMERA);
	if (c && c->scale > 0) {
		double r = c->rotation * M_PI / 180.0;
		double hw = c->width / 2 / c->scale, hh = c->height / 2 / c->scale;
		double ex = fabs(hw * cos(r)) + fabs(hh * sin(r));
		double ey = fabs(hw * sin(r)) + fabs(hh * cos(r));
		box[0] = c->cx - ex;
		box[1] = c->cy - ey;
		box[2] = c->cx + ex;
		box[3] = c->cy + ey;
	}
	UNLOCK();
	jfloatArray array = (*env)->NewFloatArray(env, 4);
	if (array) {
		(*env)->SetFloatArrayRegion(env, array, 0, 4, box);
	}
	return array;
}

/* The scale relative to that of the current zoom level. */
JNIEXPORT jfloat CAM(nativeGetZoomScale)(JNIEnv *env, jobject self, jlong handle) {
	LOCK();
	Camera *c = get(handle, K_CAMERA);
	jfloat zoomScale = c ? c->scale / zoomToScale(cameraZoom(c)) : 0;
	UNLOCK();
	return zoomScale;
}

/* dp per map unit */
JNIEXPORT jfloat CAM(nativeGetScale)(JNIEnv *env, jobject self, jlong handle) {
	LOCK();
	Camera *c = get(handle, K_CAMERA);
	jfloat scale = c ? c->scale : 0;
	UNLOCK();
	return scale;
}

JNIEXPORT jint CAM(nativeGetZoom)(JNIEnv *env, jobject self, jlong handle) {
	LOCK();
	Camera *c = get(handle, K_CAMERA);
	jint zoom = c ? cameraZoom(c) : 0;
	UNLOCK();
	return zoom;
}

JNIEXPORT jfloat CAM(nativeGetRotation)(JNIEnv *env, jobject self, jlong handle) {
	LOCK();
	Camera *c = get(handle, K_CAMERA);
	jfloat rotation = c ? c->rotation : 0;
	UNLOCK();
	return rotation;
}

JNIEXPORT void CAM(nativeInclineBy)(JNIEnv *env, jobject self, jlong handle, jfloat diff) {
	LOCK();
	Camera *c = get(handle, K_CAMERA);
	if (c) {
		c->incline += diff;
		cameraChanged(c);
	}
	UNLOCK();
}

JNIEXPORT void CAM(nativeCloserBy)(JNIEnv *env, jobject self, jlong handle, jfloat diff) {
	LOCK();
	Camera *c = get(handle, K_CAMERA);
	if (c) {
		c->closer += diff;
		cameraChanged(c);
	}
	UNLOCK();
}

JNIEXPORT jint CAM(nativeScaleBy)(JNIEnv *env, jobject self, jlong handle, jfloat diff, jfloat x, jfloat y) {
	jint zoom = 0;
	LOCK();
	Camera *c = get(handle, K_CAMERA);
	if (c) {
		scaleAround(c, c->scale * diff, x, y);
		cameraChanged(c);
		zoom = cameraZoom(c);
	}
	UNLOCK();
	return zoom;
}

static jint zoomBy(Camera *c, int steps, double x, double y) {
	scaleAround(c, zoomToScale(clampZoom(cameraZoom(c) + steps)), x, y);
	cameraChanged(c);
	return cameraZoom(c);
}

JNIEXPORT jint CAM(nativeZoomIn)(JNIEnv *env, jobject self, jlong handle, jfloat x, jfloat y) {
	LOCK();
	Camera *c = get(handle, K_CAMERA);
	jint zoom = c ? zoomBy(c, 1, x, y) : 0;
	UNLOCK();
	return zoom;
}

JNIEXPORT jint CAM(nativeZoomOut)(JNIEnv *env, jobject self, jlong handle, jfloat x, jfloat y) {
	LOCK();
	Camera *c = get(handle, K_CAMERA);
	jint zoom = c ? zoomBy(c, -1, x, y) : 0;
	UNLOCK();
	return zoom;
}

JNIEXPORT void CAM(nativeTeleportTo)(JNIEnv *env, jobject self, jlong handle, jfloat x, jfloat y) {
	LOCK();
	Camera *c = get(handle, K_CAMERA);
	if (c) {
		c->cx = x;
		c->cy = y;
		cameraChanged(c);
	}
	UNLOCK();
}

JNIEXPORT void CAM(nativeTeleportToZoom)(JNIEnv *env, jobject self, jlong handle, jfloat x, jfloat y, jint zoom) {
	LOCK();
	Camera *c = get(handle, K_CAMERA);
	if (c) {
		c->cx = x;
		c->cy = y;
		c->scale = zoomToScale(clampZoom(zoom));
		cameraChanged(c);
	}
	UNLOCK();
}

JNIEXPORT void CAM(nativeRotateBy)(JNIEnv *env, jobject self, jlong handle, jfloat angle, jfloat x, jfloat y) {
	LOCK();
	Camera *c = get(handle, K_CAMERA);
	if (c) {
		rotateAround(c, c->rotation + angle, x, y);
		cameraChanged(c);
	}
	UNLOCK();
}

JNIEXPORT void CAM(nativeResetRotation)(JNIEnv *env, jobject self, jlong handle) {
	LOCK();
	Camera *c = get(handle, K_CAMERA);
	if (c) {
		c->rotation = 0;
		cameraChanged(c);
	}
	UNLOCK();
}

/* Changes apply at once, so there is nothing left to synchronise. */
JNIEXPORT void CAM(nativeSynchronize)(JNIEnv *env, jobject self, jlong handle) {
}

JNIEXPORT jlong CAM(nativeRegisterCameraAnimationListener)(JNIEnv *env, jobject self, jlong handle, jlong listener) {
	LOCK();
	Camera *c = get(handle, K_CAMERA);
	if (c) {
		c->listener = listener;
	}
	UNLOCK();
	return c ? listener : 0;
}

JNIEXPORT void CAM(nativeAnimateMoveTo)(JNIEnv *env, jobject self, jlong handle, jfloat x, jfloat y, jint durationMs) {
	LOCK();
	Camera *c = get(handle, K_CAMERA);
	if (c) {
		animationStart(env, c);
		c->cx = x;
		c->cy = y;
		animationEnd(env, c);
	}
	UNLOCK();
}

/* type is the number of zoom levels, +1 in and -1 out, around the focus point. */
JNIEXPORT void CAM(nativeAnimateZoom)(JNIEnv *env, jobject self, jlong handle, jfloat focusX, jfloat focusY, jint durationMs, jint type) {
	LOCK();
	Camera *c = get(handle, K_CAMERA);
	if (c) {
		animationStart(env, c);
		zoomBy(c, type, focusX, focusY);
		animationEnd(env, c);
	}
	UNLOCK();
}

/* The velocity (dp per frame) decays by the given fraction each frame, so the glide is v / a. */
JNIEXPORT void CAM(nativeAnimateKineticMove)(JNIEnv *env, jobject self, jlong handle, jfloat vx, jfloat vy, jfloat acceleration) {
	LOCK();
	Camera *c = get(handle, K_CAMERA);
	if (c && acceleration > 0) {
		animationStart(env, c);
		moveCamera(c, vx / acceleration, vy / acceleration);
		animationEnd(env, c);
	}
	UNLOCK();
}

/* zoom is the scale relative to the current zoom level's, as getZoomScale reports it. */
JNIEXPORT void CAM(nativeAnimateTeleport)(JNIEnv *env, jobject self, jlong handle, jfloat x, jfloat y, jfloat zoom, jint durationMs) {
	LOCK();
	Camera *c = get(handle, K_CAMERA);
	if (c) {
		animationStart(env, c);
		c->scale = clampScale(zoomToScale(cameraZoom(c)) * zoom);
		c->cx = x;
		c->cy = y;
		animationEnd(env, c);
	}
	UNLOCK();
}

JNIEXPORT void CAM(nativeAnimateRotateTo)(JNIEnv *env, jobject self, jlong handle, jfloat x, jfloat y, jfloat degrees, jint durationMs) {
	LOCK();
	Camera *c = get(handle, K_CAMERA);
	if (c) {
		animationStart(env, c);
		rotateAround(c, degrees, x, y);
		animationEnd(env, c);
	}
	UNLOCK();
}

/* Animations end at once, so none is ever running. */
JNIEXPORT void CAM(nativeCancelAnimation)(JNIEnv *env, jobject self, jlong handle) {
}

/* ------------------------------------------------------------------ JNI: Java peers */

JNIEXPORT jlong JNICALL Java_cz_obrirel_libmapy_render_AbstractCameraAnimationListener_nativeRegisterNativeInterface(JNIEnv *env, jobject self) {
	LOCK();
	jlong handle = newJavaPeer(env, self, K_LISTENER);
	UNLOCK();
	return handle;
}

JNIEXPORT jlong JNICALL Java_cz_obrirel_libmapy_render_SceneDrawer_nativeRegisterNativeInterface(JNIEnv *env, jobject self) {
	LOCK();
	jlong handle = newJavaPeer(env, self, K_DRAWER);
	UNLOCK();
	return handle;
}

JNIEXPORT jlong JNICALL Java_cz_obrirel_libmapy_util_AndroidResources_nativeRegisterInterface(JNIEnv *env, jobject self) {
	LOCK();
	jlong handle = newJavaPeer(env, self, K_RESOURCES);
	UNLOCK();
	return handle;
}

/* ------------------------------------------------------------------ JNI: MapResourceManager */

JNIEXPORT jboolean JNICALL Java_cz_obrirel_libmapy_render_MapResourceManager_nativeStyleExists(JNIEnv *env, jobject self, jlong handle, jstring name, jboolean poi) {
	jboolean exists = JNI_FALSE;
	LOCK();
	ResourceManager *rm = get(handle, K_RESOURCE_MANAGER);
	Controller *c = rm ? get(rm->controller, K_CONTROLLER) : NULL;
	if (c) {
		char *styleName = fromJava(env, name);
		exists = styleExists(c, styleName);
		free(styleName);
	}
	UNLOCK();
	return exists;
}

JNIEXPORT jstring JNICALL Java_cz_obrirel_libmapy_render_MapResourceManager_nativeGetStylePath(JNIEnv *env, jobject self, jlong handle, jboolean poi) {
	jstring result = NULL;
	LOCK();
	ResourceManager *rm = get(handle, K_RESOURCE_MANAGER);
	Controller *c = rm ? get(rm->controller, K_CONTROLLER) : NULL;
	if (c) {
		char *path = stylePath(c, poi ? c->poiStyle : c->mapStyle);
		result = toJava(env, path);
		free(path);
	}
	UNLOCK();
	return result;
}

/* ------------------------------------------------------------------ JNI: render modules */

#define BASE(name) JNICALL Java_cz_obrirel_libmapy_render_BaseRenderModuleWrapper_##name

JNIEXPORT jstring BASE(nativeGetName)(JNIEnv *env, jobject self, jlong handle) {
	LOCK();
	Module *m = resolveModule(handle);
	jstring name = m ? toJava(env, MODULE_NAMES[m->type]) : NULL;
	UNLOCK();
	return name;
}

JNIEXPORT jboolean BASE(nativeIsEnabled)(JNIEnv *env, jobject self, jlong handle) {
	LOCK();
	Module *m = resolveModule(handle);
	jboolean enabled = m && m->enabled;
	UNLOCK();
	return enabled;
}

JNIEXPORT jint BASE(nativeGetPriority)(JNIEnv *env, jobject self, jlong handle) {
	LOCK();
	Module *m = resolveModule(handle);
	jint priority = m ? m->priority : -1;
	UNLOCK();
	return priority;
}

JNIEXPORT void BASE(nativeSetEnabled)(JNIEnv *env, jobject self, jlong handle, jboolean enable) {
	LOCK();
	Module *m = resolveModule(handle);
	if (m && m->enabled != (enable != 0)) {
		m->enabled = enable != 0;
		moduleChanged(env, m);
	}
	UNLOCK();
}

/* A reference only lets go of the module; a module handle frees the module. */
JNIEXPORT void BASE(nativeDelete)(JNIEnv *env, jobject self, jlong handle) {
	LOCK();
	if (get(handle, K_MODULE_REF)) {
		drop(handle);
	} else {
		Module *m = get(handle, K_MODULE);
		Controller *owner = m ? get(m->owner, K_CONTROLLER) : NULL;
		freeModule(handle);
		if (owner) {
			sceneChanged(env, owner);
		}
	}
	UNLOCK();
}

JNIEXPORT jlong JNICALL Java_cz_obrirel_libmapy_render_MeasureToolRenderModule_nativeCreateInstance(JNIEnv *env, jobject self) {
	LOCK();
	jlong handle = newModule(M_MEASURE);
	UNLOCK();
	return handle;
}

#define LOC(name) JNICALL Java_cz_obrirel_libmapy_render_LocationRenderModule_##name

JNIEXPORT jlong LOC(nativeCreateInstance)(JNIEnv *env, jobject self) {
	LOCK();
	jlong handle = newModule(M_LOCATION);
	UNLOCK();
	return handle;
}

JNIEXPORT void LOC(nativeSetLocation)(JNIEnv *env, jobject self, jlong handle, jdouble lon, jdouble lat, jdouble azimuth, jdouble accuracy, jboolean animated) {
	LOCK();
	Module *m = get(handle, K_MODULE);
	if (m) {
		m->hasLocation = 1;
		m->lon = lon;
		m->lat = lat;
		m->azimuth = azimuth;
		m->accuracy = accuracy;
		m->animated = animated;
		wgsToLocalMapSpace(lat, lon, &m->lmsX, &m->lmsY);
		moduleChanged(env, m);
	}
	UNLOCK();
}

JNIEXPORT void LOC(nativeEnableCompass)(JNIEnv *env, jobject self, jlong handle, jboolean enabled) {
	LOCK();
	Module *m = get(handle, K_MODULE);
	if (m) {
		m->compass = enabled;
		moduleChanged(env, m);
	}
	UNLOCK();
}

JNIEXPORT void LOC(nativeSetCompassAzimut)(JNIEnv *env, jobject self, jlong handle, jfloat azimuth) {
	LOCK();
	Module *m = get(handle, K_MODULE);
	if (m) {
		m->compassAzimuth = azimuth;
		moduleChanged(env, m);
	}
	UNLOCK();
}

#define SIDE(name) JNICALL Java_cz_obrirel_libmapy_render_SideArrowRenderModule_##name

JNIEXPORT jlong SIDE(nativeCreateInstance)(JNIEnv *env, jobject self) {
	LOCK();
	jlong handle = newModule(M_SIDE_ARROW);
	UNLOCK();
	return handle;
}

JNIEXPORT void SIDE(nativeSetLocation)(JNIEnv *env, jobject self, jlong handle, jdouble wgsX, jdouble wgsY, jdouble direction, jdouble accuracy) {
	LOCK();
	Module *m = get(handle, K_MODULE);
	if (m) {
		m->hasLocation = 1;
		m->lon = wgsX;
		m->lat = wgsY;
		m->azimuth = direction;
		m->accuracy = accuracy;
		wgsToLocalMapSpace(wgsY, wgsX, &m->lmsX, &m->lmsY);
		moduleChanged(env, m);
	}
	UNLOCK();
}

JNIEXPORT void SIDE(nativeAddLineSegmentObstacle)(JNIEnv *env, jobject self, jlong handle, jint x1, jint y1, jint x2, jint y2) {
	LOCK();
	Module *m = get(handle, K_MODULE);
	if (m) {
		m->obstacles = realloc(m->obstacles, (m->obstacleCount + 1) * sizeof(*m->obstacles));
		int *o = m->obstacles[m->obstacleCount++];
		o[0] = x1;
		o[1] = y1;
		o[2] = x2;
		o[3] = y2;
	}
	UNLOCK();
}

JNIEXPORT void SIDE(nativeClearObstacles)(JNIEnv *env, jobject self, jlong handle) {
	LOCK();
	Module *m = get(handle, K_MODULE);
	if (m) {
		m->obstacleCount = 0;
	}
	UNLOCK();
}

#define IMG(name) JNICALL Java_cz_obrirel_libmapy_render_ImageRenderModule_##name

JNIEXPORT jlong IMG(nativeCreateInstance)(JNIEnv *env, jobject self, jlong resources) {
	LOCK();
	jlong handle = newModule(M_IMAGE);
	((Module *) get(handle, K_MODULE))->resources = resources;
	UNLOCK();
	return handle;
}

/* The image comes from AndroidResources.loadBitmapByResId; only its size is kept. */
JNIEXPORT void IMG(nativeSetImageResId)(JNIEnv *env, jobject self, jlong handle, jint resId) {
	LOCK();
	Module *m = get(handle, K_MODULE);
	JavaPeer *resources = m ? get(m->resources, K_RESOURCES) : NULL;
	if (m) {
		m->resId = resId;
		m->imageWidth = m->imageHeight = 0;
	}
	if (resources) {
		jclass cls = (*env)->GetObjectClass(env, resources->ref);
		jmethodID load = (*env)->GetMethodID(env, cls, "loadBitmapByResId", "(I)Landroid/graphics/Bitmap;");
		jobject bitmap = load ? (*env)->CallObjectMethod(env, resources->ref, load, resId) : NULL;
		if (bitmap && !(*env)->ExceptionCheck(env)) {
			jclass bitmapClass = (*env)->GetObjectClass(env, bitmap);
			jmethodID getWidth = (*env)->GetMethodID(env, bitmapClass, "getWidth", "()I");
			jmethodID getHeight = (*env)->GetMethodID(env, bitmapClass, "getHeight", "()I");
			m->imageWidth = (*env)->CallIntMethod(env, bitmap, getWidth);
			m->imageHeight = (*env)->CallIntMethod(env, bitmap, getHeight);
			(*env)->DeleteLocalRef(env, bitmapClass);
			(*env)->DeleteLocalRef(env, bitmap);
		}
		(*env)->DeleteLocalRef(env, cls);
	}
	if (m && !(*env)->ExceptionCheck(env)) {
		moduleChanged(env, m);
	}
	UNLOCK();
}

JNIEXPORT void IMG(nativeSetPosition)(JNIEnv *env, jobject self, jlong handle, jint x, jint y) {
	LOCK();
	Module *m = get(handle, K_MODULE);
	if (m) {
		m->hasPosition = 1;
		m->x = x;
		m->y = y;
		moduleChanged(env, m);
	}
	UNLOCK();
}

JNIEXPORT void IMG(nativeSetPriority)(JNIEnv *env, jobject self, jlong handle, jint priority) {
	LOCK();
	Module *m = get(handle, K_MODULE);
	if (m) {
		m->priority = priority;
		moduleChanged(env, m);
	}
	UNLOCK();
}

JNIEXPORT void IMG(nativeSetImageAlignment)(JNIEnv *env, jobject self, jlong handle, jint vAlign, jint hAlign) {
	LOCK();
	Module *m = get(handle, K_MODULE);
	if (m) {
		m->vAlign = vAlign;
		m->hAlign = hAlign;
		moduleChanged(env, m);
	}
	UNLOCK();
}

JNIEXPORT void IMG(nativeSetClickable)(JNIEnv *env, jobject self, jlong handle, jstring title, jstring subtitle, jstring subtitle2, jint clickableId) {
	LOCK();
	Module *m = get(handle, K_MODULE);
	if (m) {
		replaceString(&m->title, env, title);
		replaceString(&m->subtitle, env, subtitle);
		replaceString(&m->subtitle2, env, subtitle2);
		m->clickableId = clickableId;
	}
	UNLOCK();
}

#define SRCH(name) JNICALL Java_cz_obrirel_libmapy_render_SearchRenderModule_##name

JNIEXPORT jlong SRCH(nativeCreateInstance)(JNIEnv *env, jobject self) {
	LOCK();
	jlong handle = newModule(M_SEARCH);
	UNLOCK();
	return handle;
}

JNIEXPORT void SRCH(nativeAddSearchItem)(JNIEnv *env, jobject self, jlong handle, jlong ident, jstring title, jstring subtitle, jstring subtitle2, jfloat x, jfloat y) {
	LOCK();
	Module *m = get(handle, K_MODULE);
	if (m) {
		m->items = realloc(m->items, (m->itemCount + 1) * sizeof(SearchItem));
		SearchItem *s = &m->items[m->itemCount++];
		s->ident = ident;
		s->title = fromJava(env, title);
		s->subtitle = fromJava(env, subtitle);
		s->subtitle2 = fromJava(env, subtitle2);
		s->x = x;
		s->y = y;
		s->hidden = 0;
		moduleChanged(env, m);
	}
	UNLOCK();
}

/* Left, top, right, bottom around the visible items; all 0 when there is none. */
JNIEXPORT jfloatArray SRCH(nativeGetSearchBoundingBox)(JNIEnv *env, jobject self, jlong handle) {
	jfloat box[4] = { 0, 0, 0, 0 };
	int found = 0;
	LOCK();
	Module *m = get(handle, K_MODULE);
	for (int i = 0; m && i < m->itemCount; i++) {
		SearchItem *s = &m->items[i];
		if (s->hidden) {
			continue;
		}
		if (!found || s->x < box[0]) box[0] = s->x;
		if (!found || s->y < box[1]) box[1] = s->y;
		if (!found || s->x > box[2]) box[2] = s->x;
		if (!found || s->y > box[3]) box[3] = s->y;
		found = 1;
	}
	UNLOCK();
	jfloatArray array = (*env)->NewFloatArray(env, 4);
	if (array) {
		(*env)->SetFloatArrayRegion(env, array, 0, 4, box);
	}
	return array;
}

JNIEXPORT void SRCH(nativeClear)(JNIEnv *env, jobject self, jlong handle) {
	LOCK();
	Module *m = get(handle, K_MODULE);
	if (m) {
		for (int i = 0; i < m->itemCount; i++) {
			free(m->items[i].title);
			free(m->items[i].subtitle);
			free(m->items[i].subtitle2);
		}
		m->itemCount = 0;
		moduleChanged(env, m);
	}
	UNLOCK();
}

JNIEXPORT void SRCH(nativeHideSearch)(JNIEnv *env, jobject self, jlong handle, jint index) {
	LOCK();
	Module *m = get(handle, K_MODULE);
	if (m && index >= 0 && index < m->itemCount) {
		m->items[index].hidden = 1;
		moduleChanged(env, m);
	}
	UNLOCK();
}

JNIEXPORT void SRCH(nativeHideSearchWithId)(JNIEnv *env, jobject self, jlong handle, jlong ident) {
	LOCK();
	Module *m = get(handle, K_MODULE);
	for (int i = 0; m && i < m->itemCount; i++) {
		if (m->items[i].ident == ident) {
			m->items[i].hidden = 1;
		}
	}
	if (m) {
		moduleChanged(env, m);
	}
	UNLOCK();
}

JNIEXPORT void SRCH(nativeUnhideAll)(JNIEnv *env, jobject self, jlong handle) {
	LOCK();
	Module *m = get(handle, K_MODULE);
	for (int i = 0; m && i < m->itemCount; i++) {
		m->items[i].hidden = 0;
	}
	if (m) {
		moduleChanged(env, m);
	}
	UNLOCK();
}

#define RRM(name) JNICALL Java_cz_obrirel_libmapy_render_RouteRenderModule_##name

JNIEXPORT jlong RRM(nativeCreateRouteRenderModule)(JNIEnv *env, jobject self) {
	LOCK();
	jlong handle = newModule(M_ROUTE);
	UNLOCK();
	return handle;
}

JNIEXPORT void RRM(nativeSetRouteFlagPoints)(JNIEnv *env, jobject self, jlong handle, jint x1, jint y1, jint x2, jint y2) {
	LOCK();
	Module *m = get(handle, K_MODULE);
	if (m) {
		m->flagPoints[0] = x1;
		m->flagPoints[1] = y1;
		m->flagPoints[2] = x2;
		m->flagPoints[3] = y2;
		moduleChanged(env, m);
	}
	UNLOCK();
}

JNIEXPORT void RRM(nativeSetActiveChangePoint)(JNIEnv *env, jobject self, jlong handle, jint index) {
	LOCK();
	Module *m = get(handle, K_MODULE);
	if (m) {
		m->activeChangePoint = index;
		moduleChanged(env, m);
	}
	UNLOCK();
}

JNIEXPORT void RRM(nativeSetRoute)(JNIEnv *env, jobject self, jlong handle, jlong route) {
	LOCK();
	Module *m = get(handle, K_MODULE);
	if (m) {
		m->route = route;
		moduleChanged(env, m);
	}
	UNLOCK();
}

/* The route's own switch, apart from the module's enabled flag. */
JNIEXPORT void RRM(nativeSetEnabled)(JNIEnv *env, jobject self, jlong handle, jboolean enabled) {
	LOCK();
	Module *m = get(handle, K_MODULE);
	if (m) {
		m->routeEnabled = enabled;
		moduleChanged(env, m);
	}
	UNLOCK();
}

JNIEXPORT void RRM(nativeClearRoute)(JNIEnv *env, jobject self, jlong handle) {
	LOCK();
	Module *m = get(handle, K_MODULE);
	if (m) {
		m->route = 0;
		moduleChanged(env, m);
	}
	UNLOCK();
}

JNIEXPORT void RRM(nativeHighlightSection)(JNIEnv *env, jobject self, jlong handle, jint section) {
	LOCK();
	Module *m = get(handle, K_MODULE);
	if (m) {
		m->highlightedSection = section;
		moduleChanged(env, m);
	}
	UNLOCK();
}

/* ------------------------------------------------------------------ JNI: Route */

#define RT(name) JNICALL Java_cz_obrirel_libmapy_route_Route_##name

JNIEXPORT jlong RT(nativeCreteRoute)(JNIEnv *env, jobject self) {
	jlong handle;
	LOCK();
	create(K_ROUTE, sizeof(Route), &handle);
	UNLOCK();
	return handle;
}

static void addRoutePoint(jlong handle, int x, int y, int changePoint, int section, int kind) {
	Route *r = get(handle, K_ROUTE);
	if (r) {
		r->points = realloc(r->points, (r->count + 1) * sizeof(RoutePoint));
		r->points[r->count++] = (RoutePoint) { x, y, changePoint, section, kind };
	}
}

JNIEXPORT void RT(nativeAddPassPoint)(JNIEnv *env, jobject self, jlong handle, jint x, jint y) {
	LOCK();
	addRoutePoint(handle, x, y, 0, -1, 0);
	UNLOCK();
}

JNIEXPORT void RT(nativeAddChangePoint)(JNIEnv *env, jobject self, jlong handle, jint x, jint y, jint index) {
	LOCK();
	addRoutePoint(handle, x, y, 1, index, 1);
	UNLOCK();
}

JNIEXPORT void RT(nativeAddRoutePoint)(JNIEnv *env, jobject self, jlong handle, jint x, jint y, jboolean changePoint, jint section) {
	LOCK();
	addRoutePoint(handle, x, y, changePoint, section, 2);
	UNLOCK();
}

/* ------------------------------------------------------------------ JNI: external objects */

#define EXT(name) JNICALL Java_cz_obrirel_libmapy_render_externalobject_ExternalObjectRenderModule_##name

JNIEXPORT void EXT(nativeAddImageObject)(JNIEnv *env, jobject self, jlong handle, jint id, jstring title, jstring subtitle, jstring subtitle2, jint minZoom, jint maxZoom, jfloat x, jfloat y, jfloat w, jfloat h, jstring path) {
	LOCK();
	Render *render = get(handle, K_RENDER);
	if (render) {
		render->objects = realloc(render->objects, (render->objectCount + 1) * sizeof(ExternalObject));
		ExternalObject *o = &render->objects[render->objectCount++];
		o->id = id;
		o->title = fromJava(env, title);
		o->subtitle = fromJava(env, subtitle);
		o->subtitle2 = fromJava(env, subtitle2);
		o->path = fromJava(env, path);
		o->minZoom = minZoom;
		o->maxZoom = maxZoom;
		o->x = x;
		o->y = y;
		o->w = w;
		o->h = h;
		render->dirty = 1;
	}
	UNLOCK();
}

JNIEXPORT void EXT(nativeMoveObjectTo)(JNIEnv *env, jobject self, jlong handle, jint id, jfloat x, jfloat y) {
	LOCK();
	Render *render = get(handle, K_RENDER);
	for (int i = 0; render && i < render->objectCount; i++) {
		if (render->objects[i].id == id) {
			render->objects[i].x = x;
			render->objects[i].y = y;
			render->dirty = 1;
		}
	}
	UNLOCK();
}

JNIEXPORT void EXT(nativeRemoveObject)(JNIEnv *env, jobject self, jlong handle, jint id) {
	LOCK();
	Render *render = get(handle, K_RENDER);
	for (int i = 0; render && i < render->objectCount; i++) {
		ExternalObject *o = &render->objects[i];
		if (o->id == id) {
			free(o->title);
			free(o->subtitle);
			free(o->subtitle2);
			free(o->path);
			memmove(o, o + 1, (render->objectCount - i - 1) * sizeof(ExternalObject));
			render->objectCount--;
			render->dirty = 1;
			break;
		}
	}
	UNLOCK();
}

/* ------------------------------------------------------------------ JNI: clickable items */

#define ITEM(name) JNICALL Java_cz_obrirel_libmapy_render_AbstractClickableItem_##name

JNIEXPORT jstring ITEM(nativeTitle)(JNIEnv *env, jobject self, jlong handle) {
	LOCK();
	Item *item = get(handle, K_ITEM);
	jstring s = item ? toJava(env, item->title) : NULL;
	UNLOCK();
	return s;
}

JNIEXPORT jstring ITEM(nativeSubtitle)(JNIEnv *env, jobject self, jlong handle) {
	LOCK();
	Item *item = get(handle, K_ITEM);
	jstring s = item ? toJava(env, item->subtitle) : NULL;
	UNLOCK();
	return s;
}

JNIEXPORT jstring ITEM(nativeSubtitle2)(JNIEnv *env, jobject self, jlong handle) {
	LOCK();
	Item *item = get(handle, K_ITEM);
	jstring s = item ? toJava(env, item->subtitle2) : NULL;
	UNLOCK();
	return s;
}

/* A handle that is no item reads as type 1, which the Java side resolves to no item. */
JNIEXPORT jint ITEM(nativeClickableItemType)(JNIEnv *env, jobject self, jlong handle) {
	LOCK();
	Item *item = get(handle, K_ITEM);
	jint type = item ? item->type : 1;
	UNLOCK();
	return type;
}

JNIEXPORT jint ITEM(nativeClickableItemId)(JNIEnv *env, jobject self, jlong handle) {
	LOCK();
	Item *item = get(handle, K_ITEM);
	jint id = item ? item->id : 0;
	UNLOCK();
	return id;
}

JNIEXPORT jfloat ITEM(nativePositionX)(JNIEnv *env, jobject self, jlong handle) {
	LOCK();
	Item *item = get(handle, K_ITEM);
	jfloat x = item ? item->x : 0;
	UNLOCK();
	return x;
}

JNIEXPORT jfloat ITEM(nativePositionY)(JNIEnv *env, jobject self, jlong handle) {
	LOCK();
	Item *item = get(handle, K_ITEM);
	jfloat y = item ? item->y : 0;
	UNLOCK();
	return y;
}

JNIEXPORT jlong ITEM(nativeCopy)(JNIEnv *env, jobject self, jlong handle) {
	LOCK();
	jlong copy = copyItem(handle);
	UNLOCK();
	return copy;
}

JNIEXPORT void ITEM(nativeDestroy)(JNIEnv *env, jobject self, jlong handle) {
	LOCK();
	freeItem(handle);
	UNLOCK();
}

JNIEXPORT jstring JNICALL Java_cz_obrirel_libmapy_render_PoiClickableItem_nativeGetPhoneNumber(JNIEnv *env, jobject self, jlong handle) {
	LOCK();
	Item *item = get(handle, K_ITEM);
	jstring s = item ? toJava(env, item->phone) : NULL;
	UNLOCK();
	return s;
}

/* Items are never grouped here: a click gives the topmost item only. */
JNIEXPORT jint JNICALL Java_cz_obrirel_libmapy_render_GroupClickableItem_nativeGetGroupSize(JNIEnv *env, jobject self, jlong handle) {
	return 0;
}

JNIEXPORT jlong JNICALL Java_cz_obrirel_libmapy_render_GroupClickableItem_nativeGetItemNativeHandle(JNIEnv *env, jobject self, jlong handle, jint i) {
	return 0;
}

/* A new copy on every call, owned by the wrapper that receives it. */
JNIEXPORT jlong JNICALL Java_cz_obrirel_libmapy_render_SimplePopupClickableItem_nativeGetPopupNativeContext(JNIEnv *env, jobject self, jlong handle) {
	LOCK();
	Item *item = get(handle, K_ITEM);
	jlong context = item ? copyItem(item->popupContext) : 0;
	UNLOCK();
	return context;
}
