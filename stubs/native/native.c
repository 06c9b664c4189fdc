/* Stand-in for the renderer libnative (JNI). */
#include <jni.h>
