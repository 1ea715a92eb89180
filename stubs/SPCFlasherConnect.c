/*
 * STAND-IN for ST's native library SPCFlasherConnect (a Windows DLL, the maker's, not to be had here)
 * and for the device it talks to: an SPC5 microcontroller in serial boot mode, with its flash.
 * Built by the Maven build (bundle/pom.xml) with gcc into libSPCFlasherConnect.so, which
 * SPCFlasherConnectDll.INSTANCE loads through JNA. It holds only the calls the handlers make:
 * the target calls work on a simulated flash (erased, 0xFF, when the program starts), the image calls
 * read and write real Intel HEX and Motorola S-record files. Return codes: see ErrorsDescription.java.
 */
#include <ctype.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>

enum { OK, NOT_CONNECTED, INVALID_CHANNEL, INVALID_SPEED, WRONG_NPARAMS, OUT_OF_FLASH,
	FILE_OPEN, FILE_FORMAT, CHECKSUM, FILE_WRITE, NO_MEMORY };

typedef void (*ProgressCallback)(int total, int current);
typedef void (*EventCallback)(int event, int value);

/* layout of com.st.flashtool.drivers.ConnectionInfo */
typedef struct {
	int cbSize;
	unsigned int uiChannel;
	const char *strInterface, *strDevice, *strExtFreq, *strPWD, *strFlashSize, *strHexFileName, *strSpeed;
	int nAutoBaudrate, nTxFast, nAlternateTx, nKLine, nASCCAN;
	unsigned int RAMStartAddress, RAMSize;
	void *hProgramThread, *hProgramThreadRunning;
	ProgressCallback progressCallback;
	EventCallback eventCallback;
	int NInterfaces, bConnected, BAFOptionBit;
	unsigned int FlashStartAddress, FlashEndAddress, StartAddress, EndAddress;
} CONNECTION_INFO;

/* The simulated target decodes 28 address bits, so a mirror 0x10000000 above the flash reads the same
 * cells. Cells are stored inverted: memory never written reads as erased (0xFF). */
#define ADDRESS_MASK 0x0FFFFFFFu
static unsigned char *cells;
static int connected;
static int *readBuffer;
static FILE *hexOut;
static int hexOutSRecord;
static unsigned int hexOutUpper;

static unsigned char cell(unsigned int address) {
	return cells[address & ADDRESS_MASK] ^ 0xFF;
}

static void progress(CONNECTION_INFO *ci, unsigned int done, unsigned int total) {
	if (ci->progressCallback && (done == total || done % 0x1000 == 0))
		ci->progressCallback(100, (int) (100.0 * done / total));
}

/* a target call on ci->StartAddress..ci->EndAddress: connected, and the range inside ci's flash */
static int checkTarget(CONNECTION_INFO *ci) {
	if (!connected)
		return NOT_CONNECTED;
	if (!cells && !(cells = calloc(ADDRESS_MASK + 1, 1)))
		return NO_MEMORY;
	if (ci->StartAddress > ci->EndAddress || ci->StartAddress < ci->FlashStartAddress
			|| ci->EndAddress > ci->FlashEndAddress)
		return OUT_OF_FLASH;
	return OK;
}

int LoadPlugin(CONNECTION_INFO *ci, int nParams, int paramAddress, const unsigned char *paramValues) {
	if (ci->uiChannel < 1 || ci->uiChannel > (unsigned int) ci->NInterfaces)
		return INVALID_CHANNEL;
	if (!ci->strSpeed || !strcmp(ci->strSpeed, "0"))
		return INVALID_SPEED;
	if (nParams < 0 || nParams > 5)
		return WRONG_NPARAMS;
	for (int i = 0; i <= 100; i += 10)
		if (ci->progressCallback)
			ci->progressCallback(100, i);
	connected = 1;
	ci->bConnected = 1;
	return OK;
}

int Disconnect(CONNECTION_INFO *ci) {
	if (!connected)
		return NOT_CONNECTED;
	connected = 0;
	ci->bConnected = 0;
	if (ci->eventCallback)
		ci->eventCallback(0, 0);
	return OK;
}

int Erase(CONNECTION_INFO *ci) {
	int rc = checkTarget(ci);
	if (rc)
		return rc;
	unsigned int total = ci->EndAddress - ci->StartAddress + 1;
	for (unsigned int i = 0; i < total; i++) {
		cells[(ci->StartAddress + i) & ADDRESS_MASK] = 0;
		progress(ci, i + 1, total);
	}
	return OK;
}

int BlankCheck(int *blankCheckFlag, unsigned int *firstAddress, CONNECTION_INFO *ci) {
	int rc = checkTarget(ci);
	if (rc)
		return rc;
	unsigned int total = ci->EndAddress - ci->StartAddress + 1;
	*blankCheckFlag = 0;
	for (unsigned int i = 0; i < total; i++) {
		progress(ci, i + 1, total);
		if (cell(ci->StartAddress + i) != 0xFF) {
			*blankCheckFlag = 1;
			*firstAddress = ci->StartAddress + i;
			break;
		}
	}
	return OK;
}

/* the buffer stays valid until the next ReadMemory */
int ReadMemory(CONNECTION_INFO *ci, int **image) {
	int rc = checkTarget(ci);
	if (rc)
		return rc;
	unsigned int total = ci->EndAddress - ci->StartAddress + 1;
	int *buffer = realloc(readBuffer, (size_t) total * sizeof(int));
	if (!buffer)
		return NO_MEMORY;
	readBuffer = buffer;
	for (unsigned int i = 0; i < total; i++) {
		buffer[i] = cell(ci->StartAddress + i);
		progress(ci, i + 1, total);
	}
	*image = buffer;
	return OK;
}

/* as on flash, programming can only clear bits: a cell keeps old & new */
int ProgramBinary(CONNECTION_INFO *ci, const int *data) {
	int rc = checkTarget(ci);
	if (rc)
		return rc;
	unsigned int total = ci->EndAddress - ci->StartAddress + 1;
	for (unsigned int i = 0; i < total; i++) {
		cells[(ci->StartAddress + i) & ADDRESS_MASK] |= ~data[i] & 0xFF;
		progress(ci, i + 1, total);
	}
	return OK;
}

/* ---- image files ---- */

typedef void (*DataSink)(void *context, unsigned int address, unsigned char value);

static int hexByte(const char *s, unsigned int *value) {
	if (!isxdigit((unsigned char) s[0]) || !isxdigit((unsigned char) s[1]))
		return 0;
	char pair[3] = { s[0], s[1], 0 };
	*value = (unsigned int) strtoul(pair, NULL, 16);
	return 1;
}

/* decodes the record bytes after the first 'skip' characters into bytes[]; returns their count or -1 */
static int recordBytes(const char *line, int skip, unsigned char *bytes) {
	int n = 0;
	unsigned int value;
	for (const char *p = line + skip; *p && *p != '\r' && *p != '\n'; p += 2) {
		if (n == 300 || !hexByte(p, &value))
			return -1;
		bytes[n++] = (unsigned char) value;
	}
	return n;
}

/* Intel HEX (':' records) or Motorola S-records ('S' records), told apart by the first record */
static int parseImageFile(const char *fileName, DataSink sink, void *context) {
	FILE *f = fopen(fileName, "r");
	if (!f)
		return FILE_OPEN;
	char line[700];
	unsigned char b[300];
	unsigned int base = 0;
	int kind = 0, rc = OK, ended = 0;
	while (rc == OK && !ended && fgets(line, sizeof line, f)) {
		if (line[0] == '\r' || line[0] == '\n')
			continue;
		if (!kind)
			kind = line[0];
		if (line[0] != kind || (kind != ':' && kind != 'S')) {
			rc = FILE_FORMAT;
		} else if (kind == ':') {
			int n = recordBytes(line, 1, b);
			if (n < 5 || n != b[0] + 5) {
				rc = FILE_FORMAT;
				break;
			}
			unsigned char sum = 0;
			for (int i = 0; i < n; i++)
				sum += b[i];
			if (sum) {
				rc = CHECKSUM;
				break;
			}
			unsigned int offset = (b[1] << 8) | b[2];
			if (b[3] == 0)
				for (int i = 0; i < b[0]; i++)
					sink(context, base + ((offset + i) & 0xFFFF), b[4 + i]);
			else if (b[3] == 1)
				ended = 1;
			else if (b[3] == 2 && b[0] == 2)
				base = ((b[4] << 8) | b[5]) << 4;
			else if (b[3] == 4 && b[0] == 2)
				base = ((b[4] << 8) | b[5]) << 16;
			else if (b[3] != 3 && b[3] != 5)
				rc = FILE_FORMAT;
		} else {
			int type = line[1] - '0';
			int n = recordBytes(line, 2, b);
			if (type < 0 || type > 9 || type == 4 || n < 3 || n != b[0] + 1) {
				rc = FILE_FORMAT;
				break;
			}
			unsigned char sum = 0;
			for (int i = 0; i < n; i++)
				sum += b[i];
			if (sum != 0xFF) {
				rc = CHECKSUM;
				break;
			}
			int addressBytes = (type >= 1 && type <= 3) ? type + 1 : (type >= 7 ? 11 - type : 0);
			if (type >= 1 && type <= 3) {
				unsigned int address = 0;
				for (int i = 0; i < addressBytes; i++)
					address = (address << 8) | b[1 + i];
				for (int i = 1 + addressBytes; i < n - 1; i++)
					sink(context, address++, b[i]);
			} else if (type >= 7) {
				ended = 1;
			}
		}
	}
	fclose(f);
	return rc;
}

typedef struct {
	unsigned int start, size, mask, first, last, firstInFile;
	int found;
	unsigned char *data;
} IMAGE_WINDOW;

/* keeps the bytes whose address, taken through the mask, falls inside the window */
static void windowSink(void *context, unsigned int address, unsigned char value) {
	IMAGE_WINDOW *w = context;
	unsigned int a = address & w->mask;
	if (a < w->start || a - w->start >= w->size)
		return;
	w->data[a - w->start] = value;
	if (!w->found || a < w->first) {
		w->first = a;
		w->firstInFile = address;
	}
	if (!w->found || a > w->last)
		w->last = a;
	w->found = 1;
}

static int parseWindow(IMAGE_WINDOW *w, const char *fileName, unsigned int *startAddress,
		unsigned int *endAddress, int **image) {
	w->data = malloc(w->size ? w->size : 1);
	if (!w->data)
		return NO_MEMORY;
	memset(w->data, 0xFF, w->size);
	int rc = parseImageFile(fileName, windowSink, w);
	*image = NULL;
	*startAddress = *endAddress = w->start;
	if (rc == OK && w->found) {
		unsigned int n = w->last - w->first + 1;
		if (!(*image = malloc((size_t) n * sizeof(int))))
			rc = NO_MEMORY;
		for (unsigned int i = 0; *image && i < n; i++)
			(*image)[i] = w->data[w->first - w->start + i];
		*startAddress = w->first;
		*endAddress = w->last;
	}
	free(w->data);
	return rc;
}

int ParseHexFile_FlashBlock(unsigned int blockStartAddress, unsigned int blockSize, const char *hexFileName,
		unsigned int *startAddress, unsigned int *endAddress, int **image) {
	IMAGE_WINDOW w = { blockStartAddress, blockSize, 0xFFFFFFFFu };
	return parseWindow(&w, hexFileName, startAddress, endAddress, image);
}

int ParseHexFile(unsigned int flashStartAddress, unsigned int flashSize, unsigned int mirrorMask,
		const char *hexFileName, unsigned int *startAddress, unsigned int *endAddress,
		unsigned int *startAddressHexFile, int **image) {
	IMAGE_WINDOW w = { flashStartAddress, flashSize, mirrorMask };
	int rc = parseWindow(&w, hexFileName, startAddress, endAddress, image);
	*startAddressHexFile = w.found ? w.firstInFile : flashStartAddress;
	return rc;
}

void CleanImage(int *image) {
	free(image);
}

int Binary2HexOpen(const char *hexFileName) {
	if (hexOut)
		fclose(hexOut);
	size_t n = strlen(hexFileName);
	hexOutSRecord = n >= 4 && !strcasecmp(hexFileName + n - 4, ".s19");
	hexOutUpper = 0xFFFFFFFFu;
	hexOut = fopen(hexFileName, "w");
	return hexOut ? OK : FILE_OPEN;
}

/* one record: Intel HEX  :LLAAAATT<data>CC, or S-record  S<t>LL<address><data>CC */
static void writeRecord(int type, unsigned int address, int addressBytes, const unsigned char *data, int n) {
	unsigned char sum = 0;
	if (hexOutSRecord) {
		fprintf(hexOut, "S%d%02X", type, n + addressBytes + 1);
		sum = (unsigned char) (n + addressBytes + 1);
	} else {
		fprintf(hexOut, ":%02X", n);
		sum = (unsigned char) n;
	}
	for (int i = addressBytes - 1; i >= 0; i--) {
		unsigned char byte = (unsigned char) (address >> (8 * i));
		fprintf(hexOut, "%02X", byte);
		sum += byte;
	}
	if (!hexOutSRecord) {
		fprintf(hexOut, "%02X", type);
		sum += (unsigned char) type;
	}
	for (int i = 0; i < n; i++) {
		fprintf(hexOut, "%02X", data[i]);
		sum += data[i];
	}
	fprintf(hexOut, "%02X\n", hexOutSRecord ? (unsigned char) ~sum : (unsigned char) -sum);
}

int Binary2HexAddPart(CONNECTION_INFO *ci, const int *data) {
	if (!hexOut)
		return FILE_WRITE;
	unsigned int total = ci->EndAddress - ci->StartAddress + 1;
	for (unsigned int i = 0; i < total;) {
		unsigned int address = ci->StartAddress + i;
		int n = 16 - (int) (address & 0xF);
		if ((unsigned int) n > total - i)
			n = (int) (total - i);
		unsigned char bytes[16];
		for (int k = 0; k < n; k++)
			bytes[k] = (unsigned char) data[i + k];
		if (hexOutSRecord) {
			writeRecord(3, address, 4, bytes, n);
		} else {
			if (address >> 16 != hexOutUpper) {
				hexOutUpper = address >> 16;
				unsigned char upper[2] = { (unsigned char) (hexOutUpper >> 8), (unsigned char) hexOutUpper };
				writeRecord(4, 0, 2, upper, 2);
			}
			writeRecord(0, address & 0xFFFF, 2, bytes, n);
		}
		i += (unsigned int) n;
	}
	return ferror(hexOut) ? FILE_WRITE : OK;
}

int Binary2HexClose(const char *hexFileName) {
	if (!hexOut)
		return FILE_WRITE;
	if (hexOutSRecord)
		writeRecord(7, 0, 4, NULL, 0);
	else
		writeRecord(1, 0, 2, NULL, 0);
	int rc = fclose(hexOut) ? FILE_WRITE : OK;
	hexOut = NULL;
	return rc;
}
