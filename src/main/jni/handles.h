/* Handle table shared by the JNI libraries (here and in stubs/native): a Java int handle cannot hold a 64-bit pointer, so each library keeps its objects here and hands out slot + 1 (0 means failure). */
#include <pthread.h>
#include <stddef.h>

#define MAX_HANDLES 256

static void *handles[MAX_HANDLES];
static pthread_mutex_t handles_lock = PTHREAD_MUTEX_INITIALIZER;

static int handle_put(void *p)
{
    int h = 0;
    pthread_mutex_lock(&handles_lock);
    for (int i = 0; i < MAX_HANDLES; i++)
        if (!handles[i]) { handles[i] = p; h = i + 1; break; }
    pthread_mutex_unlock(&handles_lock);
    return h;
}

static void *handle_get(int h)
{
    void *p = NULL;
    pthread_mutex_lock(&handles_lock);
    if (h > 0 && h <= MAX_HANDLES) p = handles[h - 1];
    pthread_mutex_unlock(&handles_lock);
    return p;
}

/* Removes the object from the table and returns it, for the caller to free. */
static void *handle_take(int h)
{
    void *p = NULL;
    pthread_mutex_lock(&handles_lock);
    if (h > 0 && h <= MAX_HANDLES) { p = handles[h - 1]; handles[h - 1] = NULL; }
    pthread_mutex_unlock(&handles_lock);
    return p;
}
