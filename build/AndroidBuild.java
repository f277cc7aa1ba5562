/*
 * Turns a project folder into compiled resources in four ordered steps. First unpack extracts each
 * library archive and copies its jars' classes. Then each library's res folder is rewritten by
 * fixResources before one aapt run reads it, and assets are merged. Next, writeLibraryRs reads the
 * R.txt that aapt just wrote. Last, the test config is written. All state lives on disk under
 * target, and the .unpacked markers let a later run skip libraries already extracted.
 */
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;

/**
 * The Android part of the Maven build (run by exec-maven-plugin in generate-sources):
 * unpacks the AARs that maven-dependency-plugin copied to target/aar and target/aar-test, puts their classes on the
 * class path (target/classes, target/test-classes), makes their resources readable by Debian's aapt1, compiles all
 * resources with aapt into target/resources.ap_ and the app's R, writes one R per library package with the app's ids,
 * and writes the test_config.properties through which Robolectric finds the manifest and the compiled resources.
 * Usage: java build/AndroidBuild.java PROJECT_DIR FRAMEWORK_RES_APK
 */
public class AndroidBuild {
    /**
     * writeLibraryRs skips a library whose manifest declares this package, so the app's own R from
     * aapt is never overwritten.
     */
    static final String APP_PACKAGE = "com.renvevan.sharedspaceapp";

    /**
     * Needs two arguments: the project directory, and the framework APK passed to aapt as -I. With
     * fewer, it throws ArrayIndexOutOfBoundsException.
     */
    public static void main(String[] args) throws Exception {
        Path base = Paths.get(args[0]).toAbsolutePath();
        Path target = base.resolve("target");
        // Only the main libraries are returned. Test libraries add classes to test-classes, but
        // their resources and assets are never compiled.
        List<Path> aars = unpack(target.resolve("aar"), target.resolve("classes"));
        unpack(target.resolve("aar-test"), target.resolve("test-classes"));

        Path assets = target.resolve("merged-assets");
        // The app's assets are copied first, so a library asset with the same relative path
        // replaces it, because copyTree overwrites existing files.
        copyTree(base.resolve("src/main/assets"), assets);
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", base.resolve("src/main/AndroidManifest.xml").toString(), "-I", args[1],
                "-S", base.resolve("src/main/res").toString()));
        for (Path aar : aars) {
            Path res = aar.resolve("res");
            // An empty res folder is left out, so aapt never gets a -S with nothing in it.
            if (Files.isDirectory(res) && Files.list(res).findAny().isPresent()) {
                fixResources(res);
                cmd.add("-S");
                cmd.add(res.toString());
            }
            copyTree(aar.resolve("assets"), assets);
        }
        Path rDir = target.resolve("generated-sources/r");
        Files.createDirectories(rDir);
        // Created even when nothing had assets, because aapt is always given -A.
        Files.createDirectories(assets);
        // --output-text-symbols makes aapt write target/R.txt, which writeLibraryRs uses as the
        // app's id table.
        cmd.addAll(List.of("-A", assets.toString(), "-J", rDir.toString(), "--output-text-symbols", target.toString(),
                "-F", target.resolve("resources.ap_").toString()));
        // A non-zero exit stops the run before any library R or config is written.
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) {
            throw new IllegalStateException("aapt failed");
        }
        writeLibraryRs(aars, target.resolve("R.txt"), rDir);

        Path config = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        // Holds absolute paths, because base was made absolute, so a moved project needs a new
        // run.
        Files.writeString(config, "android_merged_manifest=" + base.resolve("src/main/AndroidManifest.xml") + "\n"
                + "android_resource_apk=" + target.resolve("resources.ap_") + "\n"
                + "android_custom_package=" + APP_PACKAGE + "\n");
    }

    /** Unzips each dir/NAME/NAME.aar in place once, and its jars into classes. Returns the unpacked folders. */
    static List<Path> unpack(Path dir, Path classes) throws IOException {
        List<Path> result = new ArrayList<>();
        if (!Files.isDirectory(dir)) {
            return result;
        }
        try (DirectoryStream<Path> ds = Files.newDirectoryStream(dir)) {
            for (Path d : ds) {
                result.add(d);
            }
        }
        // Sorting fixes the order of libraries, and so the order of aapt's -S folders and of class
        // overwrites, across runs.
        Collections.sort(result);
        for (Path d : result) {
            Path done = d.resolve(".unpacked");
            // The skip needs both the marker and the classes folder, so a deleted classes folder
            // forces every library to be extracted again.
            if (Files.exists(done) && Files.exists(classes)) {
                continue;
            }
            // The archive must be named after its folder, e.g. aar/foo/foo.aar, or newInputStream
            // throws.
            Path aar = d.resolve(d.getFileName() + ".aar");
            unzip(Files.newInputStream(aar), d, name -> true);
            List<Path> jars = new ArrayList<>();
            if (Files.exists(d.resolve("classes.jar"))) {
                jars.add(d.resolve("classes.jar"));
            }
            if (Files.isDirectory(d.resolve("libs"))) {
                try (DirectoryStream<Path> ds = Files.newDirectoryStream(d.resolve("libs"), "*.jar")) {
                    ds.forEach(jars::add);
                }
            }
            for (Path jar : jars) {
                // Only .SF, .RSA and .DSA files under META-INF are dropped. Every other entry is
                // copied, and a later jar overwrites the same path from an earlier one.
                unzip(Files.newInputStream(jar), classes, name -> !(name.startsWith("META-INF/")
                        && (name.endsWith(".SF") || name.endsWith(".RSA") || name.endsWith(".DSA"))));
            }
            // Written last, so a run that fails part way leaves no marker and the library is
            // unpacked again next time.
            Files.writeString(done, "");
        }
        return result;
    }

    interface Filter {
        boolean accept(String name);
    }

    static void unzip(InputStream in, Path dest, Filter filter) throws IOException {
        try (ZipInputStream zip = new ZipInputStream(in)) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                Path out = dest.resolve(e.getName()).normalize();
                // Skips any entry whose normalized path leaves dest, e.g. "../x", as well as names
                // the filter rejects.
                if (!out.startsWith(dest) || !filter.accept(e.getName())) {
                    continue;
                }
                if (e.isDirectory()) {
                    Files.createDirectories(out);
                } else {
                    Files.createDirectories(out.getParent());
                    Files.copy(zip, out, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    /**
     * Copies recursively and replaces existing files, and a missing from does nothing. Files.walk
     * visits a directory before its contents, so each file's parent already exists when it is
     * copied.
     */
    static void copyTree(Path from, Path to) throws IOException {
        if (!Files.isDirectory(from)) {
            return;
        }
        try (var walk = Files.walk(from)) {
            for (Path f : (Iterable<Path>) walk::iterator) {
                Path out = to.resolve(from.relativize(f).toString());
                if (Files.isDirectory(f)) {
                    Files.createDirectories(out);
                } else {
                    Files.copy(f, out, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    static final Pattern ID_TAG = Pattern.compile("<id name=");
    /**
     * Drops the format from an android: attr reference, e.g. <attr name="android:textSize"
     * format="dimension" becomes <attr name="android:textSize".
     */
    static final Pattern ANDROID_ATTR_FORMAT = Pattern.compile("(<attr name=\"android:[^\"]+\")\\s+format=\"[^\"]*\"");
    /**
     * Does the same when format comes before name.
     */
    static final Pattern ANDROID_ATTR_FORMAT_FIRST = Pattern.compile("<attr format=\"[^\"]*\" name=\"android:");

    /** Rewrites the aapt2-only syntax of a library's res folder into aapt1's. */
    static void fixResources(Path res) throws IOException {
        try (DirectoryStream<Path> ds = Files.newDirectoryStream(res)) {
            for (Path d : ds) {
                String name = d.getFileName().toString();
                // Only folders starting with values or layout are touched, including qualified
                // ones such as values-de.
                if (!name.startsWith("values") && !name.startsWith("layout")) {
                    continue;
                }
                try (DirectoryStream<Path> files = Files.newDirectoryStream(d, "*.xml")) {
                    for (Path f : files) {
                        String s = Files.readString(f, StandardCharsets.UTF_8);
                        String t = s.replace("=\"@id/", "=\"@+id/");
                        if (name.startsWith("values")) {
                            t = ID_TAG.matcher(s).replaceAll("<item type=\"id\" name=");
                            t = ANDROID_ATTR_FORMAT.matcher(t).replaceAll("$1");
                            t = ANDROID_ATTR_FORMAT_FIRST.matcher(t).replaceAll("<attr name=\"android:");
                        }
                        if (!t.equals(s)) {
                            Files.writeString(f, t, StandardCharsets.UTF_8);
                        }
                    }
                }
            }
        }
    }

    /** One R class per library package: the library's symbols (its R.txt), the values the app's table gave them. */
    static void writeLibraryRs(List<Path> aars, Path appRTxt, Path rDir) throws IOException {
        // Maps "type name", e.g. "string title", to the whole R.txt line. Splitting with limit 4
        // keeps an int[] value such as "{ 0x1, 0x2 }" whole in the fourth field.
        Map<String, String> values = new HashMap<>();
        for (String line : Files.readAllLines(appRTxt)) {
            String[] f = line.split(" ", 4);
            if (f.length == 4) {
                values.put(f[1] + " " + f[2], line);
            }
        }
        // The sorted maps make the output stable. Libraries that share a package merge into one R,
        // and a symbol both list appears only once.
        Map<String, TreeSet<String>> byPackage = new TreeMap<>();
        for (Path aar : aars) {
            Path rTxt = aar.resolve("R.txt");
            Path manifest = aar.resolve("AndroidManifest.xml");
            if (!Files.exists(rTxt) || !Files.exists(manifest)) {
                continue;
            }
            Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(manifest));
            if (!m.find() || m.group(1).equals(APP_PACKAGE)) {
                continue;
            }
            TreeSet<String> lines = byPackage.computeIfAbsent(m.group(1), k -> new TreeSet<>());
            for (String line : Files.readAllLines(rTxt)) {
                String[] f = line.split(" ", 4);
                // A library symbol missing from the app table is dropped, so each library R
                // carries the app's values, not the library's own.
                if (f.length == 4 && values.containsKey(f[1] + " " + f[2])) {
                    lines.add(values.get(f[1] + " " + f[2]));
                }
            }
        }
        for (Map.Entry<String, TreeSet<String>> e : byPackage.entrySet()) {
            Map<String, StringBuilder> types = new TreeMap<>();
            for (String line : e.getValue()) {
                String[] f = line.split(" ", 4);
                // f[1] is the resource type and becomes the nested class. int[] lines keep their
                // array type, and all other lines become int fields.
                types.computeIfAbsent(f[1], k -> new StringBuilder())
                        .append("        public static ").append(f[0].equals("int[]") ? "int[] " : "int ")
                        .append(f[2]).append(" = ").append(f[3]).append(";\n");
            }
            StringBuilder src = new StringBuilder("package " + e.getKey() + ";\n\npublic final class R {\n");
            for (Map.Entry<String, StringBuilder> t : types.entrySet()) {
                src.append("    public static final class ").append(t.getKey()).append(" {\n")
                        .append(t.getValue()).append("    }\n");
            }
            src.append("}\n");
            Path out = rDir.resolve(e.getKey().replace('.', '/')).resolve("R.java");
            Files.createDirectories(out.getParent());
            Files.writeString(out, src.toString());
        }
    }
}
