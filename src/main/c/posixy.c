/* libPosixy: the JNI library behind ixmeza.posixy (Fs, Proc, Gid, Uid, RLim, Mnt), for Linux/glibc.
   Results follow the Java callers: 0 on success, else the errno.
   Built by the Maven build: gcc -shared -fPIC -I$JAVA_HOME/include -I$JAVA_HOME/include/linux */

#define _GNU_SOURCE
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <limits.h>
#include <mntent.h>
#include <signal.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>
#include <linux/fs.h>
#include <sys/auxv.h>
#include <sys/ioctl.h>
#include <sys/resource.h>
#include <sys/stat.h>
#include <sys/statfs.h>
#include <sys/statvfs.h>

#define NST_LEN         9
#define MNT_LEN         12
#define TYPENAMELEN     16
#define MNAMELEN        90
#define AT_mntOnName    TYPENAMELEN
#define AT_mntFromName  (TYPENAMELEN + MNAMELEN)

/* Returns a malloc'd NUL-terminated UTF-8 copy of a Java string (file names are real UTF-8, not JNI's
   modified UTF-8), or NULL. */
static char *cstr(JNIEnv *env, jstring str)
{
    if (str == NULL) return NULL;
    jclass cls = (*env)->GetObjectClass(env, str);
    jmethodID mid = (*env)->GetMethodID(env, cls, "getBytes", "(Ljava/lang/String;)[B");
    jstring enc = (*env)->NewStringUTF(env, "UTF-8");
    jbyteArray bytes = (jbyteArray)(*env)->CallObjectMethod(env, str, mid, enc);
    if ((*env)->ExceptionCheck(env) || bytes == NULL) return NULL;
    jsize len = (*env)->GetArrayLength(env, bytes);
    char *buf = malloc(len + 1);
    if (buf != NULL) {
        (*env)->GetByteArrayRegion(env, bytes, 0, len, (jbyte *)buf);
        buf[len] = 0;
    }
    (*env)->DeleteLocalRef(env, bytes);
    (*env)->DeleteLocalRef(env, enc);
    return buf;
}

/* ---------------- Fs ---------------- */

static jint pathPair(JNIEnv *env, jstring a, jstring b, int (*fn)(const char *, const char *))
{
    char *ca = cstr(env, a), *cb = cstr(env, b);
    int err = (ca == NULL || cb == NULL) ? EINVAL : (fn(ca, cb) == 0 ? 0 : errno);
    free(ca);
    free(cb);
    return err;
}

JNIEXPORT jint JNICALL Java_ixmeza_posixy_Fs_link(JNIEnv *env, jclass cls, jstring fileToLink, jstring newpath)
{
    return pathPair(env, fileToLink, newpath, link);
}

JNIEXPORT jint JNICALL Java_ixmeza_posixy_Fs_symlink(JNIEnv *env, jclass cls, jstring fileToLink, jstring newpath)
{
    return pathPair(env, fileToLink, newpath, symlink);
}

JNIEXPORT jint JNICALL Java_ixmeza_posixy_Fs_readlink_1bytes(JNIEnv *env, jclass cls, jstring path, jbyteArray result)
{
    char buf[PATH_MAX];
    char *cpath = cstr(env, path);
    if (cpath == NULL || result == NULL) { free(cpath); return -EINVAL; }
    ssize_t len = readlink(cpath, buf, sizeof buf);
    int err = errno;
    free(cpath);
    if (len < 0) return -err;
    jsize max = (*env)->GetArrayLength(env, result);
    if (len > max) len = max;
    (*env)->SetByteArrayRegion(env, result, 0, (jsize)len, (jbyte *)buf);
    return (jint)len;
}

/* The BSD user flags (UF_NODUMP 1, UF_IMMUTABLE 2, UF_APPEND 4) from the Linux inode flags; 0 where the
   file system keeps none. Only regular files and folders are opened for it. */
static jint bsdFlags(const char *path, const struct stat *st, int noFollow)
{
    int fl = 0, flags = 0;
    if (!S_ISREG(st->st_mode) && !S_ISDIR(st->st_mode)) return 0;
    int fd = open(path, O_RDONLY | O_NONBLOCK | O_NOCTTY | (noFollow ? O_NOFOLLOW : 0));
    if (fd < 0) return 0;
    if (ioctl(fd, FS_IOC_GETFLAGS, &fl) == 0) {
        if (fl & FS_NODUMP_FL)    flags |= 0x0001;
        if (fl & FS_IMMUTABLE_FL) flags |= 0x0002;
        if (fl & FS_APPEND_FL)    flags |= 0x0004;
    }
    close(fd);
    return flags;
}

JNIEXPORT jint JNICALL Java_ixmeza_posixy_Fs_nstat(JNIEnv *env, jclass cls, jintArray stataddr, jstring path, jboolean noFollow)
{
    struct stat st;
    jint out[NST_LEN];
    if (stataddr == NULL || (*env)->GetArrayLength(env, stataddr) < NST_LEN) return EINVAL;
    char *cpath = cstr(env, path);
    if (cpath == NULL) return EINVAL;
    if ((noFollow ? lstat(cpath, &st) : stat(cpath, &st)) != 0) {
        int err = errno;
        free(cpath);
        return err;
    }
    out[0] = (st.st_mode & S_IFMT) >> 12;
    out[1] = st.st_mode & 07777;
    out[2] = (jint)st.st_uid;
    out[3] = (jint)st.st_gid;
    out[4] = (jint)st.st_nlink;
    out[5] = bsdFlags(cpath, &st, noFollow);
    out[6] = (jint)st.st_ino;
    out[7] = (jint)st.st_dev;
    out[8] = (jint)st.st_rdev;
    free(cpath);
    (*env)->SetIntArrayRegion(env, stataddr, 0, NST_LEN, out);
    return 0;
}

/* ---------------- Proc ---------------- */

JNIEXPORT jint JNICALL Java_ixmeza_posixy_Proc_getpid(JNIEnv *env, jclass cls)  { return getpid(); }
JNIEXPORT jint JNICALL Java_ixmeza_posixy_Proc_getppid(JNIEnv *env, jclass cls) { return getppid(); }
JNIEXPORT jint JNICALL Java_ixmeza_posixy_Proc_getpgid(JNIEnv *env, jclass cls, jint pid) { return getpgid(pid); }
JNIEXPORT jint JNICALL Java_ixmeza_posixy_Proc_kill(JNIEnv *env, jclass cls, jint pid, jint sig)
{
    return kill(pid, sig) == 0 ? 0 : errno;
}
JNIEXPORT jint JNICALL Java_ixmeza_posixy_Proc_umask(JNIEnv *env, jclass cls, jint mask) { return umask((mode_t)mask); }

/* ---------------- Gid, Uid ---------------- */

JNIEXPORT jint JNICALL Java_ixmeza_posixy_Gid_getgid(JNIEnv *env, jclass cls)  { return getgid(); }
JNIEXPORT jint JNICALL Java_ixmeza_posixy_Gid_getegid(JNIEnv *env, jclass cls) { return getegid(); }
JNIEXPORT jint JNICALL Java_ixmeza_posixy_Gid_setgid(JNIEnv *env, jclass cls, jint gid)  { return setgid(gid) == 0 ? 0 : errno; }
JNIEXPORT jint JNICALL Java_ixmeza_posixy_Gid_setegid(JNIEnv *env, jclass cls, jint gid) { return setegid(gid) == 0 ? 0 : errno; }

/* glibc has no issetugid(): the kernel's secure-exec state (set-uid/set-gid start) stands for it. */
JNIEXPORT jboolean JNICALL Java_ixmeza_posixy_Uid_issetugid(JNIEnv *env, jclass cls)
{
    return getauxval(AT_SECURE) ? JNI_TRUE : JNI_FALSE;
}
JNIEXPORT jint JNICALL Java_ixmeza_posixy_Uid_getuid(JNIEnv *env, jclass cls)  { return getuid(); }
JNIEXPORT jint JNICALL Java_ixmeza_posixy_Uid_geteuid(JNIEnv *env, jclass cls) { return geteuid(); }
JNIEXPORT jint JNICALL Java_ixmeza_posixy_Uid_setuid(JNIEnv *env, jclass cls, jint uid)  { return setuid(uid) == 0 ? 0 : errno; }
JNIEXPORT jint JNICALL Java_ixmeza_posixy_Uid_seteuid(JNIEnv *env, jclass cls, jint uid) { return seteuid(uid) == 0 ? 0 : errno; }

/* ---------------- RLim ---------------- */

/* RLim's ids number the resources as Mac OS X does: CPU FSIZE DATA STACK CORE RSS MEMLOCK NPROC NOFILE. */
static const int rlimIds[] = {
    RLIMIT_CPU, RLIMIT_FSIZE, RLIMIT_DATA, RLIMIT_STACK, RLIMIT_CORE,
    RLIMIT_RSS, RLIMIT_MEMLOCK, RLIMIT_NPROC, RLIMIT_NOFILE
};
#define RLIM_IDS (int)(sizeof rlimIds / sizeof rlimIds[0])

static jlong toJava(rlim_t v)
{
    return (v == RLIM_INFINITY || v > (rlim_t)LLONG_MAX) ? LLONG_MAX : (jlong)v;
}

static rlim_t fromJava(jlong v)
{
    return (v == LLONG_MAX) ? RLIM_INFINITY : (rlim_t)v;
}

JNIEXPORT jint JNICALL Java_ixmeza_posixy_RLim_getrlimit(JNIEnv *env, jclass cls, jint id, jlongArray limits)
{
    struct rlimit rl;
    if (id < 0 || id >= RLIM_IDS || limits == NULL || (*env)->GetArrayLength(env, limits) < 2) return EINVAL;
    if (getrlimit(rlimIds[id], &rl) != 0) return errno;
    jlong out[2] = { toJava(rl.rlim_cur), toJava(rl.rlim_max) };
    (*env)->SetLongArrayRegion(env, limits, 0, 2, out);
    return 0;
}

JNIEXPORT jint JNICALL Java_ixmeza_posixy_RLim_setrlimit(JNIEnv *env, jclass cls, jint id, jlongArray limits)
{
    struct rlimit rl;
    jlong in[2];
    if (id < 0 || id >= RLIM_IDS || limits == NULL || (*env)->GetArrayLength(env, limits) < 2) return EINVAL;
    (*env)->GetLongArrayRegion(env, limits, 0, 2, in);
    rl.rlim_cur = fromJava(in[0]);
    rl.rlim_max = fromJava(in[1]);
    return setrlimit(rlimIds[id], &rl) == 0 ? 0 : errno;
}

/* ---------------- Mnt ---------------- */

/* Copies str into arr[off, off+len) as a NUL-terminated name (cut to len-1 bytes), when that slot fits. */
static void putName(JNIEnv *env, jbyteArray arr, jsize arrLen, jsize off, jsize len, const char *str)
{
    char slot[MNAMELEN];
    if (off + len > arrLen) return;
    memset(slot, 0, sizeof slot);
    strncpy(slot, str, len - 1);
    (*env)->SetByteArrayRegion(env, arr, off, len, (jbyte *)slot);
}

/* The op code (MNT_WAIT/MNT_NOWAIT) has no meaning for the Linux mount table. */
JNIEXPORT jint JNICALL Java_ixmeza_posixy_Mnt_getmntnames(JNIEnv *env, jclass cls, jint op, jbyteArray names)
{
    struct mntent *me;
    jint count = 0;
    FILE *f = setmntent("/proc/self/mounts", "r");
    if (f == NULL) return -errno;
    jsize arrLen = (names == NULL) ? 0 : (*env)->GetArrayLength(env, names);
    while ((me = getmntent(f)) != NULL) {
        if (names != NULL) putName(env, names, arrLen, count * MNAMELEN, MNAMELEN, me->mnt_dir);
        count++;
    }
    endmntent(f);
    return count;
}

/* The Mac mount flags the Java side tests, from the Linux statvfs flags and the mount entry. */
static jlong macFlags(unsigned long f, const struct mntent *me)
{
    static const char *remote[] = { "nfs", "nfs4", "cifs", "smb3", "smbfs", "ncpfs", "afs", "ceph", "9p", "fuse.sshfs", NULL };
    jlong flags = 0;
    int ii, local = 1;
    if (f & ST_RDONLY)      flags |= 0x0001;
    if (f & ST_SYNCHRONOUS) flags |= 0x0002;
    if (f & ST_NOEXEC)      flags |= 0x0004;
    if (f & ST_NOSUID)      flags |= 0x0008;
    if (f & ST_NODEV)       flags |= 0x0010;
    if (me != NULL) {
        for (ii = 0; remote[ii] != NULL; ii++)
            if (strcmp(me->mnt_type, remote[ii]) == 0) local = 0;
        if (strcmp(me->mnt_dir, "/") == 0) flags |= 0x4000;
    }
    if (local) flags |= 0x1000;
    return flags;
}

/* Finds the mount entry of path: the longest mount-on prefix of its real path on the same device
   (the last such entry, as later mounts cover earlier ones). Fills *found; returns 0 if none. */
static int findMount(const char *path, dev_t dev, struct mntent *found, char *strs, size_t strsLen)
{
    struct mntent *me;
    struct stat st;
    size_t best = 0;
    int hit = 0;
    char *real = realpath(path, NULL);
    FILE *f = setmntent("/proc/self/mounts", "r");
    if (real == NULL || f == NULL) { free(real); if (f) endmntent(f); return 0; }
    while ((me = getmntent(f)) != NULL) {
        size_t n = strlen(me->mnt_dir);
        int prefix = (strcmp(me->mnt_dir, "/") == 0)
            || (strncmp(real, me->mnt_dir, n) == 0 && (real[n] == '/' || real[n] == 0));
        if (!prefix || (hit && n < best) || stat(me->mnt_dir, &st) != 0 || st.st_dev != dev) continue;
        best = n;
        hit = 1;
        snprintf(strs, strsLen, "%s%c%s%c%s%c%s", me->mnt_type, 0, me->mnt_dir, 0, me->mnt_fsname, 0, me->mnt_opts);
        found->mnt_type = strs;
        found->mnt_dir = found->mnt_type + strlen(found->mnt_type) + 1;
        found->mnt_fsname = found->mnt_dir + strlen(found->mnt_dir) + 1;
        found->mnt_opts = found->mnt_fsname + strlen(found->mnt_fsname) + 1;
    }
    endmntent(f);
    free(real);
    return hit;
}

JNIEXPORT jint JNICALL Java_ixmeza_posixy_Mnt_nstatfs(JNIEnv *env, jclass cls, jstring path, jlongArray longs, jbyteArray names)
{
    struct statfs sf;
    struct statvfs sv;
    struct stat st;
    struct mntent me;
    char strs[4 * PATH_MAX];
    jlong out[MNT_LEN];
    if (longs == NULL || (*env)->GetArrayLength(env, longs) < MNT_LEN) return EINVAL;
    char *cpath = cstr(env, path);
    if (cpath == NULL) return EINVAL;
    if (statfs(cpath, &sf) != 0 || statvfs(cpath, &sv) != 0 || stat(cpath, &st) != 0) {
        int err = errno;
        free(cpath);
        return err;
    }
    int hit = findMount(cpath, st.st_dev, &me, strs, sizeof strs);
    free(cpath);
    const char *owner = hit ? strstr(me.mnt_opts, "user_id=") : NULL;   /* FUSE mounts name their owner */
    out[0] = (jlong)sf.f_type;
    out[1] = macFlags(sv.f_flag, hit ? &me : NULL);
    out[2] = (jlong)sv.f_frsize;
    out[3] = (jlong)sf.f_bsize;
    out[4] = (jlong)sv.f_blocks;
    out[5] = (jlong)sv.f_bfree;
    out[6] = (jlong)sv.f_bavail;
    out[7] = (jlong)sv.f_files;
    out[8] = (jlong)sv.f_ffree;
    out[9] = owner ? atol(owner + 8) : 0;
    out[10] = (jlong)(unsigned int)sf.f_fsid.__val[0];
    out[11] = (jlong)(unsigned int)sf.f_fsid.__val[1];
    (*env)->SetLongArrayRegion(env, longs, 0, MNT_LEN, out);
    if (names != NULL && hit) {
        jsize arrLen = (*env)->GetArrayLength(env, names);
        putName(env, names, arrLen, 0, TYPENAMELEN, me.mnt_type);
        putName(env, names, arrLen, AT_mntOnName, MNAMELEN, me.mnt_dir);
        putName(env, names, arrLen, AT_mntFromName, MNAMELEN, me.mnt_fsname);
    }
    return 0;
}
