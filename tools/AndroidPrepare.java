/*
 * Prepares an Android build in three passes that share one list of unpacked library directories.
 * The first pass fills that list from the main-scope AARs. The manifest merge reads the same list
 * in listing order. It is then re-sorted by R.txt size before it feeds the aapt command.
 * mergeManifests returns the app package, so main can leave it out of the extra R packages. unzip,
 * with or without a filter, does all extraction. usesOwnR and indexOf decide which libraries need
 * their own R class by searching compiled class bytes for a package path.
 */
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.function.Predicate;
import java.util.stream.*;
import java.util.zip.*;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.*;

/**
 * Build step run by Maven (exec-maven-plugin) before compiling: the work of Android's Gradle plugin,
 * as much as this app needs.
 * 1. Unzips every AAR that maven-dependency-plugin copied to target/aar-files/(scope)/ into
 *    target/aars/(name)/, and its classes.jar and libs/*.jar into target/classes (test scope:
 *    target/test-classes), so that javac and surefire see them.
 * 2. Merges the libraries' manifests (permissions, application components) into the app's one:
 *    target/android/AndroidManifest.xml.
 * 3. Runs Debian's aapt: R.java for the app and each library package that uses its R
 *    (target/generated-sources/r) and the resource apk that Robolectric reads
 *    (target/android/resources.ap_, with the assets).
 * Usage: java tools/AndroidPrepare.java (project dir) (target dir)
 */
public class AndroidPrepare {
    /**
     * Namespace of android: attributes, used both for duplicate keys and for name rewriting, which
     * is why read parses namespace-aware.
     */
    static final String ANDROID = "http://schemas.android.com/apk/res/android";
    static final String AAPT = System.getProperty("android.aapt", "aapt");
    static final String FRAMEWORK = System.getProperty("android.framework",
            "/usr/share/android-framework-res/framework-res.apk");

    public static void main(String[] args) throws Exception {
        // Both paths are made absolute because they are passed to aapt, a separate process.
        Path project = Paths.get(args[0]).toAbsolutePath();
        Path target = Paths.get(args[1]).toAbsolutePath();
        Path main = project.resolve("src/main");
        Path aars = target.resolve("aars");
        List<Path> libraries = new ArrayList<>();
        Path copied = target.resolve("aar-files");
        if (Files.isDirectory(copied)) {
            try (Stream<Path> scopes = Files.list(copied)) {
                // Scope and file lists are sorted so that extraction order, and thus which copy of
                // a duplicate class wins, is the same on every run.
                for (Path scope : scopes.sorted().collect(Collectors.toList())) {
                    // Only a scope folder named exactly "test" goes to test-classes and is kept
                    // out of libraries, so test AARs add no manifest entries or resources.
                    boolean test = scope.getFileName().toString().equals("test");
                    Path classes = target.resolve(test ? "test-classes" : "classes");
                    try (Stream<Path> files = Files.list(scope)) {
                        for (Path aar : files.sorted().collect(Collectors.toList())) {
                            // For example, core-1.2.aar unpacks into aars/core-1.2.
                            String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
                            Path dir = aars.resolve(name);
                            unzip(Files.readAllBytes(aar), dir, null);
                            unpackJars(dir, classes);
                            if (!test) libraries.add(dir);
                        }
                    }
                }
            }
        }
        Path android = target.resolve("android");
        Files.createDirectories(android);
        Path manifest = android.resolve("AndroidManifest.xml");
        // The merge runs before the sort below, so merged entries follow the sorted file order and
        // the first library wins among duplicates.
        String appPackage = mergeManifests(main.resolve("AndroidManifest.xml"), libraries, manifest);

        // Libraries with resources, those listing the most symbols (the dependents) first
        libraries.sort(Comparator.comparingLong((Path l) -> size(l.resolve("R.txt"))).reversed());
        List<String> command = new ArrayList<>(List.of(AAPT, "package", "-f", "-m", "--auto-add-overlay",
                "--no-version-vectors", "-M", manifest.toString(), "-I", FRAMEWORK,
                "-J", target.resolve("generated-sources/r").toString(),
                "-F", android.resolve("resources.ap_").toString(), "-S", main.resolve("res").toString()));
        Set<String> extraPackages = new TreeSet<>();
        for (Path library : libraries) {
            Path res = library.resolve("res");
            // A library gets a -S only if it has a res folder and a non-empty R.txt, since size
            // returns 0 for a missing file.
            if (Files.isDirectory(res) && size(library.resolve("R.txt")) > 0) {
                command.add("-S");
                command.add(res.toString());
            }
            String pkg = packageOf(library.resolve("AndroidManifest.xml"));
            // The app package is skipped because aapt already writes its R. The TreeSet removes
            // repeats and sorts, so two packages join as "a.b:c.d".
            if (pkg != null && !pkg.equals(appPackage) && usesOwnR(library, pkg)) extraPackages.add(pkg);
        }
        if (Files.isDirectory(main.resolve("assets"))) {
            command.add("-A");
            command.add(main.resolve("assets").toString());
        }
        if (!extraPackages.isEmpty()) {
            command.add("--extra-packages");
            command.add(String.join(":", extraPackages));
        }
        // The R output folder is created up front so aapt has somewhere to write R.java.
        Files.createDirectories(target.resolve("generated-sources/r"));
        // inheritIO shows aapt's messages in the Maven log. A non-zero exit prints the full
        // command and exits with 1, failing the build.
        Process aapt = new ProcessBuilder(command).inheritIO().start();
        if (aapt.waitFor() != 0) {
            System.err.println("aapt failed: " + String.join(" ", command));
            System.exit(1);
        }
    }

    /**
     * A missing file or an I/O error both count as 0, which also ranks such libraries last in the
     * sort.
     */
    static long size(Path file) {
        try {
            return Files.exists(file) ? Files.size(file) : 0;
        } catch (IOException e) {
            return 0;
        }
    }

    /** Unzips data into dir; with a filter, only the entries it accepts. */
    static void unzip(byte[] data, Path dir, Predicate<String> filter) throws IOException {
        // Reads from a byte array, so the caller loads the whole archive into memory first.
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(data))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                String name = entry.getName();
                if (entry.isDirectory() || (filter != null && !filter.test(name))) continue;
                // Normalizing and then the startsWith check skip entries whose names climb out of
                // dir, such as ../x.
                Path out = dir.resolve(name).normalize();
                if (!out.startsWith(dir)) continue;
                Files.createDirectories(out.getParent());
                // REPLACE_EXISTING lets a later archive overwrite a file an earlier one wrote, for
                // example the same class in two jars.
                Files.copy(zip, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    static void unpackJars(Path aar, Path classes) throws IOException {
        List<Path> jars = new ArrayList<>();
        if (Files.exists(aar.resolve("classes.jar"))) jars.add(aar.resolve("classes.jar"));
        if (Files.isDirectory(aar.resolve("libs"))) {
            try (Stream<Path> libs = Files.list(aar.resolve("libs"))) {
                libs.filter(p -> p.toString().endsWith(".jar")).forEach(jars::add);
            }
        }
        // META-INF/ entries are left out, so jar manifests and signature files do not land in the
        // classes folder.
        for (Path jar : jars) unzip(Files.readAllBytes(jar), classes, n -> !n.startsWith("META-INF/"));
    }

    static boolean usesOwnR(Path library, String pkg) throws IOException {
        Path jar = library.resolve("classes.jar");
        if (!Files.exists(jar)) return false;
        // For package com.example.lib the needle is com/example/lib/R$, the path prefix of its
        // nested R classes such as R$string.
        byte[] needle = (pkg.replace('.', '/') + "/R$").getBytes(StandardCharsets.UTF_8);
        try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(jar))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                // Each class entry is read in full and searched. The first hit ends the scan with
                // true.
                if (entry.getName().endsWith(".class") && indexOf(zip.readAllBytes(), needle) >= 0) return true;
            }
        }
        return false;
    }

    /**
     * Plain search for the first match. If the needle is longer than data, the loop never runs and
     * -1 comes back. For data "abR$x" and needle "R$", the result is 2.
     */
    static int indexOf(byte[] data, byte[] needle) {
        outer:
        for (int i = 0; i <= data.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (data[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }

    static Document read(Path file) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        // Throws if the file is not well-formed XML, which aborts the whole step.
        return factory.newDocumentBuilder().parse(file.toFile());
    }

    static String packageOf(Path manifest) throws Exception {
        // A missing manifest gives null. A manifest without a package attribute gives the empty
        // string.
        return Files.exists(manifest) ? read(manifest).getDocumentElement().getAttribute("package") : null;
    }

    /** A small manifest merge: library permissions and application components join the app's. */
    static String mergeManifests(Path appManifest, List<Path> libraries, Path out) throws Exception {
        Document app = read(appManifest);
        Element root = app.getDocumentElement();
        String appPackage = root.getAttribute("package");
        // Library elements are placed relative to the first application element.
        Element application = (Element) root.getElementsByTagName("application").item(0);
        Set<String> present = new HashSet<>();
        // The app's own top-level and application children are recorded first, so a library entry
        // with the same key is never added.
        for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) remember(n, present);
        for (Node n = application.getFirstChild(); n != null; n = n.getNextSibling()) remember(n, present);
        for (Path library : libraries) {
            Path file = library.resolve("AndroidManifest.xml");
            if (!Files.exists(file)) continue;
            Element libRoot = read(file).getDocumentElement();
            String pkg = libRoot.getAttribute("package");
            for (Node n = libRoot.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (!(n instanceof Element)) continue;
                String tag = n.getNodeName();
                if (tag.equals("uses-permission") || tag.equals("permission") || tag.equals("uses-feature")) {
                    // Permissions and features go before application, keeping them ahead of it in
                    // the output.
                    if (present.add(key((Element) n))) root.insertBefore(copy(app, (Element) n, pkg), application);
                } else if (tag.equals("application")) {
                    for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling()) {
                        if (c instanceof Element && present.add(key((Element) c))) {
                            application.appendChild(copy(app, (Element) c, pkg));
                        }
                    }
                }
            }
        }
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        StringWriter text = new StringWriter();
        transformer.transform(new DOMSource(app), new StreamResult(text));
        // The placeholder is replaced in the written text, after serialization, with the app
        // package.
        Files.writeString(out, text.toString().replace("${applicationId}", appPackage));
        return appPackage;
    }

    static void remember(Node n, Set<String> present) {
        if (n instanceof Element) present.add(key((Element) n));
    }

    static String key(Element e) {
        // Tag plus android:name, e.g. "activity:.Main". For library entries this is taken as
        // written, before copy rewrites relative names.
        return e.getNodeName() + ":" + e.getAttributeNS(ANDROID, "name");
    }

    /** Imports a library element: tools: attributes dropped, relative class names made absolute. */
    static Node copy(Document app, Element element, String libPackage) {
        // Deep import brings child elements such as intent-filter along into the app document.
        Element copy = (Element) app.importNode(element, true);
        absolutize(copy, libPackage);
        return copy;
    }

    static void absolutize(Element e, String libPackage) {
        NamedNodeMap attributes = e.getAttributes();
        // Runs backwards because removing an attribute shifts the indices of those after it in the
        // map.
        for (int i = attributes.getLength() - 1; i >= 0; i--) {
            Attr attr = (Attr) attributes.item(i);
            if ("http://schemas.android.com/tools".equals(attr.getNamespaceURI())) {
                e.removeAttributeNode(attr);
            } else if (ANDROID.equals(attr.getNamespaceURI()) && attr.getLocalName().equals("name")
                    && attr.getValue().startsWith(".")) {
                // For example, ".Service" in package com.lib becomes "com.lib.Service".
                attr.setValue(libPackage + attr.getValue());
            }
        }
        // Recurses, so nested elements get the same tools: removal and name rewriting.
        for (Node c = e.getFirstChild(); c != null; c = c.getNextSibling()) {
            if (c instanceof Element) absolutize((Element) c, libPackage);
        }
    }
}
