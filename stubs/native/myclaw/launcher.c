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
    char folder[PATH_MAX], classpath[PATH_MAX + 16];
    strcpy(folder, exe);
    snprintf(classpath, sizeof classpath, "%s/../classes", dirname(folder));
    char *args[argc + 8];
    int i = 0;
    args[i++] = exe; // the command line names this program, as MyClawPlugin.stopInheritedGateway looks for
    args[i++] = "-Xshare:auto";
    args[i++] = "-XX:TieredStopAtLevel=1";
    args[i++] = "-XX:+UseSerialGC";
    args[i++] = "-cp";
    args[i++] = classpath;
    args[i++] = "gateway.Gateway";
    for (int k = 1; k < argc; k++) args[i++] = argv[k];
    args[i] = NULL;
    execv(JAVA, args);
    perror("execv " JAVA);
    return 127;
}
