/*
 * Stand-in for the Windows registry (header): declares only the types, constants and registry
 * calls that src/main/c/getmwinstall.c uses. registry.c beside it does the calls over a folder tree.
 */
#ifndef WINDOWS_H
#define WINDOWS_H

typedef long LONG;
typedef unsigned int DWORD;
typedef DWORD *LPDWORD;
typedef DWORD REGSAM;
typedef unsigned char *LPBYTE;
typedef const char *LPCSTR;
typedef struct HKEY__ *HKEY;
typedef HKEY *PHKEY;

#define MAX_PATH 260
#define ERROR_SUCCESS 0L
#define ERROR_FILE_NOT_FOUND 2L
#define ERROR_MORE_DATA 234L
#define KEY_READ 0x20019
#define REG_SZ 1

extern struct HKEY__ winreg_local_machine;
#define HKEY_LOCAL_MACHINE (&winreg_local_machine)

LONG RegOpenKeyExA(HKEY hKey, LPCSTR lpSubKey, DWORD ulOptions, REGSAM samDesired,
		PHKEY phkResult);
LONG RegQueryValueExA(HKEY hKey, LPCSTR lpValueName, LPDWORD lpReserved, LPDWORD lpType,
		LPBYTE lpData, LPDWORD lpcbData);
LONG RegCloseKey(HKEY hKey);

#endif
