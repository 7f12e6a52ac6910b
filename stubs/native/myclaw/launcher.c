// Stand-in for the gateway executable libmyclaw.so: runs the Java gateway stand-in (gateway.Gateway) from the build's
// classes folder beside the native folder, on a lean JVM, in this same process (so its pid and SIGTERM are the JVM's).
#include <libgen.h>
#include <limits.h>
#include <stdio.h>
#include <string.h>
#include <unistd.h>

int main(int argc, char **argv) {
    char exe[PATH_MAX];
    ssize_t n = readlink("/proc/self/exe", exe, sizeof exe - 1);
    if (n < 0) { perror("readlink"); return 127; }
    exe[n] = 0;
    char binary[PATH_MAX + 32], classpath[PATH_MAX + 16];
    // Keeps libmyclaw.so in the process's command line, which MyClawPlugin.stopInheritedGateway checks in /proc/<pid>/cmdline.
    snprintf(binary, sizeof binary, "-Dmyclaw.binary=%s", exe);
    snprintf(classpath, sizeof classpath, "%s/../classes", dirname(exe));
    char *args[argc + 8];
    int i = 0;
    args[i++] = JAVA;
    args[i++] = "-Xshare:auto";
    args[i++] = "-XX:TieredStopAtLevel=1";
    args[i++] = "-XX:+UseSerialGC";
    args[i++] = binary;
    args[i++] = "-cp";
    args[i++] = classpath;
    args[i++] = "gateway.Gateway";
    for (int k = 1; k < argc; k++) args[i++] = argv[k];
    args[i] = NULL;
    execv(JAVA, args);
    perror("execv " JAVA);
    return 127;
}
