import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Android resources for a Maven build without the Android SDK (run as a single-file program:
 * {@code java scripts/AndroidRes.java <basedir> <framework-res.apk> <app package>}).
 *
 * <ol>
 *   <li>unpacks every AAR that dependency:copy-dependencies put in target/aar/{main,test};
 *   <li>unpacks each AAR's classes.jar (and libs/*.jar) into target/classes (main) or
 *       target/test-classes (test), which Maven has on the (test) class path;
 *   <li>rewrites aapt2-only syntax in library values ({@code <id name=".."/>}) and drops
 *       {@code android:lStar} (API 31), which aapt cannot resolve against the API 29 framework-res;
 *   <li>runs Debian's aapt once over src/main/res plus every library res folder
 *       (--auto-add-overlay, --extra-packages) into target/apk/resources.ap_ and generates the R
 *       classes of every library package into target/generated-sources/aapt;
 *   <li>puts android:lStar back into the generated ColorStateListItem styleable;
 *   <li>writes com/android/tools/test_config.properties for Robolectric into target/test-classes.
 * </ol>
 */
public class AndroidRes {
  public static void main(String[] args) throws Exception {
    Path base = Path.of(args[0]).toAbsolutePath();
    Path frameworkRes = Path.of(args[1]);
    String appPackage = args[2];
    Path t = base.resolve("target");
    Path x = t.resolve("aar-x"), gen = t.resolve("generated-sources/aapt"), apk = t.resolve("apk");
    if (!Files.isRegularFile(frameworkRes)) {
      die("missing " + frameworkRes + ": apt-get install aapt android-framework-res");
    }
    for (Path p : List.of(x, gen, apk)) deleteTree(p);
    Files.createDirectories(gen);
    Files.createDirectories(apk);

    List<String> resDirs = new ArrayList<>();
    List<String> packages = new ArrayList<>();
    int aars = 0;
    for (String scope : List.of("main", "test")) {
      Path dest = t.resolve(scope.equals("main") ? "classes" : "test-classes");
      Files.createDirectories(dest);
      Path dir = t.resolve("aar").resolve(scope);
      if (!Files.isDirectory(dir)) continue;
      for (Path aar : sorted(dir, "*.aar")) {
        aars++;
        Path d = x.resolve(scope).resolve(aar.getFileName().toString().replaceFirst("\\.aar$", ""));
        unzip(aar, d, false);
        Path classes = d.resolve("classes.jar");
        if (Files.exists(classes)) unzip(classes, dest, true);
        if (Files.isDirectory(d.resolve("libs"))) {
          for (Path lib : sorted(d.resolve("libs"), "*.jar")) unzip(lib, dest, true);
        }
        Path res = d.resolve("res");
        if (Files.isDirectory(res) && hasFiles(res)) {
          fixLibraryValues(res);
          resDirs.add(res.toString());
        }
        Matcher m = Pattern.compile("package=\"([^\"]+)\"")
            .matcher(Files.readString(d.resolve("AndroidManifest.xml")));
        if (m.find()) packages.add(m.group(1));
      }
    }

    // API 29's framework-res has no foregroundServiceType "microphone" (API 30): aapt gets a copy
    // without it, Robolectric the manifest itself
    Path aaptManifest = Files.createDirectories(t.resolve("aapt")).resolve("AndroidManifest.xml");
    Files.writeString(aaptManifest, Files.readString(base.resolve("src/main/AndroidManifest.xml"))
        .replaceAll("\\s*android:foregroundServiceType=\"[^\"]*\"", ""));
    List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
        "-M", aaptManifest.toString(),
        "-S", base.resolve("src/main/res").toString()));
    for (String r : resDirs) { cmd.add("-S"); cmd.add(r); }
    Path assets = t.resolve("assets");
    if (Files.isDirectory(assets)) { cmd.add("-A"); cmd.add(assets.toString()); }
    cmd.addAll(List.of("-I", frameworkRes.toString(), "-J", gen.toString(),
        "--extra-packages", String.join(":", packages),
        "--output-text-symbols", apk.toString(),
        "-F", apk.resolve("resources.ap_").toString()));
    Process p;
    try {
      p = new ProcessBuilder(cmd).inheritIO().start();
    } catch (IOException e) {
      die("cannot run aapt (" + e.getMessage() + "): apt-get install aapt android-framework-res");
      return;
    }
    if (p.waitFor() != 0) die("aapt failed: " + String.join(" ", cmd));

    restoreLStar(gen);
    // the app's R is hand-written (ids pinned by res/values/public.xml); keep aapt's copy to compare
    Path appR = gen.resolve(appPackage.replace('.', '/')).resolve("R.java");
    Files.move(appR, apk.resolve("R.java.generated"), StandardCopyOption.REPLACE_EXISTING);
    checkHandWrittenR(base.resolve("src/main/java").resolve(appPackage.replace('.', '/')).resolve("R.java"),
        apk.resolve("R.txt"));
    Files.copy(base.resolve("src/main/AndroidManifest.xml"), apk.resolve("AndroidManifest.xml"),
        StandardCopyOption.REPLACE_EXISTING);

    Path cfg = t.resolve("test-classes/com/android/tools/test_config.properties");
    Files.createDirectories(cfg.getParent());
    Files.writeString(cfg, String.join("\n",
        "android_merged_manifest=" + apk.resolve("AndroidManifest.xml"),
        "android_merged_assets=" + assets,
        "android_resource_apk=" + apk.resolve("resources.ap_"),
        "android_custom_package=" + appPackage, ""));
    System.out.printf("aapt: %d AARs, %d library packages, %d library res folders -> %s%n",
        aars, packages.size(), resDirs.size(), apk.resolve("resources.ap_"));
  }

  private static final Pattern ID_TAG = Pattern.compile("<id name=\"([^\"]+)\"\\s*/>");
  private static final Pattern LSTAR = Pattern.compile("\\s*<attr name=\"android:lStar\"\\s*/>");

  /** aapt (v1) knows neither {@code <id name/>} nor API 31's android:lStar. */
  static void fixLibraryValues(Path res) throws IOException {
    try (Stream<Path> s = Files.walk(res)) {
      for (Path f : (Iterable<Path>) s.filter(Files::isRegularFile)
          .filter(f -> f.getParent().getFileName().toString().startsWith("values"))
          .filter(f -> f.toString().endsWith(".xml"))::iterator) {
        String v = Files.readString(f);
        String w = LSTAR.matcher(ID_TAG.matcher(v).replaceAll("<item type=\"id\" name=\"$1\"/>")).replaceAll("");
        if (!w.equals(v)) Files.writeString(f, w);
      }
    }
  }

  /**
   * androidx.core's ColorStateListInflaterCompat reads R.styleable.ColorStateListItem_android_lStar;
   * put android:lStar (0x0101064c) back into the generated arrays (kept sorted) and indices.
   */
  static void restoreLStar(Path gen) throws IOException {
    Pattern arr = Pattern.compile("(int\\[\\] ColorStateListItem = \\{\\s*0x010101a5, 0x0101031f, )(0x7f)");
    try (Stream<Path> s = Files.walk(gen)) {
      for (Path f : (Iterable<Path>) s.filter(f -> f.getFileName().toString().equals("R.java"))::iterator) {
        String v = Files.readString(f);
        if (!v.contains("int[] ColorStateListItem = {")) continue;
        Matcher m = arr.matcher(v);
        if (!m.find() || !v.contains("ColorStateListItem_alpha = 2;") || !v.contains("ColorStateListItem_lStar = 3;")) {
          die("ColorStateListItem in " + f + " is not laid out as expected: revisit restoreLStar");
        }
        v = m.replaceFirst("$10x0101064c, $2")
            .replace("ColorStateListItem_alpha = 2;", "ColorStateListItem_alpha = 3;")
            .replace("ColorStateListItem_lStar = 3;", "ColorStateListItem_lStar = 4;\n"
                + "        public static final int ColorStateListItem_android_lStar = 2;");
        Files.writeString(f, v);
      }
    }
  }

  /** Fails the build when a value in the hand-written R.java differs from what aapt assigned. */
  static void checkHandWrittenR(Path handR, Path rTxt) throws IOException {
    if (!Files.exists(handR)) die("no hand-written " + handR);
    java.util.Map<String, Integer> ids = new java.util.HashMap<>();
    for (String l : Files.readAllLines(rTxt)) {
      String[] f = l.split(" ");
      if (f.length == 4 && f[0].equals("int")) ids.put(f[1] + "." + f[2], Integer.decode(f[3]));
    }
    Matcher m = Pattern.compile("class\\s+(\\w+)|int\\s+(\\w+)\\s*=\\s*(0[xX][0-9a-fA-F]+|\\d+)\\s*;")
        .matcher(Files.readString(handR));
    String type = null;
    int checked = 0;
    while (m.find()) {
      if (m.group(1) != null) { type = m.group(1); continue; }
      String key = type + "." + m.group(2);
      Integer want = ids.get(key);
      int have = (int) Long.parseLong(m.group(3).replaceFirst("^0[xX]", ""), m.group(3).matches("0[xX].*") ? 16 : 10);
      if (want == null) die(handR + ": R." + key + " is not a resource aapt built");
      if (want != have) {
        die(String.format("%s: R.%s = 0x%08x but aapt assigned 0x%08x (pin it in res/values/public.xml)", handR, key, have, want));
      }
      checked++;
    }
    System.out.println("AndroidRes: hand-written R.java matches aapt for " + checked + " ids");
  }

  static void unzip(Path zip, Path dest, boolean classesOnly) throws IOException {
    try (InputStream in = Files.newInputStream(zip); ZipInputStream z = new ZipInputStream(in)) {
      for (ZipEntry e; (e = z.getNextEntry()) != null; ) {
        String n = e.getName();
        if (classesOnly && (n.equals("META-INF/MANIFEST.MF") || n.endsWith("module-info.class"))) continue;
        Path out = dest.resolve(n).normalize();
        if (!out.startsWith(dest)) throw new IOException("bad entry " + n + " in " + zip);
        if (e.isDirectory()) {
          Files.createDirectories(out);
        } else {
          Files.createDirectories(out.getParent());
          Files.copy(z, out, StandardCopyOption.REPLACE_EXISTING);
        }
      }
    }
  }

  static List<Path> sorted(Path dir, String glob) throws IOException {
    List<Path> l = new ArrayList<>();
    try (DirectoryStream<Path> ds = Files.newDirectoryStream(dir, glob)) { ds.forEach(l::add); }
    l.sort(Comparator.naturalOrder());
    return l;
  }

  static boolean hasFiles(Path dir) throws IOException {
    try (Stream<Path> s = Files.walk(dir)) { return s.anyMatch(Files::isRegularFile); }
  }

  static void deleteTree(Path p) throws IOException {
    if (!Files.exists(p)) return;
    try (Stream<Path> s = Files.walk(p)) {
      s.sorted(Comparator.reverseOrder()).forEach(f -> {
        try { Files.delete(f); } catch (IOException e) { throw new UncheckedIOException(e); }
      });
    }
  }

  static void die(String msg) {
    System.err.println("AndroidRes: " + msg);
    System.exit(1);
  }
}
