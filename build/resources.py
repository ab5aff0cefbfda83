#!/usr/bin/env python3
"""Build step run by Maven (generate-sources): puts the AARs' classes on the class path, compiles
src/main/res with Debian's aapt into target/app.ap_ with the ids of R.java, writes an R class for
each library package and the config that tells Robolectric where the resources are.

Usage: python3 build/resources.py FRAMEWORK_RES_APK   (from the project root)
"""
import glob, os, re, shutil, subprocess, sys, zipfile

FRAMEWORK = sys.argv[1]
TARGET = os.path.abspath("target")
AARS = os.path.join(TARGET, "aar")
APP_RES = os.path.join(TARGET, "app-res")
R_OUT = os.path.join(TARGET, "generated-sources", "r")
R_JAVA = "src/main/java/br/com/sybenor/agent/R.java"


def unpack_classes(aar, dest):
    """Unzips the AAR, then its classes.jar and libs/*.jar into dest; returns the AAR's folder."""
    folder = os.path.join(AARS, os.path.basename(aar)[:-4])
    shutil.rmtree(folder, ignore_errors=True)
    zipfile.ZipFile(aar).extractall(folder)
    for jar in [os.path.join(folder, "classes.jar")] + glob.glob(os.path.join(folder, "libs", "*.jar")):
        if os.path.exists(jar):
            zipfile.ZipFile(jar).extractall(dest)
    return folder


def fix_for_aapt1(res):
    """aapt1 rejects some aapt2-era XML: <id name=> tags and format= on android: attrs in styleables."""
    for path in glob.glob(os.path.join(res, "values*", "*.xml")):
        text = open(path, encoding="utf-8").read()
        fixed = re.sub(r"<id name=(\"[^\"]*\")\s*/>", r'<item type="id" name=\1/>', text)
        fixed = re.sub(r'(<attr name="android:[^"]*")\s+format="[^"]*"', r"\1", fixed)
        fixed = re.sub(r'<attr format="[^"]*"\s+(name="android:)', r"<attr \1", fixed)
        if fixed != text:
            open(path, "w", encoding="utf-8").write(fixed)


def app_r_fields():
    """(type, field, value) of every field in R.java."""
    fields, kind = [], None
    for line in open(R_JAVA, encoding="utf-8"):
        m = re.search(r"class (\w+) \{", line)
        if m:
            kind = m.group(1)
        m = re.search(r"int (\w+) = (0x[0-9a-f]+);", line)
        if m:
            fields.append((kind, m.group(1), m.group(2)))
    return fields


def defined_in(res_dirs):
    """(type, name) of every resource the folders define; and the ids their layouts name with @+id."""
    defined, ids = set(), set()
    for res in res_dirs:
        for path in glob.glob(os.path.join(res, "*", "*")):
            folder = os.path.basename(os.path.dirname(path))
            text = open(path, encoding="utf-8", errors="ignore").read() if path.endswith(".xml") else ""
            ids.update(re.findall(r"@\+id/(\w+)", text))
            if folder.startswith("values"):
                defined.update(re.findall(r"<(color|string|style|dimen|bool|integer)\b[^>]*?\bname=\"([\w.]+)\"", text))
                defined.update(re.findall(r'<item type="(\w+)" name="([\w.]+)"', text))
            else:
                defined.add((folder.split("-")[0], os.path.splitext(os.path.splitext(os.path.basename(path))[0])[0]))
    return defined, ids


def main():
    os.makedirs(AARS, exist_ok=True)
    main_aars = sorted(glob.glob(os.path.join(TARGET, "aars", "main", "*.aar")))
    names = {os.path.basename(a) for a in main_aars}
    libs = [unpack_classes(a, os.path.join(TARGET, "classes")) for a in main_aars]
    for aar in glob.glob(os.path.join(TARGET, "aars", "test", "*.aar")):
        if os.path.basename(aar) not in names:
            unpack_classes(aar, os.path.join(TARGET, "test-classes"))
    lib_res = [os.path.join(lib, "res") for lib in libs if os.path.isdir(os.path.join(lib, "res"))]
    for res in lib_res:
        fix_for_aapt1(res)

    # The app's res, plus the ids every layout and R.java name (aapt1 wants each id defined before
    # use) and a public.xml that pins each R.java field whose resource exists.
    shutil.rmtree(APP_RES, ignore_errors=True)
    shutil.copytree("src/main/res", APP_RES)
    defined, ids = defined_in([APP_RES] + lib_res)
    fields = app_r_fields()
    ids.update(name for kind, name, _ in fields if kind == "id")
    style = lambda kind, name: name.replace("_", ".") if kind == "style" else name
    with open(os.path.join(APP_RES, "values", "generated_ids.xml"), "w") as out:
        out.write("<resources>\n")
        out.writelines('  <item type="id" name="%s"/>\n' % name for name in sorted(ids))
        out.write("</resources>\n")
    defined |= {("id", name) for name in ids}
    with open(os.path.join(APP_RES, "values", "public.xml"), "w") as out:
        out.write("<resources>\n")
        for kind, name, value in fields:
            if (kind, style(kind, name)) in defined:
                out.write('  <public type="%s" name="%s" id="%s"/>\n' % (kind, style(kind, name), value))
        out.write("</resources>\n")

    symbols = os.path.join(TARGET, "r-txt")
    os.makedirs(symbols, exist_ok=True)
    command = ["aapt", "package", "-f", "--auto-add-overlay", "-M", "src/main/AndroidManifest.xml",
               "-S", APP_RES] + sum((["-S", res] for res in lib_res), []) + \
              ["-I", FRAMEWORK, "-F", os.path.join(TARGET, "app.ap_"), "-J", symbols, "--output-text-symbols", symbols]
    subprocess.run(command, check=True)

    # R.txt lines: "int[] styleable Name { ... }" or "int type name 0x7f...".
    values = {}
    for line in open(os.path.join(symbols, "R.txt")):
        java_type, kind, name, value = line.rstrip("\n").split(" ", 3)
        values[(kind, name)] = (java_type, value)
    shutil.rmtree(R_OUT, ignore_errors=True)
    for lib in libs:
        r_txt, manifest = os.path.join(lib, "R.txt"), os.path.join(lib, "AndroidManifest.xml")
        if not os.path.exists(r_txt) or os.path.getsize(r_txt) == 0:
            continue
        package = re.search(r'package="([\w.]+)"', open(manifest).read()).group(1)
        kinds = {}
        for line in open(r_txt):
            _, kind, name, _ = line.split(" ", 3)
            if (kind, name) in values:
                kinds.setdefault(kind, []).append((name,) + values[(kind, name)])
        folder = os.path.join(R_OUT, *package.split("."))
        os.makedirs(folder, exist_ok=True)
        with open(os.path.join(folder, "R.java"), "w") as out:
            out.write("package %s;\n\npublic final class R {\n" % package)
            for kind, entries in sorted(kinds.items()):
                out.write("  public static final class %s {\n" % kind)
                for name, java_type, value in entries:
                    value = "{" + value.strip(" {}") + "}" if java_type == "int[]" else value
                    out.write("    public static %s %s = %s;\n" % (java_type, name, value))
                out.write("  }\n")
            out.write("}\n")

    # Robolectric (binary resources) reads this from the test class path.
    config = os.path.join(TARGET, "test-classes", "com", "android", "tools")
    os.makedirs(config, exist_ok=True)
    os.makedirs(os.path.join(TARGET, "assets"), exist_ok=True)
    with open(os.path.join(config, "test_config.properties"), "w") as out:
        out.write("android_merged_manifest=%s\n" % os.path.abspath("src/main/AndroidManifest.xml"))
        out.write("android_resource_apk=%s\n" % os.path.join(TARGET, "app.ap_"))
        out.write("android_merged_assets=%s\n" % os.path.join(TARGET, "assets"))
        out.write("android_custom_package=br.com.sybenor.agent\n")


main()
