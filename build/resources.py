#!/usr/bin/env python3
"""Build step run by Maven in initialize (see pom.xml): explodes the AARs that
maven-dependency-plugin copied to target/aar, puts their classes on the class path, compiles
src/main/res with Debian's aapt against framework-res.apk into target/res/app.ap_, checks that
every id aapt gave the app equals the one in R.java, writes one R class per library package and
tells Robolectric where the manifest and the resource package are."""
import glob, os, re, shutil, subprocess, sys, zipfile

BASE = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
TARGET = os.path.join(BASE, "target")
APP_PACKAGE = "com.ixririo.imaquickrecord"
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"


def explode(kind, classes_dir):
    """Unpacks each AAR of target/aar/<kind> and its jars' classes into classes_dir."""
    libs = []
    for aar in sorted(glob.glob(os.path.join(TARGET, "aar", kind, "*.aar"))):
        out = os.path.join(TARGET, "aar", kind + "-x", os.path.basename(aar)[:-4])
        shutil.rmtree(out, ignore_errors=True)
        with zipfile.ZipFile(aar) as z:
            z.extractall(out)
        for jar in [os.path.join(out, "classes.jar")] + glob.glob(os.path.join(out, "libs", "*.jar")):
            if os.path.exists(jar):
                with zipfile.ZipFile(jar) as z:
                    z.extractall(classes_dir, [n for n in z.namelist() if n != "META-INF/MANIFEST.MF"])
        libs.append(out)
    return libs


def rewrite(path, fn):
    with open(path, encoding="utf-8") as f:
        text = f.read()
    new = fn(text)
    if new != text:
        with open(path, "w", encoding="utf-8") as f:
            f.write(new)


def fix_library_res(res):
    """Rewrites what aapt v1 rejects in a library's res, in the unpacked copy."""
    for d in glob.glob(os.path.join(res, "*-v3[0-9]*")):
        shutil.rmtree(d)
    macros = {}
    for xml in glob.glob(os.path.join(res, "values*", "*.xml")):
        with open(xml, encoding="utf-8") as f:
            macros.update(re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', f.read()))
    for xml in glob.glob(os.path.join(res, "**", "*.xml"), recursive=True):
        def fix(t, layout="layout" in os.path.basename(os.path.dirname(xml))):
            t = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', t)
            t = re.sub(r'<id name="([^"]+)">\s*</id>', r'<item type="id" name="\1"/>', t)
            t = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', "", t)
            t = re.sub(r'@macro/([A-Za-z0-9_.]+)', lambda m: macros[m.group(1)], t)
            t = re.sub(r'<attr format="[^"]*" name="(android:[^"]+)"', r'<attr name="\1"', t)
            t = re.sub(r'<attr name="(android:[^"]+)" format="[^"]*"', r'<attr name="\1"', t)
            t = re.sub(r'<dimen name="([^"]+)">([0-9.]+%)</dimen>', r'<item type="dimen" name="\1">\2</item>', t)
            t = t.replace('<attr name="android:lStar"/>', '<attr name="android_lStar" format="float"/>')
            if layout:
                t = t.replace('"@id/', '"@+id/')
            return t
        rewrite(xml, fix)


def package_of(lib):
    with open(os.path.join(lib, "AndroidManifest.xml"), encoding="utf-8") as f:
        return re.search(r'package="([^"]+)"', f.read()).group(1)


def symbols(r_txt):
    """(type, name) -> (java type, value) from an R.txt."""
    out = {}
    with open(r_txt, encoding="utf-8") as f:
        for line in f:
            jtype, rtype, name, value = line.rstrip("\n").split(" ", 3)
            out[(rtype, name)] = (jtype, value)
    return out


def write_r(package, wanted, values, root):
    by_type = {}
    for (rtype, name) in sorted(wanted):
        if (rtype, name) in values:
            by_type.setdefault(rtype, []).append((name,) + values[(rtype, name)])
    lines = ["package %s;" % package, "public final class R {"]
    for rtype, entries in sorted(by_type.items()):
        lines.append("  public static final class %s {" % rtype)
        for name, jtype, value in entries:
            if jtype == "int[]":
                value = "new int[]" + value
            lines.append("    public static %s %s = %s;" % (jtype, name, value))
        lines.append("  }")
    lines.append("}")
    folder = os.path.join(root, *package.split("."))
    os.makedirs(folder, exist_ok=True)
    with open(os.path.join(folder, "R.java"), "w", encoding="utf-8") as f:
        f.write("\n".join(lines) + "\n")


def app_ids():
    """(type, name) -> value from the app's own R.java."""
    out, rtype = {}, None
    with open(os.path.join(BASE, "src/main/java/com/ixririo/imaquickrecord/R.java"), encoding="utf-8") as f:
        for line in f:
            m = re.match(r"\s*public static final class (\w+)", line)
            if m:
                rtype = m.group(1)
            m = re.match(r"\s*public static int (\w+) = (0x[0-9a-f]+);", line)
            if m:
                out[(rtype, m.group(1))] = m.group(2)
    return out


def main():
    classes = os.path.join(TARGET, "classes")
    test_classes = os.path.join(TARGET, "test-classes")
    libs = explode("main", classes)
    explode("test", test_classes)
    for lib in libs:
        if os.path.isdir(os.path.join(lib, "res")):
            fix_library_res(os.path.join(lib, "res"))
    # Material first and appcompat before the rest, as the Android build orders overlays.
    order = lambda lib: (0 if "material" in lib else 1 if "appcompat-resources" in lib else 2 if "appcompat" in lib else 3, lib)
    res_dirs = [os.path.join(lib, "res") for lib in sorted(libs, key=order) if os.path.isdir(os.path.join(lib, "res"))]
    out = os.path.join(TARGET, "res")
    gen = os.path.join(TARGET, "aapt-r")
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(out, exist_ok=True)
    os.makedirs(gen, exist_ok=True)
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--non-constant-id",
           "-M", os.path.join(BASE, "src/main/AndroidManifest.xml"), "-S", os.path.join(BASE, "src/main/res")]
    for d in res_dirs:
        cmd += ["-S", d]
    cmd += ["-I", FRAMEWORK, "-J", gen, "-F", os.path.join(out, "app.ap_"), "--output-text-symbols", out]
    if subprocess.run(cmd).returncode:
        sys.exit("aapt failed")

    values = symbols(os.path.join(out, "R.txt"))
    wrong = ["%s/%s: R.java %s, aapt %s" % (t, n, v, values.get((t, n), ("", "none"))[1])
             for (t, n), v in app_ids().items()
             if (t, n) in values and int(values[(t, n)][1], 16) != int(v, 16)]
    if wrong:
        sys.exit("Resource ids differ from R.java:\n" + "\n".join(wrong))

    r_root = os.path.join(TARGET, "generated-sources", "r")
    shutil.rmtree(r_root, ignore_errors=True)
    wanted = {}
    for lib in libs:
        r_txt = os.path.join(lib, "R.txt")
        if os.path.exists(r_txt) and os.path.getsize(r_txt):
            wanted.setdefault(package_of(lib), set()).update(symbols(r_txt))
    for package, names in wanted.items():
        if package != APP_PACKAGE:
            write_r(package, names, values, r_root)

    config = os.path.join(test_classes, "com", "android", "tools")
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, "test_config.properties"), "w", encoding="utf-8") as f:
        f.write("android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n" % (
            os.path.join(BASE, "src/main/AndroidManifest.xml"), os.path.join(out, "app.ap_"), APP_PACKAGE))


if __name__ == "__main__":
    main()
