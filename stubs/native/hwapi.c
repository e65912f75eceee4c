/*
 * Stand-in for the board's PSoC I/O chip and firmware behind com.brivonia.avidirector.Hardware_API's
 * native methods: a simulated board. PSoC ports 0..7 and CPU ports 0x12/0x14, each pin with its
 * mode and value; analog readings; serial port mapping and handshake pins; I2C slaves as plain
 * memory; firmware version, PSoC programming and reset; the debug flag. All of it is kept in one
 * file (path from HWAPI_STATE, else /tmp/hwapi-state.bin) so that programs run one after another
 * see the same board.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <stdarg.h>
#include <fcntl.h>
#include <unistd.h>
#include <sys/file.h>
#include <sys/time.h>

#define FN(name) Java_com_brivonia_avidirector_Hardware_1API_##name
#define PORTS 10
#define MODE_DIN 0
#define MODE_DOUT 1
#define MODE_AIN 2
#define MODE_AOUT 3
#define FIRMWARE_VERSION 0x209
#define STATE_MAGIC 0x48574131

struct board {
    int magic;
    int mode[PORTS][8];
    int value[PORTS][8];
    int drive[PORTS][8];
    int serialHw[4];
    int serialPins[4][3];
    int rts[4];
    int debug;
    int i2cStretch, i2cDelay;
    int programmedBytes, resets;
    int analogPort, analogBit;
    long long analogStart;
    unsigned char i2c[128][256];
    int i2cPtr[128];
};

static struct board b;
static int fd = -1;

static const char *statePath(void) {
    const char *p = getenv("HWAPI_STATE");
    return p && *p ? p : "/tmp/hwapi-state.bin";
}

/* Opens and locks the state file and loads the board; a new board when the file holds none. */
static void load(void) {
    fd = open(statePath(), O_RDWR | O_CREAT, 0666);
    if (fd >= 0) flock(fd, LOCK_EX);
    if (fd < 0 || pread(fd, &b, sizeof b, 0) != sizeof b || b.magic != STATE_MAGIC) {
        memset(&b, 0, sizeof b);
        b.magic = STATE_MAGIC;
        for (int i = 0; i < 4; i++) {
            b.serialHw[i] = i + 1;   /* CONSOLE, RS232, RJ12, RADIO */
            b.serialPins[i][0] = b.serialPins[i][1] = b.serialPins[i][2] = 0xFF;
        }
        b.analogPort = -1;
    }
}

/* Writes the board back and unlocks the file. */
static void save(void) {
    if (fd < 0) return;
    if (pwrite(fd, &b, sizeof b, 0) != sizeof b) perror("hwapi state");
    flock(fd, LOCK_UN);
    close(fd);
    fd = -1;
}

static void done(void) {
    if (fd < 0) return;
    flock(fd, LOCK_UN);
    close(fd);
    fd = -1;
}

static void debug(const char *fmt, ...) {
    if (!b.debug) return;
    va_list ap;
    va_start(ap, fmt);
    fprintf(stderr, "Java_Psoc_API_");
    vfprintf(stderr, fmt, ap);
    fputc('\n', stderr);
    va_end(ap);
}

static void throwEx(JNIEnv *env, const char *cls, const char *msg) {
    jclass c = (*env)->FindClass(env, cls);
    if (c) (*env)->ThrowNew(env, c, msg);
}

#define ILLEGAL "com/brivonia/avidirector/IllegalHardwareAddressException"
#define INVALID "com/brivonia/avidirector/InvalidHardwareOperationException"

/* The index of a port, or -1 after throwing IllegalHardwareAddressException. */
static int portIndex(JNIEnv *env, int port, int bit) {
    char msg[80];
    int p = port >= 0 && port <= 7 ? port : port == 0x12 ? 8 : port == 0x14 ? 9 : -1;
    if (p < 0 || bit < 0 || bit > 7) {
        snprintf(msg, sizeof msg, "Illegal hardware address port=0x%x bit=%d", port, bit);
        throwEx(env, ILLEGAL, msg);
        done();
    }
    return p;
}

static long long nowMs(void) {
    struct timeval tv;
    gettimeofday(&tv, NULL);
    return (long long) tv.tv_sec * 1000 + tv.tv_usec / 1000;
}

static int setMode(JNIEnv *env, int port, int bit, int mode) {
    load();
    int p = portIndex(env, port, bit);
    if (p < 0) return JNI_FALSE;
    b.mode[p][bit] = mode;
    if (mode == MODE_DIN || mode == MODE_DOUT) b.value[p][bit] = b.value[p][bit] != 0;  /* a digital pin holds 0 or 1 */
    debug("setPortPinMode port=0x%x bit=%d mode=%d", port, bit, mode);
    save();
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL FN(setPortPinDigitalIn)(JNIEnv *env, jclass c, jint port, jint bit) { return setMode(env, port, bit, MODE_DIN); }
JNIEXPORT jboolean JNICALL FN(setPortPinDigitalOut)(JNIEnv *env, jclass c, jint port, jint bit) { return setMode(env, port, bit, MODE_DOUT); }
JNIEXPORT jboolean JNICALL FN(setPortPinAnalogIn)(JNIEnv *env, jclass c, jint port, jint bit) { return setMode(env, port, bit, MODE_AIN); }
JNIEXPORT jboolean JNICALL FN(setPortPinAnalogOut)(JNIEnv *env, jclass c, jint port, jint bit) { return setMode(env, port, bit, MODE_AOUT); }

JNIEXPORT jboolean JNICALL FN(setPortPinDriveMode)(JNIEnv *env, jclass c, jint port, jint bit, jint hi3, jint odHi, jint resPu) {
    load();
    int p = portIndex(env, port, bit);
    if (p < 0) return JNI_FALSE;
    b.mode[p][bit] = MODE_DOUT;
    b.value[p][bit] = b.value[p][bit] != 0;
    b.drive[p][bit] = (hi3 ? 4 : 0) | (odHi ? 2 : 0) | (resPu ? 1 : 0);
    debug("setPortPinDriveMode port=0x%x bit=%d drive=%d", port, bit, b.drive[p][bit]);
    save();
    return JNI_TRUE;
}

JNIEXPORT jint JNICALL FN(readPortPin)(JNIEnv *env, jclass c, jint port, jint bit) {
    load();
    int p = portIndex(env, port, bit);
    if (p < 0) return -1;
    if (b.mode[p][bit] == MODE_AIN) {
        char msg[100];
        snprintf(msg, sizeof msg, "Pin 0x%x,%d is an analog input, read it with startAnalogReadPortPin", port, bit);
        done();
        throwEx(env, INVALID, msg);
        return -1;
    }
    int v = b.value[p][bit];
    debug("readPortPin port=0x%x bit=%d value=%d", port, bit, v);
    done();
    return v;
}

/* Sets a pin: an analog output keeps 0..4095, any other pin 0 or 1. */
static int setPin(int p, int bit, int value) {
    if (b.mode[p][bit] == MODE_AOUT)
        value = value < 0 ? 0 : value > 4095 ? 4095 : value;
    else
        value = value != 0;
    return b.value[p][bit] = value;
}

JNIEXPORT jint JNICALL FN(writePortPin)(JNIEnv *env, jclass c, jint port, jint bit, jint value) {
    load();
    int p = portIndex(env, port, bit);
    if (p < 0) return -1;
    int v = setPin(p, bit, value);
    debug("writePortPin port=0x%x bit=%d value=%d", port, bit, v);
    save();
    return v;
}

JNIEXPORT jint JNICALL FN(writePortPinXOR)(JNIEnv *env, jclass c, jint port, jint bit, jint value) {
    load();
    int p = portIndex(env, port, bit);
    if (p < 0) return -1;
    int v = setPin(p, bit, b.value[p][bit] ^ value);
    debug("writePortPinXOR port=0x%x bit=%d value=%d", port, bit, v);
    save();
    return v;
}

static int portValue(int p) {
    int v = 0;
    for (int i = 0; i < 8; i++)
        if (b.value[p][i]) v |= 1 << i;
    return v;
}

JNIEXPORT jint JNICALL FN(readPort)(JNIEnv *env, jclass c, jint port) {
    load();
    int p = portIndex(env, port, 0);
    if (p < 0) return -1;
    int v = portValue(p);
    debug("readPort port=0x%x value=0x%x", port, v);
    done();
    return v;
}

JNIEXPORT jint JNICALL FN(writePort)(JNIEnv *env, jclass c, jint port, jint value) {
    load();
    int p = portIndex(env, port, 0);
    if (p < 0) return -1;
    for (int i = 0; i < 8; i++)
        b.value[p][i] = (value >> i) & 1;
    int v = portValue(p);
    debug("writePort port=0x%x value=0x%x", port, v);
    save();
    return v;
}

JNIEXPORT jboolean JNICALL FN(startAnalogReadPortPin)(JNIEnv *env, jclass c, jint port, jint bit) {
    load();
    int p = portIndex(env, port, bit);
    if (p < 0) return JNI_FALSE;
    b.analogPort = p;
    b.analogBit = bit;
    b.analogStart = nowMs();
    debug("startAnalogReadPortPin port=0x%x bit=%d", port, bit);
    save();
    return JNI_TRUE;
}

/* -1 until the conversion is ready (5 ms after the start), then the pin's value. */
JNIEXPORT jint JNICALL FN(getAnalogReading)(JNIEnv *env, jclass c) {
    load();
    int v = -1;
    if (b.analogPort >= 0 && nowMs() - b.analogStart >= 5)
        v = b.value[b.analogPort][b.analogBit];
    debug("getAnalogReading value=%d", v);
    done();
    return v;
}

/* Whether the serial port (and signal, 0..2) is one of the board's; throws and unlocks when not. */
static int serialCheck(JNIEnv *env, int port, int sig) {
    if (port >= 0 && port <= 3 && sig >= 0 && sig <= 2)
        return 1;
    done();
    throwEx(env, ILLEGAL, "Illegal serial port or signal");
    return 0;
}

JNIEXPORT jboolean JNICALL FN(setSerialPortHardware)(JNIEnv *env, jclass c, jint port, jint hw) {
    load();
    if (!serialCheck(env, port, 0))
        return JNI_FALSE;
    if (hw < 0 || hw > 13) {
        done();
        throwEx(env, INVALID, "Unknown serial port hardware");
        return JNI_FALSE;
    }
    b.serialHw[port] = hw;
    debug("setSerialPortHardware port=%d hw=%d", port, hw);
    save();
    return JNI_TRUE;
}

JNIEXPORT jint JNICALL FN(getSerialPortHardware)(JNIEnv *env, jclass c, jint port) {
    load();
    if (!serialCheck(env, port, 0))
        return -1;
    int hw = b.serialHw[port];
    debug("getSerialPortHardware port=%d hw=%d", port, hw);
    done();
    return hw;
}

JNIEXPORT jboolean JNICALL FN(setSerialPortRtsCtsDtrPins)(JNIEnv *env, jclass c, jint port, jint sig, jint pin) {
    load();
    if (!serialCheck(env, port, sig))
        return JNI_FALSE;
    b.serialPins[port][sig] = pin;
    debug("setSerialPortRtsCtsDtrPins port=%d sig=%d pin=%d", port, sig, pin);
    save();
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL FN(setRTS)(JNIEnv *env, jclass c, jint port, jboolean value) {
    load();
    if (!serialCheck(env, port, 0))
        return JNI_FALSE;
    b.rts[port] = value ? 1 : 0;
    debug("setRTS port=%d value=%d", port, b.rts[port]);
    save();
    return JNI_TRUE;
}

/* Checks an I2C slave address and a buffer range; throws and returns 0 when either is bad. */
static int i2cCheck(JNIEnv *env, int slave, jbyteArray buf, int off, int len) {
    if (slave < 0 || slave > 127) {
        throwEx(env, ILLEGAL, "Illegal I2C slave address");
        return 0;
    }
    if (buf == NULL || off < 0 || len < 0 || off + len > (*env)->GetArrayLength(env, buf)) {
        throwEx(env, INVALID, "Invalid I2C buffer range");
        return 0;
    }
    return 1;
}

/* A write's first byte sets the slave's register pointer; the rest are stored from there on. */
static void i2cWrite(JNIEnv *env, int slave, jbyteArray buf, int off, int len) {
    jbyte *d = (*env)->GetByteArrayElements(env, buf, NULL);
    for (int i = 0; i < len; i++) {
        if (i == 0) b.i2cPtr[slave] = (unsigned char) d[off];
        else b.i2c[slave][b.i2cPtr[slave]++ & 0xFF] = d[off + i];
    }
    b.i2cPtr[slave] &= 0xFF;
    (*env)->ReleaseByteArrayElements(env, buf, d, JNI_ABORT);
}

static void i2cRead(JNIEnv *env, int slave, jbyteArray buf, int off, int len) {
    jbyte *d = (*env)->GetByteArrayElements(env, buf, NULL);
    for (int i = 0; i < len; i++)
        d[off + i] = b.i2c[slave][b.i2cPtr[slave]++ & 0xFF];
    b.i2cPtr[slave] &= 0xFF;
    (*env)->ReleaseByteArrayElements(env, buf, d, 0);
}

JNIEXPORT jint JNICALL FN(writeI2C)(JNIEnv *env, jclass c, jint slave, jbyteArray buf, jint off, jint len) {
    load();
    if (!i2cCheck(env, slave, buf, off, len)) { done(); return -1; }
    i2cWrite(env, slave, buf, off, len);
    debug("writeI2C slave=0x%x length=%d", slave, len);
    save();
    return len;
}

JNIEXPORT jint JNICALL FN(readI2C)(JNIEnv *env, jclass c, jint slave, jbyteArray buf, jint off, jint len) {
    load();
    if (!i2cCheck(env, slave, buf, off, len)) { done(); return -1; }
    i2cRead(env, slave, buf, off, len);
    debug("readI2C slave=0x%x length=%d", slave, len);
    save();
    return len;
}

JNIEXPORT jint JNICALL FN(writeReadI2C)(JNIEnv *env, jclass c, jint slave, jbyteArray wbuf, jint woff, jint wlen,
                                        jbyteArray rbuf, jint roff, jint rlen) {
    load();
    if (!i2cCheck(env, slave, wbuf, woff, wlen) || !i2cCheck(env, slave, rbuf, roff, rlen)) { done(); return -1; }
    i2cWrite(env, slave, wbuf, woff, wlen);
    i2cRead(env, slave, rbuf, roff, rlen);
    debug("writeReadI2C slave=0x%x write=%d read=%d", slave, wlen, rlen);
    save();
    return rlen;
}

JNIEXPORT jint JNICALL FN(getI2CStretchCycles)(JNIEnv *env, jclass c) { load(); int v = b.i2cStretch; done(); return v; }
JNIEXPORT jint JNICALL FN(getI2CClockDelay)(JNIEnv *env, jclass c) { load(); int v = b.i2cDelay; done(); return v; }
JNIEXPORT void JNICALL FN(setI2CStretchCycles)(JNIEnv *env, jclass c, jint v) { load(); b.i2cStretch = v; save(); }
JNIEXPORT void JNICALL FN(setI2CClockDelay)(JNIEnv *env, jclass c, jint v) { load(); b.i2cDelay = v; save(); }

JNIEXPORT jint JNICALL FN(getFirmwareVersion)(JNIEnv *env, jclass c) {
    load();
    debug("getFirmwareVersion value=0x%x", FIRMWARE_VERSION);
    done();
    return FIRMWARE_VERSION;
}

/* Takes a non-empty image (0), refuses an empty one (-2, as a checksum error). */
JNIEXPORT jint JNICALL FN(programPSOC)(JNIEnv *env, jclass c, jbyteArray image) {
    load();
    int len = image ? (*env)->GetArrayLength(env, image) : 0;
    int ret = len > 0 ? 0 : -2;
    if (len > 0) b.programmedBytes = len;
    debug("programPSOC length=%d return=%d", len, ret);
    save();
    return ret;
}

JNIEXPORT void JNICALL FN(resetPSOC)(JNIEnv *env, jclass c) {
    load();
    b.resets++;
    debug("resetPSOC");
    save();
}

JNIEXPORT void JNICALL FN(setDebug)(JNIEnv *env, jclass c, jint value) {
    load();
    b.debug = value;
    debug("setDebug value=%d", value);
    save();
}
