/*
 * Native half of PclUtilities: decodes the answer that a terminal sends to the discovery port.
 *
 * The answer is a TLV buffer, a sequence of elements, each one
 *     tag     1 byte
 *     length  1 byte, the count of value bytes that follow
 *     value   length bytes
 * with the tags
 *     0x01  the terminal's name, in UTF-8, without terminator
 *     0x02  the terminal's MAC address, 6 bytes
 * Elements of other tags are skipped. An answer is valid when every element lies whole inside
 * the buffer and it holds a name and a 6-byte MAC.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>

#define TAG_NAME 0x01
#define TAG_MAC 0x02
#define MAC_LENGTH 6

JNIEXPORT jboolean JNICALL
Java_com_alnolix_pclutilities_PclUtilities_decodeBroadcastNetworkResponseC(JNIEnv *env, jobject thiz,
        jbyteArray source, jint sourceLength, jbyteArray name, jint nameLength, jbyteArray mac, jint macLength)
{
    jbyte *buffer;
    jint position = 0;
    jboolean hasName = JNI_FALSE;
    jboolean hasMac = JNI_FALSE;
    jboolean valid = JNI_TRUE;

    (void) thiz;
    if (sourceLength < 0 || sourceLength > (*env)->GetArrayLength(env, source)
            || nameLength < 0 || nameLength > (*env)->GetArrayLength(env, name)
            || macLength < MAC_LENGTH || macLength > (*env)->GetArrayLength(env, mac)) {
        return JNI_FALSE;
    }
    buffer = malloc(sourceLength > 0 ? sourceLength : 1);
    if (buffer == NULL) {
        return JNI_FALSE;
    }
    (*env)->GetByteArrayRegion(env, source, 0, sourceLength, buffer);

    while (valid && position < sourceLength) {
        int tag;
        int length;
        if (sourceLength - position < 2) {
            valid = JNI_FALSE;
            break;
        }
        tag = (unsigned char) buffer[position];
        length = (unsigned char) buffer[position + 1];
        position += 2;
        if (sourceLength - position < length) {
            valid = JNI_FALSE;
            break;
        }
        if (tag == TAG_NAME) {
            (*env)->SetByteArrayRegion(env, name, 0, length < nameLength ? length : nameLength, buffer + position);
            hasName = JNI_TRUE;
        } else if (tag == TAG_MAC) {
            if (length != MAC_LENGTH) {
                valid = JNI_FALSE;
                break;
            }
            (*env)->SetByteArrayRegion(env, mac, 0, MAC_LENGTH, buffer + position);
            hasMac = JNI_TRUE;
        }
        position += length;
    }
    free(buffer);
    return valid && hasName && hasMac;
}
