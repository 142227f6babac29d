/* Native part of brisato.hw.HardwareInterface: usbfs ioctls on an open USB device descriptor. */
#include <jni.h>
#include <sys/ioctl.h>
#include <linux/usbdevice_fs.h>

JNIEXPORT jint JNICALL Java_brisato_hw_HardwareInterface_ClearHalt(JNIEnv *env, jclass cls, jint fd, jint endpoint)
{
	unsigned int ep = (unsigned int) endpoint;
	return ioctl(fd, USBDEVFS_CLEAR_HALT, &ep);
}

JNIEXPORT jint JNICALL Java_brisato_hw_HardwareInterface_Reset(JNIEnv *env, jclass cls, jint fd)
{
	return ioctl(fd, USBDEVFS_RESET, 0);
}
