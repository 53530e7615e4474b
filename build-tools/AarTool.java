/*
 * Build step run by Maven (antrun) in generate-sources, standing in for what the Android Gradle
 * plugin does: unpacks the AARs copied to <build>/aars/main and <build>/aars/test, puts their
 * classes.jar and libs/*.jar classes into <build>/classes (test AARs into <build>/test-classes),
 * runs Debian's aapt over src/main/res and the libraries' res to make the R classes and
 * <build>/resources.ap_, and writes the test_config.properties that Robolectric reads.
 * usage: java AarTool.java <project dir> <build dir>
 */
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;

public class AarTool {

    public static void main(String[] args) throws Exception {
        // Both paths are made absolute so the ones written into the aapt command and
        // test_config.properties don't depend on the working directory. Fewer than two arguments
        // throws.
        Path project = Paths.get(args[0]).toAbsolutePath();
        Path build = Paths.get(args[1]).toAbsolutePath();
        List<Path> resDirs = new ArrayList<>();
        List<String> packages = new ArrayList<>();
        unpackAll(build.resolve("aars/main"), build.resolve("classes"), build.resolve("aars/unpacked"), resDirs, packages);
        // Null lists make this pass extract classes only, so test AARs add no res folders or
        // packages to aapt. Both passes share aars/unpacked, so an AAR file name already unpacked
        // by the main pass is skipped here and its classes stay in classes only.
        unpackAll(build.resolve("aars/test"), build.resolve("test-classes"), build.resolve("aars/unpacked"), null, null);

        Path manifest = project.resolve("src/main/AndroidManifest.xml");
        Path gen = build.resolve("generated-sources/aapt");
        Files.createDirectories(gen);
        // -f overwrites and -m puts each R.java under its package folders in -J.
        // --auto-add-overlay lets a library add resources the project lacks, and -I supplies the
        // android: framework resources. The project's res is given first so its values win over
        // the libraries'.
        List<String> cmd = new ArrayList<>(Arrays.asList("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", manifest.toString(), "-I", "/usr/share/android-framework-res/framework-res.apk",
                "-S", project.resolve("src/main/res").toString()));
        for (Path res : resDirs) {
            cmd.add("-S");
            cmd.add(res.toString());
        }
        // --extra-packages makes aapt write an R class for each library package, with the same ids
        // as the app's. -F writes the compiled resources that Robolectric loads.
        cmd.addAll(Arrays.asList("-J", gen.toString(), "--extra-packages", String.join(":", packages),
                "-F", build.resolve("resources.ap_").toString()));
        Process aapt = new ProcessBuilder(cmd).inheritIO().start();
        // A non-zero exit stops the build step; aapt's own messages already reached the console
        // through inheritIO.
        if (aapt.waitFor() != 0) {
            throw new IllegalStateException("aapt failed");
        }

        Path config = build.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        // Points Robolectric at the project's own manifest, not a merged one, and at the file aapt
        // just wrote.
        Files.writeString(config, "android_merged_manifest=" + manifest + "\n"
                + "android_resource_apk=" + build.resolve("resources.ap_") + "\n");
    }

    private static void unpackAll(Path aars, Path classes, Path unpacked, List<Path> resDirs, List<String> packages) throws IOException {
        if (!Files.isDirectory(aars)) {
            return;
        }
        List<Path> files = new ArrayList<>();
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(aars, "*.aar")) {
            stream.forEach(files::add);
        }
        // Sorting keeps the order of resDirs and packages the same from run to run, and with it
        // which library's value wins when two define the same resource.
        Collections.sort(files);
        for (Path aar : files) {
            // For example, foo-1.2.aar unpacks to aars/unpacked/foo-1.2.
            String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
            Path dir = unpacked.resolve(name);
            // An existing folder counts as done: jars are extracted and ids fixed only on the
            // first unpack, so emptying classes alone doesn't bring the library classes back.
            if (!Files.isDirectory(dir)) {
                unzip(aar, dir);
                Path jar = dir.resolve("classes.jar");
                if (Files.exists(jar)) {
                    // All jars share one output folder, and REPLACE_EXISTING lets a later jar
                    // overwrite a same-named class.
                    unzip(jar, classes);
                }
                Path libs = dir.resolve("libs");
                if (Files.isDirectory(libs)) {
                    try (DirectoryStream<Path> jars = Files.newDirectoryStream(libs, "*.jar")) {
                        for (Path lib : jars) {
                            unzip(lib, classes);
                        }
                    }
                }
                fixIds(dir.resolve("res"));
            }
            if (resDirs == null) {
                continue;
            }
            Path res = dir.resolve("res");
            if (Files.isDirectory(res)) {
                resDirs.add(res);
            }
            // Every main AAR needs an AndroidManifest.xml or this read throws. The first
            // package="..." match is taken, a manifest without one adds nothing, and a package
            // already listed is not added twice.
            String manifest = Files.readString(dir.resolve("AndroidManifest.xml"), StandardCharsets.UTF_8);
            Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(manifest);
            if (m.find() && !packages.contains(m.group(1))) {
                packages.add(m.group(1));
            }
        }
    }

    /** aapt v1 rejects <id name="x"/> in values files; it reads <item type="id" name="x"/>. */
    private static void fixIds(Path res) throws IOException {
        // A library without res is left alone. Only values* folders (values, values-v21 and so on)
        // are scanned, and a file is rewritten only when its text changed.
        if (!Files.isDirectory(res)) {
            return;
        }
        try (DirectoryStream<Path> dirs = Files.newDirectoryStream(res, "values*")) {
            for (Path values : dirs) {
                try (DirectoryStream<Path> xmls = Files.newDirectoryStream(values, "*.xml")) {
                    for (Path xml : xmls) {
                        String text = Files.readString(xml, StandardCharsets.UTF_8);
                        String fixed = text.replaceAll("<id name=", "<item type=\"id\" name=");
                        if (!fixed.equals(text)) {
                            Files.writeString(xml, fixed, StandardCharsets.UTF_8);
                        }
                    }
                }
            }
        }
    }

    private static void unzip(Path zip, Path into) throws IOException {
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                // Normalising resolves ../ parts, so an entry whose name would land outside into
                // is skipped rather than written.
                Path out = into.resolve(e.getName()).normalize();
                if (!out.startsWith(into)) {
                    continue;
                }
                if (e.isDirectory()) {
                    Files.createDirectories(out);
                } else {
                    // Parent folders are made here because an archive need not list a directory
                    // entry before its files.
                    Files.createDirectories(out.getParent());
                    Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }
}
