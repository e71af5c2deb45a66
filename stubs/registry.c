/*
 * Stand-in for the Windows registry: does the registry calls of windows.h over a folder tree.
 * The folder named by the environment variable WINREG_ROOT holds each key as sub-folders
 * (HKEY_LOCAL_MACHINE/SOFTWARE/...) and each string value as a file named after the value, whose
 * content is the string. An unset root, a missing key or a missing value fails as the registry does.
 */
#include <stdio.h>
#include <stdlib.h>
#include <sys/stat.h>
#include <windows.h>

#define ERROR_NOT_ENOUGH_MEMORY 8L

struct HKEY__ {
	char path[4096]; // the key's folder
};

struct HKEY__ winreg_local_machine = { "HKEY_LOCAL_MACHINE" };

LONG RegOpenKeyExA(HKEY hKey, LPCSTR lpSubKey, DWORD ulOptions, REGSAM samDesired,
		PHKEY phkResult) {
	const char *root = getenv("WINREG_ROOT");
	struct stat info;
	HKEY key;
	char *c;

	if (root == NULL) {
		return ERROR_FILE_NOT_FOUND;
	}
	key = malloc(sizeof *key);
	if (key == NULL) {
		return ERROR_NOT_ENOUGH_MEMORY;
	}
	// Keys are opened below HKEY_LOCAL_MACHINE, the one predefined key here.
	snprintf(key->path, sizeof key->path, "%s/%s/%s", root, hKey->path, lpSubKey);
	for (c = key->path; *c != '\0'; c++) {
		if (*c == '\\') {
			*c = '/';
		}
	}
	if ((stat(key->path, &info) != 0) || !S_ISDIR(info.st_mode)) {
		free(key);
		return ERROR_FILE_NOT_FOUND;
	}
	*phkResult = key;
	return ERROR_SUCCESS;
}

LONG RegQueryValueExA(HKEY hKey, LPCSTR lpValueName, LPDWORD lpReserved, LPDWORD lpType,
		LPBYTE lpData, LPDWORD lpcbData) {
	char name[sizeof winreg_local_machine.path + MAX_PATH];
	FILE *file;
	long length;
	LONG result = ERROR_SUCCESS;

	snprintf(name, sizeof name, "%s/%s", hKey->path, lpValueName);
	file = fopen(name, "rb");
	if (file == NULL) {
		return ERROR_FILE_NOT_FOUND;
	}
	fseek(file, 0, SEEK_END);
	length = ftell(file);
	rewind(file);
	*lpType = REG_SZ;
	// The size counts the terminating null character, as the registry's does.
	if ((DWORD) length + 1 > *lpcbData) {
		result = ERROR_MORE_DATA;
	} else {
		lpData[fread(lpData, 1, length, file)] = '\0';
	}
	*lpcbData = length + 1;
	fclose(file);
	return result;
}

LONG RegCloseKey(HKEY hKey) {
	if (hKey != HKEY_LOCAL_MACHINE) {
		free(hKey);
	}
	return ERROR_SUCCESS;
}
