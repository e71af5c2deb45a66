#include <jni.h>
#include <windows.h>

/*
 * Body of reorderPlugins.getMWInstallPath(): the game's install path as its installer records it
 * in the Windows registry, or null when the key or the value is missing.
 */
JNIEXPORT jstring JNICALL Java_reorderPlugins_getMWInstallPath(JNIEnv *env, jobject obj) {
	HKEY key;
	char path[MAX_PATH + 1];
	DWORD type;
	DWORD size = MAX_PATH;
	LONG result;

	if (RegOpenKeyExA(HKEY_LOCAL_MACHINE, "SOFTWARE\\Bethesda Softworks\\Morrowind", 0,
			KEY_READ, &key) != ERROR_SUCCESS) {
		return NULL;
	}
	result = RegQueryValueExA(key, "Installed Path", NULL, &type, (LPBYTE) path, &size);
	RegCloseKey(key);
	if ((result != ERROR_SUCCESS) || (type != REG_SZ)) {
		return NULL;
	}
	// A registry string need not end in a null character.
	path[size] = '\0';
	return (*env)->NewStringUTF(env, path);
}
