// Build step (generate-sources): puts the AAR libraries on the class path, compiles the app's and the libraries'
// resources with Debian's aapt into R classes, writes Robolectric's test_config.properties, and makes the backend
// stand-in's TLS certificate. Usage: java tools/AndroidResources.java <target dir>
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * Prepares an Android project's build in stages that depend on each other. Each AAR is unpacked
 * once under android/aar, its jars are copied into classes or test-classes, and its resource XML
 * is patched. A single aapt run then compiles the app's resources, with the resources of the AARs
 * from aar-main, into the app's R class and a merged R.txt. Library R classes are rebuilt from
 * each AAR's own symbol list, using the ids from that merged file. Any tool that exits non-zero
 * throws from run and stops the remaining steps.
 */
class AndroidResources {
    static final String FRAMEWORK_RES = "/usr/share/android-framework-res/framework-res.apk";

    public static void main(String[] args) throws Exception {
        // args[0] is required, and base, the parent of the target dir, is the root that src/main
        // and stubs are resolved against.
        Path target = Paths.get(args[0]).toAbsolutePath(), android = target.resolve("android");
        Path base = target.getParent();
        Set<String> mainAars = names(android.resolve("aar-main"));
        List<Path> resDirs = new ArrayList<>();
        Map<String, Path> rTxtByAar = new TreeMap<>();
        for (String dir : List.of("aar-main", "aar-test")) {
            for (String name : names(android.resolve(dir))) {
                // An AAR found in both folders is handled once, as a main one, so its classes go
                // to classes and its res dir reaches aapt.
                if (dir.equals("aar-test") && mainAars.contains(name)) continue;
                Path out = android.resolve("aar").resolve(name.replace(".aar", ""));
                // The .done marker is created only after every step below, so an AAR whose
                // extraction was interrupted is unpacked again on the next run.
                if (!Files.exists(out.resolve(".done"))) {
                    unzip(android.resolve(dir).resolve(name), out);
                    Path classes = target.resolve(dir.equals("aar-main") ? "classes" : "test-classes");
                    List<Path> jars = new ArrayList<>(List.of(out.resolve("classes.jar")));
                    if (Files.isDirectory(out.resolve("libs"))) try (Stream<Path> s = Files.list(out.resolve("libs"))) { s.forEach(jars::add); }
                    for (Path jar : jars) if (Files.exists(jar)) unzipClasses(jar, classes);
                    if (Files.isDirectory(out.resolve("res"))) fixResources(out.resolve("res"));
                    Files.createFile(out.resolve(".done"));
                }
                // Only AARs from aar-main give resources to aapt, but a test AAR's R.txt is still
                // read; its symbols get a field only if the merged R.txt holds them.
                if (dir.equals("aar-main") && Files.isDirectory(out.resolve("res"))) resDirs.add(out.resolve("res"));
                if (Files.exists(out.resolve("R.txt")) && Files.size(out.resolve("R.txt")) > 0) rTxtByAar.put(name, out);
            }
        }
        Path gen = target.resolve("generated-sources/r"), assets = android.resolve("assets");
        Files.createDirectories(gen);
        Files.createDirectories(assets);
        // aapt lets the first matching -S directory win, so the app's own res overrides the
        // libraries. --auto-add-overlay lets later directories add resources the first lacks, and
        // --output-text-symbols writes the android/R.txt read below.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", base.resolve("src/main/AndroidManifest.xml").toString(), "-I", FRAMEWORK_RES,
                "-J", gen.toString(), "--output-text-symbols", android.toString(),
                "-F", android.resolve("resources.ap_").toString(), "-A", assets.toString(),
                "-S", base.resolve("src/main/res").toString()));
        for (Path res : resDirs) { cmd.add("-S"); cmd.add(res.toString()); }
        run(cmd);

        // one R class per library package, with the ids aapt gave in the merged R.txt
        Map<String, String> ids = new HashMap<>();
        for (String line : Files.readAllLines(android.resolve("R.txt"))) {
            // A symbol line such as "int id title 0x7f0a0001" gives value type, resource type,
            // name and value. The limit of 4 keeps an array value like "{ 0x1, 0x2 }" whole, and
            // the key is "id title".
            String[] p = line.split(" ", 4);
            if (p.length == 4) ids.put(p[1] + " " + p[2], p[3]);
        }
        Map<String, TreeMap<String, TreeSet<String>>> packages = new TreeMap<>();
        for (Path aar : rTxtByAar.values()) {
            Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(aar.resolve("AndroidManifest.xml")));
            // An AAR with no package attribute, or with the app's own package, is skipped, because
            // aapt already wrote that R class into gen.
            if (!m.find() || m.group(1).equals("hu.valterix.valterix")) continue;
            // AARs that share a package fill one map, and the TreeSet drops identical field lines.
            TreeMap<String, TreeSet<String>> types = packages.computeIfAbsent(m.group(1), k -> new TreeMap<>());
            for (String line : Files.readAllLines(aar.resolve("R.txt"))) {
                String[] p = line.split(" ", 4);
                // The library's own ids are ignored. For example "int[] styleable Foo { 0x1, 0x2
                // }" becomes "public static int[] Foo = new int[] { 0x1, 0x2 };" with the merged
                // values.
                String value = p.length == 4 ? ids.get(p[1] + " " + p[2]) : null;
                if (value != null) types.computeIfAbsent(p[1], k -> new TreeSet<>()).add(
                        "public static " + (p[0].equals("int[]") ? "int[] " : "int ") + p[2] + " = "
                                + (p[0].equals("int[]") ? value.replace("{", "new int[] {") : value) + ";");
            }
        }
        for (Map.Entry<String, TreeMap<String, TreeSet<String>>> pkg : packages.entrySet()) {
            // One nested class per resource type, in sorted order, so the generated source stays
            // the same between runs.
            StringBuilder src = new StringBuilder("package " + pkg.getKey() + ";\npublic final class R {\n");
            for (Map.Entry<String, TreeSet<String>> type : pkg.getValue().entrySet())
                src.append("  public static final class ").append(type.getKey()).append(" {\n    ")
                        .append(String.join("\n    ", type.getValue())).append("\n  }\n");
            Path file = gen.resolve(pkg.getKey().replace('.', '/')).resolve("R.java");
            Files.createDirectories(file.getParent());
            Files.writeString(file, src.append("}\n"));
        }

        // Robolectric reads this file from the test class path to find the manifest, assets and
        // resource package that aapt produced above.
        Path config = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "android_merged_manifest=" + base.resolve("src/main/AndroidManifest.xml")
                + "\nandroid_merged_assets=" + assets + "\nandroid_resource_apk=" + android.resolve("resources.ap_")
                + "\nandroid_custom_package=hu.valterix.valterix\n");
        certificate(base.resolve("stubs/backend/hosts"), target.resolve("backend"));
    }

    // the backend stand-in's certificate, naming every host of its hosts file, and a trust store holding it
    static void certificate(Path hosts, Path dir) throws Exception {
        // The truststore is written last, so its presence marks earlier work as finished.
        if (!Files.exists(hosts) || Files.exists(dir.resolve("truststore.p12"))) return;
        Files.createDirectories(dir);
        String san = Files.readAllLines(hosts).stream().filter(l -> !l.isBlank() && !l.startsWith("#"))
                .flatMap(l -> Arrays.stream(l.trim().split("\\s+")).skip(1)).distinct()
                .map(h -> "dns:" + h).collect(Collectors.joining(","));
        String ks = dir.resolve("keystore.p12").toString(), crt = dir.resolve("backend.crt").toString();
        run(List.of("keytool", "-genkeypair", "-alias", "backend", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", "CN=backend", "-ext", "SAN=" + san, "-keystore", ks, "-storetype", "PKCS12",
                "-storepass", "changeit", "-keypass", "changeit"));
        // Only the exported certificate, without the private key, is imported into a separate
        // truststore for clients.
        run(List.of("keytool", "-exportcert", "-rfc", "-alias", "backend", "-file", crt, "-keystore", ks, "-storepass", "changeit"));
        run(List.of("keytool", "-importcert", "-noprompt", "-alias", "backend", "-file", crt, "-storetype", "PKCS12",
                "-keystore", dir.resolve("truststore.p12").toString(), "-storepass", "changeit"));
    }

    // Debian's aapt is aapt v1: it rejects a few forms that aapt2 accepts in newer libraries
    static void fixResources(Path res) throws IOException {
        try (Stream<Path> s = Files.walk(res)) {
            for (Path f : s.filter(p -> p.toString().endsWith(".xml")).collect(Collectors.toList())) {
                String xml = Files.readString(f), fixed;
                // In values folders, standalone id tags become item tags, and the format is
                // dropped from attrs that redeclare android: attributes.
                if (f.getParent().getFileName().toString().startsWith("values")) {
                    fixed = xml.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>")
                            .replaceAll("<attr format=\"[^\"]*\" name=\"(android:[^\"]+)\"", "<attr name=\"$1\"");
                } else {
                    // In layouts and other XML, every @id/ reference becomes @+id/, so an id that
                    // is only referenced is also declared.
                    fixed = xml.replace("\"@id/", "\"@+id/");
                }
                // Files are rewritten only when a pattern matched.
                if (!fixed.equals(xml)) Files.writeString(f, fixed);
            }
        }
    }

    /**
     * A missing folder yields an empty set, and names come back sorted.
     */
    static Set<String> names(Path dir) throws IOException {
        if (!Files.isDirectory(dir)) return new TreeSet<>();
        try (Stream<Path> s = Files.list(dir)) {
            return s.map(p -> p.getFileName().toString()).filter(n -> n.endsWith(".aar")).collect(Collectors.toCollection(TreeSet::new));
        }
    }

    static void unzip(Path zip, Path out) throws IOException {
        unzip(zip, out, n -> true);
    }

    static void unzipClasses(Path jar, Path out) throws IOException {
        // Everything under META-INF is dropped except .kotlin_module files.
        unzip(jar, out, n -> !n.startsWith("META-INF/") || n.endsWith(".kotlin_module"));
    }

    static void unzip(Path zip, Path out, java.util.function.Predicate<String> keep) throws IOException {
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                if (e.isDirectory() || !keep.test(e.getName())) continue;
                Path f = out.resolve(e.getName()).normalize();
                Files.createDirectories(f.getParent());
                // The copy reads the stream up to the end of the current entry, and the loop then
                // moves on to the next one.
                Files.copy(in, f, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    static void run(List<String> cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        // The tool's output goes straight to this process's console. The message names only the
        // first two words, such as "failed: keytool -genkeypair".
        if (p.waitFor() != 0) throw new IllegalStateException("failed: " + String.join(" ", cmd.subList(0, 2)));
    }
}
