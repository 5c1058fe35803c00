/*
 * Stand-in for the native toolchain libraries an APK carries in nativeLibraryDir, which can't be
 * had here: lays out a folder where libcompiler_loader.so is this machine's dynamic loader (x86-64
 * or arm64), libxtensa_cc1plus.so, libxtensa_as.so and libxtensa_ld.so are Debian's Xtensa lx106
 * cross tools, and libcompiler_c/m/dl.so are the loader's own C libraries.
 */
package compiler;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

public final class Toolchain {
    private Toolchain() {
    }

    static Path first(String... candidates) throws IOException {
        for (String candidate : candidates) {
            File[] matches = candidate.contains("*")
                    ? new File(candidate.substring(0, candidate.indexOf('*'))).listFiles()
                    : new File[] {new File(candidate)};
            if (matches == null) continue;
            for (File match : matches) {
                File file = candidate.contains("*") ? new File(match, candidate.substring(candidate.indexOf('*') + 2)) : match;
                if (file.exists()) return file.toPath().toRealPath();
            }
        }
        throw new IOException("Missing toolchain part: " + String.join(" or ", candidates) + " (apt-get install gcc-xtensa-lx106)");
    }

    /** Fills dir with the libraries and returns its path, for ApplicationInfo.nativeLibraryDir. */
    public static String nativeLibraryDir(File dir) throws IOException {
        boolean arm = System.getProperty("os.arch").equals("aarch64");
        Path loader = first(arm ? "/lib/ld-linux-aarch64.so.1" : "/lib64/ld-linux-x86-64.so.2");
        Path libraries = loader.getParent();
        String[][] links = {
                {"libcompiler_loader.so", loader.toString()},
                {"libcompiler_c.so", libraries.resolve("libc.so.6").toString()},
                {"libcompiler_m.so", libraries.resolve("libm.so.6").toString()},
                {"libcompiler_dl.so", libraries.resolve("libdl.so.2").toString()},
                {"libxtensa_cc1plus.so", first("/usr/lib/gcc/xtensa-lx106-elf/*/cc1plus").toString()},
                {"libxtensa_as.so", first("/usr/bin/xtensa-lx106-elf-as").toString()},
                {"libxtensa_ld.so", first("/usr/bin/xtensa-lx106-elf-ld").toString()}};
        Files.createDirectories(dir.toPath());
        for (String[] link : links) {
            Path alias = dir.toPath().resolve(link[0]);
            Files.deleteIfExists(alias);
            Files.createSymbolicLink(alias, Path.of(link[1]));
        }
        return dir.getAbsolutePath();
    }
}
