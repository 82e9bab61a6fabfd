/*
 * Stand-in for the product's native library "xtest" (JNI), which is not in the tree and cannot be had.
 * It answers the calls the Java code makes on this machine from what the system says: the machine id (a hash of
 * /etc/machine-id, 0 with an error message when that is missing), the user and process ids, and the process
 * environment. It decodes no licence data: the features decoder, the shared memory and the Windows registry calls
 * are not here, so a call to them fails as a missing native method and the Java code reports it as its own error.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

extern char **environ;

static char lastError[256] = "";

JNIEXPORT jint JNICALL Java_com_ellelia_xtest_common_nativecode_NativeMachineId_machineId(JNIEnv *env, jclass cls) {
  FILE *f = fopen("/etc/machine-id", "r");
  if (f == NULL) {
    snprintf(lastError, sizeof lastError, "cannot read /etc/machine-id");
    return 0;
  }
  unsigned int hash = 2166136261u;
  int c;
  while ((c = fgetc(f)) != EOF && c != '\n') {
    hash = (hash ^ (unsigned char) c) * 16777619u;
  }
  fclose(f);
  lastError[0] = '\0';
  return (jint) (hash & 0x7fffffff);
}

JNIEXPORT jstring JNICALL Java_com_ellelia_xtest_common_nativecode_NativeMachineId_errorMessage(JNIEnv *env, jclass cls) {
  return lastError[0] ? (*env)->NewStringUTF(env, lastError) : NULL;
}

JNIEXPORT jint JNICALL Java_com_ellelia_xtest_common_nativecode_NativeUserId_userId(JNIEnv *env, jclass cls) {
  return (jint) getuid();
}

JNIEXPORT jint JNICALL Java_com_ellelia_xtest_common_nativecode_NativeProcessId_processId(JNIEnv *env, jclass cls) {
  return (jint) getpid();
}

static char *toCString(JNIEnv *env, jbyteArray bytes) {
  jsize n = (*env)->GetArrayLength(env, bytes);
  char *s = malloc(n + 1);
  (*env)->GetByteArrayRegion(env, bytes, 0, n, (jbyte *) s);
  s[n] = '\0';
  return s;
}

static jbyteArray toBytes(JNIEnv *env, const char *s) {
  jsize n = (jsize) strlen(s);
  jbyteArray bytes = (*env)->NewByteArray(env, n);
  (*env)->SetByteArrayRegion(env, bytes, 0, n, (const jbyte *) s);
  return bytes;
}

JNIEXPORT jbyteArray JNICALL Java_com_ellelia_xtest_common_nativecode_NativeEnvironment_getenv(JNIEnv *env, jclass cls, jbyteArray name) {
  char *sName = toCString(env, name);
  const char *value = getenv(sName);
  free(sName);
  return value == NULL ? NULL : toBytes(env, value);
}

JNIEXPORT void JNICALL Java_com_ellelia_xtest_common_nativecode_NativeEnvironment_setenv(JNIEnv *env, jclass cls, jbyteArray name, jbyteArray value) {
  char *sName = toCString(env, name);
  if (value == NULL) {
    unsetenv(sName);
  } else {
    char *sValue = toCString(env, value);
    setenv(sName, sValue, 1);
    free(sValue);
  }
  free(sName);
}

JNIEXPORT jobjectArray JNICALL Java_com_ellelia_xtest_common_nativecode_NativeEnvironment_environment(JNIEnv *env, jclass cls) {
  int n = 0;
  while (environ[n] != NULL) {
    n++;
  }
  jclass byteArrayClass = (*env)->FindClass(env, "[B");
  jobjectArray result = (*env)->NewObjectArray(env, n, byteArrayClass, NULL);
  for (int i = 0; i < n; i++) {
    (*env)->SetObjectArrayElement(env, result, i, toBytes(env, environ[i]));
  }
  return result;
}
