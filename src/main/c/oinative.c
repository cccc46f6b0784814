/*
 * oinative: the Linux bridge for intuitive.optit.Native. Environment, paths, directory listing,
 * command lines (double quotes group words), preferences and installation values kept in files
 * under <user.home>/.optit/, machine id, opening documents with xdg-open. Lookups of Windows-only
 * installations answer null. The licence functions always refuse: demo version, no CD key, no
 * date for any key, and initDemoVersion reports an expired demo.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <dirent.h>
#include <dlfcn.h>
#include <errno.h>
#include <fcntl.h>
#include <limits.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <sys/types.h>
#include <sys/wait.h>
#include <unistd.h>
#include "machineid.h"

/* ---- Strings: Java side in the platform charset, as the wrappers' byte[] natives ---- */

static jstring newString(JNIEnv *env, const char *s, size_t length)
{
    jclass stringClass;
    jmethodID init;
    jbyteArray bytes;

    if (s == NULL)
        return NULL;
    bytes = (*env)->NewByteArray(env, (jsize) length);
    if (bytes == NULL)
        return NULL;
    (*env)->SetByteArrayRegion(env, bytes, 0, (jsize) length, (const jbyte *) s);
    stringClass = (*env)->FindClass(env, "java/lang/String");
    init = (*env)->GetMethodID(env, stringClass, "<init>", "([B)V");
    return (jstring) (*env)->NewObject(env, stringClass, init, bytes);
}

static jstring cToJava(JNIEnv *env, const char *s)
{
    return s == NULL ? NULL : newString(env, s, strlen(s));
}

/* A NUL-terminated copy of a byte array (free it), or NULL. */
static char *bytesToC(JNIEnv *env, jbyteArray bytes)
{
    jsize length;
    char *result;

    if (bytes == NULL)
        return NULL;
    length = (*env)->GetArrayLength(env, bytes);
    result = malloc(length + 1);
    (*env)->GetByteArrayRegion(env, bytes, 0, length, (jbyte *) result);
    result[length] = 0;
    return result;
}

static char *javaToC(JNIEnv *env, jstring s)
{
    jmethodID getBytes;
    jbyteArray bytes;
    char *result;

    if (s == NULL)
        return NULL;
    getBytes = (*env)->GetMethodID(env, (*env)->FindClass(env, "java/lang/String"), "getBytes",
                                   "()[B");
    bytes = (jbyteArray) (*env)->CallObjectMethod(env, s, getBytes);
    result = bytesToC(env, bytes);
    (*env)->DeleteLocalRef(env, bytes);
    return result;
}

/* System.getProperty(name) as a C string (free it), or NULL. */
static char *property(JNIEnv *env, const char *name)
{
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jmethodID getProperty = (*env)->GetStaticMethodID(env, system, "getProperty",
                                                      "(Ljava/lang/String;)Ljava/lang/String;");
    jstring key = (*env)->NewStringUTF(env, name);
    jstring value = (jstring) (*env)->CallStaticObjectMethod(env, system, getProperty, key);

    return javaToC(env, value);
}

/* ---- Files under <user.home>/.optit ---- */

/* <user.home>/.optit/<name> (free it). user.home is read first, so a test can point it
 * elsewhere; HOME is the fallback. */
static char *settingsPath(JNIEnv *env, const char *name)
{
    char *home = property(env, "user.home"), *path;

    if (home == NULL || *home == 0 || strcmp(home, "?") == 0) {
        free(home);
        home = strdup(getenv("HOME") != NULL ? getenv("HOME") : "/tmp");
    }
    path = malloc(strlen(home) + strlen(name) + 9);
    sprintf(path, "%s/.optit/%s", home, name);
    free(home);
    return path;
}

/* The whole file (free it) and its length, or NULL when it cannot be read. */
static char *readFile(const char *path, size_t *length)
{
    FILE *file = fopen(path, "rb");
    char *data = NULL;
    size_t size = 0, capacity = 0, n;

    if (file == NULL)
        return NULL;
    do {
        if (size == capacity)
            data = realloc(data, capacity = capacity * 2 + 4096);
        n = fread(data + size, 1, capacity - size - 1, file);
        size += n;
    } while (n > 0);
    fclose(file);
    data[size] = 0;
    *length = size;
    return data;
}

/* Writes the file through a temporary one in the same directory, which it creates. */
static int writeFile(const char *path, const char *data, size_t length)
{
    char *directory = strdup(path), *temporary = malloc(strlen(path) + 5);
    FILE *file;
    int ok;

    *strrchr(directory, '/') = 0;
    mkdir(directory, 0700);
    sprintf(temporary, "%s.new", path);
    file = fopen(temporary, "wb");
    ok = file != NULL && fwrite(data, 1, length, file) == length;
    if (file != NULL && fclose(file) != 0)
        ok = 0;
    ok = ok && rename(temporary, path) == 0;
    if (!ok)
        unlink(temporary);
    free(directory);
    free(temporary);
    return ok;
}

/* ---- Processes ---- */

/* Splits a command line into words; double quotes group words and are dropped ("" is an empty
 * word). The words live in *buffer. Free both. */
static char **splitCommand(const char *line, char **buffer)
{
    size_t length = strlen(line);
    char *out = *buffer = malloc(2 * length + 2);
    char **argv = malloc((length + 2) * sizeof(char *));
    int argc = 0, quoted = 0, inWord = 0;

    for (; *line; line++) {
        if (*line == '"') {
            quoted = !quoted;
            if (!inWord) {
                argv[argc++] = out;
                inWord = 1;
            }
        } else if (!quoted && (*line == ' ' || *line == '\t' || *line == '\n' || *line == '\r')) {
            if (inWord)
                *out++ = 0;
            inWord = 0;
        } else {
            if (!inWord) {
                argv[argc++] = out;
                inWord = 1;
            }
            *out++ = *line;
        }
    }
    *out = 0;
    argv[argc] = NULL;
    return argv;
}

/* In a child: tells the parent why the program could not be started. */
static void reportError(int fd, int error)
{
    ssize_t n = write(fd, &error, sizeof error);

    (void) n;
}

/* Starts argv (searched in PATH) in directory cwd when given. Its standard error goes to errorFd
 * when >= 0. When detached, a short-lived middle child starts it so nothing is left to reap.
 * Returns the child's pid (0 when detached), or -1 when the program could not be started. */
static pid_t spawn(char **argv, const char *cwd, int errorFd, int detach)
{
    int status[2], error = 0;
    ssize_t n;
    pid_t pid;

    if (argv[0] == NULL || pipe2(status, O_CLOEXEC) != 0)
        return -1;
    pid = fork();
    if (pid == 0) {
        close(status[0]);
        if (detach) {
            pid_t inner = fork();

            if (inner < 0)
                reportError(status[1], errno);
            if (inner != 0)
                _exit(0);
        }
        if (errorFd >= 0)
            dup2(errorFd, 2);
        if (cwd != NULL && *cwd != 0 && chdir(cwd) != 0) {
            error = errno;
        } else {
            execvp(argv[0], argv);
            error = errno;
        }
        reportError(status[1], error);
        _exit(127);
    }
    close(status[1]);
    if (pid < 0) {
        close(status[0]);
        return -1;
    }
    if (detach)
        while (waitpid(pid, NULL, 0) < 0 && errno == EINTR)
            ;
    /* End of file: the exec succeeded. */
    while ((n = read(status[0], &error, sizeof error)) < 0 && errno == EINTR)
        ;
    close(status[0]);
    if (n > 0) {
        if (!detach)
            while (waitpid(pid, NULL, 0) < 0 && errno == EINTR)
                ;
        return -1;
    }
    return detach ? 0 : pid;
}

/* ---- Environment and paths ---- */

JNIEXPORT jstring JNICALL Java_intuitive_optit_Native_getenv(JNIEnv *env, jclass c, jstring name)
{
    char *key = javaToC(env, name);
    const char *value;

    if (key == NULL)
        return NULL;
    value = getenv(key);
    /* Windows always has TEMP, which Native.temporaryDirectory reads. */
    if (value == NULL && strcmp(key, "TEMP") == 0)
        value = getenv("TMPDIR") != NULL && *getenv("TMPDIR") ? getenv("TMPDIR") : "/tmp";
    free(key);
    return cToJava(env, value);
}

JNIEXPORT jstring JNICALL Java_intuitive_optit_Native_systemClasspath0(JNIEnv *env, jclass c)
{
    const char *value = getenv("CLASSPATH");

    return value != NULL && *value ? cToJava(env, value) : NULL;
}

/* OPTITDIR (system property, then environment), else the directory above this library's. */
JNIEXPORT jstring JNICALL Java_intuitive_optit_Native_installDirectory0(JNIEnv *env, jclass c)
{
    char *directory = property(env, "OPTITDIR"), resolved[PATH_MAX], *slash;
    Dl_info info;
    jstring result;

    if (directory != NULL && *directory) {
        result = cToJava(env, directory);
        free(directory);
        return result;
    }
    free(directory);
    if (getenv("OPTITDIR") != NULL && *getenv("OPTITDIR"))
        return cToJava(env, getenv("OPTITDIR"));
    if (dladdr((void *) Java_intuitive_optit_Native_installDirectory0, &info) == 0
        || info.dli_fname == NULL || realpath(info.dli_fname, resolved) == NULL)
        return NULL;
    if ((slash = strrchr(resolved, '/')) != NULL)
        *slash = 0;
    if ((slash = strrchr(resolved, '/')) == NULL)
        return NULL;
    *slash = 0;
    return cToJava(env, slash == resolved ? "/" : resolved);
}

JNIEXPORT jboolean JNICALL Java_intuitive_optit_Native_pathExists0(JNIEnv *env, jclass c,
                                                                   jbyteArray name)
{
    char *path = bytesToC(env, name);
    struct stat st;
    int ok = path != NULL && stat(path, &st) == 0;

    free(path);
    return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_intuitive_optit_Native_pathIsDirectory0(JNIEnv *env, jclass c,
                                                                        jbyteArray name)
{
    char *path = bytesToC(env, name);
    struct stat st;
    int ok = path != NULL && stat(path, &st) == 0 && S_ISDIR(st.st_mode);

    free(path);
    return ok ? JNI_TRUE : JNI_FALSE;
}

/* One byte[] per entry, without "." and "..". Empty (never null: the wrapper reads its length)
 * when the directory cannot be read. */
JNIEXPORT jobjectArray JNICALL Java_intuitive_optit_Native_listDirectory0(JNIEnv *env, jclass c,
                                                                          jbyteArray name)
{
    char *path = bytesToC(env, name), **names = NULL;
    DIR *dir = path != NULL ? opendir(path) : NULL;
    struct dirent *entry;
    int count = 0, capacity = 0, i;
    jobjectArray result;

    while (dir != NULL && (entry = readdir(dir)) != NULL) {
        if (strcmp(entry->d_name, ".") == 0 || strcmp(entry->d_name, "..") == 0)
            continue;
        if (count == capacity)
            names = realloc(names, (capacity = capacity * 2 + 32) * sizeof(char *));
        names[count++] = strdup(entry->d_name);
    }
    if (dir != NULL)
        closedir(dir);
    free(path);
    result = (*env)->NewObjectArray(env, count, (*env)->FindClass(env, "java/lang/Object"), NULL);
    for (i = 0; i < count; i++) {
        jsize length = (jsize) strlen(names[i]);
        jbyteArray bytes = (*env)->NewByteArray(env, length);

        (*env)->SetByteArrayRegion(env, bytes, 0, length, (const jbyte *) names[i]);
        (*env)->SetObjectArrayElement(env, result, i, bytes);
        (*env)->DeleteLocalRef(env, bytes);
        free(names[i]);
    }
    free(names);
    return result;
}

/* machineid.h; the agent's Main.machineID answers the same. */
JNIEXPORT jstring JNICALL Java_intuitive_optit_Native_machineID(JNIEnv *env, jclass c)
{
    char id[256];

    return cToJava(env, machine_id(id, sizeof id));
}

/* ---- Commands and documents ---- */

/* Starts the command line in workingDirectory and does not wait; the console mode means nothing
 * here. True when the program was started. */
JNIEXPORT jboolean JNICALL Java_intuitive_optit_Native_executeProcess0(JNIEnv *env, jclass c,
        jstring executable, jint consoleMode, jstring workingDirectory)
{
    char *line = javaToC(env, executable), *cwd = javaToC(env, workingDirectory), *buffer;
    char **argv;
    pid_t pid;

    if (line == NULL) {
        free(cwd);
        return JNI_FALSE;
    }
    argv = splitCommand(line, &buffer);
    pid = spawn(argv, cwd, -1, 1);
    free(argv);
    free(buffer);
    free(line);
    free(cwd);
    return pid >= 0 ? JNI_TRUE : JNI_FALSE;
}

/* Runs the command line to its end and answers what it wrote on standard error ("" when
 * nothing), or null when it could not be started. */
JNIEXPORT jstring JNICALL Java_intuitive_optit_Native_executeProcessAndReturnErrorOutput0(
        JNIEnv *env, jclass c, jstring executable)
{
    char *line = javaToC(env, executable), *buffer, *output = NULL, **argv;
    size_t size = 0, capacity = 0;
    ssize_t n;
    int errors[2];
    pid_t pid;
    jstring result;

    if (line == NULL)
        return NULL;
    if (pipe2(errors, O_CLOEXEC) != 0) {
        free(line);
        return NULL;
    }
    argv = splitCommand(line, &buffer);
    pid = spawn(argv, NULL, errors[1], 0);
    close(errors[1]);
    free(argv);
    free(buffer);
    free(line);
    if (pid < 0) {
        close(errors[0]);
        return NULL;
    }
    for (;;) {
        if (size == capacity)
            output = realloc(output, capacity = capacity * 2 + 4096);
        n = read(errors[0], output + size, capacity - size);
        if (n < 0 && errno == EINTR)
            continue;
        if (n <= 0)
            break;
        size += n;
    }
    close(errors[0]);
    while (waitpid(pid, NULL, 0) < 0 && errno == EINTR)
        ;
    result = newString(env, output, size);
    free(output);
    return result;
}

/* Starts xdg-open on the document in the background; false when it cannot be started. */
JNIEXPORT jboolean JNICALL Java_intuitive_optit_Native_openDocument0(JNIEnv *env, jclass c,
                                                                     jstring documentFilename)
{
    char *document = javaToC(env, documentFilename);
    char *argv[] = { "xdg-open", document, NULL };
    pid_t pid;

    if (document == NULL)
        return JNI_FALSE;
    pid = spawn(argv, NULL, -1, 1);
    free(document);
    return pid >= 0 ? JNI_TRUE : JNI_FALSE;
}

/* ---- Preferences and installation values ---- */

JNIEXPORT jbyteArray JNICALL Java_intuitive_optit_Native_readPreferences0(JNIEnv *env, jclass c)
{
    char *path = settingsPath(env, "preferences"), *data;
    size_t length;
    jbyteArray result = NULL;

    data = readFile(path, &length);
    free(path);
    if (data == NULL)
        return NULL;
    result = (*env)->NewByteArray(env, (jsize) length);
    if (result != NULL)
        (*env)->SetByteArrayRegion(env, result, 0, (jsize) length, (const jbyte *) data);
    free(data);
    return result;
}

JNIEXPORT jboolean JNICALL Java_intuitive_optit_Native_writePreferences0(JNIEnv *env, jclass c,
                                                                         jbyteArray buffer)
{
    char *path, *data;
    int ok;

    if (buffer == NULL)
        return JNI_FALSE;
    path = settingsPath(env, "preferences");
    data = bytesToC(env, buffer);
    ok = writeFile(path, data, (*env)->GetArrayLength(env, buffer));
    free(data);
    free(path);
    return ok ? JNI_TRUE : JNI_FALSE;
}

/* The file "installation" beside the preferences holds key=value lines; a value's backslashes
 * and line ends are written as \\ and \n. */
JNIEXPORT jstring JNICALL Java_intuitive_optit_Native_getInstallationValue0(JNIEnv *env, jclass c,
                                                                            jstring key)
{
    char *name = javaToC(env, key), *path, *data, *line, *next, *out, *in;
    size_t length, nameLength;
    jstring result = NULL;

    if (name == NULL)
        return NULL;
    path = settingsPath(env, "installation");
    data = readFile(path, &length);
    free(path);
    nameLength = strlen(name);
    for (line = data; line != NULL && *line; line = next) {
        next = strchr(line, '\n');
        if (next != NULL)
            *next++ = 0;
        if (strncmp(line, name, nameLength) != 0 || line[nameLength] != '=')
            continue;
        for (in = out = line + nameLength + 1; *in; in++) {
            if (*in == '\\' && in[1] != 0)
                *out++ = *++in == 'n' ? '\n' : *in;
            else
                *out++ = *in;
        }
        *out = 0;
        result = cToJava(env, line + nameLength + 1);
        break;
    }
    free(data);
    free(name);
    return result;
}

/* Stores (or, for a null value, removes) one value. "DemoLicenseNumber" is stored like any other
 * value: no key ever yields a date (getDay, getMonth, getYear refuse), so it cannot pass. */
JNIEXPORT jboolean JNICALL Java_intuitive_optit_Native_setInstallationValue0(JNIEnv *env, jclass c,
        jstring key, jstring value)
{
    char *name = javaToC(env, key), *text = javaToC(env, value), *path, *data, *line, *next;
    char *out, *in;
    size_t length = 0, nameLength;
    int ok;

    if (name == NULL || *name == 0 || strchr(name, '=') != NULL || strchr(name, '\n') != NULL) {
        free(name);
        free(text);
        return JNI_FALSE;
    }
    path = settingsPath(env, "installation");
    data = readFile(path, &length);
    nameLength = strlen(name);
    out = malloc(length + nameLength + 2 * (text != NULL ? strlen(text) : 0) + 8);
    length = 0;
    for (line = data; line != NULL && *line; line = next) {
        next = strchr(line, '\n');
        if (next != NULL)
            *next++ = 0;
        if (strncmp(line, name, nameLength) == 0 && line[nameLength] == '=')
            continue;
        length += sprintf(out + length, "%s\n", line);
    }
    if (text != NULL) {
        length += sprintf(out + length, "%s=", name);
        for (in = text; *in; in++) {
            if (*in == '\\' || *in == '\n')
                out[length++] = '\\';
            out[length++] = *in == '\n' ? 'n' : *in;
        }
        out[length++] = '\n';
    }
    ok = writeFile(path, out, length);
    free(out);
    free(data);
    free(path);
    free(name);
    free(text);
    return ok ? JNI_TRUE : JNI_FALSE;
}

/* ---- Licence: always refuses ---- */

/* 0: the demo has expired (-1 would mean "needs Administrator privileges"). */
JNIEXPORT jint JNICALL Java_intuitive_optit_Native_initDemoVersion(JNIEnv *env, jclass c)
{
    return 0;
}

JNIEXPORT jint JNICALL Java_intuitive_optit_Native_getDay(JNIEnv *env, jclass c, jstring key)
{
    return -1;
}

JNIEXPORT jint JNICALL Java_intuitive_optit_Native_getMonth(JNIEnv *env, jclass c, jstring key)
{
    return -1;
}

JNIEXPORT jint JNICALL Java_intuitive_optit_Native_getYear(JNIEnv *env, jclass c, jstring key)
{
    return -1;
}

JNIEXPORT jboolean JNICALL Java_intuitive_optit_Native_isDemoVersion0(JNIEnv *env, jclass c)
{
    return JNI_TRUE;
}

/* The CD demo: the expiry check goes through initDemoVersion and getCDKey0, both refusing, as in
 * a run without this library. */
JNIEXPORT jboolean JNICALL Java_intuitive_optit_Native_isDemoCDVersion0(JNIEnv *env, jclass c)
{
    return JNI_TRUE;
}

/* Professional: the Attach panel, Instances page, hot spots and audit API stay reachable. */
JNIEXPORT jboolean JNICALL Java_intuitive_optit_Native_isStandardVersion0(JNIEnv *env, jclass c)
{
    return JNI_FALSE;
}

JNIEXPORT jstring JNICALL Java_intuitive_optit_Native_getCDKey0(JNIEnv *env, jclass c)
{
    return NULL;
}

/* Stores nothing. */
JNIEXPORT void JNICALL Java_intuitive_optit_Native_setDemoKey0(JNIEnv *env, jclass c,
                                                               jstring demoKey)
{
}

/* ---- Windows-only installations: none here ---- */

#define NO_INSTALLATION(name) \
    JNIEXPORT jstring JNICALL Java_intuitive_optit_Native_##name(JNIEnv *env, jclass c) \
    { \
        return NULL; \
    }

NO_INSTALLATION(getVCafeDirectory0)
NO_INSTALLATION(getVAgeDirectory)
NO_INSTALLATION(getJDeveloperDirectory)
NO_INSTALLATION(getWebLogicDirectory0)
NO_INSTALLATION(getJRunDirectory)
NO_INSTALLATION(getDynamoDirectory)
NO_INSTALLATION(getWindowsSystemDirectory)
NO_INSTALLATION(getJavaWebServerDirectory)
NO_INSTALLATION(getJBuilderDirectory0)
NO_INSTALLATION(getJBuilder35Directory0)
NO_INSTALLATION(getServletExecApacheDirectory)
NO_INSTALLATION(getNESDirectory)
