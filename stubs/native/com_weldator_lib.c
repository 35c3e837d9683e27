/* Stand-in for the weldator native library com_weldator_lib: getTempPwd gives a 6-digit temporary password for the hour of a timestamp. */
#include <jni.h>

JNIEXPORT jint JNICALL Java_com_weldator_lockcore_ble_BleService_getTempPwd(JNIEnv *env, jobject service, jint timestamp)
{
    return (jint) ((unsigned) (timestamp / 3600) * 2654435761u % 1000000u);
}
